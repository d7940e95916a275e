/*
 * Builds a centred options panel for the Electronic Warfare settings, sized in init and redrawn
 * every frame from the geometry fields init computes. render draws the frame, header and tab rail,
 * then either the option rows EwSettings gives for the active tab's category or the preset
 * manager, then the footer. The mouse handlers repeat the render geometry for hit-testing, so the
 * two must change together; clicks go to the rail, footer, presets and rows in that order. scroll
 * eases toward scrollTarget each frame, and the upper bound of scrollTarget is clamped during
 * rendering. Settings and presets are read and written through EwSettings, and feedback comes from
 * EwUiSounds and a timed status line.
 */
package com.example.sbw_ew_addon.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Electronic Warfare options screen.
 *
 * <p>Layout: a single {@code PANEL_MAX_W x PANEL_MAX_H} panel drawn with a
 * semi-transparent navy gradient and a one-pixel cyan border with a short travelling
 * highlight. The header is a title, the footer carries "Reset all" (double-tap to
 * confirm) and "Done".</p>
 *
 * <p>A left rail lists the three tabs as vertical highlighted chips (Gameplay /
 * Performance / Presets). Two of them render option rows: a label with a stylised
 * on/off switch (toggles) or an inline slider (numbers) with its exact value at the
 * right. The third is the preset manager: save the current settings under a name,
 * apply, or delete.</p>
 *
 * <p>Every change writes through {@link EwSettings} immediately.</p>
 */
public class EwConfigScreen extends Screen {

    // ---- Geometry ---------------------------------------------------------------
    private static final int PANEL_MAX_W = 452;
    /**
     * Like PANEL_MAX_W, this is only an upper bound: init uses the smaller of it and the screen
     * height minus 40.
     */
    private static final int PANEL_MAX_H = 276;
    /**
     * Rail width including its left padding; rail chips span panelLeft + PAD to panelLeft +
     * RAIL_W, and the content starts PAD further right.
     */
    private static final int RAIL_W = 116;
    /**
     * Rail chips, option rows and preset rows all use a pitch of ROW_H + ROW_GAP = 26;
     * mouseClicked and presetClick recompute positions with the same pitch.
     */
    private static final int ROW_H = 24;
    private static final int ROW_GAP = 2;
    private static final int HEADER_H = 28;
    private static final int FOOTER_H = 36;
    private static final int CTRL_W = 132; // switch / editor column at a row's right
    private static final int PAD = 12;

    // ---- Palette (navy glass with cyan accents) ---------------------------------
    private static final int BG = 0xF2060A0D;
    /**
     * Colours are ARGB ints; the panel gradient runs from BG at the top to BG_DEEP at the bottom.
     */
    private static final int BG_DEEP = 0xF20B1218;
    private static final int LINE = 0xFF16A9C8;
    private static final int LINE_DIM = 0x4416A9C8;
    private static final int TEXT = 0xFFD6F2FA;
    private static final int TEXT_DIM = 0xFF6E8894;
    private static final int ACCENT = 0xFF2EE6C0;   // active state accent
    private static final int ACCENT_SOFT = 0x332EE6C0;
    private static final int DANGER = 0xFFFF5A46;
    private static final int ROW_BG = 0x2E0A171E;
    private static final int ROW_BG_HOVER = 0x5C0F2A34;

    // ---- State ----------------------------------------------------------------
    private final Screen parent;
    /**
     * The field survives re-init, for example on a window resize, so the chosen tab stays
     * selected; init sets the name field's visibility from it.
     */
    private Tab tab = Tab.GAMEPLAY;
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    /**
     * The content bounds are computed in init and shared by rendering and hit-testing; rows and
     * presets are clipped to them by scissor.
     */
    private int contentLeft;
    private int contentTop;
    private int contentRight;
    private int contentBottom;
    /**
     * scroll is the pixel offset drawn this frame; it eases toward scrollTarget, which input sets
     * and rendering clamps.
     */
    private float scroll;
    private float scrollTarget;
    /**
     * Index of the last 24-pixel wheel step, so the scroll sound plays once per step.
     */
    private int lastScrollNotch;
    /**
     * -1 when no option row is under the mouse; rebuilt on every renderRows pass.
     */
    private int hoveredRow = -1;
    /**
     * Row index of the slider being dragged, or -1; set on click and cleared on release.
     */
    private int draggingSlider = -1;
    /**
     * Millisecond timestamp until which a second Reset click performs the reset; 0 means disarmed.
     */
    private long resetArmedUntil;
    private String status = "";
    /**
     * status holds an already resolved translation, shown in the footer until this timestamp.
     */
    private long statusUntil;

    // Presets tab state.
    private EditBox presetName;
    /**
     * Local copy of the EwSettings presets keyed by name, reloaded after each save and delete; the
     * map's insertion order sets the list order.
     */
    private final Map<String, JsonObject> presets = new LinkedHashMap<>();

    /**
     * Each tab maps to the EwSettings category whose entries it lists; PRESETS has none, and
     * rows() turns that into an empty list.
     */
    private enum Tab {
        GAMEPLAY(EwSettings.Category.GAMEPLAY),
        PERFORMANCE(EwSettings.Category.PERFORMANCE),
        PRESETS(null);

        final EwSettings.Category category;

        Tab(EwSettings.Category category) {
            this.category = category;
        }

        /**
         * Builds the translation key from the lowercased constant name, using Locale.ROOT so the
         * key is the same under any default locale; PERFORMANCE gives
         * gui.sbw_ew_addon.ew.tab.performance.
         */
        String key() {
            return "gui.sbw_ew_addon.ew.tab." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * onClose restores the parent; it may be null when the screen was opened with no screen up.
     */
    public EwConfigScreen(Screen parent) {
        super(Component.translatable("gui.sbw_ew_addon.ew.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Each dimension is capped by its maximum and keeps a 20-pixel margin per side; a 400-wide
        // screen gives panelWidth 360 and panelLeft 20.
        panelWidth = Math.min(PANEL_MAX_W, this.width - 40);
        panelHeight = Math.min(PANEL_MAX_H, this.height - 40);
        panelLeft = (this.width - panelWidth) / 2;
        panelTop = (this.height - panelHeight) / 2;
        // With the full 452x276 panel, the content is 312 pixels wide from panelLeft + 128 and 202
        // pixels tall, from panelTop + 38 to panelTop + 240.
        contentLeft = panelLeft + RAIL_W + PAD;
        contentTop = panelTop + HEADER_H + 10;
        contentRight = panelLeft + panelWidth - PAD;
        contentBottom = panelTop + panelHeight - FOOTER_H;

        // The preset name field lives in the Presets tab; it is recreated on every init.
        presets.clear();
        // Refreshed on every init so the cached list matches what EwSettings stores.
        presets.putAll(EwSettings.loadPresets());
        // The field is created at a fixed spot, but renderPresets moves it every frame.
        presetName = new EditBox(this.font, contentLeft + 10, contentTop + 8,
                contentRight - contentLeft - 96, 16,
                Component.translatable("gui.sbw_ew_addon.ew.preset_name"));
        presetName.setMaxLength(24);
        presetName.setBordered(false);
        presetName.setTextColor(TEXT);
        presetName.setHint(Component.translatable("gui.sbw_ew_addon.ew.preset_name"));
        // addWidget registers the field for input and focus only; renderPresets draws it, so it
        // appears only on the Presets tab.
        addWidget(presetName);
        presetName.visible = tab == Tab.PRESETS;
    }

    // ---- Render ----------------------------------------------------------------
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The base screen renders first so the panel and all custom drawing sit on top of it.
        super.render(g, mouseX, mouseY, partialTick);
        long now = System.currentTimeMillis();
        // Animation time in seconds, wrapped every 100 seconds to keep the float small; it drives
        // the border highlight and the rail sweep.
        float t = (now % 100_000L) / 1000f;

        g.fillGradient(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, BG, BG_DEEP);
        drawEnergisedBorder(g, panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, t);

        renderHeader(g);

        // Eased scrolling.
        scroll += (scrollTarget - scroll) * 0.35f;

        // This runs after the easing above, which moves scroll 35% of the remaining distance each
        // frame; from 0 toward 110 the offset reads 38.5, then about 63.5.
        renderRail(g, mouseX, mouseY, t);
        // Only one content view is drawn per frame; the preset list and name field appear only on
        // the Presets tab.
        if (tab == Tab.PRESETS) {
            renderPresets(g, mouseX, mouseY);
        } else {
            renderRows(g, mouseX, mouseY);
        }
        renderFooter(g, mouseX, mouseY, now);
    }

    private void renderHeader(GuiGraphics g) {
        // Draws a dark header strip with a divider at HEADER_H and an accent bar, then the title
        // with the subtitle beside it and the active tab's name right-aligned.
        int y = panelTop;
        g.fill(panelLeft + 1, y + 1, panelLeft + panelWidth - 1, y + HEADER_H, 0xCC071118);
        g.fill(panelLeft + 1, y + HEADER_H, panelLeft + panelWidth - 1, y + HEADER_H + 1, LINE_DIM);
        g.fill(panelLeft + PAD, y + 9, panelLeft + PAD + 3, y + 20, ACCENT);
        String title = this.title.getString();
        int tx = panelLeft + PAD + 9;
        g.drawString(this.font, title, tx, y + 11, ACCENT, false);
        String sub = Component.translatable("gui.sbw_ew_addon.ew.subtitle").getString();
        g.drawString(this.font, sub, tx + this.font.width(title) + 8, y + 11, TEXT_DIM, false);
        String section = Component.translatable(tab.key()).getString();
        int sw = this.font.width(section);
        g.drawString(this.font, section, panelLeft + panelWidth - PAD - sw, y + 11, TEXT_DIM, false);
    }

    private void renderRail(GuiGraphics g, int mouseX, int mouseY, float t) {
        // The chip x range matches the hit box in mouseClicked: w = RAIL_W - PAD = 104, so each
        // chip ends at panelLeft + RAIL_W.
        int x = panelLeft + PAD;
        int w = RAIL_W - PAD;
        int y = contentTop;
        // Vertical divider between rail and content.
        g.fill(panelLeft + RAIL_W + 1, contentTop, panelLeft + RAIL_W + 2, contentBottom, LINE_DIM);
        for (Tab value : Tab.values()) {
            boolean active = value == tab;
            boolean hover = inside(mouseX, mouseY, x, y, x + w, y + ROW_H);
            if (active) {
                g.fill(x, y, x + w, y + ROW_H, ACCENT_SOFT);
            } else if (hover) {
                g.fill(x, y, x + w, y + ROW_H, 0x33102730);
            }
            g.fill(x, y, x + 2, y + ROW_H, active ? ACCENT : (hover ? LINE : LINE_DIM));
            if (active) {
                // A short highlight sweeping the active chip.
                int cx = x + 4 + (int) (((t * 0.6f) % 1f) * (w - 14));
                // The sweep repeats every 1 / 0.6 ≈ 1.67 seconds and travels w - 14 = 90 pixels,
                // so the 10-pixel dash stays inside the chip.
                g.fill(cx, y + ROW_H - 2, cx + 10, y + ROW_H - 1, ACCENT);
            }
            // Fit-to-width label so long translations never spill.
            drawFitted(g, Component.translatable(value.key()).getString(),
                    x + 8, y + (ROW_H - 8) / 2, w - 14,
                    active ? TEXT : (hover ? TEXT : TEXT_DIM));
            // Advancing by the shared pitch places chip i at contentTop + 26 * i, as mouseClicked
            // expects.
            y += ROW_H + ROW_GAP;
        }
    }

    /** Draws text at the given left x and top y, shrinking (scaling down) so it never
     *  exceeds {@code maxWidth}. */
    private void drawFitted(GuiGraphics g, String text, int x, int y, int maxWidth, int color) {
        // Text that fits is drawn as is; otherwise it is scaled about its top-left by maxWidth /
        // width, but never below half size.
        int w = this.font.width(text);
        if (w <= maxWidth) {
            g.drawString(this.font, text, x, y, color, false);
            return;
        }
        // A 130-pixel label in 104 pixels gives scale 0.8.
        float scale = Math.max(0.5f, (float) maxWidth / w);
        g.pose().pushPose();
        // Shifts the text down by (1 - scale) * 4 so it stays centred on the 8-pixel glyph height;
        // at scale 0.8 that is 0.8 pixels.
        g.pose().translate(x, y + (1f - scale) * 4f, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawString(this.font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    private List<EwSettings.Entry> rows() {
        // The Presets tab gets a fresh empty list, so callers can loop without a null check.
        return tab.category == null ? new ArrayList<>() : EwSettings.of(tab.category);
    }

    private void renderRows(GuiGraphics g, int mouseX, int mouseY) {
        // Fetched every frame, so the rows reflect the current EwSettings entries for the tab.
        List<EwSettings.Entry> rows = rows();
        int viewH = contentBottom - contentTop;
        int fullH = rows.size() * (ROW_H + ROW_GAP);
        // The upper clamp for option rows; mouseScrolled clamps at 0 alone. Example: 12 rows *
        // 26 = 312 and viewH = 202 give a maximum of 110.
        scrollTarget = Mth.clamp(scrollTarget, 0, Math.max(0, fullH - viewH));
        // Clipping to the content area cuts partly scrolled rows at its edges.
        g.enableScissor(contentLeft, contentTop, contentRight, contentBottom);
        hoveredRow = -1;
        for (int i = 0; i < rows.size(); i++) {
            EwSettings.Entry entry = rows.get(i);
            // Row i sits at its fixed pitch minus the truncated eased scroll, the same formula
            // mouseClicked uses.
            int y = contentTop + i * (ROW_H + ROW_GAP) - (int) scroll;
            // Skips rows wholly outside the view, with 4 pixels of slack.
            if (y + ROW_H < contentTop - 4 || y > contentBottom + 4) {
                continue;
            }
            // Hover ends 6 pixels short of contentRight, which leaves the scrollbar track outside
            // the row.
            boolean hover = inside(mouseX, mouseY, contentLeft, y, contentRight - 6, y + ROW_H);
            if (hover) {
                hoveredRow = i;
            }
            g.fill(contentLeft, y, contentRight - 6, y + ROW_H, hover ? ROW_BG_HOVER : ROW_BG);
            if (hover) {
                g.fill(contentLeft, y, contentLeft + 2, y + ROW_H, ACCENT);
            }
            // Subtracting 0x22000000 lowers only the alpha byte, from 0x44 to 0x22, for a fainter
            // separator.
            g.fill(contentLeft + 2, y + ROW_H, contentRight - 6, y + ROW_H + 1, LINE_DIM - 0x22000000);

            String label = Component.translatable("gui.sbw_ew_addon.ew.opt." + entry.id).getString();
            // Reserve the full right control column so long labels can never reach the
            // switch/slider/value, and fit-scale as a last resort.
            int labelMax = (contentRight - 6 - CTRL_W) - (contentLeft + 10);
            // With the full panel, labelMax is 312 - 6 - 132 - 10 = 164 pixels.
            drawFitted(g, label, contentLeft + 10, y + 8, labelMax, hover ? TEXT : 0xFFBFD8E2);

            if (entry.bool) {
                // The 26-wide switch ends 20 pixels left of the row's right edge, and its state
                // word is drawn further left.
                drawSwitch(g, contentRight - 6 - 46, y + 5, entry.getBool());
            } else {
                // contentRight - 6 is the row's right edge; applySlider derives the bar position
                // from the same value.
                drawSlider(g, y, contentRight - 6, entry);
            }
        }
        g.disableScissor();

        // Scrollbar.
        if (fullH > viewH) {
            // The track sits in the 6-pixel gap kept free at the right of each row.
            int trackX = contentRight - 4;
            g.fill(trackX, contentTop, trackX + 3, contentBottom, 0x44081319);
            // Knob height is proportional to the visible share, with a minimum of 18 pixels; viewH
            // 202 and fullH 312 give 202 * 202 / 312 = 130.
            int knobH = Math.max(18, viewH * viewH / fullH);
            // The knob travels viewH - knobH, scaled by scroll over the maximum offset, and max(1,
            // …) avoids a division by zero; in the example the knob moves 72 pixels over 110
            // pixels of scroll.
            int knobY = contentTop + (int) ((viewH - knobH) * (scroll / Math.max(1, fullH - viewH)));
            g.fill(trackX, knobY, trackX + 3, knobY + knobH, LINE);
        }
    }

    /** A stylised on/off switch: a labelled pill with a sliding knob. */
    private void drawSwitch(GuiGraphics g, int x, int y, boolean on) {
        // The knob sits flush left when off and at the right when on, and the border and knob
        // colours switch between the accent and danger colours.
        int w = 26;
        int h = 14;
        int label = on ? 0xFF6FF0D2 : 0xFFB07A72;
        String state = Component.translatable(on ? "gui.sbw_ew_addon.ew.on" : "gui.sbw_ew_addon.ew.off").getString();
        int tw = this.font.width(state);
        g.drawString(this.font, state, x - tw - 8, y + 3, label, false);
        // Pill track with a one-pixel border so the accented switch reads clearly.
        g.fill(x, y, x + w, y + h, on ? 0x990B3A31 : 0x992A1417);
        g.fill(x, y, x + w, y + 1, on ? ACCENT : DANGER);
        g.fill(x, y + h - 1, x + w, y + h, on ? ACCENT : DANGER);
        g.fill(x, y, x + 1, y + h, on ? ACCENT : DANGER);
        g.fill(x + w - 1, y, x + w, y + h, on ? ACCENT : DANGER);
        int knobX = on ? x + w - 10 : x + 2;
        g.fill(knobX, y + 2, knobX + 8, y + h - 2, on ? ACCENT : 0xFF8A6560);
    }

    /** An inline slider: label-less bar with the exact value to its left. */
    private void drawSlider(GuiGraphics g, int rowY, int right, EwSettings.Entry entry) {
        // barW and the barX offset must equal the values in applySlider, or a click would map to a
        // different value than the one drawn.
        int barW = 92;
        int barX = right - barW - 6;
        int barY = rowY + ROW_H / 2 - 1;
        g.fill(barX, barY, barX + barW, barY + 3, 0x990A1A22);
        // normalized() gives the entry's position in its range as a fraction of the bar; 0.5 fills
        // 46 pixels.
        int fill = (int) (barW * entry.normalized());
        g.fill(barX, barY, barX + fill, barY + 3, LINE);
        // Clamping keeps the 3-pixel knob inside the bar even at full fill.
        int knobX = barX + Mth.clamp(fill, 0, barW - 3);
        g.fill(knobX, barY - 4, knobX + 3, barY + 7, ACCENT);
        // Integer entries show a rounded whole number and others show two decimals; Locale.ROOT
        // keeps the separator a dot.
        String value = entry.integer ? String.valueOf((int) Math.round(entry.getNumber()))
                : String.format(Locale.ROOT, "%.2f", entry.getNumber());
        int vw = this.font.width(value);
        g.drawString(this.font, value, barX - 10 - vw, rowY + 8, TEXT, false);
    }

    private void renderPresets(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentLeft;
        int y = contentTop;
        // Save bar.
        g.fill(x, y, contentRight - 6, y + 28, ROW_BG);
        g.fill(x, y, x + 2, y + 28, LINE_DIM);
        g.fill(x + 8, y + 22, contentRight - 88, y + 23, LINE_DIM);
        // Moved every frame so the field follows the current content bounds.
        presetName.setPosition(x + 10, y + 10);
        presetName.render(g, mouseX, mouseY, 0);
        drawActionChip(g, contentRight - 78, y + 6, 68, 16,
                Component.translatable("gui.sbw_ew_addon.ew.save").getString(), mouseX, mouseY, ACCENT);
        // The preset list starts 34 pixels below the content top, the same offset presetClick
        // uses.
        y += 34;

        List<String> names = new ArrayList<>(presets.keySet());
        // The same upper clamp as for option rows, measured against the shorter list area below
        // the save bar.
        scrollTarget = Mth.clamp(scrollTarget, 0, Math.max(0, names.size() * (ROW_H + ROW_GAP) - (contentBottom - y)));
        // With no presets only a hint is drawn, and returning before the scissor is enabled keeps
        // enable and disable paired.
        if (names.isEmpty()) {
            g.drawString(this.font, Component.translatable("gui.sbw_ew_addon.ew.no_presets").getString(),
                    x + 8, y + 6, TEXT_DIM, false);
            return;
        }
        g.enableScissor(contentLeft, y, contentRight, contentBottom);
        for (int i = 0; i < names.size(); i++) {
            int ry = y + i * (ROW_H + ROW_GAP) - (int) scroll;
            if (ry + ROW_H < y - 4 || ry > contentBottom + 4) {
                continue;
            }
            boolean hover = inside(mouseX, mouseY, contentLeft, ry, contentRight - 6, ry + ROW_H);
            g.fill(contentLeft, ry, contentRight - 6, ry + ROW_H, hover ? ROW_BG_HOVER : ROW_BG);
            g.fill(contentLeft, ry, contentLeft + 2, ry + ROW_H, hover ? ACCENT : LINE_DIM);
            // Names get contentRight - 130 - contentLeft pixels, so they stop before the Load chip
            // at contentRight - 122.
            drawFitted(g, names.get(i), contentLeft + 10, ry + 8,
                    contentRight - 130 - contentLeft, TEXT);
            // Apply + delete chips at the row's right.
            drawActionChip(g, contentRight - 122, ry + 3, 54, 16,
                    Component.translatable("gui.sbw_ew_addon.ew.load").getString(), mouseX, mouseY, ACCENT);
            drawActionChip(g, contentRight - 64, ry + 3, 54, 16,
                    Component.translatable("gui.sbw_ew_addon.ew.delete").getString(), mouseX, mouseY, DANGER);
        }
        g.disableScissor();
    }

    private void renderFooter(GuiGraphics g, int mouseX, int mouseY, long now) {
        // The footer chips sit 10 pixels into the footer, and mouseClicked computes the same fy.
        int y = panelTop + panelHeight - FOOTER_H + 10;
        g.fill(panelLeft + 1, contentBottom + 6, panelLeft + panelWidth - 1, contentBottom + 7, LINE_DIM);

        // For 3 seconds after a first click, the Reset chip shows its confirm label in the danger
        // colour.
        boolean armed = now < resetArmedUntil;
        String resetLabel = Component.translatable(armed
                ? "gui.sbw_ew_addon.ew.reset_confirm" : "gui.sbw_ew_addon.ew.reset").getString();
        drawActionChip(g, panelLeft + PAD, y, 148, 18, resetLabel, mouseX, mouseY,
                armed ? DANGER : 0xFFB9683C);
        drawActionChip(g, panelLeft + panelWidth - PAD - 78, y, 78, 18,
                Component.translatable("gui.sbw_ew_addon.ew.done").getString(), mouseX, mouseY, ACCENT);

        // The status line is centred across the footer and disappears once statusUntil passes.
        if (now < statusUntil && !status.isEmpty()) {
            int sw = this.font.width(status);
            g.drawString(this.font, status, panelLeft + (panelWidth - sw) / 2, y + 5, ACCENT, false);
        }
    }

    private void drawActionChip(GuiGraphics g, int x, int y, int w, int h, String label,
            int mouseX, int mouseY, int color) {
        // Draws a 1-pixel frame in the given colour with the label centred; hovering brightens the
        // fill and turns the label to TEXT.
        boolean hover = inside(mouseX, mouseY, x, y, x + w, y + h);
        g.fill(x, y, x + w, y + h, hover ? 0xAA0E2A32 : 0x66081319);
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
        int lw = this.font.width(label);
        g.drawString(this.font, label, x + (w - lw) / 2, y + (h - 8) / 2, hover ? TEXT : color, false);
    }

    private void drawEnergisedBorder(GuiGraphics g, int x0, int y0, int x1, int y1, float t) {
        g.fill(x0, y0, x1, y0 + 1, LINE);
        g.fill(x0, y1 - 1, x1, y1, LINE);
        g.fill(x0, y0, x0 + 1, y1, LINE);
        g.fill(x1 - 1, y0, x1, y1, LINE);
        // The highlight moves along the border as one distance around it; a 452x276 panel has a
        // perimeter of 1456.
        int perimeter = 2 * ((x1 - x0) + (y1 - y0));
        // The head advances 90 pixels per second.
        int head = (int) ((t * 90f) % perimeter);
        // Draws a 40-pixel tail behind the head whose alpha falls from 200 toward 5.
        for (int i = 0; i < 40; i++) {
            // Adding perimeter before the modulo keeps the index non-negative when the tail wraps
            // past the start corner.
            int p = (head - i + perimeter) % perimeter;
            int alpha = (int) (200 * (1f - (i / 40f)));
            int[] pt = perimeterPoint(x0, y0, x1, y1, p);
            g.fill(pt[0], pt[1], pt[0] + 1, pt[1] + 1, (alpha << 24) | 0x008FFFFF);
        }
    }

    /**
     * Maps a distance p in [0, perimeter) clockwise from the top-left corner: the top edge, the
     * right edge, the bottom edge from right to left, then the left edge upward. With width 452, p
     * = 500 lands on the right edge 48 pixels down.
     */
    private static int[] perimeterPoint(int x0, int y0, int x1, int y1, int p) {
        int w = x1 - x0;
        int h = y1 - y0;
        if (p < w) return new int[]{x0 + p, y0};
        p -= w;
        if (p < h) return new int[]{x1 - 1, y0 + p};
        p -= h;
        if (p < w) return new int[]{x1 - 1 - p, y1 - 1};
        p -= w;
        return new int[]{x0, y1 - 1 - p};
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inside(int mx, int my, int x0, int y0, int x1, int y1) {
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    // ---- Input ------------------------------------------------------------------
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handlers run in the order rail, footer, presets, option rows, and the first hit consumes
        // the click.
        int mx = (int) mouseX;
        int my = (int) mouseY;

        // Rail tabs.
        int ry = contentTop;
        // Repeats renderRail's chip layout; a click on the active tab is still consumed but
        // changes nothing.
        for (Tab value : Tab.values()) {
            if (inside(mx, my, panelLeft + PAD, ry, panelLeft + RAIL_W, ry + ROW_H)) {
                if (value != tab) {
                    tab = value;
                    // Scroll resets because one tab's offset means nothing on another.
                    scroll = 0;
                    scrollTarget = 0;
                    presetName.visible = tab == Tab.PRESETS;
                    // Unfocused so typed characters stop going to the field once it is hidden.
                    presetName.setFocused(false);
                    EwUiSounds.tab();
                }
                return true;
            }
            ry += ROW_H + ROW_GAP;
        }

        // Footer.
        long now = System.currentTimeMillis();
        int fy = panelTop + panelHeight - FOOTER_H + 10;
        // Reset needs two clicks within 3000 ms: the first arms it, the second calls
        // EwSettings.resetAll and disarms.
        if (inside(mx, my, panelLeft + PAD, fy, panelLeft + PAD + 148, fy + 18)) {
            if (now < resetArmedUntil) {
                EwSettings.resetAll();
                resetArmedUntil = 0;
                EwUiSounds.reset();
                setStatus("gui.sbw_ew_addon.ew.reset_done");
            } else {
                resetArmedUntil = now + 3000;
                EwUiSounds.click();
                setStatus("gui.sbw_ew_addon.ew.reset_arm");
            }
            return true;
        }
        // The same rectangle as the Done chip drawn by renderFooter.
        if (inside(mx, my, panelLeft + panelWidth - PAD - 78, fy, panelLeft + panelWidth - PAD, fy + 18)) {
            EwUiSounds.click();
            onClose();
            return true;
        }

        if (tab == Tab.PRESETS) {
            // Clicks the preset logic does not use fall through to the base screen, which is how
            // the name field gains focus.
            return presetClick(mx, my, button) || super.mouseClicked(mouseX, mouseY, button);
        }

        // Option rows: switches toggle on click; sliders start dragging.
        List<EwSettings.Entry> rows = rows();
        // Hit-testing uses the render formula, and the extra checks on my keep clicks outside the
        // visible content area from reaching rows scrolled under the header or footer.
        for (int i = 0; i < rows.size(); i++) {
            EwSettings.Entry entry = rows.get(i);
            int y = contentTop + i * (ROW_H + ROW_GAP) - (int) scroll;
            if (inside(mx, my, contentLeft, y, contentRight - 6, y + ROW_H) && y >= contentTop - ROW_H && y <= contentBottom
                    && my >= contentTop && my < contentBottom) {
                if (entry.bool) {
                    boolean value = !entry.getBool();
                    entry.setBool(value);
                    EwUiSounds.toggle(value);
                } else {
                    // The drag remembers the row index, and the first value is applied at once
                    // from the click position.
                    draggingSlider = i;
                    applySlider(entry, mx);
                    EwUiSounds.click();
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean presetClick(int mx, int my, int button) {
        // These regions mirror renderPresets: Save spans contentRight - 78 to - 10, and on each
        // row Load spans - 122 to - 68 and Delete - 64 to - 10.
        int y = contentTop;
        if (inside(mx, my, contentRight - 78, y + 6, contentRight - 10, y + 22)) {
            String name = presetName.getValue().trim();
            // A name that is empty after trimming is rejected with a status message, and the click
            // is still consumed.
            if (name.isEmpty()) {
                setStatus("gui.sbw_ew_addon.ew.need_name");
                return true;
            }
            // After saving, the map is reloaded from EwSettings so the list matches what was
            // stored.
            EwSettings.savePreset(name);
            presets.clear();
            presets.putAll(EwSettings.loadPresets());
            EwUiSounds.save();
            setStatus("gui.sbw_ew_addon.ew.saved");
            return true;
        }
        y += 34;
        // Clicks above the list or below the content area are ignored, so rows scrolled out of
        // view cannot be hit.
        if (my < y || my >= contentBottom) {
            return false;
        }
        List<String> names = new ArrayList<>(presets.keySet());
        for (int i = 0; i < names.size(); i++) {
            int ry = y + i * (ROW_H + ROW_GAP) - (int) scroll;
            if (inside(mx, my, contentRight - 122, ry + 3, contentRight - 68, ry + 19)) {
                // Applies the stored settings object for the clicked name.
                EwSettings.apply(presets.get(names.get(i)));
                EwUiSounds.save();
                setStatus("gui.sbw_ew_addon.ew.loaded");
                return true;
            }
            if (inside(mx, my, contentRight - 64, ry + 3, contentRight - 10, ry + 19)) {
                EwSettings.deletePreset(names.get(i));
                presets.clear();
                presets.putAll(EwSettings.loadPresets());
                EwUiSounds.click();
                setStatus("gui.sbw_ew_addon.ew.deleted");
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // The stored index is checked against the current rows list before use.
        if (draggingSlider >= 0) {
            List<EwSettings.Entry> rows = rows();
            if (draggingSlider < rows.size()) {
                applySlider(rows.get(draggingSlider), (int) mouseX);
                return true;
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggingSlider >= 0) {
            // Any release ends a drag and is consumed.
            draggingSlider = -1;
            EwUiSounds.hover();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void applySlider(EwSettings.Entry entry, int mouseX) {
        int barW = 92;
        int barX = contentRight - 6 - barW - 6;
        // t is the mouse position as a fraction of the bar, so mouseX at barX + 46 gives 0.5;
        // values past either end are passed on unchanged.
        double t = (mouseX - barX) / (double) barW;
        double before = entry.getNumber();
        entry.setNormalized(t);
        // The tick sound plays only when the stored value actually changes, so small moves within
        // one integer step stay silent.
        if (Math.abs(entry.getNumber() - before) > 1.0e-6) {
            EwUiSounds.scroll((float) entry.normalized());
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel step moves the target 24 pixels, further down for negative scrollY; only the
        // lower bound is applied here, and the upper one in the next render.
        scrollTarget = Math.max(0, scrollTarget - (float) scrollY * 24f);
        // The sound fires when the target enters a new 24-pixel step, with a pitch value running
        // from 0 at the top to 1 at 240 pixels or more.
        int notch = (int) (scrollTarget / 24f);
        if (notch != lastScrollNotch) {
            lastScrollNotch = notch;
            EwUiSounds.scroll(Mth.clamp(scrollTarget / 240f, 0f, 1f));
        }
        // Wheel input is consumed on every tab.
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Typing reaches the name field only on the Presets tab while the field has focus.
        if (tab == Tab.PRESETS && presetName.isFocused()) {
            return presetName.charTyped(c, modifiers);
        }
        return super.charTyped(c, modifiers);
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        // Keys the field does not consume, and all keys on other tabs, go to the base screen.
        if (tab == Tab.PRESETS && presetName.isFocused() && presetName.keyPressed(key, scancode, modifiers)) {
            return true;
        }
        return super.keyPressed(key, scancode, modifiers);
    }

    private void setStatus(String key) {
        // The translation is resolved now and shown for 2600 ms.
        status = Component.translatable(key).getString();
        statusUntil = System.currentTimeMillis() + 2600;
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
        // No blur; the world stays visible.
    }

    @Override
    public void onClose() {
        // Returns to the screen that was up when this one opened.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }

    /** Opens the options screen over whatever screen is currently up. */
    public static void open() {
        // The current screen becomes the parent that onClose restores.
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new EwConfigScreen(mc.screen));
    }
}

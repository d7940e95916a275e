/*
 * Draws the EMP gun's container screen from filled rectangles and text instead of a background
 * texture. renderBg paints the dark panel, a wrapped and centred hint, and frames for the battery
 * slot and the 36 player slots. It also draws an energy bar. renderLabels then writes the title,
 * the inventory label and an energy readout. The bar and the readout both read clientEnergy and
 * clientMaxEnergy from the menu and choose one of three states: creative player, no battery (max
 * of zero or less), or a charge ratio.
 */
package com.example.sbw_ew_addon;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public class EmpGunScreen extends AbstractContainerScreen<EmpGunMenu> {

    /**
     * Inner margin for labels, the hint width and the energy bar inset; with the 186 px panel it
     * leaves 162 px of content width, exactly nine 18 px slots.
     */
    private static final int PAD = 12;
    private static final int BORDER = 2;

    // Layout
    private static final int BATTERY_SLOT_Y = 52;

    private static final int ENERGY_TEXT_Y = 78;
    private static final int ENERGY_BAR_Y = 92;

    /**
     * Offsets from the panel top: the label at 110 precedes slot rows at 122, 140 and 158; the
     * last row ends at 176, so the hotbar at 180 sits 4 px lower.
     */
    private static final int INV_LABEL_Y = 110;
    private static final int INV_SLOTS_Y = 122;
    private static final int HOTBAR_Y = 180;

    public EmpGunScreen(EmpGunMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);

        // Set in the constructor because the base screen computes leftPos and topPos from
        // imageWidth and imageHeight when it initialises.
        this.imageWidth = 186;
        this.imageHeight = 204;

        this.titleLabelX = PAD;
        this.titleLabelY = 10;

        this.inventoryLabelX = PAD;
        this.inventoryLabelY = INV_LABEL_Y;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background first so slots and items render on top of it; the
        // tooltip goes last so it covers everything.
        super.render(g, mouseX, mouseY, partialTick);
        this.renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // ====== Base panel (dark) ======
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xF214181C);
        drawBorder(g, x, y, imageWidth, imageHeight, 0xFF00E5FF, 0xFF0A2A33);

        // ====== Top hint centered (dynamic wrap by available width) ======
        int contentLeft = x + PAD;
        int contentW = imageWidth - PAD * 2;

        Component hint = Component.translatable("gui.sbw_ew_addon.emp.hint");
        // Each wrapped line is centred on its own width; for example, a 100 px line starts at
        // contentLeft + (162 − 100) / 2 = contentLeft + 31.
        List<FormattedCharSequence> hintLines = this.font.split(hint, contentW);

        int hintY = y + 26;
        for (FormattedCharSequence line : hintLines) {
            int lw = this.font.width(line);
            int lx = contentLeft + (contentW - lw) / 2;
            g.drawString(this.font, line, lx, hintY, 0xFF6A8A96, false);
            hintY += this.font.lineHeight + 1;
        }

        // ====== Battery slot ======
        int batX = x + (imageWidth - 18) / 2;
        int batY = y + BATTERY_SLOT_Y;
        drawSlot(g, batX, batY);

        // ====== Inventory slots ======
        int invLeft = x + (imageWidth - 162) / 2; // 9*18

        // 3 rows
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The frames are decoration only and start at x + (186 − 162) / 2 = x + 12; the
                // container draws items at the menu's own slot positions.
                int sx = invLeft + col * 18;
                int sy = y + INV_SLOTS_Y + row * 18;
                drawSlot(g, sx, sy);
            }
        }

        // Hotbar
        for (int col = 0; col < 9; col++) {
            int sx = invLeft + col * 18;
            int sy = y + HOTBAR_Y;
            drawSlot(g, sx, sy);
        }

        // ====== Energy bar ======
        int barX = x + PAD + 4;
        int barY = y + ENERGY_BAR_Y;
        // Inset 4 px past the padding on each side, so the bar starts at x + 16 and is 186 − 24 −
        // 8 = 154 px wide.
        int barW = imageWidth - (PAD * 2) - 8;
        int barH = 6;

        // background
        g.fill(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xFF0A2A33);
        g.fill(barX, barY, barX + barW, barY + barH, 0xFF1A2228);

        // Creative mode (instabuild) overrides the stored energy; the null checks return false
        // while no client player exists.
        boolean creative = (this.minecraft != null && this.minecraft.player != null && this.minecraft.player.getAbilities().instabuild);
        int energy = this.menu.clientEnergy;
        int max = this.menu.clientMaxEnergy;

        // A creative player gets a full bar whatever the energy. When max is zero or less, only
        // the empty track is drawn, and no division takes place.
        if (creative) {
            g.fill(barX, barY, barX + barW, barY + barH, 0xFFAB47BC);
        } else if (max > 0) {
            double t = (double) energy / (double) max; // 0..1
            // Example: 500 of 2000 FE gives t = 0.25 and fill = (int)(154 × 0.25) = 38 px. The
            // middle colour is used because 0.25 is at least 0.20 but below 0.50. Ratios under
            // 0.20, and from 0.50 up, use the other two colours.
            int fill = (int) (barW * t);
            int col = t < 0.20 ? 0xFFF44336 : (t < 0.50 ? 0xFFFFEB3B : 0xFF00E5FF);
            g.fill(barX, barY, barX + fill, barY + barH, col);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label positions are relative to the panel's top-left corner, so no leftPos or topPos is
        // added here; text may use the 162 px between the paddings.
        int maxW = imageWidth - 2 * PAD;

        // Titel
        drawClamped(g, this.title, this.titleLabelX, this.titleLabelY, maxW, 0xFFE0F7FA);

        // Inventar-Label
        drawClamped(g, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, maxW, 0xFFB0BEC5);

        // Energie-Text über der Leiste
        int energy = this.menu.clientEnergy;
        int max = this.menu.clientMaxEnergy;
        boolean creative = (this.minecraft != null && this.minecraft.player != null && this.minecraft.player.getAbilities().instabuild);

        Component energyText;
        int color;
        if (creative) {
            energyText = Component.translatable("hud.sbw_ew_addon.monitor.energy_infinite");
            color = 0xFFE1BEE7;
        } else if (max <= 0) {
            energyText = Component.translatable("gui.sbw_ew_addon.energy.no_battery");
            color = 0xFFA0A0A0;
        } else {
            energyText = Component.literal(formatFe(energy) + " / " + formatFe(max) + " FE");
            color = 0xFF80DEEA;
        }

        drawCenteredClamped(g, energyText, ENERGY_TEXT_Y, maxW, color);
    }

    // ================= helpers =================

    /** Draw Label: wenn zu breit, wird nur die erste umbrochene Zeile gerendert. */
    private void drawClamped(GuiGraphics g, Component text, int left, int top, int maxW, int color) {
        int w = this.font.width(text);
        if (w <= maxW) {
            g.drawString(this.font, text, left, top, color, false);
            return;
        }
        // fallback: wrap und nur die erste Zeile
        List<FormattedCharSequence> lines = this.font.split(text, maxW);
        if (!lines.isEmpty()) {
            g.drawString(this.font, lines.get(0), left, top, color, false);
        }
    }

    /** Zentrierter Text, wenn zu breit -> wrap (mehrzeilig) */
    private void drawCenteredClamped(GuiGraphics g, Component text, int y, int maxW, int color) {
        int w = this.font.width(text);
        if (w <= maxW) {
            // Centring on the full 186 px width gives the same x as centring inside the padded
            // area, since (24 + k) / 2 = 12 + k / 2 for any 162 − w = k.
            int x = (this.imageWidth - w) / 2;
            g.drawString(this.font, text, x, y, color, false);
            return;
        }
        List<FormattedCharSequence> lines = this.font.split(text, maxW);
        int yy = y;
        for (FormattedCharSequence line : lines) {
            int lw = this.font.width(line);
            int xx = (this.imageWidth - lw) / 2;
            g.drawString(this.font, line, xx, yy, color, false);
            yy += this.font.lineHeight;
        }
    }

    /**
     * From 1,000,000 up it prints one decimal with M (1,500,000 gives 1.5M). From 10,000 up it
     * prints one decimal with k (25,000 gives 25.0k, 999,999 gives 1000.0k). Smaller values print
     * in full with German grouping, so 9999 prints as 9.999. Locale.ROOT keeps a dot as the
     * decimal point in the first two forms.
     */
    private static String formatFe(int v) {
        if (v >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", v / 1_000_000.0);
        if (v >= 10_000) return String.format(Locale.ROOT, "%.1fk", v / 1_000.0);
        return String.format(Locale.GERMAN, "%,d", v);
    }

    private void drawBorder(GuiGraphics g, int x, int y, int w, int h, int c1, int c2) {
        g.fill(x, y, x + w, y + BORDER, c1);
        g.fill(x, y + h - BORDER, x + w, y + h, c1);
        g.fill(x, y, x + BORDER, y + h, c1);
        g.fill(x + w - BORDER, y, x + w, y + h, c1);

        g.fill(x + BORDER, y + BORDER, x + w - BORDER, y + BORDER + 1, c2);
        g.fill(x + BORDER, y + h - BORDER - 1, x + w - BORDER, y + h - BORDER, c2);
    }

    private void drawSlot(GuiGraphics g, int x, int y) {
        g.fill(x, y, x + 18, y + 18, 0xFF0D1216);
        g.fill(x, y, x + 18, y + 1, 0xFF00ACC1);
        g.fill(x, y, x + 1, y + 18, 0xFF00ACC1);
        g.fill(x + 17, y, x + 18, y + 18, 0xFF263238);
        g.fill(x, y + 17, x + 18, y + 18, 0xFF263238);
    }
}

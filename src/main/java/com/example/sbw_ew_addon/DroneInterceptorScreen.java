/*
 * Draws the interceptor menu entirely from filled rectangles and text: a panel with a border, a
 * wrapped hint, slot frames, an energy bar, and an energy readout. The energy values come from the
 * menu's clientEnergy and clientMaxEnergy, which the data slots fill. For creative players the bar
 * is drawn full and the text shows the infinite label whatever battery is present. The slot frame
 * coordinates are computed to sit exactly on the slot positions the menu defines.
 */
package com.example.sbw_ew_addon;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public class DroneInterceptorScreen extends AbstractContainerScreen<DroneInterceptorMenu> {
    private static final int PAD = 12;
    private static final int BORDER = 2;

    // SCREEN-Y-Positionen (relativ zu topPos)
    // IMPORTANT: These must match DroneInterceptorMenu (menu coords / menu Y).
    // We render using menu Y + topPos, so they will align visually.
    private static final int BATTERY_SLOT_Y = 64;
    /**
     * The energy text and bar sit between the battery slot (64..82) and the inventory label at
     * 122.
     */
    private static final int ENERGY_TEXT_Y = 90;
    private static final int ENERGY_BAR_Y = 104;

    // Inventory labels sit directly above the player inventory slots.
    private static final int INV_LABEL_Y = 122;
    private static final int INV_SLOTS_Y = 134;
    private static final int HOTBAR_Y = 192;

    public DroneInterceptorScreen(DroneInterceptorMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // 186 = 12 padding + 9 × 18 slots + 12 padding, so the 9-wide inventory fits exactly
        // inside the padding.
        this.imageWidth = 186;
        this.imageHeight = 216;

        this.titleLabelX = PAD;
        this.titleLabelY = 10;

        this.inventoryLabelX = PAD;
        this.inventoryLabelY = INV_LABEL_Y;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render() zeichnet Hintergrund zuerst, dann Panel und Slots
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // --- Panel (dunkles Glas) + Rand ---
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xF214181C);
        drawBorder(g, x, y, imageWidth, imageHeight, 0xFF2EE68A, 0xFF0A3320);

        // Ab hier: Content-Bereich
        int cx = x + PAD;
        // This works out to 16 below the top edge; the hint starts 10 further down.
        int cy = y + BORDER + 2 + 12; // Titelzeile passt schon per titleLabelY

        int contentW = imageWidth - PAD * 2;

        // --- Kurzer Hinweis-Text (zweizeilig möglich) ---
        Component hint = Component.translatable("gui.sbw_ew_addon.interceptor.hint");
        // The hint wraps to the 162-pixel content width, and each resulting line is centred on its
        // own.
        List<FormattedCharSequence> lines = this.font.split(hint, contentW);
        int ty = cy + 10; // ein kleines Stück unter dem Titel
        for (FormattedCharSequence line : lines) {
            int lineWidth = this.font.width(line);
            g.drawString(this.font, line, cx + (contentW - lineWidth) / 2, ty, 0xFF6A9680, false);
            ty += Objects.requireNonNull(this.font).lineHeight + 1;
        }

        // --- Slot-Rahmen: Batterie-Slot (1x1) ---
        int slotSize = 18;
        // Gives x + 84, the same X the menu gives the battery slot.
        int batSlotX = x + (imageWidth - slotSize) / 2;
        int batSlotY = y + BATTERY_SLOT_Y;
        drawSlot(g, batSlotX, batSlotY);

        // --- Slot-Rahmen: Spieler-Inventar 3x9 ---
        int invStartX = x + (imageWidth - (9 * slotSize)) / 2;
        int invStartY = y + INV_SLOTS_Y;
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                drawSlot(g, invStartX + col * slotSize, invStartY + row * slotSize);

        // --- Slot-Rahmen: Hotbar 1x9 ---
        int hotbarY = y + HOTBAR_Y;
        for (int col = 0; col < 9; ++col)
            drawSlot(g, invStartX + col * slotSize, hotbarY);

        // Energieanzeige (Screen coords)
        int barX = x + PAD + 4;
        int barY = y + ENERGY_BAR_Y;
        // 186 - 24 - 8 = 154 pixels wide, starting 16 in from the left edge.
        int barWidth = imageWidth - PAD * 2 - 8;
        int barHeight = 6;

        // Rahmen
        g.fill(barX - 1, barY - 1, barX + barWidth + 1, barY + barHeight + 1, 0xFF0A3320);
        // Hintergrund
        g.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF1A2820);

        // Füllstand
        boolean creative = this.minecraft != null && this.minecraft.player != null && this.minecraft.player.getAbilities().instabuild;
        int energy = menu.clientEnergy;
        int maxEnergy = menu.clientMaxEnergy;
        // Creative is checked first, so the bar is full even without a battery.
        if (creative) {
            g.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFFAB47BC); // lila = Unendlich
        } else if (maxEnergy > 0) {
            double energyPercent = (double) energy / maxEnergy;
            // Example: 30 / 100 = 0.3 gives (int)(154 × 0.3) = 46 pixels, and 0.3 falls in the
            // middle colour band (at least 0.2, below 0.5).
            int fillWidth = (int) (barWidth * energyPercent);
            int color = energyPercent < 0.2 ? 0xFFF44336 : (energyPercent < 0.5 ? 0xFFFFEB3B : 0xFF2EE68A);
            g.fill(barX, barY, barX + fillWidth, barY + barHeight, color);
        }
        // If no battery: keep the bar EMPTY (no fill)
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label coordinates here are relative to leftPos/topPos, which is why centring below uses
        // imageWidth alone.
        int contentW = imageWidth - PAD * 2;

        // Titel (mit Clamp)
        drawClamped(g, title, titleLabelX, titleLabelY, contentW, 0xFFE0F7FA);
        // Inventar-Label
        drawClamped(g, playerInventoryTitle, inventoryLabelX, inventoryLabelY, contentW, 0xFFB0BEC5);

        // Energietext über der Leiste (zentriert)
        int energy = menu.clientEnergy;
        int maxEnergy = menu.clientMaxEnergy;
        boolean creative = this.minecraft != null && this.minecraft.player != null && this.minecraft.player.getAbilities().instabuild;

        Component text;
        int color;
        if (creative) {
            text = Component.translatable("hud.sbw_ew_addon.monitor.energy_infinite");
            color = 0xFFE1BEE7;
        } else if (maxEnergy <= 0) {
            text = Component.translatable("gui.sbw_ew_addon.energy.no_battery");
            color = 0xFFA0A0A0;
        } else {
            text = Component.literal(formatFe(energy) + " / " + formatFe(maxEnergy) + " FE");
            color = 0xFF81C784;
        }
        drawCenteredClamped(g, text, ENERGY_TEXT_Y, contentW, color);
    }

    /* ---------- Hilfsfunktionen ---------- */

    private void drawClamped(GuiGraphics g, Component comp, int x, int y, int maxWidth, int color) {
        // Text that fits is drawn in one piece; otherwise only the first wrapped line is shown and
        // the rest is dropped.
        if (this.font.width(comp) <= maxWidth) {
            g.drawString(this.font, comp, x, y, color, false);
            return;
        }
        // Zu breit: nur die erste Zeile zeichnen
        List<FormattedCharSequence> lines = this.font.split(comp, maxWidth);
        if (!lines.isEmpty()) {
            g.drawString(this.font, lines.get(0), x, y, color, false);
        }
    }

    private void drawCenteredClamped(GuiGraphics g, Component comp, int y, int maxWidth, int color) {
        // Centre using the actual text width; wrap if too wide
        if (this.font.width(comp) <= maxWidth) {
            int w = this.font.width(comp);
            g.drawString(this.font, comp, (this.imageWidth - w) / 2, y, color, false);
            return;
        }
        // Unlike drawClamped, too-wide text wraps onto further lines, each centred and spaced by
        // lineHeight.
        List<FormattedCharSequence> lines = this.font.split(comp, maxWidth);
        int ty = y;
        for (FormattedCharSequence line : lines) {
            int w = this.font.width(line);
            g.drawString(this.font, line, (this.imageWidth - w) / 2, ty, color, false);
            ty += Objects.requireNonNull(this.font).lineHeight;
        }
    }

    private static String formatFe(int v) {
        // Example: 2_500_000 gives "2.5M" and 12_345 gives "12.3k"; values below 10_000 use German
        // grouping, so 9999 becomes "9.999".
        if (v >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", v / 1_000_000.0);
        if (v >= 10_000) return String.format(Locale.ROOT, "%.1fk", v / 1_000.0);
        return String.format(Locale.GERMAN, "%,d", v);
    }

    private void drawBorder(GuiGraphics g, int x, int y, int w, int h, int accent, int dark) {
        // Außenring
        g.fill(x, y, x + w, y + BORDER, accent);              // oben
        g.fill(x, y + h - BORDER, x + w, y + h, accent);      // unten
        g.fill(x, y, x + BORDER, y + h, accent);              // links
        g.fill(x + w - BORDER, y, x + w, y + h, accent);          // rechts
        // Innenschlagschatten (subtil)
        g.fill(x + BORDER, y + BORDER, x + w - BORDER, y + BORDER + 1, dark);
        g.fill(x + BORDER, y + h - BORDER - 1, x + w - BORDER, y + h - BORDER, dark);
    }

    /** Ein Slot-Rahmen (18x18) an (x,y) mit dunkler Füllung + Kanten-Highlight */
    private void drawSlot(GuiGraphics g, int x, int y) {
        int s = 18;
        // Dunkle Füllung
        g.fill(x, y, x + s, y + s, 0xFF0D1216);
        // Highlight oben/links
        g.fill(x, y, x + s, y + 1, 0xFF2EE68A);
        g.fill(x, y, x + 1, y + s, 0xFF2EE68A);
        // Schatten unten/rechts
        g.fill(x + s - 1, y, x + s, y + s, 0xFF263238);
        g.fill(x, y + s - 1, x + s, y + s, 0xFF263238);
    }
}

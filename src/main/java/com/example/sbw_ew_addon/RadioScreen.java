/*
 * Client screen for a radio container that draws the panel, the LCD, two dials, the mode buttons,
 * an energy bar and the slot frames, and turns mouse input into messages to the server. Power and
 * mode presses go out as inventory button clicks with ids 0 to 3. Frequency and volume edits, made
 * by dragging or scrolling over a dial, are clamped, written into the menu's client fields and
 * sent as a RadioTunePacket only when they differ from the last value sent. Displayed values
 * prefer the menu's client fields when set and fall back to the menu getters. A boot countdown in
 * containerTick replaces the frequency readout and signal bars while it runs.
 */
package com.example.sbw_ew_addon;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/** Radio UI: power toggle, LCD frequency with signal bars, frequency/volume dials, modes, range and energy. */
public class RadioScreen extends AbstractContainerScreen<RadioMenu> {

    private static final int PURPLE = 0xFF9C27B0;
    private static final int PURPLE_DIM = 0xFF6A1B9A;
    private static final int SCREEN_GREEN = 0xFF33FF66;

    private Button ecoBtn, normalBtn, maxBtn, powerBtn;

    /**
     * Set by a left press over a dial and cleared on release, so a drag keeps tuning even after
     * the cursor leaves the dial.
     */
    private enum DragTarget { NONE, FREQ, VOL }
    private DragTarget dragging = DragTarget.NONE;
    /**
     * Horizontal drag distance not yet turned into steps; each 2 units make one step and the
     * remainder is kept, so slow drags still add up.
     */
    private double dragAccum;
    /**
     * Last frequency and volume sent to the server; they start at -1 and are seeded in init.
     */
    private int lastSyncedFreq = -1;
    private int lastSyncedVol = -1;
    /**
     * -1 while unpowered, otherwise counts from BOOT_DURATION down to 0; any value above 0 means
     * the radio is still booting.
     */
    private int bootTicks = -1;
    private static final int BOOT_DURATION = 30;

    public RadioScreen(RadioMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        // Tall enough for the dials and modes at the top, the device slot at y 157, the inventory
        // grid from y 179 and the hotbar at y 237.
        this.imageHeight = 262;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 168;
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos, y = topPos;

        // Power button — left of the LCD panel
        powerBtn = Button.builder(Component.translatable("gui.sbw_ew_addon.radio.power"), b -> sendButtonClick(0))
                .bounds(x + 8, y + 18, 40, 16).build();
        addRenderableWidget(powerBtn);

        // Mode buttons
        int startX = x + 13;
        int btnW = 47, btnGap = 5;
        int modeY = y + 104;
        // Ids 1 to 3 select eco, normal and max. renderBg draws the highlight at startX + mode *
        // (btnW + btnGap), so these offsets must stay in step with it.
        ecoBtn = Button.builder(Component.translatable("gui.sbw_ew_addon.mode.eco"), b -> sendButtonClick(1))
                .bounds(startX, modeY, btnW, 16).build();
        normalBtn = Button.builder(Component.translatable("gui.sbw_ew_addon.mode.normal"), b -> sendButtonClick(2))
                .bounds(startX + btnW + btnGap, modeY, btnW, 16).build();
        maxBtn = Button.builder(Component.translatable("gui.sbw_ew_addon.mode.max"), b -> sendButtonClick(3))
                .bounds(startX + (btnW + btnGap) * 2, modeY, btnW, 16).build();
        addRenderableWidget(ecoBtn);
        addRenderableWidget(normalBtn);
        addRenderableWidget(maxBtn);

        // Seeding with the current values means a release with no net change sends no packet.
        lastSyncedFreq = displayFreq();
        lastSyncedVol = displayVol();
        // A radio already on when the screen opens still plays the boot animation.
        bootTicks = isRadioPowered() ? BOOT_DURATION : -1;
    }

    private boolean isRadioPowered() {
        // Powered if either the client-side flag or the menu's own state says so.
        return menu.clientActive || menu.isActive();
    }

    private int displayFreq() {
        // A client frequency of 0 or below counts as unset, while volume and mode accept 0 as a
        // real value because they test >= 0.
        return menu.clientFrequency > 0 ? menu.clientFrequency : menu.getFrequency();
    }

    private int displayVol() {
        return menu.clientVolume >= 0 ? menu.clientVolume : menu.getVolume();
    }

    private int displayMode() {
        return menu.clientMode >= 0 ? menu.clientMode : menu.getMode();
    }

    private void sendButtonClick(int buttonId) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            // Skipped when there is no client game mode, for example before the world is joined.
            this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    private void syncFreq(int freq) {
        // Clamping before storing keeps menu.clientFrequency in range, and the change test runs on
        // the clamped value, so pushing past a limit sends nothing more.
        freq = RadioModes.clampFreq(freq);
        menu.clientFrequency = freq;
        if (freq != this.lastSyncedFreq) {
            this.lastSyncedFreq = freq;
            sendTune();
        }
    }

    private void syncVol(int vol) {
        vol = RadioModes.clampVolume(vol);
        menu.clientVolume = vol;
        if (vol != this.lastSyncedVol) {
            this.lastSyncedVol = vol;
            sendTune();
        }
    }

    /**
     * Frequency and volume travel together, so one packet serves a change to either; both are
     * clamped again here.
     */
    private void sendTune() {
        PacketDistributor.sendToServer(new RadioTunePacket(menu.containerId,
                RadioModes.clampFreq(menu.clientFrequency),
                RadioModes.clampVolume(menu.clientVolume)));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Losing power resets the countdown to -1, so each new power-on replays the boot
        // animation.
        boolean powered = isRadioPowered();
        if (!powered) {
            bootTicks = -1;
            return;
        }
        // The first powered tick only starts the countdown; decrements begin on the next tick and
        // stop at 0.
        if (bootTicks < 0) {
            bootTicks = BOOT_DURATION;
            return;
        }
        if (bootTicks > 0) bootTicks--;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        renderTooltip(graphics, mouseX, mouseY);

        int x = leftPos, y = topPos;
        // Hovering the energy bar row shows infinite energy in creative or the exact FE figures;
        // with no battery (max 0) nothing is shown.
        if (mouseX >= x + 20 && mouseX < x + 156 && mouseY >= y + 134 && mouseY < y + 142) {
            if (isCreative()) {
                graphics.renderTooltip(font, Component.translatable("hud.sbw_ew_addon.monitor.energy_infinite"), mouseX, mouseY);
            } else if (menu.clientMaxEnergy > 0) {
                graphics.renderTooltip(font, Component.literal(String.format("%,d / %,d FE",
                        menu.clientEnergy, menu.clientMaxEnergy)), mouseX, mouseY);
            }
        }
        // Dial usage hints
        if (overFreqControl(mouseX, mouseY)) {
            graphics.renderTooltip(font, Component.translatable("gui.sbw_ew_addon.radio.freq_hint"), mouseX, mouseY);
        } else if (overVolControl(mouseX, mouseY)) {
            graphics.renderTooltip(font, Component.translatable("gui.sbw_ew_addon.radio.vol_hint"), mouseX, mouseY);
        }
    }

    private boolean isCreative() {
        // Creative players (instabuild) are shown infinite energy instead of the battery level.
        return minecraft != null && minecraft.player != null && minecraft.player.getAbilities().instabuild;
    }

    // Side-by-side dials layout
    private int freqDialLeft() { return leftPos + 18; }
    private int freqDialTop() { return topPos + 38; }
    private int volDialLeft() { return leftPos + 110; }
    private int volDialTop() { return topPos + 38; }

    private boolean overFreqControl(double mx, double my) {
        return mx >= freqDialLeft() && mx < freqDialLeft() + 48
                && my >= freqDialTop() && my < freqDialTop() + 62;
    }

    private boolean overVolControl(double mx, double my) {
        return mx >= volDialLeft() && mx < volDialLeft() + 48
                && my >= volDialTop() && my < volDialTop() + 62;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;

        // Dark panel fill first, then four 1-pixel border strips over its edges.
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, 0xF2161616);
        graphics.fill(x, y, x + this.imageWidth, y + 1, 0xFF353535);
        graphics.fill(x, y + this.imageHeight - 1, x + this.imageWidth, y + this.imageHeight, 0xFF353535);
        graphics.fill(x, y, x + 1, y + this.imageHeight, 0xFF353535);
        graphics.fill(x + this.imageWidth - 1, y, x + this.imageWidth, y + this.imageHeight, 0xFF353535);

        // LCD panel
        int lcdX = x + 52, lcdY = y + 18, lcdW = 72, lcdH = 18;
        graphics.fill(lcdX, lcdY, lcdX + lcdW, lcdY + lcdH, 0xFF0A1A0A);
        graphics.fill(lcdX, lcdY, lcdX + lcdW, lcdY + 1, 0xFF1B3A1B);

        boolean powered = isRadioPowered();
        String freqStr;
        if (!powered) {
            freqStr = Component.translatable("gui.sbw_ew_addon.radio.off").getString();
        } else if (bootTicks > 0) {
            // Dot count cycles every 6 ticks: bootTicks 24 gives 6/6 = 1 ".", 12 gives 18/6 = 3
            // "...", 6 gives 24/6 = 4 % 4 = 0 and no dots.
            int dots = (BOOT_DURATION - bootTicks) / 6 % 4;
            freqStr = Component.translatable("gui.sbw_ew_addon.radio.booting").getString()
                    + (dots == 1 ? "." : dots == 2 ? ".." : dots == 3 ? "..." : "");
        } else {
            // Zero-padded to four digits, so 95 shows as "0095".
            freqStr = String.format("%04d", displayFreq());
        }

        int fw = font.width(freqStr);
        int lcdColor = !powered ? 0xFF446644 : (bootTicks > 0 ? 0xFF88FFAA : SCREEN_GREEN);
        int freqTextX = lcdX + (lcdW - fw) / 2;
        if (powered && bootTicks <= 0) {
            // Once booted, the text starts at least 24 pixels in, clear of the signal bars, which
            // span lcdX+2 to lcdX+21.
            freqTextX = Math.max(freqTextX, lcdX + 24);
        }
        graphics.drawString(font, freqStr, freqTextX, lcdY + 5, lcdColor, false);

        // Signal bars
        if (powered && bootTicks <= 0) {
            int bars = RadioLink.signalBars(RadioVoiceHudPacket.ClientState.quality);
            // Colour by bar count: 1 or fewer red, 2 orange, 3 lime, 4 or more green.
            int barFill = bars <= 1 ? 0xFFE53935 : (bars <= 2 ? 0xFFFF9800 : (bars <= 3 ? 0xFFC6FF00 : 0xFF33FF66));
            int barsBase = lcdY + lcdH - 3;
            // Five bars 3 wide at 4-pixel spacing, heights 2 to 6, sharing a bottom edge; bars at
            // or past the count are drawn dim.
            for (int i = 0; i < 5; i++) {
                int h = 2 + i;
                int bx = lcdX + 2 + i * 4;
                int by = barsBase - h;
                graphics.fill(bx, by, bx + 3, barsBase, i < bars ? barFill : 0xFF1B3A1B);
            }
        }

        // Side-by-side dials
        drawDial(graphics, freqDialLeft(), freqDialTop(), displayFreq(), RadioModes.FREQ_MIN, RadioModes.FREQ_MAX, 0xFF4CAF50);
        drawDial(graphics, volDialLeft(), volDialTop(), displayVol(), RadioModes.VOL_MIN, RadioModes.VOL_MAX, PURPLE);

        // Dial labels
        graphics.drawCenteredString(font, "MHz", freqDialLeft() + 24, freqDialTop() + 50, 0xFF808080);
        graphics.drawCenteredString(font, displayVol() + "%", volDialLeft() + 24, volDialTop() + 50, 0xFF808080);

        // Mode highlight
        int mode = displayMode();
        int btnW = 47, btnGap = 5;
        // One-pixel outline around the selected mode's button; mode 2 gives x + 13 + 2 * 52 = x +
        // 117, the max button's left edge.
        int hx = x + 13 + mode * (btnW + btnGap), hy = y + 104;
        graphics.fill(hx - 1, hy - 1, hx + btnW + 1, hy, 0xFF4CAF50);
        graphics.fill(hx - 1, hy + 16, hx + btnW + 1, hy + 17, 0xFF4CAF50);
        graphics.fill(hx - 1, hy - 1, hx, hy + 17, 0xFF4CAF50);
        graphics.fill(hx + btnW, hy - 1, hx + btnW + 1, hy + 17, 0xFF4CAF50);

        // Range hint
        String rangeHint = Component.translatable("gui.sbw_ew_addon.radio.range_hint",
                (int) RadioModes.range(mode)).getString();
        graphics.drawCenteredString(font, rangeHint, x + this.imageWidth / 2, y + 124, 0xFF707070);

        // Energy bar
        int barX = x + 20, barY = y + 136, barW = 136, barH = 8;
        graphics.fill(barX, barY, barX + barW, barY + barH, 0xFF2A2A2A);
        if (isCreative()) {
            graphics.fill(barX, barY, barX + barW, barY + barH, PURPLE);
            String inf = Component.translatable("hud.sbw_ew_addon.monitor.energy_infinite").getString();
            graphics.drawCenteredString(font, inf, x + this.imageWidth / 2, barY + 11, 0xFF9C27B0);
        } else {
            int energy = menu.clientEnergy;
            int max = menu.clientMaxEnergy;
            if (max > 0) {
                // Fill scales with the charge; energy 300 of 1000 gives 136 * 0.3 = 40.8,
                // truncated to 40 pixels, and below 20% of max the fill turns brighter.
                int filled = (int) (barW * ((double) energy / max));
                graphics.fill(barX, barY, barX + filled, barY + barH, energy < max * 0.2 ? 0xFFE040FB : PURPLE_DIM);
                // A 2-pixel highlight strip tops the fill once it is wider than 2 pixels.
                if (filled > 2) graphics.fill(barX, barY, barX + filled, barY + 2, PURPLE);
            }
            Component energyText = max <= 0
                    ? Component.translatable("gui.sbw_ew_addon.energy.no_battery")
                    : Component.literal(String.format("%,d / %,d FE", energy, max));
            graphics.drawCenteredString(font, energyText, x + this.imageWidth / 2, barY + 11, 0xFFA0A0A0);
        }

        // Slot frames: one device slot, then the 3×9 inventory grid and the hotbar, each on an
        // 18-pixel pitch.
        drawSlot(graphics, x + 79, y + 157);
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 9; j++)
                drawSlot(graphics, x + 7 + j * 18, y + 179 + i * 18);
        for (int k = 0; k < 9; k++)
            drawSlot(graphics, x + 7 + k * 18, y + 237);
    }

    /**
     * Draws a 48-pixel dial with its centre 24 in and radius 22: 12 tick marks every 30° starting
     * at the top, a 36-dot ring, and a needle of length 16 made of 9 interpolated 2×2 dots.
     */
    static void drawDial(GuiGraphics graphics, int left, int top, int value, int min, int max, int accent) {
        int cx = left + 24, cy = top + 24;
        int r = 22;
        graphics.fill(left, top, left + 48, top + 48, 0xFF1A1A1A);
        for (int i = 0; i < 12; i++) {
            double a = Math.toRadians(i * 30 - 90);
            int x1 = cx + (int) (Math.cos(a) * (r - 4));
            int y1 = cy + (int) (Math.sin(a) * (r - 4));
            int x2 = cx + (int) (Math.cos(a) * r);
            int y2 = cy + (int) (Math.sin(a) * r);
            // Each tick mark is drawn as the bounding box between its inner point (radius r-4) and
            // outer point (radius r).
            graphics.fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, 0xFF555555);
        }
        for (int i = 0; i < 36; i++) {
            double a = Math.toRadians(i * 10);
            int px = cx + (int) (Math.cos(a) * r);
            int py = cy + (int) (Math.sin(a) * r);
            graphics.fill(px, py, px + 1, py + 1, 0xFF404040);
        }
        // Maps value into 0..1; equal min and max give 0 rather than dividing by zero.
        double t = max == min ? 0.0 : (double) (value - min) / (double) (max - min);
        // The needle sweeps 270°: t 0 gives -135° (upper left, since screen y points down), t 0.5
        // gives 0° (right) and t 1 gives 135° (lower left).
        double angle = Math.toRadians(-135.0 + t * 270.0);
        int nx = cx + (int) (Math.cos(angle) * (r - 6));
        int ny = cy + (int) (Math.sin(angle) * (r - 6));
        for (int i = 0; i <= 8; i++) {
            int px = cx + (nx - cx) * i / 8;
            int py = cy + (ny - cy) * i / 8;
            graphics.fill(px, py, px + 2, py + 2, accent);
        }
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, accent);
    }

    private void drawSlot(GuiGraphics graphics, int sx, int sy) {
        graphics.fill(sx, sy, sx + 18, sy + 18, 0xFF1B1B1B);
        graphics.fill(sx, sy, sx + 18, sy + 1, 0xFF121212);
        graphics.fill(sx, sy, sx + 1, sy + 18, 0xFF121212);
        graphics.fill(sx + 17, sy, sx + 18, sy + 18, 0xFF2D2D2D);
        graphics.fill(sx, sy + 17, sx + 18, sy + 18, 0xFF2D2D2D);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button counts here; a dial hit takes priority over the LCD power area.
        if (button == 0) {
            if (overFreqControl(mouseX, mouseY)) {
                this.dragging = DragTarget.FREQ;
                this.dragAccum = 0.0;
                return true;
            }
            if (overVolControl(mouseX, mouseY)) {
                this.dragging = DragTarget.VOL;
                this.dragAccum = 0.0;
                return true;
            }
            // Clicking the LCD panel toggles power
            int lcdX = leftPos + 52, lcdY = topPos + 18;
            if (mouseX >= lcdX && mouseX < lcdX + 72 && mouseY >= lcdY && mouseY < lcdY + 18) {
                sendButtonClick(0);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.dragging != DragTarget.NONE && button == 0) {
            // Only horizontal movement tunes: dragX 5 gives steps 2 with 1 left over, and -3
            // truncates toward zero to steps -1 with -1 left over.
            this.dragAccum += dragX;
            int steps = (int) (this.dragAccum / 2.0);
            if (steps != 0) {
                this.dragAccum -= steps * 2.0;
                if (this.dragging == DragTarget.FREQ) {
                    syncFreq(displayFreq() + steps);
                } else {
                    syncVol(displayVol() + steps);
                }
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any released button ends a drag. The final sync sends only if the value still differs
        // from the last one sent.
        if (this.dragging != DragTarget.NONE) {
            if (this.dragging == DragTarget.FREQ) {
                syncFreq(displayFreq());
            } else {
                syncVol(displayVol());
            }
            this.dragging = DragTarget.NONE;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Any deltaY that is not positive, including 0, counts as one step down.
        int dir = deltaY > 0 ? 1 : -1;
        if (overFreqControl(mouseX, mouseY)) {
            // Frequency moves by 1 per notch, or 10 with Shift held.
            int step = hasShiftDown() ? 10 : 1;
            syncFreq(displayFreq() + (dir * step));
            return true;
        }
        if (overVolControl(mouseX, mouseY)) {
            // Volume moves by 5 per notch, or 10 with Shift held.
            int step = hasShiftDown() ? 10 : 5;
            syncVol(displayVol() + (dir * step));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel origin, as AbstractContainerScreen
        // translates them by leftPos and topPos.
        graphics.drawString(font, this.title, this.titleLabelX, this.titleLabelY, 0xFFC0C0C0, false);
        graphics.drawString(font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFC0C0C0, false);
    }
}

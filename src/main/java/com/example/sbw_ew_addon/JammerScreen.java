/*
 * Draws the client screen for a JammerMenu and turns clicks on its three mode buttons into
 * inventory button-click packets carrying ids 0, 1 and 2. Everything except the buttons and text
 * is painted with flat color fills in renderBg: the panel and border, a green frame around the
 * button matching menu.getMode(), slot frames, and an energy bar filled from the menu's
 * clientEnergy and clientMaxEnergy. Button placement in init and the highlight math in renderBg
 * share the same numbers (x offset 15, 55-pixel step, 50x16 size, y offset 20), so changing one
 * without the other misaligns the highlight.
 */
package com.example.sbw_ew_addon;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Filled-style AAC/SAM Jammer screen:
 * - Mode tabs (ECO / NORMAL / MAX) with highlight
 * - Energy bar for battery
 */
public class JammerScreen extends AbstractContainerScreen<JammerMenu> {

    private Button ecoBtn;
    private Button normalBtn;
    private Button maxBtn;

    /**
     * Sets a 190x222 panel; label coordinates are relative to the panel's top-left corner, and the
     * inventory label at 128 sits just above the player grid that renderBg draws from y + 139.
     */
    public JammerScreen(JammerMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 190;
        this.imageHeight = 222;
        this.titleLabelX = 10;
        this.titleLabelY = 6;
        this.inventoryLabelX = 10;
        this.inventoryLabelY = 128;
    }

    @Override
    protected void init() {
        super.init();

        int startX = this.leftPos + 15;
        int btnW = 50;

        // Each button sends its own mode index, and renderBg uses that index times 55 as the
        // highlight's x offset, so ECO, NORMAL and MAX sit at startX, startX + 55 and startX + 110
        // with 5-pixel gaps.
        this.ecoBtn = Button.builder(Component.translatable("gui.sbw_ew_addon.mode.eco"), b -> sendModeChange(0))
                .bounds(startX, this.topPos + 20, btnW, 16).build();
        this.normalBtn = Button.builder(Component.translatable("gui.sbw_ew_addon.mode.normal"), b -> sendModeChange(1))
                .bounds(startX + 55, this.topPos + 20, btnW, 16).build();
        this.maxBtn = Button.builder(Component.translatable("gui.sbw_ew_addon.mode.max"), b -> sendModeChange(2))
                .bounds(startX + 110, this.topPos + 20, btnW, 16).build();

        this.addRenderableWidget(this.ecoBtn);
        this.addRenderableWidget(this.normalBtn);
        this.addRenderableWidget(this.maxBtn);
    }

    /**
     * Forwards the index through the vanilla container button-click path using this menu's
     * containerId, so the menu on the receiving side decides what the index means; without a
     * client game mode the click is dropped.
     */
    private void sendModeChange(int newMode) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, newMode);
        }
    }

    /**
     * The tooltip is drawn after super.render so it lands above the panel, slots and buttons.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 0) Blur background (GUI + world), vanilla buttons + base rendering
        super.render(graphics, mouseX, mouseY, partialTick);

        // 1) Tooltip on top
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Colors are ARGB with full alpha, and the text shadow is off.
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFE5EDF6, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFB8C7D9, false);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        // Background and border
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, 0xF21A2028);
        // The panel fill is nearly opaque (alpha 0xF2); these four 1-pixel strips form the border
        // along the top, bottom, left and right edges.
        graphics.fill(x, y, x + this.imageWidth, y + 1, 0xFF353535);
        graphics.fill(x, y + this.imageHeight - 1, x + this.imageWidth, y + this.imageHeight, 0xFF353535);
        graphics.fill(x, y, x + 1, y + this.imageHeight, 0xFF353535);
        graphics.fill(x + this.imageWidth - 1, y, x + this.imageWidth, y + this.imageHeight, 0xFF353535);

        int currentMode = this.menu.getMode();
        int btnW = 50;
        int startX = x + 15;
        // Mode 0, 1 or 2 gives an x of startX, startX + 55 or startX + 110, the same spots as the
        // three buttons.
        int activeX = startX + (currentMode * 55);
        int activeY = y + 20;
        int highlightColor = 0xFF4CAF50;

        // Four 1-pixel strips frame the 50x16 button one pixel outside its bounds: the top row at
        // activeY - 1, the bottom row at activeY + 16, the left column at activeX - 1 and the
        // right column at activeX + 50.
        graphics.fill(activeX - 1, activeY - 1, activeX + btnW + 1, activeY, highlightColor);
        graphics.fill(activeX - 1, activeY + 16, activeX + btnW + 1, activeY + 17, highlightColor);
        graphics.fill(activeX - 1, activeY - 1, activeX, activeY + 17, highlightColor);
        graphics.fill(activeX + btnW, activeY - 1, activeX + btnW + 1, activeY + 17, highlightColor);

        graphics.drawString(this.font, Component.translatable("gui.sbw_ew_addon.jammer.battery"), x + 38, y + 42, 0xFFB8C7D9, false);
        graphics.drawString(this.font, Component.translatable("gui.sbw_ew_addon.jammer.module"), x + 122, y + 42, 0xFFB8C7D9, false);

        // Slot container
        drawSlot(graphics, x + 43, y + 52);
        // The battery and module slot frames sit under their labels, and each frame is 18 pixels
        // square.
        drawSlot(graphics, x + 129, y + 52);

        // Player inventory
        for (int row = 0; row < 3; row++) {
            // Player inventory frames use an 18-pixel pitch from (x + 7, y + 139); the hotbar row
            // at y + 197 leaves a 4-pixel gap below the third row, which ends at y + 193.
            for (int col = 0; col < 9; col++) {
                drawSlot(graphics, x + 7 + col * 18, y + 139 + row * 18);
            }
        }

        // Hotbar
        for (int i = 0; i < 9; i++) {
            drawSlot(graphics, x + 7 + i * 18, y + 197);
        }

        // Energy bar
        int energyBarX = x + 27;
        int energyBarY = y + 78;
        int energyBarW = 136;
        int energyBarH = 8;
        // The dark track is drawn first so the colored fill covers it from the left.
        graphics.fill(energyBarX, energyBarY, energyBarX + energyBarW, energyBarY + energyBarH, 0xFF2A2A2A);

        int curE = this.menu.clientEnergy;
        int maxE = this.menu.clientMaxEnergy;

        // Skipping a maxE of zero avoids dividing by it. Example: 30,000 of 100,000 FE gives 0.3,
        // a fill of (int)(136 * 0.3) = 40 pixels, and yellow because 0.3 is below 0.5 but not
        // below 0.2.
        if (maxE > 0) {
            double percent = (double) curE / maxE;
            int fillW = (int) (energyBarW * percent);
            int barColor = 0xFF4CAF50; // green
            if (percent < 0.2) barColor = 0xFFF44336;
            else if (percent < 0.5) barColor = 0xFFFFEB3B;

            // Math.min keeps the fill inside the 136-pixel track when the current value is above
            // the maximum.
            graphics.fill(energyBarX, energyBarY, energyBarX + Math.min(energyBarW, fillW), energyBarY + energyBarH, barColor);
        }

        Component energyText;
        if (maxE <= 0) {
            energyText = Component.translatable("gui.sbw_ew_addon.energy.no_battery");
        } else {
            // %,d groups digits using the default locale, so 1234567 reads as 1,234,567 in an
            // English locale.
            String curStr = String.format("%,d", curE);
            String maxStr = String.format("%,d", maxE);
            energyText = Component.literal(curStr + " / " + maxStr + " FE");
        }

        int textW = this.font.width(energyText);
        // Centers the text: a 60-pixel string gets x + (190 - 60) / 2 = x + 65.
        graphics.drawString(this.font, energyText, x + (this.imageWidth - textW) / 2, y + 90, 0xFFE1E8F0, false);

        // If an Array module is present, show a status hint under the energy bar.
        if (this.menu.hasArrayModuleClient()) {
            // Drawn only when the menu reports an array module, centered the same way 12 pixels
            // below the energy text.
            Component bonusLabel = Component.translatable("gui.sbw_ew_addon.jammer.array_bonus");
            int w2 = this.font.width(bonusLabel);
            graphics.drawString(this.font, bonusLabel, x + (this.imageWidth - w2) / 2, y + 102, 0xFF81C784, false);
        }
    }

    /**
     * Draws an 18x18 slot frame with darker top and left edges and lighter bottom and right edges,
     * which gives a sunken look.
     */
    private void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 18, y + 18, 0xFF1B1B1B);
        graphics.fill(x, y, x + 18, y + 1, 0xFF121212);
        graphics.fill(x, y, x + 1, y + 18, 0xFF121212);
        graphics.fill(x + 17, y, x + 18, y + 18, 0xFF2D2D2D);
        graphics.fill(x, y + 17, x + 18, y + 18, 0xFF2D2D2D);
    }
}

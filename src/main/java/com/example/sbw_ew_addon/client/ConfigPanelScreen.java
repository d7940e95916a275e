/*
 * Builds a centered 280 by 220 pixel settings panel of on/off toggles and a particle density
 * slider, and each widget writes its config value as soon as it changes. init lays the widgets out
 * from the panel origin, and renderBackground paints the panel body, title and hint beneath them.
 * The Done button, and closing the screen in any other way, return to the screen that opened this
 * one.
 */
package com.example.sbw_ew_addon.client;

import com.example.sbw_ew_addon.ModConfigs;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class ConfigPanelScreen extends Screen {
    private final Screen parent;
    private int panelLeft;
    private int panelTop;
    private int panelWidth = 280;
    private int panelHeight = 220;

    public ConfigPanelScreen(Screen parent) {
        super(Component.translatable("gui.sbw_ew_addon.config.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Recomputed each time init runs, so the panel stays centered when the window is resized.
        panelLeft = (this.width - panelWidth) / 2;
        panelTop = (this.height - panelHeight) / 2;

        int x = panelLeft + 16;
        int y = panelTop + 28;
        int w = panelWidth - 32;

        // Each toggle starts from the current config value and its callback stores a new value at
        // once; rows step down by 24 pixels, 20 for the button and 4 for the gap.
        addRenderableWidget(CycleButton.onOffBuilder(ModConfigs.CLIENT.empShaders.get())
                .create(x, y, w, 20, Component.translatable("gui.sbw_ew_addon.config.emp_shaders"),
                        (b, v) -> ModConfigs.CLIENT.empShaders.set(v)));
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(ModConfigs.CLIENT.fiberFx.get())
                .create(x, y, w, 20, Component.translatable("gui.sbw_ew_addon.config.fiber_fx"),
                        (b, v) -> ModConfigs.CLIENT.fiberFx.set(v)));
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(ModConfigs.CLIENT.radioHud.get())
                .create(x, y, w, 20, Component.translatable("gui.sbw_ew_addon.config.radio_hud"),
                        (b, v) -> ModConfigs.CLIENT.radioHud.set(v)));
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(ModConfigs.CLIENT.threatHud.get())
                .create(x, y, w, 20, Component.translatable("gui.sbw_ew_addon.config.threat_hud"),
                        (b, v) -> ModConfigs.CLIENT.threatHud.set(v)));
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(ModConfigs.COMMON.actionBarTips.get())
                .create(x, y, w, 20, Component.translatable("gui.sbw_ew_addon.config.action_tips"),
                        (b, v) -> ModConfigs.COMMON.actionBarTips.set(v)));
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(ModConfigs.COMMON.jamAmbientSounds.get())
                .create(x, y, w, 20, Component.translatable("gui.sbw_ew_addon.config.jam_sounds"),
                        (b, v) -> ModConfigs.COMMON.jamAmbientSounds.set(v)));
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(ModConfigs.COMMON.serverOptimizations.get())
                .create(x, y, w, 20, Component.translatable("gui.sbw_ew_addon.config.server_opt"),
                        (b, v) -> ModConfigs.COMMON.serverOptimizations.set(v)));
        // A larger gap separates the toggles from the slider.
        y += 28;

        // slider position 0..1 maps to particle density 0.25..1.0
        double dens = ModConfigs.CLIENT.particleDensity.get();
        // Inverse of the mapping in applyValue: a density of 0.4 gives (0.4 - 0.25) / 0.75 = 0.2,
        // and a stored value below 0.25 or above 1.0 is clamped to the slider's ends.
        double slider = (dens - 0.25) / 0.75;
        addRenderableWidget(new AbstractSliderButton(x, y, w, 20,
                Component.translatable("gui.sbw_ew_addon.config.particles", (int) Math.round(dens * 100)),
                Mth.clamp(slider, 0.0, 1.0)) {
            {
                // Rebuilds the label from the clamped slider value, so a stored density of 0.1,
                // first labelled 10, is shown as 25 to match the slider.
                this.updateMessage();
            }

            @Override
            protected void updateMessage() {
                this.setMessage(Component.translatable("gui.sbw_ew_addon.config.particles", (int) Math.round((0.25 + this.value * 0.75) * 100)));
            }

            @Override
            protected void applyValue() {
                // A slider value of 0.5 becomes 0.25 + 0.375 = 0.625, written to the config at
                // once; the lowest density the slider can set is 0.25.
                double v = 0.25 + this.value * 0.75;
                ModConfigs.CLIENT.particleDensity.set(v);
            }
        });

        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> this.onClose())
                .bounds(this.panelLeft + (this.panelWidth - 100) / 2, panelTop + panelHeight - 28, 100, 20)
                .build());
    }

    /** The panel is drawn over the screen's background, and the base render draws the widgets over it. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // The translucent panel body is drawn first, then an opaque 22 pixel title bar over its
        // top edge.
        g.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, 0xE0101218);
        g.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + 22, 0xFF1A2330);
        g.drawCenteredString(font, this.title, width / 2, panelTop + 7, 0xFFE8F0FF);

        // The hint text sits 44 pixels above the panel bottom, above the Done button, which starts
        // 28 pixels up.
        g.drawString(font, Component.translatable("gui.sbw_ew_addon.config.hint"),
                panelLeft + 16, panelTop + panelHeight - 44, 0xFF8A9BB0, false);
    }

    @Override
    public void onClose() {
        // Returns to the parent screen only when minecraft is set.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the panel is open.
        return false;
    }
}

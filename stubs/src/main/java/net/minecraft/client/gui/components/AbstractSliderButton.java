// Stand-in for the game (Minecraft): net.minecraft.client.gui.components.AbstractSliderButton, a plain replacement written from the mod's calls.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** A slider holding a value 0..1 set from the mouse position (4-pixel margins) or the arrow keys. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    private void setValue(double newValue) {
        double old = this.value;
        this.value = Mth.clamp(newValue, 0.0D, 1.0D);
        if (old != this.value) applyValue();
        updateMessage();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || (keyCode != InputConstants.KEY_LEFT && keyCode != InputConstants.KEY_RIGHT)) return false;
        setValue(value + (keyCode == InputConstants.KEY_LEFT ? -1.0D : 1.0D) / (width - 8));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws plain filled rectangles and the message, not the game's slider sprites.
        guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF404040);
        int knob = getX() + (int) (value * (width - 8));
        guiGraphics.fill(knob, getY(), knob + 8, getY() + height, isHovered ? 0xFFFFFFFF : 0xFFA0A0A0);
        guiGraphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, 0xFFFFFFFF);
    }
}

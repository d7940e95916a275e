// Stand-in for the game (Minecraft): net.minecraft.client.gui.components.Renderable, a plain replacement written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);
}

// Stand-in for the game (Minecraft): net.minecraft.client.gui.GuiGraphics, a plain replacement written from the mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws nothing. It records the text it is asked to draw (tooltips too) and the textures it is
 * asked to blit, and counts the filled rectangles, so a run can be read.
 */
public class GuiGraphics {
    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final List<String> text = new ArrayList<>();
    private final List<ResourceLocation> blits = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private int fills;

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public GuiGraphics(Minecraft minecraft) {
        this(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public PoseStack pose() {
        return pose;
    }

    /**
     * Does nothing here, while the game's version draws whatever has been batched so far.
     */
    public void flush() {
    }

    /**
     * Only pushes the bounds, so nothing is clipped; unlike the game, the new rectangle is also
     * not intersected with the enclosing scissor.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        scissors.push(new int[] {minX, minY, maxX, maxY});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public void hLine(int minX, int maxX, int y, int color) {
        if (maxX < minX) {
            int t = minX;
            minX = maxX;
            maxX = t;
        }
        fill(minX, y, maxX + 1, y + 1, color);
    }

    public void vLine(int x, int minY, int maxY, int color) {
        if (maxY < minY) {
            int t = minY;
            minY = maxY;
            maxY = t;
        }
        fill(x, minY + 1, x + 1, maxY, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fills++;
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        fills++;
    }

    public int drawString(Font font, String s, int x, int y, int color, boolean dropShadow) {
        if (s == null) return 0;
        text.add(s);
        return x + font.width(s) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component s, int x, int y, int color, boolean dropShadow) {
        return drawString(font, s.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence s, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.plain(s), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String s, int x, int y, int color) {
        drawString(font, s, x - font.width(s) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component s, int x, int y, int color) {
        drawCenteredString(font, s.getString(), x, y, color);
    }

    public void drawWordWrap(Font font, Component s, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(s, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void renderTooltip(Font font, Component s, int mouseX, int mouseY) {
        text.add(s.getString());
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        blits.add(texture);
    }

    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        blits.add(texture);
    }

    /** The strings drawn so far, in order. */
    public List<String> drawnText() {
        return Collections.unmodifiableList(text);
    }
}

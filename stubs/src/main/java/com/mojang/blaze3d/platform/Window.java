// Stand-in for the game (Minecraft): com.mojang.blaze3d.platform.Window, a plain replacement written from the mod's calls.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicLong;

/** A window with a handle and a size; nothing is shown. */
public class Window {
    private static final AtomicLong HANDLES = new AtomicLong(1);
    private final long handle = HANDLES.getAndIncrement();
    private final int width;
    private final int height;
    private final double guiScale = 2.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long getWindow() {
        return handle;
    }

    public int getGuiScaledWidth() {
        int w = (int) (width / guiScale);
        return width / guiScale > w ? w + 1 : w;
    }

    public int getGuiScaledHeight() {
        int h = (int) (height / guiScale);
        return height / guiScale > h ? h + 1 : h;
    }
}

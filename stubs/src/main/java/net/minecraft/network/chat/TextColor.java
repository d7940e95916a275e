// Stand-in for the game (Minecraft): net.minecraft.network.chat.TextColor, a plain replacement written from the mod's calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value & 0xFFFFFF; }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb); }
    public static TextColor fromLegacyFormat(ChatFormatting f) { return f.isColor() ? new TextColor(f.getColor()) : null; }
    public int getValue() { return value; }
    @Override public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }
    @Override public int hashCode() { return value; }
    /**
     * Format colours print as hex here; the game prints their format name.
     */
    @Override public String toString() { return String.format("#%06X", value); }
}

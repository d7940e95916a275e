// Stand-in for the game (Minecraft): net.minecraft.util.FormattedCharSink, a plain replacement written from the mod's calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}

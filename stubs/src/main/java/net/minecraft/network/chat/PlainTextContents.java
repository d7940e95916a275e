// Stand-in for the game (Minecraft): net.minecraft.network.chat.PlainTextContents, a plain replacement written from the mod's calls.
package net.minecraft.network.chat;

public interface PlainTextContents extends ComponentContents {
    String text();

    PlainTextContents EMPTY = new LiteralContents("");

    record LiteralContents(String text) implements PlainTextContents {
        @Override public String resolve() { return text; }
    }
}

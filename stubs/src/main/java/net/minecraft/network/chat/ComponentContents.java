// Stand-in for the game (Minecraft): net.minecraft.network.chat.ComponentContents, a plain replacement written from the mod's calls.
package net.minecraft.network.chat;

/** What a component says before its siblings: literal text or a translation. */
public interface ComponentContents {
    /** The text of this part alone, translated where it is a key. */
    String resolve();
}

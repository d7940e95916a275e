// Stand-in for the game (Minecraft): net.minecraft.network.chat.Component, a plain replacement written from the mod's calls.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();

    /** The full text: this part, then every sibling, translated. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().resolve());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default MutableComponent copy() {
        MutableComponent m = plainCopy().setStyle(getStyle());
        // Each sibling is deep-copied here, while the game's copy only copies the sibling list and
        // shares the sibling components.
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }

    static MutableComponent literal(String text) { return MutableComponent.create(new PlainTextContents.LiteralContents(text)); }
    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
}

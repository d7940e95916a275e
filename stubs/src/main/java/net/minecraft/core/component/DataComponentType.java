// Stand-in for the game (Minecraft): net.minecraft.core.component.DataComponentType, a plain replacement written from the mod's calls.
package net.minecraft.core.component;

/** The type of one piece of data an item stack can carry. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}

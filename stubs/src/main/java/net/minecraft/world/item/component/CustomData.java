// Stand-in for the game (Minecraft): net.minecraft.world.item.component.CustomData, a plain replacement written from the mod's calls.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

// Holds the stack's custom NBT. getUnsafe() hands back the live tag; copyTag() a copy.
public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    // Wraps this tag object itself (the stack then holds it live).
    public static CustomData of(CompoundTag tag) { return new CustomData(tag); }

    public CompoundTag copyTag() { return tag.copy(); }

    public CompoundTag getUnsafe() { return tag; }

    public CustomData copy() { return new CustomData(tag.copy()); }

    @Override public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }
    @Override public int hashCode() { return tag.hashCode(); }
    @Override public String toString() { return tag.toString(); }
}

// Stand-in for the game (Minecraft): net.minecraft.nbt.ShortTag, a plain replacement written from the mod's calls.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    public static ShortTag valueOf(short value) { return new ShortTag(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public String toString() { return value + "s"; }
}

// Stand-in for the game (Minecraft): net.minecraft.nbt.IntTag, a plain replacement written from the mod's calls.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    public static IntTag valueOf(int value) { return new IntTag(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public String toString() { return value + ""; }
}

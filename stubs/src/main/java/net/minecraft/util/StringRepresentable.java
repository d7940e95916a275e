// Stand-in for the game (Minecraft): net.minecraft.util.StringRepresentable, a plain replacement written from the mod's calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}

// Stand-in for the game (Minecraft): net.minecraft.world.item.Rarity, a plain replacement written from the mod's calls.
package net.minecraft.world.item;

public enum Rarity { COMMON, UNCOMMON, RARE, EPIC }

// Stand-in for the game (Minecraft): net.minecraft.world.item.UseAnim, a plain replacement written from the mod's calls.
package net.minecraft.world.item;

public enum UseAnim { NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH }

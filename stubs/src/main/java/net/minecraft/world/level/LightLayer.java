// Stand-in for the game (Minecraft): net.minecraft.world.level.LightLayer, a plain replacement written from the mod's calls.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }

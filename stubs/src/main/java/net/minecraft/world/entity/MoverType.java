// Stand-in for the game (Minecraft): net.minecraft.world.entity.MoverType, a plain replacement written from the mod's calls.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }

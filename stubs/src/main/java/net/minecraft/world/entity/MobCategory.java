// Stand-in for the game (Minecraft): net.minecraft.world.entity.MobCategory, a plain replacement written from the mod's calls.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC }

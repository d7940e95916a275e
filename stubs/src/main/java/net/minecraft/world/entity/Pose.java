// Stand-in for the game (Minecraft): net.minecraft.world.entity.Pose, a plain replacement written from the mod's calls.
package net.minecraft.world.entity;

public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING }

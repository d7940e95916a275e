// Stand-in for the game (Minecraft): net.minecraft.world.entity.HumanoidArm, a plain replacement written from the mod's calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm getOpposite() { return this == LEFT ? RIGHT : LEFT; }
}

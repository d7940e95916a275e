// Stand-in for the game (Minecraft): net.minecraft.world.phys.Vec2, a plain replacement written from the mod's calls.
package net.minecraft.world.phys;

public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

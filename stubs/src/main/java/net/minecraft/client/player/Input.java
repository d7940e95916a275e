// Stand-in for the game (Minecraft): net.minecraft.client.player.Input, a plain replacement written from the mod's calls.
package net.minecraft.client.player;

/** The movement input of the local player for one tick. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    /** Sets the impulses from the direction flags; sneaking scales them by the factor. */
    public void tick(boolean isSneaking, float sneakingSpeedMultiplier) {
        forwardImpulse = up == down ? 0.0F : (up ? 1.0F : -1.0F);
        leftImpulse = left == right ? 0.0F : (left ? 1.0F : -1.0F);
        if (isSneaking) {
            forwardImpulse *= sneakingSpeedMultiplier;
            leftImpulse *= sneakingSpeedMultiplier;
        }
    }
}

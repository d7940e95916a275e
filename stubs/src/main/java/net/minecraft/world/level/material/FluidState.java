// Stand-in for the game (Minecraft): net.minecraft.world.level.material.FluidState, a plain replacement written from the mod's calls.
package net.minecraft.world.level.material;

/** The fluid in a block space; the stand-in world has no fluid blocks, so only the empty state exists. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(0);

    private final int amount;

    private FluidState(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() { return amount == 0; }
}

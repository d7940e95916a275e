// Stand-in for the game (Minecraft): net.minecraft.world.level.ClipContext, a plain replacement written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    @Nullable private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Block block() { return block; }
    public Fluid fluid() { return fluid; }
    @Nullable public Entity getEntity() { return entity; }

    /** Which block shape stops the ray. */
    public enum Block { COLLIDER, OUTLINE }

    /** Which fluids stop the ray. */
    public enum Fluid { NONE, ANY }
}

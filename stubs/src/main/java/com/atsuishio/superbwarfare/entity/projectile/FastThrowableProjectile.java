// Stand-in for the war mod: com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * A fast projectile: each tick it moves by its motion, stopping at the first block or entity on
 * the way; the hit is posted as a {@link ProjectileImpactEvent} and, unless cancelled, handled by
 * {@link #onImpact}. Gravity pulls it down and it faces along its motion.
 */
public abstract class FastThrowableProjectile extends Projectile {
    protected FastThrowableProjectile(EntityType<? extends FastThrowableProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected double getGravity() {
        return 0.03;
    }

    /** Share of its speed the projectile keeps each tick. */
    protected double getDrag() {
        return 0.99;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) {
            return;
        }
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        HitResult hit = null;
        if (!level().isClientSide()) {
            BlockHitResult blockHit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (blockHit.getType() != HitResult.Type.MISS) {
                to = blockHit.getLocation();
                hit = blockHit;
            }
            Entity owner = getOwner();
            double best = Double.MAX_VALUE;
            AABB sweep = new AABB(from, to).inflate(1.0);
            for (Entity other : level().getEntities(this, sweep)) {
                if (other == owner || !other.isAlive() || !other.isPickable()) {
                    continue;
                }
                Vec3 at = other.getBoundingBox().inflate(0.3).clip(from, to).orElse(null);
                if (at != null && from.distanceToSqr(at) < best) {
                    best = from.distanceToSqr(at);
                    hit = new EntityHitResult(other, at);
                }
            }
        }
        setPos(to.x, to.y, to.z);
        if (hit != null) {
            if (!NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
                onImpact(hit);
            }
            if (isRemoved()) {
                return;
            }
        }
        double drag = getDrag();
        setDeltaMovement(motion.x * drag, motion.y * drag - (isNoGravity() ? 0.0 : getGravity()), motion.z * drag);
        Vec3 m = getDeltaMovement();
        double h = Math.sqrt(m.x * m.x + m.z * m.z);
        if (m.lengthSqr() > 1.0E-7) {
            setYRot((float) (Math.atan2(-m.x, m.z) * (180.0 / Math.PI)));
            setXRot((float) (-Math.atan2(m.y, h) * (180.0 / Math.PI)));
        }
    }

    /** What a hit does; by default the projectile is removed. */
    protected void onImpact(HitResult hit) {
        discard();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}

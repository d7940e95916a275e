// Stand-in for the war mod: com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import java.util.List;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.tools.DamageHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A plain vehicle: synced health, per-tick travel then move, yaw/pitch/roll read with interpolation. */
public abstract class VehicleEntity extends Entity {
    public static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);

    protected double lastTickSpeed;
    protected double lastTickVerticalSpeed;
    protected float roll;
    protected float prevRoll;

    public VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.entityData.set(HEALTH, getMaxHealth());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HEALTH, 50.0F);
    }

    public float getMaxHealth() {
        return 50.0F;
    }

    public float getHealth() {
        return this.entityData.get(HEALTH);
    }

    public void setHealth(float health) {
        this.entityData.set(HEALTH, Mth.clamp(health, 0.0F, getMaxHealth()));
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A wreck (no health left) takes no more damage, so explosions of wrecks side by side end.
        if (level().isClientSide() || isRemoved() || amount <= 0.0F || getHealth() <= 0.0F) {
            return false;
        }
        setHealth(getHealth() - amount);
        if (getHealth() <= 0.0F) {
            destroy();
        }
        return true;
    }

    /** Removes the vehicle; subclasses add their own effects before calling this. */
    public void destroy() {
        if (!isRemoved()) {
            discard();
        }
    }

    @Override
    public void tick() {
        this.prevRoll = this.roll;
        baseTick();
        if (isRemoved()) {
            return;
        }
        travel();
        // Gravity comes off after travel(), so a lift equal to gravity holds the vehicle level.
        if (!isNoGravity()) {
            setDeltaMovement(getDeltaMovement().add(0.0, -computed().getGravity(), 0.0));
        }
        Vec3 motion = getDeltaMovement();
        this.lastTickSpeed = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        this.lastTickVerticalSpeed = motion.y;
        move(MoverType.SELF, motion);
        if (!level().isClientSide() && getHealth() <= 0.0F) {
            destroy();
        }
    }

    /** Turns inputs into motion for this tick (gravity comes after); a bare vehicle only slows down. */
    public void travel() {
        Vec3 motion = getDeltaMovement();
        double vy = isNoGravity() ? motion.y * 0.98 : motion.y;
        setDeltaMovement(motion.x * 0.96, onGround() && vy < 0.0 ? 0.0 : vy, motion.z * 0.96);
    }

    public Computed computed() {
        return new Computed(0.06);
    }

    public float getYaw(float partialTick) {
        return Mth.lerp(partialTick, this.yRotO, getYRot());
    }

    public float getPitch(float partialTick) {
        return Mth.lerp(partialTick, this.xRotO, getXRot());
    }

    public float getBodyPitch(float partialTick) {
        return getPitch(partialTick);
    }

    public float getRoll(float partialTick) {
        return Mth.lerp(partialTick, this.prevRoll, this.roll);
    }

    public Vector3f getForwardDirection() {
        return Vec3.directionFromRotation(getXRot(), getYRot()).toVector3f();
    }

    public Vector3f getRightDirection() {
        return Vec3.directionFromRotation(0.0F, getYRot() + 90.0F).toVector3f();
    }

    public ExplosionBuilder createCustomExplosion() {
        return new ExplosionBuilder(this);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) {
            setHealth(tag.getFloat("Health"));
        }
    }

    /** Values derived from the vehicle's data; only gravity is asked for. */
    public static final class Computed {
        private final double gravity;

        public Computed(double gravity) {
            this.gravity = gravity;
        }

        public double getGravity() {
            return gravity;
        }
    }

    /** An explosion centred on the vehicle: damage falls off linearly to the radius; blocks break within a third of it unless kept. */
    public static final class ExplosionBuilder {
        private final Entity source;
        private float damage = 10.0F;
        private float radius = 2.0F;
        private boolean keepBlock;

        ExplosionBuilder(Entity source) {
            this.source = source;
        }

        public ExplosionBuilder damage(float damage) {
            this.damage = damage;
            return this;
        }

        public ExplosionBuilder radius(float radius) {
            this.radius = radius;
            return this;
        }

        public ExplosionBuilder keepBlock() {
            this.keepBlock = true;
            return this;
        }

        public void explode() {
            Level level = source.level();
            if (level.isClientSide()) {
                return;
            }
            Vec3 center = source.position();
            DamageSource damageSource = ModDamageTypes.causeCustomExplosionDamage(level.registryAccess(), source, null);
            List<Entity> hit = level.getEntitiesOfClass(Entity.class, new AABB(center, center).inflate(radius), Entity::isAlive);
            for (Entity entity : hit) {
                if (entity == source) {
                    continue;
                }
                double dist = entity.getBoundingBox().getCenter().distanceTo(center);
                if (dist > radius) {
                    continue;
                }
                DamageHandler.doDamage(entity, damageSource, damage * (float) (1.0 - dist / radius));
            }
            if (!keepBlock) {
                int r = Math.max(0, (int) (radius / 3.0F));
                BlockPos origin = BlockPos.containing(center);
                for (int dx = -r; dx <= r; dx++) {
                    for (int dy = -r; dy <= r; dy++) {
                        for (int dz = -r; dz <= r; dz++) {
                            if (dx * dx + dy * dy + dz * dz > r * r) {
                                continue;
                            }
                            BlockPos pos = origin.offset(dx, dy, dz);
                            BlockState state = level.getBlockState(pos);
                            if (!state.isAir() && state.getDestroySpeed(level, pos) >= 0.0F) {
                                level.destroyBlock(pos, true, source);
                            }
                        }
                    }
                }
            }
        }
    }
}

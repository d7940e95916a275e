// Stand-in for the war mod: com.atsuishio.superbwarfare.entity.projectile.MissileProjectile, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.tools.DamageHandler;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A guided missile: it steers toward its target entity (by UUID string, "none" for none) or,
 * with guide type 1, toward {@link #targetPos}, and explodes on impact.
 */
public abstract class MissileProjectile extends FastThrowableProjectile {
    /** Ticks of fuel; a missile that has hit nothing by then is removed. */
    private static final int MAX_LIFE = 400;

    /** Set once the missile has been pulled off its target (by a decoy). */
    public boolean distracted;
    /** The point the missile flies to, when it has one. */
    public Vec3 targetPos;
    private String targetUUID = "none";
    private int guideType;

    protected MissileProjectile(EntityType<? extends MissileProjectile> type, Level level) {
        super(type, level);
    }

    public String getTargetUUID() {
        return targetUUID;
    }

    public void setTargetUUID(String uuid) {
        this.targetUUID = uuid;
    }

    public void setGuideType(int guideType) {
        this.guideType = guideType;
    }

    public void setTargetVec(Vec3 targetVec) {
        this.targetPos = targetVec;
    }

    /** Powered flight: no gravity and no drag. */
    @Override
    protected double getGravity() {
        return 0.0;
    }

    @Override
    protected double getDrag() {
        return 1.0;
    }

    protected float turnRate() {
        return 10.0F;
    }

    protected float explosionDamage() {
        return 100.0F;
    }

    protected float explosionRadius() {
        return 4.0F;
    }

    @Override
    public void tick() {
        if (!level().isClientSide() && tickCount > MAX_LIFE) {
            discard();
            return;
        }
        if (!level().isClientSide() && tickCount > 2) {
            Vec3 aim = null;
            if (!"none".equals(targetUUID)) {
                Entity target = EntityFindUtil.findEntity(level(), targetUUID);
                if (target != null && target.isAlive()) {
                    aim = target.getBoundingBox().getCenter();
                }
            }
            if (aim == null && guideType == 1 && targetPos != null) {
                aim = targetPos;
            }
            if (aim != null) {
                Vec3 to = aim.subtract(position());
                if (to.lengthSqr() > 1.0E-6) {
                    double speed = getDeltaMovement().length();
                    turn(to.normalize(), turnRate());
                    setDeltaMovement(getLookAngle().scale(speed));
                }
            }
        }
        super.tick();
    }

    /** Turns the nose toward {@code direction} by at most {@code maxDegrees} of yaw and of pitch. */
    public void turn(Vec3 direction, float maxDegrees) {
        double h = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        float wantYaw = (float) (Math.atan2(-direction.x, direction.z) * (180.0 / Math.PI));
        float wantPitch = (float) (-Math.atan2(direction.y, h) * (180.0 / Math.PI));
        float dYaw = Mth.clamp(Mth.wrapDegrees(wantYaw - getYRot()), -maxDegrees, maxDegrees);
        float dPitch = Mth.clamp(wantPitch - getXRot(), -maxDegrees, maxDegrees);
        setYRot(getYRot() + dYaw);
        setXRot(getXRot() + dPitch);
    }

    /** Hurts the entity hit, then everything within the blast radius by distance, and is removed. */
    @Override
    protected void onImpact(HitResult hit) {
        DamageSource source = ModDamageTypes.causeCustomExplosionDamage(level().registryAccess(), this, getOwner());
        Vec3 center = hit.getLocation();
        Entity direct = hit instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
        if (direct != null) {
            DamageHandler.doDamage(direct, source, explosionDamage());
        }
        float radius = explosionRadius();
        for (Entity other : level().getEntitiesOfClass(Entity.class, new AABB(center, center).inflate(radius), Entity::isAlive)) {
            if (other == this || other == direct) {
                continue;
            }
            double dist = other.getBoundingBox().getCenter().distanceTo(center);
            if (dist < radius) {
                DamageHandler.doDamage(other, source, explosionDamage() * (float) (1.0 - dist / radius));
            }
        }
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("TargetUUID", targetUUID);
        tag.putInt("GuideType", guideType);
        tag.putBoolean("Distracted", distracted);
        if (targetPos != null) {
            tag.putDouble("TargetX", targetPos.x);
            tag.putDouble("TargetY", targetPos.y);
            tag.putDouble("TargetZ", targetPos.z);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("TargetUUID")) {
            targetUUID = tag.getString("TargetUUID");
        }
        guideType = tag.getInt("GuideType");
        distracted = tag.getBoolean("Distracted");
        targetPos = tag.contains("TargetX") ? new Vec3(tag.getDouble("TargetX"), tag.getDouble("TargetY"), tag.getDouble("TargetZ")) : null;
    }
}

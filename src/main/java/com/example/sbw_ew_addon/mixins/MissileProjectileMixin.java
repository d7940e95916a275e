/*
 * Runs at the start of each server-side MissileProjectile tick to let heat flares pull missiles
 * off their targets. Missiles that DestructiveRocket.isMarked accepts are left alone, and nothing
 * happens while HeatFlareEntity.getActiveCount is zero. On checking ticks it gathers live flares
 * around the missile and keeps those near the missile or its aim point. It retargets the missile
 * at the closest one and sets distracted, so later checks run more often with the wider hold
 * range.
 */
package com.example.sbw_ew_addon.mixins;

import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import com.example.sbw_ew_addon.DestructiveRocket;
import com.example.sbw_ew_addon.HeatFlareEntity;
import com.example.sbw_ew_addon.ManeuveringAaMissile;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MissileProjectile.class, remap = false)
public abstract class MissileProjectileMixin {

    /** Missile-to-flare proximity for distraction, in blocks. */
    private static final double FLARE_NEAR_MISSILE = 48.0D;
    /** Aim-to-flare proximity for distraction. */
    private static final double FLARE_NEAR_TARGET = 40.0D;
    /** Missile-to-flare range kept once the missile is already distracted. */
    private static final double FLARE_HOLD_RANGE = 64.0D;
    /** Wider detection for maneuvering air-to-air missiles. */
    private static final double MANEUVER_FLARE_NEAR_MISSILE = 80.0D;
    /**
     * Aim-to-flare and hold ranges for maneuvering missiles, the wider counterparts of
     * FLARE_NEAR_TARGET and FLARE_HOLD_RANGE.
     */
    private static final double MANEUVER_FLARE_NEAR_TARGET = 64.0D;
    private static final double MANEUVER_FLARE_HOLD = 96.0D;

    @Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"))
    private void sbwEw$distractToNearestNearbyFlare(CallbackInfo ci) {
        MissileProjectile self = (MissileProjectile) (Object) this;
        // Flare retargeting happens only on the server, so the client tick returns at once.
        if (self.level().isClientSide()) {
            return;
        }
        // Block-guidance missiles ignore heat flares entirely.
        if (DestructiveRocket.isMarked(self)) {
            return;
        }
        if (HeatFlareEntity.getActiveCount() <= 0) {
            return;
        }

        boolean maneuver = ManeuveringAaMissile.isMarked(self);

        // Check every 2nd tick when distracted or maneuvering, otherwise every 4th.
        int mask = self.distracted || maneuver ? 0x01 : 0x03;
        // A zero AND result marks a checking tick: with mask 1 tick 6 checks, while with mask 3 it
        // is skipped until tick 8.
        if ((self.tickCount & mask) != 0) {
            return;
        }

        double hold = maneuver ? MANEUVER_FLARE_HOLD : FLARE_HOLD_RANGE;
        double nearM = maneuver ? MANEUVER_FLARE_NEAR_MISSILE : FLARE_NEAR_MISSILE;
        double nearT = maneuver ? MANEUVER_FLARE_NEAR_TARGET : FLARE_NEAR_TARGET;
        // Half-width of the search box: an undistracted plain missile uses max(48, 40) = 48, and a
        // distracted maneuvering one uses 96.
        double searchR = self.distracted ? hold : Math.max(nearM, nearT);

        HeatFlareEntity best = findBestNearbyFlare(self, searchR, nearM, nearT, hold);
        if (best == null) {
            return;
        }

        // Because resolveAimPoint ignores flare targets, later aim points come from targetPos or
        // the forward projection.
        self.setTargetUUID(best.getUUID().toString());
        self.distracted = true;
    }

    private static HeatFlareEntity findBestNearbyFlare(MissileProjectile missile, double searchRange,
            double nearMissile, double nearTarget, double holdRange) {
        AABB box = missile.getBoundingBox();
        List<HeatFlareEntity> flares = missile.level().getEntitiesOfClass(
                HeatFlareEntity.class,
                new AABB(
                        box.minX - searchRange, box.minY - searchRange, box.minZ - searchRange,
                        box.maxX + searchRange, box.maxY + searchRange, box.maxZ + searchRange),
                Entity::isAlive);

        if (flares.isEmpty()) {
            return null;
        }

        Vec3 aim = resolveAimPoint(missile);
        // Holds a range until it is squared on the next line; once the missile is distracted the
        // hold range replaces the missile range, e.g. 64 becomes 4096.
        double nearMissileSq = missile.distracted ? holdRange : nearMissile;
        nearMissileSq *= nearMissileSq;
        final double nearTargetSq = nearTarget * nearTarget;

        HeatFlareEntity best = null;
        double bestDistToMissile = Double.MAX_VALUE;

        for (HeatFlareEntity flare : flares) {
            double distMissile = missile.distanceToSqr(flare);
            // Either test qualifies a flare; among qualifiers the strict < keeps the first flare
            // found at the nearest missile distance.
            boolean nearEnough = distMissile <= nearMissileSq
                    || aim.distanceToSqr(flare.getX(), flare.getY(), flare.getZ()) <= nearTargetSq;
            if (!nearEnough) {
                continue;
            }
            if (distMissile < bestDistToMissile) {
                bestDistToMissile = distMissile;
                best = flare;
            }
        }

        return best;
    }

    /**
     * Chooses the point flares are compared against: a live target entity that is not a flare,
     * else targetPos, else a point eight ticks ahead at the current velocity.
     */
    private static Vec3 resolveAimPoint(MissileProjectile missile) {
        try {
            String uuid = missile.getTargetUUID();
            // Empty, "none" and "undefined" UUID strings all count as no target.
            if (uuid != null && !uuid.isEmpty() && !"none".equals(uuid) && !"undefined".equals(uuid)) {
                Entity target = EntityFindUtil.findEntity(missile.level(), uuid);
                if (target != null && target.isAlive() && !(target instanceof HeatFlareEntity)) {
                    return target.position();
                }
            }
        } catch (Throwable ignored) {
            // A failed lookup falls through to the fallbacks below.
        }
        if (missile.targetPos != null) {
            return missile.targetPos;
        }
        // For example, a missile at (0, 80, 0) moving (2, 0, 0) per tick gives (16, 80, 0).
        return missile.position().add(missile.getDeltaMovement().scale(8.0));
    }
}

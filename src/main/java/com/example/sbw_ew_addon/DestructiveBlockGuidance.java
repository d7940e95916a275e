/*
 * Steers missiles on the server each tick toward a stored target position, but only for missiles
 * DestructiveRocket has marked. tick turns the missile at most 12 degrees toward the target and
 * resets its velocity to 2.4 along its new look vector. It stops correcting once the missile is
 * within 1.5 blocks or has no usable target. applySpawnTarget must run first: it stores the target
 * point, sets guide type 1, and launches the missile from the shooter's eye toward it.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * 破坏块导弹制导：服务端每 tick 将已标记的导弹转向其落点并保持恒定速度。
 */
public final class DestructiveBlockGuidance {

    /** 与目标距离平方小于此视为已到达 */
    private static final double ARRIVE_DIST_SQR = 1.5 * 1.5;

    /** 每 tick 最大转向角 */
    private static final float TURN_DEG = 12.0f;

    private DestructiveBlockGuidance() {}

    /**
     * Leaves velocity untouched on the client, for unmarked missiles, without a target, or within
     * 1.5 blocks (squared distance below 2.25).
     */
    public static void tick(MissileProjectile missile) {
        if (missile == null || missile.level().isClientSide()) {
            return;
        }
        if (!DestructiveRocket.isMarked(missile)) {
            return;
        }

        Vec3 target = resolveTarget(missile);
        if (target == null) {
            return;
        }

        Vec3 pos = missile.position();
        Vec3 to = target.subtract(pos);
        if (to.lengthSqr() < ARRIVE_DIST_SQR) {
            return; // 已到达落点，不再修正
        }

        // 无条件朝向落点
        missile.turn(to.normalize(), TURN_DEG);

        // Speed comes out as 2.4 blocks per tick and is applied after turning, so the missile
        // moves at a constant speed along its new heading.
        double speed = Math.max(2.2, 2.4);
        Vec3 look = missile.getLookAngle();
        missile.setDeltaMovement(look.scale(speed));
    }

    private static Vec3 resolveTarget(MissileProjectile missile) {
        // A target with squared length up to 0.0001, such as the origin, counts as unset.
        if (missile.targetPos != null && missile.targetPos.lengthSqr() > 0.0001) {
            return missile.targetPos;
        }
        return null;
    }

    /**
     * 将导弹锁定到指定落点（GuideType=1），并从发射者视点朝落点发射。
     */
    public static void applySpawnTarget(MissileProjectile missile, Vec3 blockPos, Entity player) {
        // Storing the point as both targetVec and targetPos lets tick find it; no shot is made
        // without a player or when the eye is already at the target.
        if (missile == null || blockPos == null) {
            return;
        }
        missile.setTargetUUID("none");
        missile.setGuideType(1);
        missile.setTargetVec(blockPos);
        missile.targetPos = blockPos;

        if (player != null) {
            Vec3 from = player.getEyePosition();
            Vec3 dir = blockPos.subtract(from);
            if (dir.lengthSqr() > 0.0001) {
                dir = dir.normalize();
                float speed = DestructiveRocket.shootSpeed(null);
                missile.shoot(dir.x, dir.y, dir.z, speed, 0.5f);
            }
        }
    }
}

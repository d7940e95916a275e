/*
 * Tags missiles launched with the maneuvering AA ammo item, then in a per-tick server pass
 * overrides their guidance with lead pursuit of the locked target while sending FX packets to
 * nearby players. markIfOurs must run at launch, because tickAirIntercept reads its
 * persistent-data flag to choose the stronger turn rate and speed. A second flag makes the
 * sonic-barrier FX fire once per missile. Unmarked missiles are steered here only when the target
 * is a flare, or a drone while the missile is not distracted.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Maneuvering AA missile: marked on launch, configurable speed multiplier,
 * lead guidance onto air targets, FX, and one sonic-barrier crack.
 */
public final class ManeuveringAaMissile {

    public static final String TAG_MANEUVER = "SbwEwManeuver";
    public static final String TAG_BARRIER = "SbwEwSonicBarrier";

    private static final double BARRIER_SPEED = 3.2;
    public static final double AA_SPEED = 4.5;
    public static final double AA_SPEED_STOCK = 4.0;

    /**
     * Multiplier from the common config, falling back to 1.0 if the read throws, so guidance still
     * works at default speed.
     */
    public static double speedScale() {
        try {
            return ModConfigs.COMMON.aaMissileSpeed.get();
        } catch (Throwable ignored) {
            return 1.0;
        }
    }

    private ManeuveringAaMissile() {}

    public static boolean isAaComplex(String gunId) {
        return "sbw_ew_addon:ew_igla".equals(gunId)
            || "sbw_ew_addon:ew_javelin".equals(gunId);
    }

    /**
     * Checks the ammo the gun would consume next; a null gun, an empty stack or any exception all
     * count as not ours.
     */
    public static boolean isOurAmmo(GunData data) {
        if (data == null) {
            return false;
        }
        try {
            ItemStack stack = data.selectedAmmoConsumer().stack();
            return !stack.isEmpty()
                && stack.is(SbwEwAddon.MANEUVERING_AA_MISSILE.get());
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void markIfOurs(GunData data, Entity projectile) {
        if (projectile == null || !isOurAmmo(data)) {
            return;
        }
        // Persistent data is saved with the entity, so the missile keeps its stronger guidance
        // after a reload.
        projectile.getPersistentData().putBoolean(TAG_MANEUVER, true);
        // 0 = launch FX
        broadcastFx(projectile, (byte) 0);
    }

    public static boolean isMarked(Entity projectile) {
        return projectile != null
            && projectile.getPersistentData().getBoolean(TAG_MANEUVER);
    }

    public static void broadcastFx(Entity projectile, byte kind) {
        if (projectile == null || !(projectile.level() instanceof ServerLevel)) {
            return;
        }
        ManeuveringAaFxPacket packet = new ManeuveringAaFxPacket(
            kind, projectile.position(),
            projectile.getYRot(), projectile.getXRot());
        // Goes to every player tracking the missile; the kind byte selects the client effect, 0
        // for launch and 1 for the sonic barrier.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(projectile, packet);
    }

    /** Steer toward leading prediction point of target (aircraft / drone). */
    public static void guideOntoAirTarget(
        MissileProjectile missile, Entity target, float turnDeg, double speed
    ) {
        if (missile == null || target == null || !target.isAlive()) {
            return;
        }
        // Aims at 45% of the target's bounding-box height, a little below its middle.
        Vec3 aim = new Vec3(
            target.getX(),
            target.getY() + target.getBbHeight() * 0.45,
            target.getZ());
        Vec3 vel = target.getDeltaMovement();
        double dist = missile.position().distanceTo(aim);
        // Current speed is floored at 0.1 so the time estimate never divides by zero.
        double missileSpeed = Math.max(0.1, missile.getDeltaMovement().length());
        // Flight time uses the larger of current speed and half the commanded speed; e.g. distance
        // 45, current 3, commanded 4.5 gives 45 / max(3, 2.25) = 15 ticks.
        double t = dist / Math.max(missileSpeed, speed * 0.5);
        // Lead is capped at 1.25 ticks of target motion, so in that example the aim moves only
        // vel*1.25 ahead; a close shot with t = 0.67 leads proportionally less.
        Vec3 lead = aim.add(vel.scale(Math.min(t, 1.25)));
        Vec3 to = missile.position().vectorTo(lead);
        // Skips steering when the lead point sits on the missile, where no direction exists.
        if (to.lengthSqr() < 1.0e-8) {
            return;
        }
        missile.turn(to.normalize(), turnDeg);
        // After turning by at most turnDeg, velocity is reset to the new heading at the full
        // commanded speed, so the missile does not slow while turning.
        missile.setDeltaMovement(missile.getLookAngle().scale(speed));
    }

    public static void tickAirIntercept(MissileProjectile missile) {
        // Guidance runs only on the server and waits until after the first tick.
        if (missile.level().isClientSide() || missile.tickCount <= 1) {
            return;
        }
        boolean ours = isMarked(missile);

        // Squared speeds are compared, so 3.2 blocks per tick means 10.24; the flag is set before
        // the broadcast so the crack plays once.
        if (ours && !missile.getPersistentData().getBoolean(TAG_BARRIER)
            && missile.getDeltaMovement().lengthSqr() >= BARRIER_SPEED * BARRIER_SPEED) {
            missile.getPersistentData().putBoolean(TAG_BARRIER, true);
            // 1 = sonic barrier FX
            broadcastFx(missile, (byte) 1);
        }

        String uuid = missile.getTargetUUID();
        // An empty id or the literal none means there is no lock.
        if (uuid == null || uuid.isEmpty() || "none".equals(uuid)) {
            return;
        }
        Entity target = EntityFindUtil.findEntity(missile.level(), uuid);
        if (target == null || !target.isAlive()) {
            return;
        }

        boolean onFlare = target instanceof HeatFlareEntity;
        // A flare target is always pursued, ours at 180° and stock at 140°; a distracted missile
        // whose target is not a flare is not steered.
        if (missile.distracted || onFlare) {
            if (onFlare) {
                float turn = ours ? 180f : 140f;
                double speed = (ours ? AA_SPEED : AA_SPEED_STOCK) * speedScale();
                guideOntoAirTarget(missile, target, turn, speed);
            }
            return;
        }

        boolean drone = target instanceof DroneEntity;
        // Stock missiles are steered here only against drones; other targets are not touched.
        if (!drone && !ours) {
            return;
        }

        float turn = ours ? 180f : 120f;
        // With scale 1.0 ours fly at 4.5 and stock at 4.0 blocks per tick; at the 3.0 config
        // maximum ours reach 13.5.
        double speed = (ours ? AA_SPEED : AA_SPEED_STOCK) * speedScale();
        guideOntoAirTarget(missile, target, turn, speed);
    }
}

/*
 * Captures drones that touch anti-drone net sheets and holds them on the sheet until no net holds
 * them. tickWorldNets runs per server level: it ticks anchors, resends nets every 20 ticks, calls
 * tryTrap for drones overlapping a sheet and slows players inside one. tryTrap records the trap in
 * the drone's persistent NBT (flag, lock position and rotation, earlier no-gravity state, grace
 * ticks, net id). tickTrappedDrone reads those tags, re-freezes through hardFreeze while a net
 * holds the drone and releases it through clearTrap once the grace count runs out. Linked monitor
 * items carry a DroneNetStuck flag while their drone is trapped.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Server-driven drone capture by deployed anti-drone nets.
 *
 * Trapped drones stay as vehicle entities, frozen on the sheet with their controls disabled.
 */
public final class DroneNetTrap {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Keys in the drone's persistent NBT; clearTrapTags removes all of them together with
     * "SbwEwNetTrappedTicks".
     */
    public static final String TAG_TRAPPED = "SbwEwNetTrapped";
    public static final String TAG_WARN_CD = "SbwEwNetWarnCd";
    public static final String TAG_NET_ID = "SbwEwNetId";
    public static final String TAG_LOCK_X = "SbwEwNetLockX";
    public static final String TAG_LOCK_Y = "SbwEwNetLockY";
    public static final String TAG_LOCK_Z = "SbwEwNetLockZ";
    public static final String TAG_NO_GRAVITY_WAS = "SbwEwNetNoGravityWas";
    public static final String TAG_LOCK_YAW = "SbwEwNetLockYaw";
    public static final String TAG_LOCK_PITCH = "SbwEwNetLockPitch";
    public static final String TAG_STRUGGLE_CD = "SbwEwNetStruggleCd";

    /**
     * Player UUID to the game time of that player's last pass sound.
     */
    private static final Map<UUID, Long> PASS_COOLDOWN = new ConcurrentHashMap<>();
    private static final int PASS_COOLDOWN_TICKS = 24;
    /**
     * 0.0009 squared equals 0.03 blocks moved in one tick.
     */
    private static final double MOVE_EPSILON = 0.0009; // squared distance moved per tick before tremor fx
    /**
     * Player UUID to the position last seen while touching a sheet, used to measure movement
     * between ticks.
     */
    private static final Map<UUID, Vec3> LAST_POS = new ConcurrentHashMap<>();

    /** Net "stuck in cobwebs" motion damping (config-driven). */
    public static Vec3 netDrag() {
        // Falls back to 0.68 if reading the config throws. The vertical factor is h + 0.22 capped
        // at 1: 0.68 gives (0.68, 0.90, 0.68), while 0.9 gives a y factor of 1.0.
        double h;
        try {
            h = ModConfigs.COMMON.netDrag.get();
        } catch (Throwable ignored) {
            h = 0.68;
        }
        return new Vec3(h, Math.min(1.0, h + 0.22), h);
    }

    private DroneNetTrap() {}

    /** Soft-capture: drone is frozen at {@code net} (optional). Idempotent. */
    public static void tryTrap(Level level, Entity entity, DroneNetLink net) {
        // Runs only on the server, only for living, unremoved DroneEntity instances that are not
        // GuidedRocketEntity.
        if (level.isClientSide()) return;
        if (!(entity instanceof DroneEntity drone)) return;
        if (drone instanceof GuidedRocketEntity) return;
        if (!drone.isAlive() || drone.isRemoved()) return;

        CompoundTag data = drone.getPersistentData();
        // first is true only when the trapped flag is unset, so the original gravity and rotation
        // are saved once and later calls never overwrite them with frozen values.
        boolean first = !data.getBoolean(TAG_TRAPPED);
        data.putBoolean(TAG_TRAPPED, true);
        if (first) {
            data.putBoolean(TAG_NO_GRAVITY_WAS, drone.isNoGravity());
            data.putFloat(TAG_LOCK_YAW, drone.getYRot());
            data.putFloat(TAG_LOCK_PITCH, drone.getXRot());
        }
        // Zero-gravity lock so residual vertical momentum never drifts it off the sheet.
        drone.setNoGravity(true);
        // Reset on every call; tickTrappedDrone counts it down when no net is found.
        data.putInt("SbwEwNetTrappedTicks", 12); // grace ticks before release once no net holds it
        if (net != null) data.putUUID(TAG_NET_ID, net.id);

        // Snap to net plane and freeze all motion / control inputs.
        if (first || !data.contains(TAG_LOCK_X)) {
            Vec3 lock = drone.position();
            if (net != null) {
                Vec3 probe = drone.position().add(0, drone.getBbHeight() * 0.35, 0);
                Vec3 onPlane = net.closestOnSheet(probe);
                lock = new Vec3(onPlane.x, onPlane.y - drone.getBbHeight() * 0.35, onPlane.z);
            }
            data.putDouble(TAG_LOCK_X, lock.x);
            data.putDouble(TAG_LOCK_Y, lock.y);
            data.putDouble(TAG_LOCK_Z, lock.z);
            drone.setPos(lock.x, lock.y, lock.z);
        }
        // Struggle must be read before hardFreeze, which zeroes power and clears inputs and would
        // make it 0.
        float struggle = struggleAmount(drone);
        hardFreeze(drone);

        if (first && level instanceof ServerLevel sl) {
            sl.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                    ModSounds.NET_IMPACT.get(), SoundSource.BLOCKS, 1.15f,
                    0.94f + sl.random.nextFloat() * 0.12f);
        }

        // After a warning, TAG_WARN_CD starts at 20 and drops by one per call; while it is
        // positive, only the stuck flag (every 10 ticks) and fx (every 5 ticks) are sent.
        // Disturbance appears only above 0.6 struggle: 0.8 gives 0.36.
        if (!first && data.getInt(TAG_WARN_CD) > 0) {
            data.putInt(TAG_WARN_CD, data.getInt(TAG_WARN_CD) - 1);
            if (level instanceof ServerLevel sl) {
                if (level.getGameTime() % 10L == 0L) syncMonitorStuck(sl, drone.getStringUUID(), true);
                if (level.getGameTime() % 5L == 0L) {
                    float disturb = struggle > 0.6f ? struggle * 0.45f : 0f;
                    DroneNetFxPacket.broadcast(sl, drone, net != null ? net.id : null, true, struggle, disturb);
                }
            }
            return;
        }

        // Reached on first capture or when the warning cooldown has run out; the cooldown restarts
        // and the operator is warned again.
        data.putInt(TAG_WARN_CD, 20);
        warnOperator(level, drone);
        if (level instanceof ServerLevel sl) {
            DroneNetFxPacket.broadcast(sl, drone, net != null ? net.id : null, true,
                    struggle, first ? 1.0f : 0.6f);
        }
    }

    public static void tryTrap(Level level, Entity entity) {
        tryTrap(level, entity, null);
    }

    /** Every server tick: keep the body frozen while a net holds it, otherwise release after a grace period. */
    public static void tickTrappedDrone(DroneEntity drone) {
        // Grace works by count: from 12, twelve calls without a net take it to 0 and the
        // thirteenth releases the drone, which stays frozen until then.
        if (drone == null || drone.level().isClientSide()) return;
        CompoundTag data = drone.getPersistentData();
        if (!data.getBoolean(TAG_TRAPPED)) return;

        DroneNetLink holding = findHoldingNet(drone);
        if (holding != null) {
            // A net found again restores the full grace count and records that net's id.
            data.putInt("SbwEwNetTrappedTicks", 12);
            data.putUUID(TAG_NET_ID, holding.id);
            float struggle = struggleAmount(drone);
            hardFreeze(drone);
            if (drone.level() instanceof ServerLevel sl && drone.level().getGameTime() % 5L == 0L) {
                syncMonitorStuck(sl, drone.getStringUUID(), true);
                float disturb = struggle > 0.6f ? struggle * 0.45f : 0f;
                DroneNetFxPacket.broadcast(sl, drone, holding.id, true, struggle, disturb);
            }
            return;
        }

        // No holding net — short grace then release.
        int ticks = data.getInt("SbwEwNetTrappedTicks");
        if (ticks <= 0) {
            clearTrap(drone);
        } else {
            data.putInt("SbwEwNetTrappedTicks", ticks - 1);
            hardFreeze(drone);
        }
    }

    /**
     * Server tick: tick anchors, trap drones touching sheets, slow players passing through, and
     * once a second resend the nets to players near them.
     */
    public static void tickWorldNets(ServerLevel level) {
        // Anchors tick before the empty check, so they run even when the level has no nets.
        DroneNetSavedData data = DroneNetSavedData.get(level);
        data.tickAnchors(level);
        if (data.all().isEmpty()) return;
        // A player who was too far when a net was strung gets it within 20 ticks of coming near.
        if (level.getGameTime() % 20L == 0L) DroneNetSyncPacket.broadcastAll(level);

        // Each net is wrapped in its own try, so a failure is logged and the remaining nets still
        // tick.
        for (DroneNetLink net : data.snapshot()) {
            try {
                // A coarse query uses the net bounds grown by 3 blocks; the exact test then checks
                // the drone box grown by 0.35.
                AABB box = net.bounds().inflate(3.0);
                for (DroneEntity drone : level.getEntitiesOfClass(DroneEntity.class, box)) {
                    AABB db = drone.getBoundingBox().inflate(0.35);
                    if (net.intersects(db)) tryTrap(level, drone, net);
                }
                tickPassThrough(level, net);
            } catch (Throwable t) {
                LOGGER.error("Anti-drone net {} failed to tick", net.id, t);
            }
        }
    }

    /* -------------------------------------------------------- */
    /*  Hard freeze — every server tick for every trapped body   */
    /* -------------------------------------------------------- */

    private static DroneNetLink findHoldingNet(DroneEntity drone) {
        // The recorded net id wins whenever that net still exists, with no overlap test; otherwise
        // any net meeting the drone box grown by 0.1 is returned.
        if (!(drone.level() instanceof ServerLevel sl)) return null;
        CompoundTag data = drone.getPersistentData();
        if (data.hasUUID(TAG_NET_ID)) {
            UUID id = data.getUUID(TAG_NET_ID);
            for (DroneNetLink n : DroneNetSavedData.get(sl).all()) {
                if (n.id.equals(id)) return n;
            }
        }
        for (DroneNetLink n : DroneNetSavedData.get(sl).all()) {
            if (n.intersects(drone.getBoundingBox().inflate(0.1))) return n;
        }
        return null;
    }

    /** Every 4 ticks, resend the frozen position to tracking clients. */
    private static void pushFrozenPosition(DroneEntity drone) {
        if (!(drone.level() instanceof ServerLevel sl)) return;
        if (drone.level().getGameTime() % 4L != 0L) return;
        // Sends the current position as a teleport to clients tracking the drone, on every fourth
        // game tick.
        sl.getChunkSource().broadcastAndSend(drone, new ClientboundTeleportEntityPacket(drone));
    }

    /** 0..1 — rough "struggle" level from player-held controls. */
    private static float struggleAmount(DroneEntity drone) {
        // Any directional input gives at least 0.65; power is scaled by 4 and capped at 1. Power
        // 0.1 with no input gives 0.4, power 0.01 gives 0.04 and falls below 0.08 to 0, and input
        // with power 0.3 gives 1.0.
        boolean sticks = drone.upInputDown() || drone.downInputDown()
                || drone.forwardInputDown() || drone.backInputDown()
                || drone.leftInputDown() || drone.rightInputDown();
        float power = Math.min(1f, Math.abs(drone.getPower()) * 4f);
        if (!sticks && power < 0.08f) return 0f;
        return Math.max(sticks ? 0.65f : 0f, power);
    }

    /**
     * Slows players moving through the sheet, with tremor fx and a cooldown-limited pass sound.
     */
    private static void tickPassThrough(ServerLevel level, DroneNetLink net) {
        long now = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            // Spectators and flying creative players pass through unaffected.
            if (player.isSpectator()) continue;
            if (player.isCreative() && player.getAbilities().flying) continue;

            if (net.touchesBody(player.getBoundingBox())) {
                player.makeStuckInBlock(net.stuckBlockState(), netDrag());

                // The stored position updates on every touching tick; on a first touch there is no
                // previous value, so movement counts as 0 and no fx play.
                Vec3 prev = LAST_POS.put(player.getUUID(), player.position());
                double moved = prev == null ? 0.0 : prev.distanceToSqr(player.position());
                if (moved < MOVE_EPSILON) continue;

                // Intensity is 0.25 + 4 × moved, capped at 1: moving 0.01 squared gives 0.29.
                DroneNetFxPacket.broadcastTremor(level, net.id, player.position(),
                        (float) Math.min(1.0, 0.25 + moved * 4.0));

                Long last = PASS_COOLDOWN.get(player.getUUID());
                // The sound is skipped within 24 ticks of the last one; a stored time later than
                // now does not block it.
                if (last != null && now >= last && now - last < PASS_COOLDOWN_TICKS) continue;
                PASS_COOLDOWN.put(player.getUUID(), now);

                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        ModSounds.NET_PASS.get(), SoundSource.PLAYERS, 0.75f,
                        0.92f + level.random.nextFloat() * 0.2f);
            }
        }
    }

    private static void hardFreeze(DroneEntity drone) {
        CompoundTag data = drone.getPersistentData();
        // Position comes from the lock tags written by tryTrap.
        double x = data.getDouble(TAG_LOCK_X);
        double y = data.getDouble(TAG_LOCK_Y);
        double z = data.getDouble(TAG_LOCK_Z);
        drone.setDeltaMovement(Vec3.ZERO);
        drone.setNoGravity(true);
        drone.setPower(0.0f);
        drone.setPos(x, y, z);

        // Slight jitter around the locked rotation.
        float t = (drone.level().getGameTime() + drone.getId() * 0.37f) * 0.16f;
        drone.setYRot(data.getFloat(TAG_LOCK_YAW) + Mth.sin(t) * 1.1f);
        drone.setXRot(Mth.clamp(data.getFloat(TAG_LOCK_PITCH) + Mth.cos(t * 1.17f) * 0.7f, -89f, 89f));
        // Setting the previous and old positions to the lock point leaves nothing for
        // interpolation to show as movement.
        drone.xo = x;
        drone.yo = y;
        drone.zo = z;
        drone.xOld = x;
        drone.yOld = y;
        drone.zOld = z;
        drone.hasImpulse = true;

        // Advanced drones also get their net-trapped flag set and soft-land spin reset, with
        // inputs cleared through their own setters.
        if (drone instanceof AdvancedDroneEntity adv) {
            adv.setNetTrapped(true);
            adv.setSoftLandSpin(0.0f);
            adv.setLeftInputDown(false);
            adv.setRightInputDown(false);
            adv.setForwardInputDown(false);
            adv.setBackInputDown(false);
            adv.setUpInputDown(false);
            adv.setDownInputDown(false);
        } else {
            drone.setLeftInputDown(false);
            drone.setRightInputDown(false);
            drone.setForwardInputDown(false);
            drone.setBackInputDown(false);
            drone.setUpInputDown(false);
            drone.setDownInputDown(false);
        }
        pushFrozenPosition(drone);
    }

    private static void clearTrap(DroneEntity drone) {
        CompoundTag data = drone.getPersistentData();
        String uuid = drone.getStringUUID();
        // The saved values are read before clearTrapTags removes them, then the gravity setting
        // and locked rotation are restored.
        boolean noGravityWas = data.getBoolean(TAG_NO_GRAVITY_WAS);
        float lockYaw = data.getFloat(TAG_LOCK_YAW);
        float lockPitch = data.getFloat(TAG_LOCK_PITCH);
        clearTrapTags(data);
        if (drone instanceof AdvancedDroneEntity adv) adv.setNetTrapped(false);
        drone.setNoGravity(noGravityWas);
        drone.setYRot(lockYaw);
        drone.setXRot(lockPitch);
        if (drone.level() instanceof ServerLevel sl) {
            clearMonitorStuck(sl, uuid);
            // A null net id with false signals the end of the trapped fx.
            DroneNetFxPacket.broadcast(sl, drone, null, false);
        }
    }

    /**
     * Removing every trap tag makes the next tryTrap see a first capture again.
     */
    private static void clearTrapTags(CompoundTag data) {
        data.remove(TAG_TRAPPED);
        data.remove("SbwEwNetTrappedTicks");
        data.remove(TAG_WARN_CD);
        data.remove(TAG_NET_ID);
        data.remove(TAG_LOCK_X);
        data.remove(TAG_LOCK_Y);
        data.remove(TAG_LOCK_Z);
        data.remove(TAG_NO_GRAVITY_WAS);
        data.remove(TAG_LOCK_YAW);
        data.remove(TAG_LOCK_PITCH);
        data.remove(TAG_STRUGGLE_CD);
    }

    private static void warnOperator(Level level, DroneEntity drone) {
        if (!(level instanceof ServerLevel sl)) return;
        syncMonitorStuck(sl, drone.getStringUUID(), true);
    }

    private static void syncMonitorStuck(ServerLevel sl, String droneUuid, boolean stuck) {
        // Scans each player's main inventory and offhand in this level.
        for (ServerPlayer p : sl.players()) {
            for (ItemStack stack : p.getInventory().items) setMonitorStuck(stack, droneUuid, stuck);
            setMonitorStuck(p.getOffhandItem(), droneUuid, stuck);
        }
    }

    private static void clearMonitorStuck(ServerLevel sl, String droneUuid) {
        syncMonitorStuck(sl, droneUuid, false);
    }

    private static void setMonitorStuck(ItemStack stack, String droneUuid, boolean stuck) {
        // Only linked monitor items whose LinkedDrone matches this drone's UUID string are
        // changed.
        if (!(stack.getItem() instanceof AdvancedMonitorItem)) return;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        if (!tag.getBoolean("Linked")) return;
        // A monitor linked to another drone keeps its flag: that drone's own sync owns it.
        if (!droneUuid.equals(tag.getString("LinkedDrone"))) return;
        if (stuck) {
            tag.putBoolean("DroneNetStuck", true);
        } else {
            tag.remove("DroneNetStuck");
            tag.remove("DroneNetStuckTicks");
        }
        // Writes the changed tag back to the stack.
        StackNbt.set(stack, tag);
    }
}

package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.atsuishio.superbwarfare.network.message.send.ShootMessage;
import com.atsuishio.superbwarfare.tools.MinecraftUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Block lock-on for IGLA/Javelin with destructive ammo: instead of an entity,
 * the missile is guided to a block position. Reuses SBW's own progress fields
 * and {@code seekFailure} for the seeking/locked cues.
 */
@OnlyIn(Dist.CLIENT)
public final class DestructiveBlockSeek {

    /**
     * Added to the gun's SEEK_ANGLE before FOV scaling, so it widens the cone used to keep an
     * existing lock; for example, 6 + 4 = 10 degrees at FOV 80.
     */
    private static final float SWAY_ANGLE_BONUS = 4.0f;

    /**
     * Consecutive invalid-hit ticks tolerated while still aiming within the cone of lockedPos; the
     * 7th consecutive miss drops the lock.
     */
    private static final int MISS_GRACE_TICKS = 6;

    /**
     * Chebyshev distance, so any of the 26 blocks touching the locked block counts as the same
     * target.
     */
    private static final int NEIGHBOR_STICK_CHEB = 1;

    // ---- block-seek state ----
    public static float progress;          // 0..1 for HUD bar; mirrors seekingTime/lockTime
    public static boolean locked;          // true once the lock is complete
    public static BlockPos focusBlock;
    public static Vec3 focusHit;
    public static double focusDistance;

    /** True while a supported launcher is held zoomed with ammo and fire is held. */
    public static boolean seekingActive;

    // ---- internal tracking (own counters + stick-to-surface grace) ----
    private static BlockPos accumulateBlock;
    private static int accumulateTicks;
    /**
     * Stays at the first hit point for the whole lock and is never moved while the lock is kept.
     */
    private static Vec3 lockedPos; // hit point recorded when the current lock started; used as missile target
    private static int missTicks;

    private DestructiveBlockSeek() {}

    public static boolean isActive(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) return false;
        if (!(stack.getItem() instanceof EwIglaItem) && !(stack.getItem() instanceof EwJavelinItem)) {
            return false;
        }
        try {
            return DestructiveRocket.isOurAmmo(GunData.from(stack));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns false only when no supported launcher with destructive ammo is held, after resetting
     * own state without touching SBW fields; true means this class handled the tick.
     */
    public static boolean handle(Player player, ItemStack stack, ClientEventHandler handler) {
        if (!isActive(player, stack)) {
            resetOwnState();
            return false;
        }

        final GunData data;
        try {
            data = GunData.from(stack);
        } catch (Throwable t) {
            clearAll(handler, player);
            return true;
        }

        int lockTime = data.get(GunProp.SEEK_TIME);
        double range = data.get(GunProp.SEEK_RANGE);
        // Widen the seek cone a little to tolerate sway, and scale it by FOV relative to 80.
        float seekAngle = data.get(GunProp.SEEK_ANGLE).floatValue() + SWAY_ANGLE_BONUS;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.options != null) {
                // Scales the cone with field of view; for example, 10 degrees at FOV 100 becomes
                // 12.5.
                seekAngle *= mc.options.fov().get() / 80.0f;
            }
        } catch (Throwable ignored) {
            // keep unscaled angle
        }

        // We own all seeking cues; never let SBW draw an entity lock.
        ClientEventHandler.nearestEntity = null;
        // Cleared every tick before any early return, so SBW's entity lock state never survives
        // while this class is active.
        ClientEventHandler.seekingEntity = null;
        ClientEventHandler.lockingEntity = null;
        if (ClientEventHandler.guideType != 1) {
            ClientEventHandler.guideType = 1;
        }

        // Same 0.7 threshold as shouldDrawHud; keep both in step or the HUD and the seek disagree.
        boolean zoomed = ClientEventHandler.zoomTime > 0.7;
        boolean holdFire = ClientEventHandler.holdingFireKey;

        if (!zoomed) {
            clearAll(handler, player);
            return true;
        }
        if (!data.hasEnoughAmmoToShoot(player)) {
            clearAll(handler, player);
            return true;
        }

        seekingActive = true;

        // Hold-to-fire: a completed lock is fired once the key is released.
        if (!holdFire) {
            // Fires only if lockOn was already set, that is after lockTime + 2 ticks; releasing
            // earlier just clears. clearAll afterwards drops lockedPos, so one release sends one
            // shot.
            if (ClientEventHandler.lockOn && lockedPos != null) {
                fireAt(lockedPos);
            }
            clearAll(handler, player);
            return true;
        }

        BlockHitResult hit = rayBlock(player, range);
        boolean validHit = hit.getType() == HitResult.Type.BLOCK
                && !player.level().getBlockState(hit.getBlockPos()).isAir();

        if (!validHit) {
            // Brief reticle drop / mid-air flicker: keep the current lock alive for a few ticks.
            if (lockedPos != null && stillLookingAtLock(player, lockedPos, seekAngle, range)) {
                // Counts consecutive misses only; every valid hit sets it back to 0.
                missTicks++;
                if (missTicks <= MISS_GRACE_TICKS) {
                    tickAccumulate(lockTime);
                    refreshHudFromLock(player);
                    playLockSounds(handler, data, lockTime);
                    return true;
                }
            }
            // seekingActive stays true so the HUD remains up while aiming at sky or air.
            resetAccumulate();
            seekingActive = true;
            return true;
        }

        BlockPos pos = hit.getBlockPos().immutable();
        Vec3 hitLoc = hit.getLocation();
        // Receives the raw hit every valid tick, while lockingPos follows lockedPos.
        ClientEventHandler.seekingPos = hitLoc;

        // A hit beyond range from the eye drops any lock instead of starting one.
        if (hitLoc.distanceToSqr(player.getEyePosition()) > range * range) {
            resetAccumulate();
            seekingActive = true;
            return true;
        }

        // Stick-to-surface: same block, a neighbour, or still looking at the
        // current lockedPos -> advance counters and keep the missile on that
        // point. Only aiming elsewhere starts a new lock.
        if (accumulateBlock != null && lockedPos != null) {
            // While the reticle stays within the cone of lockedPos, any hit block keeps the lock;
            // lockedPos itself is not moved.
            if (stillLookingAtLock(player, lockedPos, seekAngle, range)
                    && (accumulateBlock.equals(pos) || isNeighbor(accumulateBlock, pos))) {
                missTicks = 0;
                tickAccumulate(lockTime);
            } else if (stillLookingAtLock(player, lockedPos, seekAngle, range)) {
                // Same spot under the reticle even if the raw block snapped to an
                // adjacent face (roof<->side) — keep accumulating, do not relock.
                missTicks = 0;
                tickAccumulate(lockTime);
            } else {
                // Genuinely aiming elsewhere (reticle moved to another surface).
                startAccumulate(pos, hitLoc);
            }
        } else {
            startAccumulate(pos, hitLoc);
        }

        refreshHudFromLock(player);
        playLockSounds(handler, data, lockTime);
        return true;
    }

    private static void tickAccumulate(int lockTime) {
        accumulateTicks++;
        ClientEventHandler.seekingTime = accumulateTicks;
        // Missile aim point: the locked position, not the raw hit.
        ClientEventHandler.lockingPos = lockedPos;
        // Guards against division by zero when lockTime is 0 or negative; for example, tick 10 of
        // 20 gives 0.5.
        int denom = Math.max(1, lockTime);
        progress = Math.min(1.0f, accumulateTicks / (float) denom);
        // +2 tick buffer before the lock is considered complete.
        if (accumulateTicks > lockTime + 2) {
            ClientEventHandler.lockOn = true;
        }
        locked = ClientEventHandler.lockOn;
    }

    private static void refreshHudFromLock(Player player) {
        if (lockedPos == null) return;
        focusHit = lockedPos;
        if (accumulateBlock != null) focusBlock = accumulateBlock;
        focusDistance = player.getEyePosition().distanceTo(lockedPos);
    }

    private static boolean stillLookingAtLock(Player player, Vec3 lock, float seekAngleDeg, double range) {
        Vec3 eye = player.getEyePosition();
        if (lock.distanceToSqr(eye) > range * range) return false;
        Vec3 toLock = lock.subtract(eye);
        double lenSq = toLock.lengthSqr();
        // Eye effectively at the lock point, where no direction can be computed, so this counts as
        // looking at it.
        if (lenSq < 1.0e-6) return true;
        Vec3 look = player.getLookAngle();
        double cos = look.dot(toLock.normalize());
        // Rounding can push the dot product just past ±1, which would make acos return NaN and
        // fail the test.
        cos = Mth.clamp(cos, -1.0, 1.0);
        double angleDeg = Math.acos(cos) * (180.0 / Math.PI);
        return angleDeg <= seekAngleDeg;
    }

    private static boolean isNeighbor(BlockPos a, BlockPos b) {
        return Math.max(Math.max(
                Math.abs(a.getX() - b.getX()),
                Math.abs(a.getY() - b.getY())),
                Math.abs(a.getZ() - b.getZ())) <= NEIGHBOR_STICK_CHEB;
    }

    private static void playLockSounds(ClientEventHandler handler, GunData data, int lockTime) {
        // startAccumulate sets seekingTime to 1, so the locking sound plays once per lock, on its
        // first continued tick.
        if (ClientEventHandler.seekingTime == 2) {
            try {
                handler.playLockingSound(data, Minecraft.getInstance().player);
            } catch (Throwable ignored) {
            }
        }
        // Plays every tick from lockTime + 1 onwards, not just once.
        if (ClientEventHandler.seekingTime > lockTime) {
            try {
                handler.playLockedSound(data, Minecraft.getInstance().player);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void fireAt(Vec3 pos) {
        // Sends the stored lock point, not where the player is aiming at release.
        MinecraftUtil.sendPacketToServer(new ShootMessage(
                ClientEventHandler.gunSpread,
                ClientEventHandler.zoom,
                null,
                pos.toVector3f()));
    }

    private static BlockHitResult rayBlock(Player player, double range) {
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 end = eye.add(player.getViewVector(1.0f).scale(range));
        // Fluids are ignored, so water does not stop the ray.
        return player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    }

    /** Starts a fresh lock on the given block, anchored at the hit point. */
    private static void startAccumulate(BlockPos pos, Vec3 hitLoc) {
        accumulateBlock = pos;
        accumulateTicks = 1;
        missTicks = 0;
        ClientEventHandler.seekingTime = 1;
        ClientEventHandler.lockingPos = hitLoc;
        lockedPos = hitLoc;
        ClientEventHandler.lockOn = false;
        locked = false;
        progress = 0f;
        focusBlock = pos;
        focusHit = hitLoc;
    }

    /**
     * Leaves the focus fields and seekingActive alone, so the HUD keeps its last target info.
     */
    private static void resetAccumulate() {
        accumulateBlock = null;
        accumulateTicks = 0;
        lockedPos = null;
        missTicks = 0;
        ClientEventHandler.seekingTime = 0;
        ClientEventHandler.lockOn = false;
        ClientEventHandler.lockingPos = null;
        locked = false;
        progress = 0f;
    }

    private static void resetOwnState() {
        accumulateBlock = null;
        accumulateTicks = 0;
        lockedPos = null;
        missTicks = 0;
        seekingActive = false;
        progress = 0f;
        locked = false;
        focusBlock = null;
        focusHit = null;
        focusDistance = 0.0;
    }

    /**
     * Prefers SBW's seekFailure and clears the fields directly if it cannot be called or throws;
     * own state is always reset afterwards.
     */
    private static void clearAll(ClientEventHandler handler, Player player) {
        try {
            if (handler != null && player != null) {
                handler.seekFailure(player);
            } else {
                ClientEventHandler.seekingTime = 0;
                ClientEventHandler.lockOn = false;
                ClientEventHandler.lockingPos = null;
                ClientEventHandler.lockingEntity = null;
                ClientEventHandler.seekingEntity = null;
            }
        } catch (Throwable ignored) {
            // fall back to clearing the client fields directly
            ClientEventHandler.seekingTime = 0;
            ClientEventHandler.lockOn = false;
            ClientEventHandler.lockingPos = null;
            ClientEventHandler.lockingEntity = null;
            ClientEventHandler.seekingEntity = null;
        }
        resetOwnState();
    }

    /** Whether DestructiveLockHud should draw this frame. */
    public static boolean shouldDrawHud() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) return false;
        // Checks the main hand only, while handle checks whichever stack it is given.
        if (!isActive(mc.player, mc.player.getMainHandItem())) return false;
        return seekingActive && ClientEventHandler.zoomTime > 0.7;
    }
}

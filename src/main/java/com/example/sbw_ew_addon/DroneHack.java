/*
 * Runs a server-side timing minigame on a drone interceptor item stack. Run state lives in the
 * stack's Hack* tags, plus an in-memory marker history for each player. A client click reaches
 * attempt, which either starts a run via start or judges the click. tick must be called once per
 * server tick to count down time and cooldowns, move the marker, roll a new zone at each end and
 * record history. A run ends through abort (lost drone, out of range, timeout) or through succeed,
 * which cuts the drone's controller link, unlinks the controller's monitor items and sets the
 * drone into a soft landing.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The minigame behind {@link DroneInterceptorItem}'s hack attack: a timing
 * bar moves back and forth and every click is checked against the zone the
 * bar is sitting in. Land enough locks and the drone's controller link is
 * cut and the drone is put into a soft landing.
 *
 * <p>Latency fairness: the bar is authoritative on the server but the click
 * is also judged against the bar position from a little while ago - more ping,
 * more history - so nobody gets locked out just because of their connection.
 *
 * <p>All server-side. The active run lives entirely in the "Hack*" compound
 * tag family on the interceptor item.
 */
public final class DroneHack {
    private DroneHack() {}

    /** Duration and lock goal come from ModConfigs, with defaults as fallback. */
    public static int durationTicks() { try { return com.example.sbw_ew_addon.ModConfigs.COMMON.hackSeconds.get() * 20; } catch (Throwable t) { return DEFAULT_DURATION_TICKS; } }

    /**
     * Same fallback pattern: anything thrown while reading the config yields DEFAULT_GOAL.
     */
    public static int goal() { try { return com.example.sbw_ew_addon.ModConfigs.COMMON.hackLocks.get(); } catch (Throwable t) { return DEFAULT_GOAL; } }

    public static final int DEFAULT_DURATION_TICKS = 2400;
    public static final int DEFAULT_GOAL = 10;
    /**
     * Maximum distance, in blocks, between the player's body position and the drone. It is checked
     * when a run starts and, through tick's dist argument, on every tick.
     */
    public static final double RANGE = 150.0;
    /**
     * Value the feedback counter is set to after each judged click; tick counts it down by one per
     * tick.
     */
    public static final int FEEDBACK_TICKS = 8;
    private static final int MISS_LOCK_TICKS = 12;  // dead time after a missed click
    /**
     * Length of each player's marker history, and the upper bound on how many past ticks a click
     * may be judged against.
     */
    private static final int HISTORY_TICKS = 10;

    /**
     * Marker history for each player, with the newest position at index 0. It is kept outside the
     * item tag and removed on abort.
     */
    private static final Map<UUID, float[]> HISTORY = new ConcurrentHashMap<>();

    /**
     * clearTags removes every run key below together, so a new run key must also be added there or
     * it will survive between runs.
     */
    public static final String TAG_ACTIVE = "HackActive";
    public static final String TAG_TICKS = "HackTicks";
    public static final String TAG_PROGRESS = "HackProgress";
    public static final String TAG_MARKER = "HackMarker";
    public static final String TAG_DIR = "HackDir";
    public static final String TAG_ZONE = "HackZone";
    public static final String TAG_ZONE_W = "HackZoneW";
    public static final String TAG_LOCK = "HackLock";
    public static final String TAG_FEEDBACK = "HackFeedback";
    public static final String TAG_FEEDBACK_OK = "HackFeedbackOk";

    public static boolean isActive(ItemStack stack) {
        // Returns false for empty stacks and any other item, so callers can pass whatever stack
        // the player holds.
        return !stack.isEmpty()
                && stack.getItem() instanceof DroneInterceptorItem
                && StackNbt.get(stack).getBoolean(TAG_ACTIVE);
    }

    /**
     * Removes only the Hack* keys; other keys on the tag, such as ObservedDrone, are left in
     * place.
     */
    public static void clearTags(CompoundTag tag) {
        tag.remove(TAG_ACTIVE);
        tag.remove(TAG_TICKS);
        tag.remove(TAG_PROGRESS);
        tag.remove(TAG_MARKER);
        tag.remove(TAG_DIR);
        tag.remove(TAG_ZONE);
        tag.remove(TAG_ZONE_W);
        tag.remove(TAG_LOCK);
        tag.remove(TAG_FEEDBACK);
        tag.remove(TAG_FEEDBACK_OK);
    }

    /** Begins a hack run on the observed drone if it is within range. */
    public static void start(ServerPlayer player, ItemStack stack) {
        // A run needs an observed, non-failing interceptor and no run already in progress; each
        // guard returns silently.
        if (!DroneInterceptorItem.isObserving(stack)
                || DroneInterceptorItem.isFailing(stack)) return;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        if (tag.getBoolean(TAG_ACTIVE)) return;
        DroneEntity drone = resolve(player, tag);
        if (drone == null) return;
        // Range is measured from the position returned by AdvancedDroneChunkLoader.getBodyPos, not
        // from player.position().
        if (distanceTo(player, tag, drone) > RANGE) {
            player.displayClientMessage(
                    Component.translatable("tips.sbw_ew_addon.hack.too_far", (int) RANGE)
                            .withStyle(ChatFormatting.RED), true);
            return;
        }
        tag.putBoolean(TAG_ACTIVE, true);
        tag.putInt(TAG_TICKS, durationTicks());
        tag.putInt(TAG_PROGRESS, 0);
        // The marker starts at the left end moving right (direction +1).
        tag.putFloat(TAG_MARKER, 0f);
        tag.putByte(TAG_DIR, (byte) 1);
        // rollZone writes the first zone into this same tag, so the StackNbt.set that follows
        // saves it with the rest of the run.
        rollZone(player, tag);
        StackNbt.set(stack, tag);
        player.displayClientMessage(
                Component.translatable("tips.sbw_ew_addon.hack.started")
                        .withStyle(ChatFormatting.AQUA), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.UI_CONFIRM.get(), SoundSource.PLAYERS, 0.7f, 1.15f);
    }

    /** Judges a click against the bar; starts a run if none is active. */
    public static void attempt(ServerPlayer player, ItemStack stack) {
        // A click with no active run starts one instead of being judged, so the first click never
        // counts as a lock.
        if (!isActive(stack)) {
            start(player, stack);
            return;
        }
        CompoundTag tag = StackNbt.getOrCreate(stack);
        // While the miss lockout counts down, clicks are dropped with no feedback and no penalty.
        if (tag.getInt(TAG_LOCK) > 0) return; // cooling down after a miss

        float marker = tag.getFloat(TAG_MARKER);
        float zoneStart = tag.getFloat(TAG_ZONE);
        float zoneWidth = tag.getFloat(TAG_ZONE_W);
        // The stored marker is the position after the last tick; judge may also accept recent past
        // positions, depending on ping.
        boolean hit = judge(player, marker, zoneStart, zoneWidth);

        // Feedback is set for every judged click, hit or miss.
        tag.putInt(TAG_FEEDBACK, FEEDBACK_TICKS);
        tag.putBoolean(TAG_FEEDBACK_OK, hit);

        if (hit) {
            int progress = tag.getInt(TAG_PROGRESS) + 1;
            tag.putInt(TAG_PROGRESS, progress);
            // Pitch rises by 0.06 per lock; for example, the third lock plays at 1.18.
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.UI_BEEP.get(), SoundSource.PLAYERS, 0.6f, 1.0f + 0.06f * progress);
            // succeed clears the run tags and saves the stack itself, so this path returns without
            // a further set.
            if (progress >= goal()) {
                succeed(player, stack, tag);
                return;
            }
            // Each hit moves to a new zone, which gets narrower as progress rises.
            rollZone(player, tag);
            StackNbt.set(stack, tag);
        } else {
            // Miss: lose a little progress, lock out, leave the zone alone
            tag.putInt(TAG_PROGRESS, Math.max(0, tag.getInt(TAG_PROGRESS) - 1));
            // Lockout lasts MISS_LOCK_TICKS. When progress is already 0, the decrement above is
            // floored, so the lockout is the only cost.
            tag.putInt(TAG_LOCK, MISS_LOCK_TICKS);
            StackNbt.set(stack, tag);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.STATIC_SHORT.get(), SoundSource.PLAYERS, 0.6f, 0.85f);
        }
    }

    /** Advances an active run by one tick, aborting it when the drone is lost, out of range or time is up. */
    public static void tick(ServerPlayer player, ItemStack stack, @Nullable DroneEntity drone, double dist) {
        // Does nothing unless a run is active, so it can be called every tick regardless.
        if (!isActive(stack)) return;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        // The caller supplies the resolved drone and distance; a null drone ends the run as lost.
        if (drone == null) {
            abort(player, stack, tag, "tips.sbw_ew_addon.hack.lost");
            return;
        }
        if (dist > RANGE) {
            abort(player, stack, tag, "tips.sbw_ew_addon.hack.out_of_range");
            return;
        }
        // Ticks are decremented before the check, so a run started with N ticks times out on the
        // Nth call.
        int ticks = tag.getInt(TAG_TICKS) - 1;
        if (ticks <= 0) {
            abort(player, stack, tag, "tips.sbw_ew_addon.hack.timeout");
            return;
        }
        tag.putInt(TAG_TICKS, ticks);

        // The lockout and feedback counters only count down while the run stays active and in
        // range.
        if (tag.getInt(TAG_LOCK) > 0) tag.putInt(TAG_LOCK, tag.getInt(TAG_LOCK) - 1);
        if (tag.getInt(TAG_FEEDBACK) > 0) tag.putInt(TAG_FEEDBACK, tag.getInt(TAG_FEEDBACK) - 1);

        // Marker marches; it gets faster as progress goes up
        float speed = 0.022f + 0.0035f * tag.getInt(TAG_PROGRESS);
        // Speed is 0.022 per tick plus 0.0035 per lock. At progress 0 that is 0.022, about 46
        // ticks per sweep; at progress 9 it is 0.0535. TAG_DIR supplies the sign.
        float marker = tag.getFloat(TAG_MARKER) + speed * tag.getByte(TAG_DIR);
        // At either end the marker is clamped, its direction flips and a new zone is rolled, so no
        // zone outlasts one sweep.
        if (marker >= 1f) {
            marker = 1f;
            tag.putByte(TAG_DIR, (byte) -1);
            rollZone(player, tag);
        } else if (marker <= 0f) {
            marker = 0f;
            tag.putByte(TAG_DIR, (byte) 1);
            rollZone(player, tag);
        }
        tag.putFloat(TAG_MARKER, marker);
        // The clamped position is recorded, giving judge one sample per tick.
        pushHistory(player, marker);
        StackNbt.set(stack, tag);
    }

    /** Ends an active run and tells the player why. */
    public static void abort(ServerPlayer player, ItemStack stack, CompoundTag tag, String reasonKey) {
        // Guarded on TAG_ACTIVE so that repeated aborts send the message and sound only once.
        if (!tag.getBoolean(TAG_ACTIVE)) return;
        clearTags(tag);
        StackNbt.set(stack, tag);
        // The history is discarded along with the run; pushHistory recreates it on the next tick
        // of a run.
        HISTORY.remove(player.getUUID());
        player.displayClientMessage(Component.translatable(reasonKey).withStyle(ChatFormatting.RED), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.SIGNAL_LOST.get(), SoundSource.PLAYERS, 0.7f, 1.2f);
    }

    private static boolean judge(ServerPlayer player, float marker, float zoneStart, float zoneWidth) {
        // If the current marker is inside the zone, bounds included, the click always hits.
        if (marker >= zoneStart && marker <= zoneStart + zoneWidth) return true;
        float[] history = HISTORY.get(player.getUUID());
        if (history == null) return false;
        // Only the newest lags samples are checked; for example, a ping of 100 ms gives 2 + 200/50
        // = 6 samples. Slots not yet filled since the array was created hold 0f.
        int lags = latencyTicks(player);
        for (int i = 0; i < Math.min(lags, history.length); i++) {
            float old = history[i];
            if (old >= zoneStart && old <= zoneStart + zoneWidth) return true;
        }
        return false;
    }

    private static int latencyTicks(ServerPlayer player) {
        // A negative latency is treated as 0.
        int ping = Math.max(0, player.connection.latency());
        // The window is 2 ticks plus twice the ping expressed in 50 ms ticks, clamped to
        // 2..HISTORY_TICKS. For example, 300 ms gives 14, which is clamped to 10.
        return net.minecraft.util.Mth.clamp(2 + (ping * 2) / 50, 2, HISTORY_TICKS);
    }

    private static void pushHistory(ServerPlayer player, float marker) {
        // The array is created lazily on the first push. It is shifted right in place, dropping
        // the oldest sample, and the newest goes to index 0.
        float[] history = HISTORY.computeIfAbsent(player.getUUID(), id -> new float[HISTORY_TICKS]);
        System.arraycopy(history, 0, history, 1, history.length - 1);
        history[0] = marker;
    }

    private static void rollZone(ServerPlayer player, CompoundTag tag) {
        // Width shrinks by 0.13/goal per lock from 0.20, floored at 0.055; with goal 10, progress
        // 5 gives 0.135. Math.max(1, goal) keeps a goal of zero from dividing by zero.
        float width = Math.max(0.055f, 0.20f - 0.13f / Math.max(1, goal()) * tag.getInt(TAG_PROGRESS));
        // The start is drawn from [0, 1 - width), so the zone always lies inside the 0..1 bar.
        float start = player.getRandom().nextFloat() * (1f - width);
        tag.putFloat(TAG_ZONE, start);
        tag.putFloat(TAG_ZONE_W, width);
    }

    private static double distanceTo(ServerPlayer player, CompoundTag tag, DroneEntity drone) {
        return AdvancedDroneChunkLoader.getBodyPos(player, tag).distanceTo(drone.position());
    }

    @Nullable
    private static DroneEntity resolve(ServerPlayer player, CompoundTag tag) {
        // The observed drone's UUID is stored as a string on the item; a missing key reads as
        // empty and resolves to null.
        String uuidStr = tag.getString("ObservedDrone");
        if (uuidStr == null || uuidStr.isEmpty()) return null;
        DroneEntity drone = JammerBlockEntity.findDroneByUuid(player.serverLevel(), uuidStr);
        // A drone that is found but is dead or removed counts as not found.
        return drone != null && drone.isAlive() && !drone.isRemoved() ? drone : null;
    }

    private static void succeed(ServerPlayer player, ItemStack stack, CompoundTag tag) {
        DroneEntity drone = resolve(player, tag);
        // Tags are cleared before the drone is checked, so the run ends even if the drone is gone
        // by the final lock.
        clearTags(tag);
        StackNbt.set(stack, tag);

        if (drone == null) {
            player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.hack.lost")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The controller is looked up before the link is cut, because cutVictimLink overwrites
        // CONTROLLER with "none".
        Player victim = findController(player.serverLevel(), drone);
        cutVictimLink(player.serverLevel(), drone, victim);

        player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.hack.success")
                .withStyle(ChatFormatting.GREEN), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.LINK.get(), SoundSource.PLAYERS, 0.9f, 1.0f);

        if (victim instanceof ServerPlayer sp) {
            // The victim gets the notice both in chat (overlay false) and on the action bar
            // (overlay true).
            sp.displayClientMessage(Component.translatable("tips.sbw_ew_addon.hack.victim")
                    .withStyle(ChatFormatting.RED), false);
            sp.displayClientMessage(Component.translatable("tips.sbw_ew_addon.hack.victim")
                    .withStyle(ChatFormatting.RED), true);
            sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(), ModSounds.SIGNAL_LOST.get(),
                    SoundSource.PLAYERS, 1.0f, 0.8f);
        }
        // Observation ends after a successful hack.
        DroneInterceptorItem.stopObserving(player, stack, null);
    }

    @Nullable
    private static Player findController(net.minecraft.server.level.ServerLevel level, DroneEntity drone) {
        try {
            String id = drone.getEntityData().get(DroneEntity.CONTROLLER);
            // "none" and "undefined" are treated as no controller; the same "none" is what
            // cutVictimLink writes.
            if (id == null || id.isEmpty() || "none".equals(id) || "undefined".equals(id)) return null;
            // A malformed id makes UUID.fromString throw, and the catch turns that into null. A
            // controller who is not in this level also yields null.
            return level.getPlayerByUUID(java.util.UUID.fromString(id));
        } catch (Throwable t) {
            return null;
        }
    }

    private static void cutVictimLink(net.minecraft.server.level.ServerLevel level, DroneEntity drone, @Nullable Player victim) {
        String droneId = drone.getStringUUID();

        if (victim != null) {
            // Only the main inventory and the offhand are scanned; each matching monitor is
            // unlinked.
            for (ItemStack s : victim.getInventory().items) {
                unlinkMonitor(victim, s, droneId);
            }
            unlinkMonitor(victim, victim.getOffhandItem(), droneId);
        }

        // All six movement inputs are released so the drone stops acting on held controls.
        drone.setLeftInputDown(false);
        drone.setRightInputDown(false);
        drone.setForwardInputDown(false);
        drone.setBackInputDown(false);
        drone.setUpInputDown(false);
        drone.setDownInputDown(false);

        // Soft-landing spin starts from the current power, clamped to 0.12-0.2
        float entry = Math.max(0.12f, Math.min(0.20f, drone.getPower() > 0.05f ? drone.getPower() : 0.16f));

        // The entry spin is the drone's power when above 0.05, otherwise 0.16, clamped to
        // 0.12..0.20. For example, power 0.5 gives 0.20 and power 0.03 gives 0.16.
        drone.getPersistentData().putBoolean("SoftLanding", true);
        drone.getPersistentData().putFloat("SoftLandSpin", entry);

        // Clearing CONTROLLER and LINKED detaches the drone from its controller.
        drone.getEntityData().set(DroneEntity.CONTROLLER, "none");
        drone.getEntityData().set(DroneEntity.LINKED, false);
        // An AdvancedDroneEntity also receives the spin through its own setter.
        if (drone instanceof AdvancedDroneEntity adv) {
            adv.setSoftLandSpin(entry);
        }

        level.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                ModSounds.UNLINK.get(), SoundSource.BLOCKS, 1.0f, 0.85f);
    }

    private static void unlinkMonitor(Player victim, ItemStack stack, String droneId) {
        // Ignores empty stacks, non-monitor items and monitors linked to a different drone.
        if (stack.isEmpty() || !SbwEwAddon.isMonitorItem(stack)) return;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        if (!droneId.equals(tag.getString("LinkedDrone"))) return;
        // Using is switched off before disLinkTag, and the tag is saved before the FPV park ends.
        tag.putBoolean("Using", false);
        MonitorLink.disLinkTag(tag, victim);
        StackNbt.set(stack, tag);
        if (victim instanceof ServerPlayer sp) {
            AdvancedDroneChunkLoader.endFpvPark(sp, tag);
            // If the victim is viewing through another entity, the camera is returned to the
            // player.
            if (sp.getCamera() != sp) sp.setCamera(sp);
        }
    }
}

/*
 * Tracks radio direction finding entirely in an item stack's NBT, with each method reading the tag
 * through StackNbt, changing it and writing it back. Each server tick, tick() picks the strongest
 * other player transmitting near the stack's frequency. It updates the hold, lock and quality
 * counters and stores a noisy bearing whose error shrinks as the lock builds. markFix() saves a
 * first leg (position plus bearing); a second call crosses the two bearing lines to solve the
 * transmitter's XZ position and drops the leg. clearFix() wipes both the leg and any solution.
 */
package com.example.sbw_ew_addon;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class DirectionFinder {
    private DirectionFinder() {}

    private static final float MIN_QUALITY = 0.06f;
    public static final int CONTACT_HOLD_TICKS = 60;
    public static final int LOCK_TICKS = 100;
    private static final double MAX_ERROR_DEG = 42.0;

    public static final String TAG_FREQ = "DfFreq";
    public static final String TAG_BEARING = "DfBearing";
    public static final String TAG_QUALITY = "DfQuality";
    public static final String TAG_LOCK = "DfLock";
    public static final String TAG_HOLD = "DfHold";
    public static final String TAG_NAME = "DfName";
    public static final String TAG_FIX_X = "DfFixX";
    public static final String TAG_FIX_Z = "DfFixZ";
    public static final String TAG_FIX_BEARING = "DfFixBearing";
    public static final String TAG_SOLVED_X = "DfSolvedX";
    public static final String TAG_SOLVED_Z = "DfSolvedZ";

    public static int frequency(ItemStack stack) {
        CompoundTag t = StackNbt.get(stack);
        // An untuned stack reads as 100, and stored values are clamped again on every read.
        return t.contains(TAG_FREQ) ? RadioModes.clampFreq(t.getInt(TAG_FREQ)) : 100;
    }

    public static void setFrequency(ItemStack stack, int freq) {
        CompoundTag t = StackNbt.getOrCreate(stack);
        t.putInt(TAG_FREQ, RadioModes.clampFreq(freq));
        StackNbt.set(stack, t);
    }

    public static void tick(ServerPlayer player, ItemStack stack) {
        // Stacks that are empty or not a direction finder are left untouched.
        if (stack.isEmpty() || !(stack.getItem() instanceof DirectionFinderItem)) return;
        CompoundTag t = StackNbt.getOrCreate(stack);
        ServerLevel level = player.serverLevel();
        int freq = frequency(stack);
        Transmitter best = findTransmitter(level, player, freq);
        // With no contact, the hold counter counts down first, so short dropouts keep the last
        // bearing. Each contact resets it to 60. After that, lock decays by 2 per tick, twice as
        // fast as it builds. Quality and name are cleared once lock reaches 0.
        if (best == null) {
            int hold = t.getInt(TAG_HOLD);
            if (hold > 0) {
                t.putInt(TAG_HOLD, hold - 1);
            } else {
                int lock = Math.max(0, t.getInt(TAG_LOCK) - 2);
                t.putInt(TAG_LOCK, lock);
                if (lock <= 0) {
                    t.putFloat(TAG_QUALITY, 0f);
                    t.remove(TAG_NAME);
                }
            }
            StackNbt.set(stack, t);
            return;
        }
        t.putInt(TAG_HOLD, CONTACT_HOLD_TICKS);
        // Lock grows by 1 per tick of contact, capped at 100, so a full lock takes 100 consecutive
        // ticks.
        int lock = Math.min(LOCK_TICKS, t.getInt(TAG_LOCK) + 1);
        t.putInt(TAG_LOCK, lock);
        t.putFloat(TAG_QUALITY, best.quality);
        t.putString(TAG_NAME, best.name);
        Vec3 to = best.pos.subtract(player.position());
        // Bearing convention: 0° points toward +Z and 90° toward -X. For example, a target at
        // offset (-1, 0) gives atan2(1, 0) = 90°.
        double trueBearing = Math.toDegrees(Math.atan2(-to.x, to.z));
        double lockFactor = 1.0 - (lock / (double) LOCK_TICKS);
        // Error in degrees shrinks with lock and quality. At lock 0 and quality 0.2: 42 × 1 × 1.0
        // = 42°. At lock 50 and quality 0.7: 42 × 0.5 × 0.5 = 10.5°. At full lock it is 0.
        double error = MAX_ERROR_DEG * lockFactor * (1.2 - best.quality);
        // Deterministic per-player jitter in [0, 1) that changes once per second
        long seed = player.getUUID().getLeastSignificantBits()
                ^ (level.getGameTime() / 20L);
        // Shifting right by 11 keeps the top 53 bits, and dividing by 2^53 maps them into [0, 1).
        double wobble = ((seed * 2685821657736338717L) >>> 11) / 9007199254740992.0;
        // The offset lies in [-error, +error), centred on the true bearing.
        double bearing = trueBearing + (wobble - 0.5) * 2.0 * error;
        // The stored bearing is wrapped into [-180, 180).
        t.putFloat(TAG_BEARING, (float) wrapDegrees(bearing));
        StackNbt.set(stack, t);
    }

    public static void markFix(ServerPlayer player, ItemStack stack) {
        CompoundTag t = StackNbt.getOrCreate(stack);
        // Below the minimum quality, nothing is recorded or solved.
        if (t.getFloat(TAG_QUALITY) < MIN_QUALITY) {
            return;
        }
        // A stored first-leg X marks this call as the second leg.
        if (t.contains(TAG_FIX_X)) {
            double x1 = t.getDouble(TAG_FIX_X);
            double z1 = t.getDouble(TAG_FIX_Z);
            double b1 = t.getFloat(TAG_FIX_BEARING);
            double x2 = player.getX();
            double z2 = player.getZ();
            double b2 = t.getFloat(TAG_BEARING);
            Vec3 fix = intersect(x1, z1, b1, x2, z2, b2);
            // The leg is dropped even when the lines do not cross, so the next call starts a fresh
            // first leg.
            t.remove(TAG_FIX_X);
            t.remove(TAG_FIX_Z);
            t.remove(TAG_FIX_BEARING);
            if (fix != null) {
                t.putDouble(TAG_SOLVED_X, fix.x);
                t.putDouble(TAG_SOLVED_Z, fix.z);
            }
            StackNbt.set(stack, t);
            return;
        }
        t.putDouble(TAG_FIX_X, player.getX());
        t.putDouble(TAG_FIX_Z, player.getZ());
        // The first leg uses the bearing last written by tick() and discards any earlier solution.
        t.putFloat(TAG_FIX_BEARING, t.getFloat(TAG_BEARING));
        t.remove(TAG_SOLVED_X);
        t.remove(TAG_SOLVED_Z);
        StackNbt.set(stack, t);
    }

    public static void clearFix(ItemStack stack) {
        CompoundTag t = StackNbt.getOrCreate(stack);
        t.remove(TAG_FIX_X);
        t.remove(TAG_FIX_Z);
        t.remove(TAG_FIX_BEARING);
        t.remove(TAG_SOLVED_X);
        t.remove(TAG_SOLVED_Z);
        StackNbt.set(stack, t);
    }

    // Intersects two bearing rays on the XZ plane; null when they are nearly parallel
    @Nullable
    private static Vec3 intersect(double x1, double z1, double b1,
                                  double x2, double z2, double b2) {
        // Direction vectors follow tick()'s convention: bearing 0 gives (0, 1) and 90 gives (-1,
        // 0).
        double dx1 = -Math.sin(Math.toRadians(b1));
        double dz1 = Math.cos(Math.toRadians(b1));
        double dx2 = -Math.sin(Math.toRadians(b2));
        double dz2 = Math.cos(Math.toRadians(b2));
        // det is the sine of the angle between the two directions. Below 0.02 the lines are within
        // about 1.1° of parallel or antiparallel.
        double det = dx1 * dz2 - dz1 * dx2;
        if (Math.abs(det) < 0.02) return null;
        // Cramer's rule gives t, the number of unit steps from (x1, z1) along the first direction
        // to the crossing point.
        double t = ((x2 - x1) * dz2 - (z2 - z1) * dx2) / det;
        return new Vec3(x1 + dx1 * t, 0, z1 + dz1 * t);
    }

    private static double wrapDegrees(double deg) {
        // Java's % keeps the sign of the dividend, so the two checks finish the wrap. For example,
        // 190 becomes -170 and -200 becomes 160.
        deg %= 360.0;
        if (deg >= 180.0) deg -= 360.0;
        if (deg < -180.0) deg += 360.0;
        return deg;
    }

    private record Transmitter(UUID id, String name, Vec3 pos, float quality) {}

    @Nullable
    private static Transmitter findTransmitter(ServerLevel level, ServerPlayer listener, int freq) {
        Transmitter best = null;
        for (ServerPlayer other : level.players()) {
            if (other.getUUID().equals(listener.getUUID())) continue;
            // Only players the tracker reports as transmitting at the current game time are
            // considered.
            if (!RadioTxTracker.isTransmitting(other.getUUID(), level.getGameTime())) continue;
            RadioLink.Source tx = RadioLink.findTransmitSource(other);
            if (tx == null) continue;
            // The transmitter must be within MAX_DETUNE of the listener's frequency.
            if (Math.abs(tx.frequency - freq) > RadioModes.MAX_DETUNE) continue;
            // The listener is modelled as a receiver on its own frequency, using the transmitter's
            // mode.
            RadioLink.Source rx = new RadioLink.Source(listener, freq, 100, tx.mode);
            float quality = RadioLink.evaluateLink(level, tx, rx);
            if (quality < MIN_QUALITY) continue;
            // A strict comparison means ties keep the earlier player in level.players() order.
            if (best == null || quality > best.quality) {
                best = new Transmitter(other.getUUID(), other.getGameProfile().getName(), other.position(), quality);
            }
        }
        return best;
    }
}

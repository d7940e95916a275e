/*
 * Holds the radio's frequency and volume bounds, the three mode indices (0 to 2) with their range
 * and per-tick energy cost, and readers for settings stored in item NBT. Each reader clamps what
 * it finds and uses the defaults frequency 100, volume 100 and mode 1 when the key is absent.
 */
package com.example.sbw_ew_addon;

import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Radio constants and helpers for reading radio settings from item NBT.
 */
public final class RadioModes {
    private RadioModes() {}

    /** Frequency band (inclusive). */
    public static final int FREQ_MIN = 1;
    public static final int FREQ_MAX = 1000;

    /** Volume percent (0..100). */
    public static final int VOL_MIN = 0;
    public static final int VOL_MAX = 100;

    public static final int MAX_DETUNE = 10;

    public static final double BLOCK_TX_RANGE = 5.0;

    /** @deprecated use {@link #BLOCK_TX_RANGE}. */
    @Deprecated
    public static final double BLOCK_USE_RANGE = BLOCK_TX_RANGE;

    public static int clampMode(int mode) {
        return Mth.clamp(mode, 0, 2);
    }

    public static int clampFreq(int freq) {
        return Mth.clamp(freq, FREQ_MIN, FREQ_MAX);
    }

    public static int clampVolume(int vol) {
        return Mth.clamp(vol, VOL_MIN, VOL_MAX);
    }

    /** Range for the given mode. */
    public static double range(int mode) {
        // Modes are clamped first, so 5 maps to 3400 and -1 maps to 500; mode 1 uses the default
        // branch.
        return switch (clampMode(mode)) {
            case 0 -> 500.0;
            case 2 -> 3400.0;
            default -> 1500.0;
        };
    }

    /** Energy cost per tick for the given mode. */
    public static int energyCostPerTick(int mode) {
        // Out-of-range modes are clamped the same way as in range.
        return switch (clampMode(mode)) {
            case 0 -> 1;
            case 2 -> 8;
            default -> 3;
        };
    }

    public static int readMode(ItemStack stack) {
        return clampMode(StackNbt.get(stack).contains("Mode") ? StackNbt.get(stack).getInt("Mode") : 1);
    }

    public static int readFreq(ItemStack stack) {
        if (StackNbt.get(stack).contains("Frequency")) {
            Tag t = StackNbt.get(stack).get("Frequency");
            // Only a numeric tag is accepted; any other tag type under "Frequency" falls back to
            // 100. Stored values are clamped, so 5000 reads as 1000.
            if (t instanceof NumericTag num) return clampFreq(num.getAsInt());
        }
        return 100;
    }

    public static int readVolume(ItemStack stack) {
        return clampVolume(StackNbt.get(stack).contains("Volume") ? StackNbt.get(stack).getInt("Volume") : 100);
    }

    public static boolean isActive(ItemStack stack) {
        // A missing "Active" key reads as false.
        return StackNbt.get(stack).getBoolean("Active");
    }
}

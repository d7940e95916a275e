package com.example.sbw_ew_addon;

import net.minecraft.util.Mth;

/**
 * The advanced monitor's per-mode numbers: 0 eco, 1 normal (the default), 2 max. Higher modes reach
 * farther and cost more. Inside {@link #lightInterference} the link is clean; from there the signal
 * falls from 5 bars to 0 at {@link #disconnectRange}, where the link is cut.
 */
public final class AdvancedMonitorSignals {
    private AdvancedMonitorSignals() {}

    /** Share of the noisy band (light to cut) where state 2 and state 3 start. */
    private static final double MODERATE_AT = 0.5;
    private static final double CRITICAL_AT = 0.85;

    /**
     * Modes are 0 to 2, and out-of-range values snap to the nearest end, as in RadioModes.
     */
    public static int clampMode(int mode) {
        return Mth.clamp(mode, 0, 2);
    }

    /** Energy cost per tick for the given mode. */
    public static int energyCostPerTick(int mode) {
        return switch (clampMode(mode)) {
            case 0 -> 1;
            case 2 -> 6;
            default -> 2;
        };
    }

    /** Distance from the pilot body where static starts. */
    public static double lightInterference(int mode) {
        return switch (clampMode(mode)) {
            case 0 -> 160.0;
            case 2 -> 640.0;
            default -> 320.0;
        };
    }

    /** Distance at or beyond which the link is cut. Always past lightInterference. */
    public static double disconnectRange(int mode) {
        return switch (clampMode(mode)) {
            case 0 -> 320.0;
            case 2 -> 1280.0;
            default -> 640.0;
        };
    }

    /**
     * Scales the jammer radii a drone linked through this monitor feels: a stronger mode shrinks
     * them, eco widens them.
     */
    public static double rebRadiusFactor(int mode) {
        return switch (clampMode(mode)) {
            case 0 -> 1.25;
            case 2 -> 0.75;
            default -> 1.0;
        };
    }

    /**
     * Where dist lies in the noisy band: 0 at lightInterference or closer, 1 at disconnectRange or
     * beyond.
     */
    private static double bandProgress(double dist, int mode) {
        double light = lightInterference(mode);
        double cut = disconnectRange(mode);
        return Mth.clamp((dist - light) / (cut - light), 0.0, 1.0);
    }

    /** 5 bars inside lightInterference, one fewer per fifth of the band, 0 at the cut. */
    public static int signalBars(double dist, int mode) {
        if (dist >= disconnectRange(mode)) return 0;
        double t = bandProgress(dist, mode);
        return Mth.clamp(5 - (int) (t * 5.0), 0, 5);
    }

    /** 0 clean, 1 light, 2 moderate, 3 critical (and cut), like the jammer states. */
    public static int distSignalState(double dist, int mode) {
        if (dist >= disconnectRange(mode)) return 3;
        if (dist <= lightInterference(mode)) return 0;
        double t = bandProgress(dist, mode);
        if (t < MODERATE_AT) return 1;
        if (t < CRITICAL_AT) return 2;
        return 3;
    }

    /**
     * Static from distance, 0 to 1, piecewise like the jammer intensity: up to 0.4 in state 1,
     * 0.4 to 0.9 in state 2, 0.9 to 1 in state 3.
     */
    public static float distStaticIntensity(double dist, int mode) {
        if (dist <= lightInterference(mode)) return 0.0f;
        if (dist >= disconnectRange(mode)) return 1.0f;
        double t = bandProgress(dist, mode);
        double v;
        if (t < MODERATE_AT) {
            v = t / MODERATE_AT * 0.4;
        } else if (t < CRITICAL_AT) {
            v = 0.4 + (t - MODERATE_AT) / (CRITICAL_AT - MODERATE_AT) * 0.5;
        } else {
            v = 0.9 + (t - CRITICAL_AT) / (1.0 - CRITICAL_AT) * 0.1;
        }
        return (float) Mth.clamp(v, 0.0, 1.0);
    }

    /** Distance text colour (ARGB): green when clean, yellow, orange, then red near the cut. */
    public static int distanceHudColor(double dist, int mode) {
        return switch (distSignalState(dist, mode)) {
            case 0 -> 0xFF4CAF50;
            case 1 -> 0xFFFFEB3B;
            case 2 -> 0xFFFFB300;
            default -> 0xFFFF4444;
        };
    }

    /** Distance text colour on fibre (ARGB), by the share of cable left, as the spool gauge. */
    public static int fiberDistanceHudColor(double remainRatio) {
        if (remainRatio < 0.2) return 0xFFE53935;
        if (remainRatio < 0.45) return 0xFFFFB300;
        return 0xFF26A69A;
    }
}

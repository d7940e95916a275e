package com.example.sbw_ew_addon;

/**
 * Client-side FPV chunk window: the square of chunks around the drone's chunk that the server keeps
 * sending while the pilot flies. Set from FpvChunkCenterPacket; inactive means no window.
 */
public final class FpvChunkRange {
    private FpvChunkRange() {}

    private static volatile boolean active;
    private static volatile int centerX;
    private static volatile int centerZ;
    private static volatile int radius;

    /** An inactive update clears the window, whatever centre and radius it carries. */
    public static void update(boolean nowActive, int cx, int cz, int r) {
        active = nowActive;
        centerX = nowActive ? cx : 0;
        centerZ = nowActive ? cz : 0;
        radius = nowActive ? Math.max(0, r) : 0;
    }

    public static boolean isActive() {
        return active;
    }

    /** Chebyshev distance in chunks: inside when both |dx| and |dz| are within the radius. */
    public static boolean inFpvRange(int x, int z) {
        if (!active) return false;
        return Math.abs(x - centerX) <= radius && Math.abs(z - centerZ) <= radius;
    }
}

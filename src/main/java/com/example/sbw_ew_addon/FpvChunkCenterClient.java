/*
 * Client-side receiver for the FPV chunk window. It always records the window in FpvChunkRange,
 * and only while the window is active does it also move the client chunk cache's view centre to
 * the given chunk.
 */
package com.example.sbw_ew_addon;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Klientská aplikace FPV chunk okna a středu pohledu. */
@OnlyIn(Dist.CLIENT)
public final class FpvChunkCenterClient {
    private FpvChunkCenterClient() {}

    public static void apply(boolean active, int chunkX, int chunkZ, int radius) {
        FpvChunkRange.update(active, chunkX, chunkZ, radius);
        if (active) {
            FpvClientChunks.applyViewCenter(chunkX, chunkZ);
        }
    }
}

/*
 * Thin client-only wrapper over FpvChunkRange, plus the one call that moves the client chunk
 * cache's view centre.
 */
package com.example.sbw_ew_addon;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Klient — FPV chunk okno pro renderer, deleguje na {@link FpvChunkRange}.
 */
@OnlyIn(Dist.CLIENT)
public final class FpvClientChunks {
    private FpvClientChunks() {}

    public static void update(boolean nowActive, int x, int z, int r) {
        FpvChunkRange.update(nowActive, x, z, r);
    }

    /**
     * Skipped when no level is loaded, so a call that comes before the world exists changes
     * nothing.
     */
    public static void applyViewCenter(int x, int z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            mc.level.getChunkSource().updateViewCenter(x, z);
        }
    }

    public static boolean isActive() {
        return FpvChunkRange.isActive();
    }

    public static boolean inFpvRange(int x, int z) {
        return FpvChunkRange.inFpvRange(x, z);
    }
}

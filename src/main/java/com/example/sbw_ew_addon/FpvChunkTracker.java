package com.example.sbw_ew_addon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side chunk anchors per player. While a player has one, ChunkMapMixin measures their chunk
 * section and chunk distances from it instead of from the player's own position.
 */
public final class FpvChunkTracker {
    private FpvChunkTracker() {}

    private static final Map<UUID, Vec3> OVERRIDES = new ConcurrentHashMap<>();

    /** Drops the player's anchor, so chunk tracking follows the player again. */
    public static void clear(UUID player) {
        if (player != null) OVERRIDES.remove(player);
    }

    @Nullable
    public static Vec3 getOverride(UUID player) {
        return player == null ? null : OVERRIDES.get(player);
    }
}

package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side cache of {@link JammerBlockEntity#getClosestJammer} keyed by
 * drone UUID. An entry stays valid for {@code jammerCacheTicks} drone ticks.
 *
 * Disabled paths:
 *  - {@code serverOptimizations = false} → falls through to the original
 *    {@code getClosestJammer} per call.
 *  - {@code null} drone or client side → direct lookup, no caching.
 */
public final class JammerScanCache {
    private JammerScanCache() {
    }

    private static final Map<UUID, Cached> CACHE = new ConcurrentHashMap<>();

    private record Cached(long untilTick, JammerBlockEntity.JammerInfo info) {
    }

    /** A {@code null} drone passes through to the underlying lookup. */
    public static JammerBlockEntity.JammerInfo get(DroneEntity drone) {
        if (drone == null || drone.level().isClientSide
                || !ModConfigs.COMMON.serverOptimizations.get()) {
            return JammerBlockEntity.getClosestJammer(drone);
        }
        // An entry serves through tick now + ttl inclusive. With ttl 20 stored at tick 100,
        // lookups reuse it until tick 120. Time is the drone's own tickCount.
        int ttl = ModConfigs.COMMON.jammerCacheTicks.get();
        long now = drone.tickCount;
        Cached hit = CACHE.get(drone.getUUID());
        if (hit != null && now <= hit.untilTick() && now >= hit.untilTick() - ttl) {
            return hit.info();
        }
        JammerBlockEntity.JammerInfo info = JammerBlockEntity.getClosestJammer(drone);
        // Entries are only overwritten here or dropped by invalidate and clear; expired ones stay
        // in the map.
        CACHE.put(drone.getUUID(), new Cached(now + ttl, info));
        return info;
    }

    /** Drops the cached entry of one drone so its next lookup re-scans. */
    public static void invalidate(UUID droneId) {
        if (droneId != null) {
            CACHE.remove(droneId);
        }
    }

    /** Removes all cached entries. */
    public static void clear() {
        CACHE.clear();
    }
}

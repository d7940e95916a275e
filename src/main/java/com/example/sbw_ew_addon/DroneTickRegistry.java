/*
 * Keeps a set of server-side DroneEntity instances per level, filled from entity join events and
 * emptied from leave events on the game event bus. dronesIn hands callers the live set for that
 * level, or an empty set when the level has none. The sets are concurrent key sets, so they can be
 * read while the event handlers add or remove entries.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Tracks the server-side drones currently present in each level.
 */
@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME)
public final class DroneTickRegistry {

    /**
     * Keyed by Level instance; a level's entry is dropped once its set becomes empty.
     */
    private static final Map<Level, Set<DroneEntity>> BY_LEVEL = new ConcurrentHashMap<>();

    private DroneTickRegistry() {}

    public static Set<DroneEntity> dronesIn(Level level) {
        Set<DroneEntity> set = BY_LEVEL.get(level);
        // Returns the live backing set, not a copy, so later joins and leaves show up in it.
        return set != null ? set : Collections.emptySet();
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // Client-side levels are skipped, so only server drones are tracked.
        if (!(entity instanceof DroneEntity drone) || event.getLevel().isClientSide) return;
        BY_LEVEL.computeIfAbsent(event.getLevel(), l -> ConcurrentHashMap.newKeySet()).add(drone);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof DroneEntity drone) || event.getLevel().isClientSide) return;
        Set<DroneEntity> set = BY_LEVEL.get(event.getLevel());
        if (set == null) return;
        set.remove(drone);
        // The two-argument remove drops the entry only while the map still holds this exact set.
        if (set.isEmpty()) BY_LEVEL.remove(event.getLevel(), set);
    }
}

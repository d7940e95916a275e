/*
 * Keeps the set of marked entity ids and sends changes to clients. On the server, sync records the
 * value locally and sends a packet to every player tracking the entity and to the entity itself,
 * and players who start tracking a marked entity later get a catch-up packet. On the client, the
 * packet handler and the effect renderer read and clear the same set by id.
 */
package com.example.sbw_ew_addon;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME)
public final class DestructiveRocketFxTracker {

    /**
     * Concurrent set, since it is reached from packet handlers, ticks and rendering.
     */
    private static final Set<Integer> MARKED_IDS = ConcurrentHashMap.newKeySet();

    private DestructiveRocketFxTracker() {
    }

    public static boolean isMarkedId(int entityId) {
        return MARKED_IDS.contains(entityId);
    }

    public static boolean isMarkedClient(Entity entity) {
        return entity != null && MARKED_IDS.contains(entity.getId());
    }

    public static void setLocal(int entityId, boolean marked) {
        if (marked) {
            MARKED_IDS.add(entityId);
        } else {
            MARKED_IDS.remove(entityId);
        }
    }

    public static void clearLocal(int entityId) {
        MARKED_IDS.remove(entityId);
    }

    public static void sync(Entity entity, boolean marked) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        setLocal(entity.getId(), marked);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new DestructiveRocketFxPacket(entity.getId(), marked), new CustomPacketPayload[0]);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only server players get packets, and only for marked entities; the packet always carries
        // true.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Entity tracked = event.getTarget();
        if (DestructiveRocket.isMarked(tracked)) {
            PacketDistributor.sendToPlayer(player, new DestructiveRocketFxPacket(tracked.getId(), true), new CustomPacketPayload[0]);
        }
    }

    /**
     * Defers the sync to the server's task queue and rechecks at run time, so an entity removed or
     * no longer marked by then sends nothing; only true is ever sent this way.
     */
    public static void syncSoon(Entity entity) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        Level level = entity.level();
        if (level instanceof ServerLevel server) {
            server.getServer().execute(() -> {
                if (entity.isAlive() && DestructiveRocket.isMarked(entity)) {
                    sync(entity, true);
                }
            });
        }
    }
}

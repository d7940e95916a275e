/*
 * Keeps two sets of ghost entity ids, one for the server and one for the client, so a server and
 * client running in one process do not share this state. isGhost picks the set from the entity's
 * level side. The server set changes through sync, which updates it, refreshes the player's size
 * and position, then sends the flag to the player and everyone tracking them. Those clients'
 * packet handlers write the client set through setLocal.
 */
package com.example.sbw_ew_addon;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/** FPV/interceptor „ghost“ hráči — id entit zvlášť pro server a klient. */
public final class FpvGhostTracker {
    private static final Set<Integer> SERVER_GHOSTS = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> CLIENT_GHOSTS = ConcurrentHashMap.newKeySet();

    private FpvGhostTracker() {}

    private static Set<Integer> setFor(boolean clientSide) {
        return clientSide ? CLIENT_GHOSTS : SERVER_GHOSTS;
    }

    /**
     * A null entity, or one with no level, counts as not a ghost.
     */
    public static boolean isGhost(Entity entity) {
        if (entity == null || entity.level() == null) return false;
        return setFor(entity.level().isClientSide()).contains(entity.getId());
    }

    public static void setLocal(int entityId, boolean ghost) {
        if (ghost) CLIENT_GHOSTS.add(entityId);
        else CLIENT_GHOSTS.remove(entityId);
    }

    public static void clearLocal(int entityId) {
        CLIENT_GHOSTS.remove(entityId);
    }

    public static void clearClient() {
        CLIENT_GHOSTS.clear();
    }

    public static void forgetServer(int entityId) {
        SERVER_GHOSTS.remove(entityId);
    }

    public static void sync(ServerPlayer player, boolean ghost) {
        if (ghost) SERVER_GHOSTS.add(player.getId());
        else SERVER_GHOSTS.remove(player.getId());
        player.refreshDimensions();
        player.setPos(player.getX(), player.getY(), player.getZ());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new FpvGhostSyncPacket(player.getId(), ghost), new CustomPacketPayload[0]);
    }
}

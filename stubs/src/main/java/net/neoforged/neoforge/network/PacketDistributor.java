// Stand-in for NeoForge: net.neoforged.neoforge.network.PacketDistributor, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends payloads between the host's client and its own server, in-process. A payload to a server
 * player reaches the client handler only when that player is the local player (the host plays
 * one client); to others it is still encoded and decoded, and logged.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player local = localPlayer();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer receiver = local != null && server != null ? server.getPlayerList().getPlayer(local.getUUID()) : null;
        NetworkRegistry.deliver(payload, PacketFlow.SERVERBOUND, receiver);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(p, PacketFlow.SERVERBOUND, receiver);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player local = localPlayer();
        Player receiver = local != null && local.getUUID().equals(player.getUUID()) ? local : null;
        NetworkRegistry.deliver(payload, PacketFlow.CLIENTBOUND, receiver);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(p, PacketFlow.CLIENTBOUND, receiver);
    }

    /** Every player in the entity's level (the host tracks everything in a level), the entity itself included when it is a player. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (Player p : new ArrayList<Player>(entity.level().players())) {
            if (p instanceof ServerPlayer sp) sendToPlayer(sp, payload, payloads);
        }
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<ServerPlayer> players = new ArrayList<>(level.players());
        for (ServerPlayer sp : players) {
            if (sp == excluded) continue;
            if (sp.distanceToSqr(x, y, z) < radius * radius) sendToPlayer(sp, payload, payloads);
        }
    }

    private static Player localPlayer() {
        Minecraft mc = Minecraft.getInstance();
        return mc == null ? null : mc.player;
    }
}

/*
 * Sends RadioVoiceHudPacket updates to players for transmit, receive and idle-link state. Each
 * kind is rate-limited per player by its own last-send map. TX and RX allow one packet per 4 ticks
 * and the link scan one per 8. pulseTx also stamps RadioTxTracker on every call, throttled or not.
 * clear drops a player's throttle entries from all three maps.
 */
package com.example.sbw_ew_addon;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Throttled server-side pulses for TX/RX/link HUD state.
 */
public final class RadioVoiceHud {
    private static final ConcurrentHashMap<UUID, Long> LAST_TX = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> LAST_RX = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> LAST_LINK = new ConcurrentHashMap<>();
    private static final long UPDATE_INTERVAL_TICKS = 4L;
    private static final long LINK_SCAN_INTERVAL_TICKS = 8L;

    private RadioVoiceHud() {
    }

    public static void pulseTx(ServerPlayer player, RadioLink.Source tx) {
        if (player == null || tx == null) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        // The tracker is stamped before the throttle check, so transmission state stays current
        // even on pulses that send no packet.
        RadioTxTracker.markTransmitting(player.getUUID(), now);
        if (!shouldSend(LAST_TX, player.getUUID(), now)) {
            return;
        }
        // TX pulses carry quality 0 with receiving false, which the client uses to leave its
        // quality meter untouched.
        send(player, true, false, 0f, tx, false);
    }

    public static void pulseRx(ServerPlayer player, RadioLink.Source rx, float quality, float rebWhite) {
        if (player == null || rx == null) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        if (!shouldSend(LAST_RX, player.getUUID(), now)) {
            return;
        }
        float effective = RadioLink.radioQuality(quality, rebWhite);
        // Either a low combined quality or strong white noise from REB marks a dropout. For
        // example, effective 0.5 with rebWhite 0.5 is still a dropout.
        boolean dropout = effective < 0.42f || rebWhite > 0.42f;
        send(player, false, true, effective, rx, dropout);
    }

    public static void pulseLink(ServerPlayer player) {
        if (player == null) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        // The longer interval also gates the more expensive source lookup and peer quality scan
        // below.
        if (!shouldSend(LAST_LINK, player.getUUID(), now, LINK_SCAN_INTERVAL_TICKS)) {
            return;
        }
        // With no receive source nothing is sent, and the throttle timestamp has already been
        // consumed.
        RadioLink.Source rx = RadioLink.findReceiveSource(player);
        if (rx == null) {
            return;
        }
        float linkQ = RadioLink.bestPeerLinkQuality(player.serverLevel(), player);
        send(player, false, false, linkQ, rx, false);
    }

    private static boolean shouldSend(ConcurrentHashMap<UUID, Long> map, UUID id, long now) {
        return shouldSend(map, id, now, UPDATE_INTERVAL_TICKS);
    }

    private static boolean shouldSend(ConcurrentHashMap<UUID, Long> map, UUID id, long now, long interval) {
        Long before = map.get(id);
        // Only the time of the last actual send counts towards the interval
        if (before != null && now - before >= 0 && now - before < interval) {
            return false;
        }
        map.put(id, now);
        return true;
    }

    private static void send(
            ServerPlayer player,
            boolean tx,
            boolean rx,
            float quality,
            RadioLink.Source source,
            boolean dropout
    ) {
        PacketDistributor.sendToPlayer(
                player,
                new RadioVoiceHudPacket(tx, rx, quality, source.frequency, source.mode, dropout)
        );
    }

    public static void clear(UUID playerId) {
        if (playerId != null) {
            LAST_TX.remove(playerId);
            LAST_RX.remove(playerId);
            LAST_LINK.remove(playerId);
        }
    }
}

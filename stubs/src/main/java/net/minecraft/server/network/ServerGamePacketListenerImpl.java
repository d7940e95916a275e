// Stand-in for the game (Minecraft): net.minecraft.server.network.ServerGamePacketListenerImpl, a plain replacement written from the mod's calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** A player's connection: it records the packets sent, and teleports move the player. */
public class ServerGamePacketListenerImpl {
    private static final int PACKET_LOG_LIMIT = 512;
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    private int latency;
    private Vec3 lastGoodPosition = Vec3.ZERO;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
        synchronized (sent) {
            if (sent.size() >= PACKET_LOG_LIMIT) sent.remove(0);
            sent.add(packet);
        }
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        resetPosition();
    }

    public void resetPosition() { lastGoodPosition = player.position(); }

    public Vec3 lastGoodPosition() { return lastGoodPosition; }

    public int latency() { return latency; }

    /** The player's ping in ms, as the connection would measure it. */
    public void setLatency(int ms) { latency = ms; }

}

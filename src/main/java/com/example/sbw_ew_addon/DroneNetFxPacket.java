/*
 * Carries a drone net visual effect from server to client: a position, width and height, optional
 * net and drone ids, an active flag, a second position, and struggle and tremor values. encode and
 * decode must keep exactly the same field order. Each nullable UUID is preceded by a presence
 * flag. On receipt, handle queues DroneNetClientFx.spawn on the client's main thread. broadcast
 * sizes the effect from a drone's bounding box and sends it to players tracking that drone.
 * broadcastTremor sends a zero-sized packet with no drone id to players within 72 blocks of a
 * point.
 */
package com.example.sbw_ew_addon;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class DroneNetFxPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DroneNetFxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "drone_net_fx"));

    public static final StreamCodec<FriendlyByteBuf, DroneNetFxPacket> STREAM_CODEC =
            StreamCodec.of(DroneNetFxPacket::encode, DroneNetFxPacket::decode);

    public final double x;
    public final double y;
    public final double z;
    public final double px, py, pz;
    public final float struggle, tremor;
    public final float width;
    public final float height;
    public final UUID netId;   // nullable
    public final UUID droneId; // nullable
    public final boolean active;

    public DroneNetFxPacket(double x, double y, double z, float width, float height, UUID netId, UUID droneId, boolean active, double px, double py, double pz) {
        // Shorter form that sets struggle and tremor to 0.
        this(x, y, z, width, height, netId, droneId, active, px, py, pz, 0f, 0f);
    }
    public DroneNetFxPacket(double x, double y, double z, float width, float height, UUID netId, UUID droneId, boolean active,
                            double px, double py, double pz, float struggle, float tremor) {
        this.x = x; this.y = y; this.z = z; 
        this.px = px; this.py = py; this.pz = pz;
        this.struggle = struggle; this.tremor  = tremor;

        this.width = width;
        this.height = height;
        this.netId = netId;
        this.droneId = droneId;
        this.active = active;
    }

    public static void encode(FriendlyByteBuf buf, DroneNetFxPacket msg) {
        // The wire order (xyz, size, ids, active, p-position, struggle, tremor) differs from the
        // constructor's argument order; decode reads it in this same sequence.
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.writeFloat(msg.width);
        buf.writeFloat(msg.height);

        // A boolean presence flag lets decode tell whether a UUID follows, since null cannot be
        // written as a UUID.
        buf.writeBoolean(msg.netId != null);
        if (msg.netId != null) buf.writeUUID(msg.netId);

        buf.writeBoolean(msg.droneId != null);
        if (msg.droneId != null) buf.writeUUID(msg.droneId);

        buf.writeBoolean(msg.active);

        buf.writeDouble(msg.px);
        buf.writeDouble(msg.py);
        buf.writeDouble(msg.pz);
        buf.writeFloat(msg.struggle);
        buf.writeFloat(msg.tremor);
    }

    public static DroneNetFxPacket decode(FriendlyByteBuf buf) {
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float w = buf.readFloat();
        float h = buf.readFloat();

        UUID netId = buf.readBoolean() ? buf.readUUID() : null;
        UUID droneId = buf.readBoolean() ? buf.readUUID() : null;
        boolean active = buf.readBoolean();

        double px = buf.readDouble();
        double py = buf.readDouble();
        double pz = buf.readDouble();
        float   struggle = buf.readFloat();
        float   tremor   = buf.readFloat();

        return new DroneNetFxPacket(x, y, z, w, h, netId, droneId, active, px, py, pz, struggle, tremor);
    }


    public static void handle(DroneNetFxPacket msg, IPayloadContext context) {
        // Deferring the spawn runs the client effect code on the main thread instead of the
        // network thread.
        context.enqueueWork(() -> DroneNetClientFx.spawn(msg));
    }

    public static void broadcast(ServerLevel level, Entity drone, UUID netId, boolean active) { broadcast(level, drone, netId, active, 0f, 0f); }

    public static void broadcast(ServerLevel level, Entity drone, UUID netId, boolean active, float struggle, float tremor) {
        // A null drone sends nothing.
        if (drone == null) return;
        Vec3 p = drone.position();
        // Example: a drone 2.0 high and 0.5 wide gives an effect at y + 0.7 that is max(0.35,
        // 0.575) = 0.575 wide and max(0.30, 2.1) = 2.1 high. A 0.2-wide drone would be clamped up
        // to 0.35.
        DroneNetFxPacket pkt = new DroneNetFxPacket(
                p.x, p.y + drone.getBbHeight() * 0.35, p.z,
                Math.max(0.35f, drone.getBbWidth() * 1.15f),
                Math.max(0.30f, drone.getBbHeight() * 1.05f),
                netId, drone.getUUID(), active, p.x, p.y, p.z, struggle, tremor);
        // Goes to every player tracking the drone, and to the drone itself if it is a player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(drone, pkt);
    }

    public static void broadcastTremor(ServerLevel level, UUID netId, Vec3 at, float tremor) {
        if (level == null || netId == null) return;
        // Width and height are 0 and the drone id is null, so only the net id, position and tremor
        // carry information.
        DroneNetFxPacket pkt = new DroneNetFxPacket(at.x, at.y, at.z, 0f, 0f,
                netId, null, true, at.x, at.y, at.z, 0f, tremor);
        // A null excluded player means no nearby player is skipped.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 72.0, pkt);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

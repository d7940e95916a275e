/*
 * Carries one anti-drone net sheet from server to clients, either as an add/update or as a removal
 * keyed by the net's UUID. The server helpers build packets from DroneNetLink records held in
 * DroneNetSavedData. New or resent links go to players within 256 blocks, removals go to every
 * player in the level, and sendAllTo pushes all nets to one player. The codec writes the fields in
 * a fixed order and the buffer constructor reads them back in that same order. On the client the
 * handler queues DroneNetClientFx.applySync, which can rebuild a link through toClientLink.
 */
package com.example.sbw_ew_addon;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client sync for deployed anti-drone net sheets.
 */
public class DroneNetSyncPacket implements CustomPacketPayload {

    /**
     * Returned by type() to identify this payload on the wire.
     */
    public static final CustomPacketPayload.Type<DroneNetSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "drone_net_sync"));

    /**
     * Delegates to encode and decode, so any new field must be written in encode and read in the
     * buffer constructor at the same position.
     */
    public static final StreamCodec<FriendlyByteBuf, DroneNetSyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> DroneNetSyncPacket.encode(buf, pkt),
                    (buf) -> DroneNetSyncPacket.decode(buf));

    public final UUID id;
    /** True = add/update, false = remove. */
    public final boolean active;

    /**
     * Sheet endpoints a and b, then the width direction, which toClientLink normalizes again.
     */
    public final double ax, ay, az;
    public final double bx, by, bz;
    public final double wx, wy, wz;
    public final double halfW;
    public final double supportY;
    /**
     * Directions are stored as their 3D data values, narrowed to a byte.
     */
    public final byte faceA, faceB;

    /**
     * A null link is used for removals and gets placeholder geometry: zero endpoints, width
     * direction (1,0,0), halfW 1, supportY negative infinity and both faces UP.
     */
    public DroneNetSyncPacket(UUID id, boolean active, DroneNetLink link) {
        this.id = id;
        this.active = active;
        if (link != null) {
            this.ax = link.a.x; this.ay = link.a.y; this.az = link.a.z;
            this.bx = link.b.x; this.by = link.b.y; this.bz = link.b.z;
            this.wx = link.widthDir.x; this.wy = link.widthDir.y; this.wz = link.widthDir.z;
            this.halfW = link.halfWidth;
            this.supportY = link.supportY;
            this.faceA = (byte) link.faceA.get3DDataValue();
            this.faceB = (byte) link.faceB.get3DDataValue();
        } else {
            this.ax = this.ay = this.az = this.bx = this.by = this.bz = 0;
            this.wx = 1; this.wy = 0; this.wz = 0; this.halfW = 1;
            this.supportY = Double.NEGATIVE_INFINITY;
            this.faceA = (byte) Direction.UP.get3DDataValue();
            this.faceB = (byte) Direction.UP.get3DDataValue();
        }
    }

    /**
     * Reads a UUID, a boolean, eleven doubles (3 for a, 3 for b, 3 for width, halfW, supportY) and
     * two bytes, matching encode.
     */
    public DroneNetSyncPacket(FriendlyByteBuf buf) {
        this.id = buf.readUUID();
        this.active = buf.readBoolean();
        this.ax = buf.readDouble(); this.ay = buf.readDouble(); this.az = buf.readDouble();
        this.bx = buf.readDouble(); this.by = buf.readDouble(); this.bz = buf.readDouble();
        this.wx = buf.readDouble(); this.wy = buf.readDouble(); this.wz = buf.readDouble();
        this.halfW = buf.readDouble();
        this.supportY = buf.readDouble();
        this.faceA = buf.readByte();
        this.faceB = buf.readByte();
    }

    public static void encode(FriendlyByteBuf buf, DroneNetSyncPacket pkt) {
        buf.writeUUID(pkt.id);
        buf.writeBoolean(pkt.active);
        buf.writeDouble(pkt.ax); buf.writeDouble(pkt.ay); buf.writeDouble(pkt.az);
        buf.writeDouble(pkt.bx); buf.writeDouble(pkt.by); buf.writeDouble(pkt.bz);
        buf.writeDouble(pkt.wx); buf.writeDouble(pkt.wy); buf.writeDouble(pkt.wz);
        buf.writeDouble(pkt.halfW);
        buf.writeDouble(pkt.supportY);
        buf.writeByte(pkt.faceA);
        buf.writeByte(pkt.faceB);
    }

    public static DroneNetSyncPacket decode(FriendlyByteBuf buf) {
        return new DroneNetSyncPacket(buf);
    }

    public static void handle(DroneNetSyncPacket pkt, IPayloadContext context) {
        // enqueueWork runs applySync on the main game thread rather than on the network thread.
        context.enqueueWork(() -> {
            DroneNetClientFx.applySync(pkt);
        });
    }

    /* ===== Broadcast helpers (server → client) ===== */

    public static void broadcastLink(ServerLevel level, DroneNetLink link) {
        // The packet id is link.id, so resending the same link updates the client's existing entry
        // instead of adding a second one.
        DroneNetSyncPacket pkt = new DroneNetSyncPacket(link.id, true, link);
        sendNear(level, link, pkt);
    }

    public static void broadcastRemove(ServerLevel level, UUID id) {
        // Removals ignore distance and go to every player in the level, so any client that got the
        // net is told to drop it.
        DroneNetSyncPacket pkt = new DroneNetSyncPacket(id, false, null);
        for (ServerPlayer sp : level.players()) {
            PacketDistributor.sendToPlayer(sp, pkt);
        }
    }

    /** Sync every existing net to a single player. */
    public static void sendAllTo(ServerPlayer player, ServerLevel level) {
        DroneNetSavedData data = DroneNetSavedData.get(level);
        for (DroneNetLink link : data.all()) {
            PacketDistributor.sendToPlayer(player, new DroneNetSyncPacket(link.id, true, link));
        }
    }

    /** Send to players within 256 blocks of the net's midpoint or either end. */
    private static void sendNear(ServerLevel level, DroneNetLink link, DroneNetSyncPacket pkt) {
        // Squared distances avoid a square root: 256² = 65536. A player 300 blocks from the
        // midpoint but 200 from end a still qualifies, since 200² = 40000 ≤ 65536.
        final double maxDistSq = 256.0 * 256.0;
        Vec3 mid = link.a.add(link.b).scale(0.5);
        for (ServerPlayer sp : level.players()) {
            if (sp.position().distanceToSqr(mid) <= maxDistSq
                    || sp.position().distanceToSqr(link.a) <= maxDistSq
                    || sp.position().distanceToSqr(link.b) <= maxDistSq) {
                PacketDistributor.sendToPlayer(sp, pkt);
            }
        }
    }

    /** Broadcast all currently-active nets to nearby players in a level. */
    public static void broadcastAll(ServerLevel level) {
        DroneNetSavedData data = DroneNetSavedData.get(level);
        // Iterates a copy of data.all(), so changes to that collection while packets are sent do
        // not disturb the loop.
        for (DroneNetLink link : new ArrayList<>(data.all())) {
            broadcastLink(level, link);
        }
    }

    /* ===== Decoded helpers used by the client ===== */

    public DroneNetLink toClientLink() {
        // The packet carries no anchor block positions, so both are filled with BlockPos.ZERO on
        // the client.
        return new DroneNetLink(
                this.id,
                new Vec3(ax, ay, az),
                new Vec3(bx, by, bz),
                new Vec3(wx, wy, wz).normalize(),
                halfW,
                BlockPos.ZERO, BlockPos.ZERO,
                Direction.from3DDataValue(faceA),
                Direction.from3DDataValue(faceB),
                supportY);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

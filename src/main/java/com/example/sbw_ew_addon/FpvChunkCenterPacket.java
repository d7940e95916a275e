/*
 * Carries the FPV chunk window from server to client: an active flag, a centre chunk X and Z, and
 * a radius. encode and decode must keep the same field order, the boolean first and then three
 * VarInts. handle moves the work onto the main thread and, only when the payload is received on
 * the client, passes the four values to FpvChunkCenterClient.apply.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → klient: střed a poloměr FPV chunk okna. */
public class FpvChunkCenterPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FpvChunkCenterPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "sbw_ew_addon", "fpv_chunk_center_packet"));

    public static final StreamCodec<FriendlyByteBuf, FpvChunkCenterPacket> STREAM_CODEC =
            StreamCodec.of(FpvChunkCenterPacket::encode, FpvChunkCenterPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private final boolean active;
    private final int chunkX;
    private final int chunkZ;
    private final int radius;

    public FpvChunkCenterPacket(boolean active, int chunkX, int chunkZ, int radius) {
        this.active = active;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.radius = radius;
    }

    /**
     * VarInt encoding accepts negative chunk coordinates but spends its longest form, five bytes,
     * on each of them.
     */
    public static void encode(FriendlyByteBuf buf, FpvChunkCenterPacket msg) {
        buf.writeBoolean(msg.active);
        buf.writeVarInt(msg.chunkX);
        buf.writeVarInt(msg.chunkZ);
        buf.writeVarInt(msg.radius);
    }

    public static FpvChunkCenterPacket decode(FriendlyByteBuf buf) {
        return new FpvChunkCenterPacket(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(FpvChunkCenterPacket msg, IPayloadContext ctx) {
        // enqueueWork defers the update to the main thread, so the client level and chunk cache
        // are not touched from the network thread.
        ctx.enqueueWork(() -> {
            if (ctx.flow().getReceptionSide().isClient()) {
                FpvChunkCenterClient.apply(msg.active, msg.chunkX, msg.chunkZ, msg.radius);
            }
        });
    }
}

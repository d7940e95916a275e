/*
 * Sends one entity's ghost flag to clients, written as the entity id VarInt followed by the
 * boolean and read back in the same order. handle moves the update onto the main thread and, only
 * on the client, hands it to FpvGhostClient.apply. apply records the flag in the local set even
 * when the entity is not loaded.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → tracking clients: ghost stav hráče v FPV/interceptor režimu. */
public class FpvGhostSyncPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FpvGhostSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "sbw_ew_addon", "fpv_ghost_sync_packet"));

    public static final StreamCodec<FriendlyByteBuf, FpvGhostSyncPacket> STREAM_CODEC =
            StreamCodec.of(FpvGhostSyncPacket::encode, FpvGhostSyncPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The numeric id from Entity.getId, which the client resolves with level.getEntity.
     */
    private final int entityId;
    private final boolean ghost;

    public FpvGhostSyncPacket(int entityId, boolean ghost) {
        this.entityId = entityId;
        this.ghost = ghost;
    }

    public static void encode(FriendlyByteBuf buf, FpvGhostSyncPacket msg) {
        buf.writeVarInt(msg.entityId);
        buf.writeBoolean(msg.ghost);
    }

    public static FpvGhostSyncPacket decode(FriendlyByteBuf buf) {
        return new FpvGhostSyncPacket(buf.readVarInt(), buf.readBoolean());
    }

    public static void handle(FpvGhostSyncPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.flow().getReceptionSide().isClient()) {
                FpvGhostClient.apply(msg.entityId, msg.ghost);
            }
        });
    }
}

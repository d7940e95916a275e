/*
 * Network payload telling a client whether an entity id is marked for the rocket effect. The codec
 * writes the id as a VarInt followed by the boolean, and decode reads them back in that same
 * order; handle applies the value to the tracker's set.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class DestructiveRocketFxPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DestructiveRocketFxPacket> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "destructive_rocket_fx_packet"));
    public static final StreamCodec<FriendlyByteBuf, DestructiveRocketFxPacket> STREAM_CODEC = StreamCodec.of((buf, msg) -> DestructiveRocketFxPacket.encode(buf, msg), (buf) -> DestructiveRocketFxPacket.decode(buf));
    public final int entityId;
    public final boolean marked;

    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public DestructiveRocketFxPacket(int entityId, boolean marked) {
        this.entityId = entityId;
        this.marked = marked;
    }

    public static void encode(FriendlyByteBuf buf, DestructiveRocketFxPacket msg) {
        buf.writeVarInt(msg.entityId);
        buf.writeBoolean(msg.marked);
    }

    public static DestructiveRocketFxPacket decode(FriendlyByteBuf buf) {
        return new DestructiveRocketFxPacket(buf.readVarInt(), buf.readBoolean());
    }

    public static void handle(DestructiveRocketFxPacket msg, IPayloadContext ctx) {
        // enqueueWork moves the update from the network thread onto the main game thread.
        ctx.enqueueWork(() -> DestructiveRocketFxTracker.setLocal(msg.entityId, msg.marked));
    }
}

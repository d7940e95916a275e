/*
 * Carries a dial frequency from the direction finder screen to the server, which writes it into
 * the finder the player holds. The codec writes the value as one VarInt, and decode reads it back
 * into a new payload. handle then runs on the game thread, looks up the held finder and stores the
 * frequency, doing nothing when no finder is held.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S — tunes the direction finder the player holds (main hand first, as findHeld picks it).
 */
public class DirectionFinderTunePacket implements CustomPacketPayload {
    public static final Type<DirectionFinderTunePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "direction_finder_tune_packet"));
    public static final StreamCodec<FriendlyByteBuf, DirectionFinderTunePacket> STREAM_CODEC =
            StreamCodec.of(DirectionFinderTunePacket::encode, DirectionFinderTunePacket::decode);

    private final int frequency;

    public DirectionFinderTunePacket(int frequency) {
        this.frequency = frequency;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(FriendlyByteBuf buf, DirectionFinderTunePacket pkt) {
        // The frequency is the payload's only field, so decode must read back exactly this one
        // VarInt.
        buf.writeVarInt(pkt.frequency);
    }

    public static DirectionFinderTunePacket decode(FriendlyByteBuf buf) {
        return new DirectionFinderTunePacket(buf.readVarInt());
    }

    /**
     * Dropped when the player holds no finder; setFrequency clamps the value.
     */
    public static void handle(DirectionFinderTunePacket pkt, IPayloadContext ctx) {
        // enqueueWork moves the inventory lookup and tag write off the network thread onto the
        // game thread.
        ctx.enqueueWork(() -> {
            ItemStack held = DirectionFinderItem.findHeld((ServerPlayer) ctx.player());
            if (!held.isEmpty()) DirectionFinder.setFrequency(held, pkt.frequency);
        });
    }
}

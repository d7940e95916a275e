/*
 * Carries one boolean, the altDown flag, from client to server, and on receipt stores it in the
 * player's persistent data under AltDown. The codec writes and reads that single boolean through
 * encode and decode, which must keep the same order.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class UpdateAltStatePacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<UpdateAltStatePacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "update_alt_state_packet"));
    
    public static final StreamCodec<FriendlyByteBuf, UpdateAltStatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> UpdateAltStatePacket.encode(buf, msg),
            buf -> UpdateAltStatePacket.decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private final boolean altDown;

    public UpdateAltStatePacket(boolean altDown) {
        this.altDown = altDown;
    }

    public static void encode(FriendlyByteBuf buf, UpdateAltStatePacket msg) {
        buf.writeBoolean(msg.altDown);
    }

    public static UpdateAltStatePacket decode(FriendlyByteBuf buf) {
        return new UpdateAltStatePacket(buf.readBoolean());
    }

    public static void handle(UpdateAltStatePacket msg, IPayloadContext ctx) {
        // The write is queued onto the main thread instead of running in the network handler, and
        // a null player skips it.
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player != null) {
                player.getPersistentData().putBoolean("AltDown", msg.altDown);
            }
        });
    }
}

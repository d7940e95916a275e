/*
 * Sends the server's voice backend code to a client, where handle records it through
 * VoiceIntegrationManager.setServerBackend for the warning checks. The code travels as a VarInt,
 * and the sender passes its localBackend, 0 to 3.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class VoiceStatusPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VoiceStatusPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "voice_status"));
    public static final StreamCodec<FriendlyByteBuf, VoiceStatusPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(buf, msg),
            buf -> decode(buf)
    );

    public final int serverBackend;

    public VoiceStatusPacket(int serverBackend) {
        this.serverBackend = serverBackend;
    }

    public static void encode(FriendlyByteBuf buf, VoiceStatusPacket msg) {
        buf.writeVarInt(msg.serverBackend);
    }

    public static VoiceStatusPacket decode(FriendlyByteBuf buf) {
        return new VoiceStatusPacket(buf.readVarInt());
    }

    public static void handle(VoiceStatusPacket msg, IPayloadContext context) {
        // Applied on the main thread through enqueueWork, not directly in the network handler.
        context.enqueueWork(() -> VoiceIntegrationManager.setServerBackend(msg.serverBackend));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Client-to-server payload carrying a container id, a frequency and a volume as three VarInts. On
 * receipt the server applies them to the sender's radio menu. The handler runs on the server
 * thread via enqueueWork. It only acts when the sender's currently open menu has the same
 * container id, is a RadioMenu, and still passes stillValid.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S — applies frequency and volume to the player's open radio menu.
 */
public class RadioTunePacket implements CustomPacketPayload {
    public static final Type<RadioTunePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "radio_tune_packet"));
    public static final StreamCodec<FriendlyByteBuf, RadioTunePacket> STREAM_CODEC =
            StreamCodec.of(RadioTunePacket::encode, RadioTunePacket::decode);

    private final int containerId;
    private final int frequency;
    private final int volume;

    public RadioTunePacket(int containerId, int frequency, int volume) {
        this.containerId = containerId;
        this.frequency = frequency;
        this.volume = volume;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Write order must match the argument order read back in decode: container id, frequency,
     * volume.
     */
    public static void encode(FriendlyByteBuf buf, RadioTunePacket pkt) {
        buf.writeVarInt(pkt.containerId);
        buf.writeVarInt(pkt.frequency);
        buf.writeVarInt(pkt.volume);
    }

    public static RadioTunePacket decode(FriendlyByteBuf buf) {
        return new RadioTunePacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(RadioTunePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) {
                return;
            }
            AbstractContainerMenu menu = player.containerMenu;
            // Comparing the container id rejects packets sent for a menu the player has since
            // closed or replaced.
            if (menu.containerId != pkt.containerId || !(menu instanceof RadioMenu radio)) {
                return;
            }
            if (!radio.stillValid(player)) {
                return;
            }
            // Frequency is set before volume; both come from the packet as sent.
            radio.setFrequency(pkt.frequency);
            radio.setVolume(pkt.volume);
        });
    }
}

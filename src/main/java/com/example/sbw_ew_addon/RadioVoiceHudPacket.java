/*
 * Server-to-client payload carrying transmit/receive flags, link quality, frequency, mode and a
 * dropout flag. ClientState holds the last received values in static fields for the HUD to read.
 * It smooths quality across packets and keeps the transmit and receive flags lit for 12 ticks
 * after each pulse. The HUD must call the time-taking accessors, which clear the flags lazily when
 * their deadlines pass.
 */
package com.example.sbw_ew_addon;

import com.example.sbw_ew_addon.client.SignalBarSmoother;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RadioVoiceHudPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RadioVoiceHudPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "radio_voice_hud_packet"));

    public static final StreamCodec<FriendlyByteBuf, RadioVoiceHudPacket> STREAM_CODEC =
            StreamCodec.of(RadioVoiceHudPacket::encode, RadioVoiceHudPacket::decode);

    private final boolean transmitting;
    private final boolean receiving;
    private final float quality;
    private final int frequency;
    private final int mode;
    private final boolean dropout;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public RadioVoiceHudPacket(boolean transmitting, boolean receiving, float quality, int frequency, int mode, boolean dropout) {
        this.transmitting = transmitting;
        this.receiving = receiving;
        this.quality = quality;
        this.frequency = frequency;
        this.mode = mode;
        this.dropout = dropout;
    }

    /**
     * Field order here must match the constructor argument order read back in decode.
     */
    public static void encode(FriendlyByteBuf buf, RadioVoiceHudPacket msg) {
        buf.writeBoolean(msg.transmitting);
        buf.writeBoolean(msg.receiving);
        buf.writeFloat(msg.quality);
        buf.writeVarInt(msg.frequency);
        buf.writeVarInt(msg.mode);
        buf.writeBoolean(msg.dropout);
    }

    public static RadioVoiceHudPacket decode(FriendlyByteBuf buf) {
        return new RadioVoiceHudPacket(
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readFloat(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean()
        );
    }

    public static void handle(RadioVoiceHudPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientState.apply(msg));
    }

    @OnlyIn(Dist.CLIENT)
    public static final class ClientState {
        public static boolean transmitting;
        public static boolean receiving;
        public static boolean dropout;
        public static float quality;
        public static float smoothedQuality;
        public static int frequency;
        /**
         * −1 marks that no packet has arrived yet.
         */
        public static int mode = -1;
        public static long txUntil;
        public static long rxUntil;

        private static void apply(RadioVoiceHudPacket msg) {
            Minecraft mc = Minecraft.getInstance();
            // Without a loaded level the deadlines are based on tick 0.
            long now = mc.level != null ? mc.level.getGameTime() : 0L;
            frequency = msg.frequency;
            mode = msg.mode;
            // Pure transmit pulses, which have transmitting true and receiving false, skip this
            // block, so they do not drag quality toward their placeholder 0.
            if (msg.receiving || !msg.transmitting) {
                quality = msg.quality;
                // The first positive reading jumps straight to the new value. After that, each
                // packet moves 35% toward it. For example, smoothed 0.4 and new 0.8 give 0.54.
                smoothedQuality = smoothedQuality <= 0f && quality > 0f ? quality : smoothedQuality + (quality - smoothedQuality) * 0.35f;
                dropout = msg.receiving && msg.dropout;
            }
            if (msg.transmitting) {
                transmitting = true;
                // With the server pulsing at most every 4 ticks, a 12-tick deadline tolerates a
                // couple of missed pulses before the indicator drops.
                txUntil = now + 12L;
            }
            if (msg.receiving) {
                receiving = true;
                rxUntil = now + 12L;
            }
        }

        public static int bars(long now) {
            // Bar count comes from the smoothed quality and is smoothed again over time under the
            // key "radio".
            return SignalBarSmoother.smooth("radio", RadioLink.signalBars(smoothedQuality), now);
        }

        /**
         * The flag is cleared lazily when queried after its deadline, or before the time it was
         * set, as after joining a world whose clock is behind.
         */
        public static boolean transmitting(long now) {
            if (now > txUntil || now < txUntil - 12L) {
                transmitting = false;
            }
            return transmitting;
        }

        public static boolean receiving(long now) {
            // Same lazy expiry rule as transmitting, using rxUntil.
            if (now > rxUntil || now < rxUntil - 12L) {
                receiving = false;
            }
            return receiving;
        }
    }
}

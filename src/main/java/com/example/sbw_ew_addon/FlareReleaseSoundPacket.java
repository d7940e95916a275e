/*
 * An empty payload whose arrival on the client plays the flare-release sound. The codec writes and
 * reads nothing, and decode just creates a new instance. handle moves the work onto the main
 * thread and, only on the client side, calls playLocal, which layers two UI sound instances of the
 * same registered event.
 */
package com.example.sbw_ew_addon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → klient: dvojzvuk vypuštění flare. */
public class FlareReleaseSoundPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FlareReleaseSoundPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "sbw_ew_addon", "flare_release_sound_packet"));

    /**
     * encode and decode both ignore the buffer, so the payload adds no data of its own beyond what
     * the network framework writes.
     */
    public static final StreamCodec<FriendlyByteBuf, FlareReleaseSoundPacket> STREAM_CODEC =
            StreamCodec.of(FlareReleaseSoundPacket::encode, FlareReleaseSoundPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public FlareReleaseSoundPacket() {}

    public static void encode(FriendlyByteBuf buf, FlareReleaseSoundPacket msg) {}

    public static FlareReleaseSoundPacket decode(FriendlyByteBuf buf) {
        return new FlareReleaseSoundPacket();
    }

    /**
     * The reception-side check keeps the client-only playLocal from being reached when this
     * payload is received on the server.
     */
    public static void handle(FlareReleaseSoundPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.flow().getReceptionSide().isClient()) {
                playLocal();
            }
        });
    }

    @OnlyIn(Dist.CLIENT)
    private static void playLocal() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getSoundManager() == null) return;
        // Dvě vrstvy stejného zvuku s jinou výškou a hlasitostí.
        net.minecraft.sounds.SoundEvent first = ModSounds.ROCKET_FLARES.get();
        net.minecraft.sounds.SoundEvent pop = ModSounds.ROCKET_FLARES.get();
        // forUI takes pitch before volume: the main layer plays at pitch 1.05 and volume 0.95,
        // then a quieter, slightly lower layer at pitch 0.98 and volume 0.55.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(first, 1.05F, 0.95F));
        mc.getSoundManager().play(SimpleSoundInstance.forUI(pop, 0.98F, 0.55F));
    }
}

/*
 * Empty payload whose arrival alone tells the receiving side to open the config panel through
 * ClientHooks on the main thread.
 */
package com.example.sbw_ew_addon;

import com.example.sbw_ew_addon.client.ClientHooks;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Opens the config panel on the receiving client. */
public class OpenConfigPanelPacket implements CustomPacketPayload {

    public static final Type<OpenConfigPanelPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "open_config_panel"));

    public static final StreamCodec<FriendlyByteBuf, OpenConfigPanelPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> encode(buf, msg),
                    OpenConfigPanelPacket::decode
            );

    /**
     * Writes nothing because the payload has no fields; the type id carries all of its meaning,
     * and decode likewise reads nothing.
     */
    public static void encode(FriendlyByteBuf buf, OpenConfigPanelPacket msg) {
    }

    public static OpenConfigPanelPacket decode(FriendlyByteBuf buf) {
        return new OpenConfigPanelPacket();
    }

    public static void handle(OpenConfigPanelPacket msg, IPayloadContext context) {
        // Deferred with enqueueWork so the panel is opened on the main game thread rather than
        // inside the networking callback.
        context.enqueueWork(ClientHooks::openConfigPanel);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sent with the hand that holds a drone interceptor. The server re-reads the stack from that hand
 * and, if it is still a DroneInterceptorItem, opens a DroneInterceptorMenuProvider menu for it.
 * The hand is the only field; it is written as an enum ordinal and read back in decode.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: Request to open DroneInterceptorMenuProvider GUI for item held in hand.
 */
public class OpenDroneInterceptorGuiPacket implements CustomPacketPayload {
    public static final Type<OpenDroneInterceptorGuiPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "open_drone_interceptor_gui_packet"));

    public static final StreamCodec<FriendlyByteBuf, OpenDroneInterceptorGuiPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> OpenDroneInterceptorGuiPacket.encode(buf, pkt),
                    buf -> OpenDroneInterceptorGuiPacket.decode(buf)
            );

    /**
     * Only the hand to look in is sent, never the stack itself, so the server judges the item from
     * its own inventory state.
     */
    private final InteractionHand hand;

    public OpenDroneInterceptorGuiPacket(InteractionHand hand) {
        this.hand = hand;
    }

    public static void encode(FriendlyByteBuf buf, OpenDroneInterceptorGuiPacket pkt) {
        buf.writeEnum(pkt.hand);
    }

    public static OpenDroneInterceptorGuiPacket decode(FriendlyByteBuf buf) {
        return new OpenDroneInterceptorGuiPacket(buf.readEnum(InteractionHand.class));
    }

    public static void handle(OpenDroneInterceptorGuiPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            // Casting a null player is harmless; this check then ends the work when the context
            // has no player.
            if (sp == null) return;

            ItemStack stack = sp.getItemInHand(pkt.hand);

            // Type check (server authoritative)
            if (!(stack.getItem() instanceof DroneInterceptorItem)) return;

            // The hand is written again as menu-open data so the client-side menu can locate the
            // same stack.
            sp.openMenu(new DroneInterceptorMenuProvider(pkt.hand, stack), buf -> {
                buf.writeEnum(pkt.hand);
            });
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

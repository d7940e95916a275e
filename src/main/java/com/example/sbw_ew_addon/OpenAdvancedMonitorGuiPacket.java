/*
 * Carries the hand that holds an advanced monitor and, on receipt, opens that item's menu for the
 * sending player. The handler re-reads the stack from that hand and opens the menu only if it is
 * still an AdvancedMonitorItem.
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

public class OpenAdvancedMonitorGuiPacket implements CustomPacketPayload {
    public static final Type<OpenAdvancedMonitorGuiPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "open_advanced_monitor_gui_packet"));
    /**
     * Encode and decode must mirror each other: one enum ordinal is written and the same one is
     * read back.
     */
    public static final StreamCodec<FriendlyByteBuf, OpenAdvancedMonitorGuiPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> encode(buf, pkt),
            OpenAdvancedMonitorGuiPacket::decode
    );

    private final InteractionHand hand;

    public OpenAdvancedMonitorGuiPacket(InteractionHand hand) {
        this.hand = hand;
    }

    public static void encode(FriendlyByteBuf buf, OpenAdvancedMonitorGuiPacket pkt) {
        buf.writeEnum(pkt.hand);
    }

    public static OpenAdvancedMonitorGuiPacket decode(FriendlyByteBuf buf) {
        return new OpenAdvancedMonitorGuiPacket(buf.readEnum(InteractionHand.class));
    }

    /**
     * enqueueWork runs the body on the main game thread, so the inventory read and the menu
     * opening happen there.
     */
    public static void handle(OpenAdvancedMonitorGuiPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;
            ItemStack stack = player.getItemInHand(pkt.hand);
            if (!(stack.getItem() instanceof AdvancedMonitorItem)) return;

            // The hand is sent again as menu-open data so the client-side menu can find the same
            // stack.
            player.openMenu(
                    new AdvancedMonitorMenuProvider(pkt.hand, stack),
                    buf -> buf.writeEnum(pkt.hand)
            );
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

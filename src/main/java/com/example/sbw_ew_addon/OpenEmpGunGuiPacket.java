/*
 * Asks the server to open the EMP gun menu for the item in the given hand. The hand is written as
 * an enum ordinal. On the main thread the handler looks up the stack in that hand and opens an
 * EmpGunMenuProvider only when it is an EmpGunItem; otherwise it does nothing.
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
 * C2S: Request to open EmpGunMenuProvider GUI for item held in hand.
 */
public class OpenEmpGunGuiPacket implements CustomPacketPayload {
    public static final Type<OpenEmpGunGuiPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "open_emp_gun_gui_packet"));

    /**
     * Method references fit here because encode and decode already match the shapes StreamCodec.of
     * expects.
     */
    public static final StreamCodec<FriendlyByteBuf, OpenEmpGunGuiPacket> STREAM_CODEC =
            StreamCodec.of(OpenEmpGunGuiPacket::encode, OpenEmpGunGuiPacket::decode);

    private final InteractionHand hand;

    public OpenEmpGunGuiPacket(InteractionHand hand) {
        this.hand = hand;
    }

    public static void encode(FriendlyByteBuf buf, OpenEmpGunGuiPacket pkt) {
        buf.writeEnum(pkt.hand);
    }

    public static OpenEmpGunGuiPacket decode(FriendlyByteBuf buf) {
        return new OpenEmpGunGuiPacket(buf.readEnum(InteractionHand.class));
    }

    public static void handle(OpenEmpGunGuiPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            if (sp == null) return;

            ItemStack stack = sp.getItemInHand(pkt.hand);

            // If the player switched items before this ran, the check fails and no menu is opened.
            if (!(stack.getItem() instanceof EmpGunItem)) return;

            sp.openMenu(new EmpGunMenuProvider(pkt.hand, stack), buf -> {
                buf.writeEnum(pkt.hand);
            });
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

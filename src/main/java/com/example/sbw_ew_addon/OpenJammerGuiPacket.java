/*
 * Requests the jammer menu for either a placed jammer block or a jammer item in a hand, chosen by
 * the isBlock flag. The flag is written first and decides whether a block position or a hand
 * follows, and the handler branches the same way. The block path checks that the position is
 * loaded and within reach before passing its block entity on, while the item path passes the held
 * stack. Both paths warn about missing power outside creative mode but still open the menu,
 * sending the same flag-then-value layout as open data.
 */
package com.example.sbw_ew_addon;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: Request to open the jammer GUI.
 * Supports both block-placed JammerBlockEntity and held items (JammerItem / PortableJammerItem).
 */
public class OpenJammerGuiPacket implements CustomPacketPayload {
    public static final Type<OpenJammerGuiPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "open_jammer_gui_packet"));

    public static final StreamCodec<FriendlyByteBuf, OpenJammerGuiPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> OpenJammerGuiPacket.encode(buf, pkt),
                    buf -> OpenJammerGuiPacket.decode(buf)
            );

    private final BlockPos pos;
    private final InteractionHand hand;
    private final boolean isBlock;

    /**
     * Block form: hand is set to MAIN_HAND only as filler, since encode never writes it when
     * isBlock is true.
     */
    public OpenJammerGuiPacket(BlockPos pos) {
        this.pos = pos;
        this.hand = InteractionHand.MAIN_HAND;
        this.isBlock = true;
    }

    /**
     * Item form: pos is BlockPos.ZERO only as filler and is neither written nor read.
     */
    public OpenJammerGuiPacket(InteractionHand hand) {
        this.pos = BlockPos.ZERO;
        this.hand = hand;
        this.isBlock = false;
    }

    public static void encode(FriendlyByteBuf buf, OpenJammerGuiPacket pkt) {
        // Wire layout is one boolean, then a BlockPos if true or a hand ordinal if false; decode
        // must read in this order.
        buf.writeBoolean(pkt.isBlock);
        if (pkt.isBlock) {
            buf.writeBlockPos(pkt.pos);
        } else {
            buf.writeEnum(pkt.hand);
        }
    }

    public static OpenJammerGuiPacket decode(FriendlyByteBuf buf) {
        boolean isBlock = buf.readBoolean();
        if (isBlock) {
            return new OpenJammerGuiPacket(buf.readBlockPos());
        } else {
            return new OpenJammerGuiPacket(buf.readEnum(InteractionHand.class));
        }
    }

    public static void handle(OpenJammerGuiPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            if (sp == null) return;

            if (pkt.isBlock) {
                // isLoaded is checked first so getBlockEntity is not asked about an unloaded
                // chunk; canInteractWithBlock adds 1.0 block of slack to the player's reach.
                if (!sp.level().isLoaded(pkt.pos) || !sp.canInteractWithBlock(pkt.pos, 1.0)) return;
                BlockEntity be = sp.level().getBlockEntity(pkt.pos);
                handleBlock(sp, pkt.pos, be);
            } else {
                ItemStack stack = sp.getItemInHand(pkt.hand);
                handleItem(sp, pkt.hand, stack);
            }
        });
    }

    public static void handleBlock(ServerPlayer sp, BlockPos pos, BlockEntity be) {
        if (!(be instanceof JammerBlockEntity jammer)) return;

        // Energy Sync / Power check
        BlockState state = be.getBlockState();
        // instabuild is true in creative mode, so creative players skip the warning and the
        // POWERED reset.
        if (!jammer.hasPower() && !sp.getAbilities().instabuild) {
            // Sync POWERED property based on actual power check
            if (state.hasProperty(JammerBlock.POWERED) && state.getValue(JammerBlock.POWERED)) {
                // Flag 3 notifies neighbours and sends the change to clients, so the visible
                // powered state matches the power check.
                sp.level().setBlock(pos, state.setValue(JammerBlock.POWERED, false), 3);
            }
            sp.displayClientMessage(Component.translatable("tips.sbw_ew_addon.jammer.no_power").withStyle(ChatFormatting.RED), true);
        }

        // Open Menu
        sp.openMenu(jammer, buf -> {
            // Same layout as encode: true, then the position, for the client-side menu to read.
            buf.writeBoolean(true);
            buf.writeBlockPos(pos);
        });
    }

    public static void handleItem(ServerPlayer sp, InteractionHand hand, ItemStack stack) {
        if (!(stack.getItem() instanceof JammerItem) && !(stack.getItem() instanceof PortableJammerItem)) return;

        // Energy Sync / Power check for Portable Jammer
        if (stack.getItem() instanceof PortableJammerItem pJammer) {
            if (!pJammer.hasPower(stack) && !sp.getAbilities().instabuild) {
                // Only the portable jammer is switched off here; a plain JammerItem opens its menu
                // without any power check.
                StackNbt.modify(stack, tag -> tag.putBoolean("Active", false));
                sp.displayClientMessage(Component.translatable("tips.sbw_ew_addon.jammer.no_power").withStyle(ChatFormatting.RED), true);
            }
        }

        // Open Menu
        sp.openMenu(new JammerItemMenuProvider(hand, stack), buf -> {
            buf.writeBoolean(false);
            buf.writeEnum(hand);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

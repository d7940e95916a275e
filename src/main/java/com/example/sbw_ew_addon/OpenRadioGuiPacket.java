/*
 * Network payload that asks the server to open the radio screen, either for a radio block at a
 * position or for a radio item held in a hand. On the wire it is a boolean followed by either a
 * block position or a hand. handle runs on the server's main thread through enqueueWork, checks
 * that radio voice integration is enabled and dispatches to handleBlock or handleItem. Each of
 * those opens the menu and writes the same boolean-then-position-or-hand layout into the menu's
 * extra data.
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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class OpenRadioGuiPacket implements CustomPacketPayload {

    public static final Type<OpenRadioGuiPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "open_radio_gui_packet"));

    public static final StreamCodec<FriendlyByteBuf, OpenRadioGuiPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> OpenRadioGuiPacket.encode(buf, pkt),
            (buf) -> OpenRadioGuiPacket.decode(buf)
    );

    private final BlockPos pos;
    private final InteractionHand hand;
    /**
     * Chooses which of pos and hand carries meaning; the other one holds a fixed default and is
     * never encoded.
     */
    private final boolean isBlock;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public OpenRadioGuiPacket(BlockPos pos) {
        this.pos = pos;
        this.hand = InteractionHand.MAIN_HAND;
        this.isBlock = true;
    }

    public OpenRadioGuiPacket(InteractionHand hand) {
        this.pos = BlockPos.ZERO;
        this.hand = hand;
        this.isBlock = false;
    }

    public static void encode(FriendlyByteBuf buf, OpenRadioGuiPacket pkt) {
        // The flag goes first so decode knows whether a position or a hand follows, so the two
        // methods must keep the same order.
        buf.writeBoolean(pkt.isBlock);
        if (pkt.isBlock) {
            buf.writeBlockPos(pkt.pos);
        } else {
            buf.writeEnum(pkt.hand);
        }
    }

    public static OpenRadioGuiPacket decode(FriendlyByteBuf buf) {
        boolean isBlock = buf.readBoolean();
        if (isBlock) {
            return new OpenRadioGuiPacket(buf.readBlockPos());
        } else {
            return new OpenRadioGuiPacket(buf.readEnum(InteractionHand.class));
        }
    }

    public static void handle(OpenRadioGuiPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The cast relies on this payload only being handled on the server side.
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;

            if (!VoiceIntegrationManager.isRadioEnabled()) {
                VoiceIntegrationManager.showVoiceChatWarning(player);
                return;
            }

            if (pkt.isBlock) {
                // Positions that are unloaded or out of the player's reach (plus a margin of 1.0)
                // are dropped silently, so a client cannot open radios at arbitrary positions.
                if (!player.level().isLoaded(pkt.pos) || !player.canInteractWithBlock(pkt.pos, 1.0)) return;
                handleBlock(player, pkt.pos, player.level().getBlockEntity(pkt.pos));
            } else {
                handleItem(player, pkt.hand, player.getItemInHand(pkt.hand));
            }
        });
    }

    public static void handleBlock(ServerPlayer player, BlockPos pos, BlockEntity be) {
        // The check is repeated because this method is public and can be reached without going
        // through handle.
        if (!VoiceIntegrationManager.isRadioEnabled()) {
            VoiceIntegrationManager.showVoiceChatWarning(player);
            return;
        }

        // Returns without feedback if the block entity is missing or is not a radio.
        if (!(be instanceof RadioBlockEntity radio)) return;

        BlockState state = be.getBlockState();

        // With no power and outside creative mode, it clears a set POWERED property and shows a
        // warning, but the menu below still opens.
        if (!radio.hasPower() && !player.getAbilities().instabuild) {
            if (state.hasProperty(RadioBlock.POWERED) && state.getValue(RadioBlock.POWERED)) {
                // Flag 3 triggers a block update and sends the change to clients.
                player.level().setBlock(pos, state.setValue(RadioBlock.POWERED, false), 3);
            }
            player.displayClientMessage(
                    Component.translatable("tips.sbw_ew_addon.jammer.no_power").withStyle(net.minecraft.ChatFormatting.RED),
                    true);
        }

        // true plus the position matches the block branch of encode.
        player.openMenu(radio, buf -> {
            buf.writeBoolean(true);
            buf.writeBlockPos(pos);
        });
    }

    public static void handleItem(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        if (!VoiceIntegrationManager.isRadioEnabled()) {
            VoiceIntegrationManager.showVoiceChatWarning(player);
            return;
        }

        if (!(stack.getItem() instanceof RadioItem rItem)) return;

        // Unlike the block branch, no state is changed here and the warning is yellow rather than
        // red.
        if (!player.getAbilities().instabuild && !rItem.hasPower(stack)) {
            player.displayClientMessage(
                    Component.translatable("tips.sbw_ew_addon.jammer.no_power").withStyle(net.minecraft.ChatFormatting.YELLOW),
                    true);
        }

        player.openMenu(
                new JammerItemMenuProvider(hand, stack) {
                    @Override
                    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player p) {
                        return new RadioMenu(id, playerInv, hand, stack);
                    }
                },
                buf -> {
                    // false plus the hand matches the item branch of encode.
                    buf.writeBoolean(false);
                    buf.writeEnum(hand);
                }
        );
    }
}

/*
 * Defines the direction finder item. When Alt is not reported as held, a server-side right-click
 * while sneaking clears the stored legs. Otherwise it records or solves a fix through
 * DirectionFinder.markFix and shows a result message; the tooltip lists the stack's frequency and
 * usage hints.
 */
package com.example.sbw_ew_addon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class DirectionFinderItem extends Item {
    public DirectionFinderItem(Properties props) {
        super(props);
    }

    /**
     * Checks the main hand before the off hand, and returns ItemStack.EMPTY for a null player or
     * when neither hand holds a finder.
     */
    public static ItemStack findHeld(Player player) {
        if (player == null) return ItemStack.EMPTY;
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof DirectionFinderItem) return main;
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof DirectionFinderItem) return off;
        return ItemStack.EMPTY;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // While EwAltGui reports Alt held, use passes without acting.
        if (EwAltGui.isAltDown(player)) return InteractionResultHolder.pass(stack);
        // The client reports success without changing anything; all NBT work happens on the
        // server.
        if (level.isClientSide()) return InteractionResultHolder.sidedSuccess(stack, true);
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.pass(stack);

        if (player.isShiftKeyDown()) {
            DirectionFinder.clearFix(stack);
            serverPlayer.displayClientMessage(
                    Component.translatable("tips.sbw_ew_addon.df.fix_cleared").withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.consume(stack);
        }

        CompoundTag t = StackNbt.get(stack);
        // This is read before markFix because a second call removes the first leg.
        boolean hadLeg = t.contains(DirectionFinder.TAG_FIX_X);
        DirectionFinder.markFix(serverPlayer, stack);
        // Shows "solved" when the tag holds a solution, otherwise "failed" if a leg existed before
        // the call, otherwise "first".
        String key = t.contains(DirectionFinder.TAG_SOLVED_X)
                ? "tips.sbw_ew_addon.df.fix_solved"
                : hadLeg ? "tips.sbw_ew_addon.df.fix_failed" : "tips.sbw_ew_addon.df.fix_first";
        serverPlayer.displayClientMessage(
                Component.translatable(key).withStyle(ChatFormatting.AQUA), true);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tip, TooltipFlag flag) {
        // The shown frequency comes from frequency(), so an untuned stack displays 100.
        tip.add(Component.translatable("tooltip.sbw_ew_addon.df.freq", DirectionFinder.frequency(stack))
                .withStyle(ChatFormatting.DARK_AQUA));
        tip.add(Component.translatable("tooltip.sbw_ew_addon.df.use").withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("tooltip.sbw_ew_addon.df.alt_gui").withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("tooltip.sbw_ew_addon.df.passive").withStyle(ChatFormatting.DARK_GRAY));
        super.appendHoverText(stack, context, tip, flag);
    }
}

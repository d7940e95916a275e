/*
 * Item class for the fiber cable. Its only added behaviour is a two-line tooltip, whose first line
 * passes the blocks-per-unit range from FiberOpticCable as an integer argument to a translation
 * key.
 */
package com.example.sbw_ew_addon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Fyzický fiber kabel pro Advanced Monitor. */
public class FiberOpticCableItem extends Item {
    public FiberOpticCableItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tip, TooltipFlag flag) {
        // The double constant 10.0 is cast to int, so the translation receives 10.
        tip.add(Component.translatable("tooltip.sbw_ew_addon.fiber.hint",
                (int) FiberOpticCable.BLOCKS_PER_UNIT).withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("tooltip.sbw_ew_addon.fiber.slot").withStyle(ChatFormatting.DARK_AQUA));
    }
}

/*
 * An IglaItem whose tooltip gains one gray translated line, added before the parent's lines so it
 * shows above them.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.item.gun.launcher.IglaItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class EwIglaItem extends IglaItem {
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("tooltip.sbw_ew_addon.ew_igla_shield").withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, ctx, tip, flag);
    }
}

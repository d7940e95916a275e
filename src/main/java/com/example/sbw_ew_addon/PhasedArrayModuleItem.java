/*
 * Defines the phased array module item, which adds a gray tooltip line. Static helpers report
 * whether a stack is such a module and whether a jammer stack stores one in its NBT under
 * "ArrayModule".
 */
package com.example.sbw_ew_addon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class PhasedArrayModuleItem extends Item {
    public PhasedArrayModuleItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("tooltip.sbw_ew_addon.phased_array_module").withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, tip, flag);
    }

    public static boolean isModule(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof PhasedArrayModuleItem;
    }

    public static boolean hasModuleInstalled(ItemStack jammerStack) {
        // Returns false for an empty stack, a missing tag or a missing key before any loading, so
        // only a stored entry is read.
        if (jammerStack.isEmpty() || !StackNbt.has(jammerStack)) return false;
        CompoundTag tag = StackNbt.get(jammerStack);
        if (!tag.contains("ArrayModule")) return false;
        ItemStack module = StackIO.load(tag.getCompound("ArrayModule"));
        // A stored entry that loads as anything other than a module, including an empty stack,
        // counts as not installed.
        return isModule(module);
    }
}

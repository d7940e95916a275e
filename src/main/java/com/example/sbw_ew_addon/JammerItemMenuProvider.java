/*
 * Opens JammerMenu for a jammer held in one hand: the title is the stack's hover name, and
 * createMenu builds the item-mode menu over that same stack.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class JammerItemMenuProvider implements MenuProvider {
    private final InteractionHand hand;
    private final ItemStack stack;

    public JammerItemMenuProvider(InteractionHand hand, ItemStack stack) {
        this.hand = hand;
        this.stack = stack;
    }

    @Override
    public Component getDisplayName() {
        return stack.getHoverName();
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new JammerMenu(id, playerInv, hand, stack);
    }
}

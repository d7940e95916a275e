/*
 * Supplies the monitor's translated title and builds the server-side AdvancedMonitorMenu from the
 * stored hand and stack each time a menu is opened.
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

/**
 * 高级监视器物品的菜单提供器
 */
public class AdvancedMonitorMenuProvider implements MenuProvider {
    private final InteractionHand hand;
    /**
     * Only used when the hand no longer holds a monitor, because the menu prefers the live stack
     * in the hand.
     */
    private final ItemStack stack;

    public AdvancedMonitorMenuProvider(InteractionHand hand, ItemStack stack) {
        this.hand = hand;
        this.stack = stack;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("gui.sbw_ew_addon.advanced_monitor");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new AdvancedMonitorMenu(id, playerInv, hand, stack);
    }
}

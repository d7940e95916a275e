/*
 * Opens an EmpGunMenu for a given hand and gun stack, with a translated title. createMenu passes
 * both on unchanged; EmpGunMenu prefers whatever EmpGunItem is in that hand when it is built and
 * uses the stored stack only as a fallback.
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

public class EmpGunMenuProvider implements MenuProvider {

    private final InteractionHand hand;
    private final ItemStack stack;

    public EmpGunMenuProvider(InteractionHand hand, ItemStack stack) {
        this.hand = hand;
        this.stack = stack;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("gui.sbw_ew_addon.emp_gun");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        // Each call builds a new menu; the stored stack may no longer be in the hand by then,
        // which EmpGunMenu allows for.
        return new EmpGunMenu(id, playerInv, hand, stack);
    }
}

/*
 * Captures the hand and stack used when the menu is opened, supplies a translated title, and
 * builds the server-side DroneInterceptorMenu from them. Opening code still has to write the hand
 * into the open packet, because the client constructor reads the hand from the buffer.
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

public class DroneInterceptorMenuProvider implements MenuProvider {
    private final InteractionHand hand;
    private final ItemStack stack;

    public DroneInterceptorMenuProvider(InteractionHand hand, ItemStack stack) {
        this.hand = hand;
        this.stack = stack;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("gui.sbw_ew_addon.drone_interceptor");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        // Hand + Stack als Argumente
        return new DroneInterceptorMenu(id, playerInv, hand, stack);
    }
}

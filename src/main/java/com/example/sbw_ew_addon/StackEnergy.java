/*
 * Null-safe helpers for the NeoForge item energy capability. Each call looks up the capability
 * through of(); a null stack, an empty stack or an item without the capability gives 0 from the
 * numeric helpers and false from has.
 */
package com.example.sbw_ew_addon;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/** Helpers for an item's NeoForge energy capability. */
public final class StackEnergy {

    private StackEnergy() {
    }

    @Nullable
    public static IEnergyStorage of(ItemStack stack) {
        // Null and empty stacks return null before any capability lookup.
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.getCapability(Capabilities.EnergyStorage.ITEM);
    }

    public static int stored(ItemStack stack) {
        IEnergyStorage e = of(stack);
        return e != null ? e.getEnergyStored() : 0;
    }

    public static int max(ItemStack stack) {
        IEnergyStorage e = of(stack);
        return e != null ? e.getMaxEnergyStored() : 0;
    }

    public static boolean has(ItemStack stack) {
        return of(stack) != null;
    }

    /** Pulls FE from the item's energy capability. */
    public static int extract(ItemStack stack, int amount, boolean simulate) {
        IEnergyStorage e = of(stack);
        // Returns the amount the storage reports as moved; with simulate true the stored energy is
        // left unchanged.
        return e != null ? e.extractEnergy(amount, simulate) : 0;
    }

    /** Pushes FE into the item's energy capability. */
    public static int receive(ItemStack stack, int amount, boolean simulate) {
        IEnergyStorage e = of(stack);
        return e != null ? e.receiveEnergy(amount, simulate) : 0;
    }
}

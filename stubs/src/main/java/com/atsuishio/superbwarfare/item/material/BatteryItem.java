// Stand-in for the war mod: com.atsuishio.superbwarfare.item.material.BatteryItem, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.item.material;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** A battery: its energy capability keeps the FE in the stack's custom data ("Energy"), so it travels with the stack. */
public class BatteryItem extends Item {
    public final int capacity;

    public BatteryItem(Item.Properties properties) {
        this(properties, 1_000_000);
    }

    public BatteryItem(Item.Properties properties, int capacity) {
        super(properties);
        this.capacity = capacity;
        Capabilities.EnergyStorage.ITEM.registerProvider(this, (stack, ctx) -> new Storage(stack, capacity));
    }

    private record Storage(ItemStack stack, int capacity) implements IEnergyStorage {
        public int getEnergyStored() {
            CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
            return cd == null ? 0 : Math.max(0, Math.min(capacity, cd.getUnsafe().getInt("Energy")));
        }

        public int getMaxEnergyStored() { return capacity; }

        public int receiveEnergy(int toReceive, boolean simulate) {
            int moved = Math.max(0, Math.min(toReceive, capacity - getEnergyStored()));
            if (!simulate && moved > 0) set(getEnergyStored() + moved);
            return moved;
        }

        public int extractEnergy(int toExtract, boolean simulate) {
            int moved = Math.max(0, Math.min(toExtract, getEnergyStored()));
            if (!simulate && moved > 0) set(getEnergyStored() - moved);
            return moved;
        }

        private void set(int energy) {
            CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
            if (cd == null) stack.set(DataComponents.CUSTOM_DATA, cd = CustomData.of(new CompoundTag()));
            cd.getUnsafe().putInt("Energy", energy);
        }
    }
}

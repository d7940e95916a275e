/*
 * Builds the item stack a player gets from picking a placed jammer or radio, copying the block
 * entity's settings and inventory slots into the stack's custom tag through StackNbt. Each method
 * starts from a plain item and adds data only when the block entity at the position has the
 * expected type, so a missing or different entity yields a bare item.
 */
package com.example.sbw_ew_addon;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Pick-block helpers: build the item for a placed EW block, carrying the
 * block's settings and inventory.
 */
public final class ModBlockPick {
    private ModBlockPick() {}

    /** A jammer (portable or placed): mode, battery and any refitted module. */
    public static ItemStack jammer(BlockGetter level, BlockPos pos, boolean portable) {
        // portable only selects which item is returned; both variants read the same
        // JammerBlockEntity data.
        ItemLike item = portable
            ? SbwEwAddon.PORTABLE_JAMMER.get() : SbwEwAddon.JAMMER_ITEM.get();
        ItemStack stack = new ItemStack(item);
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof JammerBlockEntity jammer) {
            CompoundTag nbt = StackNbt.getOrCreate(stack);
            nbt.putInt("Mode", jammer.getMode());
            StackNbt.set(stack, nbt);
            // Slot 0 holds the battery and slot 1 the array module; each is copied before saving
            // so the stack holds no reference to the block's inventory.
            ItemStack battery = jammer.inventory.getItem(0);
            if (!battery.isEmpty()) {
                // The tag is stored on the stack again after each optional entry so the stack
                // carries the added key.
                nbt.put("BatteryItem", StackIO.save(battery.copy(), (Level) null));
                StackNbt.set(stack, nbt);
            }
            ItemStack module = jammer.inventory.getItem(1);
            if (!module.isEmpty()) {
                nbt.put("ArrayModule", StackIO.save(module.copy(), (Level) null));
                StackNbt.set(stack, nbt);
            }
        }
        return stack;
    }

    /** A radio: frequency, volume, mode and its battery. */
    public static ItemStack radio(BlockGetter level, BlockPos pos) {
        ItemStack stack = new ItemStack(SbwEwAddon.RADIO_ITEM.get());
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof RadioBlockEntity radio) {
            CompoundTag nbt = StackNbt.getOrCreate(stack);
            nbt.putInt("Frequency", radio.getFrequency());
            nbt.putInt("Volume", radio.getVolume());
            nbt.putInt("Mode", radio.getMode());
            // Active is always written false, so the picked item never carries the block's active
            // state.
            nbt.putBoolean("Active", false);
            StackNbt.set(stack, nbt);
            ItemStack battery = radio.inventory.getItem(0);
            if (!battery.isEmpty()) {
                nbt.put("BatteryItem", StackIO.save(battery.copy(), (Level) null));
                StackNbt.set(stack, nbt);
            }
        }
        return stack;
    }
}

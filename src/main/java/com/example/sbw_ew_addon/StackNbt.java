package com.example.sbw_ew_addon;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * The item stack's own NBT tag, kept in the stack's custom data component. The tag handed out is
 * the very object the stack holds, so a caller may keep editing it after {@link #set} (or without
 * calling set at all) and the stack sees the change.
 */
public final class StackNbt {
    private StackNbt() {}

    /**
     * Never null. A stack without data gets an empty detached tag, and nothing is added to the
     * stack; edits to that tag are lost unless the caller passes it to set.
     */
    public static CompoundTag get(ItemStack stack) {
        CustomData data = stack == null ? null : stack.get(DataComponents.CUSTOM_DATA);
        return data != null ? data.getUnsafe() : new CompoundTag();
    }

    /** The stack's tag, attaching a new empty one first when the stack has none. */
    public static CompoundTag getOrCreate(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) return data.getUnsafe();
        CompoundTag tag = new CompoundTag();
        set(stack, tag);
        data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null ? data.getUnsafe() : tag;
    }

    /** Makes this tag object the stack's tag. Setting the tag the stack already holds is harmless. */
    public static void set(ItemStack stack, CompoundTag tag) {
        if (stack == null || stack.isEmpty()) return;
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Edits the stack's tag in place, attaching it first when absent. */
    public static void modify(ItemStack stack, Consumer<CompoundTag> edit) {
        if (stack == null || stack.isEmpty()) return;
        CompoundTag tag = getOrCreate(stack);
        edit.accept(tag);
        set(stack, tag);
    }

    /** True when the stack carries custom data, even an empty tag. */
    public static boolean has(ItemStack stack) {
        return stack != null && stack.get(DataComponents.CUSTOM_DATA) != null;
    }
}

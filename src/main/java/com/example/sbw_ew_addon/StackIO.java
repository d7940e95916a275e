/*
 * Converts item stacks to and from NBT compound tags, and copies whole SimpleContainers to and
 * from a list tag with one entry per slot. Every overload first gets a registry provider, from a
 * level, from the built-in registries or passed in directly, then calls ItemStack.save or
 * ItemStack.parse. Empty stacks map to empty tags, and empty or unparsable tags map to
 * ItemStack.EMPTY, so blank slots survive a save and load round trip.
 */
package com.example.sbw_ew_addon;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class StackIO {
    private StackIO() {}

    /**
     * With no level, falls back to a provider built from the built-in registries, so stacks can
     * still be serialized when no world is at hand.
     */
    public static HolderLookup.Provider regs(@Nullable Level level) {
        return level != null
                ? level.registryAccess()
                : RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    public static CompoundTag save(@Nullable ItemStack stack, @Nullable Level level) {
        // An empty tag stands for an empty stack, and load turns it back into ItemStack.EMPTY.
        if (stack == null || stack.isEmpty()) return new CompoundTag();
        return (CompoundTag) stack.save(regs(level));
    }

    /** 便捷重载：用默认注册表 */
    public static CompoundTag save(@Nullable ItemStack stack) {
        return save(stack, (Level) null);
    }

    /** 直接接收 HolderLookup.Provider 的写法 */
    public static CompoundTag save(@Nullable ItemStack stack, HolderLookup.Provider regs) {
        if (stack == null || stack.isEmpty()) return new CompoundTag();
        return (CompoundTag) stack.save(regs);
    }

    public static ItemStack load(@Nullable CompoundTag tag) {
        return load(tag, (Level) null);
    }

    public static ItemStack load(@Nullable CompoundTag tag, @Nullable Level level) {
        if (tag == null || tag.isEmpty()) return ItemStack.EMPTY;
        // parse yields an Optional, so a tag that fails to decode becomes an empty stack rather
        // than an error.
        return ItemStack.parse(regs(level), tag).orElse(ItemStack.EMPTY);
    }

    public static ItemStack load(@Nullable CompoundTag tag, HolderLookup.Provider regs) {
        if (tag == null || tag.isEmpty()) return ItemStack.EMPTY;
        return ItemStack.parse(regs, tag).orElse(ItemStack.EMPTY);
    }

    public static void loadContainer(SimpleContainer container, ListTag list, HolderLookup.Provider regs) {
        // Clearing first leaves slots past the end of the list empty: with a 9 slot container and
        // a 5 entry list, slots 5 to 8 end up empty.
        container.clearContent();
        int size = Math.min(container.getContainerSize(), list.size());
        for (int i = 0; i < size; i++) {
            CompoundTag tag = list.getCompound(i);
            if (!tag.isEmpty()) {
                container.setItem(i, load(tag, regs));
            }
        }
    }

    public static ListTag saveContainer(SimpleContainer container, HolderLookup.Provider regs) {
        ListTag list = new ListTag();
        for (int i = 0; i < container.getContainerSize(); i++) {
            // Empty slots still add an empty tag, so list index i matches slot i when
            // loadContainer reads the list back.
            list.add(save(container.getItem(i), regs));
        }
        return list;
    }
}

package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.item.misc.MonitorItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Thin wrappers over MonitorItem's tag helpers. The stack variants write the edited tag back
 * through StackNbt.set. The tag variants store nothing, so whoever holds the tag must persist it.
 */
public final class MonitorLink {
    private MonitorLink() {}

    /** Write DroneUUID to an ItemStack (standard mutate + set pattern). */
    public static void link(ItemStack stack, String droneUUID) {
        CompoundTag tag = StackNbt.getOrCreate(stack);
        MonitorItem.link(tag, droneUUID);
        StackNbt.set(stack, tag);
    }

    /** Clear DroneUUID from an ItemStack. */
    public static void disLink(ItemStack stack, Player user) {
        CompoundTag tag = StackNbt.getOrCreate(stack);
        MonitorItem.disLink(tag, user);
        StackNbt.set(stack, tag);
    }

    /** Directly write DroneUUID into a CompoundTag. */
    public static void linkTag(CompoundTag tag, String droneUUID) {
        MonitorItem.link(tag, droneUUID);
    }

    /** Directly clear DroneUUID from a CompoundTag. */
    public static void disLinkTag(CompoundTag tag, Player user) {
        MonitorItem.disLink(tag, user);
    }
}

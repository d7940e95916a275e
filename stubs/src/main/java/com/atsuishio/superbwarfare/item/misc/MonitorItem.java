// Stand-in for the war mod: com.atsuishio.superbwarfare.item.misc.MonitorItem, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.item.misc;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

/** The drone monitor: its stack tag holds "Linked", "LinkedDrone" (the drone UUID, "none" when unlinked) and the drone position. */
public class MonitorItem extends Item {
    public MonitorItem() {
        super(new Item.Properties().stacksTo(1));
    }

    public static void link(CompoundTag tag, String droneUUID) {
        tag.putBoolean("Linked", true);
        tag.putString("LinkedDrone", droneUUID);
    }

    public static void disLink(CompoundTag tag, Player player) {
        tag.putBoolean("Linked", false);
        tag.putString("LinkedDrone", "none");
    }

    /** Records the linked drone's position on the monitor stack. */
    public static void getDronePos(ItemStack stack, Vec3 pos) {
        CompoundTag tag = tagOf(stack);
        tag.putDouble("PosX", pos.x);
        tag.putDouble("PosY", pos.y);
        tag.putDouble("PosZ", pos.z);
        saveTag(stack, tag);
    }

    /** A copy of the stack's custom data tag (empty when it has none). */
    public static CompoundTag tagOf(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null ? data.getUnsafe().copy() : new CompoundTag();
    }

    public static void saveTag(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}

// Stand-in for the war mod: com.atsuishio.superbwarfare.data.gun.GunData, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.data.gun;

import java.util.List;

import com.atsuishio.superbwarfare.api.event.ReloadEvent;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * A view of one gun stack: its properties come from the gun item, and its state (loaded ammo,
 * selected ammo type) lives in the stack's custom data under "GunData".
 */
public final class GunData {
    private static final String ROOT = "GunData";

    public final ItemStack stack;
    public final GunItem item;
    public final IntValue selectedAmmoType;
    public final IntValue ammo;

    private GunData(ItemStack stack, GunItem item) {
        this.stack = stack;
        this.item = item;
        this.selectedAmmoType = new IntValue("SelectedAmmoType");
        this.ammo = new IntValue("Ammo");
    }

    public static GunData from(ItemStack stack) {
        if (stack == null || !(stack.getItem() instanceof GunItem gun)) {
            throw new IllegalArgumentException("not a gun: " + stack);
        }
        return new GunData(stack, gun);
    }

    public <T> T get(GunProp<T> prop) {
        return item.getProp(prop);
    }

    public AmmoConsumer selectedAmmoConsumer() {
        List<AmmoConsumer> consumers = get(GunProp.AMMO_CONSUMER);
        if (consumers.isEmpty()) {
            throw new IllegalStateException("gun takes no ammo");
        }
        int i = Math.floorMod(selectedAmmoType.get(), consumers.size());
        return consumers.get(i);
    }

    private static boolean creative(Entity entity) {
        return entity instanceof Player player && player.getAbilities().instabuild;
    }

    public boolean hasEnoughAmmoToShoot(Entity shooter) {
        return ammo.get() > 0 || creative(shooter);
    }

    /** Ammo of the selected type the entity carries outside the gun. */
    public int countBackupAmmoItem(Entity entity) {
        return selectedAmmoConsumer().count(this, entity);
    }

    /** Selects another ammo type; rounds of the old type still loaded go back to the player. */
    public void changeAmmoConsumer(int index, Entity entity) {
        if (index == selectedAmmoType.get()) {
            return;
        }
        int loaded = ammo.get();
        if (loaded > 0 && entity instanceof Player player && !creative(player)) {
            ItemStack back = selectedAmmoConsumer().stack();
            back.setCount(loaded);
            ItemHandlerHelper.giveItemToPlayer(player, back);
        }
        ammo.set(0);
        selectedAmmoType.set(index);
    }

    /** Posts {@link ReloadEvent.Pre}, then fills the magazine from the entity's ammo; true if anything was loaded. */
    public boolean reload(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new ReloadEvent.Pre(entity, this)).isCanceled()) {
            return false;
        }
        int need = get(GunProp.MAGAZINE) - ammo.get();
        if (need <= 0 || get(GunProp.AMMO_CONSUMER).isEmpty()) {
            return false;
        }
        int loaded = creative(entity) ? need : selectedAmmoConsumer().consume(this, entity, need);
        ammo.set(ammo.get() + loaded);
        return loaded > 0;
    }

    private CompoundTag root() {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data != null ? data.getUnsafe() : new CompoundTag();
        return tag.getCompound(ROOT);
    }

    /** An int stored in the gun's data. */
    public final class IntValue {
        private final String key;

        private IntValue(String key) {
            this.key = key;
        }

        public int get() {
            return root().getInt(key);
        }

        public void set(int value) {
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            CompoundTag tag = data != null ? data.getUnsafe().copy() : new CompoundTag();
            CompoundTag gun = tag.getCompound(ROOT);
            gun.putInt(key, value);
            tag.put(ROOT, gun);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }
}

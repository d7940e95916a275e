// Stand-in for the war mod: com.atsuishio.superbwarfare.data.gun.AmmoConsumer, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.data.gun;

import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** One kind of ammo a gun takes: an item, counted and taken from the shooter's inventory. */
public final class AmmoConsumer {
    private final Supplier<? extends Item> item;

    public AmmoConsumer(Supplier<? extends Item> item) {
        this.item = item;
    }

    /** A one-item stack of this ammo. */
    public ItemStack stack() {
        return new ItemStack(item.get());
    }

    /** How many of this ammo the entity carries (players only). */
    public int count(GunData data, Entity entity) {
        if (!(entity instanceof Player player)) {
            return 0;
        }
        Item ammo = item.get();
        int total = 0;
        for (ItemStack s : player.getInventory().items) {
            if (!s.isEmpty() && s.is(ammo)) {
                total += s.getCount();
            }
        }
        return total;
    }

    /** Takes up to {@code amount} of this ammo from the entity's inventory; returns how many were taken. */
    public int consume(GunData data, Entity entity, int amount) {
        if (!(entity instanceof Player player)) {
            return 0;
        }
        Item ammo = item.get();
        int taken = 0;
        for (ItemStack s : player.getInventory().items) {
            if (taken >= amount) {
                break;
            }
            if (!s.isEmpty() && s.is(ammo)) {
                int n = Math.min(amount - taken, s.getCount());
                s.shrink(n);
                taken += n;
            }
        }
        return taken;
    }
}

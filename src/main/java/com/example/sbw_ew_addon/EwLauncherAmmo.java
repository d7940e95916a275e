package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.api.event.ReloadEvent;
import com.atsuishio.superbwarfare.data.gun.AmmoConsumer;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * EW launcher ammo handling.
 *
 * <p>For the EW launcher items ({@link EwIglaItem}, {@link EwJavelinItem}): before a reload
 * (ReloadEvent.Pre, HIGHEST priority), if the selected consumer has no backup ammo, switch to
 * another ammo consumer that has ammo.</p>
 */
@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME)
public final class EwLauncherAmmo {

    private EwLauncherAmmo() {}

    /**
     * Only the EW subclasses match; the base launchers are never affected.
     */
    public static boolean isEwLauncher(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        return item instanceof EwIglaItem || item instanceof EwJavelinItem;
    }

    public static boolean isEwLauncher(GunData data) {
        if (data == null) return false;
        try {
            // Any failure while reading the stack counts as not an EW launcher.
            return isEwLauncher(data.stack);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Selects the next consumer (after the current one) that has ammo when the selected
     * consumer has no backup ammo.
     * Returns true only when this method actually switched to another consumer.
     */
    public static boolean autoSelectAvailable(GunData data, Entity living) {
        if (data == null || living == null || !isEwLauncher(data)) return false;
        try {
            // The selected consumer still has backup ammo, so nothing is switched.
            if (data.countBackupAmmoItem(living) > 0) {
                return false;
            }
            List<AmmoConsumer> consumers = data.get(GunProp.AMMO_CONSUMER);
            // With fewer than two consumers there is nothing to switch to.
            if (consumers == null || consumers.size() < 2) return false;
            int current = data.selectedAmmoType.get();
            // Wraps around starting after the current consumer and never retries it, e.g. 3
            // consumers with current 2 tries 0, then 1.
            for (int offset = 1; offset < consumers.size(); offset++) {
                int i = (current + offset) % consumers.size();
                AmmoConsumer consumer = consumers.get(i);
                if (consumer != null && consumer.count(data, living) > 0) {
                    data.changeAmmoConsumer(i, living);
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True if the selected consumer or any other consumer has ammo; always false for non-EW
     * launchers.
     */
    public static boolean anyBackupAmmo(GunData data, Entity living) {
        if (data == null || living == null || !isEwLauncher(data)) return false;
        try {
            if (data.countBackupAmmoItem(living) > 0) return true;
            List<AmmoConsumer> consumers = data.get(GunProp.AMMO_CONSUMER);
            if (consumers == null) return false;
            for (AmmoConsumer consumer : consumers) {
                if (consumer != null && consumer.count(data, living) > 0) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * HIGHEST priority so the switch is in place before other Pre listeners and the reload itself
     * read the selected consumer.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onReloadPre(ReloadEvent.Pre event) {
        autoSelectAvailable(event.getData(), event.getEntity());
    }
}

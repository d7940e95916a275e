/*
 * Creates two client key mappings in the addon's own category, R for releasing flares and Y for
 * hacking drones, and registers them on the mod bus. It also registers the EMP gun's client item
 * extensions.
 */
package com.example.sbw_ew_addon;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {
    /**
     * Polled through consumeClick in ClientForgeEvents.onClientTick; registerKeys must add it, or
     * it never receives presses.
     */
    public static final KeyMapping RELEASE_FLARES = new KeyMapping(
            "key.sbw_ew_addon.release_flares",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_R,
            "key.categories.sbw_ew_addon"
    );

    public static final KeyMapping HACK_DRONE = new KeyMapping(
            "key.sbw_ew_addon.hack_drone",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_Y,
            "key.categories.sbw_ew_addon"
    );

    private ClientModEvents() {
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(RELEASE_FLARES);
        event.register(HACK_DRONE);
    }

    /**
     * The cast requires EMP_GUN to hold an EmpGunItem; initializeClient is handed a callback that
     * registers the extension for that same item.
     */
    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        ((EmpGunItem) SbwEwAddon.EMP_GUN.get()).initializeClient(ext -> event.registerItem(ext, SbwEwAddon.EMP_GUN.get()));
    }
}

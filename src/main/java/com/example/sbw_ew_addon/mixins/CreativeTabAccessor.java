/*
 * Exposes the creative inventory screen's static selectedTab field through a Mixin accessor.
 */
package com.example.sbw_ew_addon.mixins;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreativeModeInventoryScreen.class)
public interface CreativeTabAccessor {

    @Accessor("selectedTab")
    static CreativeModeTab sbwEw$selectedTab() {
        // Mixin replaces this body, so the throw runs only if the accessor was not applied.
        throw new AssertionError();
    }
}

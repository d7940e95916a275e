/*
 * Redirects each DeferredHolder.get() call inside JavelinHudOverlay.render. When the client player
 * holds an EwJavelinItem in the main hand, the lookup of ModItems.JAVELIN yields that held item
 * instead of the stock javelin.
 */
package com.example.sbw_ew_addon.mixins;

import com.atsuishio.superbwarfare.client.overlay.JavelinHudOverlay;
import com.atsuishio.superbwarfare.init.ModItems;
import com.example.sbw_ew_addon.EwJavelinItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Swaps {@link ModItems#JAVELIN} for {@link EwJavelinItem} inside {@link com.atsuishio.superbwarfare.client.overlay.JavelinHudOverlay}
 * so the HUD also shows when the player holds the addon javelin.
 */
@Mixin(value = JavelinHudOverlay.class, remap = false)
public abstract class JavelinHudOverlayMixin {

    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/neoforged/neoforge/registries/DeferredHolder;get()Ljava/lang/Object;"
            )
    )
    private Object sbwEw$allowEwJavelin(DeferredHolder<?, ?> holder) {
        Object stock = holder.get();
        // The redirect hits every holder lookup in render, so any holder other than the javelin's
        // keeps its normal result.
        if (holder != ModItems.JAVELIN) {
            return stock;
        }
        Minecraft mc = Minecraft.getInstance();
        // With no client player, or with anything other than an EwJavelinItem in the main hand,
        // the stock item is returned.
        if (mc.player != null) {
            Item held = mc.player.getMainHandItem().getItem();
            if (held instanceof EwJavelinItem) {
                return held;
            }
        }
        return stock;
    }
}

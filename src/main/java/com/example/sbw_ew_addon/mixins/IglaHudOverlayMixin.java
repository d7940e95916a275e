package com.example.sbw_ew_addon.mixins;

import com.atsuishio.superbwarfare.client.overlay.IglaHudOverlay;
import com.atsuishio.superbwarfare.init.ModItems;
import com.example.sbw_ew_addon.EwIglaItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets the stock {@link IglaHudOverlay} show for {@link EwIglaItem}: when the overlay
 * looks up the 9K38 item and the player holds our Igla, the held item is returned instead.
 */
@Mixin(value = IglaHudOverlay.class, remap = false)
public abstract class IglaHudOverlayMixin {

    /**
     * Catches every DeferredHolder.get() in render; only the IGLA_9K38 lookup can be changed, by
     * identity comparison.
     */
    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/neoforged/neoforge/registries/DeferredHolder;get()Ljava/lang/Object;"
            )
    )
    private Object sbwEw$allowEwIgla(DeferredHolder<?, ?> holder) {
        // The stock value is always fetched first, so other holders behave exactly as before.
        Object stock = holder.get();
        if (holder != ModItems.IGLA_9K38) {
            return stock;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return stock;
        }
        // Only the main hand is checked; an EwIglaItem in the off hand still gets the stock item.
        Item held = mc.player.getMainHandItem().getItem();
        if (held instanceof EwIglaItem) {
            return held;
        }
        return stock;
    }
}

package com.example.sbw_ew_addon.mixins;

import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.example.sbw_ew_addon.DestructiveBlockSeek;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the war mod's client seek to DestructiveBlockSeek: while it handles the tick (an EW
 * launcher with destructive ammo), the stock entity seek is skipped.
 */
@Mixin(value = ClientEventHandler.class, remap = false)
public abstract class ClientEventHandlerMixin {

    @Inject(method = "handleGunSeek", at = @At("HEAD"), cancellable = true)
    private void sbwEw$blockSeek(Player player, ItemStack stack, CallbackInfo ci) {
        if (DestructiveBlockSeek.handle(player, stack, (ClientEventHandler) (Object) this)) {
            ci.cancel();
        }
    }
}

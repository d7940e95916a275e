/*
 * Freezes the local player's mouse-driven rotation while an interceptor is active, by cancelling
 * Entity.turn at its start whenever DroneInterceptorItem.findActive returns a non-empty stack.
 */
package com.example.sbw_ew_addon.mixins;

import com.example.sbw_ew_addon.DroneInterceptorItem;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityLookLockMixin {

    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void sbwEw$lockInterceptorLook(double yaw, double pitch, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Only the client's own player is locked; every other entity turns normally.
        if (!(self instanceof LocalPlayer player)) {
            return;
        }
        if (!DroneInterceptorItem.findActive(player).isEmpty()) {
            ci.cancel();
        }
    }
}

/*
 * Makes a player that AdvancedDroneChunkLoader.isFpvParkedGhost reports as a parked ghost answer
 * false to two LivingEntity checks, picking and being in a wall. Other living entities run the
 * normal methods.
 */
package com.example.sbw_ew_addon.mixins;

import com.example.sbw_ew_addon.AdvancedDroneChunkLoader;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityFpvGhostMixin {

    /**
     * Cancelling at the head with false lets entity picking, such as crosshair targeting, pass
     * over the ghost.
     */
    @Inject(method = "isPickable", at = @At("HEAD"), cancellable = true)
    private void sbwEw$noPick(CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof Player player && AdvancedDroneChunkLoader.isFpvParkedGhost(player)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Returning false early keeps the ghost from counting as inside a block, even while its box
     * overlaps one.
     */
    @Inject(method = "isInWall", at = @At("HEAD"), cancellable = true)
    private void sbwEw$noWallOverlay(CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof Player player && AdvancedDroneChunkLoader.isFpvParkedGhost(player)) {
            cir.setReturnValue(false);
        }
    }
}

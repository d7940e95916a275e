/*
 * Makes players that AdvancedDroneChunkLoader.isFpvParkedGhost reports physically absent: zero
 * size, a zero-volume bounding box at their position, and no collision, attacks, picking or
 * pushing. Every hook checks the same predicate on each call, so a player behaves normally again
 * as soon as it reports false. Only Player instances are checked; other entities pass through.
 */
package com.example.sbw_ew_addon.mixins;

import com.example.sbw_ew_addon.AdvancedDroneChunkLoader;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityFpvGhostMixin {

    /**
     * Returning at HEAD skips the pose-based size lookup for such players.
     */
    @Inject(method = "getDimensions", at = @At("HEAD"), cancellable = true)
    private void sbwEw$zeroSize(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player && AdvancedDroneChunkLoader.isFpvParkedGhost(player)) {
            cir.setReturnValue(EntityDimensions.scalable(0.0F, 0.0F));
        }
    }

    /**
     * Hooked at RETURN rather than HEAD, so the normal box is built first and then replaced by a
     * degenerate box with both corners at the entity's position.
     */
    @Inject(method = "getBoundingBox", at = @At("RETURN"), cancellable = true)
    private void sbwEw$zeroGhostBox(CallbackInfoReturnable<AABB> cir) {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Player player) || !AdvancedDroneChunkLoader.isFpvParkedGhost(player)) {
            return;
        }
        double x = self.getX();
        double y = self.getY();
        double z = self.getZ();
        cir.setReturnValue(new AABB(x, y, z, x, y, z));
    }

    /**
     * This hook and the three below return false at HEAD for a parked ghost, so the body of
     * Entity's method is skipped.
     */
    @Inject(method = "canBeCollidedWith", at = @At("HEAD"), cancellable = true)
    private void sbwEw$noCollide(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player && AdvancedDroneChunkLoader.isFpvParkedGhost(player)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isAttackable", at = @At("HEAD"), cancellable = true)
    private void sbwEw$noAttack(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player && AdvancedDroneChunkLoader.isFpvParkedGhost(player)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isPickable", at = @At("HEAD"), cancellable = true)
    private void sbwEw$noPickEntity(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player && AdvancedDroneChunkLoader.isFpvParkedGhost(player)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
    private void sbwEw$noPush(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player && AdvancedDroneChunkLoader.isFpvParkedGhost(player)) {
            cir.setReturnValue(false);
        }
    }
}

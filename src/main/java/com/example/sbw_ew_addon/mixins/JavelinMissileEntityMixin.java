/*
 * Runs at the end of each JavelinMissileEntity tick. Missiles that DestructiveRocket.isMarked
 * accepts get block guidance and a speed cap and then return early. Every other missile gets
 * ManeuveringAaMissile.tickAirIntercept steering.
 */
package com.example.sbw_ew_addon.mixins;

import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.example.sbw_ew_addon.DestructiveBlockGuidance;
import com.example.sbw_ew_addon.DestructiveRocket;
import com.example.sbw_ew_addon.ManeuveringAaMissile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = JavelinMissileEntity.class, remap = false)
public abstract class JavelinMissileEntityMixin {

    @Inject(method = {"tick", "m_8119_"}, at = @At("TAIL"))
    private void sbwEw$airIntercept(CallbackInfo ci) {
        MissileProjectile self = (MissileProjectile) (Object) this;
        if (DestructiveRocket.isMarked(self)) {
            DestructiveBlockGuidance.tick(self);
            // The squared speed is compared with 3.5 squared (12.25): velocity (0, 4, 0) gives 16,
            // so it is reset to the look direction at 3.5 blocks per tick.
            if (self.getDeltaMovement().lengthSqr() > 3.5 * 3.5) {
                self.setDeltaMovement(self.getLookAngle().scale(3.5));
            }
            return;
        }
        ManeuveringAaMissile.tickAirIntercept(self);
    }
}

/*
 * Runs at the end of each IglaMissileEntity tick. A missile that DestructiveRocket.isMarked
 * accepts is steered by DestructiveBlockGuidance.tick and has its speed capped, and only an
 * unmarked one goes on to ManeuveringAaMissile.tickAirIntercept.
 */
package com.example.sbw_ew_addon.mixins;

import com.atsuishio.superbwarfare.entity.projectile.IglaMissileEntity;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.example.sbw_ew_addon.DestructiveBlockGuidance;
import com.example.sbw_ew_addon.DestructiveRocket;
import com.example.sbw_ew_addon.ManeuveringAaMissile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IglaMissileEntity.class, remap = false)
public abstract class IglaMissileEntityMixin {

    @Inject(method = {"tick", "m_8119_"}, at = @At("TAIL"))
    private void sbwEw$droneIntercept(CallbackInfo ci) {
        MissileProjectile self = (MissileProjectile) (Object) this;
        if (DestructiveRocket.isMarked(self)) {
            DestructiveBlockGuidance.tick(self);
            // Comparing squared lengths skips a square root: velocity (3, 3, 0) gives 18 > 12.25,
            // so it is replaced by the look vector at length 3.5.
            if (self.getDeltaMovement().lengthSqr() > 3.5 * 3.5) {
                self.setDeltaMovement(self.getLookAngle().scale(3.5));
            }
            return;
        }
        ManeuveringAaMissile.tickAirIntercept(self);
    }
}

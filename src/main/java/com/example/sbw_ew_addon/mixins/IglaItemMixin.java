/*
 * Adjusts projectiles fired by the Igla launcher's shoot method at the moment they are added to
 * the level. The shoot parameters are stored in a thread-local at the start of shoot and removed
 * at its return, so the redirected addFreshEntity call inside shoot can read them. Depending on
 * the ammo data, the projectile is marked, given a block target, or relaunched along the shooter's
 * look before it is added. Marks that need the entity to be in the level are applied afterwards.
 */
package com.example.sbw_ew_addon.mixins;

import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.item.gun.launcher.IglaItem;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import com.example.sbw_ew_addon.DestructiveBlockGuidance;
import com.example.sbw_ew_addon.DestructiveRocket;
import com.example.sbw_ew_addon.DestructiveRocketFxTracker;
import com.example.sbw_ew_addon.ManeuveringAaMissile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IglaItem.class, remap = false)
public abstract class IglaItemMixin {

    /**
     * Each thread has its own slot, so concurrent shoot calls on different threads never see each
     * other's parameters; a value is present only between the HEAD and RETURN hooks.
     */
    private static final ThreadLocal<ShootParameters> PARAMS = new ThreadLocal<>();

    @Inject(method = "shoot", at = @At("HEAD"))
    private void sbwEw$captureParams(ShootParameters parameters, CallbackInfo ci) {
        PARAMS.set(parameters);
    }

    @Inject(method = "shoot", at = @At("RETURN"))
    private void sbwEw$clearParams(ShootParameters parameters, CallbackInfo ci) {
        PARAMS.remove();
    }

    /**
     * Replaces every addFreshEntity call in shoot; the real call still happens below, and its
     * result is returned unchanged.
     */
    @Redirect(
            method = "shoot",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true
            )
    )
    private boolean sbwEw$onSpawn(Level level, Entity entity) {
        ShootParameters params = PARAMS.get();
        // Without captured parameters or ammo data, the entity is added with no changes.
        if (params != null && params.data != null) {
            // The destructive mark happens before addFreshEntity, so it is already set when the
            // entity joins the level.
            DestructiveRocket.markIfOurs(params.data, entity);

            // The target is looked up before the ammo checks, but only the non-destructive branch
            // uses it.
            Entity target = resolveTarget(params);
            if (DestructiveRocket.isOurAmmo(params.data)) {
                if (entity instanceof MissileProjectile) {
                    // If there is no aimed position, the block target is the point 48 blocks along
                    // the shooter's look from its eyes. Example: eyes at (0, 65, 0) looking along
                    // +Z give (0, 65, 48).
                    Vec3 blockTarget = params.targetPos;
                    if (blockTarget == null && params.shooter != null) {
                        blockTarget = params.shooter.getEyePosition().add(params.shooter.getLookAngle().scale(48.0));
                    }
                    if (blockTarget != null) {
                        DestructiveBlockGuidance.applySpawnTarget((MissileProjectile) entity, blockTarget, params.shooter);
                    } else if (params.shooter != null && entity instanceof Projectile projectile) {
                        Vec3 look = params.shooter.getLookAngle();
                        projectile.shoot(look.x, look.y, look.z, DestructiveRocket.shootSpeed(params.data), 1.0F);
                    }
                }
            } else if ((target instanceof DroneEntity || ManeuveringAaMissile.isOurAmmo(params.data))
                    && params.shooter != null
                    && entity instanceof Projectile projectile) {
                // A drone target or maneuvering AA ammo relaunches the projectile along the
                // shooter's look at speed 1.5 with inaccuracy 1.0, replacing the velocity shoot
                // gave it.
                Vec3 look = params.shooter.getLookAngle();
                projectile.shoot(look.x, look.y, look.z, 1.5F, 1.0F);
            }
        }

        boolean added = level.addFreshEntity(entity);
        // Marked once in the level, so the launch effect reaches the players tracking it.
        if (added && params != null && params.data != null) {
            ManeuveringAaMissile.markIfOurs(params.data, entity);
        }
        // The FX sync runs only for entities that actually joined the level and carry the
        // destructive mark set before spawning.
        if (added && DestructiveRocket.isMarked(entity)) {
            DestructiveRocketFxTracker.sync(entity, true);
        }
        return added;
    }

    /**
     * Resolution runs only on a server level; on a client, or with no shooter or no target UUID,
     * the result is null. The UUID is passed to EntityFindUtil in its string form.
     */
    private static Entity resolveTarget(ShootParameters params) {
        if (params == null || params.shooter == null || params.targetEntityUUID == null) {
            return null;
        }
        if (!(params.shooter.level() instanceof ServerLevel level)) {
            return null;
        }
        return EntityFindUtil.findEntity(level, String.valueOf(params.targetEntityUUID));
    }
}

/*
 * Hooks JavelinItem.shoot to change how its missile is launched. The shoot parameters are kept in
 * a thread-local from the start of shoot to its return. The redirect of the addFreshEntity call
 * reads them to mark the missile and to aim it at a block destination or relaunch it along the
 * shooter's look. It then spawns the missile and applies the post-spawn mark and effect sync.
 */
package com.example.sbw_ew_addon.mixins;

import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.item.gun.launcher.JavelinItem;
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

@Mixin(value = JavelinItem.class, remap = false)
public abstract class JavelinItemMixin {

    /**
     * Filled only between the HEAD and RETURN injections of shoot; being per thread, a shoot on
     * one thread cannot read or clear another's parameters.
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

    @Redirect(method = "shoot", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
            remap = true))
    private boolean sbwEw$onSpawn(Level level, Entity entity) {
        // With no captured parameters or no data the entity is spawned unchanged, and only the
        // destructive-mark sync after the spawn can still apply.
        ShootParameters p = PARAMS.get();
        if (p != null && p.data != null) {
            // The destructive mark is set before the spawn, so the tick mixins see it from the
            // missile's first tick.
            DestructiveRocket.markIfOurs(p.data, entity);

            Entity target = resolveTarget(p);

            if (DestructiveRocket.isOurAmmo(p.data)) {
                if (entity instanceof MissileProjectile mp) {
                    Vec3 dest = p.targetPos;
                    // With no target position the destination falls back to 48 blocks along the
                    // shooter's look from the eyes, e.g. eye (0, 65, 0) looking due north gives
                    // (0, 65, -48).
                    if (dest == null && p.shooter != null) {
                        dest = p.shooter.getEyePosition().add(p.shooter.getLookAngle().scale(48.0));
                    }
                    if (dest != null) {
                        DestructiveBlockGuidance.applySpawnTarget(mp, dest, p.shooter);
                    } else if (p.shooter != null && entity instanceof Projectile proj) {
                        Vec3 look = p.shooter.getLookAngle();
                        proj.shoot(look.x, look.y + 0.15, look.z, DestructiveRocket.shootSpeed(p.data), 1.0f);
                    }
                }
            } else if (target instanceof DroneEntity || ManeuveringAaMissile.isOurAmmo(p.data)) {
                if (p.shooter != null && entity instanceof Projectile proj) {
                    Vec3 look = p.shooter.getLookAngle();
                    proj.shoot(look.x, look.y, look.z, 1.5f, 1.0f);
                }
            }
        }

        // The original spawn call still runs for every entity, and its result is what shoot
        // receives.
        boolean added = level.addFreshEntity(entity);
        // Marked once in the level (still before its first tick), so the launch effect reaches
        // the players tracking it.
        if (added && p != null && p.data != null) {
            ManeuveringAaMissile.markIfOurs(p.data, entity);
        }
        if (added && DestructiveRocket.isMarked(entity)) {
            DestructiveRocketFxTracker.sync(entity, true);
        }
        return added;
    }

    /**
     * Looks the locked target up from its UUID text and returns null on the client side or when
     * the shooter or the target UUID is missing.
     */
    private static Entity resolveTarget(ShootParameters p) {
        if (p == null || p.shooter == null || p.targetEntityUUID == null) return null;
        if (p.shooter.level() instanceof ServerLevel sl) {
            return EntityFindUtil.findEntity(sl, String.valueOf(p.targetEntityUUID));
        }
        return null;
    }
}

// Stand-in for the war mod: the shared missile launch of its launcher items, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.item.gun.launcher;

import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class LauncherShot {
    private LauncherShot() {
    }

    /** Places the missile at the shooter's eyes, aims it along the look, hands it the lock; the caller adds it to the level. */
    static void aim(MissileProjectile missile, ShootParameters parameters, int guideType) {
        Entity shooter = parameters.shooter;
        Vec3 eye = shooter.getEyePosition();
        Vec3 look = shooter.getLookAngle();
        missile.setOwner(shooter);
        missile.setPos(eye.x + look.x, eye.y + look.y - 0.1, eye.z + look.z);
        float velocity = parameters.data.get(GunProp.VELOCITY).floatValue();
        missile.shoot(look.x, look.y, look.z, velocity, (float) parameters.spread);
        missile.setGuideType(guideType);
        if (parameters.targetEntityUUID != null) {
            missile.setTargetUUID(parameters.targetEntityUUID.toString());
        }
        if (parameters.targetPos != null) {
            missile.setTargetVec(parameters.targetPos);
        }
    }
}

// Stand-in for the war mod: com.atsuishio.superbwarfare.data.gun.ShootParameters, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.data.gun;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Everything one shot needs: the gun's data, who shoots, the locked target and the spread. */
public class ShootParameters {
    public final GunData data;
    public final Entity shooter;
    public final Vec3 targetPos;
    public final UUID targetEntityUUID;
    public final double spread;
    public final boolean zoom;

    public ShootParameters(GunData data, Entity shooter, Vec3 targetPos, UUID targetEntityUUID, double spread, boolean zoom) {
        this.data = data;
        this.shooter = shooter;
        this.targetPos = targetPos;
        this.targetEntityUUID = targetEntityUUID;
        this.spread = spread;
        this.zoom = zoom;
    }
}

// Stand-in for the war mod: com.atsuishio.superbwarfare.entity.projectile.IglaMissileEntity, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A heat-seeking anti-air missile: fast, turns hard, small blast. */
public class IglaMissileEntity extends MissileProjectile {
    public IglaMissileEntity(EntityType<? extends IglaMissileEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected float turnRate() {
        return 14.0F;
    }

    @Override
    protected float explosionDamage() {
        return 60.0F;
    }

    @Override
    protected float explosionRadius() {
        return 3.0F;
    }

    @Override
    public void tick() {
        super.tick();
    }
}

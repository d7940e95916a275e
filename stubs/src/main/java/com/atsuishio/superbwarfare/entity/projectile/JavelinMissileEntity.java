// Stand-in for the war mod: com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An anti-armour missile: slower to turn, large blast. */
public class JavelinMissileEntity extends MissileProjectile {
    public JavelinMissileEntity(EntityType<? extends JavelinMissileEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected float turnRate() {
        return 8.0F;
    }

    @Override
    protected float explosionDamage() {
        return 300.0F;
    }

    @Override
    protected float explosionRadius() {
        return 5.0F;
    }

    @Override
    public void tick() {
        super.tick();
    }
}

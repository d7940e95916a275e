// Stand-in for the war mod: com.atsuishio.superbwarfare.item.gun.launcher.IglaItem, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.item.gun.launcher;

import java.util.List;

import com.atsuishio.superbwarfare.data.gun.AmmoConsumer;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.projectile.IglaMissileEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Shoulder-fired anti-air launcher: fires a heat-seeking missile at the locked target. */
public class IglaItem extends GunItem {
    public IglaItem() {
        super(new Item.Properties().stacksTo(1));
        setProp(GunProp.VELOCITY, 3.0);
        setProp(GunProp.SEEK_TIME, 20);
        setProp(GunProp.SEEK_RANGE, 512.0);
        setProp(GunProp.SEEK_ANGLE, 6.0);
        setProp(GunProp.MAGAZINE, 1);
        setProp(GunProp.AMMO_CONSUMER, List.of(new AmmoConsumer(ModItems.IGLA_MISSILE::get)));
    }

    @Override
    public void shoot(ShootParameters parameters) {
        if (parameters.shooter == null) {
            return;
        }
        Level level = parameters.shooter.level();
        IglaMissileEntity missile = new IglaMissileEntity(ModEntities.IGLA_MISSILE.get(), level);
        LauncherShot.aim(missile, parameters, 0);
        level.addFreshEntity(missile);
    }
}

// Stand-in for the war mod: com.atsuishio.superbwarfare.item.gun.launcher.JavelinItem, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.item.gun.launcher;

import java.util.List;

import com.atsuishio.superbwarfare.data.gun.AmmoConsumer;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Anti-tank launcher: fires a guided missile at the locked target or position. */
public class JavelinItem extends GunItem {
    public JavelinItem() {
        super(new Item.Properties().stacksTo(1));
        setProp(GunProp.VELOCITY, 2.0);
        setProp(GunProp.SEEK_TIME, 30);
        setProp(GunProp.SEEK_RANGE, 384.0);
        setProp(GunProp.SEEK_ANGLE, 6.0);
        setProp(GunProp.MAGAZINE, 1);
        setProp(GunProp.AMMO_CONSUMER, List.of(new AmmoConsumer(ModItems.JAVELIN_MISSILE::get)));
    }

    @Override
    public void shoot(ShootParameters parameters) {
        if (parameters.shooter == null) {
            return;
        }
        Level level = parameters.shooter.level();
        JavelinMissileEntity missile = new JavelinMissileEntity(ModEntities.JAVELIN_MISSILE.get(), level);
        LauncherShot.aim(missile, parameters, parameters.targetPos != null && parameters.targetEntityUUID == null ? 1 : 0);
        level.addFreshEntity(missile);
    }
}

/*
 * Rare deployable item whose spawn hook builds a new advanced drone of the registered entity type
 * in the given level; the entity is only created here, not positioned or added.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.item.misc.AbstractDeployerItem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public class AdvancedDroneItem extends AbstractDeployerItem {
    public AdvancedDroneItem(Item.Properties properties) {
        super(properties.rarity(Rarity.RARE));
    }

    public Entity spawnDeployedEntity(Level level, Player player) {
        return new AdvancedDroneEntity(SbwEwAddon.ADVANCED_DRONE.get(), level);
    }
}

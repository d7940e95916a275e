package com.example.sbw_ew_addon;

import net.minecraft.world.item.Item;

/**
 * Ammo for the EW Igla and Javelin. A rocket fired from this stack is marked by DestructiveRocket
 * and guided onto blocks instead of entities.
 */
public class DestructiveRocketItem extends Item {
    public DestructiveRocketItem(Item.Properties properties) {
        super(properties);
    }
}

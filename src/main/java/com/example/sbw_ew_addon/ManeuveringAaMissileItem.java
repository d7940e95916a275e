package com.example.sbw_ew_addon;

import net.minecraft.world.item.Item;

/**
 * Ammo for the EW Igla and Javelin. A missile fired from this stack is marked by
 * ManeuveringAaMissile and flies the maneuvering anti-air guidance.
 */
public class ManeuveringAaMissileItem extends Item {
    public ManeuveringAaMissileItem(Item.Properties properties) {
        super(properties);
    }
}

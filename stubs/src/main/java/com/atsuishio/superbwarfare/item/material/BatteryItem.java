// Stand-in for the war mod: com.atsuishio.superbwarfare.item.material.BatteryItem, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.item.material;

import net.minecraft.world.item.Item;

public class BatteryItem extends Item {
    public BatteryItem(Item.Properties properties) {
        super(properties);
    }
}

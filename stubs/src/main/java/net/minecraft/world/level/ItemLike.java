// Stand-in for the game (Minecraft): net.minecraft.world.level.ItemLike, a plain replacement written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}

// Stand-in for the game (Minecraft): net.minecraft.world.inventory.ClickType, a plain replacement written from the mod's calls.
package net.minecraft.world.inventory;

public enum ClickType {
    SWAP
}

// Stand-in for the game (Minecraft): net.minecraft.world.inventory.ContainerData, a plain replacement written from the mod's calls.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}

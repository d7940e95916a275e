// Stand-in for the game (Minecraft): net.minecraft.world.item.TooltipFlag, a plain replacement written from the mod's calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();

}

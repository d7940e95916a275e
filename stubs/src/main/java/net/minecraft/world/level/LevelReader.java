// Stand-in for the game (Minecraft): net.minecraft.world.level.LevelReader, a plain replacement written from the mod's calls.
package net.minecraft.world.level;

/** Read access to a world's blocks; Level is one. */
public interface LevelReader extends BlockGetter {
}

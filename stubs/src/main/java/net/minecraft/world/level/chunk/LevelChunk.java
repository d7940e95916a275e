// Stand-in for the game (Minecraft): net.minecraft.world.level.chunk.LevelChunk, a plain replacement written from the mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A 16x16 column of a level; the blocks themselves stay in the Level. */
public class LevelChunk {
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() { return pos; }
}

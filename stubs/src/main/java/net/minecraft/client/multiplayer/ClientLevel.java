// Stand-in for the game (Minecraft): net.minecraft.client.multiplayer.ClientLevel, a plain replacement written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's copy of a level, with its chunk window. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;

    public ClientLevel(ResourceKey<Level> dimension, int viewRadius) {
        super(dimension, true);
        this.chunkSource = new ClientChunkCache(viewRadius);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }
}

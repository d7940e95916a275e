// Stand-in for the game (Minecraft): net.minecraft.client.multiplayer.ClientChunkCache, a plain replacement written from the mod's calls.
package net.minecraft.client.multiplayer;

/** The client's chunk window: its centre chunk and radius; a chunk is in view within the radius. */
public class ClientChunkCache {
    private int viewCenterX;
    private int viewCenterZ;
    private final int viewRadius;

    public ClientChunkCache(int viewRadius) {
        this.viewRadius = viewRadius;
    }

    public void updateViewCenter(int chunkX, int chunkZ) {
        this.viewCenterX = chunkX;
        this.viewCenterZ = chunkZ;
    }

    public boolean inRange(int chunkX, int chunkZ) {
        return Math.abs(chunkX - viewCenterX) <= viewRadius && Math.abs(chunkZ - viewCenterZ) <= viewRadius;
    }
}

// Stand-in for the game (Minecraft): net.minecraft.server.level.ServerChunkCache, a plain replacement written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Chunk tickets with their expiry, the chunks asked for, and the entity tracker. */
public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final List<Ticket<?>> tickets = new ArrayList<>();
    private final Set<ChunkPos> loaded = new HashSet<>();

    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T key, boolean forceTicks, long createdAt) {}

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key) {
        addRegionTicket(type, pos, radius, key, false);
    }

    /** Adding the same ticket again renews it. */
    public synchronized <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key, boolean forceTicks) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.radius() == radius && java.util.Objects.equals(t.key(), key));
        tickets.add(new Ticket<>(type, pos, radius, key, forceTicks, level.getGameTime()));
    }

    /** Drops tickets whose type's lifespan has run out. */
    public synchronized void tick() {
        long now = level.getGameTime();
        tickets.removeIf(t -> t.type().timeout() > 0 && now - t.createdAt() >= t.type().timeout());
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        ChunkPos pos = new ChunkPos(x, z);
        synchronized (this) {
            // A chunk counts as loaded only once a getChunk call asks with load set to true, and
            // nothing unloads it, unlike the game, which unloads chunks that nothing holds.
            if (!load && !loaded.contains(pos)) return null;
            loaded.add(pos);
        }
        return level.getChunk(x, z);
    }

    public void move(ServerPlayer player) { chunkMap.move(player); }

    public void addEntity(Entity entity) { chunkMap.addEntity(entity); }

    public void removeEntity(Entity entity) { chunkMap.removeEntity(entity); }

    public void broadcast(Entity entity, Packet<?> packet) { chunkMap.broadcast(entity, packet); }

    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        chunkMap.broadcast(entity, packet);
        if (entity instanceof ServerPlayer p) p.connection.send(packet);
    }
}

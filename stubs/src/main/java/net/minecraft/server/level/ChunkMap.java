// Stand-in for the game (Minecraft): net.minecraft.server.level.ChunkMap, a plain replacement written from the mod's calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Which players track which entities, by view distance measured in chunks. */
public class ChunkMap {
    final ServerLevel level;
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    public ChunkMap(ServerLevel level) { this.level = level; }

    int viewDistance() { return level.getServer().getPlayerList().getViewDistance(); }

    public void addEntity(Entity entity) {
        if (entityMap.containsKey(entity.getId())) return;
        TrackedEntity t = new TrackedEntity(entity);
        entityMap.put(entity.getId(), t);
        for (ServerPlayer p : level.players()) t.updatePlayer(p);
    }

    public void removeEntity(Entity entity) {
        TrackedEntity t = entityMap.remove(entity.getId());
        if (t != null) t.seenBy.clear();
        if (entity instanceof ServerPlayer p) for (TrackedEntity other : entityMap.values()) other.seenBy.remove(p);
    }

    /** The player's section position follows where the player is. */
    void updatePlayerPos(ServerPlayer player) {
        player.setLastSectionPos(SectionPos.of(BlockPos.containing(player.position())));
    }

    public void move(ServerPlayer player) {
        updatePlayerPos(player);
        for (TrackedEntity t : entityMap.values()) t.updatePlayer(player);
    }

    /** Squared horizontal distance from the entity to the middle of the chunk. */
    static double euclideanDistanceSquared(ChunkPos chunkPos, Entity entity) {
        double dx = chunkPos.getMiddleBlockX() - entity.getX();
        double dz = chunkPos.getMiddleBlockZ() - entity.getZ();
        return dx * dx + dz * dz;
    }

    void broadcast(Entity entity, Packet<?> packet) {
        TrackedEntity t = entityMap.get(entity.getId());
        if (t != null) for (ServerPlayer p : t.seenBy) p.connection.send(packet);
    }

    class TrackedEntity {
        final Entity entity;
        final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) { this.entity = entity; }

        /** The player sees the entity while the entity's chunk is within the view distance of the player; StartTracking when it begins to. */
        public void updatePlayer(ServerPlayer player) {
            if (player == entity) return;
            double range = viewDistance() * 16.0;
            boolean inView = euclideanDistanceSquared(new ChunkPos(entity.blockPosition()), player) <= range * range;
            if (inView && !player.hasDisconnected() && player.level() == level) {
                if (seenBy.add(player)) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            } else seenBy.remove(player);
        }
    }
}

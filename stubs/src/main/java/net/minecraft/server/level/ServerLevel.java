// Stand-in for the game (Minecraft): net.minecraft.server.level.ServerLevel, a plain replacement written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A level on the server: it has its server, chunk tickets and tracker, and records the particles sent. */
public class ServerLevel extends Level {
    private static final int PARTICLE_LOG_LIMIT = 512;
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<SentParticles> sentParticles = new ArrayList<>();

    public record SentParticles(ParticleOptions type, double x, double y, double z, int count,
                                double dx, double dy, double dz, double speed) {}

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : super.players()) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        chunkSource.addEntity(entity);
        return true;
    }

    /** Records the particles; returns how many players were in the level to see them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        synchronized (sentParticles) {
            if (sentParticles.size() >= PARTICLE_LOG_LIMIT) sentParticles.remove(0);
            sentParticles.add(new SentParticles(type, x, y, z, count, dx, dy, dz, speed));
        }
        return players().size();
    }

    public List<SentParticles> sentParticles() {
        synchronized (sentParticles) { return List.copyOf(sentParticles); }
    }

    /** One level tick: time advances, tickets age, every live entity ticks, then the block entities. */
    public void tick() {
        setGameTime(getGameTime() + 1);
        chunkSource.tick();
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved()) e.tick();
            if (e.isRemoved()) chunkSource.removeEntity(e);
        }
        tickBlockEntities();
    }
}

// Stand-in for the game (Minecraft): net.minecraft.server.players.PlayerList, a plain replacement written from the mod's calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server, the operators, and the view distance. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** The player joins: it is listed and added to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        player.serverLevel().getChunkSource().move(player);
    }

    /** The player leaves: it is marked disconnected and taken out of its level. */
    public void remove(ServerPlayer player) {
        player.disconnect();
        players.remove(player);
        player.serverLevel().getChunkSource().removeEntity(player);
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public int getViewDistance() { return viewDistance; }

    public synchronized void op(GameProfile profile) { op(profile, 4); }

    /** Makes the profile an operator of the given permission level (1-4); 0 takes the operator status away. */
    public synchronized void op(GameProfile profile, int level) {
        if (level <= 0) ops.remove(profile.getId()); else ops.put(profile.getId(), level);
    }

    public synchronized boolean isOp(GameProfile profile) { return ops.containsKey(profile.getId()); }

    /** The profile's permission level: its operator level, else 0. */
    public synchronized int getPermissionLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }

    public List<ServerPlayer> getOps() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players) if (isOp(p.getGameProfile())) out.add(p);
        return out;
    }
}

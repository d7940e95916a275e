// Stand-in for the game (Minecraft): net.minecraft.server.players.PlayerList, a plain replacement written from the mod's calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server, the operators, and the view distance. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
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
        player.discard();
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public int getViewDistance() { return viewDistance; }

    public void setViewDistance(int viewDistance) { this.viewDistance = viewDistance; }

    public synchronized void op(GameProfile profile) { ops.add(profile.getId()); }

    public synchronized boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    public List<ServerPlayer> getOps() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players) if (isOp(p.getGameProfile())) out.add(p);
        return out;
    }
}

// Stand-in for the game (Minecraft): net.minecraft.server.MinecraftServer, a plain replacement written from the mod's calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

/**
 * The server: its levels, players, commands, tick count, and the tasks handed to it. Tasks from
 * execute and tell run on the next tickServer whose tick count has reached theirs.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands;
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer() { this(new Commands()); }

    /** A server running the given commands (the host hands it the dispatcher the mods registered theirs on). */
    public MinecraftServer(Commands commands) { this.commands = commands; }

    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(this, dimension);
        levels.put(dimension, level);
        return level;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public ServerLevel overworld() { return levels.values().iterator().next(); }

    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public int getTickCount() { return tickCount; }

    public void execute(Runnable task) { pending.add(task); }

    public void tell(TickTask task) { pending.add(task); }

    /** Runs the tasks that are due; a TickTask waits for its tick. */
    public void runAllTasks() {
        List<Runnable> later = new ArrayList<>();
        Runnable r;
        while ((r = pending.poll()) != null) {
            if (r instanceof TickTask t && t.getTick() > tickCount) { later.add(r); continue; }
            try {
                r.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task", e);
            }
        }
        pending.addAll(later);
    }

    /** One server tick: the count goes up, due tasks run, then each level ticks. */
    public void tickServer() { tickServer(ServerLevel::tick); }

    /** One server tick whose levels tick through the given step (the host wraps them with the level tick events). */
    public void tickServer(java.util.function.Consumer<ServerLevel> tickLevel) {
        tickCount++;
        runAllTasks();
        for (ServerLevel level : getAllLevels()) tickLevel.accept(level);
    }

    /** The operator level of the profile (4 for a plain op), else 0. */
    public int getProfilePermissions(GameProfile profile) { return playerList.getPermissionLevel(profile); }

    /** The console: permission level 4, in the overworld at its origin. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, levels.isEmpty() ? null : overworld(), Vec3.ZERO, null, 4, "Server");
    }
}

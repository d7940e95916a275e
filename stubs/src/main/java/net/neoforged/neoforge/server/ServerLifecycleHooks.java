// Stand-in for NeoForge: net.neoforged.neoforge.server.ServerLifecycleHooks, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    /** The running server, or null when none runs. */
    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Host side: set when the host's server starts, cleared (null) when it stops. */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}

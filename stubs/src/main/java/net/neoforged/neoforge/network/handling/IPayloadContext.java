// Stand-in for NeoForge: net.neoforged.neoforge.network.handling.IPayloadContext, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

/** What a payload handler is told: the receiving side's player and the direction it travelled. */
public interface IPayloadContext {
    /** The player on the receiving side: the server's player for a payload to the server, the local player for one to the client. */
    Player player();

    PacketFlow flow();

    /** Runs the work on the receiving side's main thread; the in-process host runs it at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}

// Stand-in for NeoForge: net.neoforged.neoforge.network.registration.NetworkRegistry, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registered payload types, and in-process delivery: a payload is encoded with its codec,
 * decoded again and handed to the registered handler on the receiving side.
 */
public final class NetworkRegistry {
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow, String version) {}

    private static final Logger LOGGER = LoggerFactory.getLogger("network");
    private static final Map<ResourceLocation, Entry<?>> ENTRIES = new LinkedHashMap<>();
    private static final Deque<String> LOG = new ArrayDeque<>();
    private static final int LOG_LIMIT = 512;

    private NetworkRegistry() {}

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow, String version) {
        if (ENTRIES.containsKey(type.id())) throw new IllegalStateException("Payload type " + type.id() + " is already registered");
        ENTRIES.put(type.id(), new Entry<>(type, codec, handler, flow, version));
    }

    public static synchronized Collection<Entry<?>> entries() {
        return new ArrayList<>(ENTRIES.values());
    }

    /** What was sent, newest last: "to_server|to_client id -> player name" or "... (no receiver)". */
    public static synchronized List<String> log() {
        return new ArrayList<>(LOG);
    }

    private static synchronized void record(String line) {
        if (LOG.size() >= LOG_LIMIT) LOG.removeFirst();
        LOG.addLast(line);
    }

    /**
     * Sends the payload in the given direction: encoded and decoded through its codec, then, when
     * there is a receiving player, handled by its handler with that player as the context's.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, PacketFlow flow, Player receiver) {
        Entry<T> entry;
        synchronized (NetworkRegistry.class) {
            entry = (Entry<T>) ENTRIES.get(payload.type().id());
        }
        if (entry == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        if (entry.flow() != flow) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may only be sent " + directionName(entry.flow()));
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        entry.codec().encode(buf, (T) payload);
        // The handler gets this decoded copy and not the sent object, so a codec that loses a
        // field shows that loss here.
        T copy = entry.codec().decode(buf);
        record(directionName(flow) + " " + payload.type().id() + (receiver == null ? " (no receiver)" : " -> " + receiver.getName().getString()));
        if (receiver == null) return;
        entry.handler().handle(copy, new Context(receiver, flow));
    }

    public static String directionName(PacketFlow flow) {
        return flow == PacketFlow.SERVERBOUND ? "to_server" : "to_client";
    }

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // Runs the task at once on the calling thread, unlike NeoForge, which queues it for
            // the main thread; an exception is logged and returned as a failed future rather than
            // rethrown.
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (Throwable t) {
                LOGGER.error("Payload work failed", t);
                return CompletableFuture.failedFuture(t);
            }
        }
    }
}

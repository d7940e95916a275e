// Stand-in for NeoForge: net.neoforged.neoforge.client.event.ClientTickEvent, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around each client tick. */
public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}

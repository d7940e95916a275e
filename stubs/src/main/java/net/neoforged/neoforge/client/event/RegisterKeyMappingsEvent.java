// Stand-in for NeoForge: net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus: key mappings registered here appear in the controls. */
public class RegisterKeyMappingsEvent extends Event {
    private final Consumer<KeyMapping> sink;

    public RegisterKeyMappingsEvent(Consumer<KeyMapping> sink) {
        this.sink = sink;
    }

    public void register(KeyMapping key) {
        sink.accept(key);
    }
}

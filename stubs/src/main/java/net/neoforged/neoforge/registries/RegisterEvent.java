// Stand-in for NeoForge: net.neoforged.neoforge.registries.RegisterEvent, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.registries;

import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/** Posted on each mod bus once per registry; entries registered here go to the host's registry. */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final BiConsumer<ResourceLocation, Object> sink;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, BiConsumer<ResourceLocation, Object> sink) {
        this.registryKey = registryKey;
        this.sink = sink;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (!registryKey.equals(key)) return;
        sink.accept(name, valueSupplier.get());
    }
}

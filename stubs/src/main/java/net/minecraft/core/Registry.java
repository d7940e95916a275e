// Stand-in for the game (Minecraft): net.minecraft.core.Registry, a plain replacement written from the mod's calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A plain keyed registry: what is registered is looked up both ways. */
public class Registry<T> implements Iterable<T> {
    public static final ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation loc, T value) {
        synchronized (registry) {
            // Only duplicate locations are rejected. The game's registries also refuse new entries
            // once frozen after startup, but this stub never freezes, so a late registration
            // succeeds.
            if (registry.byLocation.containsKey(loc))
                throw new IllegalStateException("Duplicate registration " + loc + " in " + registry.key.location());
            registry.byLocation.put(loc, value);
            registry.byValue.put(value, loc);
        }
        return value;
    }

    public synchronized ResourceLocation getKey(T value) { return byValue.get(value); }

    public synchronized T get(ResourceLocation loc) { return byLocation.get(loc); }

    @Override public synchronized Iterator<T> iterator() { return java.util.List.copyOf(byLocation.values()).iterator(); }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}

// Stand-in for NeoForge: net.neoforged.neoforge.registries.DeferredHolder, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** A registry entry that is bound to its value when the registry event for its registry fires. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    /** The value; fails before the registry event has bound it, as the game's does. */
    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + id);
        return value;
    }

    public ResourceLocation getId() { return id; }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public String toString() { return "DeferredHolder{" + id + "}"; }
}

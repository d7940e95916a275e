// Stand-in for the game (Minecraft): net.minecraft.core.HolderLookup, a plain replacement written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    /** Gives the registries by their keys; handed to saving and loading. */
    interface Provider {
        <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);
    }
}

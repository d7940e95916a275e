// Stand-in for NeoForge/FML: net.neoforged.fml.ModList, a plain replacement written from the mod's calls.
package net.neoforged.fml;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The ids of the mods present and the containers of those the host constructed; the host fills it while loading. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(containers.get(modId)); }

    /** Host side: a constructed mod's container; its id is marked present. */
    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
        markLoaded(container.getModId());
    }

    /** Host side: marks a mod id as present. */
    public void markLoaded(String modId) { loaded.add(modId); }

    /** Host side: marks a mod id as absent (a restart with another mod set). */
    public void markUnloaded(String modId) { loaded.remove(modId); }

    public Set<String> getLoaded() { return Collections.unmodifiableSet(new LinkedHashSet<>(loaded)); }
}

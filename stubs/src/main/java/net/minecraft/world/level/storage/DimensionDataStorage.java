// Stand-in for the game (Minecraft): net.minecraft.world.level.storage.DimensionDataStorage, a plain replacement written from the mod's calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import org.jetbrains.annotations.Nullable;

/** A level's saved data by name: live instances, and the tags that save() wrote (kept in memory, not on disk). */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();
    private final Supplier<HolderLookup.Provider> registries;

    public DimensionDataStorage(Supplier<HolderLookup.Provider> registries) {
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && saved.containsKey(name)) {
            data = factory.deserializer().apply(saved.get(name).getCompound("data"), registries.get());
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes every dirty entry to its tag and clears its dirty mark. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", e.getValue().save(new CompoundTag(), registries.get()));
            saved.put(e.getKey(), root);
            e.getValue().setDirty(false);
        }
    }

    /** Saves, then drops the live instances: the next get reads them back from their tags, as after a reload. */
    public synchronized void reload() {
        save();
        cache.clear();
    }
}

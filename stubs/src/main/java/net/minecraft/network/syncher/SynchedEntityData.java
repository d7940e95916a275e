// Stand-in for the game (Minecraft): net.minecraft.network.syncher.SynchedEntityData, a plain replacement written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** An entity's synced values by accessor id; a client copy takes them over with assignValues. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
    private static final int MAX_ID = 254;

    private final SyncedDataHolder entity;
    private final DataItem<?>[] items;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] items) {
        this.entity = entity;
        this.items = items;
    }

    /** Ids count up per class, after the highest id of its nearest superclass that defined any. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_POOL.containsKey(clazz)) {
            id = ID_POOL.get(clazz) + 1;
        } else {
            int base = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_POOL.containsKey(c)) { base = ID_POOL.get(c) + 1; break; }
            }
            id = base;
        }
        if (id > MAX_ID) throw new IllegalArgumentException("Data value id is too big: " + id);
        ID_POOL.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        int id = key.id();
        if (id < 0 || id >= items.length || items[id] == null)
            throw new IllegalArgumentException("Data value id " + id + " was not defined for " + entity);
        return (DataItem<T>) items[id];
    }

    public <T> T get(EntityDataAccessor<T> key) { return item(key).value; }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        // The game also marks the value dirty for its next update packet; this stub keeps no dirty
        // state and only notifies the holder.
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.onSyncedDataUpdated(key);
        }
    }

    /** Copies of every value, as the game sends them when an entity comes into view. */
    public List<DataValue<?>> packAll() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> i : items) if (i != null) out.add(i.pack());
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            // The game neither skips unknown ids nor copies values here; it rejects a serializer
            // mismatch and notifies the holder for every value, not only changed ones.
            if (v.id() < 0 || v.id() >= items.length || items[v.id()] == null) continue;
            DataItem item = items[v.id()];
            Object value = ((EntityDataSerializer) item.accessor.serializer()).copy(v.value());
            if (!Objects.equals(value, item.value)) {
                item.value = value;
                entity.onSyncedDataUpdated(item.accessor);
            }
        }
        entity.onSyncedDataUpdated(values);
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        DataValue<T> pack() { return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value)); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    public static class Builder {
        private final SyncedDataHolder entity;
        private final DataItem<?>[] items = new DataItem<?>[MAX_ID + 1];

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            int id = key.id();
            if (items[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            items[id] = new DataItem<>(key, value);
            return this;
        }

        public SynchedEntityData build() {
            int n = 0;
            // The game throws if any id below the highest is left undefined; gaps are allowed
            // here.
            for (int i = 0; i < items.length; i++) if (items[i] != null) n = i + 1;
            DataItem<?>[] out = new DataItem<?>[n];
            System.arraycopy(items, 0, out, 0, n);
            return new SynchedEntityData(entity, out);
        }
    }
}

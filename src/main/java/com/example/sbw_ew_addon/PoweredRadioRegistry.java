package com.example.sbw_ew_addon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Лёгкий in-memory реестр всех запитанных радиостанций.
 */
public final class PoweredRadioRegistry {

    /** Одна запитанная станция. Неизменяемые данные. */
    public static final class Station {
        public final ResourceKey<Level> dimension;
        public final BlockPos pos;
        /** Кэш центра блока, чтобы не создавать Vec3 при каждом поиске. */
        public final Vec3 center;
        public final int frequency;
        public final int volume;
        public final int mode;

        public Station(ResourceKey<Level> dimension, BlockPos pos,
                       int frequency, int volume, int mode) {
            this.dimension = dimension;
            // Copied with immutable() so that a mutable position passed in cannot change the
            // stored key data later.
            this.pos = pos.immutable();
            // Block centre. For example, position (10, 64, -3) gives (10.5, 64.5, -2.5).
            this.center = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            this.frequency = frequency;
            this.volume = volume;
            this.mode = mode;
        }

        public RadioLink.Source asSource() {
            return new RadioLink.Source(pos, frequency, volume, mode, true);
        }
    }

    /**
     * Станции по ключу из хеша ResourceLocation измерения и позиции блока.
     */
    private static final Map<Long, Station> BY_KEY = new ConcurrentHashMap<>();

    private PoweredRadioRegistry() {}

    private static long key(ResourceKey<Level> dim, BlockPos pos) {
        // The dimension hash fills the upper 32 bits and is XORed with the packed position. The
        // same dimension and position always give the same key, so put replaces the earlier
        // station there.
        return ((long) dim.location().hashCode()) << 32 ^ pos.asLong();
    }

    /** Добавит или обновит станцию. На клиенте ничего не делает. */
    public static void put(Level level, BlockPos pos,
                           int frequency, int volume, int mode) {
        if (level.isClientSide) return; // клиенту реестр не нужен
        BY_KEY.put(key(level.dimension(), pos),
            new Station(level.dimension(), pos, frequency, volume, mode));
    }

    /** Снятие станции; только на сервере. */
    public static void remove(Level level, BlockPos pos) {
        // A null or client level is ignored. The overload below has no such side check.
        if (level == null || level.isClientSide) return;
        BY_KEY.remove(key(level.dimension(), pos));
    }

    public static void remove(ResourceKey<Level> dim, BlockPos pos) {
        BY_KEY.remove(key(dim, pos));
    }

    /** Ближайшая станция в измерении, не дальше range от eye. Возвращает null, если в радиусе пусто. */
    @Nullable
    public static Station findNearest(ResourceKey<Level> dimension, Vec3 eye, double range) {
        // The loop compares squared distances, so range 16 starts at 256. The <= test includes a
        // station exactly at range. On equal distances, the station seen later in iteration wins.
        double best = range * range;
        Station bestSt = null;
        for (Station st : BY_KEY.values()) {
            if (!st.dimension.equals(dimension)) continue;
            double d = eye.distanceToSqr(st.center);
            if (d <= best) {
                best = d;
                bestSt = st;
            }
        }
        return bestSt;
    }

    /** Все станции в измерении. */
    public static List<Station> allIn(ResourceKey<Level> dimension) {
        // Returns a new list, so callers may change it without touching the registry.
        List<Station> out = new ArrayList<>();
        for (Station st : BY_KEY.values()) {
            if (st.dimension.equals(dimension)) out.add(st);
        }
        return out;
    }

    /** Удалить все станции в измерении. */
    public static void clearDimension(ResourceKey<Level> dimension) {
        BY_KEY.entrySet().removeIf(e -> e.getValue().dimension.equals(dimension));
    }
}

/*
 * Lists every tunable setting of the client and common configs as Entry objects, each holding its
 * range, step, factory default and category, and reading and writing its config value through a
 * getter and a setter. A static block fills one shared registry when the class loads, and
 * filtering by category, resetting, snapshotting and applying all walk that list in order. Presets
 * are snapshots of every entry keyed by id, kept by name in a single JSON file in the config
 * directory. Saving or deleting a preset reads the whole file, changes one name and writes the
 * whole file back.
 */
package com.example.sbw_ew_addon.client;

import com.example.sbw_ew_addon.ModConfigs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.neoforged.fml.loading.FMLPaths;

/**
 * EW Systems 的调参注册表：把客户端 {@code ModConfigs.CLIENT} 与服务端
 * {@code ModConfigs.COMMON} 的配置项统一枚举，供设置菜单渲染。
 *
 * 每项 {@link Entry} 暴露 数值范围 / 默认值 / 分类，并用闭包桥接到对应的配置值。
 *
 * 同时维护"参数预设"：整份快照序列化进一个独立 JSON 文件，按名字存取、一键套用。
 */
public final class EwSettings {

    /**
     * The menu groups entries by these constants; of() and resetCategory() compare by enum
     * identity, and id is a lowercase key string.
     */
    public enum Category {
        VISUAL("visual"), HUD("hud"), SOUND("sound"),
        GAMEPLAY("gameplay"), PERFORMANCE("performance");

        public final String id;
        Category(String id) { this.id = id; }
    }

    /** 一条可调参数。 */
    public static final class Entry {
        public final String id;
        public final Category category;
        /**
         * Chooses between the boolean and numeric paths in capture() and apply(); boolean entries
         * are registered with range 0..1 and step 0.
         */
        public final boolean bool;
        public final double min, max, step;
        /**
         * When set, setNumber() hands the setter a rounded Integer instead of a Double.
         */
        public final boolean integer;
        /**
         * reset() passes this object to the setter as it is, so its boxed type must suit that
         * setter: Boolean for switches, and Integer or Double for numbers, whose setters accept
         * any Number.
         */
        public final Object factory;     // Boolean / Number
        /**
         * Both closures are typed Object so that boolean and numeric entries share one field
         * shape; the helper methods below adapt the typed config accessors to them.
         */
        private final Supplier<Object> getter;
        private final Consumer<Object> setter;

        private Entry(String id, Category category, boolean bool, double min, double max, double step,
                      boolean integer, Object factory, Supplier<Object> getter, Consumer<Object> setter) {
            this.id = id;
            this.category = category;
            this.bool = bool;
            this.min = min;
            this.max = max;
            this.step = step;
            this.integer = integer;
            this.factory = factory;
            this.getter = getter;
            this.setter = setter;
        }

        /**
         * Casts the getter's result directly, so it is only meant for entries whose bool flag is
         * true.
         */
        public boolean getBool() { return ((Boolean) getter.get()); }
        public double getNumber() { return ((Number) getter.get()).doubleValue(); }

        public void setBool(boolean value) { setter.accept(value); }

        /**
         * Clamps before rounding, e.g. hackLocks with 37.4 clamps to 30, and 7.6 becomes Integer
         * 8.
         */
        public void setNumber(double value) {
            double clamped = Math.max(min, Math.min(max, value));
            setter.accept(integer ? (Object) Integer.valueOf((int) Math.round(clamped)) : Double.valueOf(clamped));
        }

        /**
         * Writes the default without clamping or rounding, so the default itself must already lie
         * in range.
         */
        public void reset() { setter.accept(factory); }

        /** 当前值在 [min,max] 上的 0..1 位置，供滑块渲染。 */
        public double normalized() {
            // A zero or inverted range would divide by zero or flip the slider, so it reports the
            // left end.
            if (max <= min) return 0d;
            return (getNumber() - min) / (max - min);
        }

        /** 滑块拖动 → 按 step 量化后写回。 */
        public void setNormalized(double t) {
            // Example for interceptorRange (50..700, step 10) with t=0.5: value 375, (375-50)/10 =
            // 32.5 rounds to 33, giving 380, which setNumber stores as Integer 380.
            double value = min + Math.max(0d, Math.min(1d, t)) * (max - min);
            if (step > 0) {
                value = min + Math.round((value - min) / step) * step;
            }
            setNumber(value);
        }
    }

    /**
     * Filled once by the static block; registration order decides the order of of(), the menu, and
     * the keys of a captured snapshot.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();

    private EwSettings() {
    }

    /**
     * Wraps the Boolean-typed accessors into the Object-typed closures, casting the incoming value
     * to Boolean.
     */
    private static void bool(String id, Category cat, boolean factory, Supplier<Boolean> get, Consumer<Boolean> set) {
        ENTRIES.add(new Entry(id, cat, true, 0, 1, 0, false, factory,
                () -> get.get(), v -> set.accept((Boolean) v)));
    }

    /**
     * The setter gets the raw object, which may be an Integer from setNumber or a boxed factory
     * value, so each registered setter converts through Number itself.
     */
    private static void number(String id, Category cat, double min, double max, double step, boolean integer,
                               Object factory, Supplier<Number> get, Consumer<Object> setRaw) {
        ENTRIES.add(new Entry(id, cat, false, min, max, step, integer, factory,
                () -> get.get(), setRaw));
    }

    static {
        // ── 视觉 ────────────────────────────────────────────────────
        bool("empShaders", Category.VISUAL, true,
                () -> ModConfigs.CLIENT.empShaders.get(), v -> ModConfigs.CLIENT.empShaders.set(v));
        bool("fiberFx", Category.VISUAL, true,
                () -> ModConfigs.CLIENT.fiberFx.get(), v -> ModConfigs.CLIENT.fiberFx.set(v));
        bool("netFx", Category.VISUAL, true,
                () -> ModConfigs.CLIENT.netFx.get(), v -> ModConfigs.CLIENT.netFx.set(v));
        bool("tabBannerFx", Category.VISUAL, true,
                () -> ModConfigs.CLIENT.tabBannerFx.get(), v -> ModConfigs.CLIENT.tabBannerFx.set(v));
        // Density is a fraction on 0.25..1.0 with step 0.05, stored as a double.
        number("particleDensity", Category.VISUAL, 0.25d, 1.0d, 0.05d, false, 1.0d,
                () -> ModConfigs.CLIENT.particleDensity.get(),
                v -> ModConfigs.CLIENT.particleDensity.set(((Number) v).doubleValue()));

        // ── HUD ─────────────────────────────────────────────────────
        bool("radioHud", Category.HUD, true,
                () -> ModConfigs.CLIENT.radioHud.get(), v -> ModConfigs.CLIENT.radioHud.set(v));
        bool("threatHud", Category.HUD, true,
                () -> ModConfigs.CLIENT.threatHud.get(), v -> ModConfigs.CLIENT.threatHud.set(v));
        bool("barSmoothing", Category.HUD, true,
                () -> ModConfigs.CLIENT.barSmoothing.get(), v -> ModConfigs.CLIENT.barSmoothing.set(v));
        // This switch lives in the common config but sits in the HUD group, so resetting HUD also
        // changes a common value.
        bool("actionBarTips", Category.HUD, true,
                () -> ModConfigs.COMMON.actionBarTips.get(), v -> ModConfigs.COMMON.actionBarTips.set(v));

        // ── 声音 ────────────────────────────────────────────────────
        bool("uiSounds", Category.SOUND, true,
                () -> ModConfigs.CLIENT.uiSounds.get(), v -> ModConfigs.CLIENT.uiSounds.set(v));
        number("uiSoundVolume", Category.SOUND, 0d, 1d, 0.05d, false, 1.0d,
                () -> ModConfigs.CLIENT.uiSoundVolume.get(),
                v -> ModConfigs.CLIENT.uiSoundVolume.set(((Number) v).doubleValue()));
        number("netLoopVolume", Category.SOUND, 0d, 1d, 0.05d, false, 1.0d,
                () -> ModConfigs.CLIENT.netLoopVolume.get(),
                v -> ModConfigs.CLIENT.netLoopVolume.set(((Number) v).doubleValue()));
        bool("jamAmbientSounds", Category.SOUND, true,
                () -> ModConfigs.COMMON.jamAmbientSounds.get(), v -> ModConfigs.COMMON.jamAmbientSounds.set(v));

        // ── 玩法 ────────────────────────────────────────────────────
        number("interceptorRange", Category.GAMEPLAY, 50d, 700d, 10d, true, 200,
                () -> ModConfigs.COMMON.interceptorRange.get(),
                v -> ModConfigs.COMMON.interceptorRange.set((int) Math.round(((Number) v).doubleValue())));
        // For integer entries the setter rounds once more after doubleValue(); a value that
        // setNumber has already rounded comes through unchanged.
        number("hackSeconds", Category.GAMEPLAY, 30d, 600d, 10d, true, 120,
                () -> ModConfigs.COMMON.hackSeconds.get(),
                v -> ModConfigs.COMMON.hackSeconds.set((int) Math.round(((Number) v).doubleValue())));
        number("hackLocks", Category.GAMEPLAY, 3d, 30d, 1d, true, 10,
                () -> ModConfigs.COMMON.hackLocks.get(),
                v -> ModConfigs.COMMON.hackLocks.set((int) Math.round(((Number) v).doubleValue())));
        number("netDrag", Category.GAMEPLAY, 0.1d, 1.0d, 0.02d, false, 0.68d,
                () -> ModConfigs.COMMON.netDrag.get(),
                v -> ModConfigs.COMMON.netDrag.set(((Number) v).doubleValue()));
        number("netMaxSpan", Category.GAMEPLAY, 6d, 48d, 1d, true, 24,
                () -> ModConfigs.COMMON.netMaxSpan.get(),
                v -> ModConfigs.COMMON.netMaxSpan.set((int) Math.round(((Number) v).doubleValue())));
        number("aaMissileSpeed", Category.GAMEPLAY, 0.25d, 3.0d, 0.05d, false, 1.0d,
                () -> ModConfigs.COMMON.aaMissileSpeed.get(),
                v -> ModConfigs.COMMON.aaMissileSpeed.set(((Number) v).doubleValue()));

        // ── 性能 ────────────────────────────────────────────────────
        bool("serverOptimizations", Category.PERFORMANCE, true,
                () -> ModConfigs.COMMON.serverOptimizations.get(), v -> ModConfigs.COMMON.serverOptimizations.set(v));
        // Range 1..5 with step 1 gives the slider five positions.
        number("threatScanInterval", Category.PERFORMANCE, 1d, 5d, 1d, true, 2,
                () -> ModConfigs.COMMON.threatScanInterval.get(),
                v -> ModConfigs.COMMON.threatScanInterval.set((int) Math.round(((Number) v).doubleValue())));
        number("jammerCacheTicks", Category.PERFORMANCE, 1d, 8d, 1d, true, 2,
                () -> ModConfigs.COMMON.jammerCacheTicks.get(),
                v -> ModConfigs.COMMON.jammerCacheTicks.set((int) Math.round(((Number) v).doubleValue())));
    }

    // ══════════════════════════════════════════════════════════════
    // 分类 / 重置
    // ══════════════════════════════════════════════════════════════

    public static List<Entry> of(Category category) {
        // Builds a new list on each call, so callers may change it without touching the registry;
        // a category with no entries yields an empty list.
        List<Entry> out = new ArrayList<>();
        for (Entry e : ENTRIES) {
            if (e.category == category) {
                out.add(e);
            }
        }
        return out;
    }

    /** 重置全部参数到工厂默认（含两份配置）。 */
    public static void resetAll() {
        // Walks every entry, so both client and common values return to their factory defaults.
        for (Entry e : ENTRIES) {
            e.reset();
        }
    }

    /**
     * Resets only the entries whose category matches, leaving the others as they are.
     */
    public static void resetCategory(Category category) {
        for (Entry e : ENTRIES) {
            if (e.category == category) {
                e.reset();
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    // 预设（独立 JSON，按名字 存/取/删）
    // ══════════════════════════════════════════════════════════════

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The path is resolved again on each call from the loader's config directory.
     */
    private static Path presetFile() {
        return FMLPaths.CONFIGDIR.get().resolve("sbw_ew_addon-presets.json");
    }

    public static Map<String, JsonObject> loadPresets() {
        // LinkedHashMap keeps the order of the file's keys, so presets are listed in the order
        // they were stored.
        Map<String, JsonObject> out = new LinkedHashMap<>();
        Path file = presetFile();
        // A missing file means no presets, not an error.
        if (!Files.exists(file)) {
            return out;
        }
        try {
            String raw = Files.readString(file, StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            for (String key : root.keySet()) {
                // Top-level values that are not objects are dropped, so only snapshot-shaped
                // entries come back.
                if (root.get(key).isJsonObject()) {
                    out.put(key, root.getAsJsonObject(key));
                }
            }
        } catch (Throwable ignored) {
            // 预设文件损坏一律当空处理。
        }
        return out;
    }

    /**
     * Rebuilds the whole JSON root from the map and replaces the file; createDirectories covers a
     * config directory that does not exist yet.
     */
    private static void writePresets(Map<String, JsonObject> presets) {
        JsonObject root = new JsonObject();
        presets.forEach(root::add);
        try {
            Files.createDirectories(presetFile().getParent());
            Files.writeString(presetFile(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // 写盘失败静默忽略。
        }
    }

    /** 捕获当前全部参数为快照对象（id → 值）。 */
    public static JsonObject capture() {
        // Numbers are always stored as doubles, so an integer entry such as hackSeconds=120 is
        // written as 120.0, and apply() rounds it back through setNumber.
        JsonObject obj = new JsonObject();
        for (Entry e : ENTRIES) {
            if (e.bool) {
                obj.addProperty(e.id, e.getBool());
            } else {
                obj.addProperty(e.id, e.getNumber());
            }
        }
        return obj;
    }

    /** 把一份快照写回到当前配置。 */
    public static void apply(JsonObject values) {
        // Only ids present in the snapshot change; keys the registry does not know are ignored,
        // and numbers pass through setNumber's clamping.
        for (Entry e : ENTRIES) {
            if (!values.has(e.id)) {
                continue;
            }
            // Catching per entry lets one malformed value be skipped while later entries still
            // apply.
            try {
                if (e.bool) {
                    e.setBool(values.get(e.id).getAsBoolean());
                } else {
                    e.setNumber(values.get(e.id).getAsDouble());
                }
            } catch (Throwable ignored) {
                // 单项解析失败跳过，其余照常应用。
            }
        }
    }

    /** 保存当前参数为名为 {@code name} 的预设（同名覆盖）。 */
    public static void savePreset(String name) {
        // Null or blank names are refused; the stored key is trimmed, so " alpha " saves as
        // "alpha".
        if (name == null || name.isBlank()) {
            return;
        }
        // If the file could not be parsed, loadPresets() returns an empty map, and this save then
        // writes a file that holds only the new preset.
        Map<String, JsonObject> presets = loadPresets();
        presets.put(name.trim(), capture());
        writePresets(presets);
    }

    /** 删除预设。 */
    public static void deletePreset(String name) {
        // Looks the name up exactly as given, without trimming, and rewrites the file only when
        // something was removed.
        Map<String, JsonObject> presets = loadPresets();
        if (presets.remove(name) != null) {
            writePresets(presets);
        }
    }
}

// Stand-in for NeoForge: net.neoforged.neoforge.common.ModConfigSpec, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A config spec: the values defined on its builder, in define order. Values live in a night-config
 * TOML config; before load() it is an in-memory one holding the defaults. load() reads the file,
 * replaces missing or invalid entries with their defaults and writes the file back.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig data = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
    private CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = Collections.unmodifiableList(values);
        this.sectionComments = sectionComments;
        for (ConfigValue<?> v : values) {
            v.spec = this;
            data.set(v.path, v.defaultValue);
        }
    }

    public List<ConfigValue<?>> getValues() { return values; }

    public boolean isLoaded() { return file != null; }

    /** Reads the TOML file (created with the defaults when absent), corrects it and saves it. */
    public synchronized void load(Path path) {
        // NeoForge's ModConfigSpec has no load(Path); there its config tracker opens and corrects
        // the file. In this stub the caller loads it by path and gets the defaults filled in.
        try {
            if (path.getParent() != null) Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig cfg = CommentedFileConfig.builder(path, TomlFormat.instance()).preserveInsertionOrder().sync().build();
        if (Files.exists(path)) cfg.load();
        for (Map.Entry<List<String>, String> e : sectionComments.entrySet()) cfg.setComment(e.getKey(), e.getValue());
        for (ConfigValue<?> v : values) {
            Object raw = cfg.get(v.path);
            if (raw == null || !v.validator.test(raw)) cfg.set(v.path, v.defaultValue);
            if (v.comment != null) cfg.setComment(v.path, v.comment);
        }
        cfg.save();
        if (file != null) file.close();
        file = cfg;
        data = cfg;
    }

    /** Writes the current values to the loaded file; does nothing before load(). */
    public synchronized void save() {
        if (file != null) file.save();
    }

    synchronized Object raw(List<String> path) { return data.get(path); }

    synchronized void put(List<String> path, Object value) {
        data.set(path, value);
        // Each set writes the whole file at once in this stub, whereas NeoForge's ConfigValue.set
        // only changes the value in memory, and the file is written when save is called.
        save();
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            current.add(name);
            if (pendingComment != null) sectionComments.put(List.copyOf(current), pendingComment);
            pendingComment = null;
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalArgumentException("Attempted to pop more elements than pushed");
            current.remove(current.size() - 1);
            return this;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(current);
            for (String part : name.split("\\.")) p.add(part);
            for (ConfigValue<?> v : values) {
                if (v.path.equals(p)) throw new IllegalStateException("Config value " + String.join(".", p) + " defined twice");
            }
            return List.copyOf(p);
        }

        private String takeComment(String extra) {
            String c = pendingComment;
            pendingComment = null;
            if (extra == null) return c;
            return c == null ? extra : c + "\n" + extra;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            BooleanValue v = new BooleanValue(path(name), defaultValue, takeComment(null));
            values.add(v);
            return v;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            IntValue v = new IntValue(path(name), defaultValue, takeComment("Range: " + min + " ~ " + max), min, max);
            values.add(v);
            return v;
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            DoubleValue v = new DoubleValue(path(name), defaultValue, takeComment("Range: " + min + " ~ " + max), min, max);
            values.add(v);
            return v;
        }

        public ModConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("Unbalanced push/pop: " + current);
            return new ModConfigSpec(new ArrayList<>(values), new LinkedHashMap<>(sectionComments));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private final Function<Object, T> converter;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator, Function<Object, T> converter) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
            this.converter = converter;
        }

        public List<String> getPath() { return path; }

        @Override
        public T get() {
            if (spec == null) return defaultValue;
            Object raw = spec.raw(path);
            return raw != null && validator.test(raw) ? converter.apply(raw) : defaultValue;
        }

        /** Stores the value; once the spec is loaded it is also written to the file. */
        public void set(T value) {
            if (spec == null) throw new IllegalStateException("Config value " + String.join(".", path) + " is not part of a built spec");
            spec.put(path, value);
        }

        @Override
        public String toString() { return String.join(".", path) + "=" + get(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, o -> o instanceof Boolean, o -> (Boolean) o);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment,
                    o -> (o instanceof Integer || o instanceof Long) && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max,
                    o -> ((Number) o).intValue());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment,
                    o -> o instanceof Number n && !Double.isNaN(n.doubleValue()) && n.doubleValue() >= min && n.doubleValue() <= max,
                    o -> ((Number) o).doubleValue());
        }
    }
}

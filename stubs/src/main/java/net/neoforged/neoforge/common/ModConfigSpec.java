// Stand-in for NeoForge's ModConfigSpec: typed config entries built with a Builder, read from and written to a TOML file.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> tableComments;
    private volatile CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> tableComments) {
        this.values = List.copyOf(values);
        this.tableComments = Map.copyOf(tableComments);
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
        }
    }

    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Takes the values of a freshly read file: a missing or invalid value (wrong type, out of range,
     * a list element the validator refuses) is set to its default, comments are put back, and the file
     * is saved when anything changed. Called by ModConfig.load.
     */
    public synchronized void acceptConfig(CommentedFileConfig file) {
        boolean changed = false;
        Map<ConfigValue<?>, Object> read = new HashMap<>();
        for (ConfigValue<?> value : values) {
            Object raw;
            try {
                raw = file.get(value.path);
            } catch (RuntimeException e) { // a parent key holds a plain value instead of a table
                raw = null;
            }
            Object accepted = raw == null ? null : value.checker.apply(raw);
            if (accepted == null) {
                accepted = value.defaultValue;
                clearNonTableParents(file, value.path);
                file.set(value.path, value.defaultValue);
                changed = true;
            }
            read.put(value, accepted);
            if (value.comment != null && !value.comment.equals(file.getComment(value.path))) {
                file.setComment(value.path, value.comment);
                changed = true;
            }
        }
        for (Map.Entry<List<String>, String> entry : tableComments.entrySet()) {
            if (file.get(entry.getKey()) instanceof Config && !entry.getValue().equals(file.getComment(entry.getKey()))) {
                file.setComment(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        if (changed) {
            file.save();
        }
        config = file;
        read.forEach(ConfigValue::setLoaded);
    }

    private static void clearNonTableParents(CommentedConfig file, List<String> path) {
        for (int i = 1; i < path.size(); i++) {
            List<String> parent = path.subList(0, i);
            Object o = file.get(parent);
            if (o != null && !(o instanceof Config)) {
                file.remove(parent);
            }
        }
    }

    /** Writes the current values to the file (after {@link ConfigValue#set}). */
    public synchronized void save() {
        if (config != null) {
            config.save();
        }
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<String> pendingComment = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> tableComments = new LinkedHashMap<>();

        /** Comment lines for the next push or define (several calls add up). */
        public Builder comment(String... lines) {
            pendingComment.addAll(Arrays.asList(lines));
            return this;
        }

        /** Opens a table; a pending comment becomes the table's comment. */
        public Builder push(String name) {
            currentPath.addAll(split(name));
            String comment = takeComment(null);
            if (comment != null) {
                tableComments.put(List.copyOf(currentPath), comment);
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " levels when only " + currentPath.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(fullPath(path), defaultValue, takeComment(null),
                    raw -> type.isInstance(raw) ? raw : null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment(null)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            // The range line always reads min ~ max in this stub; NeoForge writes "> min" or "<
            // max" when an int range is open at Integer.MAX_VALUE or Integer.MIN_VALUE.
            return add(new IntValue(fullPath(path), defaultValue, min, max, takeComment("Range: " + min + " ~ " + max)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max, takeComment("Range: " + min + " ~ " + max)));
        }

        /** A list whose every element must pass elementValidator. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(fullPath(path), defaultValue, takeComment(null), raw -> {
                if (!(raw instanceof List<?> list) || !list.stream().allMatch(elementValidator)) {
                    return null;
                }
                return List.copyOf(list);
            }));
        }

        /** Runs the constructor of the value holder against this builder, then builds the spec. */
        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T holder = consumer.apply(this);
            return Pair.of(holder, build());
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, tableComments);
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private String takeComment(String extraLine) {
            List<String> lines = new ArrayList<>(pendingComment);
            pendingComment.clear();
            if (extraLine != null) {
                lines.add(extraLine);
            }
            return lines.isEmpty() ? null : String.join("\n", lines);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /** One entry: its path in the file, default, comment, and the value last read from the file. */
    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        /** Returns the accepted (possibly converted) value, or null when raw is invalid. */
        final Function<Object, Object> checker;
        ModConfigSpec spec;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, Object> checker) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.checker = checker;
        }

        /** The value read from the file; the default while the spec has not been loaded yet. */
        @Override
        public T get() {
            T v = value;
            // In this stub, the default is returned before the first load; NeoForge's get throws
            // IllegalStateException until the config is loaded.
            return v != null ? v : defaultValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /** Changes the value in memory and in the loaded file (written by {@link #save()}). */
        public void set(T newValue) {
            value = newValue;
            CommentedFileConfig file = spec == null ? null : spec.config;
            if (file != null) {
                file.set(path, newValue);
            }
        }

        public void save() {
            if (spec != null) {
                spec.save();
            }
        }

        @SuppressWarnings("unchecked")
        void setLoaded(Object loaded) {
            value = (T) loaded;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean ? raw : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max
                    ? (Object) ((Number) raw).intValue() : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Number n
                    && n.doubleValue() >= min && n.doubleValue() <= max ? (Object) n.doubleValue() : null);
        }
    }
}

package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for NeoForge's ModConfigSpec (the host's): typed values with defaults and ranges. A
 * value can be read once the host has loaded the spec (ModContainer.registerConfig).
 */
public final class ModConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfigSpec.class);

    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Takes each value found in the file when it fits its type and range; any other keeps its
     * default, with a warning.
     */
    public void acceptConfig(Map<String, Object> file) {
        for (ConfigValue<?> value : values) {
            value.load(file.get(value.path));
        }
        loaded = true;
    }

    /** Collects the values in the order they are defined. */
    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** Comments only document the file, which this host never writes. */
        public Builder comment(String... lines) {
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, min, max));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            values.forEach(v -> v.spec = spec);
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /** One config entry. */
    public abstract static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private T value;
        private ModConfigSpec spec;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T get() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value " + path + " before the config is loaded");
            }
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        /** The file's raw value as this type, or null when it is of another type or out of range. */
        abstract T fit(Object raw);

        private void load(Object raw) {
            T fitted = raw == null ? null : fit(raw);
            if (raw != null && fitted == null) {
                LOGGER.warn("Config value {} = {} is of the wrong type or out of range; keeping the default {}.",
                    path, raw, defaultValue);
            }
            value = fitted == null ? defaultValue : fitted;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Boolean fit(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer fit(Object raw) {
            // TOML whole numbers parse as Integer or Long.
            boolean whole = raw instanceof Integer || raw instanceof Long;
            long v = whole ? ((Number) raw).longValue() : 0;
            return whole && v >= min && v <= max ? (int) v : null;
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double fit(Object raw) {
            // A whole number is a fine decimal.
            double v = raw instanceof Number n ? n.doubleValue() : Double.NaN;
            return v >= min && v <= max ? v : null;
        }
    }
}

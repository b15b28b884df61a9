// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

// Values hold their defaults until the spec is loaded from a toml file; set() changes the held value
// (and the loaded file's entry), save() writes the loaded file.
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
        }
    }

    // Plumbing: reads the toml file when it exists, takes every valid entry and writes the default in place
    // of a missing or invalid one; the file is saved when anything was corrected, so an absent file is
    // written with every default.
    public synchronized void load(Path file) {
        CommentedFileConfig fileConfig = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync()
                .preserveInsertionOrder()
                .build();
        if (Files.exists(file)) {
            fileConfig.load();
        }
        boolean corrected = false;
        for (ConfigValue<?> value : values) {
            Object accepted = value.accept(fileConfig.get(value.path));
            if (accepted == null) {
                accepted = value.defaultValue;
                fileConfig.set(value.path, accepted);
                corrected = true;
            }
            if (value.comment != null && !value.comment.equals(fileConfig.getComment(value.path))) {
                fileConfig.setComment(value.path, value.comment);
                corrected = true;
            }
            value.hold(accepted);
        }
        config = fileConfig;
        if (corrected) {
            save();
        }
    }

    public synchronized void save() {
        if (config == null) {
            throw new IllegalStateException("Cannot save config value without assigned Config object present");
        }
        try {
            Files.createDirectories(config.getNioPath().toAbsolutePath().getParent());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        config.save();
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        // The comment applies to the next value defined.
        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(split(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(split(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(split(path), defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ((ConfigValue<?>) value).comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private T value;
        private String comment;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /**
         * Before load this only changes the held value and writes nothing anywhere. Forge's
         * ConfigValue.set instead fails when no config object is assigned.
         */
        public void set(T value) {
            this.value = value;
            if (spec != null && spec.config != null) {
                spec.config.set(path, value);
            }
        }

        // The file's entry converted to this value's type, or null when it is missing or invalid.
        Object accept(Object raw) {
            return null;
        }

        @SuppressWarnings("unchecked")
        private void hold(Object accepted) {
            value = (T) accepted;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Object accept(Object raw) {
            return raw instanceof Boolean ? raw : null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Object accept(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte)) {
                return null;
            }
            long number = ((Number) raw).longValue();
            // An integral entry outside min..max yields null, so load writes the default in its
            // place: 9 with range 1 to 5 becomes the default. Forge's range correction would clamp
            // it to 5 instead.
            return number >= min && number <= max ? (int) number : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Object accept(Object raw) {
            if (!(raw instanceof Number number)) {
                return null;
            }
            double value = number.doubleValue();
            // Any Number type passes here, and one outside min..max yields null, so load replaces
            // it with the default. Forge's range correction clamps it to the nearer bound instead.
            return value >= min && value <= max ? value : null;
        }
    }
}

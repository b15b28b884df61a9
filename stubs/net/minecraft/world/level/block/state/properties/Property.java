// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected Property(String name, Class<T> valueClass, List<T> values) {
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
    }

    /** getName */
    public String m_61708_() {
        return name;
    }

    /** getPossibleValues */
    public Collection<T> m_6908_() {
        return values;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    // Plumbing: the text form of a value (as written to a block state tag) and back.
    public String getName(T value) {
        if (value instanceof Enum<?> e) {
            return e.name().toLowerCase(Locale.ROOT);
        }
        return String.valueOf(value);
    }

    public Optional<T> getValue(String text) {
        for (T value : values) {
            if (getName(value).equals(text)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "Property{name=" + name + ", clazz=" + valueClass + ", values=" + values + "}";
    }
}

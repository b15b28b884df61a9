// Stand-in for Minecraft's net.minecraft.core.Registry (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    // A defaulted registry answers unknown ids and values with its default entry; null for none.
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    // plumbing
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    // plumbing: adds value under id and returns it; an id or value is registered once only
    public <V extends T> V register(ResourceLocation id, V value) {
        if (byLocation.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.m_135782_());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value registered twice in " + key.m_135782_() + ": " + id);
        }
        byLocation.put(id, value);
        byValue.put(value, id);
        return value;
    }

    // getKey: the id of value (the default id for an unknown value of a defaulted registry)
    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultKey;
    }

    // get: the value of id (the default value for an unknown id of a defaulted registry)
    public T m_7745_(ResourceLocation id) {
        T value = id == null ? null : byLocation.get(id);
        return value != null || defaultKey == null ? value : byLocation.get(defaultKey);
    }

    // getOptional: the value of id, empty when unknown
    public Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : byLocation.get(id));
    }

    // plumbing: whether id is registered
    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    // asLookup
    public HolderGetter<T> m_255303_() {
        return this::m_6612_;
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byLocation.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}

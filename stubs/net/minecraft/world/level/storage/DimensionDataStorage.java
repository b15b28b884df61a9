// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data by name: the live instances, and the tags they were last saved to (the files on disk). */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Map<String, CompoundTag> saved = new LinkedHashMap<>();

    /** computeIfAbsent: the live instance, else one loaded from its saved tag, else a new one. */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        @SuppressWarnings("unchecked")
        T data = (T) cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag != null ? loader.apply(tag.m_6426_()) : factory.get();
            cache.put(name, data);
        }
        return data;
    }

    // Plumbing: writes every dirty instance to its tag and clears its dirty flag.
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (data.m_77764_()) {
                saved.put(entry.getKey(), data.m_7176_(new CompoundTag()));
                data.m_77760_(false);
            }
        }
    }

    // Plumbing: a storage opened on the folder another one saved to reads the tags it wrote.
    public void loadSavedFrom(DimensionDataStorage other) {
        other.saved.forEach((name, tag) -> saved.put(name, tag.m_6426_()));
    }

    public CompoundTag getSavedTag(String name) {
        return saved.get(name);
    }
}

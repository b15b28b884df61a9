// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class MobEffect {
    private static final Map<ResourceLocation, MobEffect> BY_KEY = new LinkedHashMap<>();
    private static final List<MobEffect> BY_ID = new ArrayList<>();

    private final ResourceLocation key;
    private final int id;

    /** Makes and records an effect under its key; its number is its place in the order made. */
    public MobEffect(ResourceLocation key) {
        this.key = key;
        this.id = BY_ID.size() + 1;
        BY_ID.add(this);
        BY_KEY.put(key, this);
    }

    public ResourceLocation getKey() {
        return key;
    }

    public int getId() {
        return id;
    }

    public static MobEffect byKey(ResourceLocation key) {
        return key == null ? null : BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return key.toString();
    }
}

// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

// A Forge view of a vanilla registry: entries go into, and are read from, the wrapped registry.
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;

    ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    @Override
    public void register(ResourceLocation key, V value) {
        registry.register(key, value);
    }
}

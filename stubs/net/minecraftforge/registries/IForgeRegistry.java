// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);
}

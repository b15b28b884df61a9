// Stand-in for Minecraft's net.minecraft.tags.TagKey (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// plumbing: a tag is named by its registry and location; members are decided by whoever holds the values
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
}

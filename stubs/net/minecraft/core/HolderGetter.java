// Stand-in for Minecraft's net.minecraft.core.HolderGetter (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface HolderGetter<T> {
    // plumbing: the value registered under id
    Optional<T> lookup(ResourceLocation id);
}

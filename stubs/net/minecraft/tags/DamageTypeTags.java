// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE = ResourceKey.createRegistryKey(new ResourceLocation("damage_type"));

    // IS_EXPLOSION
    public static final TagKey<DamageType> f_268415_ = create("is_explosion");
    // IS_FALL
    public static final TagKey<DamageType> f_268549_ = create("is_fall");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return new TagKey<>(DAMAGE_TYPE, new ResourceLocation(name));
    }
}

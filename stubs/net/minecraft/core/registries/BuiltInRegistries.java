// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    // BLOCK (defaulted to air)
    public static final Registry<Block> f_256975_ = new Registry<>(
            ResourceKey.createRegistryKey(new ResourceLocation("block")), new ResourceLocation("air"));
    // ITEM (defaulted to air)
    public static final Registry<Item> f_257033_ = new Registry<>(
            ResourceKey.createRegistryKey(new ResourceLocation("item")), new ResourceLocation("air"));
    // ENTITY_TYPE (no default here: an unregistered type has no id)
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(
            ResourceKey.createRegistryKey(new ResourceLocation("entity_type")), null);
    // BLOCK_ENTITY_TYPE
    public static final Registry<BlockEntityType<?>> f_257049_ = new Registry<>(
            ResourceKey.createRegistryKey(new ResourceLocation("block_entity_type")), null);
    // SOUND_EVENT
    public static final Registry<SoundEvent> f_256894_ = new Registry<>(
            ResourceKey.createRegistryKey(new ResourceLocation("sound_event")), null);

    static {
        // Last: the bootstrap classes fill the registries above when they initialize.
        for (String name : new String[] {
                "net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType",
                "net.minecraft.world.effect.MobEffects"}) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    private BuiltInRegistries() {
    }
}

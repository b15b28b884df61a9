// Stand-in for Minecraft's net.minecraft.world.item.Item (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Stack size, durability and rarity are plain constructor values; any item with durability stacks
 * to one.
 */
public class Item {
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;

    public Item(int maxStackSize, int maxDamage, Rarity rarity) {
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
        this.rarity = rarity;
    }

    public Item() {
        this(64, 0, Rarity.COMMON);
    }

    public int getMaxStackSize() {
        return maxDamage > 0 ? 1 : maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public Rarity getRarity() {
        return rarity;
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
        return key == null ? "item" : key.m_135815_();
    }
}

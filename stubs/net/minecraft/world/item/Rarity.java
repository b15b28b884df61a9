// Stand-in for Minecraft's net.minecraft.world.item.Rarity (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}

// Stand-in for Minecraft's net.minecraft.world.item.Items (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers a few vanilla items under minecraft names; stone and cobblestone are plain items here,
 * unlike the game's block items.
 */
public class Items {
    public static final Item AIR = register("air", new Item());
    public static final Item STONE = register("stone", new Item());
    public static final Item DIRT = register("dirt", new BlockItem(() -> Blocks.f_50493_));
    public static final Item OBSIDIAN = register("obsidian", new BlockItem(() -> Blocks.f_50080_));
    public static final Item COBBLESTONE = register("cobblestone", new Item());
    public static final Item DIAMOND = register("diamond", new Item());
    public static final Item LEAD = register("lead", new Item());
    public static final Item IRON_SWORD = register("iron_sword", new Item(1, 250, Rarity.COMMON));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(16, 0, Rarity.COMMON));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(64, 0, Rarity.RARE));

    private static Item register(String name, Item item) {
        BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", name), item);
        return item;
    }
}

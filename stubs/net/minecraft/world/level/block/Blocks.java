// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", new Block(Block.Properties.of().air()));
    /** DIRT */
    public static final Block f_50493_ = register("dirt", new Block(Block.Properties.of()));
    /** GRASS_BLOCK */
    public static final Block f_50440_ = register("grass_block", new Block(Block.Properties.of()));
    /** NETHER_PORTAL */
    public static final Block f_50142_ = register("nether_portal", new Block(Block.Properties.of().noCollission().lightLevel(11)));
    /** OBSIDIAN: a block that entering a dimension may generate. */
    public static final Block f_50080_ = register("obsidian", new Block(Block.Properties.of()));
    /** END_PORTAL: a block that entering a dimension may generate. */
    public static final Block f_50257_ = register("end_portal", new Block(Block.Properties.of().noCollission().lightLevel(15)));
    /** END_GATEWAY: a block that entering a dimension may generate. */
    public static final Block f_50446_ = register("end_gateway", new Block(Block.Properties.of().noCollission().lightLevel(15)));
    // Plumbing: a chest, the block of the chest block entity (not named by the mod).
    public static final Block CHEST = register("chest", new ChestBlock(Block.Properties.of()));

    private Blocks() {
    }

    // Plumbing: registers a block under minecraft:<path> in BuiltInRegistries.f_256975_.
    public static <T extends Block> T register(String path, T block) {
        BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", path), block);
        return block;
    }
}

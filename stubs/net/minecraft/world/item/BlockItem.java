// Stand-in for Minecraft's net.minecraft.world.item.BlockItem (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** An item that places its block (ServerPlayer#useItemOn). */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        this.block = block;
    }

    // Plumbing: getBlock
    public Block getBlock() {
        return block;
    }
}

// Stand-in for Minecraft's net.minecraft.world.item.BlockItem (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

/**
 * An item that places its block (ServerPlayer#useItemOn). The block is looked up when it is first needed:
 * Items may initialize while Blocks is still initializing (whichever of the two is touched first).
 */
public class BlockItem extends Item {
    private final Supplier<Block> block;

    public BlockItem(Supplier<Block> block) {
        this.block = block;
    }

    // Plumbing: getBlock
    public Block getBlock() {
        return block.get();
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A chest: facing and waterlogged, with a ChestBlockEntity holding its items. */
public class ChestBlock extends Block {
    public ChestBlock(Properties properties) {
        super(properties, BlockStateProperties.f_61374_, BlockStateProperties.f_61362_);
    }

    @Override
    public boolean hasBlockEntity() {
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BlockEntityType.CHEST.create(pos, state);
    }
}

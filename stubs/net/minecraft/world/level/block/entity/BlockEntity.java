// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected Level level;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.m_7949_();
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return worldPosition;
    }

    /** getType */
    public BlockEntityType<?> m_58903_() {
        return type;
    }

    /** getLevel */
    public Level m_58904_() {
        return level;
    }

    /** load: reads this block entity's own data from tag. */
    public void m_142466_(CompoundTag tag) {
    }

    /** saveAdditional: writes this block entity's own data into tag. */
    protected void saveAdditional(CompoundTag tag) {
    }

    /** saveWithoutMetadata: the block entity's data without id and position. */
    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        return tag;
    }

    /** setChanged: the chunk holding this block entity has unsaved changes; nothing here saves chunks, so nobody is told. */
    public void m_6596_() {
    }

    public void setLevel(Level level) {
        this.level = level;
    }
}

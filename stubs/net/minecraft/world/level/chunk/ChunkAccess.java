// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16 column of blocks. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return chunkPos;
    }

    /** Forge: the level this chunk belongs to (none for a bare chunk). */
    public LevelAccessor getWorldForge() {
        return null;
    }

    /** Writes state at pos; returns the state it replaced, or null when nothing changed. */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);
}

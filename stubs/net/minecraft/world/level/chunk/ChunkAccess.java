// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;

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

    /** Forge: the level this chunk belongs to. */
    public abstract LevelAccessor getWorldForge();
}

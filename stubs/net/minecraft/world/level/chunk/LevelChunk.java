// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A loaded-world chunk: the block states (air is not stored) and block entities of its column. */
public class LevelChunk extends ChunkAccess {
    // The first field of type Level; the mod's launch plugin reads it inside setBlockState.
    final Level level;
    private final Map<Long, BlockState> states = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean loaded = true;

    public LevelChunk(Level level, ChunkPos chunkPos) {
        super(chunkPos);
        this.level = level;
    }

    @Override
    public LevelAccessor getWorldForge() {
        return level;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = states.get(pos.m_121878_());
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos.m_121878_());
    }

    /** Writes state at pos; returns the state it replaced, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        long key = pos.m_121878_();
        BlockState old = m_8055_(pos);
        if (old.equals(state)) {
            return null;
        }
        if (state.m_60795_()) {
            states.remove(key);
        } else {
            states.put(key, state);
        }
        BlockEntity existing = blockEntities.get(key);
        if (existing != null && (!state.m_155947_() || old.m_60734_() != state.m_60734_())) {
            removeBlockEntity(pos);
            existing = null;
        }
        if (state.m_155947_() && existing == null) {
            BlockEntity created = state.m_60734_().newBlockEntity(pos.m_7949_(), state);
            if (created != null) {
                setBlockEntity(created);
            }
        }
        return old;
    }

    // Plumbing: block entities of this chunk.
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.m_58899_().m_121878_(), blockEntity);
        blockEntity.setLevel(level);
    }

    public BlockEntity removeBlockEntity(BlockPos pos) {
        return blockEntities.remove(pos.m_121878_());
    }

    // Plumbing: every non-air block of the column, by packed position.
    public Map<Long, BlockState> getStoredStates() {
        return states;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}

// Stand-in for Forge's net.minecraftforge.event.level.ChunkEvent (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    public ChunkEvent(ChunkAccess chunk) {
        this(chunk, chunk.getWorldForge());
    }

    public ChunkEvent(ChunkAccess chunk, LevelAccessor level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    // Fired when a chunk is loaded; newChunk is true when it was generated rather than read from disk.
    public static class Load extends ChunkEvent {
        public Load(ChunkAccess chunk, boolean newChunk) {
            super(chunk);
        }
    }
}

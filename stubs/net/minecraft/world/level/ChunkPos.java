// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    // x, z (chunk coordinates)
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    // the chunk holding pos
    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    // toLong: both coordinates packed in one long
    public long m_45588_() {
        return Level.chunkKey(f_45578_, f_45579_);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ChunkPos pos && f_45578_ == pos.f_45578_ && f_45579_ == pos.f_45579_;
    }

    @Override
    public int hashCode() {
        return 31 * f_45578_ + f_45579_;
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}

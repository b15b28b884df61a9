// Stand-in for Minecraft's net.minecraft.core.BlockPos (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    // ZERO
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    // asLong packs x in 26 bits, z in 26 bits and y in 12 bits
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    // containing(x, y, z): the block holding that point
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    // containing(position)
    public static BlockPos m_274446_(Vec3 position) {
        return m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    // asLong
    public long m_121878_() {
        return ((m_123341_() & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((m_123343_() & XZ_MASK) << Y_BITS) | (m_123342_() & Y_MASK);
    }

    // of(packed): inverse of asLong
    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed >> (XZ_BITS + Y_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        return new BlockPos(x, y, z);
    }

    // immutable: this stand-in is always immutable
    public BlockPos m_7949_() {
        return this;
    }

    // offset(dx, dy, dz)
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    // above
    public BlockPos m_7494_() {
        return m_7918_(0, 1, 0);
    }

    // above(n)
    public BlockPos m_6630_(int n) {
        return m_7918_(0, n, 0);
    }

    // below
    public BlockPos m_7495_() {
        return m_7918_(0, -1, 0);
    }

    // below(n)
    public BlockPos m_6625_(int n) {
        return m_7918_(0, -n, 0);
    }

    // relative(direction)
    public BlockPos m_121945_(Direction direction) {
        return m_5484_(direction, 1);
    }

    // relative(direction, n)
    public BlockPos m_5484_(Direction direction, int n) {
        return m_7918_(direction.getStepX() * n, direction.getStepY() * n, direction.getStepZ() * n);
    }

    // betweenClosed(a, b): every position in the box spanned by both corners, x fastest, then y, then z
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int minX = Math.min(a.m_123341_(), b.m_123341_());
        int minY = Math.min(a.m_123342_(), b.m_123342_());
        int minZ = Math.min(a.m_123343_(), b.m_123343_());
        int maxX = Math.max(a.m_123341_(), b.m_123341_());
        int maxY = Math.max(a.m_123342_(), b.m_123342_());
        int maxZ = Math.max(a.m_123343_(), b.m_123343_());
        return () -> new Iterator<>() {
            private int x = minX;
            private int y = minY;
            private int z = minZ;
            private boolean done = false;

            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public BlockPos next() {
                if (done) {
                    throw new NoSuchElementException();
                }
                BlockPos pos = new BlockPos(x, y, z);
                if (x < maxX) {
                    x++;
                } else if (y < maxY) {
                    x = minX;
                    y++;
                } else if (z < maxZ) {
                    x = minX;
                    y = minY;
                    z++;
                } else {
                    done = true;
                }
                return pos;
            }
        };
    }
}

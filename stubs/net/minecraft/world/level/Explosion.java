// Stand-in for Minecraft's net.minecraft.world.level.Explosion (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/** An explosion and the blocks it is going to destroy. */
public class Explosion {
    private final List<BlockPos> toBlow = new ArrayList<>();

    /** An explosion that destroys every non-air block within radius of (x, y, z). */
    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        int r = (int) Math.ceil(radius);
        BlockPos center = BlockPos.m_274561_(x, y, z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    double ddx = pos.m_123341_() + 0.5D - x;
                    double ddy = pos.m_123342_() + 0.5D - y;
                    double ddz = pos.m_123343_() + 0.5D - z;
                    if (ddx * ddx + ddy * ddy + ddz * ddz <= (double) radius * radius && !level.m_8055_(pos).m_60795_()) {
                        toBlow.add(pos);
                    }
                }
            }
        }
    }

    /** getToBlow: the blocks this explosion destroys (a list listeners may change). */
    public List<BlockPos> m_46081_() {
        return toBlow;
    }
}

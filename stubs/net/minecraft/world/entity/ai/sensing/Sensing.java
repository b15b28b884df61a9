// Stand-in for Minecraft's net.minecraft.world.entity.ai.sensing.Sensing (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Line of sight from eye to eye, blocked by any block with a collision shape on the way. */
public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public boolean m_148306_(Entity entity) {
        Level level = mob.m_9236_();
        if (entity == null || level == null || entity.m_9236_() != level) {
            return false;
        }
        double fromX = mob.m_20185_();
        double fromY = mob.m_20186_() + mob.m_6095_().getHeight() * 0.85D;
        double fromZ = mob.m_20189_();
        double toX = entity.m_20185_();
        double toY = entity.m_20186_() + entity.m_6095_().getHeight() * 0.85D;
        double toZ = entity.m_20189_();
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance > 128.0D) {
            return false;
        }
        int steps = (int) Math.ceil(distance * 4.0D);
        BlockPos start = BlockPos.m_274561_(fromX, fromY, fromZ);
        BlockPos end = BlockPos.m_274561_(toX, toY, toZ);
        // Tests points a quarter block apart and skips the two eye blocks, where Minecraft casts
        // an exact ray and caches the answer for the tick.
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            BlockPos pos = BlockPos.m_274561_(fromX + dx * t, fromY + dy * t, fromZ + dz * t);
            if (pos.equals(start) || pos.equals(end)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (state != null && !state.m_60795_() && !state.m_60812_(level, pos).m_83281_()) {
                return false;
            }
        }
        return true;
    }
}

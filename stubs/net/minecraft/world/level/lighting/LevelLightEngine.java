// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.lighting;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;

/** The stand-in level computes light on demand, so this only keeps the positions asked to be relit. */
public class LevelLightEngine {
    private final Set<BlockPos> pendingChecks = new LinkedHashSet<>();

    /** checkBlock: queue pos for a light update. */
    public void m_7174_(BlockPos pos) {
        pendingChecks.add(pos.m_7949_());
    }
}

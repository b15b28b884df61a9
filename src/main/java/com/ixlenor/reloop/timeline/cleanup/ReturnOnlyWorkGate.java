/*
 * Answers two questions for return-only work: whether a coordinator is currently active, and
 * whether an event time lies no more than a given number of ticks before now.
 */
package com.ixlenor.reloop.timeline.cleanup;

import net.minecraft.server.MinecraftServer;

public final class ReturnOnlyWorkGate {
    public boolean canDrainDuringReturn(ReturnCleanupCoordinator cleanupCoordinator) {
        return cleanupCoordinator != null && cleanupCoordinator.isActive();
    }

    public boolean isWithinRecentEventWindow(MinecraftServer server, long eventGameTime, long windowTicks) {
        if (server == null || eventGameTime < 0L || windowTicks < 0L) {
            return false;
        }
        long now = server.m_129783_().m_46467_();
        return now - eventGameTime <= windowTicks;
    }
}

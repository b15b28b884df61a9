/*
 * Decides whether a block change should be recorded for a return. Both checks need the return
 * system, loop impact tracking and the block impact ledger enabled in ReLoopConfig. They also need
 * world data with an active checkpoint that is not currently restoring.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.ReLoopWorldData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class BlockReturnTrackingGate {
    /**
     * The player check first rejects null players, players for whom any of m_213877_, m_7500_,
     * m_5833_ or m_21224_ is true, a non-positive m_21223_, and players not in a ServerLevel.
     */
    public boolean canTrackPlayerBlockChange(ServerPlayer player) {
        if (player == null || player.m_213877_()) {
            return false;
        }
        if (player.m_7500_() || player.m_5833_() || player.m_21224_() || player.m_21223_() <= 0.0F) {
            return false;
        }
        if (!(player.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }
        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !ReLoopConfig.enableBlockImpactLedger()) {
            return false;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // Changes made while restoring are not tracked, so the restore's own block writes are not
        // recorded as new impacts.
        return worldData.hasActiveCheckpoint() && !worldData.isRestoring();
    }

    public boolean canTrackWorldBlockChange(ServerLevel level) {
        if (level == null) {
            return false;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return false;
        }
        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !ReLoopConfig.enableBlockImpactLedger()) {
            return false;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        return worldData.hasActiveCheckpoint() && !worldData.isRestoring();
    }
}

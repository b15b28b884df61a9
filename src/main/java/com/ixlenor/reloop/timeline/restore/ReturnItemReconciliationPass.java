/*
 * Decides whether a picked-up world item should be put back. It compares each online player's
 * current count of matching items against the count in that player's last known snapshot. Both
 * counts come from the snapshot object; this class only combines them into a yes or no.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ReturnItemReconciliationPass {
    // The world item is not restored when some player now holds more matching items than their last snapshot.
    public boolean shouldRestorePickedWorldItem(MinecraftServer server,
                                                ReLoopWorldData worldData,
                                                ItemStack worldItem) {
        // Missing inputs or an empty stack default to restoring the item.
        if (server == null || worldData == null || worldItem == null || worldItem.m_41619_()) {
            return true;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player == null) {
                continue;
            }
            PlayerLoopData data = worldData.getOrCreatePlayer(player.m_20148_());
            // A player with no snapshot has no baseline to compare against, so that player cannot
            // block the restore.
            if (!data.hasLastKnownSnapshot()) {
                continue;
            }
            int snapshotCount = data.getLastKnownSnapshot()
                    .countMatchingInventoryEnderAndPortableCaps(worldItem);
            int currentCount = data.getLastKnownSnapshot()
                    .countMatchingCurrentInventoryEnderAndPortableCaps(player, worldItem);
            // One player holding more than their baseline is enough to block the restore. For
            // example, 5 matching items now against 3 in the snapshot returns false.
            if (currentCount > snapshotCount) {
                return false;
            }
        }
        return true;
    }
}

package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.PlayerSnapshot;
import com.ixlenor.reloop.data.ReLoopWorldData;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerReturnRestorer {
    private PlayerReturnRestorer() {
    }

    /**
     * Restore the last known snapshot to the player. Returns null if there is no
     * snapshot or restoring fails. Preserved state is not cleared here.
     */
    public static ServerPlayer restoreFullSnapshot(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null) {
            return null;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (!playerData.hasLastKnownSnapshot()) {
            return null;
        }

        PlayerSnapshot snapshot = playerData.getLastKnownSnapshot();
        // A failed restore returns null just like a missing snapshot, so callers cannot tell the
        // two apart.
        if (!snapshot.restoreTo(player)) {
            return null;
        }
        // On success the same player instance is returned; no new player is created here.
        return player;
    }

    /**
     * Restore only inventory and external state from the last known snapshot.
     */
    public static boolean restoreInventoryAndExternalState(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null) {
            return false;
        }
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (!playerData.hasLastKnownSnapshot()) {
            return false;
        }
        // The result is passed through unchanged. A missing snapshot and a failed restore both
        // give false.
        return playerData.getLastKnownSnapshot().restoreInventoryAndExternalStateTo(player);
    }
}

/*
 * Restores a player's inventory and related external state from the last known snapshot stored in
 * ReLoopWorldData, and verifies the result against the snapshot. Each attempt closes any menu
 * other than the player's own, clears the carried stack, applies the snapshot, and then pushes a
 * full resync to the client. Up to EXACT_RESTORE_ATTEMPTS attempts return early on the first
 * match, and one final attempt follows if none matched. restorePhysicalStateOnly uses the same
 * snapshot lookup but applies only the physical part, with no retries or sync.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.PlayerSnapshot;
import com.ixlenor.reloop.data.ReLoopWorldData;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class InventoryReturnRestorer {
    /**
     * With the value 2, restoreInventoryAndExternalStateTo runs at most three times: two checked
     * attempts plus the final one.
     */
    private static final int EXACT_RESTORE_ATTEMPTS = 2;

    /**
     * Returns false for null inputs, for a player with no snapshot, or when the final attempt
     * fails.
     */
    public boolean restoreInventoryAndExternalState(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null) {
            return false;
        }

        final PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (!playerData.hasLastKnownSnapshot()) {
            return false;
        }

        final PlayerSnapshot snapshot = playerData.getLastKnownSnapshot();
        boolean restored = false;
        for (int attempt = 0; attempt < EXACT_RESTORE_ATTEMPTS; attempt++) {
            closeUnsafeOpenContainer(player);
            clearCarriedStack(player);
            restored = snapshot.restoreInventoryAndExternalStateTo(player);
            forceInventorySync(player);

            // The match alone decides success here; the boolean returned by the restore call is
            // not consulted inside the loop.
            if (snapshot.inventoryEnderAndPortableCapsMatch(player)) {
                return true;
            }
        }

        closeUnsafeOpenContainer(player);
        clearCarriedStack(player);
        restored = snapshot.restoreInventoryAndExternalStateTo(player);
        forceInventorySync(player);

        // After the loop, success needs both a true result from the restore call and a matching
        // state.
        return restored && snapshot.inventoryEnderAndPortableCapsMatch(player);
    }

    public void restorePhysicalStateOnly(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null) {
            return;
        }

        final PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (!playerData.hasLastKnownSnapshot()) {
            return;
        }

        // Applies no menu cleanup or client resync, unlike the full restore.
        playerData.getLastKnownSnapshot().restorePhysicalStateOnly(player);
    }

    private void closeUnsafeOpenContainer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Close any open menu other than the player's own inventory menu.
        if (player.f_36096_ != null && player.f_36096_ != player.f_36095_) {
            // This must run before the carried stack is cleared, because clearCarriedStack acts on
            // whichever menu f_36096_ holds at that point.
            player.m_6915_();
        }
    }

    private void clearCarriedStack(ServerPlayer player) {
        if (player == null || player.f_36096_ == null) {
            return;
        }
        // 清空光标上携带的物品。
        player.f_36096_.m_142503_(ItemStack.f_41583_);
    }


    /**
     * Calls m_6596_ on both m_150109_ and m_36327_, then broadcasts and resyncs both menus, and
     * finally sends the selected slot, experience and health packets directly when f_8906_ is
     * present.
     */
    private void forceInventorySync(ServerPlayer player) {
        if (player == null) {
            return;
        }

        player.m_150109_().m_6596_();
        player.m_36327_().m_6596_();
        if (player.f_36095_ != null) {
            player.f_36095_.m_38946_();
            // 广播变化后，再向客户端完整同步一次菜单数据。
            try {
                player.f_36095_.m_182423_();
            } catch (RuntimeException ignored) {
            }
        }
        if (player.f_36096_ != null) {
            player.f_36096_.m_38946_();
            try {
                // As with the player's own menu, a runtime exception here is ignored so that the
                // packets below are still sent.
                player.f_36096_.m_182423_();
            } catch (RuntimeException ignored) {
            }
        }

        if (player.f_8906_ != null) {
            final Inventory inventory = player.m_150109_();
            player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(inventory.f_35977_));
            player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                    player.f_36080_,
                    player.f_36079_,
                    player.f_36078_
            ));
            player.f_8906_.m_9829_(new ClientboundSetHealthPacket(
                    player.m_21223_(),
                    player.m_36324_().m_38702_(),
                    player.m_36324_().m_38722_()
            ));
        }
    }
}

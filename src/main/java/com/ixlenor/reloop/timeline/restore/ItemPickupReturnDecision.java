/*
 * Fixed classification of one item pickup, built from four flags through of(). The constructor
 * derives one more flag: a pickup is ambiguous when it lies inside the return-drop cleanup zone
 * and is neither post-checkpoint nor a tracked block drop. The query methods combine these five
 * flags to decide timeline ownership, whether to emit a loot checkpoint signal, and whether to
 * record the item for return restore, and lootSource gives a matching label.
 */
package com.ixlenor.reloop.timeline.restore;

public final class ItemPickupReturnDecision {
    private final boolean tossedByPlayer;
    private final boolean postCheckpointPickup;
    private final boolean trackedBlockDrop;
    private final boolean insideReturnDropCleanupZone;
    private final boolean ambiguousReturnCleanupZonePickup;

    private ItemPickupReturnDecision(
            boolean tossedByPlayer,
            boolean postCheckpointPickup,
            boolean trackedBlockDrop,
            boolean insideReturnDropCleanupZone
    ) {
        this.tossedByPlayer = tossedByPlayer;
        this.postCheckpointPickup = postCheckpointPickup;
        this.trackedBlockDrop = trackedBlockDrop;
        this.insideReturnDropCleanupZone = insideReturnDropCleanupZone;
        // Example: inside the zone with both post-checkpoint and tracked false gives ambiguous; if
        // either of them is true, the pickup is not ambiguous. The tossed flag plays no part.
        this.ambiguousReturnCleanupZonePickup = insideReturnDropCleanupZone
                && !postCheckpointPickup
                && !trackedBlockDrop;
    }

    public static ItemPickupReturnDecision of(
            boolean tossedByPlayer,
            boolean postCheckpointPickup,
            boolean trackedBlockDrop,
            boolean insideReturnDropCleanupZone
    ) {
        return new ItemPickupReturnDecision(
                tossedByPlayer,
                postCheckpointPickup,
                trackedBlockDrop,
                insideReturnDropCleanupZone
        );
    }

    public boolean tossedByPlayer() {
        return tossedByPlayer;
    }

    public boolean postCheckpointPickup() {
        return postCheckpointPickup;
    }

    public boolean trackedBlockDrop() {
        return trackedBlockDrop;
    }

    public boolean insideReturnDropCleanupZone() {
        return insideReturnDropCleanupZone;
    }

    public boolean ambiguousReturnCleanupZonePickup() {
        return ambiguousReturnCleanupZonePickup;
    }

    /**
     * 该掉落物归时间线所有：检查点之后产生的物品、被追踪的方块掉落，
     * 或位于回归清理区内来源不明的拾取。
     */
    public boolean timelineOwnedDrop() {
        return postCheckpointPickup || trackedBlockDrop || ambiguousReturnCleanupZonePickup;
    }

    public boolean shouldEmitLootCheckpointSignal() {
        // Post-checkpoint and tracked drops still emit the signal; only player-tossed or ambiguous
        // pickups are suppressed.
        return !tossedByPlayer && !ambiguousReturnCleanupZonePickup;
    }

    public boolean shouldRecordPickedItemForReturnRestore() {
        // True only when all four input flags are false, because any zone pickup that is neither
        // post-checkpoint nor tracked is ambiguous.
        return !tossedByPlayer
                && !postCheckpointPickup
                && !trackedBlockDrop
                && !ambiguousReturnCleanupZonePickup;
    }

    /**
     * The order of checks sets the priority. Example: a pickup both tossed and post-checkpoint
     * gives the player-tossed label.
     */
    public String lootSource() {
        if (tossedByPlayer) {
            return "loot_pickup_ignored_player_tossed";
        }
        if (ambiguousReturnCleanupZonePickup) {
            return "loot_pickup_ignored_return_cleanup_zone";
        }
        if (postCheckpointPickup) {
            return "loot_pickup_post_checkpoint_item";
        }
        if (trackedBlockDrop) {
            return "loot_pickup_tracked_block_drop";
        }
        return "loot_pickup_existing_world";
    }
}

/*
 * Keeps three in-memory ledgers of item entities seen while a checkpoint is active: items players
 * tossed, items players picked up, and item entities that appeared after the checkpoint. Each
 * ledger is keyed by the UUID from m_20148_, and each entry is stamped with the game time and the
 * coordinator's current cleanup id, or -1 without one. A throttled tick refreshes the last-known
 * positions of tossed and post-checkpoint entries in bounded, rotating batches and drops entries
 * older than the memory window. During an active return, budgeted passes call m_146870_ on tracked
 * or matching nearby entities and spawn new ItemEntity copies for picked records. Entries whose
 * position fails the level's m_46805_ check go into a deferred-debt set, and
 * requestDeferredChunkTickets asks a ReturnChunkTicketScope for tickets at those positions, with a
 * backoff between requests.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class ItemReturnRestorer {
    /**
     * 72,000 ticks. This is one of the two limits in isPostCheckpointRuntimeRecordExpired, and the
     * smaller of the two applies.
     */
    private static final int POST_CHECKPOINT_ITEM_TRACK_MAX_AGE_TICKS = 20 * 60 * 60;

    /**
     * Serves both as the half-width of the search box in the discardNearby methods and as the
     * sphere radius tested in canDiscardNearbyTrackedItem.
     */
    private static final double POST_CHECKPOINT_ITEM_CLEANUP_RADIUS = 3.0;

    /**
     * Squared to 9.0 so the distance test can compare squared offsets without a square root.
     */
    private static final double POST_CHECKPOINT_ITEM_CLEANUP_RADIUS_SQR =
            POST_CHECKPOINT_ITEM_CLEANUP_RADIUS * POST_CHECKPOINT_ITEM_CLEANUP_RADIUS;

    /**
     * Tracking runs only on game times divisible by this value. The same value is subtracted as
     * slack in isTrackedItemOldEnoughForCleanup.
     */
    private static final int ITEM_ENTITY_TRACK_INTERVAL_TICKS = 10;

    /**
     * A single budget shared by both loops in tickPostCheckpointItems. Post-checkpoint entries use
     * it first, and tossed entries get whatever is left.
     */
    private static final int TRACKED_ITEM_ENTITY_MAX_PER_TICK = 32;

    /**
     * The INITIAL budgets apply to the public one-shot cleanup and restore entry points. The TICK
     * budgets apply to the repeated calls from tickReturnItemWork.
     */
    private static final int TOSSED_ITEM_RETURN_INITIAL_BUDGET = 64;

    private static final int TOSSED_ITEM_RETURN_TICK_BUDGET = 32;

    private static final int POST_CHECKPOINT_ITEM_RETURN_INITIAL_BUDGET = 64;

    private static final int POST_CHECKPOINT_ITEM_RETURN_TICK_BUDGET = 32;

    private static final int PICKED_ITEM_RETURN_INITIAL_BUDGET = 64;

    private static final int PICKED_ITEM_RETURN_TICK_BUDGET = 32;

    /**
     * Added on top of the checkpoint memory window in getCheckpointMemoryWindowTicks.
     */
    private static final int CHECKPOINT_MEMORY_GRACE_TICKS = 20 * 60;

    /**
     * Caps how many deferred ids one requestDeferredChunkTickets call inspects. Ids that are
     * skipped for backoff or for being null still count.
     */
    private static final int DEFERRED_ITEM_TICKET_SCAN_BUDGET_PER_TICK = 24;

    /**
     * Caps how many tickets one requestDeferredChunkTickets call actually requests.
     */
    private static final int DEFERRED_ITEM_TICKET_REQUEST_BUDGET_PER_TICK = 6;

    /**
     * Used twice: as the wait before the same id may be requested again, and as the duration
     * argument passed to ticketScope.request.
     */
    private static final int DEFERRED_ITEM_TICKET_BACKOFF_TICKS = 160;

    /**
     * Insertion order matters here: tickPostCheckpointItems moves visited entries to the end, so
     * successive passes rotate through every entry.
     */
    private final Map<UUID, TossedItemRecord> tossedItemRecords = new LinkedHashMap<>();

    /**
     * Keyed by the picked entity's UUID. The record itself stores no id, and this map is never
     * rotated.
     */
    private final Map<UUID, PickedItemRecord> pickedItemRecords = new HashMap<>();

    /**
     * A LinkedHashMap for the same rotation reason as tossedItemRecords.
     */
    private final Map<UUID, PostCheckpointItemRecord> postCheckpointItemRecords = new LinkedHashMap<>();

    /**
     * Ids whose record could not be handled because the position check failed. An id leaves this
     * set when its record is finally handled, or when requestDeferredChunkTicketForItem finds no
     * record for it.
     */
    private final Set<UUID> deferredReturnItemDebt = new HashSet<>();

    /**
     * The earliest game time at which a ticket may be requested again for each deferred id.
     */
    private final Map<UUID, Long> nextDeferredItemTicketGameTime = new HashMap<>();

    /**
     * Stops the tracking tick from running twice at the same game time. -1 means it has not run
     * yet.
     */
    private long lastPostCheckpointItemTrackTick = -1L;

    /**
     * Records without a coordinator, so the entry's cleanup id is -1.
     */
    public void recordTossed(ServerPlayer player, ItemEntity itemEntity) {
        recordTossed(player, itemEntity, null);
    }

    /**
     * Needs a non-null player and entity, a stack that m_41619_ does not flag, and
     * canTrackPlayerItem's approval. A later toss of the same UUID replaces the earlier entry.
     */
    public void recordTossed(ServerPlayer player, ItemEntity itemEntity, ReturnCleanupCoordinator cleanupCoordinator) {
        if (player == null || itemEntity == null || itemEntity.m_32055_().m_41619_() || player.m_20194_() == null) {
            return;
        }
        if (!canTrackPlayerItem(player)) {
            return;
        }

        // The entity's current position becomes the initial last-known position, which the
        // tracking tick refreshes later.
        tossedItemRecords.put(itemEntity.m_20148_(), new TossedItemRecord(
                itemEntity.m_9236_().m_46472_(),
                itemEntity.m_20148_(),
                itemEntity.m_20185_(),
                itemEntity.m_20186_(),
                itemEntity.m_20189_(),
                itemEntity.m_32055_(),
                player.m_20194_().m_129783_().m_46467_(),
                currentReturnCleanupId(cleanupCoordinator)
        ));
    }

    public void recordPicked(ServerPlayer player, ItemEntity itemEntity) {
        recordPicked(player, itemEntity, null);
    }

    /**
     * Uses the same guards as recordTossed. The record keeps a fixed position and stack, which
     * restorePickedItemsForReturn later uses to spawn a new ItemEntity at that spot.
     */
    public void recordPicked(ServerPlayer player, ItemEntity itemEntity, ReturnCleanupCoordinator cleanupCoordinator) {
        if (player == null || itemEntity == null || itemEntity.m_32055_().m_41619_() || player.m_20194_() == null) {
            return;
        }
        if (!canTrackPlayerItem(player)) {
            return;
        }

        pickedItemRecords.put(itemEntity.m_20148_(), new PickedItemRecord(
                itemEntity.m_9236_().m_46472_(),
                itemEntity.m_20185_(),
                itemEntity.m_20186_(),
                itemEntity.m_20189_(),
                itemEntity.m_32055_(),
                player.m_20194_().m_129783_().m_46467_(),
                currentReturnCleanupId(cleanupCoordinator)
        ));
    }

    public void recordPostCheckpointItem(ItemEntity itemEntity) {
        recordPostCheckpointItem(itemEntity, null);
    }

    /**
     * With no player to consult, this checks the config switches and the world data itself. It
     * then accepts only entities whose age is at most 5.
     */
    public void recordPostCheckpointItem(ItemEntity itemEntity, ReturnCleanupCoordinator cleanupCoordinator) {
        if (itemEntity == null || itemEntity.m_32055_().m_41619_()) {
            return;
        }
        if (!(itemEntity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()) {
            return;
        }
        // For example, an entity read back with Age 3000 is skipped, while one with Age 2 is
        // recorded.
        if (readItemEntityAge(itemEntity) > 5) {
            return;
        }

        postCheckpointItemRecords.put(itemEntity.m_20148_(), new PostCheckpointItemRecord(
                level.m_46472_(),
                itemEntity.m_20148_(),
                itemEntity.m_20185_(),
                itemEntity.m_20186_(),
                itemEntity.m_20189_(),
                itemEntity.m_32055_(),
                server.m_129783_().m_46467_(),
                currentReturnCleanupId(cleanupCoordinator)
        ));
    }

    /**
     * Returns true only if a post-checkpoint record existed. The tossed record for the same UUID
     * is dropped either way. The deferred-debt set is not touched here; stale ids there are
     * removed later, when no record matches them.
     */
    public boolean consumePostCheckpointPickup(ItemEntity itemEntity) {
        if (itemEntity == null) {
            return false;
        }
        boolean removedPostCheckpointRecord = postCheckpointItemRecords.remove(itemEntity.m_20148_()) != null;
        tossedItemRecords.remove(itemEntity.m_20148_());
        return removedPostCheckpointRecord;
    }

    public boolean isPostCheckpointItem(ItemEntity itemEntity) {
        return itemEntity != null && postCheckpointItemRecords.containsKey(itemEntity.m_20148_());
    }

    public boolean isTossed(ItemEntity itemEntity) {
        return itemEntity != null && tossedItemRecords.containsKey(itemEntity.m_20148_());
    }

    /**
     * A null entity counts as protected. Entities tracked only as post-checkpoint items do not.
     */
    public boolean isProtectedPlayerItemEntity(ItemEntity itemEntity) {
        return itemEntity == null || isTossed(itemEntity);
    }

    /**
     * Runs at most once per game time, and only when that time is a multiple of 10. For example,
     * 1230 runs and 1231 returns early. Each pass visits up to 32 entries across both ledgers.
     */
    public void tickPostCheckpointItems(MinecraftServer server) {
        if (server == null || (postCheckpointItemRecords.isEmpty() && tossedItemRecords.isEmpty())) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        if (now == lastPostCheckpointItemTrackTick || now % ITEM_ENTITY_TRACK_INTERVAL_TICKS != 0L) {
            return;
        }
        lastPostCheckpointItemTrackTick = now;

        int processed = 0;
        List<PostCheckpointItemRecord> revisitedPostCheckpoint = new ArrayList<>();
        Iterator<PostCheckpointItemRecord> iterator = postCheckpointItemRecords.values().iterator();
        while (iterator.hasNext() && processed < TRACKED_ITEM_ENTITY_MAX_PER_TICK) {
            PostCheckpointItemRecord record = iterator.next();
            processed++;
            // Expired entries are dropped and still count against the budget.
            if (isPostCheckpointRuntimeRecordExpired(server, record.createdGameTime)) {
                iterator.remove();
                continue;
            }
            // Visited records move to the back, so later passes reach the remaining ones.
            iterator.remove();
            revisitedPostCheckpoint.add(record);

            // Entries stay tracked even when the level is missing, the position check fails or the
            // entity is not found. Only expiry removes them in this method.
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null || !level.m_46805_(recordPos(record))) {
                continue;
            }

            // Positions refresh only when m_8791_ returns an ItemEntity for which m_213877_ is
            // false.
            Entity entity = level.m_8791_(record.itemEntityId);
            if (!(entity instanceof ItemEntity itemEntity) || itemEntity.m_213877_()) {
                continue;
            }
            record.updateLastKnownPosition(itemEntity.m_20185_(), itemEntity.m_20186_(), itemEntity.m_20189_());
        }
        // Each key was removed above, so put appends it at the end. For example, entries A, B, C
        // with a budget of 2 end up in the order C, A, B.
        for (PostCheckpointItemRecord record : revisitedPostCheckpoint) {
            postCheckpointItemRecords.put(record.itemEntityId, record);
        }

        List<TossedItemRecord> revisitedTossed = new ArrayList<>();
        Iterator<TossedItemRecord> tossedIterator = tossedItemRecords.values().iterator();
        // Runs on the leftover budget. If the post-checkpoint loop used all 32, no tossed entry is
        // visited on this pass.
        while (tossedIterator.hasNext() && processed < TRACKED_ITEM_ENTITY_MAX_PER_TICK) {
            TossedItemRecord record = tossedIterator.next();
            processed++;
            if (isPostCheckpointRuntimeRecordExpired(server, record.gameTime)) {
                tossedIterator.remove();
                continue;
            }
            tossedIterator.remove();
            revisitedTossed.add(record);

            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null || !level.m_46805_(recordPos(record))) {
                continue;
            }

            Entity entity = level.m_8791_(record.itemEntityId);
            if (!(entity instanceof ItemEntity itemEntity) || itemEntity.m_213877_()) {
                continue;
            }
            record.updateLastKnownPosition(itemEntity.m_20185_(), itemEntity.m_20186_(), itemEntity.m_20189_());
        }
        for (TossedItemRecord record : revisitedTossed) {
            tossedItemRecords.put(record.itemEntityId, record);
        }
    }

    /**
     * Order of work: tossed entries, then post-checkpoint entries, then picked entries, each with
     * a budget of 32. Picked entries get no reconciliation pass here, so every eligible picked
     * record is respawned.
     */
    public void tickReturnItemWork(MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator) {
        if (server == null || cleanupCoordinator == null || !cleanupCoordinator.isActive()) {
            return;
        }
        cleanupTossedItemsForReturn(server, cleanupCoordinator, TOSSED_ITEM_RETURN_TICK_BUDGET);
        cleanupPostCheckpointItemsForReturn(server, cleanupCoordinator, POST_CHECKPOINT_ITEM_RETURN_TICK_BUDGET);
        restorePickedItemsForReturn(server, cleanupCoordinator, null, null, PICKED_ITEM_RETURN_TICK_BUDGET);
    }

    /**
     * Includes the deferred set. Each deferred id also has a record in one of the maps until it is
     * resolved.
     */
    public boolean hasPendingReturnItemWork() {
        return !tossedItemRecords.isEmpty()
                || !postCheckpointItemRecords.isEmpty()
                || !pickedItemRecords.isEmpty()
                || !deferredReturnItemDebt.isEmpty();
    }

    /**
     * Counts records only. Deferred ids are left out because their records are already counted
     * here.
     */
    public int pendingReturnItemDebtCount() {
        return tossedItemRecords.size() + postCheckpointItemRecords.size() + pickedItemRecords.size();
    }

    public int deferredReturnItemDebtCount() {
        return deferredReturnItemDebt.size();
    }

    /**
     * Counts only records that canCleanupRecord accepts. Returns 0 whenever the coordinator is
     * absent or inactive, no matter how many records exist.
     */
    public int pendingCriticalReturnItemDebtCount(ReturnCleanupCoordinator cleanupCoordinator) {
        if (cleanupCoordinator == null || !cleanupCoordinator.isActive()) {
            return 0;
        }
        int count = 0;
        for (TossedItemRecord record : tossedItemRecords.values()) {
            if (record != null && cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                count++;
            }
        }
        for (PostCheckpointItemRecord record : postCheckpointItemRecords.values()) {
            if (record != null && cleanupCoordinator.canCleanupRecord(record.createdGameTime, record.bornDuringReturnCleanupId)) {
                count++;
            }
        }
        for (PickedItemRecord record : pickedItemRecords.values()) {
            if (record != null && cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                count++;
            }
        }
        return count;
    }

    public boolean hasCriticalCurrentReturnItemWork(ReturnCleanupCoordinator cleanupCoordinator) {
        return pendingCriticalReturnItemDebtCount(cleanupCoordinator) > 0;
    }

    /**
     * Without an active coordinator, the deferred set alone decides. With one, any deferred id or
     * any eligible record in the three maps counts.
     */
    public boolean hasPendingCurrentReturnItemWork(ReturnCleanupCoordinator cleanupCoordinator) {
        if (cleanupCoordinator == null || !cleanupCoordinator.isActive()) {
            return !deferredReturnItemDebt.isEmpty();
        }
        if (!deferredReturnItemDebt.isEmpty()) {
            return true;
        }

        for (TossedItemRecord record : tossedItemRecords.values()) {
            if (record != null && cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                return true;
            }
        }
        for (PostCheckpointItemRecord record : postCheckpointItemRecords.values()) {
            if (record != null && cleanupCoordinator.canCleanupRecord(record.createdGameTime, record.bornDuringReturnCleanupId)) {
                return true;
            }
        }
        for (PickedItemRecord record : pickedItemRecords.values()) {
            if (record != null && cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                return true;
            }
        }
        return false;
    }

    public void cleanupTossedItemsForReturn(MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator) {
        cleanupTossedItemsForReturn(server, cleanupCoordinator, TOSSED_ITEM_RETURN_INITIAL_BUDGET);
    }

    private void cleanupTossedItemsForReturn(
            MinecraftServer server,
            ReturnCleanupCoordinator cleanupCoordinator,
            int maxItems
    ) {
        if (server == null || cleanupCoordinator == null || !cleanupCoordinator.isActive() || tossedItemRecords.isEmpty()) {
            return;
        }

        // Math.max keeps the budget at 1 or more, so a zero or negative budget still makes
        // progress.
        int budget = Math.max(1, maxItems);
        int processed = 0;
        // Iterates over a snapshot of the keys, because the loop removes entries from the map it
        // reads.
        List<UUID> ids = new ArrayList<>(tossedItemRecords.keySet());
        for (UUID itemId : ids) {
            // Records that canCleanupRecord rejects do not use up budget, so a pass may scan every
            // key while acting on at most the budget's worth.
            if (processed >= budget) {
                break;
            }
            TossedItemRecord record = tossedItemRecords.get(itemId);
            if (record == null) {
                tossedItemRecords.remove(itemId);
                processed++;
                continue;
            }
            // A record the coordinator rejects stays in the map for a later return.
            if (!cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                continue;
            }

            ServerLevel level = server.m_129880_(record.dimension);
            // When the position check passes, the tracked entity gets m_146870_ if canCleanupItem
            // accepts it. Otherwise a nearby scan looks for a matching entity. Either way the
            // record is then resolved.
            if (level != null && level.m_46805_(recordPos(record))) {
                Entity entity = level.m_8791_(record.itemEntityId);
                if (entity instanceof ItemEntity itemEntity
                        && cleanupCoordinator.canCleanupItem(itemEntity, record.gameTime, record.bornDuringReturnCleanupId)) {
                    itemEntity.m_146870_();
                } else {
                    discardNearbyTossedItems(level, record, cleanupCoordinator);
                }
                // The two-argument remove leaves the map unchanged if the key now maps to a
                // different record. The same UUID is also cleared from the post-checkpoint map and
                // the deferred bookkeeping, since one entity can be in both ledgers.
                tossedItemRecords.remove(itemId, record);
                postCheckpointItemRecords.remove(itemId);
                deferredReturnItemDebt.remove(itemId);
                nextDeferredItemTicketGameTime.remove(itemId);
                processed++;
                continue;
            }

            // The position check failed, so the record stays and its id becomes deferred debt for
            // requestDeferredChunkTickets.
            deferredReturnItemDebt.add(itemId);
            processed++;
        }
    }

    public void cleanupPostCheckpointItemsForReturn(MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator) {
        cleanupPostCheckpointItemsForReturn(server, cleanupCoordinator, POST_CHECKPOINT_ITEM_RETURN_INITIAL_BUDGET);
    }

    /**
     * Mirrors cleanupTossedItemsForReturn: it uses createdGameTime as the event time and clears
     * the same UUID from the tossed map.
     */
    private void cleanupPostCheckpointItemsForReturn(
            MinecraftServer server,
            ReturnCleanupCoordinator cleanupCoordinator,
            int maxItems
    ) {
        if (server == null || cleanupCoordinator == null || !cleanupCoordinator.isActive() || postCheckpointItemRecords.isEmpty()) {
            return;
        }

        int budget = Math.max(1, maxItems);
        int processed = 0;
        List<UUID> ids = new ArrayList<>(postCheckpointItemRecords.keySet());
        for (UUID itemId : ids) {
            if (processed >= budget) {
                break;
            }
            PostCheckpointItemRecord record = postCheckpointItemRecords.get(itemId);
            if (record == null) {
                postCheckpointItemRecords.remove(itemId);
                processed++;
                continue;
            }
            if (!cleanupCoordinator.canCleanupRecord(record.createdGameTime, record.bornDuringReturnCleanupId)) {
                continue;
            }

            ServerLevel level = server.m_129880_(record.dimension);
            if (level != null && level.m_46805_(recordPos(record))) {
                Entity entity = level.m_8791_(record.itemEntityId);
                if (entity instanceof ItemEntity itemEntity
                        && cleanupCoordinator.canCleanupItem(itemEntity, record.createdGameTime, record.bornDuringReturnCleanupId)) {
                    itemEntity.m_146870_();
                } else {
                    discardNearbyPostCheckpointItems(level, record, cleanupCoordinator);
                }
                postCheckpointItemRecords.remove(itemId, record);
                tossedItemRecords.remove(itemId);
                deferredReturnItemDebt.remove(itemId);
                nextDeferredItemTicketGameTime.remove(itemId);
                processed++;
                continue;
            }

            deferredReturnItemDebt.add(itemId);
            processed++;
        }
    }

    public void restorePickedItemsForReturn(MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator) {
        restorePickedItemsForReturn(server, cleanupCoordinator, null, null, PICKED_ITEM_RETURN_INITIAL_BUDGET);
    }

    public void restorePickedItemsForReturn(
            MinecraftServer server,
            ReturnCleanupCoordinator cleanupCoordinator,
            ReturnItemReconciliationPass reconciliationPass,
            ReLoopWorldData worldData
    ) {
        restorePickedItemsForReturn(
                server,
                cleanupCoordinator,
                reconciliationPass,
                worldData,
                PICKED_ITEM_RETURN_INITIAL_BUDGET
        );
    }

    /**
     * Checks run in this order: stack emptiness, then the position check, then the reconciliation
     * pass, then the spawn. Emptiness is tested first, so an empty record is dropped even when its
     * level is missing.
     */
    private void restorePickedItemsForReturn(
            MinecraftServer server,
            ReturnCleanupCoordinator cleanupCoordinator,
            ReturnItemReconciliationPass reconciliationPass,
            ReLoopWorldData worldData,
            int maxItems
    ) {
        if (server == null || cleanupCoordinator == null || !cleanupCoordinator.isActive() || pickedItemRecords.isEmpty()) {
            return;
        }

        int budget = Math.max(1, maxItems);
        int processed = 0;
        List<UUID> ids = new ArrayList<>(pickedItemRecords.keySet());
        for (UUID itemId : ids) {
            if (processed >= budget) {
                break;
            }
            PickedItemRecord record = pickedItemRecords.get(itemId);
            if (record == null) {
                pickedItemRecords.remove(itemId);
                processed++;
                continue;
            }
            if (!cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                continue;
            }

            ServerLevel level = server.m_129880_(record.dimension);
            if (record.stack.m_41619_()) {
                pickedItemRecords.remove(itemId, record);
                deferredReturnItemDebt.remove(itemId);
                nextDeferredItemTicketGameTime.remove(itemId);
                processed++;
                continue;
            }

            // The record stays until its position passes the check. Until then its id is kept as
            // deferred debt.
            if (level == null || !level.m_46805_(recordPos(record))) {
                deferredReturnItemDebt.add(itemId);
                processed++;
                continue;
            }
            // A null reconciliation pass means always restore. When the pass declines, the record
            // is dropped without spawning anything.
            if (reconciliationPass != null && !reconciliationPass.shouldRestorePickedWorldItem(server, worldData, record.stack)) {
                pickedItemRecords.remove(itemId, record);
                deferredReturnItemDebt.remove(itemId);
                nextDeferredItemTicketGameTime.remove(itemId);
                processed++;
                continue;
            }

            // The spawned entity gets its own m_41777_ copy of the stored stack. m_32060_ is
            // called before m_7967_ adds the entity to the level.
            ItemEntity restoredItem = new ItemEntity(level, record.x, record.y, record.z, record.stack.m_41777_());
            restoredItem.m_32060_();
            level.m_7967_(restoredItem);
            pickedItemRecords.remove(itemId, record);
            deferredReturnItemDebt.remove(itemId);
            nextDeferredItemTicketGameTime.remove(itemId);
            processed++;
        }
    }

    public void requestDeferredChunkTickets(MinecraftServer server, ReturnChunkTicketScope ticketScope) {
        if (server == null || ticketScope == null || deferredReturnItemDebt.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        int requested = 0;
        int inspected = 0;
        List<UUID> ids = new ArrayList<>(deferredReturnItemDebt);
        for (UUID itemId : ids) {
            // The short-circuit skips the increment once the request cap is hit. In every other
            // case the id counts as inspected, including null ids and ids still in backoff.
            if (requested >= DEFERRED_ITEM_TICKET_REQUEST_BUDGET_PER_TICK
                    || inspected++ >= DEFERRED_ITEM_TICKET_SCAN_BUDGET_PER_TICK) {
                break;
            }
            if (itemId == null) {
                continue;
            }
            Long nextTicket = nextDeferredItemTicketGameTime.get(itemId);
            // For example, a ticket requested at game time 1000 blocks further requests for that
            // id until 1160.
            if (nextTicket != null && now < nextTicket) {
                continue;
            }
            if (!requestDeferredChunkTicketForItem(server, ticketScope, itemId)) {
                continue;
            }
            // Backoff is stored only after a successful request. Ids with no record were already
            // removed by the helper.
            nextDeferredItemTicketGameTime.put(itemId, now + DEFERRED_ITEM_TICKET_BACKOFF_TICKS);
            requested++;
        }
    }

    /**
     * Looks in the tossed, then post-checkpoint, then picked ledger, and the first match wins.
     * Each kind sends its own tag string, the backoff as the duration, and 1 as the last argument.
     */
    private boolean requestDeferredChunkTicketForItem(
            MinecraftServer server,
            ReturnChunkTicketScope ticketScope,
            UUID itemId
    ) {
        if (server == null || ticketScope == null || itemId == null) {
            return false;
        }

        TossedItemRecord tossedRecord = tossedItemRecords.get(itemId);
        if (tossedRecord != null) {
            ticketScope.request(
                    server,
                    tossedRecord.dimension,
                    recordPos(tossedRecord),
                    "tossed_item_return_debt",
                    DEFERRED_ITEM_TICKET_BACKOFF_TICKS,
                    1
            );
            return true;
        }

        PostCheckpointItemRecord postCheckpointRecord = postCheckpointItemRecords.get(itemId);
        if (postCheckpointRecord != null) {
            ticketScope.request(
                    server,
                    postCheckpointRecord.dimension,
                    recordPos(postCheckpointRecord),
                    "post_checkpoint_item_return_debt",
                    DEFERRED_ITEM_TICKET_BACKOFF_TICKS,
                    1
            );
            return true;
        }

        PickedItemRecord pickedRecord = pickedItemRecords.get(itemId);
        if (pickedRecord != null) {
            ticketScope.request(
                    server,
                    pickedRecord.dimension,
                    recordPos(pickedRecord),
                    "picked_item_return_debt",
                    DEFERRED_ITEM_TICKET_BACKOFF_TICKS,
                    1
            );
            return true;
        }

        // No ledger holds this id any more, so it is stale and both deferred entries are dropped.
        deferredReturnItemDebt.remove(itemId);
        nextDeferredItemTicketGameTime.remove(itemId);
        return false;
    }

    /**
     * Tossed and post-checkpoint positions follow the last-known coordinates that the tracking
     * tick refreshes. Picked positions stay where they were recorded.
     */
    private BlockPos recordPos(TossedItemRecord record) {
        if (record == null) {
            return BlockPos.f_121853_;
        }
        return BlockPos.m_274561_(record.lastX, record.lastY, record.lastZ);
    }

    private BlockPos recordPos(PostCheckpointItemRecord record) {
        if (record == null) {
            return BlockPos.f_121853_;
        }
        return BlockPos.m_274561_(record.lastX, record.lastY, record.lastZ);
    }

    private BlockPos recordPos(PickedItemRecord record) {
        if (record == null) {
            return BlockPos.f_121853_;
        }
        return BlockPos.m_274561_(record.x, record.y, record.z);
    }

    /**
     * Resetting the tick marker to -1 lets the next tracking tick run at any game time.
     */
    public void clearRuntime() {
        tossedItemRecords.clear();
        pickedItemRecords.clear();
        postCheckpointItemRecords.clear();
        deferredReturnItemDebt.clear();
        nextDeferredItemTicketGameTime.clear();
        lastPostCheckpointItemTrackTick = -1L;
    }

    /**
     * Besides the config and checkpoint checks, the player's world-data entry must report
     * hasLastKnownSnapshot.
     */
    private boolean canTrackPlayerItem(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return false;
        }
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableLoopImpactTracking()) {
            return false;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return false;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        return playerData.hasLastKnownSnapshot();
    }

    /**
     * Fills a fresh CompoundTag through m_20223_ and reads its "Age" int, clamped to at least 0.
     * Falls back to f_19797_ when m_20223_ returns false or the tag has no "Age". A null entity
     * yields Integer.MAX_VALUE, which fails every age check in this class.
     */
    private int readItemEntityAge(ItemEntity itemEntity) {
        if (itemEntity == null) {
            return Integer.MAX_VALUE;
        }

        CompoundTag tag = new CompoundTag();
        if (!itemEntity.m_20223_(tag)) {
            return itemEntity.f_19797_;
        }
        if (tag.m_128441_("Age")) {
            return Math.max(0, tag.m_128448_("Age"));
        }
        return Math.max(0, itemEntity.f_19797_);
    }

    /**
     * A record expires once its age exceeds the smaller of 72,000 and the memory window. For
     * example, with a safe delay of 200 and no active checkpoint the window is 1,400, so a record
     * created at 5000 expires at now = 6401. A negative creation time is treated as 0.
     */
    private boolean isPostCheckpointRuntimeRecordExpired(MinecraftServer server, long createdGameTime) {
        if (server == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        long recordAge = now - Math.max(0L, createdGameTime);
        return recordAge > Math.min(
                (long) POST_CHECKPOINT_ITEM_TRACK_MAX_AGE_TICKS,
                getCheckpointMemoryWindowTicks(server)
        );
    }

    /**
     * Without an active checkpoint the window is max(20, configured delay) + 1200. With one, the
     * checkpoint's age can stretch it. For example, a delay of 100, a checkpoint at tick 10000 and
     * now = 50000 give 40000 + 1200 = 41200.
     */
    private long getCheckpointMemoryWindowTicks(MinecraftServer server) {
        long configuredWindow = Math.max(20L, ReLoopConfig.checkpointSafeDelayTicks());
        if (server == null) {
            return configuredWindow + CHECKPOINT_MEMORY_GRACE_TICKS;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || !worldData.hasActiveCheckpoint()) {
            return configuredWindow + CHECKPOINT_MEMORY_GRACE_TICKS;
        }

        long now = server.m_129783_().m_46467_();
        long activeCheckpointAge = Math.max(0L, now - worldData.getCheckpointTick());
        return Math.max(configuredWindow, activeCheckpointAge) + CHECKPOINT_MEMORY_GRACE_TICKS;
    }

    /**
     * The search box is a cube of half-width 3 around the last-known position.
     * canDiscardNearbyTrackedItem then narrows it to a sphere and applies the other conditions.
     * canCleanupRecord is checked again here because this method can be reached on its own path.
     */
    private void discardNearbyPostCheckpointItems(
            ServerLevel level,
            PostCheckpointItemRecord record,
            ReturnCleanupCoordinator cleanupCoordinator
    ) {
        if (level == null || record == null || cleanupCoordinator == null) {
            return;
        }
        if (!cleanupCoordinator.canCleanupRecord(record.createdGameTime, record.bornDuringReturnCleanupId)) {
            return;
        }

        List<ItemEntity> items = level.m_45976_(ItemEntity.class, new AABB(
                record.lastX - POST_CHECKPOINT_ITEM_CLEANUP_RADIUS,
                record.lastY - POST_CHECKPOINT_ITEM_CLEANUP_RADIUS,
                record.lastZ - POST_CHECKPOINT_ITEM_CLEANUP_RADIUS,
                record.lastX + POST_CHECKPOINT_ITEM_CLEANUP_RADIUS,
                record.lastY + POST_CHECKPOINT_ITEM_CLEANUP_RADIUS,
                record.lastZ + POST_CHECKPOINT_ITEM_CLEANUP_RADIUS
        ));

        for (ItemEntity item : items) {
            if (canDiscardNearbyTrackedItem(
                    level.m_7654_(),
                    item,
                    record.stack,
                    record.lastX,
                    record.lastY,
                    record.lastZ,
                    record.createdGameTime,
                    record.bornDuringReturnCleanupId,
                    cleanupCoordinator
            )) {
                item.m_146870_();
            }
        }
    }

    /**
     * Same search as discardNearbyPostCheckpointItems, using the tossed record's gameTime as the
     * event time.
     */
    private void discardNearbyTossedItems(
            ServerLevel level,
            TossedItemRecord record,
            ReturnCleanupCoordinator cleanupCoordinator
    ) {
        if (level == null || record == null || cleanupCoordinator == null) {
            return;
        }
        if (!cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
            return;
        }

        List<ItemEntity> items = level.m_45976_(ItemEntity.class, new AABB(
                record.lastX - POST_CHECKPOINT_ITEM_CLEANUP_RADIUS,
                record.lastY - POST_CHECKPOINT_ITEM_CLEANUP_RADIUS,
                record.lastZ - POST_CHECKPOINT_ITEM_CLEANUP_RADIUS,
                record.lastX + POST_CHECKPOINT_ITEM_CLEANUP_RADIUS,
                record.lastY + POST_CHECKPOINT_ITEM_CLEANUP_RADIUS,
                record.lastZ + POST_CHECKPOINT_ITEM_CLEANUP_RADIUS
        ));

        for (ItemEntity item : items) {
            if (canDiscardNearbyTrackedItem(
                    level.m_7654_(),
                    item,
                    record.stack,
                    record.lastX,
                    record.lastY,
                    record.lastZ,
                    record.gameTime,
                    record.bornDuringReturnCleanupId,
                    cleanupCoordinator
            )) {
                item.m_146870_();
            }
        }
    }

    /**
     * Every test must pass, in order: live entity and non-empty stacks, canCleanupItem, distance,
     * ItemStack.m_150942_ on the two stacks, then age. For example, offsets 2, 2, 1 give 9.0 and
     * pass, while 2, 2, 1.1 give 9.21 and fail.
     */
    private boolean canDiscardNearbyTrackedItem(
            MinecraftServer server,
            ItemEntity item,
            ItemStack expectedStack,
            double expectedX,
            double expectedY,
            double expectedZ,
            long eventGameTime,
            long bornDuringReturnCleanupId,
            ReturnCleanupCoordinator cleanupCoordinator
    ) {
        if (server == null || item == null || item.m_213877_() || item.m_32055_().m_41619_() || expectedStack == null || expectedStack.m_41619_()) {
            return false;
        }
        if (!cleanupCoordinator.canCleanupItem(item, eventGameTime, bornDuringReturnCleanupId)) {
            return false;
        }

        double dx = item.m_20185_() - expectedX;
        double dy = item.m_20186_() - expectedY;
        double dz = item.m_20189_() - expectedZ;
        if (dx * dx + dy * dy + dz * dz > POST_CHECKPOINT_ITEM_CLEANUP_RADIUS_SQR) {
            return false;
        }

        if (!ItemStack.m_150942_(expectedStack, item.m_32055_())) {
            return false;
        }

        return isTrackedItemOldEnoughForCleanup(server, eventGameTime, item);
    }

    /**
     * A coordinator-supplied id while a return cleanup is active, otherwise -1. The stored value
     * is later passed to canCleanupRecord and canCleanupItem.
     */
    private long currentReturnCleanupId(ReturnCleanupCoordinator cleanupCoordinator) {
        return cleanupCoordinator != null && cleanupCoordinator.isActive()
                ? cleanupCoordinator.returnCleanupId()
                : -1L;
    }

    /**
     * The entity must be at least as old as the time since the event, minus 10 ticks of tracking
     * slack, with a floor of 0. For example, event 1000 and now 1100 give an expected age of 90,
     * so an entity aged 95 passes and one aged 40 fails.
     */
    private boolean isTrackedItemOldEnoughForCleanup(MinecraftServer server, long eventGameTime, ItemEntity itemEntity) {
        if (server == null || itemEntity == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        long expectedAge = Math.max(0L, now - Math.max(0L, eventGameTime) - ITEM_ENTITY_TRACK_INTERVAL_TICKS);
        int itemAge = readItemEntityAge(itemEntity);
        return itemAge >= Math.min((long) Integer.MAX_VALUE, expectedAge);
    }

    /**
     * The stack is stored as an m_41777_ copy, or f_41583_ when null, and gameTime is clamped to
     * at least 0. Only the last-known coordinates can change after construction.
     */
    private static final class TossedItemRecord {
        private final ResourceKey<Level> dimension;
        private final UUID itemEntityId;
        private final ItemStack stack;
        private double lastX;
        private double lastY;
        private double lastZ;
        private final long gameTime;
        private final long bornDuringReturnCleanupId;

        private TossedItemRecord(
                ResourceKey<Level> dimension,
                UUID itemEntityId,
                double x,
                double y,
                double z,
                ItemStack stack,
                long gameTime,
                long bornDuringReturnCleanupId
        ) {
            this.dimension = dimension;
            this.itemEntityId = itemEntityId;
            this.stack = stack == null ? ItemStack.f_41583_ : stack.m_41777_();
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.gameTime = Math.max(0L, gameTime);
            this.bornDuringReturnCleanupId = bornDuringReturnCleanupId;
        }

        private void updateLastKnownPosition(double x, double y, double z) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }
    }

    /**
     * Immutable once built. The map key identifies the picked entity, so the record does not store
     * it.
     */
    private static final class PickedItemRecord {
        private final ResourceKey<Level> dimension;
        private final double x;
        private final double y;
        private final double z;
        private final ItemStack stack;
        private final long gameTime;
        private final long bornDuringReturnCleanupId;

        private PickedItemRecord(
                ResourceKey<Level> dimension,
                double x,
                double y,
                double z,
                ItemStack stack,
                long gameTime,
                long bornDuringReturnCleanupId
        ) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.stack = stack == null ? ItemStack.f_41583_ : stack.m_41777_();
            this.gameTime = Math.max(0L, gameTime);
            this.bornDuringReturnCleanupId = bornDuringReturnCleanupId;
        }
    }

    /**
     * Same shape as TossedItemRecord. createdGameTime feeds both the expiry checks and the
     * coordinator's eligibility checks.
     */
    private static final class PostCheckpointItemRecord {
        private final ResourceKey<Level> dimension;
        private final UUID itemEntityId;
        private final ItemStack stack;
        private double lastX;
        private double lastY;
        private double lastZ;
        private final long createdGameTime;
        private final long bornDuringReturnCleanupId;

        private PostCheckpointItemRecord(
                ResourceKey<Level> dimension,
                UUID itemEntityId,
                double x,
                double y,
                double z,
                ItemStack stack,
                long createdGameTime,
                long bornDuringReturnCleanupId
        ) {
            this.dimension = dimension;
            this.itemEntityId = itemEntityId;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.stack = stack == null ? ItemStack.f_41583_ : stack.m_41777_();
            this.createdGameTime = Math.max(0L, createdGameTime);
            this.bornDuringReturnCleanupId = bornDuringReturnCleanupId;
        }

        private void updateLastKnownPosition(double x, double y, double z) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }
    }
}

/*
 * Holds block rollback records that cannot be applied yet, keyed by dimension and block position
 * and grouped by chunk, and later hands them to a caller's queue. New records enter through
 * remember or rememberInMemory, which merge a repeat record for the same block into the stored one
 * and drop debt whose final state matches its original. Each tick may pull a batch from
 * ReLoopWorldData, then move records chunk by chunk into the target queue under a shared budget,
 * with per-chunk backoff; onChunkLoad moves a loaded chunk's records at once. Five maps must
 * agree: per-chunk marker deques, the live record index, the record-to-chunk index, per-chunk live
 * counts, and backoff times. persist and flushIfDirty write the live records back to world data,
 * and purgeReLoopChunkDebt removes one chunk's debt everywhere and quarantines it.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.ReLoopWorldData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class BlockRollbackDebtManager {
    private static final int UNLOADED_BLOCK_ROLLBACK_REQUEUE_BUDGET = 128;
    private static final int UNLOADED_BLOCK_ROLLBACK_CHECK_INTERVAL_TICKS = 2;
    private static final int PERSISTENT_UNLOADED_DEBT_LOAD_BUDGET = 128;
    /**
     * Once the number of chunk deques reaches this value, loadPersistent reads no more records
     * from world data.
     */
    private static final int PERSISTENT_UNLOADED_DEBT_CHUNK_BUCKET_LIMIT = 8192;
    private static final int UNLOADED_DEBT_PERSIST_INTERVAL_TICKS = 40;
    private static final int DEBUG_UNLOADED_DEBT_LOG_INTERVAL_TICKS = 40;
    /**
     * Cap on distinct live block keys held in memory; the same cap is passed to world data when
     * persisting.
     */
    private static final int UNLOADED_BLOCK_ROLLBACK_MAX_RECORDS = 500_000;
    /**
     * onChunkLoad moves at most this many records per call, the same budget one tick shares across
     * all chunks.
     */
    private static final int CHUNK_LOAD_ROLLBACK_AUDIT_BUDGET = UNLOADED_BLOCK_ROLLBACK_REQUEUE_BUDGET;
    private static final int CHUNK_LOAD_ROLLBACK_HOT_TICKS = 40;
    private static final int HOT_CHUNK_DECAY_INTERVAL_TICKS = 5;
    private static final int UNLOADED_BLOCK_ROLLBACK_REQUEUE_BACKOFF_TICKS = 120;
    private static final int UNLOADED_BLOCK_ROLLBACK_TICKET_BACKOFF_TICKS = 160;
    private static final int UNLOADED_BLOCK_ROLLBACK_FULL_LOG_BACKOFF_TICKS = 600;
    private static final int RELOOP_TAINTED_CHUNK_PURGE_MAX_RECORDS = 4096;
    private static final int RELOOP_TAINTED_CHUNK_QUARANTINE_TICKS = 3600;

    /**
     * FIFO of marker records per chunk, in first-insertion order. A marker is only used for its
     * key; the current record is read from the index, so a marker may be stale or point to a key
     * that no longer has debt.
     */
    private final Map<DebtChunkKey, Deque<BlockImpactRecord>> pendingUnloadedBlockRollbackRecords = new HashMap<>();
    /**
     * Authoritative live record per block key. Its size is the pending record count, and its
     * values are what gets persisted and requeued.
     */
    private final Map<BlockRollbackDebtKey, BlockImpactRecord> pendingUnloadedBlockRollbackIndex = new HashMap<>();
    /**
     * Chunk of each live key, so removing a record can decrement the right live count without
     * recomputing the chunk.
     */
    private final Map<BlockRollbackDebtKey, DebtChunkKey> pendingUnloadedBlockRollbackChunkIndex = new HashMap<>();
    /**
     * Number of live keys per chunk. Only positive counts are stored, so a present key means the
     * chunk still has debt even if its deque holds stale markers.
     */
    private final Map<DebtChunkKey, Integer> pendingUnloadedBlockRollbackChunkLiveCounts = new HashMap<>();
    /**
     * Remaining hot ticks per chunk, set to CHUNK_LOAD_ROLLBACK_HOT_TICKS on marking and reduced
     * by tickHotChunks.
     */
    private final Map<DebtChunkKey, Integer> hotRollbackChunks = new HashMap<>();
    /**
     * Value of now before which tick skips requeuing this chunk again.
     */
    private final Map<DebtChunkKey, Long> nextChunkRequeueGameTime = new HashMap<>();
    private final Map<DebtChunkKey, Long> nextChunkTicketGameTime = new HashMap<>();
    /**
     * Value of now until which a purged chunk gets no chunk tickets requested.
     */
    private final Map<DebtChunkKey, Long> reLoopTaintedChunkQuarantineUntil = new HashMap<>();
    /**
     * Keys whose records the last persist wrote from memory, so the next persist can drop those
     * copies from the world-data snapshot.
     */
    private final Set<BlockRollbackDebtKey> persistedRuntimeDebtKeys = new HashSet<>();

    /**
     * Cached copy of the index size, refreshed whenever the index changes or countPendingRecords
     * runs.
     */
    private int pendingUnloadedBlockRollbackRecordCount;
    /**
     * Guards tick so the same now value is processed at most once.
     */
    private long lastUnloadedBlockRollbackCheckGameTime = -1L;
    private long lastHotRollbackChunkTick = -1L;
    private long lastUnloadedDebtPersistenceFlushTick = -1L;
    private long lastUnloadedDebtDebugLogTick = -1L;
    /**
     * Set whenever in-memory debt changes in a way world data has not yet seen; cleared only by
     * flushIfDirty after a write.
     */
    private boolean unloadedDebtPersistenceDirty;
    private long lastUnloadedDebtFullWarnTick = -1L;
    private int suppressedUnloadedDebtFullWarnings;

    /**
     * Stores the record and, on success, marks the debt dirty and requests a throttled flush. A
     * rejected record is logged only when the cause is a full store; records rejected for being
     * invalid or already matching their original state are dropped silently.
     */
    public boolean remember(MinecraftServer server, BlockImpactRecord record) {
        if (rememberInMemory(record)) {
            this.unloadedDebtPersistenceDirty = true;
            flushIfDirty(server, false);
            return true;
        }

        if (record != null && countPendingRecords() >= UNLOADED_BLOCK_ROLLBACK_MAX_RECORDS) {
            logUnloadedDebtFull(server, record);
        }
        return false;
    }

    /**
     * Returns true when the store changed: a new key was added, an existing key was updated, or an
     * existing key's debt cancelled out. Returns false for a record without dimension or position,
     * a new record whose final state already equals its original, or a new key when the cap is
     * reached.
     */
    public boolean rememberInMemory(BlockImpactRecord record) {
        if (record == null || record.getPos() == null || record.getDimension() == null) {
            return false;
        }

        BlockRollbackDebtKey recordKey = BlockRollbackDebtKey.from(record);
        if (recordKey == null) {
            return false;
        }

        DebtChunkKey chunkKey = DebtChunkKey.from(record.getDimension(), record.getPos());
        // A repeat record for the same block is combined with the stored one instead of adding a
        // second entry, so each block has at most one live record.
        BlockImpactRecord existing = this.pendingUnloadedBlockRollbackIndex.get(recordKey);
        BlockImpactRecord compacted;

        if (existing == null) {
            compacted = record.hasSameFinalStateAsOriginal() ? null : record;
        } else {
            // The stored record takes the new record's after state, block entity tag and gameTime
            // through withAfterState. If the result reports the same final state as its original,
            // the block needs no rollback and its debt is removed.
            compacted = existing.withAfterState(record.getAfterState(), record.getAfterBlockEntityTag(), record.getGameTime());
            if (compacted.hasSameFinalStateAsOriginal()) {
                compacted = null;
            }
        }

        if (compacted == null) {
            if (existing != null) {
                // Only the index and chunk index are cleared here; the marker stays in the chunk's
                // deque and requeueChunk later skips it because the index no longer has the key.
                DebtChunkKey oldChunkKey = this.pendingUnloadedBlockRollbackChunkIndex.remove(recordKey);
                this.pendingUnloadedBlockRollbackIndex.remove(recordKey);
                decrementLiveChunkDebt(oldChunkKey);
                this.pendingUnloadedBlockRollbackRecordCount = this.pendingUnloadedBlockRollbackIndex.size();
                this.unloadedDebtPersistenceDirty = true;
                return true;
            }
            return false;
        }

        // The cap applies only to new keys, so updates to blocks already held still go through
        // when the store is full.
        if (existing == null && this.pendingUnloadedBlockRollbackIndex.size() >= UNLOADED_BLOCK_ROLLBACK_MAX_RECORDS) {
            return false;
        }

        // Only a new key gets a deque marker and a live count increment. An update replaces just
        // the index value, leaving the older object in the deque as a marker.
        if (existing == null) {
            Deque<BlockImpactRecord> records = this.pendingUnloadedBlockRollbackRecords.computeIfAbsent(chunkKey, ignored -> new ArrayDeque<>());
            records.addLast(compacted);
            this.pendingUnloadedBlockRollbackChunkIndex.put(recordKey, chunkKey);
            incrementLiveChunkDebt(chunkKey);
        }

        this.pendingUnloadedBlockRollbackIndex.put(recordKey, compacted);
        this.pendingUnloadedBlockRollbackRecordCount = this.pendingUnloadedBlockRollbackIndex.size();
        return true;
    }

    /**
     * Refreshes the cached count from the index size and returns it.
     */
    public int countPendingRecords() {
        if (this.pendingUnloadedBlockRollbackIndex.isEmpty()) {
            this.pendingUnloadedBlockRollbackRecordCount = 0;
            return 0;
        }
        this.pendingUnloadedBlockRollbackRecordCount = this.pendingUnloadedBlockRollbackIndex.size();
        return this.pendingUnloadedBlockRollbackRecordCount;
    }

    /**
     * Counts chunks with at least one live record, not deques, which can outlive their last live
     * record.
     */
    public int chunkBucketCount() {
        return this.pendingUnloadedBlockRollbackChunkLiveCounts.size();
    }

    public boolean hasPendingDebt() {
        return !this.pendingUnloadedBlockRollbackIndex.isEmpty();
    }

    public boolean hasHotChunks() {
        return !this.hotRollbackChunks.isEmpty();
    }

    /**
     * Both this and hasRuntimeChunkDebt consult only the in-memory live counts, not persisted
     * world data.
     */
    public boolean hasChunkDebt(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension == null) {
            return false;
        }
        return hasLiveChunkDebt(new DebtChunkKey(dimension, chunkX, chunkZ));
    }

    public boolean hasRuntimeChunkDebt(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension == null) {
            return false;
        }
        return hasLiveChunkDebt(new DebtChunkKey(dimension, chunkX, chunkZ));
    }

    public int loadPersistent(MinecraftServer server) {
        return loadPersistent(server, PERSISTENT_UNLOADED_DEBT_LOAD_BUDGET);
    }

    /**
     * Moves up to budget records from world data into memory through rememberInMemory. Only
     * records it accepts count toward the returned total; nothing is read once the deque map holds
     * PERSISTENT_UNLOADED_DEBT_CHUNK_BUCKET_LIMIT chunks.
     */
    public int loadPersistent(MinecraftServer server, int budget) {
        if (server == null || budget <= 0) {
            return 0;
        }
        if (this.pendingUnloadedBlockRollbackRecords.size() >= PERSISTENT_UNLOADED_DEBT_CHUNK_BUCKET_LIMIT) {
            return 0;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!worldData.hasUnloadedBlockRollbackDebt()) {
            return 0;
        }

        int loaded = 0;
        for (BlockImpactRecord record : worldData.pollUnloadedBlockRollbackDebt(budget)) {
            if (rememberInMemory(record)) {
                loaded++;
            }
        }

        if (loaded > 0) {
            this.unloadedDebtPersistenceDirty = true;
        }
        if (loaded > 0 && shouldLogSummary(server)) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Loaded persistent unloaded rollback debt batch: records={}, remainingPersistent={}, memoryChunks={}",
                    loaded,
                    worldData.getUnloadedBlockRollbackDebtSize(),
                    this.pendingUnloadedBlockRollbackRecords.size()
            );
        }
        return loaded;
    }

    public void persist(MinecraftServer server) {
        if (server == null) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // This writes the current world-data snapshot, minus copies written from memory by the
        // previous flush, plus every live in-memory record, passing the cap to the setter.
        // In-memory debt is not cleared here.
        List<BlockImpactRecord> merged = new ArrayList<>();
        // A record whose key was written from memory last time is skipped, because the live copy,
        // if it still exists, is added below. Example: the last flush wrote A and B from memory,
        // the snapshot holds A, B and C, and memory now holds only an updated B, so the write is C
        // plus the new B.
        for (BlockImpactRecord record : worldData.getUnloadedBlockRollbackDebtSnapshot()) {
            BlockRollbackDebtKey recordKey = BlockRollbackDebtKey.from(record);
            if (recordKey == null || !this.persistedRuntimeDebtKeys.contains(recordKey)) {
                merged.add(record);
            }
        }
        merged.addAll(collectPendingRecords());
        worldData.setUnloadedBlockRollbackDebt(merged, UNLOADED_BLOCK_ROLLBACK_MAX_RECORDS);
        // The keys written from memory now are remembered so the next persist can tell those
        // copies apart from debt that only exists in world data.
        this.persistedRuntimeDebtKeys.clear();
        this.persistedRuntimeDebtKeys.addAll(this.pendingUnloadedBlockRollbackIndex.keySet());
    }

    /**
     * force skips both the dirty check and the interval; otherwise a write happens only when
     * dirty.
     */
    public void flushIfDirty(MinecraftServer server, boolean force) {
        if (server == null) {
            return;
        }
        if (!force && !this.unloadedDebtPersistenceDirty) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        boolean activeWork = hasPendingDebt();
        // Throttling applies only while debt is still pending; once memory is empty the write
        // happens at once. Example: last flush at now=100 with debt pending, a dirty call at 130
        // returns early and one at 140 writes.
        if (!force
                && activeWork
                && this.lastUnloadedDebtPersistenceFlushTick >= 0L
                && now - this.lastUnloadedDebtPersistenceFlushTick < UNLOADED_DEBT_PERSIST_INTERVAL_TICKS) {
            return;
        }

        persist(server);
        this.lastUnloadedDebtPersistenceFlushTick = now;
        this.unloadedDebtPersistenceDirty = false;
    }

    public void markHotChunk(MinecraftServer server, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (server == null || dimension == null) {
            return;
        }
        // Marking again resets the counter to the full value rather than adding to it.
        this.hotRollbackChunks.put(new DebtChunkKey(dimension, chunkX, chunkZ), CHUNK_LOAD_ROLLBACK_HOT_TICKS);
    }

    public void markHotChunk(MinecraftServer server, BlockImpactRecord record) {
        if (record == null || record.getDimension() == null || record.getPos() == null) {
            return;
        }
        DebtChunkKey key = DebtChunkKey.from(record.getDimension(), record.getPos());
        markHotChunk(server, key.dimension, key.chunkX, key.chunkZ);
    }

    /**
     * Returns 0 for a record in a hot chunk and 1 otherwise, including for records without
     * position or dimension.
     */
    public int getHotPriority(BlockImpactRecord record) {
        if (record == null || record.getPos() == null || record.getDimension() == null || this.hotRollbackChunks.isEmpty()) {
            return 1;
        }
        return this.hotRollbackChunks.containsKey(DebtChunkKey.from(record.getDimension(), record.getPos())) ? 0 : 1;
    }

    public void tickHotChunks(MinecraftServer server) {
        if (server == null || this.hotRollbackChunks.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        // Decay runs at most once per HOT_CHUNK_DECAY_INTERVAL_TICKS and subtracts the full time
        // elapsed since the last run, so skipped calls lose no decay.
        if (this.lastHotRollbackChunkTick >= 0L && now - this.lastHotRollbackChunkTick < HOT_CHUNK_DECAY_INTERVAL_TICKS) {
            return;
        }
        // The first run has no previous time to measure from and subtracts 1. Example: a chunk
        // marked with 40, first decayed at now=100 to 39, then at 105 to 34, is removed once its
        // count reaches 0 or below.
        long elapsedTicks = this.lastHotRollbackChunkTick < 0L ? 1L : Math.max(1L, now - this.lastHotRollbackChunkTick);
        this.lastHotRollbackChunkTick = now;
        // The elapsed value is clamped to int range before subtracting.
        int decay = (int) Math.min(Integer.MAX_VALUE, elapsedTicks);

        Iterator<Map.Entry<DebtChunkKey, Integer>> iterator = this.hotRollbackChunks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DebtChunkKey, Integer> entry = iterator.next();
            int ticks = entry.getValue() == null ? 0 : entry.getValue();
            int remaining = ticks - decay;
            if (remaining <= 0) {
                iterator.remove();
                continue;
            }
            entry.setValue(remaining);
        }
    }

    /**
     * Requests tickets for at most eight chunks per call, skipping chunks with no live debt,
     * chunks in quarantine and chunks whose ticket backoff has not passed. The key list is copied
     * before the loop, and chunk order follows the map's iteration order.
     */
    public void requestChunkTickets(MinecraftServer server, ReturnChunkTicketScope ticketScope) {
        if (server == null || ticketScope == null || this.pendingUnloadedBlockRollbackRecords.isEmpty() || this.pendingUnloadedBlockRollbackIndex.isEmpty()) {
            return;
        }

        final int maxTicketRequestsPerTick = 8;
        long now = server.m_129783_().m_46467_();
        int requested = 0;

        List<DebtChunkKey> keys = new ArrayList<>(this.pendingUnloadedBlockRollbackRecords.keySet());
        for (DebtChunkKey key : keys) {
            if (requested >= maxTicketRequestsPerTick) {
                break;
            }
            if (key == null || !hasLiveChunkDebt(key) || isReLoopTaintedChunkQuarantined(server, key)) {
                continue;
            }

            Long nextTicket = this.nextChunkTicketGameTime.get(key);
            if (nextTicket != null && now < nextTicket) {
                continue;
            }

            // The request uses the chunk's anchor position from anyBlockPos; the trailing
            // arguments are passed to the scope as they stand.
            ticketScope.request(server, key.dimension, key.anyBlockPos(), "unloaded_block_rollback", 100, 0);
            // Each request pushes the next allowed request for this chunk
            // UNLOADED_BLOCK_ROLLBACK_TICKET_BACKOFF_TICKS ahead.
            this.nextChunkTicketGameTime.put(key, now + UNLOADED_BLOCK_ROLLBACK_TICKET_BACKOFF_TICKS);
            requested++;
        }
    }

    public int requeueChunk(
            MinecraftServer server,
            ResourceKey<Level> dimension,
            int chunkX,
            int chunkZ,
            Deque<BlockImpactRecord> targetQueue,
            Comparator<BlockImpactRecord> comparator,
            int budget
    ) {
        // Moves up to budget live records of one chunk to the front of targetQueue and returns how
        // many moved. A null or empty deque has its bookkeeping removed; a chunk whose level is
        // missing or fails the m_46805_ check keeps its debt untouched.
        if (server == null || dimension == null || targetQueue == null || budget <= 0) {
            return 0;
        }

        DebtChunkKey key = new DebtChunkKey(dimension, chunkX, chunkZ);
        Deque<BlockImpactRecord> records = this.pendingUnloadedBlockRollbackRecords.get(key);
        if (records == null || records.isEmpty()) {
            this.pendingUnloadedBlockRollbackRecords.remove(key);
            this.nextChunkRequeueGameTime.remove(key);
            this.nextChunkTicketGameTime.remove(key);
            return 0;
        }

        ServerLevel level = server.m_129880_(key.dimension);
        if (level == null || !level.m_46805_(key.anyBlockPos())) {
            return 0;
        }

        int moved = 0;
        List<BlockImpactRecord> ready = new ArrayList<>();
        // Markers are consumed from the front until budget live records have moved. Stale markers
        // and markers without a key are discarded without using budget.
        while (!records.isEmpty() && moved < budget) {
            BlockImpactRecord marker = records.removeFirst();
            BlockRollbackDebtKey recordKey = BlockRollbackDebtKey.from(marker);
            if (recordKey == null) {
                continue;
            }
            // Taking the record from the index both gets its latest version and ends its debt, so
            // a key with two markers moves only once.
            BlockImpactRecord liveRecord = this.pendingUnloadedBlockRollbackIndex.remove(recordKey);
            DebtChunkKey liveChunkKey = this.pendingUnloadedBlockRollbackChunkIndex.remove(recordKey);
            decrementLiveChunkDebt(liveChunkKey);
            if (liveRecord == null) {
                continue;
            }

            ready.add(liveRecord);
            moved++;
        }

        this.pendingUnloadedBlockRollbackRecordCount = this.pendingUnloadedBlockRollbackIndex.size();

        // With a comparator the moved records are sorted; without one they keep deque order.
        if (comparator != null) {
            ready.sort(comparator);
        }
        // Adding to the front in reverse keeps the sorted order at the head. Example: sorted a, b,
        // c are added as c, then b, then a, so the queue starts a, b, c, ahead of what it held
        // before.
        for (int i = ready.size() - 1; i >= 0; i--) {
            targetQueue.addFirst(ready.get(i));
        }

        // Bookkeeping for the chunk is dropped only when both the deque is drained and no live
        // count remains; a deque left non-empty by the budget stays for a later call.
        if (records.isEmpty() && !hasLiveChunkDebt(key)) {
            this.pendingUnloadedBlockRollbackRecords.remove(key);
            this.nextChunkRequeueGameTime.remove(key);
            this.nextChunkTicketGameTime.remove(key);
        }

        if (moved > 0) {
            this.unloadedDebtPersistenceDirty = true;
        }
        return moved;
    }

    /**
     * Removes one chunk's debt from memory, from the ledger records in world data and from
     * persisted unloaded debt, each world-data removal capped at
     * RELOOP_TAINTED_CHUNK_PURGE_MAX_RECORDS. Returns the total removed; when nothing was removed,
     * no quarantine is set and nothing is flushed.
     */
    public int purgeReLoopChunkDebt(MinecraftServer server, ResourceKey<Level> dimension, int chunkX, int chunkZ, String reason) {
        if (server == null || dimension == null) {
            return 0;
        }

        DebtChunkKey key = new DebtChunkKey(dimension, chunkX, chunkZ);
        int removedRuntime = removeRuntimeChunkDebt(key);
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        int removedLedger = worldData.removeBlockImpactRecordsInChunk(
                dimension,
                chunkX,
                chunkZ,
                RELOOP_TAINTED_CHUNK_PURGE_MAX_RECORDS
        );
        int removedPersistentUnloaded = worldData.removeUnloadedBlockRollbackDebtInChunk(
                dimension,
                chunkX,
                chunkZ,
                RELOOP_TAINTED_CHUNK_PURGE_MAX_RECORDS
        );

        int removedTotal = removedRuntime + removedLedger + removedPersistentUnloaded;
        if (removedTotal <= 0) {
            return 0;
        }

        long now = server.m_129783_().m_46467_();
        // The quarantine stops ticket requests for this chunk until now reaches this value.
        this.reLoopTaintedChunkQuarantineUntil.put(key, now + RELOOP_TAINTED_CHUNK_QUARANTINE_TICKS);
        this.nextChunkRequeueGameTime.remove(key);
        this.nextChunkTicketGameTime.remove(key);
        this.unloadedDebtPersistenceDirty = true;
        this.pendingUnloadedBlockRollbackRecordCount = this.pendingUnloadedBlockRollbackIndex.size();
        // The forced flush writes the purge to world data at once instead of waiting for the
        // persist interval.
        flushIfDirty(server, true);

        // The reason falls back to unknown when null or empty.
        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.warn(
                    "[Re:Loop] Purged stale Re:Loop chunk debt: dim={}, chunkX={}, chunkZ={}, runtime={}, ledger={}, persistentUnloaded={}, reason={}",
                    dimension.m_135782_(),
                    chunkX,
                    chunkZ,
                    removedRuntime,
                    removedLedger,
                    removedPersistentUnloaded,
                    reason == null || reason.isEmpty() ? "unknown" : reason
            );
        }
        return removedTotal;
    }

    private int removeRuntimeChunkDebt(DebtChunkKey key) {
        if (key == null) {
            return 0;
        }

        int removed = 0;
        List<BlockRollbackDebtKey> recordKeysToRemove = new ArrayList<>();
        // The chunk index is scanned in full because no reverse map from chunk to keys exists;
        // matching keys are collected first so the map is not changed while it is iterated.
        for (Map.Entry<BlockRollbackDebtKey, DebtChunkKey> entry : this.pendingUnloadedBlockRollbackChunkIndex.entrySet()) {
            if (key.equals(entry.getValue())) {
                recordKeysToRemove.add(entry.getKey());
            }
        }

        for (BlockRollbackDebtKey recordKey : recordKeysToRemove) {
            // Only keys whose index entry was still present count as removed.
            if (this.pendingUnloadedBlockRollbackIndex.remove(recordKey) != null) {
                removed++;
            }
            this.pendingUnloadedBlockRollbackChunkIndex.remove(recordKey);
        }

        // The deque and live count are dropped outright, along with any stale markers they held.
        this.pendingUnloadedBlockRollbackRecords.remove(key);
        this.pendingUnloadedBlockRollbackChunkLiveCounts.remove(key);
        this.nextChunkRequeueGameTime.remove(key);
        this.nextChunkTicketGameTime.remove(key);
        this.pendingUnloadedBlockRollbackRecordCount = this.pendingUnloadedBlockRollbackIndex.size();
        if (removed > 0) {
            this.unloadedDebtPersistenceDirty = true;
        }
        return removed;
    }

    public boolean isReLoopTaintedChunkQuarantined(MinecraftServer server, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (server == null || dimension == null) {
            return false;
        }
        return isReLoopTaintedChunkQuarantined(server, new DebtChunkKey(dimension, chunkX, chunkZ));
    }

    private boolean isReLoopTaintedChunkQuarantined(MinecraftServer server, DebtChunkKey key) {
        if (server == null || key == null || this.reLoopTaintedChunkQuarantineUntil.isEmpty()) {
            return false;
        }

        // Expired entries are removed on lookup, so the map shrinks only as chunks are checked.
        Long until = this.reLoopTaintedChunkQuarantineUntil.get(key);
        if (until == null) {
            return false;
        }
        long now = server.m_129783_().m_46467_();
        // Quarantine ends once now reaches the stored value.
        if (now >= until) {
            this.reLoopTaintedChunkQuarantineUntil.remove(key);
            return false;
        }
        return true;
    }

    public void tick(MinecraftServer server, Deque<BlockImpactRecord> targetQueue, Comparator<BlockImpactRecord> comparator) {
        if (server == null || targetQueue == null) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        // Runs once per distinct now value, and then only when now is a multiple of
        // UNLOADED_BLOCK_ROLLBACK_CHECK_INTERVAL_TICKS. Example: now=101 returns early, now=102
        // proceeds.
        if (now == this.lastUnloadedBlockRollbackCheckGameTime) {
            return;
        }
        this.lastUnloadedBlockRollbackCheckGameTime = now;
        if (now % UNLOADED_BLOCK_ROLLBACK_CHECK_INTERVAL_TICKS != 0L) {
            return;
        }

        // A persisted batch is loaded before requeuing, so records loaded here can move in the
        // same call.
        int loadedDebt = loadPersistent(server);
        if (this.pendingUnloadedBlockRollbackRecords.isEmpty()) {
            if (loadedDebt > 0) {
                this.unloadedDebtPersistenceDirty = true;
            }
            flushIfDirty(server, false);
            return;
        }

        int moved = 0;
        // The key list is copied because requeueChunk removes drained chunks from the deque map,
        // which would break iteration over the live key set.
        List<DebtChunkKey> keys = new ArrayList<>(this.pendingUnloadedBlockRollbackRecords.keySet());
        for (DebtChunkKey key : keys) {
            // UNLOADED_BLOCK_ROLLBACK_REQUEUE_BUDGET is shared across all chunks in one call; each
            // chunk is offered only what remains.
            if (moved >= UNLOADED_BLOCK_ROLLBACK_REQUEUE_BUDGET) {
                break;
            }

            // A chunk still in its requeue backoff is skipped, even if it has live debt.
            Long nextRequeue = this.nextChunkRequeueGameTime.get(key);
            if (nextRequeue != null && now < nextRequeue) {
                continue;
            }

            int remainingBudget = UNLOADED_BLOCK_ROLLBACK_REQUEUE_BUDGET - moved;
            int movedFromChunk = requeueChunk(server, key.dimension, key.chunkX, key.chunkZ, targetQueue, comparator, remainingBudget);
            if (movedFromChunk > 0) {
                // A chunk that moved records is marked hot, which makes getHotPriority return 0
                // for its records.
                markHotChunk(server, key.dimension, key.chunkX, key.chunkZ);
                moved += movedFromChunk;
                // Back off before this chunk is requeued again.
                this.nextChunkRequeueGameTime.put(key, now + UNLOADED_BLOCK_ROLLBACK_REQUEUE_BACKOFF_TICKS);
            }
        }

        if ((loadedDebt > 0 || moved > 0) && shouldLogSummary(server)) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Unloaded rollback debt tick: loaded={}, moved={}, chunksRemaining={}, recordsRemaining={}",
                    loadedDebt,
                    moved,
                    this.pendingUnloadedBlockRollbackRecords.size(),
                    countPendingRecords()
            );
        }
        if (loadedDebt > 0 || moved > 0) {
            this.unloadedDebtPersistenceDirty = true;
        }
        flushIfDirty(server, false);
    }

    /**
     * Moves a just-loaded chunk's debt right away, without checking the requeue backoff that tick
     * uses. The chunk is marked hot before requeuing, and the return value is the number of
     * records moved.
     */
    public int onChunkLoad(ServerLevel level, int chunkX, int chunkZ, Deque<BlockImpactRecord> targetQueue, Comparator<BlockImpactRecord> comparator) {
        if (level == null || targetQueue == null) {
            return 0;
        }

        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return 0;
        }
        if (!hasChunkDebt(level.m_46472_(), chunkX, chunkZ)) {
            return 0;
        }

        markHotChunk(server, level.m_46472_(), chunkX, chunkZ);
        int moved = requeueChunk(server, level.m_46472_(), chunkX, chunkZ, targetQueue, comparator, CHUNK_LOAD_ROLLBACK_AUDIT_BUDGET);
        if (moved > 0) {
            this.unloadedDebtPersistenceDirty = true;
        }
        if (moved > 0 && shouldLogSummary(server)) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Chunk load rollback audit queued: dim={}, chunkX={}, chunkZ={}, moved={}, remainingDebt={}",
                    level.m_46472_().m_135782_(),
                    chunkX,
                    chunkZ,
                    moved,
                    countPendingRecords()
            );
        }
        flushIfDirty(server, false);
        return moved;
    }

    /**
     * Resets every map, counter, timestamp and dirty flag in memory, then clears persisted
     * unloaded debt when a server is given. Without a server only the in-memory state is cleared.
     */
    public void clearRuntimeAndPersistent(MinecraftServer server) {
        this.pendingUnloadedBlockRollbackRecords.clear();
        this.pendingUnloadedBlockRollbackIndex.clear();
        this.pendingUnloadedBlockRollbackChunkIndex.clear();
        this.pendingUnloadedBlockRollbackChunkLiveCounts.clear();
        this.pendingUnloadedBlockRollbackRecordCount = 0;
        this.hotRollbackChunks.clear();
        this.nextChunkRequeueGameTime.clear();
        this.nextChunkTicketGameTime.clear();
        this.reLoopTaintedChunkQuarantineUntil.clear();
        this.persistedRuntimeDebtKeys.clear();
        this.lastUnloadedDebtFullWarnTick = -1L;
        this.suppressedUnloadedDebtFullWarnings = 0;
        this.lastUnloadedBlockRollbackCheckGameTime = -1L;
        this.lastHotRollbackChunkTick = -1L;
        this.lastUnloadedDebtPersistenceFlushTick = -1L;
        this.lastUnloadedDebtDebugLogTick = -1L;
        this.unloadedDebtPersistenceDirty = false;

        if (server != null) {
            ReLoopWorldData.get(server).clearUnloadedBlockRollbackDebt();
        }
    }

    private boolean hasLiveChunkDebt(DebtChunkKey key) {
        if (key == null) {
            return false;
        }
        Integer count = this.pendingUnloadedBlockRollbackChunkLiveCounts.get(key);
        return count != null && count > 0;
    }

    private void incrementLiveChunkDebt(DebtChunkKey key) {
        if (key == null) {
            return;
        }
        // A missing entry starts at 1.
        this.pendingUnloadedBlockRollbackChunkLiveCounts.merge(key, 1, Integer::sum);
    }

    private void decrementLiveChunkDebt(DebtChunkKey key) {
        if (key == null) {
            return;
        }
        Integer count = this.pendingUnloadedBlockRollbackChunkLiveCounts.get(key);
        // At 1 or below the entry is removed rather than kept at zero, so the map holds only
        // chunks that still have debt.
        if (count == null || count <= 1) {
            this.pendingUnloadedBlockRollbackChunkLiveCounts.remove(key);
        } else {
            this.pendingUnloadedBlockRollbackChunkLiveCounts.put(key, count - 1);
        }
    }

    /**
     * Logs only with debug logging enabled, and at most once per
     * UNLOADED_BLOCK_ROLLBACK_FULL_LOG_BACKOFF_TICKS. Warnings skipped in between are counted and
     * reported with the next one logged.
     */
    private void logUnloadedDebtFull(MinecraftServer server, BlockImpactRecord record) {
        if (!ReLoopConfig.enableDebugLog() || server == null || record == null) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        if (this.lastUnloadedDebtFullWarnTick >= 0L
                && now - this.lastUnloadedDebtFullWarnTick < UNLOADED_BLOCK_ROLLBACK_FULL_LOG_BACKOFF_TICKS) {
            this.suppressedUnloadedDebtFullWarnings++;
            return;
        }

        int suppressed = this.suppressedUnloadedDebtFullWarnings;
        this.suppressedUnloadedDebtFullWarnings = 0;
        this.lastUnloadedDebtFullWarnTick = now;
        if (suppressed > 0) {
            ReLoop.LOGGER.warn(
                    "[Re:Loop] Unloaded rollback debt full. dropping dim={}, pos={}, suppressed={}",
                    record.getDimension().m_135782_(),
                    record.getPos(),
                    suppressed
            );
        } else {
            ReLoop.LOGGER.warn(
                    "[Re:Loop] Unloaded rollback debt full. dropping dim={}, pos={}",
                    record.getDimension().m_135782_(),
                    record.getPos()
            );
        }
    }

    /**
     * With debug logging enabled, this always allows a summary when no chunk deques remain, so the
     * final drained state gets logged. Otherwise it allows one summary per
     * DEBUG_UNLOADED_DEBT_LOG_INTERVAL_TICKS.
     */
    private boolean shouldLogSummary(MinecraftServer server) {
        if (!ReLoopConfig.enableDebugLog() || server == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        if (this.pendingUnloadedBlockRollbackRecords.isEmpty()) {
            this.lastUnloadedDebtDebugLogTick = now;
            return true;
        }
        if (this.lastUnloadedDebtDebugLogTick >= 0L && now - this.lastUnloadedDebtDebugLogTick < DEBUG_UNLOADED_DEBT_LOG_INTERVAL_TICKS) {
            return false;
        }
        this.lastUnloadedDebtDebugLogTick = now;
        return true;
    }

    /**
     * Copies the index values, so persistence gets each block's latest live record rather than the
     * deque markers.
     */
    private List<BlockImpactRecord> collectPendingRecords() {
        return new ArrayList<>(this.pendingUnloadedBlockRollbackIndex.values());
    }

    /**
     * Identity of one block's debt: dimension plus the position normalized through m_7949_,
     * compared by value in equals and hashCode.
     */
    private static final class BlockRollbackDebtKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private BlockRollbackDebtKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // A null position is replaced with BlockPos.f_121853_; from returns null before
            // calling this with a null position.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        private static BlockRollbackDebtKey from(BlockImpactRecord record) {
            if (record == null || record.getDimension() == null || record.getPos() == null) {
                return null;
            }
            return new BlockRollbackDebtKey(record.getDimension(), record.getPos());
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof BlockRollbackDebtKey other)) {
                return false;
            }
            return this.dimension.equals(other.dimension) && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.pos.hashCode();
            return result;
        }
    }

    /**
     * Identity of one chunk's debt bucket within a dimension, compared by value.
     */
    private static final class DebtChunkKey {
        private final ResourceKey<Level> dimension;
        private final int chunkX;
        private final int chunkZ;

        private DebtChunkKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        private static DebtChunkKey from(ResourceKey<Level> dimension, BlockPos pos) {
            // The arithmetic shift floors toward negative infinity, so negative coordinates land
            // in the right chunk. Example: x=15 gives 0, x=-1 gives -1, x=-17 gives -2.
            return new DebtChunkKey(dimension, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        }

        /**
         * Returns the chunk's minimum x and z corner at y=0. Example: chunkX=-2 gives x=-32.
         */
        private BlockPos anyBlockPos() {
            return new BlockPos(this.chunkX << 4, 0, this.chunkZ << 4);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof DebtChunkKey other)) {
                return false;
            }
            return this.chunkX == other.chunkX && this.chunkZ == other.chunkZ && this.dimension.equals(other.dimension);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.chunkX;
            result = 31 * result + this.chunkZ;
            return result;
        }
    }
}

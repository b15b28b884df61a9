package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.cleanup.ReturnOnlyWorkGate;
import com.ixlenor.reloop.timeline.restore.BlockRollbackDebtManager;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class TimelineManager {

    private boolean returnOperationActive;
    private final Set<UUID> transientExplosiveEntityIds = new HashSet<>();
    private final Map<UUID, TransientExplosiveOrigin> transientExplosiveOrigins = new HashMap<>();
    private final BlockRollbackDebtManager blockRollbackDebtManager = new BlockRollbackDebtManager();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final ReturnOnlyWorkGate returnOnlyWorkGate = new ReturnOnlyWorkGate();
    /**
     * Field initializers run in textual order. This must stay below returnCleanupCoordinator, or
     * it would receive null.
     */
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
            returnCleanupCoordinator,
            itemReturnRestorer::isTossed,
            itemReturnRestorer::isProtectedPlayerItemEntity
    );
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    private final Deque<WorldMutationStormChunkKey> pendingChunkLoadAudits = new ArrayDeque<>();
    private final Set<WorldMutationStormChunkKey> pendingChunkLoadAuditKeys = new HashSet<>();
    /**
     * A value of -1 means no audit log has been written yet.
     */
    private long lastChunkLoadAuditLogGameTime = -1L;
    private final Deque<BlockImpactRecord> pendingSimpleBlockRollbackRecords = new ArrayDeque<>();
    private int returnCriticalRestoreTicksRemaining;
    private final Deque<BlockImpactRecord> pendingPostExplosionRepairRecords = new ArrayDeque<>();
    private final Set<WorldBlockStateKey> pendingPostExplosionRepairRecordKeys = new HashSet<>();
    private int postExplosionRepairTicks;
    private int postExplosionRepairDeferredPasses;
    /**
     * A value of -1 means no explosion has been recorded, which disables the recency window.
     */
    private long lastExplosionRecordGameTime = -1L;
    private long lastPostExplosionRepairDebugLogTick = -1L;

    /**
     * Drops all post-explosion repair and drop-cleanup work once the last explosion record falls
     * outside the 10-tick window.
     */
    private void expirePostExplosionReturnOnlyWorkOutsideReturn(MinecraftServer server) {
        if (server == null) {
            return;
        }
        if (returnOnlyWorkGate.isWithinRecentEventWindow(server, lastExplosionRecordGameTime, 10L)) {
            return;
        }

        pendingPostExplosionRepairRecords.clear();
        pendingPostExplosionRepairRecordKeys.clear();
        postExplosionRepairTicks = 0;
        postExplosionRepairDeferredPasses = 0;
        dropReturnCoordinator.clearPostExplosionCleanup();
    }

    /**
     * Returns true only when tainted runtime state or debt was actually purged for this chunk.
     */
    private boolean sanitizeReLoopTaintedChunkOnLoad(ServerLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null || level.m_7654_() == null) {
            return false;
        }

        MinecraftServer server = level.m_7654_();
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // No sanitizing while a restore, return or cleanup is running. The false result makes the
        // audit fall back to onChunkLoad requeueing.
        if (worldData.isRestoring() || returnOperationActive || returnCleanupCoordinator.isActive()) {
            return false;
        }

        int runtimeDebt = blockRollbackDebtManager.hasRuntimeChunkDebt(
                level.m_46472_(),
                chunkPos.f_45578_,
                chunkPos.f_45579_
        ) ? 1 : 0;
        int persistentUnloadedDebt = worldData.countUnloadedBlockRollbackDebtInChunk(
                level.m_46472_(),
                chunkPos.f_45578_,
                chunkPos.f_45579_
        );
        // The ledger count is capped at 4096. It only feeds the >= 64 test and the log line.
        int ledgerDebt = Math.min(worldData.countBlockImpactRecordsInChunk(
                level.m_46472_(),
                chunkPos.f_45578_,
                chunkPos.f_45579_
        ), 4096);

        // Any runtime debt or unloaded debt makes the chunk suspicious, but ledger records only do
        // so at 64 or more.
        boolean suspicious = runtimeDebt > 0
                || persistentUnloadedDebt > 0
                || ledgerDebt >= 64;
        if (!suspicious) {
            return false;
        }

        int removed = purgeReLoopTaintedChunkRuntimeAndDebt(
                server,
                level.m_46472_(),
                chunkPos.f_45578_,
                chunkPos.f_45579_,
                "chunk_load_without_active_return"
        );
        // Nothing purged means no instability mark and no waiting checkpoint.
        if (removed <= 0) {
            return false;
        }

        // This is the middle of the chunk at a Y of at least 64. For example, chunk (3, -2) gives
        // x = 48 + 8 = 56 and z = -32 + 8 = -24.
        BlockPos center = new BlockPos((chunkPos.f_45578_ << 4) + 8, Math.max(level.m_141937_(), 64), (chunkPos.f_45579_ << 4) + 8);
        checkpointDirector.markRollbackTechnicalInstability(
                level,
                center,
                48,
                90,
                360L,
                "reloop_tainted_chunk_debt_purged"
        );
        worldData.markCheckpointWaiting("reloop_tainted_chunk_debt_purged");

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.warn("[Re:Loop] ReLoop-tainted chunk sanitized on load: dim={}, chunk={}, runtimeDebt={}, persistentUnloaded={}, ledgerDebt={}, removed={}",
                    level.m_46472_().m_135782_(),
                    chunkPos,
                    runtimeDebt,
                    persistentUnloadedDebt,
                    ledgerDebt,
                    removed);
        }
        return true;
    }

    /**
     * Queues a chunk for a deferred audit, once per chunk while it is pending.
     */
    private void enqueueChunkLoadAudit(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension == null) {
            return;
        }

        WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(dimension, chunkX, chunkZ);
        if (!pendingChunkLoadAuditKeys.add(key)) {
            return;
        }

        pendingChunkLoadAudits.addLast(key);
        // The queue is capped at 4096 entries, dropping the oldest first, and the key set is kept
        // in step with the queue.
        while (pendingChunkLoadAudits.size() > 4096) {
            WorldMutationStormChunkKey dropped = pendingChunkLoadAudits.pollFirst();
            if (dropped != null) {
                pendingChunkLoadAuditKeys.remove(dropped);
            }
        }
    }

    private void tickPendingChunkLoadAudits(MinecraftServer server, int maxAudits) {
        if (server == null || pendingChunkLoadAudits.isEmpty()) {
            return;
        }
        // With no sources, the whole backlog is discarded rather than audited.
        if (!hasChunkLoadAuditSources(server)) {
            pendingChunkLoadAudits.clear();
            pendingChunkLoadAuditKeys.clear();
            if (ReLoopConfig.enableDebugLog()) {
                long now = server.m_129783_().m_46467_();
                // This log is throttled to once per 100 ticks. The timestamp is shared with the
                // summary log below, so one can suppress the other.
                if (lastChunkLoadAuditLogGameTime < 0L || now - lastChunkLoadAuditLogGameTime >= 100L) {
                    lastChunkLoadAuditLogGameTime = now;
                    ReLoop.LOGGER.info("[Re:Loop] Deferred chunk load audit cleared: no active rollback sources");
                }
            }
            return;
        }

        // At least one audit runs even if maxAudits is zero or negative.
        int safeMax = Math.max(1, maxAudits);
        int processed = 0;
        int sanitized = 0;
        int requeued = 0;
        int skipped = 0;

        // Only sanitized and requeued chunks count against the budget. Skipped or missing-level
        // entries are free, so one call can drain many of them.
        while (processed < safeMax && !pendingChunkLoadAudits.isEmpty()) {
            WorldMutationStormChunkKey key = pendingChunkLoadAudits.pollFirst();
            if (key == null) {
                continue;
            }
            // The key is removed before the audit, so the same chunk can be enqueued again while
            // or after it is processed.
            pendingChunkLoadAuditKeys.remove(key);

            ServerLevel level = server.m_129880_(key.dimension);
            if (level == null) {
                skipped++;
                continue;
            }

            BlockPos center = new BlockPos((key.chunkX << 4) + 8, Math.max(level.m_141937_(), 64), (key.chunkZ << 4) + 8);
            // Suspect or quarantined chunks leave the queue with neither a sanitize nor a requeue.
            if (isSuspectWorldChunk(server, key.dimension, center)
                    || blockRollbackDebtManager.isReLoopTaintedChunkQuarantined(
                    server,
                    key.dimension,
                    key.chunkX,
                    key.chunkZ
            )) {
                skipped++;
                continue;
            }

            ChunkPos chunkPos = new ChunkPos(key.chunkX, key.chunkZ);
            if (sanitizeReLoopTaintedChunkOnLoad(level, chunkPos)) {
                sanitized++;
                processed++;
                continue;
            }

            blockRollbackDebtManager.onChunkLoad(level, key.chunkX, key.chunkZ, pendingSimpleBlockRollbackRecords, this::compareBlockRollbackRecords);
            requeued++;
            processed++;
        }

        if (ReLoopConfig.enableDebugLog()) {
            long now = server.m_129783_().m_46467_();
            if (lastChunkLoadAuditLogGameTime < 0L || now - lastChunkLoadAuditLogGameTime >= 100L) {
                lastChunkLoadAuditLogGameTime = now;
                ReLoop.LOGGER.info("[Re:Loop] Deferred chunk load audit: processed={}, sanitized={}, requeued={}, skipped={}, remaining={}",
                        processed,
                        sanitized,
                        requeued,
                        skipped,
                        pendingChunkLoadAudits.size());
            }
        }
    }

    /**
     * Returns true only when a global return was prepared. Every rejection path leaves the damage
     * to proceed.
     */
    public boolean tryExperimentalReturnBeforeLethalDamage(ServerPlayer player, DamageSource source, float damageAmount) {
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableExperimentalPlayerReturnOnDeath()) {
            return false;
        }
        // Only damage of at least the current health counts as lethal. Smaller hits never trigger
        // a return.
        if (damageAmount < player.m_21223_()) {
            return false;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        boolean logReturnDebug = shouldLogReturnDebug(player);
        if (logReturnDebug) {
            ReLoop.LOGGER.info("[Re:Loop] Lethal damage return attempt for {}. damage={}, health={}, returnUser={}, checkpointState={}, usable={}",
                    player.m_36316_().getName(),
                    damageAmount,
                    player.m_21223_(),
                    playerData.hasReturnByDeath(),
                    worldData.getCheckpointState(),
                    worldData.isCheckpointUsableForReturn());
        }
        if (!playerData.hasReturnByDeath()) {
            return false;
        }
        if (!canPrepareGlobalReturnOperation(player)) {
            if (logReturnDebug) {
                ReLoop.LOGGER.info("[Re:Loop] Lethal damage return rejected for {}. result={}, reason={}",
                        player.m_36316_().getName(),
                        worldData.getLastRestoreResult(),
                        worldData.getLastRestoreFailureReason());
            }
            return false;
        }

        int deathPressure = calculateDeathPressure(player, playerData, source, damageAmount);
        if (deathPressure > 0) {
            playerData.recordDeathPressureEvent(deathPressure, player.m_20194_().m_129783_().m_46467_());
            worldData.m_77762_();
        }

        // This is evaluated before effects and the return run, so it reflects explosion state at
        // the moment of death.
        boolean armPostExplosionRepair = shouldArmPostExplosionRepair(player.m_20194_(), source);
        triggerImmediateReturnStartEffect(player, playerData);
        playImmediateReturnSound(player);

        boolean restored = prepareGlobalReturnOperation(player);
        // An explosion-armed return activates repair. Any other successful return wipes all
        // post-explosion state, including tracked TNT. A failed return leaves that state
        // untouched.
        if (restored && armPostExplosionRepair) {
            activatePendingPostExplosionRepair(player.m_20194_());
        } else if (restored) {
            clearPostExplosionReturnStateAfterForcedCleanup();
        }
        if (logReturnDebug) {
            ReLoop.LOGGER.info("[Re:Loop] Lethal damage return finished for {}. restored={}, result={}, reason={}",
                    player.m_36316_().getName(),
                    restored,
                    worldData.getLastRestoreResult(),
                    worldData.getLastRestoreFailureReason());
        }
        return restored;
    }

    private boolean isExplosionDamage(DamageSource source) {
        if (source == null) {
            return false;
        }
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            return true;
        }

        Entity direct = source.m_7640_();
        Entity owner = source.m_7639_();
        if (direct instanceof PrimedTnt || owner instanceof PrimedTnt) {
            return true;
        }

        // Locale.ROOT keeps lowercasing independent of the server locale. The match is a plain
        // substring test on the id.
        String id = source.m_19385_();
        return id != null && id.toLowerCase(Locale.ROOT).contains("explosion");
    }

    private boolean shouldArmPostExplosionRepair(MinecraftServer server, DamageSource source) {
        // Pending repair records or drop zones arm repair regardless of the damage source.
        if (!pendingPostExplosionRepairRecords.isEmpty() || dropReturnCoordinator.hasPostExplosionDropCleanupZones()) {
            return true;
        }
        if (isExplosionDamage(source)) {
            return true;
        }
        if (server != null && lastExplosionRecordGameTime >= 0L) {
            long now = server.m_129783_().m_46467_();
            // The window is inclusive. With a record at tick 100, ticks up to 110 qualify and tick
            // 111 does not.
            return now - lastExplosionRecordGameTime <= 10L;
        }
        return false;
    }

    private void activatePendingPostExplosionRepair(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // If the gate refuses, nothing is armed and queued records stay where they are.
        if (!returnOnlyWorkGate.canDrainDuringReturn(returnCleanupCoordinator)) {
            return;
        }

        if (!pendingPostExplosionRepairRecords.isEmpty()) {
            sortPendingPostExplosionRepairRecords();
            // This guarantees at least 8 repair ticks without shortening a longer countdown that
            // is already running.
            postExplosionRepairTicks = Math.max(postExplosionRepairTicks, 8);
        }
        dropReturnCoordinator.armPostExplosionCleanup();

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info("[Re:Loop] Post-explosion return work armed. records={}, dropZones={}, trackedTnt={}",
                    pendingPostExplosionRepairRecords.size(),
                    dropReturnCoordinator.postExplosionDropZoneCount(),
                    transientExplosiveEntityIds.size());
        }
    }

    private void sortPendingPostExplosionRepairRecords() {
        if (pendingPostExplosionRepairRecords.size() <= 1) {
            return;
        }

        // A Deque cannot be sorted in place, so this copies, sorts and refills. The key set stays
        // valid because the elements are unchanged.
        List<BlockImpactRecord> records = new ArrayList<>(pendingPostExplosionRepairRecords);
        pendingPostExplosionRepairRecords.clear();
        records.sort(this::compareBlockRollbackRecords);
        pendingPostExplosionRepairRecords.addAll(records);
    }

    private boolean enqueuePostExplosionRepairRecord(BlockImpactRecord record, boolean first) {
        if (record == null || record.getDimension() == null || record.getPos() == null) {
            return false;
        }
        WorldBlockStateKey key = new WorldBlockStateKey(record.getDimension(), record.getPos());
        // Records are deduplicated by dimension and position. A duplicate is ignored and reported
        // as false.
        if (!pendingPostExplosionRepairRecordKeys.add(key)) {
            return false;
        }
        if (first) {
            pendingPostExplosionRepairRecords.addFirst(record);
        } else {
            pendingPostExplosionRepairRecords.addLast(record);
        }
        return true;
    }

    private void removePostExplosionRepairKey(BlockImpactRecord record) {
        if (record == null || record.getDimension() == null || record.getPos() == null) {
            return;
        }
        pendingPostExplosionRepairRecordKeys.remove(new WorldBlockStateKey(record.getDimension(), record.getPos()));
    }

    private void trimPendingPostExplosionRepairRecords() {
        // The limit never drops below 256, whatever the configured ledger size.
        if (pendingPostExplosionRepairRecords.size() <= Math.max(256, ReLoopConfig.maxBlockImpactLedgerEntries())) {
            return;
        }
        sortPendingPostExplosionRepairRecords();
    }

    private void clearPostExplosionReturnStateAfterForcedCleanup() {
        pendingPostExplosionRepairRecords.clear();
        pendingPostExplosionRepairRecordKeys.clear();
        postExplosionRepairTicks = 0;
        postExplosionRepairDeferredPasses = 0;
        dropReturnCoordinator.clearPostExplosionCleanup();
        transientExplosiveEntityIds.clear();
        transientExplosiveOrigins.clear();
        lastPostExplosionRepairDebugLogTick = -1L;
    }

    private void tickPendingPostExplosionRepair(MinecraftServer server) {
        if (server == null) {
            return;
        }

        boolean hasRepairWork = !pendingPostExplosionRepairRecords.isEmpty();
        boolean hasDropCleanupWork = dropReturnCoordinator.hasPostExplosionDropCleanupZones();
        if (!hasRepairWork && !hasDropCleanupWork) {
            postExplosionRepairTicks = 0;
            postExplosionRepairDeferredPasses = 0;
            pendingPostExplosionRepairRecordKeys.clear();
            dropReturnCoordinator.clearPostExplosionCleanup();
            return;
        }
        // Outside return-only draining, the work is kept only while a recent explosion falls in
        // the gate window.
        if (!returnOnlyWorkGate.canDrainDuringReturn(returnCleanupCoordinator)) {
            expirePostExplosionReturnOnlyWorkOutsideReturn(server);
            return;
        }

        int restored = 0;
        int skipped = 0;
        int conflicts = 0;
        int deferred = 0;
        boolean canRepair = postExplosionRepairTicks > 0 && hasRepairWork;
        boolean canCleanDrops = dropReturnCoordinator.postExplosionDropCleanupTicks() > 0 && hasDropCleanupWork;
        // When there is work but both countdowns have run out, they are rearmed and nothing is
        // drained this tick.
        if (!canRepair && !canCleanDrops) {
            if (hasRepairWork) {
                postExplosionRepairTicks = 1;
            }
            dropReturnCoordinator.armPostExplosionCleanup();
            return;
        }

        if (canRepair) {
            postExplosionRepairTicks = Math.max(0, postExplosionRepairTicks - 1);
            // The per-tick budget is clamped to 1..32. A config of 100 gives 32, and 0 gives 1.
            int budget = Math.min(Math.max(1, ReLoopConfig.rollbackBudgetPerTick()), 32);
            Deque<BlockImpactRecord> deferredRecords = new ArrayDeque<>();
            int toProcess = Math.min(budget, pendingPostExplosionRepairRecords.size());

            while (toProcess-- > 0 && !pendingPostExplosionRepairRecords.isEmpty()) {
                BlockImpactRecord record = pendingPostExplosionRepairRecords.removeFirst();
                // The key is dropped before the restore attempt so that a DEFERRED record can be
                // re-enqueued below without enqueuePostExplosionRepairRecord rejecting it as a
                // duplicate.
                removePostExplosionRepairKey(record);
                SimpleBlockRollbackResult result = restoreSimpleBlockImpactRecord(server, record);
                switch (result) {
                    case RESTORED -> restored++;
                    case SKIPPED -> skipped++;
                    case CONFLICT -> conflicts++;
                    case DEFERRED -> {
                        deferred++;
                        deferredRecords.addLast(record);
                    }
                    // UNLOADED is tallied as deferred for the log, but it is not retried here.
                    case UNLOADED -> {
                        deferred++;
                        rememberUnloadedBlockRollbackRecord(server, record);
                    }
                }
            }

            if (!deferredRecords.isEmpty()) {
                // The counter rises on every pass that defers anything, even if other records made
                // progress. Passes 1 to 4 retry at the tail of this queue. From the fifth pass on,
                // deferred records move to the simple rollback queue instead.
                postExplosionRepairDeferredPasses++;
                if (postExplosionRepairDeferredPasses <= 4) {
                    for (BlockImpactRecord record : deferredRecords) {
                        enqueuePostExplosionRepairRecord(record, false);
                    }
                } else {
                    // Too many deferred passes: hand the records over to the regular rollback queue.
                    while (!deferredRecords.isEmpty()) {
                        pendingSimpleBlockRollbackRecords.addLast(deferredRecords.removeFirst());
                    }
                    // The critical restore window is extended but never shortened.
                    returnCriticalRestoreTicksRemaining = Math.max(returnCriticalRestoreTicksRemaining, computeReturnCriticalRestoreTicks());
                }
            } else if (restored > 0 || skipped > 0 || conflicts > 0) {
                // This counter is reset only by a pass that made progress with no deferrals, or
                // when the queue empties.
                postExplosionRepairDeferredPasses = 0;
            }

            if (pendingPostExplosionRepairRecords.isEmpty()) {
                postExplosionRepairTicks = 0;
                postExplosionRepairDeferredPasses = 0;
                pendingPostExplosionRepairRecordKeys.clear();
            } else if (postExplosionRepairTicks <= 0) {
                // While records remain, at least one tick is kept, so the countdown never stops
                // draining on its own.
                postExplosionRepairTicks = 1;
            }
        }

        if (canCleanDrops) {
            dropReturnCoordinator.tick(server);
        }

        // The summary is logged only for a tick that did work, and only if the throttle allows it.
        if ((restored > 0
                || skipped > 0
                || conflicts > 0
                || deferred > 0
                || canCleanDrops)
                && shouldLogPostExplosionRepairSummary(server)) {
            ReLoop.LOGGER.info("[Re:Loop] Post-explosion return drain: restored={}, skipped={}, conflicts={}, deferred={}, remaining={}, dropZones={}, dropTicks={}",
                    restored,
                    skipped,
                    conflicts,
                    deferred,
                    pendingPostExplosionRepairRecords.size(),
                    dropReturnCoordinator.postExplosionDropZoneCount(),
                    dropReturnCoordinator.postExplosionDropCleanupTicks());
        }
    }

    /**
     * Map key for repair deduplication. Equality uses only the dimension and position.
     */
    private static final class WorldBlockStateKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private WorldBlockStateKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // A null position becomes a fixed constant, so equals and hashCode never see a null
            // pos. The dimension is dereferenced, and callers only pass non-null ones.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof WorldBlockStateKey other)) {
                return false;
            }
            return dimension.equals(other.dimension) && pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            result = 31 * result + pos.hashCode();
            return result;
        }
    }

    /**
     * Per-record outcomes. DEFERRED records are retried in the post-explosion queue, and UNLOADED
     * records go to unloaded-debt tracking.
     */
    private enum SimpleBlockRollbackResult {
        RESTORED,
        SKIPPED,
        CONFLICT,
        DEFERRED,
        UNLOADED
    }
}

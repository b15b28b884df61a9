package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.restore.BlockRollbackDebtManager;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.EntityReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ReturnChunkTicketScope;
import com.ixlenor.reloop.timeline.restore.ReturnVerificationReport;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class TimelineManager {
    private final ReturnChunkTicketScope returnChunkTicketScope = new ReturnChunkTicketScope();
    private final BlockRollbackDebtManager blockRollbackDebtManager = new BlockRollbackDebtManager();
    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(returnCleanupCoordinator,
            itemReturnRestorer::isTossed, itemReturnRestorer::isProtectedPlayerItemEntity);
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    /**
     * Keyed per dimension and chunk, so purgeReturnDebtTicketBackoffInChunk can drop every entry
     * for one chunk.
     */
    private final Map<ReturnDebtTicketKey, Long> nextReturnDebtTicketGameTime = new HashMap<>();
    /**
     * Holds one record per dimension and position, kept in insertion order.
     */
    private final LinkedHashMap<WorldBlockStateKey, BlockImpactRecord> stagedWorldMutationStormBlockLedgerRecords = new LinkedHashMap<>();
    private final Set<UUID> pendingWarmupPlayerInitialization = new HashSet<>();
    /**
     * A value of -1 means no warmup is scheduled.
     */
    private long worldEntryWarmupUntilGameTime = -1L;
    private long lastWorldEntryWarmupLogGameTime = -1L;
    private final Map<WorldMutationStormChunkKey, SuspectChunkRecord> suspectWorldChunks = new HashMap<>();
    /**
     * This deque and pendingChunkLoadAuditKeys must change together, because removal trusts the
     * set before it scans the deque.
     */
    private final Deque<WorldMutationStormChunkKey> pendingChunkLoadAudits = new ArrayDeque<>();
    private final Set<WorldMutationStormChunkKey> pendingChunkLoadAuditKeys = new HashSet<>();
    private final Deque<BlockImpactRecord> pendingSimpleBlockRollbackRecords = new ArrayDeque<>();

    /**
     * Equality and hash use dimension and pos. A null dimension makes equals and hashCode throw,
     * so callers must pass one.
     */
    private static final class WorldBlockStateKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private WorldBlockStateKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // A null pos maps to BlockPos.f_121853_, so every null position shares one key per
            // dimension.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object instanceof WorldBlockStateKey other) {
                return dimension.equals(other.dimension) && pos.equals(other.pos);
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            result = 31 * result + pos.hashCode();
            return result;
        }
    }

    /**
     * A negative end time is clamped to 0, so the record counts as expired at once.
     */
    private static final class SuspectChunkRecord {
        private long untilGameTime;
        private String reason;
        private long lastLogGameTime = -1L;

        private SuspectChunkRecord(long untilGameTime, String reason) {
            this.untilGameTime = Math.max(0L, untilGameTime);
            // A null or empty reason falls back to "suspect_chunk", the same default
            // markSuspectWorldChunk uses.
            this.reason = reason != null && !reason.isEmpty() ? reason : "suspect_chunk";
        }
    }

    /**
     * Marks the chunk around pos as suspect for 6000 ticks from now. A repeat mark only pushes the
     * end later and never shortens it. For example, marking at 1000 and again at 2000 gives an end
     * of 8000. The stored reason is always replaced by the latest one.
     */
    private void markSuspectWorldChunk(ServerLevel level, BlockPos pos, String reason, long now) {
        if (level != null && pos != null && level.m_7654_() != null) {
            WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(level.m_46472_(), pos);
            SuspectChunkRecord record = suspectWorldChunks.get(key);
            long until = now + 6000L;
            String safeReason = reason != null && !reason.isEmpty() ? reason : "suspect_chunk";
            if (record == null) {
                record = new SuspectChunkRecord(until, safeReason);
                suspectWorldChunks.put(key, record);
            } else {
                record.untilGameTime = Math.max(record.untilGameTime, until);
                record.reason = safeReason;
            }
            // This passes record.untilGameTime rather than until, so ticket suppression lasts as
            // long as the extended window.
            returnChunkTicketScope.suppressChunkTickets(level.m_46472_(), pos.m_123341_() >> 4, pos.m_123343_() >> 4,
                    record.untilGameTime, safeReason);
            enqueueChunkLoadAudit(level.m_46472_(), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            checkpointDirector.markRollbackTechnicalInstability(level, pos, 48, 80, 360L,
                    "suspect_chunk_quarantine_" + safeReason);
            // The first mark always logs. After that, a chunk logs at most once per 100 ticks.
            if (ReLoopConfig.enableDebugLog() && (record.lastLogGameTime < 0L || now - record.lastLogGameTime >= 100L)) {
                record.lastLogGameTime = now;
                ReLoop.LOGGER.warn("[Re:Loop] Suspect chunk quarantined: dim={}, chunk={}, untilTick={}, reason={}",
                        level.m_46472_().m_135782_(), new ChunkPos(pos), record.untilGameTime, safeReason);
            }

        }
    }

    /**
     * Clears every per-chunk store and returns the total count of entries removed. The chunk is
     * suppressed for another 6000 ticks only after its tickets are released.
     */
    private int purgeReLoopTaintedChunkRuntimeAndDebt(MinecraftServer server, ResourceKey<Level> dimension, int chunkX,
                                                      int chunkZ, String reason) {
        if (server != null && dimension != null) {
            int removed = 0;
            removed += removePendingChunkLoadAuditInChunk(dimension, chunkX, chunkZ);
            removed += blockRollbackDebtManager.purgeReLoopChunkDebt(server, dimension, chunkX, chunkZ, reason);
            removed += purgeStagedSimpleBlockIntakeInChunk(dimension, chunkX, chunkZ);
            removed += purgePendingSimpleBlockRollbackInChunk(dimension, chunkX, chunkZ);
            removed += purgeReturnDebtTicketBackoffInChunk(dimension, chunkX, chunkZ);
            removed += dropReturnCoordinator.removeAdvisoryZonesInChunk(dimension, chunkX, chunkZ);
            removed += returnChunkTicketScope.releaseChunkTickets(server, dimension, chunkX, chunkZ, reason);
            removed += entityReturnRestorer.quarantineCheckpointLivingInChunk(server, dimension, chunkX, chunkZ, reason);
            returnChunkTicketScope.suppressChunkTickets(dimension, chunkX, chunkZ,
                    server.m_129783_().m_46467_() + 6000L, reason);
            return removed;
        }
        return 0;
    }

    /**
     * The key set is updated first, so a chunk that is not in the set costs no deque scan. The
     * break assumes the deque holds each key at most once, in step with pendingChunkLoadAuditKeys.
     */
    private int removePendingChunkLoadAuditInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension != null && !pendingChunkLoadAudits.isEmpty()) {
            WorldMutationStormChunkKey target = new WorldMutationStormChunkKey(dimension, chunkX, chunkZ);
            if (!pendingChunkLoadAuditKeys.remove(target)) {
                return 0;
            }
            int removed = 0;
            Iterator<WorldMutationStormChunkKey> iterator = pendingChunkLoadAudits.iterator();
            while (iterator.hasNext()) {
                WorldMutationStormChunkKey key = iterator.next();
                if (target.equals(key)) {
                    iterator.remove();
                    removed++;
                    break;
                }
            }
            return removed;
        }
        return 0;
    }
    private int purgeStagedSimpleBlockIntakeInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension != null && !stagedWorldMutationStormBlockLedgerRecords.isEmpty()) {
            int removed = 0;
            Iterator<Map.Entry<WorldBlockStateKey, BlockImpactRecord>> iterator = stagedWorldMutationStormBlockLedgerRecords.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<WorldBlockStateKey, BlockImpactRecord> entry = iterator.next();
                BlockImpactRecord record = entry.getValue();
                if (!isBlockImpactRecordInChunk(record, dimension, chunkX, chunkZ)) {
                    continue;
                }
                iterator.remove();
                removed++;
            }
            if (removed > 0 && ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Purged staged simple block intake for tainted chunk: dim={}, chunkX={}, chunkZ={}, removed={}",
                        dimension.m_135782_(), chunkX, chunkZ, removed);
            }
            return removed;
        }
        return 0;
    }

    private int purgePendingSimpleBlockRollbackInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension != null && !pendingSimpleBlockRollbackRecords.isEmpty()) {
            int removed = 0;
            Iterator<BlockImpactRecord> iterator = pendingSimpleBlockRollbackRecords.iterator();
            while (iterator.hasNext()) {
                BlockImpactRecord record = iterator.next();
                if (!isBlockImpactRecordInChunk(record, dimension, chunkX, chunkZ)) {
                    continue;
                }
                iterator.remove();
                removed++;
            }
            if (removed > 0 && ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Purged pending simple block rollback for tainted chunk: dim={}, chunkX={}, chunkZ={}, removed={}",
                        dimension.m_135782_(), chunkX, chunkZ, removed);
            }
            return removed;
        }
        return 0;
    }

    /**
     * Returns how many backoff entries were dropped for the chunk. Null keys and keys with a null
     * dimension are skipped.
     */
    private int purgeReturnDebtTicketBackoffInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension != null && !nextReturnDebtTicketGameTime.isEmpty()) {
            int removed = 0;
            Iterator<Map.Entry<ReturnDebtTicketKey, Long>> iterator = nextReturnDebtTicketGameTime.entrySet().iterator();
            while (iterator.hasNext()) {
                ReturnDebtTicketKey key = iterator.next().getKey();
                if (key != null && key.dimension != null && key.dimension.equals(dimension) && key.chunkX == chunkX
                        && key.chunkZ == chunkZ) {
                    iterator.remove();
                    removed++;
                }
            }
            return removed;
        }
        return 0;
    }

    private boolean isBlockImpactRecordInChunk(BlockImpactRecord record, ResourceKey<Level> dimension, int chunkX,
                                               int chunkZ) {
        // A record with a null dimension or position never matches, so chunk purges leave it in
        // place.
        if (record != null && record.getDimension() != null && record.getPos() != null && dimension != null) {
            BlockPos pos = record.getPos();
            // Shifting right by 4 gives the chunk coordinate and rounds toward negative infinity.
            // For example, 17 >> 4 = 1 and -1 >> 4 = -1.
            return record.getDimension().equals(dimension) && pos.m_123341_() >> 4 == chunkX
                    && pos.m_123343_() >> 4 == chunkZ;
        }
        return false;
    }
    private boolean isSuspectWorldChunk(ServerLevel level, BlockPos pos) {
        if (level != null && pos != null && level.m_7654_() != null && !suspectWorldChunks.isEmpty()) {
            return isSuspectWorldChunk(level.m_7654_(), level.m_46472_(), pos);
        }
        return false;
    }

    /**
     * Expiry is lazy: asking about an expired chunk also removes its record. The check is
     * therefore not free of side effects.
     */
    private boolean isSuspectWorldChunk(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos) {
        if (server != null && dimension != null && pos != null && !suspectWorldChunks.isEmpty()) {
            WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(dimension, pos);
            SuspectChunkRecord record = suspectWorldChunks.get(key);
            if (record == null) {
                return false;
            }
            long now = server.m_129783_().m_46467_();
            if (now >= record.untilGameTime) {
                suspectWorldChunks.remove(key);
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean isPlayerInsideSuspectWorldChunk(ServerPlayer player) {
        if (player != null && player.m_20194_() != null) {
            return isSuspectWorldChunk(player.m_20194_(), player.m_284548_().m_46472_(), player.m_20183_());
        }
        return false;
    }

    /**
     * Returning true means the change is suppressed. That only happens in a suspect chunk, when
     * neither state passes m_155947_, and when the world data is not restoring.
     */
    private boolean shouldSuppressSuspectChunkPassiveWorldImpact(ServerLevel level, BlockPos pos,
                                                                 BlockState beforeState, BlockState afterState) {
        if (level != null && pos != null && beforeState != null && afterState != null) {
            if (!isSuspectWorldChunk(level, pos)) {
                return false;
            }
            if (!beforeState.m_155947_() && !afterState.m_155947_()) {
                ReLoopWorldData worldData = ReLoopWorldData.get(level.m_7654_());
                // While a restore runs, changes in suspect chunks still go through.
                if (worldData != null && worldData.isRestoring()) {
                    return false;
                }
                checkpointDirector.markRollbackTechnicalInstability(level, pos, 32, 60, 160L,
                        "suspect_chunk_passive_world_impact_suppressed");
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Removes at most 32 expired or null records per call, so a large backlog drains over several
     * calls. A record counts as expired once now reaches untilGameTime.
     */
    private void cleanupSuspectWorldChunks(MinecraftServer server) {
        if (server != null && !suspectWorldChunks.isEmpty()) {
            long now = server.m_129783_().m_46467_();
            int cleaned = 0;
            Iterator<Map.Entry<WorldMutationStormChunkKey, SuspectChunkRecord>> iterator = suspectWorldChunks.entrySet()
                    .iterator();
            while (iterator.hasNext() && cleaned < 32) {
                Map.Entry<WorldMutationStormChunkKey, SuspectChunkRecord> entry = iterator.next();
                SuspectChunkRecord record = entry.getValue();
                if (record != null && now < record.untilGameTime) {
                    continue;
                }
                iterator.remove();
                cleaned++;
            }
        }
    }
    /**
     * Warmup lasts 360 ticks and can only be extended. For example, a call at tick 1000 sets the
     * end to 1360, unless it is already later.
     */
    private void scheduleWorldEntryWarmup(MinecraftServer server, String reason) {
        if (server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        long until = now + 360L;
        if (until > worldEntryWarmupUntilGameTime) {
            worldEntryWarmupUntilGameTime = until;
        }
        if (ReLoopConfig.enableDebugLog()
                && (lastWorldEntryWarmupLogGameTime < 0L || now - lastWorldEntryWarmupLogGameTime >= 100L)) {
            lastWorldEntryWarmupLogGameTime = now;
            ReLoop.LOGGER.info("[Re:Loop] World entry warmup scheduled: untilTick={}, reason={}",
                    worldEntryWarmupUntilGameTime, reason);
        }
    }

    /**
     * Reaching the end resets the field to -1, the value for no warmup scheduled.
     */
    private boolean isWorldEntryWarmupActive(MinecraftServer server) {
        if (server != null && worldEntryWarmupUntilGameTime >= 0L) {
            long now = server.m_129783_().m_46467_();
            if (now >= worldEntryWarmupUntilGameTime) {
                worldEntryWarmupUntilGameTime = -1L;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing until warmup has ended.
     */
    private void completeWarmupPlayerInitializationIfReady(ServerPlayer player, ReLoopWorldData worldData) {
        if (player != null && worldData != null && player.m_20194_() != null) {
            MinecraftServer server = player.m_20194_();
            if (isWorldEntryWarmupActive(server)) {
                return;
            }
            UUID playerId = player.m_20148_();
            // remove() both checks and consumes the pending flag. The steps below therefore run at
            // most once each time the player is added to pendingWarmupPlayerInitialization.
            if (!pendingWarmupPlayerInitialization.remove(playerId)) {
                return;
            }
            ensureInitialReturnHolderBootstrap(player, worldData);
            restorePendingOfflineReturnIfNeeded(player, worldData);
            tryRenewCheckpoint(player, worldData, false);
            ensurePlayerSnapshotIfMissing(player, worldData);
            tickWitchScentDecay(player, worldData);
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.info("[Re:Loop] Warmup player initialization completed for {}. checkpointState={}, checkpointId={}",
                        player.m_36316_().getName(), worldData.getCheckpointState(), worldData.getCheckpointId());
            }

        }
    }
    /**
     * Critical debt keeps cleanup active. The one exception is debt limited to "entities" that the
     * entity restorer reports as checkpoint-living ledger debt only.
     */
    private boolean shouldKeepReturnCleanupActive(ReturnVerificationReport report) {
        if (report != null && report.hasCriticalDebt()) {
            if (report.hasOnlyCriticalDebt("entities")
                    && entityReturnRestorer.hasOnlyCheckpointLivingLedgerCriticalDebt()) {
                return false;
            }
            return true;
        }
        return false;
    }

}

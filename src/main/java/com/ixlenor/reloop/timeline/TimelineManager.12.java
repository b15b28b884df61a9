package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.BlockReturnTrackingGate;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 时间轴管理器。
 */
public final class TimelineManager {

    /**
     * 世界方块变更追踪闸门。
     */
    private final BlockReturnTrackingGate blockReturnTrackingGate = new BlockReturnTrackingGate();

    /**
     * 回返清场协调器。
     */
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();

    /**
     * checkpoint 调度层。
     */
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();

    /**
     * 实体变更 mutation storm 按区块记录。
     */
    private final Map<EntityMutationStormChunkKey, Long> entityMutationStormChunks = new HashMap<>();
    private final Map<EntityMutationStormChunkKey, Integer> entityMutationStormFallingBlockCounts = new HashMap<>();

    /**
     * world mutation storm 批量簿记暂存。
     * <p>
     * key 是纯 (dimension, blockPos) 坐标键；在该坐标连续变化时覆盖旧值，只保留“起始 before + 最新 after”。
     */
    private final java.util.LinkedHashMap<WorldBlockStateKey, com.ixlenor.reloop.data.BlockImpactRecord> stagedWorldMutationStormBlockLedgerRecords = new java.util.LinkedHashMap<>();

    /**
     * Hot chunk mutation 统计。
     * <p>
     * 同一 chunk 在 120 tick 窗口内的方块变更按记录条数计数；达到阈值后，该区块在 400 tick 内
     * 处于活跃状态，同区块变更进入簿记暂存。
     */
    private final Map<WorldMutationStormChunkKey, HotChunkMutationRecord> hotChunkMutationRecords = new HashMap<>();
    private long lastWorldMutationStormLedgerFlushLogTick = -1L;
    private long lastHotChunkDebugLogTick = -1L;
    private long lastSimpleBlockImpactIntakePressureMarkTick = -1L;
    private long lastSimpleBlockImpactIntakeDebugLogTick = -1L;

    /**
     * 回返清场或待回返 flush 期间有方块写入账本时置位。
     */
    private boolean blockRollbackLedgerStagingActive;

    /**
     * Key for one block position in one dimension; dimension must be non-null because equals and
     * hashCode dereference it.
     */
    private static final class WorldBlockStateKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private WorldBlockStateKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // The position is stored through m_7949_, and a null position maps to
            // BlockPos.f_121853_, so every null position in a dimension shares one key.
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
     * Key for one 16x16 chunk column per dimension. The shift floors negative coordinates too: x =
     * -1 gives chunk -1 and x = 17 gives chunk 1. A null position maps to chunk (0, 0) and
     * collides with that real chunk.
     */
    private static final class EntityMutationStormChunkKey {
        private final ResourceKey<Level> dimension;
        private final int chunkX;
        private final int chunkZ;

        private EntityMutationStormChunkKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.chunkX = pos == null ? 0 : pos.m_123341_() >> 4;
            this.chunkZ = pos == null ? 0 : pos.m_123343_() >> 4;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof EntityMutationStormChunkKey other)) {
                return false;
            }
            return this.chunkX == other.chunkX
                && this.chunkZ == other.chunkZ
                && this.dimension.equals(other.dimension);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.chunkX;
            result = 31 * result + this.chunkZ;
            return result;
        }
    }

    /**
     * Per-chunk counter for hot chunk detection. The counting window is 120 ticks from its start.
     * activeUntilGameTime of -1 means the chunk has never been active.
     */
    private static final class HotChunkMutationRecord {
        private long windowUntilGameTime;
        private long activeUntilGameTime;
        private int mutationCount;

        private HotChunkMutationRecord(long now) {
            this.windowUntilGameTime = now + 120L;
            this.activeUntilGameTime = -1L;
            this.mutationCount = 0;
        }
    }

    /**
     * Only SAFE and BLOCK_ENTITY pass silently. UNSAFE rejects the record. FLUID, GRAVITY and
     * COMPLEX are counted as rejections but the record is still written.
     */
    private enum BlockLedgerSafetyResult {
        SAFE,
        BLOCK_ENTITY,
        FLUID,
        GRAVITY,
        COMPLEX,
        UNSAFE;
    }

    /**
     * Writes one block change into the world ledger, either directly or through the staging map.
     * Nothing is recorded without an active checkpoint or while restoring. forceDirectLedger skips
     * staging and always takes the direct path.
     */
    private void addWorldBlockImpactRecord(ServerLevel level,
                                           BlockPos pos,
                                           BlockState beforeState,
                                           BlockState afterState,
                                           net.minecraft.nbt.CompoundTag knownBeforeBlockEntityTag,
                                           net.minecraft.nbt.CompoundTag knownAfterBlockEntityTag,
                                           boolean trackNormalDropCleanupZone,
                                           boolean forceDirectLedger) {
        if (level == null || pos == null || beforeState == null || afterState == null) {
            return;
        }
        if (!this.blockReturnTrackingGate.canTrackWorldBlockChange(level)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || !worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }
        // The staging intake returns true for identical before and after states without staging
        // anything, so those changes are dropped here and never counted as a no-op. Block entities
        // and lootr-managed blocks are refused by staging and fall through to the direct path.
        if (!forceDirectLedger
            && stageSimpleBlockImpactIntakeIfNeeded(level, pos, beforeState, afterState,
            knownBeforeBlockEntityTag, knownAfterBlockEntityTag, trackNormalDropCleanupZone, server)) {
            return;
        }

        if (isLootrManagedRollbackBlock(level, pos, beforeState)
            || isLootrManagedRollbackBlock(level, pos, afterState)) {
            this.checkpointDirector.markRollbackTechnicalInstability(
                level,
                pos,
                12,
                45,
                160L,
                "lootr_requires_dedicated_adapter_no_generic_block_rollback"
            );
            worldData.recordBlockLedgerRejectedBlockEntity();
            return;
        }

        // A tag the caller already knows wins. Otherwise a tag is captured from the level only
        // when the state reports m_155947_.
        net.minecraft.nbt.CompoundTag beforeBlockEntityTag = knownBeforeBlockEntityTag != null
            ? knownBeforeBlockEntityTag.m_6426_()
            : beforeState.m_155947_() ? captureBlockEntityTag(level, pos) : null;
        net.minecraft.nbt.CompoundTag afterBlockEntityTag = knownAfterBlockEntityTag != null
            ? knownAfterBlockEntityTag.m_6426_()
            : afterState.m_155947_() ? captureBlockEntityTag(level, pos) : null;

        // The reference check is a shortcut before the full equals.
        boolean sameBlockState = beforeState == afterState || beforeState.equals(afterState);
        boolean sameBlockEntityNbt = areBlockEntityTagsEqual(beforeBlockEntityTag, afterBlockEntityTag);
        if (sameBlockState && sameBlockEntityNbt) {
            worldData.recordBlockLedgerNoop();
            return;
        }

        // before/after 相同但 after 方块实体 NBT 变化时，仍允许记录；真正不可恢复的是“方块实体前态拿不到”。
        if (sameBlockState && beforeState.m_155947_() && beforeBlockEntityTag == null) {
            worldData.recordBlockLedgerRejectedBlockEntity();
            return;
        }
        // This also covers changed states. A non-air block entity whose before tag is unavailable
        // cannot be restored, so it is rejected.
        if (!beforeState.m_60795_() && beforeState.m_155947_() && beforeBlockEntityTag == null) {
            worldData.recordBlockLedgerRejectedBlockEntity();
            return;
        }

        BlockLedgerSafetyResult safetyResult = getBlockLedgerSafetyResult(beforeState, afterState);
        if (safetyResult == BlockLedgerSafetyResult.UNSAFE) {
            recordBlockLedgerRejection(worldData, safetyResult);
            return;
        }
        // These results are counted as rejections, but execution continues and the record is still
        // written below.
        if (safetyResult != BlockLedgerSafetyResult.SAFE
            && safetyResult != BlockLedgerSafetyResult.BLOCK_ENTITY) {
            recordBlockLedgerRejection(worldData, safetyResult);
        }

        boolean entityMutationStorm = isEntityMutationStormActive(level, pos);
        boolean worldMutationStorm = isWorldMutationStormActive(level, pos)
            && isWorldMutationStormCandidate(beforeState, afterState);
        // During a world mutation storm, no drop cleanup zone is remembered for this change.
        if (worldMutationStorm) {
            trackNormalDropCleanupZone = false;
        }
        if (trackNormalDropCleanupZone && !beforeState.m_60795_() && afterState.m_60795_()) {
            rememberBlockDropCleanupZone(level, pos);
            if (entityMutationStorm) {
                trackNormalDropCleanupZone = false;
            }
        }

        if (entityMutationStorm) {
            this.checkpointDirector.markRollbackTechnicalInstability(
                level,
                pos,
                18,
                45,
                160L,
                "entity_mutation_storm_compacted"
            );
        }

        BlockImpactRecord record = new BlockImpactRecord(
            level.m_46472_(),
            pos,
            beforeState,
            afterState,
            beforeBlockEntityTag,
            afterBlockEntityTag,
            server.m_129783_().m_46467_()
        );

        // Staging is flagged only for accepted records written while return cleanup or a pending
        // return flush is in progress.
        if (worldData.addBlockImpactRecord(record, ReLoopConfig.maxBlockImpactLedgerEntries())) {
            worldData.recordBlockLedgerAccepted();
            if (this.returnCleanupCoordinator.isActive() || this.passiveBlockWatchCoordinator.hasPendingReturnFlush()) {
                this.blockRollbackLedgerStagingActive = true;
            }
        }
    }

    /**
     * Each call restarts the storm for the whole chunk at 160 ticks from now, so repeated reports
     * keep it alive.
     */
    private void rememberEntityMutationStorm(ServerLevel level, BlockPos pos, String reason) {
        if (level == null || pos == null || level.m_7654_() == null) {
            return;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        EntityMutationStormChunkKey key = new EntityMutationStormChunkKey(level.m_46472_(), pos);
        this.entityMutationStormChunks.put(key, now + 160L);
    }

    private boolean isEntityMutationStormActive(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || level.m_7654_() == null || this.entityMutationStormChunks.isEmpty()) {
            return false;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        EntityMutationStormChunkKey key = new EntityMutationStormChunkKey(level.m_46472_(), pos);
        Long until = this.entityMutationStormChunks.get(key);
        if (until == null) {
            return false;
        }
        // The storm is still active on its final tick. Expired entries are removed lazily here as
        // well as in cleanup.
        if (now > until) {
            this.entityMutationStormChunks.remove(key);
            return false;
        }
        return true;
    }

    /**
     * The count is cumulative per chunk, so the 25th call and every later one return true. It is
     * cleared only when cleanupEntityMutationStormChunks drops the chunk's storm entry.
     */
    private boolean shouldCompactFallingBlockStorm(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        EntityMutationStormChunkKey key = new EntityMutationStormChunkKey(level.m_46472_(), pos);
        int count = this.entityMutationStormFallingBlockCounts.merge(key, 1, Integer::sum);
        return count > 24;
    }

    /**
     * Examines at most 32 entries per call, starting from the beginning of the iteration order.
     * The falling block count is removed together with each expired storm entry.
     */
    private void cleanupEntityMutationStormChunks(MinecraftServer server) {
        if (server == null || this.entityMutationStormChunks.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        java.util.Iterator<java.util.Map.Entry<EntityMutationStormChunkKey, Long>> iterator =
            this.entityMutationStormChunks.entrySet().iterator();
        int processed = 0;
        while (iterator.hasNext() && processed < 32) {
            java.util.Map.Entry<EntityMutationStormChunkKey, Long> entry = iterator.next();
            Long until = entry.getValue();
            if (until == null || now > until) {
                this.entityMutationStormFallingBlockCounts.remove(entry.getKey());
                iterator.remove();
            }
            processed++;
        }
    }

    /**
     * Returns true when the caller must not write the change directly. That covers both the staged
     * case and identical states. Returns false for block entities, tags, lootr blocks or missing
     * arguments, which sends those to the direct ledger path.
     */
    private boolean stageSimpleBlockImpactIntakeIfNeeded(ServerLevel level,
                                                         BlockPos pos,
                                                         BlockState beforeState,
                                                         BlockState afterState,
                                                         net.minecraft.nbt.CompoundTag knownBeforeBlockEntityTag,
                                                         net.minecraft.nbt.CompoundTag knownAfterBlockEntityTag,
                                                         boolean trackNormalDropCleanupZone,
                                                         MinecraftServer server) {
        if (level == null
            || pos == null
            || beforeState == null
            || afterState == null
            || server == null) {
            return false;
        }
        if (beforeState.equals(afterState)) {
            return true;
        }
        if (knownBeforeBlockEntityTag != null
            || knownAfterBlockEntityTag != null
            || beforeState.m_155947_()
            || afterState.m_155947_()) {
            return false;
        }
        if (isLootrManagedRollbackBlock(level, pos, beforeState)
            || isLootrManagedRollbackBlock(level, pos, afterState)) {
            return false;
        }

        // A removal is staged, not written, yet its drop cleanup zone is still remembered
        // immediately.
        if (trackNormalDropCleanupZone
            && !beforeState.m_60795_()
            && afterState.m_60795_()
            && shouldKeepDropCleanupForStagedSimpleRemoval(beforeState, afterState)) {
            rememberBlockDropCleanupZone(level, pos);
        }
        stageSimpleBlockImpactRecord(level, pos, beforeState, afterState, server, "simple_block_intake");
        return true;
    }

    /**
     * True only for a non-air block turning into air, when it is not a climate-like change and
     * neither state carries fluid.
     */
    private boolean shouldKeepDropCleanupForStagedSimpleRemoval(BlockState beforeState, BlockState afterState) {
        if (beforeState == null || afterState == null) {
            return false;
        }
        if (beforeState.m_60795_() || !afterState.m_60795_()) {
            return false;
        }
        if (isClimateLikeWorldMutation(beforeState, afterState)) {
            return false;
        }
        return !hasFluidState(beforeState) && !hasFluidState(afterState);
    }

    /**
     * Stages only while the chunk is in a world storm or is hot, the change is a storm candidate,
     * and neither state has a block entity.
     */
    private boolean stageWorldMutationStormBlockImpactIfNeeded(ServerLevel level,
                                                               BlockPos pos,
                                                               BlockState beforeState,
                                                               BlockState afterState,
                                                               MinecraftServer server) {
        if (level == null || pos == null || beforeState == null || afterState == null || server == null) {
            return false;
        }
        if (!isWorldMutationStormActive(level, pos) && !isHotChunkMutationActive(level, pos)) {
            return false;
        }
        if (!isWorldMutationStormCandidate(beforeState, afterState)) {
            return false;
        }
        if (beforeState.m_155947_() || afterState.m_155947_()) {
            return false;
        }
        stageSimpleBlockImpactRecord(level, pos, beforeState, afterState, server, "world_or_hot_chunk_storm");
        return true;
    }

    /**
     * Compacts repeated changes at one position into the first before state plus the latest after
     * state. Block entity tags are always null here. For example, stone to air then air to stone
     * leaves no entry at all.
     */
    private void stageSimpleBlockImpactRecord(ServerLevel level,
                                              BlockPos pos,
                                              BlockState beforeState,
                                              BlockState afterState,
                                              MinecraftServer server,
                                              String reason) {
        if (level == null || pos == null || beforeState == null || afterState == null || server == null) {
            return;
        }
        WorldBlockStateKey key = new WorldBlockStateKey(level.m_46472_(), pos);
        long now = server.m_129783_().m_46467_();
        com.ixlenor.reloop.data.BlockImpactRecord existing = this.stagedWorldMutationStormBlockLedgerRecords.get(key);
        // A repeat of the current after state changes nothing, including the timestamp.
        if (existing != null && existing.hasSameAfterState(afterState, null)) {
            return;
        }
        com.ixlenor.reloop.data.BlockImpactRecord compacted;
        if (existing == null) {
            compacted = new com.ixlenor.reloop.data.BlockImpactRecord(
                level.m_46472_(),
                pos,
                beforeState,
                afterState,
                now
            );
        } else {
            compacted = existing.withAfterState(afterState, null, now);
        }
        // A position that has returned to its original state has nothing to roll back, so it
        // leaves the staging map.
        if (compacted.hasSameFinalStateAsOriginal()) {
            this.stagedWorldMutationStormBlockLedgerRecords.remove(key);
            return;
        }
        // Re-putting an existing key keeps its LinkedHashMap position, so flushing follows
        // first-staged order. A key removed and staged again moves to the end.
        this.stagedWorldMutationStormBlockLedgerRecords.put(key, compacted);
        // 暂存超过 8192 条时标记 intake 压力。
        if (this.stagedWorldMutationStormBlockLedgerRecords.size() > 8192) {
            markSimpleBlockImpactIntakePressure(server, level, pos, reason);
        }
        maybeLogSimpleBlockImpactIntake(server, reason);
    }

    /**
     * Commits staged records in insertion order. Each call is bounded by maxRecords and about 1.5
     * ms of wall time. Without an active checkpoint, all staged records are discarded. A null
     * worldData leaves them staged.
     */
    private void flushWorldMutationStormBlockLedger(MinecraftServer server, int maxRecords) {
        if (server == null || this.stagedWorldMutationStormBlockLedgerRecords.isEmpty() || maxRecords <= 0) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null) {
            return;
        }
        if (!worldData.hasActiveCheckpoint()) {
            this.stagedWorldMutationStormBlockLedgerRecords.clear();
            return;
        }
        long flushStartNanos = System.nanoTime();
        int processed = 0;
        int committed = 0;
        java.util.Iterator<java.util.Map.Entry<WorldBlockStateKey, com.ixlenor.reloop.data.BlockImpactRecord>> iterator =
            this.stagedWorldMutationStormBlockLedgerRecords.entrySet().iterator();
        while (iterator.hasNext()
            && processed < maxRecords
            && (System.nanoTime() - flushStartNanos) < 1_500_000L) {
            java.util.Map.Entry<WorldBlockStateKey, com.ixlenor.reloop.data.BlockImpactRecord> entry = iterator.next();
            com.ixlenor.reloop.data.BlockImpactRecord record = entry.getValue();
            // The entry is removed before the commit attempt, so a record refused by
            // addBlockImpactRecord, for example at ledger capacity, is dropped rather than
            // retried.
            iterator.remove();
            processed++;
            // Re-checked because a record could have compacted back to its original state before
            // flushing.
            if (record != null
                && !record.hasSameFinalStateAsOriginal()
                && worldData.addBlockImpactRecord(record, ReLoopConfig.maxBlockImpactLedgerEntries())) {
                worldData.recordBlockLedgerAccepted();
                committed++;
            }
        }
        if (committed > 0
            && ReLoopConfig.enableDebugLog()
            && server.m_129783_().m_46467_() - this.lastWorldMutationStormLedgerFlushLogTick >= 100L) {
            this.lastWorldMutationStormLedgerFlushLogTick = server.m_129783_().m_46467_();
            ReLoop.LOGGER.info(
                "[Re:Loop] World mutation storm ledger flush: committed={}, remaining={}",
                committed,
                this.stagedWorldMutationStormBlockLedgerRecords.size()
            );
        }
    }

    /**
     * Raises one instability mark at the first staged record that has a dimension and position,
     * however many records remain.
     */
    private void markSimpleBlockIntakeRemainingAtReturn(MinecraftServer server) {
        if (server == null || this.stagedWorldMutationStormBlockLedgerRecords.isEmpty()) {
            return;
        }
        com.ixlenor.reloop.data.BlockImpactRecord record = null;
        for (com.ixlenor.reloop.data.BlockImpactRecord candidate : this.stagedWorldMutationStormBlockLedgerRecords.values()) {
            if (candidate != null && candidate.getDimension() != null && candidate.getPos() != null) {
                record = candidate;
                break;
            }
        }
        if (record == null) {
            return;
        }
        ServerLevel level = server.m_129880_(record.getDimension());
        if (level == null) {
            return;
        }
        this.checkpointDirector.markRollbackTechnicalInstability(
            level,
            record.getPos(),
            64,
            90,
            360L,
            "simple_block_intake_still_staged_at_return"
        );
    }

    private void markSimpleBlockImpactIntakePressure(MinecraftServer server,
                                                     ServerLevel level,
                                                     BlockPos pos,
                                                     String reason) {
        if (server == null || level == null || pos == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // A value of -1 means never marked, so the first pressure mark always passes. After that,
        // marks are at most one per 200 ticks.
        if (this.lastSimpleBlockImpactIntakePressureMarkTick >= 0L
            && now - this.lastSimpleBlockImpactIntakePressureMarkTick < 200L) {
            return;
        }
        this.lastSimpleBlockImpactIntakePressureMarkTick = now;
        this.checkpointDirector.markRollbackTechnicalInstability(
            level,
            pos,
            48,
            80,
            360L,
            "simple_block_impact_intake_pressure_" + (reason == null ? "unknown" : reason)
        );
        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.warn(
                "[Re:Loop] Simple block impact intake pressure: staged={}, reason={}",
                this.stagedWorldMutationStormBlockLedgerRecords.size(),
                reason
            );
        }
    }

    private void maybeLogSimpleBlockImpactIntake(MinecraftServer server, String reason) {
        if (!ReLoopConfig.enableDebugLog() || server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        if (this.lastSimpleBlockImpactIntakeDebugLogTick >= 0L
            && now - this.lastSimpleBlockImpactIntakeDebugLogTick < 100L) {
            return;
        }
        this.lastSimpleBlockImpactIntakeDebugLogTick = now;
        if (this.stagedWorldMutationStormBlockLedgerRecords.isEmpty()) {
            return;
        }
        ReLoop.LOGGER.info(
            "[Re:Loop] Simple block impact intake staged: size={}, reason={}",
            this.stagedWorldMutationStormBlockLedgerRecords.size(),
            reason
        );
    }

    /**
     * Counts changes per chunk in fixed 120-tick windows, not sliding ones. A new window starts
     * with the first change after the old one ends. From the 48th change in a window onward, each
     * change sets the active period to 400 ticks past itself. For example, a 48th change at tick
     * 1050 keeps the chunk active until tick 1450.
     */
    private void rememberHotChunkMutation(ServerLevel level,
                                          BlockPos pos,
                                          BlockState beforeState,
                                          BlockState afterState,
                                          String reason) {
        if (level == null || pos == null || beforeState == null || afterState == null
            || level.m_7654_() == null) {
            return;
        }
        if (beforeState.equals(afterState)) {
            return;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(level.m_46472_(), pos);
        HotChunkMutationRecord record = this.hotChunkMutationRecords.computeIfAbsent(
            key,
            ignored -> new HotChunkMutationRecord(now)
        );
        if (now > record.windowUntilGameTime) {
            record.windowUntilGameTime = now + 120L;
            // Only the count resets. An active period already set continues.
            record.mutationCount = 0;
        }
        record.mutationCount++;
        if (record.mutationCount >= 48) {
            record.activeUntilGameTime = now + 400L;
            if (ReLoopConfig.enableDebugLog()
                && (this.lastHotChunkDebugLogTick < 0L || now - this.lastHotChunkDebugLogTick >= 100L)) {
                this.lastHotChunkDebugLogTick = now;
                ReLoop.LOGGER.warn(
                    "[Re:Loop] Hot chunk mutation intake active: dim={}, chunk={}, count={}, reason={}",
                    level.m_46472_().m_135782_(),
                    new ChunkPos(pos),
                    record.mutationCount,
                    reason
                );
            }
        }
    }

    private boolean isHotChunkMutationActive(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || level.m_7654_() == null || this.hotChunkMutationRecords.isEmpty()) {
            return false;
        }
        WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(level.m_46472_(), pos);
        HotChunkMutationRecord record = this.hotChunkMutationRecords.get(key);
        if (record == null) {
            return false;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        // The record survives while either its window or its active period runs, but only the
        // active period makes this return true.
        if (record.activeUntilGameTime < now && record.windowUntilGameTime < now) {
            this.hotChunkMutationRecords.remove(key);
            return false;
        }
        return record.activeUntilGameTime >= now;
    }

    /**
     * Examines at most 32 records per call, like the storm cleanup.
     */
    private void cleanupHotChunkMutationRecords(MinecraftServer server) {
        if (server == null || this.hotChunkMutationRecords.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        java.util.Iterator<java.util.Map.Entry<WorldMutationStormChunkKey, HotChunkMutationRecord>> iterator =
            this.hotChunkMutationRecords.entrySet().iterator();
        int processed = 0;
        while (iterator.hasNext() && processed < 32) {
            java.util.Map.Entry<WorldMutationStormChunkKey, HotChunkMutationRecord> entry = iterator.next();
            HotChunkMutationRecord record = entry.getValue();
            if (record == null
                || (record.activeUntilGameTime < now && record.windowUntilGameTime < now)) {
                iterator.remove();
            }
            processed++;
        }
    }

}

package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.PlayerSnapshot;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.restore.ContainerReturnPolicy;
import com.ixlenor.reloop.timeline.restore.ReturnChunkTicketScope;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class TimelineManager {

    /**
     * Starts at 0, so the first eligible call logs.
     */
    private long nextBlockLedgerPreviewLogGameTime = 0L;
    private final Map<BlockPlaceKey, PendingBlockPlace> pendingBlockPlaces = new HashMap<>();
    private final ReturnChunkTicketScope returnChunkTicketScope = new ReturnChunkTicketScope();
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    /**
     * Entries are created per chunk on the first candidate change. They are dropped only after
     * both deadlines pass, in isWorldMutationStormActive or cleanupWorldMutationStormChunks.
     */
    private final Map<WorldMutationStormChunkKey, WorldMutationStormRecord> worldMutationStormChunks = new HashMap<>();
    private final LinkedHashMap<WorldBlockStateKey, BlockImpactRecord> stagedWorldMutationStormBlockLedgerRecords = new LinkedHashMap<>();
    /**
     * Filled only by staging, which keeps it at 16384 records or fewer.
     */
    private final Deque<BlockImpactRecord> pendingSimpleBlockRollbackRecords = new ArrayDeque<>();
    private final List<ReturnFocusPoint> activeReturnFocusPoints = new ArrayList<>();
    private int returnCriticalRestoreTicksRemaining;
    private boolean blockRollbackLedgerStagingActive;
    private long lastBlockRollbackLedgerStageTick = -1L;
    private long lastBlockRollbackLedgerStageLogTick = -1L;
    private int stagedBlockRollbackRecordsTotal;
    private int simpleBlockRollbackDeferredPasses;

    private static final class ReturnFocusPoint {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private ReturnFocusPoint(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // A null pos is replaced by BlockPos.f_121853_, so focus.pos is never null. The
            // dimension may still be null, and such points are skipped when tickets are requested.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }
    }

    private static final class BlockPlaceKey {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        /**
         * playerId, dimension and pos must be non-null. pos is dereferenced here, and the others
         * are dereferenced in equals and hashCode.
         */
        private BlockPlaceKey(UUID playerId, ResourceKey<Level> dimension, BlockPos pos) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.pos = pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof BlockPlaceKey other)) {
                return false;
            }
            return playerId.equals(other.playerId)
                    && dimension.equals(other.dimension)
                    && pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = playerId.hashCode();
            result = 31 * result + dimension.hashCode();
            result = 31 * result + pos.hashCode();
            return result;
        }
    }

    private static final class PendingBlockPlace {
        private final BlockState beforeState;
        private final long gameTime;

        private PendingBlockPlace(BlockState beforeState, long gameTime) {
            this.beforeState = beforeState;
            // A negative game time is stored as 0, so the entry ages from tick 0.
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    private static final class WorldMutationStormRecord {
        private long windowUntilGameTime;
        private long activeUntilGameTime;
        private long lastInstabilityMarkGameTime = -1L;
        private int mutationCount;

        /**
         * activeUntilGameTime of -1 means the chunk has not yet been a storm. The first window
         * runs 160 ticks from creation.
         */
        private WorldMutationStormRecord(long now) {
            this.windowUntilGameTime = now + 160L;
            this.activeUntilGameTime = -1L;
            this.mutationCount = 0;
        }
    }

    private boolean rememberWorldMutationAndIsStorm(
            ServerLevel level,
            BlockPos pos,
            BlockState beforeState,
            BlockState afterState,
            String reason
    ) {
        if (level == null || pos == null || level.m_7654_() == null || beforeState == null || afterState == null) {
            return false;
        }
        if (!isWorldMutationStormCandidate(beforeState, afterState)) {
            return false;
        }

        long now = level.m_7654_().m_129783_().m_46467_();
        WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(level.m_46472_(), pos);
        WorldMutationStormRecord record = worldMutationStormChunks.computeIfAbsent(key, ignored -> new WorldMutationStormRecord(now));
        // The window is fixed, not sliding. A record created at tick 100 counts until tick 260,
        // and a change at tick 261 resets the count to 0 before counting itself as 1.
        if (now > record.windowUntilGameTime) {
            record.windowUntilGameTime = now + 160L;
            record.mutationCount = 0;
        }
        record.mutationCount++;

        // Once a chunk is active, every further candidate change in it is reported as a storm
        // until activeUntilGameTime, without checking the threshold again. The count still keeps
        // rising.
        if (record.activeUntilGameTime >= now) {
            return true;
        }

        // 气候类变化（雪、冰、流体、作物生长等）更早判定为 storm。
        int threshold = isClimateLikeWorldMutation(beforeState, afterState)
                ? 8
                : 24;
        // The threshold is picked from this one change's type, but mutationCount counts every
        // candidate change in the chunk. So one climate-like change can tip a chunk already
        // holding many ordinary changes over the lower limit of 8.
        if (record.mutationCount < threshold) {
            return false;
        }

        // Each new threshold crossing after expiry starts a 600-tick active period. For example,
        // the 8th climate-like change at tick 1000 keeps the chunk a storm until tick 1600.
        record.activeUntilGameTime = now + 600L;
        // The instability mark is throttled to once per 160 ticks per chunk. A storm that lapses
        // and re-triggers within that gap sends no new mark.
        if (record.lastInstabilityMarkGameTime < 0L
                || now - record.lastInstabilityMarkGameTime >= 160L) {
            record.lastInstabilityMarkGameTime = now;
            checkpointDirector.markRollbackTechnicalInstability(
                    level,
                    pos,
                    32,
                    60,
                    360L,
                    "world_mutation_storm_compacted_" + (reason == null ? "unknown" : reason)
            );
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.info("[Re:Loop] World mutation storm active: dim={}, chunk={}, count={}, climateLike={}, reason={}",
                        level.m_46472_().m_135782_(), new ChunkPos(pos), record.mutationCount,
                        isClimateLikeWorldMutation(beforeState, afterState), reason);
            }
        }
        return true;
    }

    /**
     * Returns false while only the counting window is open. A record whose window and active
     * deadlines have both passed is removed here on lookup.
     */
    private boolean isWorldMutationStormActive(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || level.m_7654_() == null || worldMutationStormChunks.isEmpty()) {
            return false;
        }
        WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(level.m_46472_(), pos);
        WorldMutationStormRecord record = worldMutationStormChunks.get(key);
        if (record == null) {
            return false;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        if (record.activeUntilGameTime < now && record.windowUntilGameTime < now) {
            worldMutationStormChunks.remove(key);
            return false;
        }
        return record.activeUntilGameTime >= now;
    }

    private boolean isWorldMutationStormCandidate(BlockState beforeState, BlockState afterState) {
        if (beforeState == null || afterState == null) {
            return false;
        }
        if (beforeState.m_155947_() || afterState.m_155947_()) {
            return false;
        }
        return true;
    }

    private boolean isClimateLikeWorldMutation(BlockState beforeState, BlockState afterState) {
        if (beforeState == null || afterState == null) {
            return false;
        }
        String beforeId = blockStateId(beforeState);
        String afterId = blockStateId(afterState);
        if (containsAny(beforeId, afterId, "", "snow", "ice", "frost", "water", "powder_snow", "freeze", "melt", "season", "temperature", "weather")) {
            return true;
        }
        if (hasFluidState(beforeState) || hasFluidState(afterState)) {
            return true;
        }
        if (hasPropertyNamed(beforeState, "snowy")
                || hasPropertyNamed(afterState, "snowy")
                || hasPropertyNamed(beforeState, "layers")
                || hasPropertyNamed(afterState, "layers")
                || hasPropertyNamed(beforeState, "age")
                || hasPropertyNamed(afterState, "age")) {
            return true;
        }
        String beforeClass = beforeState.m_60734_().getClass().getName().toLowerCase(Locale.ROOT);
        String afterClass = afterState.m_60734_().getClass().getName().toLowerCase(Locale.ROOT);
        return containsAny(beforeClass, afterClass, "", "crop", "sapling", "bush", "vine", "leaf", "leaves", "plant", "snow", "ice", "fluid");
    }

    private boolean hasPropertyNamed(BlockState state, String propertyName) {
        if (state == null || propertyName == null || propertyName.isEmpty()) {
            return false;
        }
        for (Property<?> property : state.m_61147_()) {
            // Property names are matched case-insensitively.
            if (property != null && propertyName.equalsIgnoreCase(property.m_61708_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * At most 32 entries are examined per call, and kept entries count toward that limit. Clearing
     * a large map of expired chunks can therefore take several calls.
     */
    private void cleanupWorldMutationStormChunks(MinecraftServer server) {
        if (server == null || worldMutationStormChunks.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        Iterator<Map.Entry<WorldMutationStormChunkKey, WorldMutationStormRecord>> iterator = worldMutationStormChunks.entrySet().iterator();
        int processed = 0;
        while (iterator.hasNext() && processed < 32) {
            Map.Entry<WorldMutationStormChunkKey, WorldMutationStormRecord> entry = iterator.next();
            WorldMutationStormRecord record = entry.getValue();
            if (record == null || record.activeUntilGameTime < now && record.windowUntilGameTime < now) {
                iterator.remove();
            }
            processed++;
        }
    }

    /**
     * Lootr 管理的容器不能被普通 restore 当作普通方块处理。
     *
     * <p>同时检查当前位置的方块实体和单纯的方块状态。</p>
     */
    private boolean isLootrManagedRollbackBlock(ServerLevel level, BlockPos pos, BlockState state) {
        if (state == null) {
            return false;
        }
        // Exceptions from the block entity lookup are swallowed. The state-only check then still
        // decides the result.
        BlockEntity blockEntity = null;
        try {
            if (level != null && pos != null && level.m_46805_(pos)) {
                blockEntity = level.m_7702_(pos);
            }
        } catch (RuntimeException ignored) {
            blockEntity = null;
        }
        return ContainerReturnPolicy.isLootrManagedBlockEntity(blockEntity, state)
                || ContainerReturnPolicy.isLootrManagedBlockEntity(null, state);
    }

    private boolean isLootrManagedRollbackState(BlockState state) {
        return state != null && ContainerReturnPolicy.isLootrManagedBlockEntity(null, state);
    }

    /**
     * 捕获方块实体 NBT；没有方块实体或读取失败时返回 null。
     */
    private CompoundTag captureBlockEntityTag(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        // Only the NBT capture is guarded. An exception from the block entity lookup itself
        // propagates to the caller.
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) {
            return null;
        }
        try {
            return blockEntity.m_187480_();
        } catch (RuntimeException exception) {
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Failed to capture block entity NBT at {} in {}.", pos, level.m_46472_().m_135782_(), exception);
            }
            return null;
        }
    }

    /**
     * 比较方块实体 NBT；两者都为 null 时视为相等。
     */
    private boolean areBlockEntityTagsEqual(CompoundTag first, CompoundTag second) {
        // Exactly one null tag counts as different.
        if (first == null || second == null) {
            return first == second;
        }
        return first.equals(second);
    }

    /**
     * 前后方块实体 NBT 是否不同；两者都为 null 时视为没有变化。
     */
    private boolean hasBlockEntityNbtChange(CompoundTag beforeTag, CompoundTag afterTag) {
        if (beforeTag == null && afterTag == null) {
            return false;
        }
        return !areBlockEntityTagsEqual(beforeTag, afterTag);
    }

    /**
     * 消费最近缓存的放置前方块状态。
     *
     * <p>只消费不超过 20 tick 的缓存记录，过期记录返回 null。</p>
     */
    private BlockState consumePendingBlockPlaceBeforeState(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) {
            return null;
        }
        // The key uses the player's current dimension, so a place cached under another dimension
        // will not match. The entry is removed before the age check, so a stale entry is discarded
        // even though null is returned.
        BlockPlaceKey key = new BlockPlaceKey(player.m_20148_(), player.m_9236_().m_46472_(), pos);
        PendingBlockPlace pending = pendingBlockPlaces.remove(key);
        if (pending == null) {
            return null;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        if (now - pending.gameTime > 20L) {
            return null;
        }
        return pending.beforeState;
    }

    /**
     * 清理超过 20 tick 的放置缓存，避免记录无限增长。
     */
    private void cleanupExpiredPendingBlockPlaces(ServerPlayer player) {
        if (pendingBlockPlaces.isEmpty()) {
            return;
        }
        // The player must be non-null. Entries of all players are aged against this player's
        // server game time.
        long now = player.m_20194_().m_129783_().m_46467_();
        pendingBlockPlaces.entrySet().removeIf(entry -> now - entry.getValue().gameTime > 20L);
    }

    private void maybeLogBlockLedgerPreview(ServerPlayer player, ReLoopWorldData worldData) {
        if (!ReLoopConfig.enableDebugLog() || !ReLoopConfig.enableBlockImpactLedger()) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        if (now < nextBlockLedgerPreviewLogGameTime) {
            return;
        }
        // The next log time is set before the zero check. An all-zero ledger still waits another
        // 1200 ticks before it is checked again.
        nextBlockLedgerPreviewLogGameTime = now + 1200L;

        int size = worldData.getBlockImpactLedgerSize();
        long accepted = worldData.getBlockImpactLedgerAccepted();
        long noop = worldData.getBlockImpactLedgerNoop();
        long compactions = worldData.getBlockImpactLedgerCompactions();
        long rejected =
                worldData.getBlockImpactLedgerRejectedBlockEntity()
                        + worldData.getBlockImpactLedgerRejectedFluid()
                        + worldData.getBlockImpactLedgerRejectedGravity()
                        + worldData.getBlockImpactLedgerRejectedComplex()
                        + worldData.getBlockImpactLedgerRejectedUnsafe();
        if (size == 0 && accepted == 0L && rejected == 0L && noop == 0L && compactions == 0L) {
            return;
        }
        ReLoop.LOGGER.info(
                "[Re:Loop] Block ledger preview: size={}, accepted={}, noop={}, compacted={}, rejected={} [blockEntity={}, fluid={}, gravity={}, complex={}, unsafe={}]",
                size,
                accepted,
                noop,
                compactions,
                rejected,
                worldData.getBlockImpactLedgerRejectedBlockEntity(),
                worldData.getBlockImpactLedgerRejectedFluid(),
                worldData.getBlockImpactLedgerRejectedGravity(),
                worldData.getBlockImpactLedgerRejectedComplex(),
                worldData.getBlockImpactLedgerRejectedUnsafe()
        );
    }

    /**
     * return 开始时：刷新 storm 暂存记录，建立 focus ticket，
     * 再从 ledger 取出第一批记录放入恢复队列并立即恢复一小部分。
     */
    private void startSimpleBlockRollbackForReturn(MinecraftServer server, ReLoopWorldData worldData) {
        // Order matters here. Storm-staged records are flushed into the ledger before it is read,
        // and focus points are rebuilt before tickets are requested from that list. The ticket
        // scope begins its return before any hot request is made.
        if (!ReLoopConfig.enableBlockImpactLedger() || server == null || worldData == null) {
            return;
        }
        flushWorldMutationStormBlockLedger(server, Math.max(512, 2048));
        if (!stagedWorldMutationStormBlockLedgerRecords.isEmpty()) {
            // Records still staged after the flush are not in the ledger for this return, so the
            // return is marked as starting with intake left over.
            markSimpleBlockIntakeRemainingAtReturn(server);
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Return started while simple block intake still had staged records: remaining={}", stagedWorldMutationStormBlockLedgerRecords.size());
            }
        }

        rebuildReturnFocusPoints(server, worldData);
        returnChunkTicketScope.beginReturn(server);
        requestReturnFocusChunkTickets(server);

        // Per-return state is reset so a previous return's queue, deferrals and stage counters do
        // not carry over.
        pendingSimpleBlockRollbackRecords.clear();
        simpleBlockRollbackDeferredPasses = 0;
        returnCriticalRestoreTicksRemaining = computeReturnCriticalRestoreTicks();
        // Staging starts active only if the ledger has records. The -1 stage tick lets the first
        // tick after this stage again.
        blockRollbackLedgerStagingActive = worldData.hasBlockImpactLedgerRecords();
        lastBlockRollbackLedgerStageTick = -1L;
        lastBlockRollbackLedgerStageLogTick = -1L;
        stagedBlockRollbackRecordsTotal = 0;

        int staged = stageBlockRollbackRecordsFromLedger(
                server,
                worldData,
                512
        );
        // The immediate budget is clamped to 1..16. A configured budget of 0 gives 1, and 100
        // gives 16.
        int immediateBudget = Math.min(Math.max(1, ReLoopConfig.rollbackBudgetPerTick()), 16);
        drainPendingSimpleBlockRollback(server, immediateBudget, 2_000_000L);

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Return restore scheduler started. staged={}, remainingQueue={}, remainingLedger={}, unloadedDebt={}, focusPoints={}, criticalTicks={}",
                    staged,
                    pendingSimpleBlockRollbackRecords.size(),
                    worldData.getBlockImpactLedgerSize(),
                    countPendingUnloadedBlockRollbackRecords(),
                    activeReturnFocusPoints.size(),
                    returnCriticalRestoreTicksRemaining
            );
        }
    }

    /**
     * 从 ledger 末尾取出一批记录，排序后追加到恢复队列。
     *
     * <p>恢复队列最多容纳 16384 条；队列满时保持 staging 激活，等待下次再取。</p>
     */
    private int stageBlockRollbackRecordsFromLedger(MinecraftServer server, ReLoopWorldData worldData, int budget) {
        if (server == null || worldData == null || budget <= 0) {
            return 0;
        }
        if (!worldData.hasBlockImpactLedgerRecords()) {
            blockRollbackLedgerStagingActive = false;
            return 0;
        }

        // The queue is capped at 16384. With 16200 queued and a budget of 512, the room is 184, so
        // only 184 records are polled.
        int queueRoom = 16384 - pendingSimpleBlockRollbackRecords.size();
        if (queueRoom <= 0) {
            blockRollbackLedgerStagingActive = true;
            return 0;
        }

        int safeBudget = Math.max(1, Math.min(budget, queueRoom));
        List<BlockImpactRecord> records = worldData.pollLastBlockImpactRecords(safeBudget);
        if (records.isEmpty()) {
            // Staging stays active whenever the ledger still holds records, even if this poll
            // returned none.
            blockRollbackLedgerStagingActive = worldData.hasBlockImpactLedgerRecords();
            return 0;
        }

        // Sorting applies only within this batch. Batches are appended behind what is already
        // queued, so the queue is ordered batch by batch, not as a whole.
        records.sort(this::compareBlockRollbackRecords);
        pendingSimpleBlockRollbackRecords.addAll(records);
        stagedBlockRollbackRecordsTotal += records.size();
        blockRollbackLedgerStagingActive = worldData.hasBlockImpactLedgerRecords();

        maybeLogBlockRollbackLedgerStage(server, worldData, records.size());
        return records.size();
    }

    /**
     * 每 tick 最多拉取一批 ledger 记录进入恢复队列。
     */
    private void tickBlockRollbackLedgerStaging(MinecraftServer server) {
        if (server == null || !blockRollbackLedgerStagingActive) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // At most one batch is staged per game tick, however often this is called.
        if (now == lastBlockRollbackLedgerStageTick) {
            return;
        }
        lastBlockRollbackLedgerStageTick = now;

        // A full queue skips this tick without clearing the active flag, so staging resumes once
        // the queue drains.
        if (pendingSimpleBlockRollbackRecords.size() >= 16384) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!worldData.hasBlockImpactLedgerRecords()) {
            blockRollbackLedgerStagingActive = false;
            return;
        }

        // Each tick after the start stages 256 records, against 512 in the first batch at return
        // start.
        int stageBudget = 256;
        stageBlockRollbackRecordsFromLedger(server, worldData, stageBudget);
    }

    private void maybeLogBlockRollbackLedgerStage(MinecraftServer server, ReLoopWorldData worldData, int stagedNow) {
        if (!ReLoopConfig.enableDebugLog() || server == null || worldData == null || stagedNow <= 0) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // Logs are throttled to one per 40 ticks. The batch that empties the ledger is always
        // logged.
        if (lastBlockRollbackLedgerStageLogTick >= 0L && now - lastBlockRollbackLedgerStageLogTick < 40L && worldData.hasBlockImpactLedgerRecords()) {
            return;
        }
        lastBlockRollbackLedgerStageLogTick = now;
        ReLoop.LOGGER.info("[Re:Loop] Block rollback ledger staged: stagedNow={}, stagedTotal={}, queue={}, remainingLedger={}",
                stagedNow, stagedBlockRollbackRecordsTotal, pendingSimpleBlockRollbackRecords.size(), worldData.getBlockImpactLedgerSize());
    }

    /**
     * 恢复队列排序：
     * 1. 热区 chunk 优先级；
     * 2. 可见性优先级；
     * 3. 回退阶段；
     * 4. 第 0 阶段从高到低，其他阶段从低到高；
     * 5. 最后按 X、Z 排序。
     */
    private int compareBlockRollbackRecords(BlockImpactRecord first, BlockImpactRecord second) {
        if (first == null || second == null) {
            return 0;
        }
        int firstHotChunk = getHotRollbackChunkPriority(first);
        int secondHotChunk = getHotRollbackChunkPriority(second);
        if (firstHotChunk != secondHotChunk) {
            // Lower priority values sort first for both the hot-chunk and visibility keys.
            return Integer.compare(firstHotChunk, secondHotChunk);
        }

        int firstVisibility = getReturnVisibilityPriority(first);
        int secondVisibility = getReturnVisibilityPriority(second);
        if (firstVisibility != secondVisibility) {
            return Integer.compare(firstVisibility, secondVisibility);
        }

        int firstPhase = getBlockRollbackPhase(first);
        int secondPhase = getBlockRollbackPhase(second);
        if (firstPhase != secondPhase) {
            return Integer.compare(firstPhase, secondPhase);
        }

        int yCompare;
        // Phase 0 is restored top-down and all other phases bottom-up. Ties fall through to X,
        // then Z.
        if (firstPhase == 0) {
            // 第一阶段：从高到低。
            yCompare = Integer.compare(second.getPos().m_123342_(), first.getPos().m_123342_());
        } else {
            // 其他阶段：从低到高。
            yCompare = Integer.compare(first.getPos().m_123342_(), second.getPos().m_123342_());
        }
        if (yCompare != 0) {
            return yCompare;
        }

        int xCompare = Integer.compare(first.getPos().m_123341_(), second.getPos().m_123341_());
        if (xCompare != 0) {
            return xCompare;
        }
        return Integer.compare(first.getPos().m_123343_(), second.getPos().m_123343_());
    }

    private void rebuildReturnFocusPoints(MinecraftServer server, ReLoopWorldData worldData) {
        // The list is cleared first, so null arguments leave no focus points. Players whose
        // snapshot dimension is not found on the server are skipped.
        activeReturnFocusPoints.clear();
        if (server == null || worldData == null) {
            return;
        }
        for (PlayerLoopData playerData : worldData.players()) {
            if (playerData == null || !playerData.hasLastKnownSnapshot()) {
                continue;
            }
            PlayerSnapshot snapshot = playerData.getLastKnownSnapshot();
            if (snapshot == null || server.m_129880_(snapshot.getDimension()) == null) {
                continue;
            }
            BlockPos pos = snapshot.getBlockPos();
            activeReturnFocusPoints.add(new ReturnFocusPoint(snapshot.getDimension(), pos));
        }
    }

    /**
     * 为每个 focus 点请求热 chunk ticket。
     */
    private void requestReturnFocusChunkTickets(MinecraftServer server) {
        if (server == null || activeReturnFocusPoints.isEmpty()) {
            return;
        }
        // Each focus point requests its own hot ticket. Players at the same position are not
        // merged.
        for (ReturnFocusPoint focus : activeReturnFocusPoints) {
            if (focus == null || focus.pos == null || focus.dimension == null) {
                continue;
            }
            returnChunkTicketScope.requestHot(
                    server,
                    focus.dimension,
                    focus.pos,
                    "return_focus_checkpoint"
            );
        }
    }

    /**
     * 按当前 return 校验报告请求债务 chunk ticket。
     */
    private void requestReturnDebtChunkTickets(MinecraftServer server) {
        requestReturnDebtChunkTickets(server, buildReturnVerificationReport());
    }

}

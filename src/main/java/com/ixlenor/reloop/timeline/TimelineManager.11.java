package com.ixlenor.reloop.timeline;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.world.GeneratedWorldAreaTracker;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Routes block, explosion, portal and dimension events into the loop-impact ledger. Work for
 * high-frequency events is deferred, and pending mutations are drained under a per-tick budget.
 */
public final class TimelineManager {
    /**
     * Keyed by UUID. Origins here are matched by dimension when an explosion occurs.
     */
    private final Map<UUID, TransientExplosiveOrigin> transientExplosiveOrigins = new HashMap<>();
    private final GeneratedWorldAreaTracker generatedWorldAreaTracker = new GeneratedWorldAreaTracker();
    private final ItemReturnRestorer itemReturnRestorer = new ItemReturnRestorer();
    private final com.ixlenor.reloop.timeline.restore.BlockReturnTrackingGate blockReturnTrackingGate =
            new com.ixlenor.reloop.timeline.restore.BlockReturnTrackingGate();
    private final com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator returnCleanupCoordinator =
            new com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator();
    private final com.ixlenor.reloop.timeline.restore.DropReturnCoordinator dropReturnCoordinator =
            new com.ixlenor.reloop.timeline.restore.DropReturnCoordinator(
                    returnCleanupCoordinator,
                    itemReturnRestorer::isTossed,
                    itemReturnRestorer::isProtectedPlayerItemEntity
            );
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    /**
     * Insertion order gives first-in, first-out processing. Keying by dimension and position keeps
     * at most one pending mutation per block.
     */
    private final Map<UniversalBlockMutationKey, UniversalBlockMutationRecord> pendingUniversalBlockMutations = new LinkedHashMap<>();
    private long lastExplosionRecordGameTime = -1L;

    private void markBossKillImpact(ServerPlayer player) {
        if (!com.ixlenor.reloop.config.ReLoopConfig.enableReturnSystem() || !com.ixlenor.reloop.config.ReLoopConfig.enableDeathPressure() || !com.ixlenor.reloop.config.ReLoopConfig.enableLoopImpactTracking()) {
            return;
        }
        if (!shouldTrackLoopImpact(player)) {
            return;
        }
        com.ixlenor.reloop.data.ReLoopWorldData worldData = com.ixlenor.reloop.data.ReLoopWorldData.get(player.m_20194_());
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }

        com.ixlenor.reloop.data.PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (!playerData.hasLastKnownSnapshot()) {
            return;
        }

        // Counted only when the player has a last-known snapshot, matching the rule for other
        // impact kinds.
        playerData.incrementCheckpointBossKillCount();
        worldData.m_77762_();
    }

    private void recordTossedItemForReturnCleanup(ServerPlayer player, net.minecraft.world.entity.item.ItemEntity itemEntity) {
        itemReturnRestorer.recordTossed(player, itemEntity, returnCleanupCoordinator);
    }

    private void recordPickedItemForReturnRestore(ServerPlayer player, net.minecraft.world.entity.item.ItemEntity itemEntity) {
        itemReturnRestorer.recordPicked(player, itemEntity, returnCleanupCoordinator);
    }

    private void rememberRecentBlockBreakOrigin(ServerPlayer player, BlockPos pos) {
        dropReturnCoordinator.rememberRecentBlockBreakOrigin(player, pos);
    }

    private void rememberBlockDropCleanupZone(ServerPlayer player, BlockPos pos) {
        dropReturnCoordinator.rememberBlockDropCleanupZone(player, pos);
    }

    private void rememberBlockDropCleanupZone(ServerLevel level, BlockPos pos) {
        dropReturnCoordinator.rememberBlockDropCleanupZone(level, pos);
    }

    private void addLoopImpact(ServerPlayer player, int amount, LoopImpactKind kind) {
        // A zero or negative amount is ignored.
        if (!com.ixlenor.reloop.config.ReLoopConfig.enableReturnSystem() || !com.ixlenor.reloop.config.ReLoopConfig.enableDeathPressure() || !com.ixlenor.reloop.config.ReLoopConfig.enableLoopImpactTracking() || amount <= 0) {
            return;
        }
        if (!shouldTrackLoopImpact(player)) {
            return;
        }
        com.ixlenor.reloop.data.ReLoopWorldData worldData = com.ixlenor.reloop.data.ReLoopWorldData.get(player.m_20194_());
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }

        com.ixlenor.reloop.data.PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (!playerData.hasLastKnownSnapshot()) {
            return;
        }

        switch (kind) {
            case BLOCK -> playerData.addCheckpointBlockImpact(amount);
            case ITEM -> playerData.addCheckpointItemImpact(amount);
            case ENTITY -> playerData.addCheckpointEntityImpact(amount);
            // No kind is handled here; the ledger is still marked below.
            default -> {
            }
        }
        worldData.m_77762_();
    }

    private boolean shouldTrackLoopImpact(ServerPlayer player) {
        // Null or removed players, and players in the two modes checked here, never add impact.
        if (player == null || player.m_213877_() || player.m_5833_() || player.m_7500_()) {
            return false;
        }
        // A dying player or one at zero health adds no impact.
        return !player.m_21224_() && player.m_21223_() > 0.0F;
    }

    private void addBlockImpactRecord(ServerPlayer player, BlockPos pos, BlockState beforeState, BlockState afterState) {
        addBlockImpactRecord(player, pos, beforeState, afterState, null, null);
    }

    private void addBlockImpactRecord(ServerPlayer player, BlockPos pos, BlockState beforeState, BlockState afterState, CompoundTag knownBeforeBlockEntityTag, CompoundTag knownAfterBlockEntityTag) {
        // Player changes that the gate rejects never reach the world ledger.
        if (!blockReturnTrackingGate.canTrackPlayerBlockChange(player)) return;
        addWorldBlockImpactRecord((ServerLevel) player.m_9236_(), pos, beforeState, afterState, knownBeforeBlockEntityTag, knownAfterBlockEntityTag);
    }

    public void onWorldBlockStateChange(LevelAccessor levelAccessor, BlockPos pos, BlockState beforeState, BlockState afterState) {
        if (!(levelAccessor instanceof ServerLevel level) || pos == null || beforeState == null || afterState == null) return;
        // The hot-chunk mutation is remembered before the suppression check, so suppressed changes
        // still count toward chunk heat.
        rememberHotChunkMutation(level, pos, beforeState, afterState, "world_block_state_change");
        if (shouldSuppressSuspectChunkPassiveWorldImpact(level, pos, beforeState, afterState)) {
            return;
        }
        boolean storm = rememberWorldMutationAndIsStorm(level, pos, beforeState, afterState, "world_block_state_change");

        // 非变更风暴时，流体或不稳定的方块变化标记为回档技术不稳定。
        if (!storm && isFluidOrUnstableWorldMutation(beforeState, afterState)) {
            checkpointDirector.markRollbackTechnicalInstability(level, pos, 24, 55, 160L, "rollback_unstable_fluid_or_world_update");
        }

        // During a mutation storm the change is still recorded, but no normal drop cleanup zone is
        // tracked for it.
        addWorldBlockImpactRecord(level, pos, beforeState, afterState, null, null, !storm);
    }

    public void onWorldNeighborNotify(LevelAccessor levelAccessor, BlockPos pos, java.util.Set<Direction> notifiedSides) {
        if (!(levelAccessor instanceof ServerLevel level) || pos == null) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableLoopImpactTracking() || !ReLoopConfig.enableBlockImpactLedger()) return;
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) return;
        // Skipped while a storm, a hot chunk or a suspect chunk covers the position, to avoid
        // adding captures under heavy update load.
        if (isWorldMutationStormActive(level, pos) || isHotChunkMutationActive(level, pos) || isSuspectWorldChunk(level, pos)) return;

        // NeighborNotify 非常高频，这里不直接写入 ledger，只延迟捕获自身及被通知邻居方块的当前状态。
        captureWorldBlockStateCheck(level, pos, 0, 0, 1);
        // The notifying block itself is always captured, even when no sides were notified.
        if (notifiedSides == null || notifiedSides.isEmpty()) return;
        for (Direction direction : notifiedSides) {
            if (direction == null) continue;
            // Null directions and unloaded neighbors are skipped.
            BlockPos neighborPos = pos.m_121945_(direction);
            if (!level.m_46805_(neighborPos)) continue;
            captureWorldBlockStateCheck(level, neighborPos, 0, 0, 1);
        }
    }


    public void onPortalAreaChanged(LevelAccessor levelAccessor, BlockPos center) {
        if (!(levelAccessor instanceof ServerLevel level) || center == null) return;
        // The center and its six neighbors are captured, then a portal scan is scheduled.
        captureWorldBlockStateCheck(level, center, 0, 0, 3);
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = center.m_121945_(direction);
            if (level.m_46805_(neighbor)) {
                captureWorldBlockStateCheck(level, neighbor, 0, 0, 3);
            }
        }
        generatedWorldAreaTracker.scheduleNetherPortalScan(level, center);
    }

    public void onPlayerChangedDimension(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableLoopImpactTracking()) return;
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) return;
        // Marked only while a checkpoint is active and no restore is running.
        checkpointDirector.markTeleportTransition(player, "dimension_change");
        generatedWorldAreaTracker.scheduleDimensionEntryScan(level, player.m_20183_());
    }

    public void onExplosionDetonate(Level level, List<BlockPos> affectedBlocks) {
        if (!(level instanceof ServerLevel serverLevel) || affectedBlocks == null || affectedBlocks.isEmpty()) return;
        MinecraftServer server = serverLevel.m_7654_();
        if (server == null) return;
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableLoopImpactTracking() || !ReLoopConfig.enableBlockImpactLedger()) return;
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) return;

        long now = server.m_129783_().m_46467_();
        // Updated before any position is checked, so it changes even if every affected position is
        // null or unloaded.
        lastExplosionRecordGameTime = now;
        // The first affected position is taken as the instability center. A null first entry skips
        // marking but still records the rest.
        BlockPos instabilityCenter = affectedBlocks.get(0);
        if (instabilityCenter != null) {
            // 爆炸以更大的范围和更长的窗口标记回档技术不稳定。
            checkpointDirector.markRollbackTechnicalInstability(serverLevel, instabilityCenter, 72, 100, 700L, "rollback_unstable_explosion");
        }
        Set<BlockPos> captured = new HashSet<>();
        Set<BlockPos> examinedSupportNeighbors = new HashSet<>();
        // Tracked explosive origins are captured before the affected list so their own positions
        // and neighbors are claimed first.
        captureTrackedTransientExplosiveOriginsForExplosion(serverLevel, now, captured, examinedSupportNeighbors, worldData);
        for (BlockPos affectedPos : affectedBlocks) {
            if (affectedPos == null || !serverLevel.m_46805_(affectedPos)) continue;
            BlockPos pos = affectedPos.m_7949_();
            captureExplosionImpactRecord(serverLevel, pos, now, captured, worldData);
            captureExplosionSupportNeighbors(serverLevel, pos, now, captured, examinedSupportNeighbors, worldData);
        }
        // Runs once after all positions of this explosion are handled.
        trimPendingPostExplosionRepairRecords();
    }

    private void captureTrackedTransientExplosiveOriginsForExplosion(ServerLevel level, long now, Set<BlockPos> captured, Set<BlockPos> examinedSupportNeighbors, ReLoopWorldData worldData) {
        if (level == null || captured == null || worldData == null || transientExplosiveOrigins.isEmpty()) return;
        for (TransientExplosiveOrigin origin : transientExplosiveOrigins.values()) {
            // Only origins in the exploding dimension are captured. Origins are not removed here.
            if (origin == null || !level.m_46472_().equals(origin.dimension)) continue;
            captureExplosionImpactRecord(level, origin.pos, now, captured, worldData);
            captureExplosionSupportNeighbors(level, origin.pos, now, captured, examinedSupportNeighbors, worldData);
        }
    }

    private void captureExplosionSupportNeighbors(ServerLevel level, BlockPos origin, long now, Set<BlockPos> captured, Set<BlockPos> examinedSupportNeighbors, ReLoopWorldData worldData) {
        if (level == null || origin == null || captured == null || examinedSupportNeighbors == null) return;
        // 只额外捕获需要支撑或连接的相邻方块，不做全半径扫描。
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = origin.m_121945_(direction).m_7949_();
            // Each neighbor is examined once per explosion, even when it turns out not to be
            // sensitive and is not captured.
            if (!examinedSupportNeighbors.add(neighborPos)) continue;
            if (captured.contains(neighborPos)) continue;
            if (!level.m_46805_(neighborPos)) continue;
            BlockState neighborState = level.m_8055_(neighborPos);
            if (isSupportSensitiveRollbackState(neighborState) || isConnectivitySensitiveRollbackState(neighborState)) {
                captureExplosionImpactRecord(level, neighborPos, now, captured, worldData);
            }
        }
    }

    private void captureExplosionImpactRecord(ServerLevel level, BlockPos rawPos, long now, Set<BlockPos> captured, ReLoopWorldData worldData) {
        if (level == null || rawPos == null || captured == null) return;
        BlockPos pos = rawPos.m_7949_();
        // captured is shared across origins, affected blocks and neighbors of one explosion, so
        // each position is recorded at most once per detonation.
        if (!captured.add(pos) || !level.m_46805_(pos)) return;
        BlockImpactRecord existingRecord = worldData == null ? null : worldData.findBlockImpactRecord(level.m_46472_(), pos);
        BlockState currentState = level.m_8055_(pos);
        // If the block was already recorded, its earliest before-state is reused so repeated
        // damage never overwrites the state from before the checkpoint.
        BlockState before = existingRecord == null ? currentState : existingRecord.getBeforeState();

        if (existingRecord == null && isTransientExplosiveBlock(currentState)) {
            // 未记录过的瞬时爆炸方块只标记爆炸后的掉落物清理区域。
            rememberPostExplosionDropCleanupZone(level, pos, now);
            return;
        }
        // A block that was air before has nothing to restore.
        if (before == null || before.m_60795_()) return;

        CompoundTag beforeTag = existingRecord == null
                ? (before.m_155947_() ? captureBlockEntityTag(level, pos) : null)
                : existingRecord.getBeforeBlockEntityTag();
        // 被炸的方块记录为变成空气，不追踪普通掉落清理区域。
        addWorldBlockImpactRecord(level, pos, before, Blocks.f_50016_.m_49966_(), beforeTag, null, false);
        rememberPostExplosionDropCleanupZone(level, pos, now);

        if (!isSupportSensitiveRollbackState(before)) {
            return;
        }
        // A support-sensitive block loses the block directly below it as well, which is also
        // recorded as becoming air.
        BlockPos supportPos = pos.m_7495_().m_7949_();
        // The loaded check runs first, so an unloaded support position is not added to captured.
        if (!level.m_46805_(supportPos) || !captured.add(supportPos)) {
            return;
        }
        BlockImpactRecord existingSupportRecord = worldData == null ? null : worldData.findBlockImpactRecord(level.m_46472_(), supportPos);
        BlockState supportState = existingSupportRecord == null ? level.m_8055_(supportPos) : existingSupportRecord.getBeforeState();
        if (supportState == null || supportState.m_60795_()) {
            return;
        }
        CompoundTag supportTag = existingSupportRecord == null
                ? (supportState.m_155947_() ? captureBlockEntityTag(level, supportPos) : null)
                : existingSupportRecord.getBeforeBlockEntityTag();
        addWorldBlockImpactRecord(level, supportPos, supportState, Blocks.f_50016_.m_49966_(), supportTag, null, false);
        rememberPostExplosionDropCleanupZone(level, supportPos, now);
    }

    private void addWorldBlockImpactRecord(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState) {
        addWorldBlockImpactRecord(level, pos, beforeState, afterState, null, null);
    }

    private void addWorldBlockImpactRecord(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState, CompoundTag knownBeforeBlockEntityTag, CompoundTag knownAfterBlockEntityTag) {
        addWorldBlockImpactRecord(level, pos, beforeState, afterState, knownBeforeBlockEntityTag, knownAfterBlockEntityTag, true);
    }

    private void addWorldBlockImpactRecord(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState, CompoundTag knownBeforeBlockEntityTag, CompoundTag knownAfterBlockEntityTag, boolean trackNormalDropCleanupZone) {
        addWorldBlockImpactRecord(level, pos, beforeState, afterState, knownBeforeBlockEntityTag, knownAfterBlockEntityTag, trackNormalDropCleanupZone, false);
    }

    private void tickPendingUniversalBlockMutations(MinecraftServer server) {
        if (server == null || pendingUniversalBlockMutations.isEmpty()) return;
        // The budget doubles while return cleanup is active: 96 records and 3 ms per tick,
        // otherwise 48 records and 1.5 ms.
        int maxRecords = returnCleanupCoordinator.isActive() ? 96 : 48;
        long maxNanos = returnCleanupCoordinator.isActive() ? 3_000_000L : 1_500_000L;
        long startedAt = System.nanoTime();
        int processed = 0;
        java.util.List<UniversalBlockMutationRecord> retryAtEnd = new java.util.ArrayList<>();
        java.util.Iterator<Map.Entry<UniversalBlockMutationKey, UniversalBlockMutationRecord>> iterator =
                pendingUniversalBlockMutations.entrySet().iterator();
        // Process at least one record per tick even if the time budget is already spent, then stop
        // at the record cap or the time limit, whichever comes first.
        while (iterator.hasNext() && processed < maxRecords && (processed <= 0 || System.nanoTime() - startedAt < maxNanos)) {
            Map.Entry<UniversalBlockMutationKey, UniversalBlockMutationRecord> entry = iterator.next();
            UniversalBlockMutationRecord record = entry.getValue();
            // Each entry is removed before it is handled, so a failing record cannot be picked up
            // again in the same tick. Retries are collected and re-queued only after iteration,
            // because adding to the map during iteration would break the iterator.
            iterator.remove();
            processed++;
            if (record == null) continue;
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null || !level.m_46805_(record.pos)) {
                retryAtEnd.add(record);
                continue;
            }
            addWorldBlockImpactRecord(level, record.pos, record.beforeState, record.afterState, record.beforeTag, record.afterTag, true, false);
        }
        for (UniversalBlockMutationRecord record : retryAtEnd) {
            UniversalBlockMutationKey key = new UniversalBlockMutationKey(record.dimension, record.pos);
            // Re-queued records go to the tail of the insertion order, behind everything still
            // pending. putIfAbsent keeps any entry already queued for the same position instead of
            // overwriting it.
            pendingUniversalBlockMutations.putIfAbsent(key, record);
        }
    }


    private enum LoopImpactKind {
        BLOCK,
        ITEM,
        ENTITY
    }

    private static final class TransientExplosiveOrigin {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final long gameTime;

        private TransientExplosiveOrigin(ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
            this.dimension = dimension;
            // A null position falls back to a constant position, and positions are normalized the
            // same way as keys elsewhere.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            // Negative game times are clamped to zero.
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    /**
     * Identity of a pending mutation. Dimension must be non-null, because equals and hashCode
     * dereference it.
     */
    private static final class UniversalBlockMutationKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private UniversalBlockMutationKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof UniversalBlockMutationKey other)) return false;
            return dimension.equals(other.dimension) && pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            // Standard 31-multiplier combination of dimension and position hashes.
            result = 31 * result + pos.hashCode();
            return result;
        }
    }

}

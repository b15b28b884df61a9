package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.ReLoopWorldData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 时间线管理器：
 * - 负责 Loop Impact 监听
 */
public final class TimelineManager {

    /**
     * 方块影响恢复结果。
     *
     * SKIPPED 表示当前状态已等同快照侧方块，或本次无需恢复。
     */
    private enum SimpleBlockRollbackResult {
        RESTORED,
        SKIPPED,
        /**
         * Returned when the world diverged from the record, the state differs after setting, or
         * block entity NBT could not be restored.
         */
        CONFLICT,
        /**
         * Returned when the snapshot state lacks support and may not be placed yet.
         */
        DEFERRED,
        /**
         * Returned when the level is missing or the position fails m_46805_.
         */
        UNLOADED
    }

    /**
     * Keyed by dimension and position. Entries leave only through cleanup expiry or
     * clearFireCombustionWatchRuntime.
     */
    private final Map<FireWatchKey, WatchedFireState> watchedFireStates = new LinkedHashMap<>();
    /**
     * Holds each key of watchedFireStates exactly once. A key is appended when first inserted,
     * re-appended only while unexpired, and dropped when its entry is removed. Cleanup walks the
     * queue round-robin.
     */
    private final Deque<FireWatchKey> fireWatchCleanupKeys = new ArrayDeque<>();
    private final Map<UUID, Integer> fireWatchCursors = new HashMap<>();
    /**
     * Receives keys where an actual fire block replaced a non-fire state.
     */
    private final Set<FireWatchKey> postCheckpointFireBlocks = new HashSet<>();
    private long lastFireCombustionWatchTick = -1L;
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();

    private static final class FireWatchKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private FireWatchKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // equals and hashCode dereference dimension, so it must be non-null. A null position
            // is replaced with BlockPos.f_121853_.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            if (!(object instanceof FireWatchKey other)) {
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

    private static final class WatchedFireState {
        private BlockState state;
        private CompoundTag blockEntityTag;
        private long lastSeenGameTime;

        private WatchedFireState(BlockState state, CompoundTag blockEntityTag, long lastSeenGameTime) {
            this.state = state;
            this.blockEntityTag = blockEntityTag == null ? null : blockEntityTag.m_6426_();
            // Negative times are clamped to zero.
            this.lastSeenGameTime = Math.max(0L, lastSeenGameTime);
        }
    }

    /**
     * 近端火焰/燃烧影响监听。
     *
     * 这里只跟踪玩家附近的小范围，并按每 tick 的预算分批扫描。
     */
    private void tickFireCombustionWatch(MinecraftServer server) {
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

        // One time value, read from server.m_129783_(), stamps every player's scan, whatever
        // dimension the player is in.
        long now = server.m_129783_().m_46467_();

        // Prevents a second scan at the same game time. clearFireCombustionWatchRuntime resets
        // this field to -1 so the next call scans again.
        if (now == lastFireCombustionWatchTick) {
            return;
        }

        lastFireCombustionWatchTick = now;

        int remainingBudget = 96;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (remainingBudget <= 0) {
                break;
            }

            if (player == null || player.m_213877_()) {
                continue;
            }

            if (!(player.m_9236_() instanceof ServerLevel level)) {
                continue;
            }

            // scanFireCombustionArea returns its whole budget whenever its inputs are valid, so
            // the budget of 96 covers two players at 48 each per call.
            int playerBudget = Math.min(48, remainingBudget);
            int processed = scanFireCombustionArea(level, player, now, playerBudget);
            remainingBudget -= processed;
        }

        cleanupOldFireCombustionWatchStates(server, now);
    }

    /**
     * Resumes at the player's stored cursor and consumes up to maxPositions offsets. Returns the
     * number consumed, or 0 for null inputs or a non-positive budget.
     */
    private int scanFireCombustionArea(ServerLevel level, ServerPlayer player, long now, int maxPositions) {
        if (level == null || player == null || maxPositions <= 0) {
            return 0;
        }

        final int sizeX = 7;
        final int sizeY = 4;
        final int sizeZ = 7;

        int totalPositions = sizeX * sizeY * sizeZ;
        UUID playerId = player.m_20148_();
        // The cursor indexes a 7×4×7 box of 196 offsets. It is stored per player and taken with
        // floorMod, so a stale or negative stored value still lands in 0..195.
        int cursor = Math.floorMod(fireWatchCursors.getOrDefault(playerId, 0), totalPositions);
        BlockPos center = player.m_20183_();
        int processed = 0;

        while (processed < maxPositions) {
            // Decoding runs x fastest, then y, then z. For example, cursor 30 gives x index 2, y
            // index 0 and z index 1, which the shifts below turn into offset (-1, -1, -2).
            int encoded = cursor;
            int xIndex = encoded % sizeX;
            encoded /= sizeX;
            int yIndex = encoded % sizeY;
            encoded /= sizeY;
            int zIndex = encoded % sizeZ;

            // The cursor advances before any skip below, so out-of-range positions and positions
            // failing m_46805_ still use up budget. At 48 per tick, a full sweep takes five ticks.
            cursor = (cursor + 1) % totalPositions;
            processed++;

            // Offsets span -3..3 on x and z and -1..2 on y around the player's current block. The
            // box therefore moves with the player, while the cursor stays relative to it.
            int x = xIndex - 3;
            int y = yIndex - 1;
            int z = zIndex - 3;

            BlockPos pos = center.m_7918_(x, y, z).m_7949_();

            if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) {
                continue;
            }

            if (!level.m_46805_(pos)) {
                continue;
            }

            BlockState currentState = level.m_8055_(pos);
            CompoundTag currentTag = currentState.m_155947_() ? captureBlockEntityTag(level, pos) : null;
            FireWatchKey key = new FireWatchKey(level.m_46472_(), pos);
            WatchedFireState watched = watchedFireStates.get(key);

            // A first sighting only records a baseline and never produces an impact record. A
            // change is reported only on a later visit to the same key.
            if (watched == null) {
                watchedFireStates.put(key, new WatchedFireState(currentState, currentTag, now));
                fireWatchCleanupKeys.addLast(key);
                continue;
            }

            // Refreshing the time on every visit, changed or not, keeps a key alive while it stays
            // inside some player's box.
            watched.lastSeenGameTime = now;

            if (!watched.state.equals(currentState)
                    && isFireCombustionRelevantChange(level, pos, watched.state, currentState)) {
                addWorldBlockImpactRecord(
                        level,
                        pos,
                        watched.state,
                        currentState,
                        watched.blockEntityTag,
                        currentTag
                );

                // Only a change from a non-fire state into an actual fire block is added here.
                if (isActualFireBlock(currentState) && !isActualFireBlock(watched.state)) {
                    postCheckpointFireBlocks.add(key);
                }

                // A drop cleanup zone is remembered when a state that failed m_60795_ turns into
                // one that passes it, or into fire.
                if (!watched.state.m_60795_() && (currentState.m_60795_() || isActualFireBlock(currentState))) {
                    rememberBlockDropCleanupZone(level, pos);
                }
            }

            // The baseline is overwritten on every visit, relevant or not. Each visit therefore
            // compares only with the previous one, and a change judged irrelevant is never
            // reported afterwards.
            watched.state = currentState;
            watched.blockEntityTag = currentTag == null ? null : currentTag.m_6426_();
        }

        fireWatchCursors.put(playerId, cursor);
        return processed;
    }

    /**
     * Fire or a heat source on either side always counts. A null state never does.
     */
    private boolean isFireCombustionRelevantChange(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState) {
        if (beforeState == null || afterState == null) {
            return false;
        }

        if (isActualFireBlock(beforeState) || isActualFireBlock(afterState)) {
            return true;
        }

        if (isCombustionHeatSource(beforeState) || isCombustionHeatSource(afterState)) {
            return true;
        }

        // A combustible state that passed m_60795_ afterwards or became fire counts only when fire
        // or a heat source lies within radius 2. That is a 5×5×5 cube that includes pos itself.
        return isCombustibleVanillaLikeState(beforeState)
                && (afterState.m_60795_() || isActualFireBlock(afterState))
                && hasNearbyFireHeatSource(level, pos, 2);
    }

    private boolean hasNearbyFireHeatSource(ServerLevel level, BlockPos center, int radius) {
        if (level == null || center == null) {
            return false;
        }

        // The radius is clamped to 1..4, so at most 9×9×9 = 729 positions are read. Positions
        // failing m_46805_ are skipped and never count as heat sources.
        int r = Math.max(1, Math.min(radius, 4));

        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    BlockPos pos = center.m_7918_(x, y, z);

                    if (!level.m_46805_(pos)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(pos);

                    if (isActualFireBlock(state) || isCombustionHeatSource(state)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void cleanupOldFireCombustionWatchStates(MinecraftServer server, long now) {
        // An empty map leaves nothing to age, so the queue and all cursors are dropped together.
        if (watchedFireStates.isEmpty()) {
            fireWatchCleanupKeys.clear();
            fireWatchCursors.clear();
            return;
        }

        int processed = 0;

        // At most 256 queue entries are examined per call, so a larger map is aged over several
        // ticks.
        while (processed < 256 && !fireWatchCleanupKeys.isEmpty()) {
            FireWatchKey key = fireWatchCleanupKeys.pollFirst();
            processed++;

            if (key == null) {
                continue;
            }

            WatchedFireState watched = watchedFireStates.get(key);

            if (watched == null) {
                continue;
            }

            // Expiry needs more than 120 ticks without a visit. An entry last seen at tick 1000
            // survives through tick 1120 and is removed at 1121 or later.
            boolean expired = (now - watched.lastSeenGameTime) > 120L;

            if (expired) {
                watchedFireStates.remove(key);
                continue;
            }

            fireWatchCleanupKeys.addLast(key);
        }

        // Cursors of players that m_11259_ no longer finds are removed, so the cursor map does not
        // grow with departed players.
        if (server != null && !fireWatchCursors.isEmpty()) {
            fireWatchCursors.keySet().removeIf(playerId -> playerId == null
                    || server.m_6846_().m_11259_(playerId) == null);
        }
    }

    private void clearFireCombustionWatchRuntime() {
        watchedFireStates.clear();
        fireWatchCleanupKeys.clear();
        fireWatchCursors.clear();
        lastFireCombustionWatchTick = -1L;
    }

    private SimpleBlockRollbackResult restoreSimpleBlockImpactRecord(
            MinecraftServer server,
            BlockImpactRecord record
    ) {
        if (record == null) {
            return SimpleBlockRollbackResult.SKIPPED;
        }

        ServerLevel level = server.m_129880_(record.getDimension());

        // UNLOADED covers both a missing level and a position failing m_46805_. A null position or
        // a null state gives SKIPPED instead.
        if (level == null) {
            return SimpleBlockRollbackResult.UNLOADED;
        }

        BlockPos pos = record.getPos();

        if (pos == null) {
            return SimpleBlockRollbackResult.SKIPPED;
        }

        if (!level.m_46805_(pos)) {
            return SimpleBlockRollbackResult.UNLOADED;
        }

        BlockState beforeState = record.getBeforeState();
        BlockState afterState = record.getAfterState();

        if (beforeState == null || afterState == null) {
            return SimpleBlockRollbackResult.SKIPPED;
        }

        /*
         * Lootr 管理的结构走专用恢复路径。
         */
        if ((isLootrManagedRollbackState(beforeState) || isLootrManagedRollbackState(afterState))) {
            return restoreLootrStructuralImpactRecord(
                    level,
                    pos,
                    beforeState,
                    afterState,
                    record,
                    "lootr_structural_simple_rollback"
            );
        }

        boolean beforeIsBlockEntity = beforeState.m_155947_();
        boolean afterIsBlockEntity = afterState.m_155947_();

        // This check runs before the block entity branch. That path repeats it, so it applies to
        // both.
        if (shouldProtectTransientExplosiveRestore(
                server,
                beforeState,
                afterState
        )) {
            logSimpleBlockRollbackDetail(
                    "protected_transient_explosive_restore",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    level.m_8055_(pos)
            );

            return SimpleBlockRollbackResult.SKIPPED;
        }

        // A block entity on either side, or a non-null level.m_7702_ at pos, sends the record down
        // the block entity path, which also restores NBT.
        if (beforeIsBlockEntity || afterIsBlockEntity || level.m_7702_(pos) != null) {
            return restoreBlockEntityImpactRecord(level, pos, beforeState, afterState, record);
        }

        BlockState currentState = level.m_8055_(pos);
        // A state that already matches still gets companion, connectivity and fluid rebuilds, plus
        // a resync when any of them applied. It reports SKIPPED, not RESTORED.
        if (statesMatchForRollback(currentState, beforeState)) {
            logSimpleBlockRollbackDetail("already_restored", level, pos, beforeState, afterState, currentState);

            boolean multipartRollback = isMultipartRollbackState(beforeState);
            boolean connectivitySensitiveRollback = isConnectivitySensitiveRollbackState(beforeState);
            boolean fluidRollback = isFluidOrWaterloggedRollback(beforeState)
                    || isFluidOrWaterloggedRollback(afterState);

            if (multipartRollback) {
                applyMultipartCompanionAfterRestore(level, pos, beforeState, afterState);
            }

            if (connectivitySensitiveRollback) {
                rebuildConnectivityArea(level, pos);
            }

            if (fluidRollback) {
                forceFluidAreaSync(level, pos, 2);
            }

            if (multipartRollback || connectivitySensitiveRollback || fluidRollback) {
                forceSimpleBlockSync(level, pos, currentState);
            }

            return SimpleBlockRollbackResult.SKIPPED;
        }

        if (!isSafeRollbackMismatch(beforeState, afterState, currentState)) {
            logSimpleBlockRollbackDetail("conflict", level, pos, beforeState, afterState, currentState);
            return SimpleBlockRollbackResult.CONFLICT;
        }

        if (isMultipartRollbackState(beforeState)) {
            prepareMultipartCompanionBeforeRestore(level, pos, beforeState, afterState);
        }

        boolean restoreRequiresSupport = isSupportSensitiveRollbackState(beforeState);

        // When support fails m_60710_, a multipart companion is tried first, then support repair.
        // DEFERRED results only if both leave it failing and the snapshot may not be restored
        // without support. currentState is re-read so drop cleanup sees the repaired world.
        if (restoreRequiresSupport && !beforeState.m_60710_(level, pos)) {
            if (tryRestoreMultipartSupportCompanion(level, pos, beforeState)) {
                currentState = level.m_8055_(pos);
            }

            if (!beforeState.m_60710_(level, pos)
                    && tryRepairSupportForSensitiveRollback(level, pos, beforeState)) {
                BlockState repairedCurrent = level.m_8055_(pos);

                if (beforeState.m_60710_(level, pos)) {
                    currentState = repairedCurrent;
                } else if (!shouldAllowSnapshotRestoreWithoutImmediateSupport(beforeState)) {
                    logSimpleBlockRollbackDetail("deferred_invalid_support", level, pos, beforeState, afterState, repairedCurrent);
                    return SimpleBlockRollbackResult.DEFERRED;
                }
            } else if (!beforeState.m_60710_(level, pos)
                    && !shouldAllowSnapshotRestoreWithoutImmediateSupport(beforeState)) {
                logSimpleBlockRollbackDetail("deferred_invalid_support", level, pos, beforeState, afterState, currentState);
                return SimpleBlockRollbackResult.DEFERRED;
            }
        }

        if (beforeState.m_60795_() && !currentState.m_60795_()) {
            rememberBlockDropCleanupZone(level, pos);
        }
        // Runs before the set, while currentState is still in the world.
        cleanupRollbackDropsBeforeRestoringBlock(level, pos, record, beforeState, afterState, currentState);

        int flags = rollbackSetBlockFlags(beforeState, afterState);

        boolean changed = level.m_7731_(pos, beforeState, flags);

        cleanupUnexpectedBlockEntityAfterRollback(level, pos, beforeState);

        // Called after the set so it sees the restored state.
        level.m_5518_().m_7174_(pos);

        BlockState restoredState = level.m_8055_(pos);

        forceSimpleBlockSync(level, pos, restoredState);
        applyMultipartCompanionAfterRestore(level, pos, beforeState, afterState);

        if (isConnectivitySensitiveRollbackState(restoredState) || isConnectivitySensitiveRollbackState(afterState)) {
            rebuildConnectivityArea(level, pos);
        }

        if (isFluidOrWaterloggedRollback(restoredState)
                || isFluidOrWaterloggedRollback(beforeState)
                || isFluidOrWaterloggedRollback(afterState)) {
            forceFluidAreaSync(level, pos, 2);
        }

        // Companion, connectivity and fluid updates can rewrite pos, so the state is re-read and a
        // mismatch still ends as CONFLICT. The changed flag only picks the log label.
        restoredState = level.m_8055_(pos);

        if (!statesMatchForRollback(restoredState, beforeState)) {
            logSimpleBlockRollbackDetail("failed_after_set", level, pos, beforeState, afterState, restoredState);
            return SimpleBlockRollbackResult.CONFLICT;
        }

        logSimpleBlockRollbackDetail(
                changed ? "restored" : "restored_no_change_flag",
                level,
                pos,
                beforeState,
                afterState,
                restoredState
        );

        return SimpleBlockRollbackResult.RESTORED;
    }

    private SimpleBlockRollbackResult restoreBlockEntityImpactRecord(
            ServerLevel level,
            BlockPos pos,
            BlockState beforeState,
            BlockState afterState,
            BlockImpactRecord record
    ) {
        BlockState currentState = level.m_8055_(pos);

        // The current state is checked as well, so a Lootr block at pos diverts here even if
        // neither recorded state is one.
        if (isLootrManagedRollbackBlock(level, pos, beforeState)
                || isLootrManagedRollbackBlock(level, pos, afterState)
                || isLootrManagedRollbackBlock(level, pos, currentState)) {
            return restoreLootrStructuralImpactRecord(
                    level,
                    pos,
                    beforeState,
                    afterState,
                    record,
                    "lootr_structural_block_entity_rollback"
            );
        }

        if (shouldProtectTransientExplosiveRestore(
                level.m_7654_(),
                beforeState,
                afterState
        )) {
            logSimpleBlockRollbackDetail(
                    "protected_transient_explosive_restore",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    currentState
            );

            return SimpleBlockRollbackResult.SKIPPED;
        }

        if (statesMatchForRollback(currentState, beforeState)) {
            /*
             * 即使方块状态一致，也不能跳过 BlockEntity NBT 恢复。
             */
            if (beforeState.m_155947_()) {
                CompoundTag beforeTag = record.getBeforeBlockEntityTag();

                if (beforeTag != null && !restoreBlockEntityTag(level, pos, beforeTag)) {
                    logSimpleBlockRollbackDetail(
                            "block_entity_nbt_restore_failed",
                            level,
                            pos,
                            beforeState,
                            afterState,
                            currentState
                    );

                    return SimpleBlockRollbackResult.CONFLICT;
                }
            } else {
                cleanupUnexpectedBlockEntityAfterRollback(level, pos, beforeState);
            }

            logSimpleBlockRollbackDetail(
                    "already_restored",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    currentState
            );

            applyMultipartCompanionAfterRestore(level, pos, beforeState, afterState);

            if (isConnectivitySensitiveRollbackState(beforeState)) {
                rebuildConnectivityArea(level, pos);
            }

            if (isFluidOrWaterloggedRollback(beforeState) || isFluidOrWaterloggedRollback(afterState)) {
                forceFluidAreaSync(level, pos, 2);
            }

            forceSimpleBlockSync(level, pos, level.m_8055_(pos));
            return SimpleBlockRollbackResult.SKIPPED;
        }

        if (!isSafeRollbackMismatch(beforeState, afterState, currentState)) {
            logSimpleBlockRollbackDetail("conflict", level, pos, beforeState, afterState, currentState);
            return SimpleBlockRollbackResult.CONFLICT;
        }

        if (beforeState.m_155947_() && record.getBeforeBlockEntityTag() == null) {
            /*
             * 缺少方块实体 NBT 时，直接放回会得到内容丢失的空容器。
             * 保持跳过，而不是执行一次看似成功但内容丢失的假恢复。
             */
            logSimpleBlockRollbackDetail(
                    "protected_missing_block_entity_nbt",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    currentState
            );

            return SimpleBlockRollbackResult.SKIPPED;
        }

        // Unlike the simple path, no multipart companion is tried before support repair.
        if (isSupportSensitiveRollbackState(beforeState) && !beforeState.m_60710_(level, pos)) {
            if (tryRepairSupportForSensitiveRollback(level, pos, beforeState)) {
                BlockState repairedCurrent = level.m_8055_(pos);

                if (beforeState.m_60710_(level, pos)) {
                    currentState = repairedCurrent;
                } else if (!shouldAllowSnapshotRestoreWithoutImmediateSupport(beforeState)) {
                    logSimpleBlockRollbackDetail("deferred_invalid_support", level, pos, beforeState, afterState, repairedCurrent);
                    return SimpleBlockRollbackResult.DEFERRED;
                }
            } else if (!shouldAllowSnapshotRestoreWithoutImmediateSupport(beforeState)) {
                logSimpleBlockRollbackDetail("deferred_invalid_support", level, pos, beforeState, afterState, currentState);
                return SimpleBlockRollbackResult.DEFERRED;
            }
        }

        if (beforeState.m_60795_() && !currentState.m_60795_()) {
            rememberBlockDropCleanupZone(level, pos);
        }
        cleanupRollbackDropsBeforeRestoringBlock(level, pos, record, beforeState, afterState, currentState);

        int flags = rollbackSetBlockFlags(beforeState, afterState);

        boolean changed = level.m_7731_(pos, beforeState, flags);

        cleanupUnexpectedBlockEntityAfterRollback(level, pos, beforeState);

        level.m_5518_().m_7174_(pos);

        // The NBT write comes after the set and the block entity cleanup, so it targets whatever
        // block entity the restored state has.
        if (beforeState.m_155947_() && !restoreBlockEntityTag(level, pos, record.getBeforeBlockEntityTag())) {
            logSimpleBlockRollbackDetail(
                    "block_entity_nbt_restore_failed",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    level.m_8055_(pos)
            );

            return SimpleBlockRollbackResult.CONFLICT;
        }

        BlockState restoredState = level.m_8055_(pos);

        forceSimpleBlockSync(level, pos, restoredState);
        applyMultipartCompanionAfterRestore(level, pos, beforeState, afterState);

        if (isConnectivitySensitiveRollbackState(restoredState) || isConnectivitySensitiveRollbackState(afterState)) {
            rebuildConnectivityArea(level, pos);
        }

        if (isFluidOrWaterloggedRollback(restoredState)
                || isFluidOrWaterloggedRollback(beforeState)
                || isFluidOrWaterloggedRollback(afterState)) {
            forceFluidAreaSync(level, pos, 2);
        }

        restoredState = level.m_8055_(pos);

        if (!statesMatchForRollback(restoredState, beforeState)) {
            logSimpleBlockRollbackDetail("failed_after_set", level, pos, beforeState, afterState, restoredState);
            return SimpleBlockRollbackResult.CONFLICT;
        }

        logSimpleBlockRollbackDetail(
                changed ? "restored_block_entity" : "restored_block_entity_no_change_flag",
                level,
                pos,
                beforeState,
                afterState,
                restoredState
        );

        return SimpleBlockRollbackResult.RESTORED;
    }


    /**
     * Lootr 管理结构的专用恢复路径。
     *
     * 直接把方块状态设置回恢复快照，并为该位置标记技术不稳定性。
     */
    private SimpleBlockRollbackResult restoreLootrStructuralImpactRecord(
            ServerLevel level,
            BlockPos pos,
            BlockState beforeState,
            BlockState afterState,
            BlockImpactRecord record,
            String reason
    ) {
        if (level == null || pos == null || beforeState == null || afterState == null || record == null) {
            return SimpleBlockRollbackResult.SKIPPED;
        }

        BlockState currentState = level.m_8055_(pos);
        boolean beforeLootr = isLootrManagedRollbackBlock(level, pos, beforeState);
        boolean afterLootr = isLootrManagedRollbackBlock(level, pos, afterState);
        boolean currentLootr = isLootrManagedRollbackBlock(level, pos, currentState);

        // Dispatch used state-only checks. This level-aware recheck can still return SKIPPED.
        if (!beforeLootr && !afterLootr && !currentLootr) {
            return SimpleBlockRollbackResult.SKIPPED;
        }

        if (statesMatchForRollback(currentState, beforeState)) {
            forceSimpleBlockSync(level, pos, currentState);
            checkpointDirector.markRollbackTechnicalInstability(
                    level,
                    pos,
                    12,
                    45,
                    160L,
                    "lootr_structural_restored_no_nbt"
            );

            return SimpleBlockRollbackResult.SKIPPED;
        }

        // A block that is neither Lootr-managed nor passing m_60795_, now standing where a Lootr
        // block was, is left in place and reported as CONFLICT.
        if (!currentState.m_60795_() && !currentLootr && beforeLootr) {
            logSimpleBlockRollbackDetail(
                    "protected_lootr_structural_conflict",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    currentState
            );

            return SimpleBlockRollbackResult.CONFLICT;
        }

        cleanupRollbackDropsBeforeRestoringBlock(
                level,
                pos,
                record,
                beforeState,
                afterState,
                currentState
        );

        int flags = rollbackSetBlockFlags(beforeState, afterState);

        boolean changed = level.m_7731_(pos, beforeState, flags);

        // No NBT is restored on this path. Block entity cleanup runs only when the before state
        // has none.
        if (!beforeState.m_155947_()) {
            cleanupUnexpectedBlockEntityAfterRollback(level, pos, beforeState);
        }

        level.m_5518_().m_7174_(pos);

        BlockState restoredState = level.m_8055_(pos);
        forceSimpleBlockSync(level, pos, restoredState);
        applyMultipartCompanionAfterRestore(level, pos, beforeState, afterState);
        // Instability is marked before the final comparison, so it is recorded even when the
        // result is CONFLICT.
        checkpointDirector.markRollbackTechnicalInstability(
                level,
                pos,
                12,
                45,
                160L,
                "lootr_structural_restored_no_nbt"
        );

        if (!statesMatchForRollback(restoredState, beforeState)) {
            logSimpleBlockRollbackDetail(
                    "lootr_structural_failed_after_set",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    restoredState
            );

            return SimpleBlockRollbackResult.CONFLICT;
        }

        logSimpleBlockRollbackDetail(
                changed ? "lootr_structural_restored" : "lootr_structural_restored_no_change_flag",
                level,
                pos,
                beforeState,
                afterState,
                restoredState
        );

        return SimpleBlockRollbackResult.RESTORED;
    }

}

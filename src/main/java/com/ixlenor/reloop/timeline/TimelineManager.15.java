package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.BlockEntityContainerReturnRestorer;
import com.ixlenor.reloop.timeline.restore.BlockRollbackDebtManager;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.EntityReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ExperienceOrbReturnRestorer;
import com.ixlenor.reloop.timeline.restore.FluidReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.ItemReturnRestorer;
import com.ixlenor.reloop.timeline.rollback.BlockRollbackPlan;
import com.ixlenor.reloop.timeline.rollback.RollbackFlag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class TimelineManager {
    private final Map<UUID, CheckpointExplosiveEntityRecord> checkpointExplosiveEntityRecords = new HashMap<>();
    /**
     * -1 means "never run". It is compared with the current game time so the tracker runs at most
     * once per game tick.
     */
    private long lastCheckpointExplosiveTrackTick = -1L;
    private final Map<UUID, TrackedFallingBlockRecord> trackedFallingBlockRecords = new HashMap<>();
    private long lastFallingBlockTrackTick = -1L;

    private final Map<UUID, CheckpointFallingBlockRecord> checkpointFallingBlockRecords = new HashMap<>();

    private final ItemReturnRestorer itemReturnRestorer = new ItemReturnRestorer();

    private final BlockEntityContainerReturnRestorer blockEntityContainerReturnRestorer = new BlockEntityContainerReturnRestorer();

    private final BlockRollbackDebtManager blockRollbackDebtManager = new BlockRollbackDebtManager();

    private final ExperienceOrbReturnRestorer experienceOrbReturnRestorer = new ExperienceOrbReturnRestorer();

    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();

    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();

    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(returnCleanupCoordinator,
            itemReturnRestorer::isTossed, itemReturnRestorer::isProtectedPlayerItemEntity);

    private boolean returnOperationActive;

    private int returnCriticalRestoreTicksRemaining;

    private boolean blockRollbackLedgerStagingActive;

    private final Deque<BlockImpactRecord> pendingSimpleBlockRollbackRecords = new ArrayDeque<>();

    private final List<PendingBlockRollbackVerification> pendingBlockRollbackVerifications = new ArrayList<>();

    private final Deque<PendingBlockRollbackVerification> pendingBlockRollbackVerificationOverflow = new ArrayDeque<>();

    private final Set<BlockRollbackVerificationKey> pendingBlockRollbackVerificationKeys = new HashSet<>();

    private final Deque<BlockImpactRecord> pendingPostExplosionRepairRecords = new ArrayDeque<>();

    /**
     * Identifies one pending verification by dimension, position and pass, so pass 1 and pass 2
     * for the same block can be queued at once, but the same pass cannot be queued twice. The
     * dimension must not be null, because equals and hashCode call it directly.
     */
    private static final class BlockRollbackVerificationKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final int pass;

        private BlockRollbackVerificationKey(ResourceKey<Level> dimension, BlockPos pos, int pass) {
            this.dimension = dimension;
            // A null position is replaced by a fixed constant, so hashing and equality never see
            // null.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            // Passes below 1 are stored as 1, so pass 0 and pass 1 give the same key.
            this.pass = Math.max(1, pass);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof BlockRollbackVerificationKey other)) {
                return false;
            }
            return this.pass == other.pass
                    && this.dimension.equals(other.dimension)
                    && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            result = 31 * result + pos.hashCode();
            result = 31 * result + pass;
            return result;
        }
    }

    /**
     * Debug logging for post-explosion repair is throttled to once per 40 game ticks while repair
     * records or drop cleanup zones remain. Once both are empty it logs at once, so the final
     * summary is never held back.
     */
    private boolean shouldLogPostExplosionRepairSummary(MinecraftServer server) {
        if (!ReLoopConfig.enableDebugLog() || server == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        if (lastPostExplosionRepairDebugLogTick >= 0L
                && now - lastPostExplosionRepairDebugLogTick < 40L
                && (!pendingPostExplosionRepairRecords.isEmpty() || dropReturnCoordinator.hasPostExplosionDropCleanupZones())) {
            return false;
        }

        lastPostExplosionRepairDebugLogTick = now;
        return true;
    }

    private boolean shouldLogSimpleRollbackDrainSummary(MinecraftServer server) {
        if (!ReLoopConfig.enableDebugLog() || server == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        // An empty queue always logs and restarts the 40-tick window, so the drain-finished
        // summary is never suppressed.
        if (pendingSimpleBlockRollbackRecords.isEmpty()) {
            lastSimpleBlockRollbackDebugLogTick = now;
            return true;
        }

        if (lastSimpleBlockRollbackDebugLogTick >= 0L && now - lastSimpleBlockRollbackDebugLogTick < 40L) {
            return false;
        }

        lastSimpleBlockRollbackDebugLogTick = now;
        return true;
    }

    private int getHotRollbackChunkPriority(BlockImpactRecord record) {
        return blockRollbackDebtManager.getHotPriority(record);
    }

    private void tickHotRollbackChunks(MinecraftServer server) {
        blockRollbackDebtManager.tickHotChunks(server);
    }

    private void tickPendingUnloadedBlockRollback(MinecraftServer server) {
        blockRollbackDebtManager.tick(server, pendingSimpleBlockRollbackRecords, this::compareBlockRollbackRecords);
    }

    /**
     * Hard stop for passive world watching while a return, cleanup, fluid work, ledger staging or
     * post-explosion repair is in progress.
     */
    private boolean shouldPausePassiveWorldWatch() {
        return returnOperationActive
                || returnCriticalRestoreTicksRemaining > 0
                || returnCleanupCoordinator.isActive()
                || fluidReturnCoordinator.hasPendingWork()
                || blockRollbackLedgerStagingActive
                || postExplosionRepairTicks > 0;
    }

    /**
     * Includes every pause condition, plus backlog thresholds. For example, 97 queued simple
     * rollbacks or 65 pending verifications are already enough to back off, as is any overflow
     * entry at all.
     */
    private boolean shouldBackoffPassiveWorldWatch() {
        return shouldPausePassiveWorldWatch()
                || pendingSimpleBlockRollbackRecords.size() > 96
                || passiveBlockWatchCoordinator.pendingDebtCount() > 128
                || pendingBlockRollbackVerifications.size() > 64
                || !pendingBlockRollbackVerificationOverflow.isEmpty()
                || blockRollbackDebtManager.chunkBucketCount() > 12
                || blockRollbackDebtManager.countPendingRecords() > 96
                || dropReturnCoordinator.pendingSoftDebtCount() > 0
                || blockEntityContainerReturnRestorer.hasDeferredReturnWork()
                || experienceOrbReturnRestorer.hasPendingCurrentReturnOrbWork(returnCleanupCoordinator)
                || experienceOrbReturnRestorer.hasDeferredReturnOrbDebt()
                || itemReturnRestorer.hasPendingCurrentReturnItemWork(returnCleanupCoordinator);
    }

    private void scheduleBlockRollbackVerification(
            MinecraftServer server,
            BlockImpactRecord record,
            BlockRollbackPlan plan,
            int delayTicks,
            int pass
    ) {
        // Only plans that ask for post-verification are queued. Null arguments are ignored rather
        // than thrown.
        if (server == null || record == null || plan == null || !plan.needsPostVerify()) {
            return;
        }

        // The earliest verify time is one tick after now, even for a delay of 0 or below.
        int safePass = Math.max(1, pass);
        long now = server.m_129783_().m_46467_();
        enqueueBlockRollbackVerification(new PendingBlockRollbackVerification(
                record.getDimension(),
                record.getPos(),
                record.getBeforeState(),
                record.getAfterState(),
                record.getBeforeBlockEntityTag(),
                EnumSet.copyOf(plan.flags()),
                now,
                now + Math.max(1, delayTicks),
                safePass
        ));
    }

    /**
     * Returns false when the key is already pending in either the active list or the overflow
     * queue. The key set covers both, so a duplicate is dropped instead of being queued twice.
     */
    private boolean enqueueBlockRollbackVerification(PendingBlockRollbackVerification verification) {
        if (verification == null) {
            return false;
        }

        var key = verification.key();
        if (pendingBlockRollbackVerificationKeys.contains(key)) {
            return false;
        }

        pendingBlockRollbackVerificationKeys.add(key);
        // Verifications beyond the active list's capacity wait in the overflow queue.
        if (pendingBlockRollbackVerifications.size() < 16384) {
            pendingBlockRollbackVerifications.add(verification);
        } else {
            pendingBlockRollbackVerificationOverflow.addLast(verification);
        }
        return true;
    }

    /**
     * Moves at most 128 entries per call, and never fills the active list past 16384. Null entries
     * are discarded without counting toward the 128.
     */
    private void promotePendingBlockRollbackVerificationOverflow() {
        if (pendingBlockRollbackVerificationOverflow.isEmpty()) {
            return;
        }

        int promoted = 0;
        while (!pendingBlockRollbackVerificationOverflow.isEmpty()
                && pendingBlockRollbackVerifications.size() < 16384
                && promoted < 128) {
            PendingBlockRollbackVerification verification = pendingBlockRollbackVerificationOverflow.pollFirst();
            if (verification == null) {
                continue;
            }
            pendingBlockRollbackVerifications.add(verification);
            promoted++;
        }
    }

    /**
     * Keeps the original creation time and pass number. If an entry with the same key was queued
     * in the meantime, this one is dropped.
     */
    private void rescheduleBlockRollbackVerification(PendingBlockRollbackVerification verification, long verifyGameTime) {
        if (verification == null) {
            return;
        }

        enqueueBlockRollbackVerification(new PendingBlockRollbackVerification(
                verification.dimension,
                verification.pos,
                verification.expectedState,
                verification.afterState,
                verification.expectedBlockEntityTag,
                verification.flags,
                verification.createdGameTime,
                verifyGameTime,
                verification.pass
        ));
    }

    /**
     * Handles at most 16 due verifications per tick. Entries that are not yet due are stepped over
     * without counting, so the whole list may be scanned every tick.
     */
    private void tickPendingBlockRollbackVerifications(MinecraftServer server) {
        if (server == null) {
            return;
        }

        promotePendingBlockRollbackVerificationOverflow();
        // When both queues are empty, the key set is cleared so it cannot keep stale keys that
        // would block future enqueues.
        if (pendingBlockRollbackVerifications.isEmpty()) {
            if (pendingBlockRollbackVerificationOverflow.isEmpty()) {
                pendingBlockRollbackVerificationKeys.clear();
            }
            return;
        }

        long now = server.m_129783_().m_46467_();
        int processed = 0;
        int index = 0;
        while (index < pendingBlockRollbackVerifications.size() && processed < 16) {
            PendingBlockRollbackVerification verification = pendingBlockRollbackVerifications.get(index);
            if (verification == null) {
                pendingBlockRollbackVerifications.remove(index);
                continue;
            }
            // The index only advances on skip. A removal shifts the next entry into the same slot.
            if (now < verification.verifyGameTime) {
                index++;
                continue;
            }

            // The key is released before the retry, so the reschedule below can enqueue the same
            // key again.
            pendingBlockRollbackVerifications.remove(index);
            pendingBlockRollbackVerificationKeys.remove(verification.key());
            processed++;
            ServerLevel level = server.m_129880_(verification.dimension);
            if (level == null || !level.m_46805_(verification.pos)) {
                // Position not loaded yet; retry shortly.
                rescheduleBlockRollbackVerification(verification, now + 2L);
                continue;
            }

            verifyRestoredBlock(level, verification, now);
        }
        promotePendingBlockRollbackVerificationOverflow();
    }

    /**
     * Repair steps run in a fixed order: multipart, connectivity, support, fluid, then a full
     * repair. The state is re-read after each step, so a later step only runs if the earlier ones
     * did not already restore the expected state.
     */
    private void verifyRestoredBlock(ServerLevel level, PendingBlockRollbackVerification verification, long now) {
        BlockState expected = verification.expectedState;
        if (expected == null) {
            return;
        }

        BlockState current = level.m_8055_(verification.pos);
        if (verification.hasFlag(RollbackFlag.HAS_MULTIPART)) {
            restoreMultipartCompanion(level, verification.pos, expected);
            current = level.m_8055_(verification.pos);
        }

        if (!current.equals(expected) && verification.hasFlag(RollbackFlag.NEEDS_CONNECTIVITY_REBUILD)) {
            rebuildConnectivityArea(level, verification.pos);
            current = level.m_8055_(verification.pos);
        }
        if (!current.equals(expected)
                && verification.hasFlag(RollbackFlag.HAS_SUPPORT_RULE)
                && !expected.m_60795_()
                && !expected.m_60710_(level, verification.pos)) {
            tryRepairSupportForSensitiveRollback(level, verification.pos, expected);
            current = level.m_8055_(verification.pos);
        }

        if (!current.equals(expected) && verification.hasFlag(RollbackFlag.HAS_FLUID)) {
            forceFluidAreaSync(level, verification.pos, 2);
            current = level.m_8055_(verification.pos);
        }

        if (!current.equals(expected) && canPostVerifyRepair(level, verification, current)) {
            current = applyPostVerifyRepair(level, verification);
        }

        // Block entity data is restored only when the block state now matches. Writing it onto a
        // different block is avoided.
        if (current.equals(expected)
                && (verification.hasFlag(RollbackFlag.HAS_BLOCK_ENTITY) || verification.hasFlag(RollbackFlag.HAS_NBT))) {
            if (verification.expectedBlockEntityTag != null) {
                restoreBlockEntityTag(level, verification.pos, verification.expectedBlockEntityTag);
            }

            BlockEntity blockEntity = level.m_7702_(verification.pos);
            if (blockEntity != null) {
                blockEntity.m_6596_();
                sendBlockEntityDataToNearbyPlayers(level, verification.pos, blockEntity);
            }
        }

        if (ReLoopConfig.enableDebugLog() && !current.equals(expected)
                && shouldLogReturnDebug(level.m_7654_())) {
            ReLoop.LOGGER.debug(
                    "[Re:Loop] Block rollback verify mismatch: pass={}, dim={}, pos={}, expected={}, current={}, flags={}",
                    verification.pass,
                    level.m_46472_().m_135782_(),
                    verification.pos,
                    blockStateId(expected),
                    blockStateId(current),
                    verification.flags
            );
        }

        // A first pass that asks for it gets a second, delayed verification.
        if (verification.pass == 1 && verification.hasFlag(RollbackFlag.NEEDS_DELAYED_VERIFY)) {
            PendingBlockRollbackVerification delayed = new PendingBlockRollbackVerification(
                    verification.dimension,
                    verification.pos,
                    verification.expectedState,
                    verification.afterState,
                    verification.expectedBlockEntityTag,
                    verification.flags,
                    now,
                    now + 2L,
                    2
            );
            enqueueBlockRollbackVerification(delayed);
        }
    }

    /**
     * Decides whether a full repair may overwrite what is now at the position. Repair is refused
     * outright when the expected state fails the m_60710_ check there, because the block would not
     * stay.
     */
    private boolean canPostVerifyRepair(
            ServerLevel level,
            PendingBlockRollbackVerification verification,
            BlockState current
    ) {
        if (level == null || verification == null || current == null) {
            return false;
        }
        BlockState expected = verification.expectedState;
        BlockState after = verification.afterState;
        if (expected == null || after == null) {
            return false;
        }
        if (!expected.m_60795_()
                && verification.hasFlag(RollbackFlag.HAS_SUPPORT_RULE)
                && !expected.m_60710_(level, verification.pos)) {
            return false;
        }

        // The position still holds the post-change state, or already matches, so overwriting loses
        // nothing.
        if (current.equals(after) || statesMatchForRollback(current, expected)) {
            return true;
        }

        // Rollbacks to or from air may replace anything, except states that
        // isProtectedRollbackCurrentState guards.
        if (expected.m_60795_()) {
            return !isProtectedRollbackCurrentState(expected, current);
        }
        if (after.m_60795_()) {
            return !isProtectedRollbackCurrentState(expected, current);
        }
        // Air where a solid block was expected is only refilled when a flag explains how it
        // disappeared, for example a support rule, fluid, fire, gravity conversion or multipart.
        if (current.m_60795_()) {
            return verification.hasFlag(RollbackFlag.HAS_SUPPORT_RULE)
                    || verification.hasFlag(RollbackFlag.HAS_FLUID)
                    || verification.hasFlag(RollbackFlag.HAS_FIRE_RISK)
                    || verification.hasFlag(RollbackFlag.HAS_GRAVITY_CONVERSION_RISK)
                    || verification.hasFlag(RollbackFlag.HAS_MULTIPART);
        }
        // A block different from both the expected and the post-change block is only replaced when
        // fluid, fire or an explosion could have put it there.
        if (current.m_60734_() != expected.m_60734_() && current.m_60734_() != after.m_60734_()) {
            return verification.hasFlag(RollbackFlag.HAS_FLUID)
                    || verification.hasFlag(RollbackFlag.HAS_FIRE_RISK)
                    || verification.hasFlag(RollbackFlag.HAS_EXPLOSION_RISK);
        }
        // Same block with a different state: repair only when the flags say the state is
        // sensitive.
        return verification.hasFlag(RollbackFlag.HAS_COMPLEX_BLOCKSTATE)
                || verification.hasFlag(RollbackFlag.HAS_CONNECTIVITY)
                || verification.hasFlag(RollbackFlag.HAS_REDSTONE_STATE)
                || verification.hasFlag(RollbackFlag.HAS_WATERLOGGED_STATE)
                || verification.hasFlag(RollbackFlag.HAS_MULTIPART)
                || verification.hasFlag(RollbackFlag.HAS_BLOCK_ENTITY)
                || verification.hasFlag(RollbackFlag.HAS_NBT);
    }

    /**
     * Returns the state after every follow-up step. It can still differ from the expected state,
     * and the caller uses it for the mismatch log.
     */
    private BlockState applyPostVerifyRepair(ServerLevel level, PendingBlockRollbackVerification verification) {
        BlockState expected = verification.expectedState;
        BlockState after = verification.afterState;
        int flags = rollbackSetBlockFlags(expected, after);
        // The unexpected block entity is cleaned up right after the set, and before any tag is
        // restored, so the tag lands on the block entity of the expected state.
        level.m_7731_(verification.pos, expected, flags);
        cleanupUnexpectedBlockEntityAfterRollback(level, verification.pos, expected);
        level.m_5518_().m_7174_(verification.pos);
        // A tag is written only when the expected state has a block entity.
        if (expected.m_155947_() && verification.expectedBlockEntityTag != null) {
            restoreBlockEntityTag(level, verification.pos, verification.expectedBlockEntityTag);
        }

        BlockState repaired = level.m_8055_(verification.pos);
        if (verification.hasFlag(RollbackFlag.HAS_MULTIPART)) {
            restoreMultipartCompanion(level, verification.pos, expected);
            repaired = level.m_8055_(verification.pos);
        }
        if (verification.hasFlag(RollbackFlag.NEEDS_CONNECTIVITY_REBUILD)) {
            rebuildConnectivityArea(level, verification.pos);
            repaired = level.m_8055_(verification.pos);
        }
        if (verification.hasFlag(RollbackFlag.HAS_FLUID)
                || verification.hasFlag(RollbackFlag.HAS_WATERLOGGED_STATE)
                || isFluidOrWaterloggedRollback(repaired)) {
            forceFluidAreaSync(level, verification.pos, 2);
        }
        forceSimpleBlockSync(level, verification.pos, repaired);
        return repaired;
    }

    /**
     * Copies up to maxEntries non-null values into a list, so the source map can be changed while
     * the caller loops. The first maxEntries in iteration order are taken. The initial capacity is
     * capped at 256, however large maxEntries is.
     */
    private <T> List<T> limitedSnapshot(Iterable<T> values, int maxEntries) {
        List<T> snapshot = new ArrayList<>(Math.max(0, Math.min(maxEntries, 256)));
        if (values == null || maxEntries <= 0) {
            return snapshot;
        }

        int count = 0;
        for (T value : values) {
            if (value == null) {
                continue;
            }
            snapshot.add(value);
            count++;
            if (count >= maxEntries) {
                break;
            }
        }
        return snapshot;
    }

    /**
     * Runs on even game ticks only, and at most once per tick. It handles up to 32 tracked records
     * and 16 checkpoint records per run.
     */
    private void tickTrackedFallingBlocks(MinecraftServer server) {
        if (server == null || (trackedFallingBlockRecords.isEmpty() && checkpointFallingBlockRecords.isEmpty())) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        if (now == lastFallingBlockTrackTick || now % 2L != 0L) {
            return;
        }
        lastFallingBlockTrackTick = now;

        for (TrackedFallingBlockRecord record : limitedSnapshot(trackedFallingBlockRecords.values(), 32)) {
            // Skips records that were removed or replaced after the snapshot was taken.
            if (trackedFallingBlockRecords.get(record.entityId) != record) {
                continue;
            }
            // Expired records, and records whose dimension is not loaded, are dropped. A missing
            // entity keeps the record, with its last known position.
            if (isPostCheckpointRuntimeRecordExpired(server, record.createdGameTime)) {
                trackedFallingBlockRecords.remove(record.entityId, record);
                continue;
            }
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null) {
                trackedFallingBlockRecords.remove(record.entityId, record);
                continue;
            }

            Entity entity = level.m_8791_(record.entityId);
            if (!(entity instanceof FallingBlockEntity fallingBlockEntity) || fallingBlockEntity.m_213877_()) {
                continue;
            }

            record.updateLastKnownPosition(
                    fallingBlockEntity.m_20183_(),
                    fallingBlockEntity.m_20185_(),
                    fallingBlockEntity.m_20186_(),
                    fallingBlockEntity.m_20189_()
            );
        }

        // Checkpoint records are never removed here. Only their position and active entity id are
        // refreshed.
        for (CheckpointFallingBlockRecord record : limitedSnapshot(checkpointFallingBlockRecords.values(), 16)) {
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null) {
                continue;
            }

            // Falls back to the original entity id until a live entity has been seen. After that,
            // the id of the entity that was found is used.
            UUID activeEntityId = record.activeEntityId == null ? record.entityId : record.activeEntityId;
            Entity entity = level.m_8791_(activeEntityId);
            if (!(entity instanceof FallingBlockEntity fallingBlockEntity) || fallingBlockEntity.m_213877_()) {
                continue;
            }

            record.activeEntityId = fallingBlockEntity.m_20148_();
            record.updateLastKnownPosition(
                    fallingBlockEntity.m_20183_(),
                    fallingBlockEntity.m_20185_(),
                    fallingBlockEntity.m_20186_(),
                    fallingBlockEntity.m_20189_()
            );
        }
    }

    private void tickTrackedTemporalEntities(MinecraftServer server) {
        entityReturnRestorer.tickTrackedTemporalEntities(server);
    }

    private void tickTrackedPostCheckpointItems(MinecraftServer server) {
        itemReturnRestorer.tickPostCheckpointItems(server);
    }

    /**
     * Runs on game ticks divisible by 4, at most once per tick, and handles up to 16 records.
     * Records are never removed here.
     */
    private void tickCheckpointExplosiveEntities(MinecraftServer server) {
        if (server == null || checkpointExplosiveEntityRecords.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        if (now == lastCheckpointExplosiveTrackTick || now % 4L != 0L) {
            return;
        }
        lastCheckpointExplosiveTrackTick = now;

        for (CheckpointExplosiveEntityRecord record : limitedSnapshot(checkpointExplosiveEntityRecords.values(), 16)) {
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null) {
                continue;
            }

            Entity entity = level.m_8791_(record.entityId);
            if (!(entity instanceof PrimedTnt tnt) || tnt.m_213877_()) {
                continue;
            }

            record.updateLastKnownPosition(tnt.m_20185_(), tnt.m_20186_(), tnt.m_20189_());
        }
    }

    private void tickTrackedLivingEntities(MinecraftServer server) {
        entityReturnRestorer.tickTrackedLivingEntities(server);
    }

    private final FluidReturnCoordinator fluidReturnCoordinator = new FluidReturnCoordinator(this::isFluidOrWaterloggedRollback, this::sendBlockUpdateToNearbyPlayers);

    private int postExplosionRepairTicks;

    /**
     * -1 means nothing has been logged yet, so the first summary is never throttled.
     */
    private long lastPostExplosionRepairDebugLogTick = -1L;

    private long lastSimpleBlockRollbackDebugLogTick = -1L;
}

package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.BlockEntityContainerReturnRestorer;
import com.ixlenor.reloop.timeline.restore.BlockRollbackDebtManager;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.EntityReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ExperienceOrbReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ItemReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ReturnChunkTicketScope;
import com.ixlenor.reloop.timeline.restore.ReturnVerificationReport;
import com.ixlenor.reloop.timeline.rollback.BlockRollbackPlan;
import com.ixlenor.reloop.timeline.rollback.VanillaRollbackClassifier;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TimelineManager {

    // Post-checkpoint runtime debt that may need chunk tickets during a return.
    private final Deque<CheckpointExplosiveEntityRecord> pendingCheckpointExplosiveEntityRestores = new ArrayDeque<>();
    private final Map<UUID, TrackedFallingBlockRecord> trackedFallingBlockRecords = new HashMap<>();
    /**
     * Insertion order lets the ticket pass rotate inspected ids to the back.
     */
    private final Set<UUID> deferredFallingBlockCleanupDebt = new LinkedHashSet<>();
    private final Deque<CheckpointFallingBlockRecord> pendingCheckpointFallingBlockRestores = new ArrayDeque<>();
    /**
     * Iteration order is unspecified, so a capped pass may favor arbitrary entries.
     */
    private final Set<FireWatchKey> deferredPostCheckpointFireDebt = new HashSet<>();
    private final Set<UUID> deferredTransientExplosiveCleanupDebt = new HashSet<>();
    private final Map<UUID, TransientExplosiveOrigin> transientExplosiveOrigins = new HashMap<>();

    private final ItemReturnRestorer itemReturnRestorer = new ItemReturnRestorer();
    private final ReturnChunkTicketScope returnChunkTicketScope = new ReturnChunkTicketScope();
    private final BlockEntityContainerReturnRestorer blockEntityContainerReturnRestorer =
            new BlockEntityContainerReturnRestorer();
    private final BlockRollbackDebtManager blockRollbackDebtManager = new BlockRollbackDebtManager();
    private final ExperienceOrbReturnRestorer experienceOrbReturnRestorer = new ExperienceOrbReturnRestorer();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
            returnCleanupCoordinator,
            itemReturnRestorer::isTossed,
            itemReturnRestorer::isProtectedPlayerItemEntity);
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    /**
     * Earliest tick at which each dimension/position/reason may request a ticket again.
     */
    private final Map<ReturnDebtTicketKey, Long> nextReturnDebtTicketGameTime = new HashMap<>();

    // Simple block rollback records, drained under a per-tick budget.
    private final Deque<BlockImpactRecord> pendingSimpleBlockRollbackRecords = new ArrayDeque<>();
    private final List<ReturnFocusPoint> activeReturnFocusPoints = new ArrayList<>();
    /**
     * Decremented once per drain while positive.
     */
    private int returnCriticalRestoreTicksRemaining;
    private boolean blockRollbackLedgerStagingActive;
    private long lastBlockRollbackLedgerStageTick = -1L;
    private long lastBlockRollbackLedgerStageLogTick = -1L;
    private int stagedBlockRollbackRecordsTotal;
    private final List<PendingBlockRollbackVerification> pendingBlockRollbackVerifications = new ArrayList<>();
    private final Deque<PendingBlockRollbackVerification> pendingBlockRollbackVerificationOverflow = new ArrayDeque<>();
    private final Deque<BlockImpactRecord> pendingPostExplosionRepairRecords = new ArrayDeque<>();
    private int simpleBlockRollbackDeferredPasses;
    /**
     * -1 means no drain yet, so the first tick value always passes the once-per-tick check.
     */
    private long lastSimpleBlockRollbackDrainGameTime = -1L;

    /**
     * DEFERRED records are requeued, UNLOADED ones go to the debt manager, and CONFLICT is only
     * counted.
     */
    private enum SimpleBlockRollbackResult {
        RESTORED,
        SKIPPED,
        CONFLICT,
        DEFERRED,
        UNLOADED
    }

    /**
     * A null position becomes a fixed default and a negative time becomes 0.
     */
    private static final class TransientExplosiveOrigin {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final long gameTime;

        private TransientExplosiveOrigin(ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    private static final class ReturnFocusPoint {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private ReturnFocusPoint(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }
    }

    /**
     * Equality uses only dimension and position, so the set holds one entry per block.
     */
    private static final class FireWatchKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private FireWatchKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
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

    private void requestDropCleanupZoneChunkTickets(MinecraftServer server) {
        dropReturnCoordinator.requestChunkTickets(server, returnChunkTicketScope);
    }

    private void requestBlockRollbackVerificationChunkTickets(MinecraftServer server) {
        if (server == null) {
            return;
        }

        int requested = 0;
        for (PendingBlockRollbackVerification verification : pendingBlockRollbackVerifications) {
            if (requested >= 96) {
                break;
            }
            if (verification == null || verification.dimension == null || verification.pos == null) {
                continue;
            }
            returnChunkTicketScope.request(server, verification.dimension, verification.pos,
                    "block_rollback_verification", 180, 0);
            requested++;
        }

        for (PendingBlockRollbackVerification verification : pendingBlockRollbackVerificationOverflow) {
            // The overflow cap is cumulative with the first loop. If 96 primary verifications were
            // requested, overflow gets at most 64 more. If only 10 were, overflow may take up to
            // 150.
            if (requested >= 160) {
                break;
            }
            if (verification == null || verification.dimension == null || verification.pos == null) {
                continue;
            }
            returnChunkTicketScope.request(server, verification.dimension, verification.pos,
                    "block_rollback_verification_overflow", 180, 0);
            requested++;
        }
    }

    private void requestReturnDebtChunkTickets(MinecraftServer server,
                                               ReturnVerificationReport report) {
        if (server == null) {
            return;
        }
        if (report == null || !report.hasCriticalDebt()) {
            return;
        }
        // Debt that is purely checkpoint living-ledger entities, with no cleanup running, requests
        // no tickets at all.
        if (report.hasOnlyCriticalDebt("entities")
                && entityReturnRestorer.hasOnlyCheckpointLivingLedgerCriticalDebt()
                && !returnCleanupCoordinator.isActive()) {
            return;
        }

        boolean hasReturnDebt = returnCleanupCoordinator.isActive()
                || entityReturnRestorer.pendingCriticalReturnDebtCount() > 0
                || !pendingSimpleBlockRollbackRecords.isEmpty()
                || blockRollbackDebtManager.countPendingRecords() > 0
                || !pendingBlockRollbackVerifications.isEmpty()
                || !pendingBlockRollbackVerificationOverflow.isEmpty();
        if (!hasReturnDebt) {
            return;
        }

        requestReturnFocusChunkTickets(server);
        passiveBlockWatchCoordinator.requestReturnFlushChunkTickets(
                server, returnChunkTicketScope, 24);
        blockRollbackDebtManager.requestChunkTickets(server, returnChunkTicketScope);
        blockEntityContainerReturnRestorer.requestDeferredChunkTickets(server, returnChunkTicketScope);
        experienceOrbReturnRestorer.requestDeferredChunkTickets(
                server, returnChunkTicketScope, returnCleanupCoordinator);
        itemReturnRestorer.requestDeferredChunkTickets(server, returnChunkTicketScope);
        // Entity ledger tickets are allowed only while cleanup is active and the entity debt is
        // not solely the checkpoint living ledger.
        boolean allowEntityLedgerTickets = returnCleanupCoordinator.isActive()
                && !entityReturnRestorer.hasOnlyCheckpointLivingLedgerCriticalDebt();
        entityReturnRestorer.requestReturnDebtChunkTickets(
                server, returnChunkTicketScope, allowEntityLedgerTickets);
        requestBlockRollbackVerificationChunkTickets(server);
        requestTimelineDeferredChunkTickets(server);
    }

    private boolean requestReturnDebtTicketWithBackoff(MinecraftServer server,
                                                       ResourceKey<Level> dimension,
                                                       BlockPos pos,
                                                       String reason,
                                                       int lifetimeTicks,
                                                       int priority,
                                                       int backoffTicks) {
        if (server == null || dimension == null || pos == null || reason == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        // A suspect, quarantined or suppressed chunk returns before any backoff is stored, so it
        // is checked again on the very next call.
        if (isSuspectWorldChunk(server, dimension, pos)
                || blockRollbackDebtManager.isReLoopTaintedChunkQuarantined(
                        server, dimension, pos.m_123341_() >> 4, pos.m_123343_() >> 4)
                || returnChunkTicketScope.isChunkTicketSuppressed(server, dimension, pos)) {
            return false;
        }
        ReturnDebtTicketKey key = new ReturnDebtTicketKey(dimension, pos, reason);
        Long next = nextReturnDebtTicketGameTime.get(key);
        if (next != null && now < next.longValue()) {
            return false;
        }

        returnChunkTicketScope.request(server, dimension, pos, reason, lifetimeTicks, priority);
        // Backoff is at least 20 ticks and is keyed by dimension, position and reason. A request
        // at now=1000 with backoff 120 blocks the same key until 1120, while other reasons at the
        // same position stay independent.
        nextReturnDebtTicketGameTime.put(key, now + Math.max(20, backoffTicks));
        return true;
    }

    private void requestTimelineDeferredChunkTickets(MinecraftServer server) {
        if (server == null) {
            return;
        }

        int requested = 0;
        int inspected = 0;
        List<UUID> rotateFallingDebt = new ArrayList<>();
        Iterator<UUID> fallingIterator = deferredFallingBlockCleanupDebt.iterator();
        while (fallingIterator.hasNext() && inspected < 96 && requested < 64) {
            UUID id = fallingIterator.next();
            fallingIterator.remove();
            // Inspected debt is moved to the back of the set so later calls reach the rest.
            rotateFallingDebt.add(id);
            inspected++;
            TrackedFallingBlockRecord record = trackedFallingBlockRecords.get(id);
            if (record == null) {
                continue;
            }
            if (returnCleanupCoordinator.isActive()
                    && !returnCleanupCoordinator.canCleanupRecord(record.createdGameTime)) {
                continue;
            }
            if (requestReturnDebtTicketWithBackoff(server, record.dimension, record.lastBlockPos,
                    "falling_block_cleanup_debt", 80, 1, 120)) {
                requested++;
            }
        }
        // Re-added only after iteration, because adding during the iterator loop would throw
        // ConcurrentModificationException. Ids whose record is missing or not yet cleanable are
        // kept too, so they are retried on later calls.
        deferredFallingBlockCleanupDebt.addAll(rotateFallingDebt);

        for (CheckpointFallingBlockRecord record : pendingCheckpointFallingBlockRestores) {
            // inspected is shared with the falling-block loop and counts null entries too. If that
            // loop already inspected 96 entries, this loop and every later one stop at once. The
            // rising caps (96, 128, 160, 192) bound the running total of requests, not each queue
            // alone.
            if (inspected++ >= 96 || requested >= 96) {
                break;
            }
            if (record == null) {
                continue;
            }
            if (requestReturnDebtTicketWithBackoff(server, record.dimension,
                    BlockPos.m_274561_(record.x, record.y, record.z),
                    "checkpoint_falling_block_restore", 100, 0, 120)) {
                requested++;
            }
        }

        for (UUID id : deferredTransientExplosiveCleanupDebt) {
            if (inspected++ >= 96 || requested >= 128) {
                break;
            }
            TransientExplosiveOrigin origin = transientExplosiveOrigins.get(id);
            if (origin == null) {
                continue;
            }
            if (requestReturnDebtTicketWithBackoff(server, origin.dimension, origin.pos,
                    "post_checkpoint_explosive_cleanup", 80, 1, 120)) {
                requested++;
            }
        }

        for (CheckpointExplosiveEntityRecord record : pendingCheckpointExplosiveEntityRestores) {
            if (inspected++ >= 96 || requested >= 160) {
                break;
            }
            if (record == null) {
                continue;
            }
            if (requestReturnDebtTicketWithBackoff(server, record.dimension,
                    BlockPos.m_274561_(record.x, record.y, record.z),
                    "checkpoint_explosive_restore", 100, 0, 120)) {
                requested++;
            }
        }

        for (FireWatchKey key : deferredPostCheckpointFireDebt) {
            if (inspected++ >= 96 || requested >= 192) {
                break;
            }
            if (key == null) {
                continue;
            }
            if (requestReturnDebtTicketWithBackoff(server, key.dimension, key.pos,
                    "post_checkpoint_fire_cleanup", 60, 1, 120)) {
                requested++;
            }
        }
    }

    /**
     * A quarter of the fog duration, clamped to 1..60. 200 gives 50, 400 gives 60, and 0 or 3 give
     * 1.
     */
    private int computeReturnCriticalRestoreTicks() {
        int fogTicks = Math.max(0, ReLoopConfig.returnFogDurationTicks());
        if (fogTicks <= 0) {
            return 1;
        }
        return Math.max(1, Math.min(60, fogTicks / 4));
    }

    /**
     * Window is the larger of the configured delay (at least 20) and the active checkpoint's age,
     * plus 1200. For example, a delay of 100 with a checkpoint 5000 ticks old gives 6200. With no
     * server or no checkpoint it is the delay + 1200.
     */
    private long getCheckpointMemoryWindowTicks(MinecraftServer server) {
        long configuredWindow = Math.max(20L, ReLoopConfig.checkpointSafeDelayTicks());
        if (server == null) {
            return configuredWindow + 1200L;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || !worldData.hasActiveCheckpoint()) {
            return configuredWindow + 1200L;
        }

        long now = server.m_129783_().m_46467_();
        long activeCheckpointAge = Math.max(0L, now - worldData.getCheckpointTick());
        return Math.max(configuredWindow, activeCheckpointAge) + 1200L;
    }

    /**
     * With no server nothing is treated as expired. A negative creation time counts as 0.
     */
    private boolean isPostCheckpointRuntimeRecordExpired(MinecraftServer server, long createdGameTime) {
        if (server == null) {
            return false;
        }
        long now = server.m_129783_().m_46467_();
        return now - Math.max(0L, createdGameTime) > getCheckpointMemoryWindowTicks(server);
    }

    /**
     * Lower value means closer to a focus point. Within 96 blocks (9216 squared) gives 0, within
     * 192 (36864) gives 1, and anything else, including no focus points, gives 2.
     */
    private int getReturnVisibilityPriority(BlockImpactRecord record) {
        if (record == null || activeReturnFocusPoints.isEmpty()) {
            return 2;
        }

        long nearestDistanceSqr = getNearestReturnFocusDistanceSqr(record);
        if (nearestDistanceSqr <= 96L * 96L) {
            return 0;
        }
        if (nearestDistanceSqr <= 192L * 192L) {
            return 1;
        }
        return 2;
    }

    /**
     * Coordinates are widened to long before squaring so large differences cannot overflow int.
     * Focus points in other dimensions are ignored. Long.MAX_VALUE means no focus point matched.
     */
    private long getNearestReturnFocusDistanceSqr(BlockImpactRecord record) {
        if (record == null || record.getPos() == null || activeReturnFocusPoints.isEmpty()) {
            return Long.MAX_VALUE;
        }

        long best = Long.MAX_VALUE;
        BlockPos pos = record.getPos();
        for (ReturnFocusPoint focus : activeReturnFocusPoints) {
            if (focus == null || !record.getDimension().equals(focus.dimension)) {
                continue;
            }
            long dx = (long) pos.m_123341_() - (long) focus.pos.m_123341_();
            long dy = (long) pos.m_123342_() - (long) focus.pos.m_123342_();
            long dz = (long) pos.m_123343_() - (long) focus.pos.m_123343_();
            long distanceSqr = dx * dx + dy * dy + dz * dz;
            if (distanceSqr < best) {
                best = distanceSqr;
            }
        }
        return best;
    }

    /**
     * Focus, critical ticks and staging state are reset, and tickets are released, only when every
     * rollback queue, hot chunk and critical verification debt is empty.
     */
    private void clearReturnFocusIfNoRollbackWork() {
        if (blockRollbackLedgerStagingActive
                || !pendingSimpleBlockRollbackRecords.isEmpty()
                || blockRollbackDebtManager.hasPendingDebt()
                || !pendingPostExplosionRepairRecords.isEmpty()
                || blockRollbackDebtManager.hasHotChunks()
                || hasCriticalReturnVerificationDebt()) {
            return;
        }
        activeReturnFocusPoints.clear();
        returnCriticalRestoreTicksRemaining = 0;
        blockRollbackLedgerStagingActive = false;
        lastBlockRollbackLedgerStageTick = -1L;
        lastBlockRollbackLedgerStageLogTick = -1L;
        stagedBlockRollbackRecordsTotal = 0;
        returnChunkTicketScope.releaseAll(getServerForReturnCleanup());
    }

    /**
     * Any RuntimeException while looking up the server yields null instead of propagating.
     */
    private MinecraftServer getServerForReturnCleanup() {
        try {
            return ServerLifecycleHooks.getCurrentServer();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private int getBlockRollbackPhase(BlockImpactRecord record) {
        if (record == null) {
            return 1000;
        }
        BlockRollbackPlan plan = VanillaRollbackClassifier.classify(record);
        return plan.phaseOrder();
    }

    private boolean isPlacementStateUpgrade(BlockState before, BlockState after) {
        return VanillaRollbackClassifier.isPlacementStateUpgrade(before, after);
    }

    private boolean isFoundationRollbackState(BlockState state) {
        return VanillaRollbackClassifier.hasFoundationBehavior(state);
    }

    private void tickPendingSimpleBlockRollback(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // Staging runs before the empty check, so emptiness is judged only after staging has had
        // its turn in this call.
        tickBlockRollbackLedgerStaging(server);

        if (pendingSimpleBlockRollbackRecords.isEmpty()) {
            clearReturnFocusIfNoRollbackWork();
            return;
        }

        long now = server.m_129783_().m_46467_();
        // Drains at most once per tick value, so repeated calls within the same tick do nothing.
        // The timestamp is not updated when the queue was empty.
        if (now == lastSimpleBlockRollbackDrainGameTime) {
            return;
        }
        lastSimpleBlockRollbackDrainGameTime = now;

        // While critical restore ticks remain, a larger time budget is allowed per drain.
        int configuredBudget = Math.max(1, ReLoopConfig.rollbackBudgetPerTick());
        int baseBudget = Math.min(configuredBudget, 32);
        int recordBudget = baseBudget;
        long timeBudgetNanos = 2_500_000L;
        if (returnCriticalRestoreTicksRemaining > 0) {
            returnCriticalRestoreTicksRemaining--;
            recordBudget = Math.max(baseBudget, Math.min(configuredBudget, 32));
            timeBudgetNanos = 4_500_000L;
        }

        drainPendingSimpleBlockRollback(server, recordBudget, timeBudgetNanos);
        tickBlockRollbackLedgerStaging(server);
        clearReturnFocusIfNoRollbackWork();
    }

    private void tickPendingBlockStateChecks(MinecraftServer server) {
        passiveBlockWatchCoordinator.tickServer(server);
    }

    private void tickPlayerLocalBlockStateWatch(ServerPlayer player, ReLoopWorldData worldData) {
        passiveBlockWatchCoordinator.tickPlayer(player, worldData);
    }

    private void drainPendingSimpleBlockRollback(MinecraftServer server, int budget, long maxNanos) {
        if (server == null || budget <= 0 || maxNanos <= 0L || pendingSimpleBlockRollbackRecords.isEmpty()) {
            return;
        }

        long drainStartedAt = System.nanoTime();
        int restored = 0;
        int skipped = 0;
        int conflicts = 0;
        int deferred = 0;
        int unloaded = 0;
        Deque<BlockImpactRecord> deferredRecords = new ArrayDeque<>();
        int processedRecords = 0;
        // The count is fixed at the start. Deferred records are appended only after the loop, so
        // no record is handled twice in one drain.
        int toProcess = Math.min(budget, pendingSimpleBlockRollbackRecords.size());

        while (toProcess > 0 && !pendingSimpleBlockRollbackRecords.isEmpty()) {
            // The time check runs before each record. Once the first record is done, any record
            // may be the last if the elapsed nanoseconds reach maxNanos.
            if (processedRecords > 0 && System.nanoTime() - drainStartedAt >= maxNanos) {
                // At least one record is processed even if it alone exceeds the time budget.
                break;
            }

            toProcess--;
            processedRecords++;
            BlockImpactRecord record = pendingSimpleBlockRollbackRecords.removeFirst();
            // The plan is classified before the restore. A post-verify is scheduled for both
            // RESTORED and SKIPPED results, since a skipped block can still need checking.
            BlockRollbackPlan plan = VanillaRollbackClassifier.classify(record);
            SimpleBlockRollbackResult result = restoreSimpleBlockImpactRecord(server, record);
            if ((result == SimpleBlockRollbackResult.RESTORED
                    || result == SimpleBlockRollbackResult.SKIPPED)
                    && plan.needsPostVerify()) {
                scheduleBlockRollbackVerification(server, record, plan, 1, 1);
            }
            switch (result) {
                case RESTORED -> restored++;
                case SKIPPED -> skipped++;
                case CONFLICT -> conflicts++;
                case DEFERRED -> {
                    deferred++;
                    deferredRecords.addLast(record);
                }
                case UNLOADED -> {
                    unloaded++;
                    rememberUnloadedBlockRollbackRecord(server, record);
                }
            }
        }

        // The deferred-pass counter is shared by the whole queue and is only reset after the fifth
        // pass that sees deferrals. Passes 1 to 4 put deferred records back at the tail. On pass 5
        // they are dropped from the queue, each loaded position is marked unstable, and the
        // counter returns to 0.
        if (!deferredRecords.isEmpty()) {
            simpleBlockRollbackDeferredPasses++;
            if (simpleBlockRollbackDeferredPasses <= 4) {
                pendingSimpleBlockRollbackRecords.addAll(deferredRecords);
            } else {
                while (!deferredRecords.isEmpty()) {
                    BlockImpactRecord deferredRecord = deferredRecords.removeFirst();
                    if (deferredRecord == null || deferredRecord.getDimension() == null || deferredRecord.getPos() == null) {
                        continue;
                    }
                    ServerLevel level = server.m_129880_(deferredRecord.getDimension());
                    if (level != null) {
                        checkpointDirector.markRollbackTechnicalInstability(level, deferredRecord.getPos(), 24, 45, 360L,
                                "loaded_block_rollback_deferred_support_or_modded_state");
                    }
                }
                simpleBlockRollbackDeferredPasses = 0;
            }
        }

        if ((restored > 0 || skipped > 0 || conflicts > 0 || deferred > 0 || unloaded > 0)
                && shouldLogSimpleRollbackDrainSummary(server)) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Simple block rollback drain: restored={}, skipped={}, conflicts={}, deferred={}, unloaded={}, remaining={}, unloadedDebt={}, budgetUsed={}",
                    restored, skipped, conflicts, deferred, unloaded, pendingSimpleBlockRollbackRecords.size(),
                    countPendingUnloadedBlockRollbackRecords(), restored + skipped + conflicts + deferred + unloaded);
        }
        // Flushed after every drain, even one that processed nothing that was logged.
        blockRollbackDebtManager.flushIfDirty(server, false);
    }

    private void rememberUnloadedBlockRollbackRecord(MinecraftServer server, BlockImpactRecord record) {
        if (server == null || record == null) {
            return;
        }
        blockRollbackDebtManager.remember(server, record);
    }

    private int countPendingUnloadedBlockRollbackRecords() {
        return blockRollbackDebtManager.countPendingRecords();
    }

}

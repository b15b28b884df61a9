package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.BlockEntityContainerReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ContainerReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.EntityReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ExperienceOrbReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ItemReturnRestorer;
import com.ixlenor.reloop.timeline.restore.PlayerReturnVerifier;
import com.ixlenor.reloop.timeline.restore.ReturnVerificationReport;
import com.ixlenor.reloop.timeline.world.GeneratedWorldAreaTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;

/**
 * Holds the server-side runtime tracking used to return connected players and the world to the
 * active checkpoint. It also holds the deferred cleanup debt that outlives a single return.
 */
public final class TimelineManager {

    private long lastCheckpointExplosiveTrackTick = -1L;

    private final Map<UUID, TrackedFallingBlockRecord> trackedFallingBlockRecords = new HashMap<>();
    private final Set<UUID> deferredFallingBlockCleanupDebt = new LinkedHashSet<>();
    private long lastFallingBlockTrackTick = -1L;

    private final Deque<CheckpointFallingBlockRecord> pendingCheckpointFallingBlockRestores = new ArrayDeque<>();
    private final Set<UUID> deferredCheckpointFallingBlockRestoreDebt = new HashSet<>();

    private final Set<FireWatchKey> postCheckpointFireBlocks = new HashSet<>();
    private final Set<FireWatchKey> deferredPostCheckpointFireDebt = new HashSet<>();
    private boolean postCheckpointFireCleanupActive;

    private final Set<UUID> transientExplosiveEntityIds = new HashSet<>();
    private final Set<UUID> deferredTransientExplosiveCleanupDebt = new HashSet<>();
    private final Map<UUID, TransientExplosiveOrigin> transientExplosiveOrigins = new HashMap<>();

    private final GeneratedWorldAreaTracker generatedWorldAreaTracker = new GeneratedWorldAreaTracker();
    private final ItemReturnRestorer itemReturnRestorer = new ItemReturnRestorer();
    private final BlockEntityContainerReturnRestorer blockEntityContainerReturnRestorer =
            new BlockEntityContainerReturnRestorer();
    private final ExperienceOrbReturnRestorer experienceOrbReturnRestorer = new ExperienceOrbReturnRestorer();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();

    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
            returnCleanupCoordinator,
            itemReturnRestorer::isTossed,
            itemReturnRestorer::isProtectedPlayerItemEntity
    );

    private final BossFightDirector bossFightDirector = new BossFightDirector();

    private final ContainerReturnCoordinator containerReturnCoordinator = new ContainerReturnCoordinator(
            checkpointDirector,
            blockEntityContainerReturnRestorer,
            returnCleanupCoordinator,
            this::captureBlockEntityTag,
            this::areBlockEntityTagsEqual,
            this::addWorldBlockImpactRecord,
            160L
    );

    private final Map<UUID, PendingSleepCheckpoint> pendingSleepCheckpoints = new HashMap<>();

    private final Deque<PendingCheckpointEntityCapture> pendingCheckpointEntityCaptures = new ArrayDeque<>();

    private final Map<UUID, RecentLootrContainerInteraction> recentLootrContainerInteractions = new HashMap<>();

    private final Map<ReturnDebtTicketKey, Long> nextReturnDebtTicketGameTime = new HashMap<>();

    private final Map<EntityMutationStormChunkKey, Long> entityMutationStormChunks = new HashMap<>();

    private final Map<EntityMutationStormChunkKey, Integer> entityMutationStormFallingBlockCounts = new HashMap<>();

    private final Map<WorldMutationStormChunkKey, WorldMutationStormRecord> worldMutationStormChunks = new HashMap<>();
    private final LinkedHashMap<WorldBlockStateKey, BlockImpactRecord> stagedWorldMutationStormBlockLedgerRecords =
            new LinkedHashMap<>();

    private final Map<WorldMutationStormChunkKey, HotChunkMutationRecord> hotChunkMutationRecords = new HashMap<>();

    private final Map<UniversalBlockMutationKey, UniversalBlockMutationRecord> pendingUniversalBlockMutations =
            new LinkedHashMap<>();

    private long lastWorldMutationStormLedgerFlushLogTick = -1L;
    private long lastPostReturnCriticalDebtGameTime = -1L;
    private long lastHotChunkDebugLogTick = -1L;
    private long lastWorldMutationStormOverflowMarkTick = -1L;
    private long lastSimpleBlockImpactIntakePressureMarkTick = -1L;
    private long lastSimpleBlockImpactIntakeDebugLogTick = -1L;

    private long currentReLoopTickStartNanos = -1L;
    private long lastReLoopBudgetLogGameTime = -1L;

    private final Map<String, ReLoopSectionProfile> reLoopSectionProfiles = new HashMap<>();

    private final Set<UUID> pendingWarmupPlayerInitialization = new HashSet<>();

    private final Deque<BlockImpactRecord> pendingSimpleBlockRollbackRecords = new ArrayDeque<>();
    private boolean blockRollbackLedgerStagingActive;

    private final List<PendingBlockRollbackVerification> pendingBlockRollbackVerifications = new ArrayList<>();
    private final Deque<PendingBlockRollbackVerification> pendingBlockRollbackVerificationOverflow = new ArrayDeque<>();

    private int postExplosionRepairTicks;

    /**
     * Returns true only when all required players were restored or queued and the post-return
     * steps ran.
     */
    private boolean restoreConnectedPlayersFromCheckpoint(ServerPlayer triggerPlayer) {
        // Restore is refused, with a recorded reason, when the return system is disabled or the
        // checkpoint is not yet usable.
        ReLoopWorldData worldData = ReLoopWorldData.get(triggerPlayer.m_20194_());
        if (!ReLoopConfig.enableReturnSystem()) {
            worldData.markRestoreFailure("restore_disabled");
            return false;
        }
        if (!worldData.isCheckpointUsableForReturn()) {
            worldData.markRestoreFailure("checkpoint_not_ready");
            return false;
        }
        List<ServerPlayer> connectedPlayers = triggerPlayer.m_20194_().m_6846_().m_11314_();
        List<ServerPlayer> requiredPlayers = new ArrayList<>();
        List<ServerPlayer> restoredPlayers = new ArrayList<>();
        // This check fails without recording a restore failure reason, unlike the two checks
        // above.
        if (!canRestoreConnectedPlayersFromCheckpoint(triggerPlayer, worldData)) {
            return false;
        }
        for (ServerPlayer connectedPlayer : connectedPlayers) {
            if (!requiresReturnRestore(connectedPlayer, worldData)) {
                continue;
            }
            requiredPlayers.add(connectedPlayer);
        }
        // Gains are calculated before any flush, cleanup or restore call in this method runs.
        Map<UUID, Integer> monochromeGains = calculateMonochromeExposureGains(triggerPlayer, requiredPlayers, worldData);
        containerReturnCoordinator.flushForReturn(triggerPlayer.m_20194_(), returnCleanupCoordinator);
        flushBlockStateTrackingBeforeReturn(triggerPlayer.m_20194_());
        markOfflinePlayersPendingReturnRestore(triggerPlayer.m_20194_(), worldData);
        // Cleanup begins before the restoring flag is set. Later steps and the success cleanup
        // only tick coordinator work while it is active.
        returnCleanupCoordinator.beginReturnCleanup(triggerPlayer.m_20194_());
        activatePendingPostExplosionRepair(triggerPlayer.m_20194_());
        // The restoring flag is set only inside the try, and the finally clears it on every exit,
        // including the early false return when a player snapshot fails.
        worldData.setRestoring(true);
        boolean restoredAll = false;
        try {
            restoreTimelineStateForReturn(triggerPlayer.m_20194_(), worldData);
            cleanupTossedItemsForReturn(triggerPlayer.m_20194_());
            cleanupTransientExplosiveEntitiesForReturn(triggerPlayer.m_20194_());
            cleanupTemporalEntitiesForReturn(triggerPlayer.m_20194_());
            cleanupPostCheckpointDecorationEntitiesForReturn(triggerPlayer.m_20194_());
            cleanupPostCheckpointLivingEntitiesForReturn(triggerPlayer.m_20194_());
            cleanupPostCheckpointItemsForReturn(triggerPlayer.m_20194_());
            generatedWorldAreaTracker.cleanupForReturn(triggerPlayer.m_20194_());
            cleanupFallingBlocksForReturn(triggerPlayer.m_20194_());
            restoreCheckpointFallingBlocksForReturn(triggerPlayer.m_20194_());
            cleanupPostCheckpointFireForReturn(triggerPlayer.m_20194_());
            experienceOrbReturnRestorer.cleanupForReturn(triggerPlayer.m_20194_(), returnCleanupCoordinator);
            cleanupBlockDropItemsForReturn(triggerPlayer.m_20194_());
            // This second flush runs after all the entity, fire, orb and drop cleanup steps above,
            // so the container restore below follows it.
            containerReturnCoordinator.flushForReturn(triggerPlayer.m_20194_(), returnCleanupCoordinator);
            // Containers are restored both before and after the simple block rollback starts.
            restoreBlockEntityContainersForReturn(triggerPlayer.m_20194_());
            startSimpleBlockRollbackForReturn(triggerPlayer.m_20194_(), worldData);
            restoreBlockEntityContainersForReturn(triggerPlayer.m_20194_());
            bossFightDirector.restoreForReturn(triggerPlayer.m_20194_());
            restoreCheckpointExplosiveEntitiesForReturn(triggerPlayer.m_20194_());
            restoreCheckpointTemporalEntitiesForReturn(triggerPlayer.m_20194_());
            restoreCheckpointDecorationEntitiesForReturn(triggerPlayer.m_20194_());
            restoreCheckpointLivingEntitiesForReturn(triggerPlayer.m_20194_());
            for (ServerPlayer requiredPlayer : requiredPlayers) {
                int monochromeGain = monochromeGains.getOrDefault(requiredPlayer.m_20148_(), 0).intValue();
                // Players still on the respawn screen are restored once the client respawns.
                if (isWaitingForClientRespawn(requiredPlayer)) {
                    queueRespawnRestore(requiredPlayer, monochromeGain);
                    continue;
                }
                ServerPlayer restoredPlayer = restorePlayerSnapshotOnly(requiredPlayer, worldData);
                // A failed snapshot returns false after every world cleanup and restore step above
                // has already run. Players restored earlier in this loop then get none of the
                // post-return steps, loop count or success marking below.
                if (restoredPlayer == null) {
                    worldData.markRestoreFailure("snapshot_restore_failed");
                    return false;
                }
                restoredPlayers.add(restoredPlayer);
            }
            restoredAll = true;
        } finally {
            worldData.setRestoring(false);
        }
        // Post-return steps and the success marking run only when every required player was either
        // restored or queued for respawn.
        if (restoredAll) {
            for (ServerPlayer restoredPlayer : restoredPlayers) {
                // Inventory and external state are restored before and again after picked items
                // are restored. Each player therefore gets this pass twice.
                restorePlayerInventoryAndExternalStateFromSnapshot(restoredPlayer, worldData);
            }
            restorePickedItemsForReturn(triggerPlayer.m_20194_(), worldData);
            for (ServerPlayer restoredPlayer : restoredPlayers) {
                restorePlayerInventoryAndExternalStateFromSnapshot(restoredPlayer, worldData);
                PlayerLoopData requiredData = worldData.getOrCreatePlayer(restoredPlayer.m_20148_());
                requiredData.incrementLoopCount();
                requiredData.markReturnAt(restoredPlayer.m_20194_().m_129783_().m_46467_());
                applyLoopProgression(restoredPlayer, requiredData);
                applyMonochromeExposure(restoredPlayer, requiredData,
                        monochromeGains.getOrDefault(restoredPlayer.m_20148_(), 0).intValue());
                // The effects and awakening read requiredData before the death-pressure and
                // checkpoint counters are reset at the end of this loop.
                processReturnAwakening(restoredPlayer, requiredData);
                applyPostReturnSafetyCleanup(restoredPlayer);
                restorePlayerPhysicalStateFromSnapshot(restoredPlayer, worldData);
                // Interaction sync is forced after the physical state is restored.
                forcePostReturnInteractionSync(restoredPlayer);
                applyPostReturnVanillaEffects(restoredPlayer);
                triggerReturnFogEffect(restoredPlayer, requiredData);
                triggerDeathPressureEffect(restoredPlayer, requiredData);
                // Verification is scheduled before the return-handled and reset markers are set on
                // the player data.
                PlayerReturnVerifier.schedule(restoredPlayer);
                requiredData.markDeathPressureReturnHandled();
                requiredData.resetCheckpointAdvancementCount();
                requiredData.resetCheckpointImpact();
            }
            worldData.markRestoreSuccess();
            clearFailedLoopRuntimeMemoryAfterSuccessfulReturn(triggerPlayer.m_20194_(), worldData);
            worldData.m_77762_();
        }
        return restoredAll;
    }

    /**
     * Returns false for null world data. Otherwise any ledger record, staging, queued, unloaded or
     * verification work counts as pending.
     */
    private boolean hasPendingBlockRollbackWork(ReLoopWorldData worldData) {
        return worldData != null
                && (worldData.hasBlockImpactLedgerRecords()
                || blockRollbackLedgerStagingActive
                || !pendingSimpleBlockRollbackRecords.isEmpty()
                || countPendingUnloadedBlockRollbackRecords() > 0
                || !pendingBlockRollbackVerifications.isEmpty()
                || !pendingBlockRollbackVerificationOverflow.isEmpty());
    }

    private void restoreTimelineStateForReturn(MinecraftServer server, ReLoopWorldData worldData) {
        if (server == null || worldData == null) {
            return;
        }
        worldData.restoreTimelineState(server);
        scheduleTimelineStateVerification(server);
    }

    /**
     * Each pass re-applies the timeline state at most once per game tick. A return therefore keeps
     * re-applying it for at least 40 ticks while a checkpoint stays active.
     */
    private static final int TIMELINE_STATE_VERIFY_PASS_COUNT = 40;

    private int pendingTimelineStateVerifyPasses;
    private long nextTimelineStateVerifyGameTime = -1L;

    private void scheduleTimelineStateVerification(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // Math.max means a new schedule never shortens passes that are already pending. The first
        // pass runs one tick later.
        pendingTimelineStateVerifyPasses = Math.max(pendingTimelineStateVerifyPasses, TIMELINE_STATE_VERIFY_PASS_COUNT);
        nextTimelineStateVerifyGameTime = now + 1L;
    }

    // Re-applies the checkpoint timeline state once per tick for the scheduled number of passes.
    private void tickTimelineStateVerification(MinecraftServer server) {
        if (server == null || pendingTimelineStateVerifyPasses <= 0) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // A stored time of -1 means the next pass is not held back by game time.
        if (nextTimelineStateVerifyGameTime >= 0L && now < nextTimelineStateVerifyGameTime) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // Losing the active checkpoint cancels every remaining pass rather than pausing them.
        if (!worldData.hasActiveCheckpoint()) {

            pendingTimelineStateVerifyPasses = 0;
            nextTimelineStateVerifyGameTime = -1L;
            return;
        }

        worldData.restoreTimelineState(server);
        pendingTimelineStateVerifyPasses--;
        if (pendingTimelineStateVerifyPasses <= 0) {
            nextTimelineStateVerifyGameTime = -1L;
        } else {
            // Game time is read again after the restore call instead of reusing now.
            nextTimelineStateVerifyGameTime = server.m_129783_().m_46467_() + 1L;
        }
    }

    /**
     * After a successful return, this drains return work once more while the cleanup coordinator
     * is active. It then clears per-loop runtime state, except collections still backing
     * unresolved deferred debt.
     */
    private void clearFailedLoopRuntimeMemoryAfterSuccessfulReturn(MinecraftServer server, ReLoopWorldData worldData) {
        if (server != null) {
            buildReturnVerificationReport().maybeLog(server, "before_success_cleanup");
        }

        // Item, container and orb work is ticked only while the cleanup coordinator reports
        // active. Deferred container and orb debt is ticked regardless.
        if (server != null && returnCleanupCoordinator.isActive()) {
            itemReturnRestorer.tickReturnItemWork(server, returnCleanupCoordinator);
        }
        if (server != null && returnCleanupCoordinator.isActive()) {
            blockEntityContainerReturnRestorer.tickReturnWork(server, returnCleanupCoordinator);
        }
        if (server != null) {
            blockEntityContainerReturnRestorer.tickDeferredReturnWork(server);
        }
        dropReturnCoordinator.beginPostReturnCleanup();
        if (server != null && returnCleanupCoordinator.isActive()) {
            experienceOrbReturnRestorer.tickReturnOrbWork(server, returnCleanupCoordinator);
        }
        if (server != null) {
            experienceOrbReturnRestorer.tickDeferredReturnOrbDebt(server);
        }
        if (server != null && returnCleanupCoordinator.isActive()) {
            runWithEntityRollbackMutationGuard(() ->
                    entityReturnRestorer.tickPostReturnLivingEntityVerification(
                            server,
                            returnCleanupCoordinator
                    ));
        }

        entityReturnRestorer.clearRuntime();

        // Falling-block records are kept while deferred cleanup debt remains, since that debt
        // still refers to them.
        if (deferredFallingBlockCleanupDebt.isEmpty()) {
            trackedFallingBlockRecords.clear();
        }
        if (pendingCheckpointFallingBlockRestores.isEmpty()
                && deferredCheckpointFallingBlockRestoreDebt.isEmpty()) {
            pendingCheckpointFallingBlockRestores.clear();
        }
        lastFallingBlockTrackTick = -1L;

        clearFireCombustionWatchRuntime();
        // Fire cleanup is switched off only when no tracked fire block and no deferred fire debt
        // remain.
        if (postCheckpointFireBlocks.isEmpty() && deferredPostCheckpointFireDebt.isEmpty()) {
            postCheckpointFireCleanupActive = false;
        }

        // Ids and origins are kept while deferred explosive debt remains, because
        // tickDeferredTransientExplosiveCleanupDebt looks up origins by id.
        if (deferredTransientExplosiveCleanupDebt.isEmpty()) {
            transientExplosiveEntityIds.clear();
            transientExplosiveOrigins.clear();
        }

        lastCheckpointExplosiveTrackTick = -1L;
        dropReturnCoordinator.clearRuntimeIfResolved();
        postExplosionRepairTicks = 0;
        postExplosionRepairDeferredPasses = 0;
        pendingPostExplosionRepairRecords.clear();
        pendingPostExplosionRepairRecordKeys.clear();
        passiveBlockWatchCoordinator.clearLiveAdvisoryStateAfterReturn();

        generatedWorldAreaTracker.clear();
        pendingSleepCheckpoints.clear();
        pendingCheckpointEntityCaptures.clear();
        recentLootrContainerInteractions.clear();
        nextReturnDebtTicketGameTime.clear();
        entityMutationStormChunks.clear();
        entityMutationStormFallingBlockCounts.clear();
        worldMutationStormChunks.clear();
        stagedWorldMutationStormBlockLedgerRecords.clear();
        hotChunkMutationRecords.clear();
        pendingUniversalBlockMutations.clear();
        lastWorldMutationStormLedgerFlushLogTick = -1L;
        lastPostReturnCriticalDebtGameTime = -1L;
        lastHotChunkDebugLogTick = -1L;
        lastWorldMutationStormOverflowMarkTick = -1L;
        lastSimpleBlockImpactIntakePressureMarkTick = -1L;
        lastSimpleBlockImpactIntakeDebugLogTick = -1L;
        currentReLoopTickStartNanos = -1L;
        lastReLoopBudgetLogGameTime = -1L;
        reLoopSectionProfiles.clear();
        pendingWarmupPlayerInitialization.clear();
        worldEntryWarmupUntilGameTime = -1L;
        lastWorldEntryWarmupLogGameTime = -1L;
        playerChunkVisits.clear();
        // Chunk visit and audit state is cleared here so the next loop starts from empty tracking.
        suspectWorldChunks.clear();
        lastGlobalMaintenanceWallNanoTime = -1L;
        pendingChunkLoadAudits.clear();
        pendingChunkLoadAuditKeys.clear();
        lastChunkLoadAuditLogGameTime = -1L;
        // Containers are flushed once more before their runtime is cleared, and are cleared only
        // if resolved.
        containerReturnCoordinator.flushForReturn(server, returnCleanupCoordinator);
        containerReturnCoordinator.clearRuntimeIfResolved();
        lastSimpleBlockRollbackDrainGameTime = -1L;
        lastSimpleBlockRollbackDebugLogTick = -1L;
        lastBlockRollbackDetailLogTick = -1L;
        blockRollbackDetailLogBudget = 0;
        suppressedBlockRollbackDetailLogs = 0;
        lastPostExplosionRepairDebugLogTick = -1L;

        if (worldData != null) {
            // With rollback work still pending, the ledger is kept and staging stays on if it has
            // records. The ledger is cleared only once no rollback work of any kind remains.
            if (hasPendingBlockRollbackWork(worldData)) {
                blockRollbackLedgerStagingActive = worldData.hasBlockImpactLedgerRecords()
                        || blockRollbackLedgerStagingActive;
                worldData.m_77762_();
            } else {
                worldData.clearBlockImpactLedger();
                worldData.m_77762_();
            }
        }

        if (server != null) {
            ReturnVerificationReport report = buildReturnVerificationReport();
            report.maybeLog(server, "after_success_cleanup");
            // Critical debt left after cleanup puts the checkpoint back into waiting, with the
            // report's block reason.
            if (report.hasCriticalDebt() && worldData != null) {
                worldData.markCheckpointWaiting(report.checkpointBlockReason());
            }
        }
    }

    private void cleanupTossedItemsForReturn(MinecraftServer server) {
        itemReturnRestorer.cleanupTossedItemsForReturn(server, returnCleanupCoordinator);
    }

    private void cleanupTransientExplosiveEntitiesForReturn(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // The same removed set is shared by the tracked-id loop and the cleanup-zone sweep below.
        Set<UUID> removed = new HashSet<>();
        Iterator<UUID> trackedIterator = transientExplosiveEntityIds.iterator();
        while (trackedIterator.hasNext()) {
            UUID id = trackedIterator.next();
            TransientExplosiveOrigin origin = transientExplosiveOrigins.get(id);
            // An id with no recorded origin has no position to search, so it is dropped without
            // touching the world.
            if (origin == null) {
                trackedIterator.remove();
                continue;
            }

            // Origins in unloaded chunks are handled later as deferred debt.
            ServerLevel level = server.m_129880_(origin.dimension);
            if (level == null || !level.m_46805_(origin.pos)) {
                // The origin stays in transientExplosiveOrigins, because the deferred tick looks
                // the position up again once the chunk loads.
                deferredTransientExplosiveCleanupDebt.add(id);
                trackedIterator.remove();
                continue;
            }

            Entity entity = level.m_8791_(id);
            // A tracked TNT entity that is still present and not removed is discarded directly by
            // id.
            if (entity instanceof PrimedTnt primedTnt && !primedTnt.m_213877_()) {
                primedTnt.m_146870_();
                removed.add(id);
            } else {
                // If the tracked entity is gone or already removed, any primed TNT near the origin
                // is discarded instead.
                discardPrimedTntNear(level, origin.pos, removed);
            }

            transientExplosiveOrigins.remove(id);
            deferredTransientExplosiveCleanupDebt.remove(id);
            trackedIterator.remove();
        }

        // After the tracked ids, primed TNT near every loaded cleanup zone is swept as well.
        dropReturnCoordinator.forEachLoadedCleanupZone(server, (level, pos) -> discardPrimedTntNear(level, pos, removed));
    }

    /**
     * This cap limits how many deferred explosive ids one call examines.
     */
    private static final int TEMPORAL_ENTITY_DEFERRED_REMOVE_BUDGET_PER_TICK = 24;

    /**
     * Processes at most TEMPORAL_ENTITY_DEFERRED_REMOVE_BUDGET_PER_TICK ids per call. An id whose
     * origin chunk is still unloaded counts against the budget but stays in the debt to be retried
     * on a later call. With 30 loaded debt ids, 24 are handled on this call and the other 6 on the
     * next.
     */
    private void tickDeferredTransientExplosiveCleanupDebt(MinecraftServer server) {
        if (server == null || deferredTransientExplosiveCleanupDebt.isEmpty()) {
            return;
        }

        Set<UUID> removed = new HashSet<>();
        // The loop walks a copy because it removes ids from the debt set itself.
        List<UUID> ids = new ArrayList<>(deferredTransientExplosiveCleanupDebt);
        int processed = 0;
        for (UUID id : ids) {
            // The budget check comes before the lookup, so an id past the cap is left untouched in
            // the debt.
            if (processed >= TEMPORAL_ENTITY_DEFERRED_REMOVE_BUDGET_PER_TICK) {
                break;
            }
            TransientExplosiveOrigin origin = transientExplosiveOrigins.get(id);
            // Ids with no origin are dropped from both the debt and the tracked set, and still
            // count toward the budget.
            if (origin == null) {
                deferredTransientExplosiveCleanupDebt.remove(id);
                transientExplosiveEntityIds.remove(id);
                processed++;
                continue;
            }

            ServerLevel level = server.m_129880_(origin.dimension);
            // Ids whose chunk is unloaded keep both their origin and their tracked entry for the
            // next call.
            if (level == null || !level.m_46805_(origin.pos)) {
                processed++;
                continue;
            }

            Entity entity = level.m_8791_(id);
            if (entity instanceof PrimedTnt primedTnt && !primedTnt.m_213877_()) {
                primedTnt.m_146870_();
                removed.add(id);
            } else {
                discardPrimedTntNear(level, origin.pos, removed);
            }

            transientExplosiveOrigins.remove(id);
            transientExplosiveEntityIds.remove(id);
            deferredTransientExplosiveCleanupDebt.remove(id);
            processed++;
        }

    }

}

package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.PlayerSnapshot;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.BlockEntityContainerReturnRestorer;
import com.ixlenor.reloop.timeline.restore.BlockRollbackDebtManager;
import com.ixlenor.reloop.timeline.restore.ContainerReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.EntityReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ExperienceOrbReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ItemReturnRestorer;
import com.ixlenor.reloop.timeline.restore.PlayerReturnVerifier;
import com.ixlenor.reloop.timeline.restore.ReturnChunkTicketScope;
import com.ixlenor.reloop.timeline.restore.ReturnVerificationReport;
import com.ixlenor.reloop.timeline.world.GeneratedWorldAreaTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * 时间线核心管理器。
 */
public final class TimelineManager {

    private String lastCheckpointDebtBlockReason = "";
    private long lastCheckpointDebtBlockLogGameTime = -1L;
    private final Map<UUID, CheckpointExplosiveEntityRecord> checkpointExplosiveEntityRecords = new HashMap<>();
    private final Deque<CheckpointExplosiveEntityRecord> pendingCheckpointExplosiveEntityRestores = new ArrayDeque<>();
    private final Set<UUID> deferredCheckpointExplosiveRestoreDebt = new HashSet<>();
    private long lastCheckpointExplosiveTrackTick = -1L;
    private final Map<UUID, TrackedFallingBlockRecord> trackedFallingBlockRecords = new HashMap<>();
    private final Set<UUID> deferredFallingBlockCleanupDebt = new LinkedHashSet<>();
    private long lastFallingBlockTrackTick = -1L;
    private final Map<UUID, CheckpointFallingBlockRecord> checkpointFallingBlockRecords = new HashMap<>();
    private final Deque<CheckpointFallingBlockRecord> pendingCheckpointFallingBlockRestores = new ArrayDeque<>();
    private final Set<UUID> deferredCheckpointFallingBlockRestoreDebt = new HashSet<>();
    private final Set<UUID> restoredCheckpointFallingBlocksThisReturn = new HashSet<>();
    private final Set<UUID> claimedCheckpointFallingEntitiesThisReturn = new HashSet<>();
    private final Set<FireWatchKey> postCheckpointFireBlocks = new HashSet<>();
    private final Set<FireWatchKey> deferredPostCheckpointFireDebt = new HashSet<>();
    private boolean postCheckpointFireCleanupActive;
    private final Set<UUID> transientExplosiveEntityIds = new HashSet<>();
    private final Set<UUID> deferredTransientExplosiveCleanupDebt = new HashSet<>();
    private final Map<UUID, TransientExplosiveOrigin> transientExplosiveOrigins = new HashMap<>();
    private final GeneratedWorldAreaTracker generatedWorldAreaTracker = new GeneratedWorldAreaTracker();
    private final ItemReturnRestorer itemReturnRestorer = new ItemReturnRestorer();
    private final ReturnVerificationReport returnVerificationReport = new ReturnVerificationReport();
    private final ReturnChunkTicketScope returnChunkTicketScope = new ReturnChunkTicketScope();
    private final BlockEntityContainerReturnRestorer blockEntityContainerReturnRestorer = new BlockEntityContainerReturnRestorer();
    private final BlockRollbackDebtManager blockRollbackDebtManager = new BlockRollbackDebtManager();
    private final ExperienceOrbReturnRestorer experienceOrbReturnRestorer = new ExperienceOrbReturnRestorer();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(returnCleanupCoordinator,
            itemReturnRestorer::isTossed, itemReturnRestorer::isProtectedPlayerItemEntity);
    private final BossFightDirector bossFightDirector = new BossFightDirector();
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    private final ContainerReturnCoordinator containerReturnCoordinator = new ContainerReturnCoordinator(checkpointDirector,
            blockEntityContainerReturnRestorer, returnCleanupCoordinator, this::captureBlockEntityTag,
            this::areBlockEntityTagsEqual, this::addWorldBlockImpactRecord, 160L);
    private final Map<UUID, PendingSleepCheckpoint> pendingSleepCheckpoints = new HashMap<>();
    private final Deque<PendingCheckpointEntityCapture> pendingCheckpointEntityCaptures = new ArrayDeque<>();
    private final Map<UUID, RecentLootrContainerInteraction> recentLootrContainerInteractions = new HashMap<>();
    private final Map<ReturnDebtTicketKey, Long> nextReturnDebtTicketGameTime = new HashMap<>();
    private final Map<EntityMutationStormChunkKey, Long> entityMutationStormChunks = new HashMap<>();
    private final Map<EntityMutationStormChunkKey, Integer> entityMutationStormFallingBlockCounts = new HashMap<>();
    private final Map<WorldMutationStormChunkKey, WorldMutationStormRecord> worldMutationStormChunks = new HashMap<>();
    private final LinkedHashMap<WorldBlockStateKey, BlockImpactRecord> stagedWorldMutationStormBlockLedgerRecords = new LinkedHashMap<>();
    private final Map<WorldMutationStormChunkKey, HotChunkMutationRecord> hotChunkMutationRecords = new HashMap<>();
    private final Map<UniversalBlockMutationKey, UniversalBlockMutationRecord> pendingUniversalBlockMutations = new LinkedHashMap<>();
    private long lastWorldMutationStormLedgerFlushLogTick = -1L;
    private int postExplosionRepairTicks;

    private void tryRenewCheckpoint(ServerPlayer triggerPlayer, ReLoopWorldData worldData, boolean force) {
        // This overload captures entity snapshots by default.
        tryRenewCheckpoint(triggerPlayer, worldData, force, true);
    }

    private void maybeLogCheckpointRenewalBlocked(ServerPlayer player, String reason) {
        maybeLogCheckpointRenewalBlocked(player, reason, null);
    }

    private void maybeLogCheckpointRenewalBlocked(ServerPlayer player, String reason, ReturnVerificationReport report) {
        if (player == null || player.m_20194_() == null || !ReLoopConfig.enableDebugLog()) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        // A null or empty reason becomes "return_rollback_incomplete", so the throttle compares a
        // stable key and never stores null.
        String safeReason = reason == null || reason.isEmpty() ? "return_rollback_incomplete" : reason;
        // A repeat of the same reason within 100 game ticks of the last log is dropped, but a
        // different reason logs at once. Example: reason X logged at 1000 is silent again until
        // 1100. The -1 start value means nothing has been logged yet.
        if (safeReason.equals(lastCheckpointDebtBlockReason)
                && lastCheckpointDebtBlockLogGameTime >= 0L
                && now - lastCheckpointDebtBlockLogGameTime < 100L) {
            return;
        }
        lastCheckpointDebtBlockReason = safeReason;
        lastCheckpointDebtBlockLogGameTime = now;
        // A report passed in by the caller is reused, so the report is not built twice in one
        // renewal attempt.
        ReturnVerificationReport checkpointDebtReport = report == null ? buildReturnVerificationReport() : report;
        ReLoop.LOGGER.warn("[Re:Loop] Checkpoint renewal blocked by unresolved return debt: critical={}, advisory={}",
                checkpointDebtReport.criticalSummary(),
                checkpointDebtReport.advisorySummary());
    }

    private void tryRenewCheckpoint(ServerPlayer triggerPlayer, ReLoopWorldData worldData, boolean force, boolean captureEntitySnapshots) {
        // This overload is never a manual save.
        tryRenewCheckpoint(triggerPlayer, worldData, force, captureEntitySnapshots, false);
    }

    private void tryRenewCheckpoint(ServerPlayer triggerPlayer,
                                    ReLoopWorldData worldData,
                                    boolean force,
                                    boolean captureEntitySnapshots,
                                    boolean manualForce) {
        // No renewal while a restore is in progress, so the checkpoint cannot move under a return
        // that is still being applied.
        if (worldData.isRestoring()) {
            return;
        }
        // Only the player that drives checkpoints may renew; any other trigger returns without
        // marking the world as waiting.
        if (!isCheckpointDriver(triggerPlayer, worldData)) {
            return;
        }
        // 手动保存点与非强制续期在玩家站在疑似致命区块里时暂缓，只有自动强制续期跳过这一检查。
        if ((manualForce || !force) && isPlayerInsideSuspectWorldChunk(triggerPlayer)) {
            worldData.markCheckpointWaiting("checkpoint_suspect_chunk_quarantine");
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Checkpoint renewal paused inside suspect chunk: player={}, dim={}, chunk={}",
                        triggerPlayer.m_36316_().getName(),
                        triggerPlayer.m_284548_().m_46472_().m_135782_(),
                        new ChunkPos(triggerPlayer.m_20183_()));
            }
            return;
        }

        ReturnVerificationReport checkpointDebtReport = buildReturnVerificationReport();
        // 返回回滚仍有关键债务时阻止续期；唯一放行的情况是只剩检查点实体账本债务且清理已经结束。
        if (checkpointDebtReport.hasCriticalDebt()) {
            boolean onlyEntityLedgerDebt = checkpointDebtReport.hasOnlyCriticalDebt("entities");
            // Renewal despite critical debt needs three things: the report lists "entities" as its
            // only critical category, the entity restorer agrees that its only critical debt is
            // the checkpoint living ledger, and no return cleanup is still running.
            boolean blocksRenewal = !onlyEntityLedgerDebt || !entityReturnRestorer.hasOnlyCheckpointLivingLedgerCriticalDebt() || returnCleanupCoordinator.isActive();
            if (blocksRenewal) {
                String reason = checkpointDebtReport.checkpointBlockReason();
                if (reason == null || reason.isEmpty()) {
                    reason = "return_rollback_incomplete";
                }
                worldData.markCheckpointWaiting(reason);
                maybeLogCheckpointRenewalBlocked(triggerPlayer, reason, checkpointDebtReport);
                return;
            }
        }

        List<ServerPlayer> connectedPlayers = triggerPlayer.m_20194_().m_6846_().m_11314_();
        List<ServerPlayer> checkpointContextPlayers = collectCheckpointContextPlayers(triggerPlayer, connectedPlayers, worldData);
        long gameTime = triggerPlayer.m_20194_().m_129783_().m_46467_();
        // A connected player without a snapshot only affects the decision when the current
        // checkpoint is not usable for a return.
        boolean missingSnapshot = hasConnectedPlayerWithoutSnapshot(connectedPlayers, worldData);
        CheckpointDirector.Decision checkpointDecision = checkpointDirector.evaluate(
                triggerPlayer,
                checkpointContextPlayers,
                worldData,
                force,
                !worldData.isCheckpointUsableForReturn() && missingSnapshot,
                gameTime
        );
        // 手动保存点可以绕过可豁免的决策阻断原因。
        if (manualForce && !checkpointDecision.shouldRenew() && isManualCheckpointDecisionBypassable(checkpointDecision.blockReason())) {
            checkpointDecision = CheckpointDirector.Decision.renew("manual_forced_checkpoint");
        }
        if (!checkpointDecision.shouldRenew()) {
            // An empty block reason returns without marking a waiting reason, so the previous
            // waiting state stays as it was.
            if (!checkpointDecision.blockReason().isEmpty()) {
                worldData.markCheckpointWaiting(checkpointDecision.blockReason());
            }
            return;
        }

        // 手动保存点只检查技术性的硬阻断条件。
        String blockReason = manualForce
                ? getManualCheckpointTechnicalBlockReason(connectedPlayers)
                : getCheckpointBlockReason(connectedPlayers);
        if (!blockReason.isEmpty()) {
            // 共享命运检查点遇到上下文外玩家的阻断时，先等待队伍，而不是直接记录阻断原因。
            String outsideContextBlockingReason = getCheckpointBlockReasonOutsideContext(connectedPlayers, checkpointContextPlayers);
            // The shared-fate path only applies when the renew reason is a shared-fate one and
            // players outside the context report a block. An active wait keeps waiting, and a
            // newly armed one starts waiting. Otherwise the ordinary block reason is recorded.
            if (isSharedFateCheckpointReason(checkpointDecision.renewReason()) && !outsideContextBlockingReason.isEmpty()) {
                if (isSharedFateCheckpointActive(triggerPlayer, gameTime)) {
                    worldData.markCheckpointWaiting("checkpoint_shared_fate_waiting_for_party");
                    return;
                }
                if (shouldArmSharedFateCheckpoint(triggerPlayer, checkpointDecision.renewReason(), gameTime)) {
                    armSharedFateCheckpoint(triggerPlayer, checkpointDecision.renewReason(), gameTime);
                    worldData.markCheckpointWaiting("checkpoint_shared_fate_waiting_for_party");
                    return;
                }
            }
            worldData.markCheckpointWaiting(blockReason);
            return;
        }

        // Once every block check has passed, any armed shared-fate wait is over and is cleared
        // before the new checkpoint is written.
        if (isSharedFateCheckpointActive(triggerPlayer, gameTime)) {
            clearSharedFateCheckpoint();
        }

        // 新检查点不再需要上一检查点遗留的时间线状态补验轮次。
        pendingTimelineStateVerifyPasses = 0;
        nextTimelineStateVerifyGameTime = -1L;

        // The new checkpoint is recorded and the timeline state captured first. Everything reset
        // below belongs to the previous checkpoint and would otherwise leak into returns to the
        // new one.
        worldData.renewCheckpoint(gameTime);
        worldData.captureTimelineState(triggerPlayer.m_20194_());
        checkpointDirector.markCheckpointRenewed(triggerPlayer, checkpointContextPlayers, worldData, gameTime);
        // Impacts recorded before this point refer to the old checkpoint, so the ledger starts
        // empty.
        worldData.clearBlockImpactLedger();
        PlayerReturnVerifier.clear();
        returnVerificationReport.clear();
        returnVerificationReport.resetLogState();
        // 返回债务监视器是运行时状态，随新检查点一起重置。
        resetReturnDebtStaleMonitor();
        lastCheckpointDebtBlockReason = "";
        lastCheckpointDebtBlockLogGameTime = -1L;
        returnChunkTicketScope.releaseAll(triggerPlayer.m_20194_());
        fluidReturnCoordinator.clear();
        itemReturnRestorer.clearRuntime();
        dropReturnCoordinator.clearAll();
        blockEntityContainerReturnRestorer.clearRuntime();
        experienceOrbReturnRestorer.clearRuntime();
        entityReturnRestorer.clearAll();
        bossFightDirector.clearAll();
        trackedFallingBlockRecords.clear();
        deferredFallingBlockCleanupDebt.clear();
        checkpointFallingBlockRecords.clear();
        pendingCheckpointFallingBlockRestores.clear();
        deferredCheckpointFallingBlockRestoreDebt.clear();
        restoredCheckpointFallingBlocksThisReturn.clear();
        claimedCheckpointFallingEntitiesThisReturn.clear();
        lastFallingBlockTrackTick = -1L;
        // 清除上一检查点留下的火焰燃烧监视状态。
        clearFireCombustionWatchRuntime();
        // 清空上一检查点之后点燃的火方块记录。
        postCheckpointFireBlocks.clear();
        deferredPostCheckpointFireDebt.clear();
        postCheckpointFireCleanupActive = false;
        transientExplosiveEntityIds.clear();
        deferredTransientExplosiveCleanupDebt.clear();
        transientExplosiveOrigins.clear();
        checkpointExplosiveEntityRecords.clear();
        pendingCheckpointExplosiveEntityRestores.clear();
        deferredCheckpointExplosiveRestoreDebt.clear();
        lastCheckpointExplosiveTrackTick = -1L;
        postExplosionRepairTicks = 0;
        postExplosionRepairDeferredPasses = 0;
        pendingPostExplosionRepairRecords.clear();
        pendingPostExplosionRepairRecordKeys.clear();
        // Rollback debt is dropped from both runtime and persistent storage, so no stale debt
        // survives a reload and blocks the next renewal.
        blockRollbackDebtManager.clearRuntimeAndPersistent(triggerPlayer.m_20194_());
        activeReturnFocusPoints.clear();
        returnCriticalRestoreTicksRemaining = 0;
        blockRollbackLedgerStagingActive = false;
        lastBlockRollbackLedgerStageTick = -1L;
        lastBlockRollbackLedgerStageLogTick = -1L;
        stagedBlockRollbackRecordsTotal = 0;
        pendingBlockRollbackVerifications.clear();
        pendingBlockRollbackVerificationOverflow.clear();
        pendingBlockRollbackVerificationKeys.clear();
        passiveBlockWatchCoordinator.clearAll();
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
        // 新检查点续上后，冷却、预算与预热等运行时状态一起清空。
        lastWorldMutationStormOverflowMarkTick = -1L;
        lastSimpleBlockImpactIntakePressureMarkTick = -1L;
        lastSimpleBlockImpactIntakeDebugLogTick = -1L;
        currentReLoopTickStartNanos = -1L;
        lastReLoopBudgetLogGameTime = -1L;
        reLoopSectionProfiles.clear();
        pendingWarmupPlayerInitialization.clear();
        worldEntryWarmupUntilGameTime = -1L;
        lastWorldEntryWarmupLogGameTime = -1L;
        containerReturnCoordinator.clearAll();
        // Only players that need a snapshot get one. Their per-checkpoint counters are reset so
        // that progress, death pressure and impact count from this checkpoint on.
        // hasRelevantCheckpointProgress reads these counters.
        for (ServerPlayer connectedPlayer : connectedPlayers) {
            if (!requiresCheckpointSnapshot(connectedPlayer)) {
                continue;
            }
            PlayerLoopData playerData = worldData.getOrCreatePlayer(connectedPlayer.m_20148_());
            playerData.setLastKnownSnapshot(PlayerSnapshot.capture(connectedPlayer));
            playerData.resetCheckpointAdvancementCount();
            playerData.resetDeathPressure();
            playerData.resetCheckpointImpact();
        }
        // Entity snapshots are queued rather than taken here. When captureEntitySnapshots is
        // false, none are queued for this checkpoint.
        if (captureEntitySnapshots) {
            enqueueCheckpointEntityCapture(triggerPlayer.m_20194_(), connectedPlayers);
        }
        // Players are notified only after all state has been reset and the snapshots taken.
        notifyCheckpointSet(checkpointContextPlayers, manualForce, worldData.getCheckpointId());
        worldData.m_77762_();
    }

    /**
     * Fills in a snapshot for a player who has none while a checkpoint is active. It does nothing
     * during a restore or with no active checkpoint. When capture is not allowed, the world is
     * marked as waiting on "player_missing_snapshot" instead.
     */
    private void ensurePlayerSnapshotIfMissing(ServerPlayer player, ReLoopWorldData worldData) {
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }
        if (!requiresCheckpointSnapshot(player)) {
            return;
        }
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (playerData.hasLastKnownSnapshot()) {
            return;
        }
        if (!canCaptureMissingPlayerSnapshot(player)) {
            worldData.markCheckpointWaiting("player_missing_snapshot");
            return;
        }
        playerData.setLastKnownSnapshot(PlayerSnapshot.capture(player));
        // The counters are reset just as in renewal, so the late snapshot and the counters start
        // from the same moment.
        playerData.resetCheckpointAdvancementCount();
        playerData.resetDeathPressure();
        playerData.resetCheckpointImpact();
        worldData.m_77762_();
    }

    /**
     * Builds the players a checkpoint is taken for. The trigger player is always first when valid,
     * and entries are deduplicated by UUID. Others join if they have a return by death, stand
     * within 96 blocks, or have relevant progress within 192 blocks.
     */
    private List<ServerPlayer> collectCheckpointContextPlayers(ServerPlayer triggerPlayer,
                                                               List<ServerPlayer> connectedPlayers,
                                                               ReLoopWorldData worldData) {
        List<ServerPlayer> contextPlayers = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        addCheckpointContextPlayer(contextPlayers, seen, triggerPlayer);
        // With no trigger the result is empty. With no other data it holds only the trigger
        // player.
        if (triggerPlayer == null || connectedPlayers == null || connectedPlayers.isEmpty() || worldData == null) {
            return contextPlayers;
        }

        for (ServerPlayer connectedPlayer : connectedPlayers) {
            // These skips match the checks in addCheckpointContextPlayer, so the trigger player is
            // never examined twice.
            if (connectedPlayer == null || connectedPlayer == triggerPlayer || connectedPlayer.m_213877_() || connectedPlayer.m_5833_()) {
                continue;
            }
            // Looking up data for every connected player may create player entries as a side
            // effect.
            PlayerLoopData playerData = worldData.getOrCreatePlayer(connectedPlayer.m_20148_());

            // 有死亡回档记录的玩家总是纳入本次检查点上下文。
            if (playerData.hasReturnByDeath()) {
                addCheckpointContextPlayer(contextPlayers, seen, connectedPlayer);
                continue;
            }

            // The radius is passed squared: 96 blocks gives 9216, and 192 gives 36864.
            if (isNearCheckpointTrigger(triggerPlayer, connectedPlayer, 96.0D * 96.0D)) {
                addCheckpointContextPlayer(contextPlayers, seen, connectedPlayer);
                continue;
            }

            // 较远但本轮已有重要进展的玩家，在更大范围内也纳入上下文。
            if (hasRelevantCheckpointProgress(playerData) && isNearCheckpointTrigger(triggerPlayer, connectedPlayer, 192.0D * 192.0D)) {
                addCheckpointContextPlayer(contextPlayers, seen, connectedPlayer);
            }
        }
        return contextPlayers;
    }

    private void addCheckpointContextPlayer(List<ServerPlayer> contextPlayers, Set<UUID> seen, ServerPlayer player) {
        if (contextPlayers == null || seen == null || player == null || player.m_213877_() || player.m_5833_()) {
            return;
        }
        // Adding to the set first keeps a player from entering the list twice, even when several
        // rules match.
        if (seen.add(player.m_20148_())) {
            contextPlayers.add(player);
        }
    }

    private boolean isNearCheckpointTrigger(ServerPlayer triggerPlayer, ServerPlayer otherPlayer, double radiusSqr) {
        if (triggerPlayer == null || otherPlayer == null) {
            return false;
        }
        if (triggerPlayer.m_9236_() == null || otherPlayer.m_9236_() == null) {
            return false;
        }
        // Both lookups must be non-null and equal before any distance is compared. Otherwise the
        // player counts as not near.
        if (!triggerPlayer.m_9236_().m_46472_().equals(otherPlayer.m_9236_().m_46472_())) {
            return false;
        }
        // The boundary is inclusive, so a player exactly on the radius counts as near.
        return triggerPlayer.m_20280_(otherPlayer) <= radiusSqr;
    }

    private boolean hasRelevantCheckpointProgress(PlayerLoopData playerData) {
        if (playerData == null) {
            return false;
        }
        // A total impact of 24 or more, or any boss kill, challenge advancement or advanced
        // advancement since the checkpoint, counts as relevant progress.
        return playerData.getCheckpointTotalImpact() >= 24
                || playerData.getCheckpointBossKillCount() > 0
                || playerData.getCheckpointChallengeAdvancementCount() > 0
                || playerData.getCheckpointAdvancedAdvancementCount() > 0;
    }

    private boolean hasConnectedPlayerWithoutSnapshot(List<ServerPlayer> connectedPlayers, ReLoopWorldData worldData) {
        // Returns at the first required player that has no snapshot. Players that do not need a
        // snapshot are ignored.
        for (ServerPlayer connectedPlayer : connectedPlayers) {
            if (!requiresCheckpointSnapshot(connectedPlayer)) {
                continue;
            }
            if (!worldData.getOrCreatePlayer(connectedPlayer.m_20148_()).hasLastKnownSnapshot()) {
                return true;
            }
        }
        return false;
    }

    private String getCheckpointBlockReasonOutsideContext(List<ServerPlayer> connectedPlayers,
                                                          List<ServerPlayer> checkpointContextPlayers) {
        // A null or empty player list reports "no_required_players", the same as when nobody
        // outside the context needs a snapshot.
        if (connectedPlayers == null || connectedPlayers.isEmpty()) {
            return "no_required_players";
        }
        Set<UUID> contextIds = new HashSet<>();
        if (checkpointContextPlayers != null) {
            for (ServerPlayer contextPlayer : checkpointContextPlayers) {
                if (contextPlayer != null) {
                    contextIds.add(contextPlayer.m_20148_());
                }
            }
        }
        boolean hasOutsideRequiredPlayer = false;
        for (ServerPlayer connectedPlayer : connectedPlayers) {
            if (connectedPlayer == null || contextIds.contains(connectedPlayer.m_20148_()) || !requiresCheckpointSnapshot(connectedPlayer)) {
                continue;
            }
            hasOutsideRequiredPlayer = true;
            // The first outside player with a block reason wins, in the order of the connected
            // list.
            String playerReason = getPlayerSnapshotBlockReason(connectedPlayer);
            if (!playerReason.isEmpty()) {
                return playerReason;
            }
        }
        // The result is empty only when at least one required player is outside the context and
        // none of them reports a block reason.
        return hasOutsideRequiredPlayer ? "" : "no_required_players";
    }

}

package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.PlayerSnapshot;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.network.ReLoopNetwork;
import com.ixlenor.reloop.timeline.restore.BlockEntityContainerReturnRestorer;
import com.ixlenor.reloop.timeline.restore.BlockRollbackDebtManager;
import com.ixlenor.reloop.timeline.restore.ContainerReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.EntityReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ExperienceOrbReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ItemReturnRestorer;
import com.ixlenor.reloop.timeline.restore.PlayerReturnRestorer;
import com.ixlenor.reloop.timeline.restore.PlayerReturnVerifier;
import com.ixlenor.reloop.timeline.restore.ReturnChunkTicketScope;
import com.ixlenor.reloop.timeline.restore.ReturnVerificationReport;
import com.ixlenor.reloop.timeline.world.GeneratedWorldAreaTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Coordinates the return timeline for one server. It holds the runtime queues, debt sets and tick
 * markers that ensureInitialReturnHolderBootstrap clears together when a first return holder is
 * assigned.
 */
public final class TimelineManager {
    private final Set<UUID> pendingRespawnRestores = new HashSet<>();
    private final Map<UUID, Integer> pendingRespawnMonochromeGains = new HashMap<>();
    private final Map<UUID, Long> pendingRespawnRestoreDeadlines = new HashMap<>();
    private final Map<UUID, PendingRespawnOrigin> pendingRespawnOrigins = new HashMap<>();
    private final Map<UUID, CheckpointExplosiveEntityRecord> checkpointExplosiveEntityRecords = new HashMap<>();
    private final Deque<CheckpointExplosiveEntityRecord> pendingCheckpointExplosiveEntityRestores = new ArrayDeque<>();
    private final Set<UUID> deferredCheckpointExplosiveRestoreDebt = new HashSet<>();
    /**
     * -1 means nothing has been tracked yet. The other last...Tick fields use the same value, and
     * bootstrap resets them to it.
     */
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
    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
            returnCleanupCoordinator,
            itemReturnRestorer::isTossed,
            itemReturnRestorer::isProtectedPlayerItemEntity
    );
    private final BossFightDirector bossFightDirector = new BossFightDirector();
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    private final ContainerReturnCoordinator containerReturnCoordinator = new ContainerReturnCoordinator(
            checkpointDirector,
            blockEntityContainerReturnRestorer,
            returnCleanupCoordinator,
            this::captureBlockEntityTag,
            this::areBlockEntityTagsEqual,
            this::addWorldBlockImpactRecord,
            160L
    );
    private final List<ReturnFocusPoint> activeReturnFocusPoints = new ArrayList<>();
    private int returnCriticalRestoreTicksRemaining;
    private boolean blockRollbackLedgerStagingActive;
    private long lastBlockRollbackLedgerStageTick = -1L;
    private long lastBlockRollbackLedgerStageLogTick = -1L;
    private int stagedBlockRollbackRecordsTotal;
    private final List<PendingBlockRollbackVerification> pendingBlockRollbackVerifications = new ArrayList<>();
    private final Deque<PendingBlockRollbackVerification> pendingBlockRollbackVerificationOverflow = new ArrayDeque<>();
    private final Set<BlockRollbackVerificationKey> pendingBlockRollbackVerificationKeys = new HashSet<>();
    private final Deque<BlockImpactRecord> pendingPostExplosionRepairRecords = new ArrayDeque<>();

    /**
     * The respawn point a player had before prepareTemporaryRespawnAtSnapshot replaced it.
     * restoreOriginalRespawnPoint puts it back.
     */
    private static final class PendingRespawnOrigin {
        private final ResourceKey<Level> dimension;
        private final BlockPos position;
        private final float angle;
        private final boolean forced;

        private PendingRespawnOrigin(
                ResourceKey<Level> dimension,
                BlockPos position,
                float angle,
                boolean forced
        ) {
            this.dimension = dimension;
            this.position = position;
            this.angle = angle;
            this.forced = forced;
        }
    }

    /**
     * Applies a return that was recorded while the player was offline. The pending flag is cleared
     * whether or not the snapshot restore succeeds, so a failed restore is not retried on the next
     * call; only the failure reason is recorded.
     */
    private void restorePendingOfflineReturnIfNeeded(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null || player.m_20194_() == null) {
            return;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (!playerData.hasPendingOfflineReturnRestore()) {
            return;
        }

        // With no snapshot there is nothing to restore. The flag is dropped and the data saved so
        // this check does not repeat.
        if (!playerData.hasLastKnownSnapshot()) {
            playerData.clearPendingOfflineReturnRestore();
            worldData.m_77762_();
            return;
        }

        // The restoring flag is set only while restoreTo runs. finally puts back the previous
        // value rather than false, so an exception cannot leave it stuck and an enclosing restore
        // keeps its own state.
        boolean previousRestoring = worldData.isRestoring();
        worldData.setRestoring(true);

        boolean restored;

        try {
            restored = playerData.getLastKnownSnapshot().restoreTo(player);
        } finally {
            worldData.setRestoring(previousRestoring);
        }

        playerData.clearPendingOfflineReturnRestore();

        // The follow-up steps run only after a successful restore, with verification scheduled
        // after cleanup, state, sync and effects have been applied.
        if (restored) {
            playerData.incrementLoopCount();
            playerData.markReturnAt(player.m_20194_().m_129783_().m_46467_());
            applyPostReturnSafetyCleanup(player);
            restorePlayerPhysicalStateFromSnapshot(player, worldData);
            forcePostReturnInteractionSync(player);
            applyPostReturnVanillaEffects(player);
            PlayerReturnVerifier.schedule(player);
            playerData.markDeathPressureReturnHandled();
            playerData.resetCheckpointAdvancementCount();
            playerData.resetCheckpointImpact();
            worldData.markRestoreSuccess();
        } else {
            worldData.markRestoreFailure("snapshot_restore_failed");
        }

        // Saved in both branches because the pending flag was cleared either way.
        worldData.m_77762_();
    }

    /**
     * Only player is null-checked; worldData must not be null.
     */
    private boolean canRestorePlayerFromCheckpoint(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null) {
            return false;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        return playerData.hasLastKnownSnapshot() && playerData.getLastKnownSnapshot().canRestoreTo(player);
    }

    /**
     * Returns null while isWaitingForClientRespawn holds, so nothing is restored into an entity
     * that has not respawned yet.
     */
    private ServerPlayer restorePlayerSnapshotOnly(ServerPlayer player, ReLoopWorldData worldData) {
        return player == null || isWaitingForClientRespawn(player)
                ? null
                : PlayerReturnRestorer.restoreFullSnapshot(player, worldData);
    }

    /**
     * Parks a restore until the client respawns. An older saved origin is dropped first so the
     * origin captured next is the player's current respawn point, not a temporary one from an
     * earlier queue. The deadline is 200 ticks ahead: queued at tick 1000, it expires at 1200.
     */
    private void queueRespawnRestore(ServerPlayer player, int monochromeGain) {
        UUID playerId = player.m_20148_();
        long now = player.m_20194_().m_129783_().m_46467_();

        pendingRespawnOrigins.remove(playerId);
        pendingRespawnRestores.add(playerId);
        pendingRespawnMonochromeGains.put(playerId, monochromeGain);
        pendingRespawnRestoreDeadlines.put(playerId, now + 200L);

        // The respawn point is redirected before the force-respawn is sent, so the respawn happens
        // at the snapshot position.
        prepareTemporaryRespawnAtSnapshot(player);
        ReLoopNetwork.sendForceRespawn(player);

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info("[Re:Loop] Queued client respawn restore for {}.", player.m_36316_().getName());
        }
    }

    /**
     * Without a snapshot, no origin is stored and the respawn point is left as it is;
     * restoreOriginalRespawnPoint then does nothing.
     */
    private void prepareTemporaryRespawnAtSnapshot(ServerPlayer player) {
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());

        if (!playerData.hasLastKnownSnapshot()) {
            return;
        }

        PlayerSnapshot snapshot = playerData.getLastKnownSnapshot();
        pendingRespawnOrigins.put(
                player.m_20148_(),
                new PendingRespawnOrigin(
                        player.m_8963_(),
                        player.m_8961_(),
                        player.m_8962_(),
                        player.m_8964_()
                )
        );

        // The fourth argument fills the same slot as PendingRespawnOrigin.forced, here always
        // true.
        player.m_9158_(
                snapshot.getDimension(),
                snapshot.getBlockPos(),
                snapshot.getYaw(),
                true,
                false
        );
    }

    /**
     * remove makes a second call a no-op, so an origin is never applied twice.
     */
    private void restoreOriginalRespawnPoint(ServerPlayer player) {
        PendingRespawnOrigin origin = pendingRespawnOrigins.remove(player.m_20148_());
        if (origin == null) {
            return;
        }

        player.m_9158_(
                origin.dimension,
                origin.position,
                origin.angle,
                origin.forced,
                false
        );
    }

    private boolean isWaitingForClientRespawn(ServerPlayer player) {
        return player.m_21224_() || player.m_21223_() <= 0.0F || player.m_213877_() || player.f_20919_ > 0;
    }

    /**
     * Runs only while no return holder exists. Every queue, debt set and marker is cleared before
     * the first checkpoint and snapshot are taken, so nothing left from before is applied against
     * the new checkpoint.
     */
    private void ensureInitialReturnHolderBootstrap(ServerPlayer player, ReLoopWorldData worldData) {
        if (worldData.hasReturnHolder()) {
            return;
        }

        if (!canBootstrapInitialReturnHolder(player)) {
            return;
        }

        long gameTime = player.m_20194_().m_129783_().m_46467_();
        // The director is cleared before renewCheckpoint and marked renewed only after the
        // timeline state is captured, so its record belongs to this checkpoint.
        checkpointDirector.clear();
        worldData.renewCheckpoint(gameTime);
        worldData.captureTimelineState(player.m_20194_());
        checkpointDirector.markCheckpointRenewed(player, player.m_20194_().m_6846_().m_11314_(), worldData, gameTime);
        worldData.clearBlockImpactLedger();
        PlayerReturnVerifier.clear();
        returnVerificationReport.clear();
        returnVerificationReport.resetLogState();
        resetReturnDebtStaleMonitor();
        returnChunkTicketScope.releaseAll(player.m_20194_());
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
        clearFireCombustionWatchRuntime();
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
        // This clears persistent block rollback debt as well as the runtime debt.
        blockRollbackDebtManager.clearRuntimeAndPersistent(player.m_20194_());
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
        containerReturnCoordinator.clearAll();

        // The holder's snapshot is taken only after all runtime state is cleared.
        PlayerLoopData playerData = worldData.ensureReturnHolder(player.m_20148_());
        playerData.setLastKnownSnapshot(PlayerSnapshot.capture(player));
        playerData.resetCheckpointAdvancementCount();
        playerData.resetDeathPressure();
        playerData.resetCheckpointImpact();
        // Entity capture is queued last, for every connected player, against the new checkpoint.
        enqueueCheckpointEntityCapture(player.m_20194_(), player.m_20194_().m_6846_().m_11314_());
        worldData.m_77762_();

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Initial Return Holder assigned to {}. checkpointId={}",
                    player.m_36316_().getName(),
                    worldData.getCheckpointId()
            );
        }
    }

    /**
     * Each failing check rejects the player, including an unsafe open return container, so the
     * first snapshot is never taken in those states.
     */
    private boolean canBootstrapInitialReturnHolder(ServerPlayer player) {
        if (player.m_213877_()) {
            return false;
        }

        if (player.m_5833_()) {
            return false;
        }

        return !player.m_21224_() && player.m_21223_() > 0.0F && !hasUnsafeOpenReturnContainer(player);
    }

    /**
     * Does nothing for a null server or a null or empty player list; state is not cleared in that
     * case. Otherwise it resets per-checkpoint runtime state and queues one capture task at stage
     * 0 per eligible player.
     */
    private void enqueueCheckpointEntityCapture(MinecraftServer server, List<ServerPlayer> connectedPlayers) {
        if (server == null || connectedPlayers == null || connectedPlayers.isEmpty()) {
            return;
        }

        entityReturnRestorer.beginIncrementalCheckpointEntityCapture(
                server,
                connectedPlayers,
                (dimension, pos) -> isCheckpointLivingCaptureBlocked(server, dimension, pos)
        );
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
        for (ServerPlayer player : connectedPlayers) {
            if (player == null || player.m_213877_() || player.m_5833_()) {
                continue;
            }

            pendingCheckpointEntityCaptures.addLast(new PendingCheckpointEntityCapture(player.m_20148_(), 0));
        }
    }

    /**
     * Each task runs stage 0 (falling blocks), then stage 1 (explosive entities). It goes back to
     * the tail between stages, so players alternate.
     */
    private void tickPendingCheckpointEntityCaptures(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // Incremental entity capture only advances once all per-player capture stages are done.
        if (pendingCheckpointEntityCaptures.isEmpty()) {
            entityReturnRestorer.tickIncrementalCheckpointEntityCapture(server, 24, 2, 12, 2000000L);
            return;
        }

        int processedStages = 0;
        // At most one stage per call, and a skipped task also counts. With two players the queue
        // empties after four calls.
        while (!pendingCheckpointEntityCaptures.isEmpty() && processedStages < 1) {
            PendingCheckpointEntityCapture task = pendingCheckpointEntityCaptures.pollFirst();
            if (task == null || task.playerId == null) {
                processedStages++;
                continue;
            }

            // A player who is no longer available is dropped along with any stages they have left.
            ServerPlayer player = server.m_6846_().m_11259_(task.playerId);
            if (player == null || player.m_213877_() || player.m_5833_()) {
                processedStages++;
                continue;
            }

            List<ServerPlayer> players = List.of(player);
            if (task.stage == 0) {
                captureCheckpointFallingBlocks(server, players);
            } else if (task.stage == 1) {
                captureCheckpointExplosiveEntities(server, players);
            }

            task.stage++;
            if (task.stage <= 1) {
                pendingCheckpointEntityCaptures.addLast(task);
            }
            processedStages++;
        }
    }

    private boolean isCheckpointDriver(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null) {
            return false;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        return playerData.hasReturnByDeath();
    }

    /**
     * Renewal is detected by comparing the checkpoint id before and after tryRenewCheckpoint. If
     * the id is unchanged, the stored block reason is returned, or "checkpoint_not_renewed" when
     * there is none. -1 is used when no world data was consulted.
     */
    public ForceCheckpointResult forceCheckpoint(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return new ForceCheckpointResult(false, "invalid_player", -1L);
        }

        if (!ReLoopConfig.enableForceCheckpointCommand()) {
            return new ForceCheckpointResult(false, "force_checkpoint_disabled", -1L);
        }

        MinecraftServer server = player.m_20194_();
        ReLoopWorldData worldData = ReLoopWorldData.get(server);

        if (worldData.isRestoring()) {
            return new ForceCheckpointResult(false, "return_restoring", worldData.getCheckpointId());
        }

        if (!isCheckpointDriver(player, worldData)) {
            return new ForceCheckpointResult(false, "player_is_not_return_holder", worldData.getCheckpointId());
        }

        long previousCheckpointId = worldData.getCheckpointId();
        tryRenewCheckpoint(player, worldData, true, true, true);
        long currentCheckpointId = worldData.getCheckpointId();
        boolean renewed = currentCheckpointId != previousCheckpointId;

        if (renewed) {
            return new ForceCheckpointResult(true, "", currentCheckpointId);
        }

        String reason = worldData.getLastCheckpointBlockReason();
        if (reason == null || reason.isEmpty()) {
            reason = "checkpoint_not_renewed";
        }

        return new ForceCheckpointResult(false, reason, currentCheckpointId);
    }

    /**
     * Only "checkpoint_rollback_technical_unstable" blocks a manual checkpoint. A null or empty
     * reason counts as bypassable.
     */
    private boolean isManualCheckpointDecisionBypassable(String reason) {
        if (reason == null || reason.isEmpty()) {
            return true;
        }

        return !"checkpoint_rollback_technical_unstable".equals(reason);
    }

    /**
     * Returns the first failing reason, in check order, for the first player that needs a
     * snapshot. An empty string means every such player passed. "no_required_players" keeps a list
     * with no required players from reading as a pass.
     */
    private String getManualCheckpointTechnicalBlockReason(List<ServerPlayer> connectedPlayers) {
        boolean hasRequiredPlayer = false;

        for (ServerPlayer player : connectedPlayers) {
            if (!requiresCheckpointSnapshot(player)) {
                continue;
            }

            hasRequiredPlayer = true;
            if (player.m_21224_() || player.m_21223_() <= 0.0F) {
                return "player_dead_or_dying";
            }

            if (player.m_213877_()) {
                return "player_removed";
            }

            if (player.f_19797_ < ReLoopConfig.minPlayerAgeForCheckpointTicks()) {
                return "player_too_new_for_checkpoint";
            }

            if (player.m_20159_() || player.m_20202_() != null) {
                return "player_vehicle_or_passenger";
            }

            if (hasUnsafeOpenReturnContainer(player)) {
                return "player_container_open";
            }

            if (player.m_20186_() <= player.m_9236_().m_141937_() + 2.0D) {
                return "player_below_safe_height";
            }
        }

        return hasRequiredPlayer ? "" : "no_required_players";
    }

    /**
     * Does nothing if the notification is disabled or the list is null or empty. A player listed
     * twice gets the message once.
     */
    private void notifyCheckpointSet(
            List<ServerPlayer> contextPlayers,
            boolean manualForce,
            long checkpointId
    ) {
        if (!ReLoopConfig.enableCheckpointSetNotification() || contextPlayers == null || contextPlayers.isEmpty()) {
            return;
        }

        String text = manualForce ? "[Re:Loop] Forced checkpoint set" : "[Re:Loop] Checkpoint set";
        Component message = Component.m_237113_(text + "  \u00e2\u20ac\u00a2  #" + checkpointId)
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);

        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer player : contextPlayers) {
            if (player == null || player.m_213877_() || !seen.add(player.m_20148_())) {
                continue;
            }

            player.m_5661_(message, true);
        }
    }

    /**
     * Returns the first player, in player-list order, whose data has hasReturnByDeath, or null if
     * there is none.
     */
    private ServerPlayer getOnlineReturnHolder(MinecraftServer server, ReLoopWorldData worldData) {
        if (server == null || worldData == null) {
            return null;
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player == null || player.m_213877_() || player.m_5833_()) {
                continue;
            }

            PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
            if (playerData.hasReturnByDeath()) {
                return player;
            }
        }

        return null;
    }

}

package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.BlockReturnTrackingGate;
import com.ixlenor.reloop.timeline.restore.ContainerReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.ExperienceOrbReturnRestorer;
import com.ixlenor.reloop.timeline.restore.PlayerReturnVerifier;
import com.ixlenor.reloop.timeline.world.GeneratedWorldAreaTracker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Coordinates return-by-death for the loop: pending respawn restores, deferred sleep checkpoints
 * and recent Lootr container opens, each keyed by player UUID, with helper directors and
 * coordinators doing the per-area work.
 */
public final class TimelineManager {
    /**
     * Re-entrancy guard for onPlayerDeathObserved. It is reset in a finally block, so an exception
     * inside the handler cannot leave death observation switched off.
     */
    private boolean observingDeath;
    /**
     * While true, shouldCaptureUniversalBlockMutation returns false, so block changes made during
     * entity rollback are not recorded as world impact.
     */
    private boolean entityRollbackMutationGuard;
    /**
     * The first-death debug line is logged once per manager instance, not once per player.
     */
    private boolean loggedFirstDeathObservation;
    /**
     * These four collections are consumed together in onPlayerRespawned. A player absent from
     * pendingRespawnRestores is ignored there, whatever the other maps hold.
     */
    private final Set<UUID> pendingRespawnRestores = new HashSet<>();
    private final Map<UUID, Integer> pendingRespawnMonochromeGains = new HashMap<>();
    private final Map<UUID, Long> pendingRespawnRestoreDeadlines = new HashMap<>();
    private final Map<UUID, PendingRespawnOrigin> pendingRespawnOrigins = new HashMap<>();
    private final GeneratedWorldAreaTracker generatedWorldAreaTracker = new GeneratedWorldAreaTracker();
    private final ExperienceOrbReturnRestorer experienceOrbReturnRestorer = new ExperienceOrbReturnRestorer();
    private final BlockReturnTrackingGate blockReturnTrackingGate = new BlockReturnTrackingGate();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final BossFightDirector bossFightDirector = new BossFightDirector();
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    /**
     * Field initializers run top to bottom, so every director passed here must be declared above
     * this field or it would still be null.
     */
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
    private final Map<UUID, RecentLootrContainerInteraction> recentLootrContainerInteractions = new HashMap<>();
    /**
     * Returns true only when the global return operation ran and restored. The boss, checkpoint,
     * stabilize and start-effect steps run before canPrepareGlobalReturnOperation, so they take
     * effect even when the return is then rejected.
     */
    public boolean tryExperimentalReturnOnPlayerDeath(ServerPlayer player) {
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableExperimentalPlayerReturnOnDeath()) {
            return false;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        boolean logReturnDebug = shouldLogReturnDebug(player);
        if (logReturnDebug) {
            ReLoop.LOGGER.info("[Re:Loop] Experimental return attempt for {}. returnUser={}, checkpointState={}, usable={}",
                    player.m_36316_().getName(),
                    playerData.hasReturnByDeath(),
                    worldData.getCheckpointState(),
                    worldData.isCheckpointUsableForReturn());
        }

        if (!playerData.hasReturnByDeath()) {
            return false;
        }

        bossFightDirector.onPlayerDeathReturnAttempt(player);
        checkpointDirector.markLoopCaseReturnDeath(player, worldData);
        stabilizePlayerForImmediateDeathReturn(player);
        triggerImmediateReturnStartEffect(player, playerData);

        if (!canPrepareGlobalReturnOperation(player)) {
            if (logReturnDebug) {
                ReLoop.LOGGER.info("[Re:Loop] Experimental return rejected for {}. result={}, reason={}",
                        player.m_36316_().getName(),
                        worldData.getLastRestoreResult(),
                        worldData.getLastRestoreFailureReason());
            }
            return false;
        }

        DamageSource deathSource = player.m_21225_();
        float deathDamageAmount = 0.0F;
        int deathPressure = calculateDeathPressure(player, playerData, deathSource, deathDamageAmount);
        // Death pressure is recorded only when positive. A zero result leaves the player and world
        // data untouched.
        if (deathPressure > 0) {
            playerData.recordDeathPressureEvent(deathPressure, player.m_20194_().m_129783_().m_46467_());
            worldData.m_77762_();
        }
        // This is decided before the return operation runs and used only when it restored. Without
        // a restore, neither the repair nor the clearing happens.
        boolean armPostExplosionRepair = shouldArmPostExplosionRepair(player.m_20194_(), null);
        playImmediateReturnSound(player);
        boolean restored = prepareGlobalReturnOperation(player);
        if (restored && armPostExplosionRepair) {
            activatePendingPostExplosionRepair(player.m_20194_());
        } else if (restored) {
            clearPostExplosionReturnStateAfterForcedCleanup();
        }

        if (logReturnDebug) {
            ReLoop.LOGGER.info("[Re:Loop] Experimental return finished for {}. restored={}, result={}, reason={}",
                    player.m_36316_().getName(),
                    restored,
                    worldData.getLastRestoreResult(),
                    worldData.getLastRestoreFailureReason());
        }
        return restored;
    }

    /**
     * Counts exposure for a return holder who dies while a usable checkpoint and a snapshot exist.
     * Deaths during a restore are not counted.
     */
    public void onPlayerDeathObserved(ServerPlayer player) {
        if (!ReLoopConfig.enableReturnSystem() || observingDeath) {
            return;
        }

        observingDeath = true;
        try {
            ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
            PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());

            if (ReLoopConfig.enableDebugLog() && !loggedFirstDeathObservation) {
                loggedFirstDeathObservation = true;
                ReLoop.LOGGER.info("[Re:Loop] Player death observed for {}. holder={}, checkpointState={}, usable={}",
                        player.m_36316_().getName(),
                        playerData.isReturnHolder(),
                        worldData.getCheckpointState(),
                        worldData.isCheckpointUsableForReturn());
            }

            // m_77762_ is still called on this early exit, not only when a count changes.
            if (!worldData.isCheckpointUsableForReturn() || !playerData.hasLastKnownSnapshot()) {
                worldData.m_77762_();
                return;
            }

            if (playerData.isReturnHolder() && !worldData.isRestoring()) {
                playerData.incrementExposureCount();
                worldData.m_77762_();
            }
        } finally {
            observingDeath = false;
        }
    }

    /**
     * Runs only for players queued in pendingRespawnRestores. The flag, gain and deadline are
     * removed before any check, so a failed or expired restore is never retried on a later
     * respawn.
     */
    public void onPlayerRespawned(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (!pendingRespawnRestores.remove(playerId)) {
            return;
        }

        Integer gain = pendingRespawnMonochromeGains.remove(playerId);
        Long deadline = pendingRespawnRestoreDeadlines.remove(playerId);
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        long now = player.m_20194_().m_129783_().m_46467_();
        // A missing deadline counts as expired. The deadline itself is still valid: with deadline
        // 1000, now 1000 restores and now 1001 fails.
        if (deadline == null || now > deadline) {
            pendingRespawnOrigins.remove(playerId);
            worldData.markRestoreFailure("pending_respawn_expired");
            return;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(playerId);
        if (!playerData.hasLastKnownSnapshot()) {
            pendingRespawnOrigins.remove(playerId);
            worldData.markRestoreFailure("snapshot_restore_failed");
            return;
        }

        boolean restored;
        // isRestoring makes the sleep, advancement, structure, boss and block-break handlers
        // return early. The finally block clears the flag even if restoreTo throws.
        worldData.setRestoring(true);
        try {
            restoreTimelineStateForReturn(player.m_20194_(), worldData);
            restored = playerData.getLastKnownSnapshot().restoreTo(player);
        } finally {
            worldData.setRestoring(false);
        }
        if (!restored) {
            pendingRespawnOrigins.remove(playerId);
            worldData.markRestoreFailure("snapshot_restore_failed");
            return;
        }
        // Pending container changes are flushed before cleanup begins and again after the cleanup
        // passes, which may record more.
        containerReturnCoordinator.flushForReturn(player.m_20194_(), returnCleanupCoordinator);
        flushBlockStateTrackingBeforeReturn(player.m_20194_());
        markOfflinePlayersPendingReturnRestore(player.m_20194_(), worldData);
        // Cleanup starts before the passes below. While returnCleanupCoordinator.isActive(),
        // shouldCaptureUniversalBlockMutation declines, so block changes made by these passes are
        // not tracked as new impact.
        returnCleanupCoordinator.beginReturnCleanup(player.m_20194_());
        activatePendingPostExplosionRepair(player.m_20194_());

        cleanupTossedItemsForReturn(player.m_20194_());
        cleanupTransientExplosiveEntitiesForReturn(player.m_20194_());
        cleanupTemporalEntitiesForReturn(player.m_20194_());
        cleanupPostCheckpointDecorationEntitiesForReturn(player.m_20194_());
        cleanupPostCheckpointLivingEntitiesForReturn(player.m_20194_());
        cleanupPostCheckpointItemsForReturn(player.m_20194_());
        generatedWorldAreaTracker.cleanupForReturn(player.m_20194_());
        cleanupFallingBlocksForReturn(player.m_20194_());
        restoreCheckpointFallingBlocksForReturn(player.m_20194_());
        cleanupPostCheckpointFireForReturn(player.m_20194_());
        experienceOrbReturnRestorer.cleanupForReturn(player.m_20194_(), returnCleanupCoordinator);
        cleanupBlockDropItemsForReturn(player.m_20194_());
        containerReturnCoordinator.flushForReturn(player.m_20194_(), returnCleanupCoordinator);
        // Containers are restored both before and after the simple block rollback.
        restoreBlockEntityContainersForReturn(player.m_20194_());
        startSimpleBlockRollbackForReturn(player.m_20194_(), worldData);
        restoreBlockEntityContainersForReturn(player.m_20194_());
        bossFightDirector.restoreForReturn(player.m_20194_());
        restoreCheckpointExplosiveEntitiesForReturn(player.m_20194_());
        restoreCheckpointTemporalEntitiesForReturn(player.m_20194_());
        restoreCheckpointDecorationEntitiesForReturn(player.m_20194_());
        restoreCheckpointLivingEntitiesForReturn(player.m_20194_());
        // The inventory and external state are restored both before and after picked items are
        // restored.
        restorePlayerInventoryAndExternalStateFromSnapshot(player, worldData);
        restorePickedItemsForReturn(player.m_20194_(), worldData);
        restorePlayerInventoryAndExternalStateFromSnapshot(player, worldData);
        clearPostExplosionReturnStateAfterForcedCleanup();

        restoreOriginalRespawnPoint(player);

        // Loop counters and progression change only after the world and player are back at the
        // checkpoint.
        playerData.incrementLoopCount();
        playerData.markReturnAt(player.m_20194_().m_129783_().m_46467_());
        applyLoopProgression(player, playerData);
        // A missing monochrome gain counts as 0.
        applyMonochromeExposure(player, playerData, gain == null ? 0 : gain);
        processReturnAwakening(player, playerData);
        applyPostReturnSafetyCleanup(player);
        restorePlayerPhysicalStateFromSnapshot(player, worldData);
        forcePostReturnInteractionSync(player);
        applyPostReturnVanillaEffects(player);
        triggerReturnFogEffect(player, playerData);
        triggerDeathPressureEffect(player, playerData);
        PlayerReturnVerifier.schedule(player);
        playerData.markDeathPressureReturnHandled();
        playerData.resetCheckpointAdvancementCount();
        playerData.resetCheckpointImpact();

        // Success is marked only once every step above has run. The failure paths return before
        // this line.
        worldData.markRestoreSuccess();
        clearFailedLoopRuntimeMemoryAfterSuccessfulReturn(player.m_20194_(), worldData);
        worldData.m_77762_();
        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info("[Re:Loop] Pending respawn restore applied for {}.", player.m_36316_().getName());
        }
    }

    /**
     * A null bedPos falls back to the player's position. The home sleep is marked for any player,
     * but only the checkpoint driver queues a deferred checkpoint.
     */
    public void onPlayerSleepCheckpoint(ServerPlayer player, BlockPos bedPos) {
        if (player == null || !ReLoopConfig.enableReturnSystem()) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || worldData.isRestoring()) {
            return;
        }

        checkpointDirector.markHomeSleep(player, bedPos == null ? player.m_20183_() : bedPos);
        if (!isCheckpointDriver(player, worldData)) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        // Checkpoint creation is deferred until the player has been seen sleeping
        // and has left bed again.
        pendingSleepCheckpoints.put(player.m_20148_(), new PendingSleepCheckpoint(now, now + 30L));
    }

    public void onPlayerSleepCheckpoint(ServerPlayer player) {
        onPlayerSleepCheckpoint(player, player == null ? null : player.m_20183_());
    }

    /**
     * A checkpoint is renewed once the entry has seen m_5803_ true, m_5803_ is now false and the
     * verify time has been reached. If the world is restoring, every pending entry is dropped.
     */
    private void tickPendingSleepCheckpoints(MinecraftServer server) {
        if (server == null || pendingSleepCheckpoints.isEmpty()) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || worldData.isRestoring()) {
            pendingSleepCheckpoints.clear();
            return;
        }

        long now = server.m_129783_().m_46467_();
        List<ServerPlayer> readyPlayers = new ArrayList<>();
        Iterator<Map.Entry<UUID, PendingSleepCheckpoint>> iterator = pendingSleepCheckpoints.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingSleepCheckpoint> entry = iterator.next();
            PendingSleepCheckpoint pending = entry.getValue();
            // Entries expire strictly after 400 ticks. Created at 1000, the entry is dropped from
            // 1401 on.
            if (now - pending.createdGameTime > 20L * 20L) {
                iterator.remove();
                continue;
            }

            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || player.m_213877_()) {
                iterator.remove();
                continue;
            }
            // While m_5803_ is true the entry stays queued even past its verify time, until the
            // 400-tick expiry.
            if (player.m_5803_()) {
                pending.sawSleeping = true;
                continue;
            }

            if (!pending.sawSleeping) {
                // Never seen sleeping: drop the entry once the verify time has passed.
                if (now >= pending.verifyGameTime) {
                    iterator.remove();
                }
                continue;
            }

            if (now < pending.verifyGameTime) {
                continue;
            }
            iterator.remove();
            readyPlayers.add(player);
        }

        // Renewal runs after the iteration finishes, so the map is not walked while checkpoints
        // are renewed.
        for (ServerPlayer player : readyPlayers) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }
    /**
     * Advancements count only with death pressure enabled, an active checkpoint, no restore
     * running and a player snapshot. NORMAL advancements add to the total count only.
     */
    public void onPlayerAdvancementEarned(ServerPlayer player, Advancement advancement) {
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableDeathPressure()) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (!playerData.hasLastKnownSnapshot()) {
            return;
        }
        playerData.incrementCheckpointAdvancementCount();
        AdvancementValue value = classifyAdvancementValue(advancement);
        if (value == AdvancementValue.ADVANCED) {
            playerData.incrementCheckpointAdvancedAdvancementCount();
        } else if (value == AdvancementValue.CHALLENGE) {
            playerData.incrementCheckpointChallengeAdvancementCount();
        }
        worldData.m_77762_();
    }

    public void onPotentialStructureUnlockInteraction(ServerPlayer player, BlockPos pos, BlockState state, ItemStack stack) {
        if (player == null || pos == null || player.m_20194_() == null) {
            return;
        }
        int evidenceScore = structureUnlockEvidenceScore(state, stack);
        // A zero or negative evidence score means no unlock candidate.
        if (evidenceScore <= 0) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }

        checkpointDirector.markStructureUnlockCandidate(player, pos, evidenceScore, structureUnlockSource(state, stack));
        if (isCheckpointDriver(player, worldData)) {
            // Renew the checkpoint at the structure unlock.
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    public void onPotentialBossBlockActivation(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || player.m_20194_() == null) {
            return;
        }
        if (!bossFightDirector.isPotentialBossBlockActivation(player, pos)) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring()) {
            return;
        }

        checkpointDirector.markBossEntryCandidate(player);
        // The checkpoint is renewed before the activation is marked on the boss director.
        tryRenewCheckpoint(player, worldData, true, true);
        bossFightDirector.markPotentialBossBlockActivation(player, pos);
    }

    public void onPotentialBossEntityActivation(ServerPlayer player, Entity entity) {
        // A mutation storm is remembered for any entity in a ServerLevel, before the null checks
        // on player and server below.
        if (entity != null && entity.m_9236_() instanceof ServerLevel level) {
            rememberEntityMutationStorm(level, entity.m_20183_(), "player_entity_interaction");
        }
        if (player == null || entity == null || player.m_20194_() == null) {
            return;
        }
        if (!bossFightDirector.isPotentialBossEntityActivation(player, entity)) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring()) {
            return;
        }

        checkpointDirector.markBossEntryCandidate(player);
        tryRenewCheckpoint(player, worldData, true, true);
        bossFightDirector.markPotentialBossEntityActivation(player, entity);
    }

    public void onPlayerBlockBreak(ServerPlayer player, BlockPos pos, BlockState beforeState) {
        // The after state recorded is the default state of Blocks.f_50016_.
        addLoopImpact(player, ReLoopConfig.blockBreakImpactValue(), LoopImpactKind.BLOCK);
        rememberRecentBlockBreakOrigin(player, pos);
        addBlockImpactRecord(player, pos, beforeState, Blocks.f_50016_.m_49966_());
        markDungeonOrStructureClearEvidenceFromBlockBreak(player, pos, beforeState);
    }

    public void onNonPlayerBlockBreak(LevelAccessor levelAccessor, BlockPos pos, BlockState beforeState) {
        if (!(levelAccessor instanceof ServerLevel level) || pos == null || beforeState == null) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // All three tracking flags must be on, and a checkpoint active, before a non-player break
        // is recorded.
        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !ReLoopConfig.enableBlockImpactLedger()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()) {
            return;
        }

        // Record the break as a world block change, including its block entity data.
        addWorldBlockImpactRecord(level, pos, beforeState, Blocks.f_50016_.m_49966_(), captureBlockEntityTag(level, pos), null, true, true);
        rememberBlockDropCleanupZone(level, pos);
        checkpointDirector.markRollbackTechnicalInstability(level, pos, 24, 50, 160L, "rollback_unstable_non_player_block_break");
    }

    public void captureNearbyBlockStateCheck(ServerPlayer player, BlockPos center, int horizontalRadius, int verticalRadius) {
        passiveBlockWatchCoordinator.captureNearbyBlockStateCheck(player, center, horizontalRadius, verticalRadius);
    }

    /**
     * Returns true only when m_46805_ holds for pos and the block is Lootr-managed. Only then are
     * tracking suppressed and instability marked.
     */
    public boolean beforePotentialLootrContainerInteraction(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!level.m_46805_(pos)) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        if (!isLootrManagedRollbackBlock(level, pos, state)) {
            return false;
        }

        // Without a server, time 0 is used, so the interaction expires at 80.
        long now = player.m_20194_() == null ? 0L : player.m_20194_().m_129783_().m_46467_();
        recentLootrContainerInteractions.put(player.m_20148_(), new RecentLootrContainerInteraction(level.m_46472_(), pos, now + 80L));
        containerReturnCoordinator.suppressPlayerContainerTracking(player);
        // Opening a Lootr container marks rollback around it as unstable.
        checkpointDirector.markRollbackTechnicalInstability(level, pos, 12, 45, 160L, "lootr_no_touch_runtime_open");
        return true;
    }

    public void watchSpecialBlockEntityInteraction(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        if (isLootrManagedRollbackBlock(level, pos, level.m_8055_(pos))) {
            // Lootr blocks are not registered as a generic watch; rollback around them is marked unstable instead.
            checkpointDirector.markRollbackTechnicalInstability(level, pos, 12, 45, 160L, "lootr_requires_dedicated_adapter_no_generic_watch");
            return;
        }

        passiveBlockWatchCoordinator.watchSpecialBlockEntityInteraction(player, pos);
    }

    /**
     * Positions below m_141937_ or at or above m_151558_ are rejected. The lower bound is
     * inclusive, the upper exclusive.
     */
    public boolean shouldCaptureUniversalBlockMutation(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) {
            return false;
        }
        if (entityRollbackMutationGuard || returnCleanupCoordinator.isActive()) {
            return false;
        }
        return blockReturnTrackingGate.canTrackWorldBlockChange(level);
    }

    private enum LoopImpactKind {
        BLOCK,
        ITEM,
        ENTITY
    }

    private static final class PendingSleepCheckpoint {
        private final long createdGameTime;
        private final long verifyGameTime;
        private boolean sawSleeping;

        private PendingSleepCheckpoint(long createdGameTime, long verifyGameTime) {
            // Times are clamped so createdGameTime is never negative and verifyGameTime is never
            // before it. Created 50 with verify 20 gives verify 50.
            this.createdGameTime = Math.max(0L, createdGameTime);
            this.verifyGameTime = Math.max(this.createdGameTime, verifyGameTime);
        }
    }

    private static final class RecentLootrContainerInteraction {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final long expireGameTime;

        private RecentLootrContainerInteraction(ResourceKey<Level> dimension, BlockPos pos, long expireGameTime) {
            this.dimension = dimension;
            // A null pos is stored as BlockPos.f_121853_, so pos is never null.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.expireGameTime = Math.max(0L, expireGameTime);
        }
    }

    private enum AdvancementValue {
        NORMAL,
        ADVANCED,
        CHALLENGE
    }
}

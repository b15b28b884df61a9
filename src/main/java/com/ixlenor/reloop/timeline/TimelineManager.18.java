package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.ContainerReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.ExperienceOrbReturnRestorer;
import com.ixlenor.reloop.timeline.restore.FluidReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.PlayerReturnVerifier;
import com.ixlenor.reloop.timeline.rollback.BlockRollbackPlan;
import com.ixlenor.reloop.timeline.rollback.VanillaRollbackClassifier;
import com.ixlenor.reloop.timeline.world.GeneratedWorldAreaTracker;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public final class TimelineManager {
    private boolean returnOperationActive;
    private final GeneratedWorldAreaTracker generatedWorldAreaTracker = new GeneratedWorldAreaTracker();
    private final ExperienceOrbReturnRestorer experienceOrbReturnRestorer = new ExperienceOrbReturnRestorer();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final BossFightDirector bossFightDirector = new BossFightDirector();
    /**
     * returnCleanupCoordinator is declared above this field, so it is already assigned when passed
     * here. A field declared below would still be null at this point, so keep any collaborator
     * this constructor receives above it.
     */
    private final ContainerReturnCoordinator containerReturnCoordinator = new ContainerReturnCoordinator(checkpointDirector,
            blockEntityContainerReturnRestorer, returnCleanupCoordinator, this::captureBlockEntityTag,
            this::areBlockEntityTagsEqual, this::addWorldBlockImpactRecord, 160L);
    private final FluidReturnCoordinator fluidReturnCoordinator = new FluidReturnCoordinator(this::isFluidOrWaterloggedRollback,
            this::sendBlockUpdateToNearbyPlayers);

    private enum BlockLedgerSafetyResult {
        SAFE,
        BLOCK_ENTITY,
        FLUID,
        GRAVITY,
        COMPLEX,
        UNSAFE
    }

    /**
     * Null inputs, a y below m_141937_ and a y at or above m_151558_ are all rejected before
     * m_46805_ is consulted.
     */
    private boolean isSafeLoadedBlockSyncTarget(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        int y = pos.m_123342_();
        if (y < level.m_141937_() || y >= level.m_151558_()) {
            return false;
        }

        return level.m_46805_(pos);
    }

    /**
     * Neighbours are rebuilt before the centre so the centre sees their updated states. They are
     * rebuilt again afterwards so they react to the centre's new state. That is 13 calls per area.
     */
    private void rebuildConnectivityArea(ServerLevel level, BlockPos center) {
        if (level == null || center == null) {
            return;
        }

        for (Direction direction : Direction.values()) {
            rebuildConnectivityStateAt(level, center.m_121945_(direction));
        }

        rebuildConnectivityStateAt(level, center);

        for (Direction direction : Direction.values()) {
            rebuildConnectivityStateAt(level, center.m_121945_(direction));
        }
    }

    /**
     * If the restored state is multipart, its companion is restored. If the position was air
     * before and multipart after, the companion left by the placed block is removed instead.
     */
    private void applyMultipartCompanionAfterRestore(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState) {
        if (level == null || pos == null) {
            return;
        }

        if (isMultipartRollbackState(beforeState)) {
            restoreMultipartCompanion(level, pos, beforeState);
            return;
        }

        if (beforeState != null && beforeState.m_60795_() && isMultipartRollbackState(afterState)) {
            deleteMultipartCompanionAfterRollback(level, pos, afterState);
        }
    }

    /**
     * Fills the companion from beforeState ahead of the restore. It writes only if the companion
     * is currently air or the same block, so a different block standing there is left untouched.
     */
    private void prepareMultipartCompanionBeforeRestore(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState) {
        if (level == null || pos == null || beforeState == null || beforeState.m_60795_()) {
            return;
        }

        if (!isMultipartRollbackState(beforeState)) {
            return;
        }

        BlockPos companionPos = getMultipartCompanionPos(pos, beforeState);
        BlockState companionExpected = getMultipartCompanionExpectedState(beforeState);
        if (companionPos == null || companionExpected == null || !level.m_46805_(companionPos)) {
            return;
        }

        BlockState currentCompanion = level.m_8055_(companionPos);
        if (statesMatchForRollback(currentCompanion, companionExpected)) {
            return;
        }
        if (!currentCompanion.m_60795_() && currentCompanion.m_60734_() != companionExpected.m_60734_()) {
            return;
        }

        // The state is re-read after the write so clients receive what the level actually holds.
        level.m_7731_(companionPos, companionExpected, 50);
        level.m_5518_().m_7174_(companionPos);
        forceSimpleBlockSync(level, companionPos, level.m_8055_(companionPos));
    }

    private void restoreMultipartCompanion(ServerLevel level, BlockPos pos, BlockState expectedState) {
        BlockPos companionPos = getMultipartCompanionPos(pos, expectedState);
        BlockState companionExpected = getMultipartCompanionExpectedState(expectedState);
        if (companionPos == null || companionExpected == null || !level.m_46805_(companionPos)) {
            return;
        }

        BlockState current = level.m_8055_(companionPos);
        // An exact match still resyncs clients. This uses equals, while the pre-restore path uses
        // statesMatchForRollback.
        if (current.equals(companionExpected)) {
            forceSimpleBlockSync(level, companionPos, current);
            return;
        }

        if (!current.m_60795_() && current.m_60734_() != companionExpected.m_60734_()) {
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Multipart companion protected: dim={}, pos={}, expected={}, current={}",
                        level.m_46472_().m_135782_(),
                        companionPos,
                        blockStateId(companionExpected),
                        blockStateId(current));
            }
            return;
        }

        level.m_7731_(companionPos, companionExpected, 50);
        level.m_5518_().m_7174_(companionPos);
        forceSimpleBlockSync(level, companionPos, level.m_8055_(companionPos));
    }

    private void deleteMultipartCompanionAfterRollback(ServerLevel level, BlockPos pos, BlockState afterState) {
        BlockPos companionPos = getMultipartCompanionPos(pos, afterState);
        if (companionPos == null || !level.m_46805_(companionPos)) {
            return;
        }

        BlockState current = level.m_8055_(companionPos);
        if (current.m_60795_()) {
            return;
        }

        // The companion is removed only if it is the same block as afterState. Any other block
        // there survives.
        if (current.m_60734_() != afterState.m_60734_()) {
            return;
        }

        level.m_7731_(companionPos, Blocks.f_50016_.m_49966_(), 50);
        level.m_5518_().m_7174_(companionPos);
        // The air state is sent directly and is not re-read from the level.
        forceSimpleBlockSync(level, companionPos, Blocks.f_50016_.m_49966_());
    }

    /**
     * States that are not connectivity-sensitive are only resynced. Sensitive ones are recomputed
     * from their neighbours first.
     */
    private void rebuildConnectivityStateAt(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos)) {
            return;
        }

        BlockState state = level.m_8055_(pos);
        if (!isConnectivitySensitiveRollbackState(state)) {
            forceSimpleBlockSync(level, pos, state);
            return;
        }

        // The rebuilt state is written only when it is non-null, differs from the current state
        // and is not air. So this path can change a block but never delete it.
        BlockState rebuilt = rebuildStateFromNeighbors(level, pos, state);
        if (rebuilt != null && !rebuilt.equals(state) && !rebuilt.m_60795_()) {
            level.m_7731_(pos, rebuilt, 114);
            state = level.m_8055_(pos);
        }

        // m_46672_ runs with the final block even when nothing was rewritten.
        level.m_46672_(pos, state.m_60734_());
        forceSimpleBlockSync(level, pos, state);
    }

    /**
     * Folds m_60728_ over all six directions and skips neighbours that fail m_46805_. If any step
     * yields null or air, the original state is returned, so a partial fold never turns the block
     * into air.
     */
    private BlockState rebuildStateFromNeighbors(ServerLevel level, BlockPos pos, BlockState state) {
        if (level == null || pos == null || state == null) {
            return state;
        }

        BlockState result = state;
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.m_121945_(direction);
            if (!level.m_46805_(neighborPos)) {
                continue;
            }

            BlockState neighborState = level.m_8055_(neighborPos);
            result = result.m_60728_(direction, neighborState, level, pos, neighborPos);
            if (result == null || result.m_60795_()) {
                return state;
            }
        }

        return result;
    }

    private void forceFluidAreaSync(ServerLevel level, BlockPos center, int radius) {
        fluidReturnCoordinator.forceFluidAreaSync(level, center, radius);
    }

    private void tickPendingFluidWakeWork(MinecraftServer server, int maxTasks) {
        fluidReturnCoordinator.tickPendingFluidWakeWork(server, maxTasks, 20);
    }

    /**
     * The range is serverViewDistance floored at 2, plus 2, times 16 blocks, measured from the
     * block centre. For example, a view distance of 10 gives 192 blocks, which is 36864 squared,
     * and 0 is treated as 2, giving 64 blocks. Removed players and players with a null f_8906_ are
     * skipped.
     */
    private void sendBlockUpdateToNearbyPlayers(ServerLevel level, BlockPos pos) {
        if (!isSafeLoadedBlockSyncTarget(level, pos) || level.m_7654_() == null) {
            return;
        }

        int serverViewDistance = Math.max(2, level.m_7654_().m_6846_().m_11312_());
        double packetRange = (serverViewDistance + 2) * 16.0D;
        double packetRangeSqr = packetRange * packetRange;

        ClientboundBlockUpdatePacket packet = new ClientboundBlockUpdatePacket(level, pos);

        double x = pos.m_123341_() + 0.5D;
        double y = pos.m_123342_() + 0.5D;
        double z = pos.m_123343_() + 0.5D;

        for (ServerPlayer player : level.m_6907_()) {
            if (player == null || player.m_213877_() || player.f_8906_ == null) {
                continue;
            }

            double distanceSq = player.m_20275_(x, y, z);
            if (distanceSq > packetRangeSqr) {
                continue;
            }

            player.f_8906_.m_9829_(packet);
        }
    }

    /**
     * Uses a fixed 96-block sphere (9216 squared) that does not depend on view distance. If no
     * packet is built, nothing is sent.
     */
    private void sendBlockEntityDataToNearbyPlayers(ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        if (level == null || pos == null || blockEntity == null) {
            return;
        }

        ClientboundBlockEntityDataPacket packet = ClientboundBlockEntityDataPacket.m_195640_(blockEntity);
        if (packet == null) {
            return;
        }

        double cx = pos.m_123341_() + 0.5D;
        double cy = pos.m_123342_() + 0.5D;
        double cz = pos.m_123343_() + 0.5D;
        double maxDistanceSqr = 96.0D * 96.0D;

        for (ServerPlayer player : level.m_6907_()) {
            double dx = player.m_20185_() - cx;
            double dy = player.m_20186_() - cy;
            double dz = player.m_20189_() - cz;
            if ((dx * dx) + (dy * dy) + (dz * dz) <= maxDistanceSqr) {
                player.f_8906_.m_9829_(packet);
            }
        }
    }

    /**
     * Counts detail lines dropped while shouldLogReturnDebug is false. The count is reported once,
     * as a single line, the next time logging is allowed, and then reset.
     */
    private int suppressedBlockRollbackDetailLogs;

    private void logSimpleBlockRollbackDetail(
            String result,
            ServerLevel level,
            BlockPos pos,
            BlockState beforeState,
            BlockState afterState,
            BlockState currentState
    ) {
        if (!ReLoopConfig.enableDebugLog() || level == null) {
            return;
        }

        MinecraftServer server = level.m_7654_();
        if (!shouldLogReturnDebug(server)) {
            suppressedBlockRollbackDetailLogs++;
            return;
        }
        if (suppressedBlockRollbackDetailLogs > 0) {
            ReLoop.LOGGER.debug(
                    "[Re:Loop] Simple block rollback detail suppressed: count={}",
                    suppressedBlockRollbackDetailLogs
            );
            suppressedBlockRollbackDetailLogs = 0;
        }

        // Classification here only feeds the log text, and the extra arguments are passed as null.
        BlockRollbackPlan plan = VanillaRollbackClassifier.classify(beforeState, afterState, null, null);
        ReLoop.LOGGER.debug(
                "[Re:Loop] Simple block rollback detail: result={}, action={}, change={}, phase={}, flags={}, dim={}, pos={}, before={}, after={}, current={}",
                result,
                plan.action(),
                plan.changeKind(),
                plan.phase(),
                plan.flagsText(),
                level.m_46472_().m_135782_(),
                pos,
                blockStateId(beforeState),
                blockStateId(afterState),
                blockStateId(currentState)
        );
    }

    /**
     * The registry key followed by the property map text. A null state yields "null".
     */
    private String blockStateId(BlockState state) {
        if (state == null) {
            return "null";
        }

        return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())) + state.m_61148_().toString();
    }

    /**
     * Strict safety off means every change is SAFE, and a null on either side means UNSAFE. An
     * air/non-air flip is SAFE before any other test. If either side is fluid or waterlogged the
     * change is SAFE and the later tests are skipped. Otherwise the checks run in order: block
     * entity, then gravity, then complex shape, and the first match wins. Gravity and complex
     * shape apply only when their config allowance is off.
     */
    private BlockLedgerSafetyResult getBlockLedgerSafetyResult(BlockState beforeState, BlockState afterState) {
        if (!ReLoopConfig.enableStrictBlockLedgerSafety()) {
            return BlockLedgerSafetyResult.SAFE;
        }

        if (beforeState == null || afterState == null) {
            return BlockLedgerSafetyResult.UNSAFE;
        }

        if (beforeState.m_60795_() != afterState.m_60795_()) {
            return BlockLedgerSafetyResult.SAFE;
        }

        if (!isFluidOrWaterloggedRollback(beforeState) && !isFluidOrWaterloggedRollback(afterState)) {
            if (beforeState.m_155947_() || afterState.m_155947_()) {
                return BlockLedgerSafetyResult.BLOCK_ENTITY;
            }

            if (!ReLoopConfig.allowGravityBlockLedgerRecords()
                    && (isGravityBlock(beforeState) || isGravityBlock(afterState))) {
                return BlockLedgerSafetyResult.GRAVITY;
            }

            if (!ReLoopConfig.allowComplexShapeBlockLedgerRecords()
                    && (hasComplexMultiPartHint(beforeState) || hasComplexMultiPartHint(afterState))) {
                return BlockLedgerSafetyResult.COMPLEX;
            }

            return BlockLedgerSafetyResult.SAFE;
        }

        return BlockLedgerSafetyResult.SAFE;
    }

    /**
     * SAFE falls to the default branch and records nothing.
     */
    private void recordBlockLedgerRejection(ReLoopWorldData worldData, BlockLedgerSafetyResult result) {
        switch (result) {
            case BLOCK_ENTITY -> worldData.recordBlockLedgerRejectedBlockEntity();
            case FLUID -> worldData.recordBlockLedgerRejectedFluid();
            case GRAVITY -> worldData.recordBlockLedgerRejectedGravity();
            case COMPLEX -> worldData.recordBlockLedgerRejectedComplex();
            case UNSAFE -> worldData.recordBlockLedgerRejectedUnsafe();
            default -> {
            }
        }
    }

    private boolean hasFluidState(BlockState state) {
        FluidState fluidState = state.m_60819_();
        return fluidState != null && !fluidState.m_76178_();
    }

    private boolean isGravityBlock(BlockState state) {
        return state.m_60734_() instanceof FallingBlock;
    }

    /**
     * This is a name-based heuristic. Class names containing "machine", "contraption",
     * "multiblock", "door" or "bed" match, as do properties named "bed_part", "part" or "hinge".
     * Locale.ROOT keeps the lowercasing independent of the server's default locale.
     */
    private boolean hasComplexMultiPartHint(BlockState state) {
        String className = state.m_60734_().getClass().getName().toLowerCase(Locale.ROOT);
        if (className.contains("machine") || className.contains("contraption") || className.contains("multiblock")) {
            return true;
        }

        for (Property<?> property : state.m_61147_()) {
            String name = property.m_61708_().toLowerCase(Locale.ROOT);
            if ("bed_part".equals(name) || "part".equals(name) || "hinge".equals(name)) {
                return true;
            }
        }

        return className.contains("door") || className.contains("bed");
    }

    /**
     * Runs the same checks as prepareGlobalReturnOperation without starting anything. A failure
     * still records its reason on worldData.
     */
    public boolean canPrepareGlobalReturnOperation(ServerPlayer triggerPlayer) {
        ReLoopWorldData worldData = ReLoopWorldData.get(triggerPlayer.m_20194_());
        return validateGlobalReturnOperation(triggerPlayer, worldData);
    }

    public boolean prepareGlobalReturnOperation(ServerPlayer triggerPlayer) {
        ReLoopWorldData worldData = ReLoopWorldData.get(triggerPlayer.m_20194_());
        if (!validateGlobalReturnOperation(triggerPlayer, worldData)) {
            return false;
        }

        // The flag makes a concurrent or nested return fail validation. The finally clears it even
        // on an exception.
        returnOperationActive = true;
        try {
            return restoreConnectedPlayersFromCheckpoint(triggerPlayer);
        } finally {
            returnOperationActive = false;
        }
    }

    /**
     * Checks run in a fixed order, and only the first failing check's reason is recorded.
     */
    private boolean validateGlobalReturnOperation(ServerPlayer triggerPlayer, ReLoopWorldData worldData) {
        if (returnOperationActive || worldData.isRestoring()) {
            worldData.markRestoreFailure("return_operation_already_active");
            return false;
        }

        if (!ReLoopConfig.enableReturnSystem()) {
            worldData.markRestoreFailure("restore_disabled");
            return false;
        }

        if (!worldData.isCheckpointUsableForReturn()) {
            worldData.markRestoreFailure("checkpoint_not_ready");
            return false;
        }

        PlayerLoopData triggerData = worldData.getOrCreatePlayer(triggerPlayer.m_20148_());
        if (!triggerData.hasReturnByDeath()) {
            worldData.markRestoreFailure("trigger_not_return_holder");
            return false;
        }

        if (!canRestorePlayerFromCheckpoint(triggerPlayer, worldData)) {
            worldData.markRestoreFailure("trigger_not_restorable");
            return false;
        }

        return canRestoreConnectedPlayersFromCheckpoint(triggerPlayer, worldData);
    }

    /**
     * The order of these steps is relied on. The container flush runs once before restoring is
     * marked and again inside the restoring window, after the cleanup steps.
     * restoreBlockEntityContainersForReturn also runs on both sides of the block rollback, so the
     * second call sees the blocks that the rollback left.
     */
    public boolean restorePlayerFromCheckpoint(ServerPlayer player) {
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (returnOperationActive || worldData.isRestoring()) {
            worldData.markRestoreFailure("return_operation_already_active");
            return false;
        }

        if (!ReLoopConfig.enableReturnSystem()) {
            worldData.markRestoreFailure("restore_disabled");
            return false;
        }

        if (!worldData.isCheckpointUsableForReturn()) {
            worldData.markRestoreFailure("checkpoint_not_ready");
            return false;
        }

        if (!canRestorePlayerFromCheckpoint(player, worldData)) {
            worldData.markRestoreFailure("player_not_restorable");
            return false;
        }

        containerReturnCoordinator.flushForReturn(player.m_20194_(), returnCleanupCoordinator);
        flushBlockStateTrackingBeforeReturn(player.m_20194_());
        markOfflinePlayersPendingReturnRestore(player.m_20194_(), worldData);
        returnCleanupCoordinator.beginReturnCleanup(player.m_20194_());
        activatePendingPostExplosionRepair(player.m_20194_());

        ServerPlayer restoredPlayer;
        // worldData.isRestoring() is true only for this block, so a nested restore is refused with
        // "return_operation_already_active". The finally clears it even if a step throws. The
        // player-data steps below run after it is cleared.
        worldData.setRestoring(true);
        try {
            restoreTimelineStateForReturn(player.m_20194_(), worldData);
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
            restoreBlockEntityContainersForReturn(player.m_20194_());
            startSimpleBlockRollbackForReturn(player.m_20194_(), worldData);
            restoreBlockEntityContainersForReturn(player.m_20194_());
            bossFightDirector.restoreForReturn(player.m_20194_());
            restoreCheckpointExplosiveEntitiesForReturn(player.m_20194_());
            restoreCheckpointTemporalEntitiesForReturn(player.m_20194_());
            restoreCheckpointDecorationEntitiesForReturn(player.m_20194_());
            restoreCheckpointLivingEntitiesForReturn(player.m_20194_());
            // Later steps use the returned player rather than the argument.
            restoredPlayer = restorePlayerSnapshotOnly(player, worldData);
        } finally {
            worldData.setRestoring(false);
        }

        if (restoredPlayer != null) {
            // The inventory snapshot is applied both before and after restorePickedItemsForReturn,
            // so the state that step leaves is overwritten by the snapshot again.
            restorePlayerInventoryAndExternalStateFromSnapshot(restoredPlayer, worldData);
            restorePickedItemsForReturn(restoredPlayer.m_20194_(), worldData);
            restorePlayerInventoryAndExternalStateFromSnapshot(restoredPlayer, worldData);
            PlayerLoopData restoredData = worldData.getOrCreatePlayer(restoredPlayer.m_20148_());
            restoredData.incrementLoopCount();
            restoredData.markReturnAt(restoredPlayer.m_20194_().m_129783_().m_46467_());
            applyLoopProgression(restoredPlayer, restoredData);
            applyPostReturnSafetyCleanup(restoredPlayer);
            restorePlayerPhysicalStateFromSnapshot(restoredPlayer, worldData);
            forcePostReturnInteractionSync(restoredPlayer);
            applyPostReturnVanillaEffects(restoredPlayer);
            triggerReturnFogEffect(restoredPlayer, restoredData);
            triggerDeathPressureEffect(restoredPlayer, restoredData);
            PlayerReturnVerifier.schedule(restoredPlayer);
            restoredData.markDeathPressureReturnHandled();
            restoredData.resetCheckpointAdvancementCount();
            restoredData.resetCheckpointImpact();
            worldData.markRestoreSuccess();
            clearFailedLoopRuntimeMemoryAfterSuccessfulReturn(restoredPlayer.m_20194_(), worldData);
            // m_77762_ is called after every data change above.
            worldData.m_77762_();
        } else {
            // On a null result the world-side steps above have already run and are not undone.
            // Only the failure reason is recorded.
            worldData.markRestoreFailure("snapshot_restore_failed");
        }

        return restoredPlayer != null;
    }

    /**
     * Players that do not require a restore are skipped. One required player that cannot be
     * restored fails the whole return, and no required players at all, including an empty list,
     * also fails.
     */
    private boolean canRestoreConnectedPlayersFromCheckpoint(ServerPlayer triggerPlayer, ReLoopWorldData worldData) {
        boolean hasRequiredPlayer = false;
        List<ServerPlayer> connectedPlayers = triggerPlayer.m_20194_().m_6846_().m_11314_();
        for (ServerPlayer connectedPlayer : connectedPlayers) {
            if (!requiresReturnRestore(connectedPlayer, worldData)) {
                continue;
            }

            hasRequiredPlayer = true;
            if (!canRestorePlayerFromCheckpoint(connectedPlayer, worldData)) {
                worldData.markRestoreFailure("required_player_not_restorable");
                return false;
            }
        }

        if (!hasRequiredPlayer) {
            worldData.markRestoreFailure("no_required_players");
            return false;
        }

        return true;
    }

}

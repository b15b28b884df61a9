package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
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
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Drives the per-tick global maintenance for returns and rollbacks, and decides which chunk loads
 * are queued for a rollback audit.
 */
public final class TimelineManager {
    private final Deque<CheckpointFallingBlockRecord> pendingCheckpointFallingBlockRestores = new ArrayDeque<>();
    private int passiveGlobalMaintenancePhase = 0;
    private final GeneratedWorldAreaTracker generatedWorldAreaTracker = new GeneratedWorldAreaTracker();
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
    private final BossFightDirector bossFightDirector = new BossFightDirector();
    private final WitchScentDirector witchScentDirector = new WitchScentDirector();
    private final ContainerReturnCoordinator containerReturnCoordinator = new ContainerReturnCoordinator(
            checkpointDirector,
            blockEntityContainerReturnRestorer,
            returnCleanupCoordinator,
            this::captureBlockEntityTag,
            this::areBlockEntityTagsEqual,
            this::addWorldBlockImpactRecord,
            160L);
    private final Deque<PendingCheckpointEntityCapture> pendingCheckpointEntityCaptures = new ArrayDeque<>();
    /**
     * While this map or hotChunkMutationRecords is non-empty, the passive block watch does not
     * run.
     */
    private final Map<WorldMutationStormChunkKey, WorldMutationStormRecord> worldMutationStormChunks = new HashMap<>();
    private final Map<WorldMutationStormChunkKey, HotChunkMutationRecord> hotChunkMutationRecords = new HashMap<>();
    private final Map<UniversalBlockMutationKey, UniversalBlockMutationRecord> pendingUniversalBlockMutations =
            new LinkedHashMap<>();
    /**
     * Holds -1 until critical return debt has been seen.
     */
    private long lastPostReturnCriticalDebtGameTime = -1L;
    /**
     * Paired with pendingChunkLoadAuditKeys; both must be cleared together.
     */
    private final Deque<WorldMutationStormChunkKey> pendingChunkLoadAudits = new ArrayDeque<>();
    private final Set<WorldMutationStormChunkKey> pendingChunkLoadAuditKeys = new HashSet<>();
    /**
     * Holds -1 until the expiry maintenance has run once.
     */
    private long lastRuntimeExpiryMaintenanceGameTime = -1L;
    private final Deque<BlockImpactRecord> pendingSimpleBlockRollbackRecords = new ArrayDeque<>();
    private boolean blockRollbackLedgerStagingActive = false;

    /**
     * Runs each stage only when the tick budget allows it, and builds the return report twice. The
     * second report reflects the work done earlier in the same tick.
     */
    private void tickCriticalGlobalMaintenance(MinecraftServer server) {
        if (server == null) {
            return;
        }
        beginReLoopTickBudget();
        // Hitch detection is skipped during world-entry warmup.
        if (!isWorldEntryWarmupActive(server)) {
            detectChunkEntryHitchAndQuarantine(server);
        }
        tickRuntimeExpiryMaintenance(server);
        // During world-entry warmup with no cleanup and no restore running, any held chunk tickets
        // are dropped and the rest of the tick is skipped.
        if (isWorldEntryWarmupActive(server) && !returnCleanupCoordinator.isActive()
                && !ReLoopWorldData.get(server).isRestoring()) {
            if (returnChunkTicketScope.hasActiveTickets()) {
                returnChunkTicketScope.releaseAll(server);
            }
            return;
        }

        boolean chunkLoadAuditSources = hasChunkLoadAuditSources(server);
        // Audits drain 4 per tick while return cleanup is active and 1 otherwise. When no audit
        // source remains, the queue and its key set are cleared together so the two stay in step.
        if (!pendingChunkLoadAudits.isEmpty() && chunkLoadAuditSources
                && canRunReLoopHeavyWork(server, "chunk_load_audit")) {
            long startedAt = beginReLoopSection();
            tickPendingChunkLoadAudits(server, returnCleanupCoordinator.isActive() ? 4 : 1);
            endReLoopSection(server, "chunk_load_audit", startedAt);
        } else if (!pendingChunkLoadAudits.isEmpty() && !chunkLoadAuditSources) {
            pendingChunkLoadAudits.clear();
            pendingChunkLoadAuditKeys.clear();
        }
        if (!pendingUniversalBlockMutations.isEmpty()
                && canRunReLoopHeavyWork(server, "universal_block_mutations")) {
            long startedAt = beginReLoopSection();
            tickPendingUniversalBlockMutations(server);
            endReLoopSection(server, "universal_block_mutations", startedAt);
        }
        if (canRunReLoopHeavyWork(server, "world_mutation_storm_ledger_flush")) {
            long startedAt = beginReLoopSection();
            // The ledger flush budget is 2048 while return cleanup is active and 128 otherwise,
            // since Math.max(512, 2048) is 2048 and Math.max(96, 128) is 128.
            flushWorldMutationStormBlockLedger(
                    server,
                    returnCleanupCoordinator.isActive()
                            ? Math.max(512, 2048)
                            : Math.max(96, 128));
            endReLoopSection(server, "world_mutation_storm_ledger_flush", startedAt);
        }
        if (passiveBlockWatchCoordinator.hasPendingReturnFlush()
                && canRunReLoopHeavyWork(server, "pre_return_block_capture")) {
            long startedAt = beginReLoopSection();
            passiveBlockWatchCoordinator.tickReturnFlush(
                    server,
                    32,
                    2_500_000L);
            endReLoopSection(server, "pre_return_block_capture", startedAt);
        }
        if (canRunReLoopHeavyWork(server, "post_explosion_repair")) {
            long startedAt = beginReLoopSection();
            tickPendingPostExplosionRepair(server);
            endReLoopSection(server, "post_explosion_repair", startedAt);
        }
        if (canRunReLoopHeavyWork(server, "simple_block_rollback")) {
            long startedAt = beginReLoopSection();
            tickPendingSimpleBlockRollback(server);
            endReLoopSection(server, "simple_block_rollback", startedAt);
        }

        // Downgrade stale living entity verification debt before the return report is built.
        int staleLivingVerificationDowngrades = entityReturnRestorer.downgradeStalePostReturnLivingVerificationDebt(
                server,
                returnCleanupCoordinator.isActive(),
                240,
                8);
        if (staleLivingVerificationDowngrades > 0 && ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.warn(
                    "[Re:Loop] Downgraded stale living entity debt before report: count={}",
                    staleLivingVerificationDowngrades);
        }

        // The report is built after the stale downgrades, so downgraded entries no longer count as
        // critical. The game time of the last critical debt is recorded here.
        ReturnVerificationReport report = buildReturnVerificationReport();
        if (report.hasCriticalDebt()) {
            lastPostReturnCriticalDebtGameTime = server.m_129783_().m_46467_();
        }

        // Advisory drop zones are trimmed to 16 only when more than 16 are pending and nothing is
        // critical.
        if (dropReturnCoordinator.pendingZoneDebtCount() > 16 && !report.hasCriticalDebt()
                && canRunReLoopAdvisoryWork(server, "trim_drop_zones")) {
            long startedAt = beginReLoopSection();
            dropReturnCoordinator.trimAdvisoryZones(16);
            endReLoopSection(server, "trim_drop_zones", startedAt);
        }
        // Once post-return work is quiet, all advisory drop zones are dropped and chunk tickets
        // are released.
        if (!returnCleanupCoordinator.isActive() && !report.hasCriticalDebt()
                && shouldQuietPostReturnAdvisoryWork(server)) {
            if (dropReturnCoordinator.pendingZoneDebtCount() > 0) {
                dropReturnCoordinator.trimAdvisoryZones(0);
            }
            if (returnChunkTicketScope.hasActiveTickets()) {
                returnChunkTicketScope.releaseAll(server);
            }
        }
        // The passive block watch waits while storm chunks, hot chunk records or drop-zone debt
        // exist, and while the return hot path is overloaded.
        if (!isReturnHotPathOverloaded(server) && worldMutationStormChunks.isEmpty()
                && hotChunkMutationRecords.isEmpty()
                && dropReturnCoordinator.pendingZoneDebtCount() <= 0
                && canRunReLoopAdvisoryWork(server, "passive_block_watch")) {
            long startedAt = beginReLoopSection();
            tickPendingBlockStateChecks(server);
            endReLoopSection(server, "passive_block_watch", startedAt);
        }
        if (canRunReLoopHeavyWork(server, "block_rollback_verification")) {
            long startedAt = beginReLoopSection();
            tickPendingBlockRollbackVerifications(server);
            endReLoopSection(server, "block_rollback_verification", startedAt);
        }
        if (canRunReLoopAdvisoryWork(server, "fluid_wake")) {
            long startedAt = beginReLoopSection();
            tickPendingFluidWakeWork(server, 32);
            endReLoopSection(server, "fluid_wake", startedAt);
        }
        if (shouldRunReturnHotPathWork(server, 0) && canRunReLoopHeavyWork(server, "return_debt_chunk_tickets")) {
            long startedAt = beginReLoopSection();
            requestReturnDebtChunkTickets(server, report);
            endReLoopSection(server, "return_debt_chunk_tickets", startedAt);
        }
        if (canRunReLoopHeavyWork(server, "return_chunk_ticket_scope_tick")) {
            long startedAt = beginReLoopSection();
            returnChunkTicketScope.tick(server);
            endReLoopSection(server, "return_chunk_ticket_scope_tick", startedAt);
        }
        // Deferred return work also runs while critical debt remains after cleanup has ended.
        boolean activeReturn = returnCleanupCoordinator.isActive() || report.hasCriticalDebt();
        if (activeReturn) {
            if (shouldRunReturnHotPathWork(server, 1) && canRunReLoopHeavyWork(server, "deferred_container_xp_work")) {
                long startedAt = beginReLoopSection();
                blockEntityContainerReturnRestorer.tickDeferredReturnWork(server);
                experienceOrbReturnRestorer.tickDeferredReturnOrbDebt(server);
                endReLoopSection(server, "deferred_container_xp_work", startedAt);
            }
            if (shouldRunReturnHotPathWork(server, 2)
                    && canRunReLoopHeavyWork(server, "deferred_explosive_falling_work")) {
                long startedAt = beginReLoopSection();
                tickDeferredTransientExplosiveCleanupDebt(server);
                tickDeferredFallingBlockReturnDebt(server);
                if (!pendingCheckpointFallingBlockRestores.isEmpty()) {
                    // Checkpoint falling-block restores go at most 4 per pass, under the entity
                    // rollback mutation guard.
                    runWithEntityRollbackMutationGuard(() -> restorePendingCheckpointFallingBlocksForReturn(server, 4));
                }
                endReLoopSection(server, "deferred_explosive_falling_work", startedAt);
            }
            if (shouldRunReturnHotPathWork(server, 3) && canRunReLoopHeavyWork(server, "deferred_checkpoint_fire_work")) {
                long startedAt = beginReLoopSection();
                tickDeferredCheckpointExplosiveReturnDebt(server);
                tickDeferredPostCheckpointFireReturnWork(server);
                endReLoopSection(server, "deferred_checkpoint_fire_work", startedAt);
            }
        }
        if ((!pendingCheckpointEntityCaptures.isEmpty() || entityReturnRestorer.hasPendingCheckpointEntityCapture())
                && canRunReLoopHeavyWork(server, "checkpoint_entity_capture")) {
            long startedAt = beginReLoopSection();
            tickPendingCheckpointEntityCaptures(server);
            endReLoopSection(server, "checkpoint_entity_capture", startedAt);
        }

        // The report is rebuilt because the work above can settle debt. Chunk tickets are released
        // when there is no critical debt, or when the only critical debt is entity debt from the
        // checkpoint living ledger, or when cleanup is inactive and no entity, simple-block or
        // debt-manager records are pending. Note that && binds tighter than ||, so each clause
        // stands alone.
        report = buildReturnVerificationReport();
        if ((!report.hasCriticalDebt()
                || report.hasOnlyCriticalDebt("entities")
                        && entityReturnRestorer.hasOnlyCheckpointLivingLedgerCriticalDebt()
                || !returnCleanupCoordinator.isActive()
                        && entityReturnRestorer.pendingCriticalReturnDebtCount() <= 0
                        && pendingSimpleBlockRollbackRecords.isEmpty()
                        && blockRollbackDebtManager.countPendingRecords() <= 0)
                && returnChunkTicketScope.hasActiveTickets()) {
            returnChunkTicketScope.releaseAll(server);
        }
        // The entity debt detail is logged every 100 game ticks, only with debug logging on.
        if (ReLoopConfig.enableDebugLog()
                && entityReturnRestorer.pendingCriticalReturnDebtCount() > 0
                && server.m_129783_().m_46467_() % 100L == 0L) {
            ReLoop.LOGGER.warn("[Re:Loop] Entity critical debt detail: {}", entityReturnRestorer.criticalDebtDebugSummary());
        }
        report.maybeLog(server, returnCleanupCoordinator.isActive() ? "active_return" : "post_return");
        tickReturnDebtStaleMonitor(server, report);
        // The keep-active decision comes from the rebuilt report, so cleanup stays up only while
        // that report still asks for it.
        returnCleanupCoordinator.tick(server, shouldKeepReturnCleanupActive(report));

        // Outside active cleanup the container coordinator ticks with no budget check. While
        // cleanup is active it ticks only in the hot-path group further down.
        if (!returnCleanupCoordinator.isActive()) {
            containerReturnCoordinator.tick(server, returnCleanupCoordinator);
        }

        if (returnCleanupCoordinator.isActive()) {
            if (shouldRunReturnHotPathWork(server, 0) && canRunReLoopHeavyWork(server, "active_container_return_work")) {
                long startedAt = beginReLoopSection();
                blockEntityContainerReturnRestorer.tickReturnWork(server, returnCleanupCoordinator);
                endReLoopSection(server, "active_container_return_work", startedAt);
            }
            if (shouldRunReturnHotPathWork(server, 1) && canRunReLoopHeavyWork(server, "active_item_xp_return_work")) {
                long startedAt = beginReLoopSection();
                experienceOrbReturnRestorer.tickReturnOrbWork(server, returnCleanupCoordinator);
                itemReturnRestorer.tickReturnItemWork(server, returnCleanupCoordinator);
                endReLoopSection(server, "active_item_xp_return_work", startedAt);
            }
            if (shouldRunReturnHotPathWork(server, 2)
                    && canRunReLoopHeavyWork(server, "active_container_fire_explosive_work")) {
                long startedAt = beginReLoopSection();
                containerReturnCoordinator.tick(server, returnCleanupCoordinator);
                tickPendingCheckpointExplosiveReturnWork(server, 24);
                tickPendingPostCheckpointFireReturnWork(server, 32);
                endReLoopSection(server, "active_container_fire_explosive_work", startedAt);
            }
            if (shouldRunReturnHotPathWork(server, 3) && canRunReLoopHeavyWork(server, "active_drop_entity_work")) {
                long startedAt = beginReLoopSection();
                dropReturnCoordinator.tick(server);
                runWithEntityRollbackMutationGuard(
                        () -> entityReturnRestorer.tickPostReturnLivingEntityVerification(server, returnCleanupCoordinator));
                endReLoopSection(server, "active_drop_entity_work", startedAt);
            }
        }
        tickPendingSleepCheckpoints(server);
        tickTimelineStateVerification(server);
        PlayerReturnVerifier.tick(server);
        bossFightDirector.tick(server);
        if (canRunReLoopHeavyWork(server, "unloaded_block_rollback")) {
            long startedAt = beginReLoopSection();
            tickPendingUnloadedBlockRollback(server);
            endReLoopSection(server, "unloaded_block_rollback", startedAt);
        }
        if (canRunReLoopAdvisoryWork(server, "hot_rollback_chunk_decay")) {
            long startedAt = beginReLoopSection();
            tickHotRollbackChunks(server);
            endReLoopSection(server, "hot_rollback_chunk_decay", startedAt);
        }
    }

    /**
     * Runs at most once every 20 game ticks. A stored value of -1 means it has never run, so the
     * first call always goes through. For example, with the last run at 100, a call at 115 returns
     * early and a call at 120 runs.
     */
    private void tickRuntimeExpiryMaintenance(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        if (lastRuntimeExpiryMaintenanceGameTime >= 0L
                && now - lastRuntimeExpiryMaintenanceGameTime < 20L) {
            return;
        }
        lastRuntimeExpiryMaintenanceGameTime = now;
        cleanupSuspectWorldChunks(server);
        cleanupEntityMutationStormChunks(server);
        cleanupWorldMutationStormChunks(server);
        cleanupHotChunkMutationRecords(server);
    }

    /**
     * Passive watches need an active checkpoint with no restore in progress. They pause during
     * world-entry warmup, and while return cleanup is active on an overloaded hot path.
     */
    private void tickPassiveGlobalMaintenance(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || !worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }
        if (isWorldEntryWarmupActive(server)) {
            return;
        }
        if (returnCleanupCoordinator.isActive() && isReturnHotPathOverloaded(server)) {
            return;
        }

        // Spread the passive watches over six ticks, one group per tick.
        int phase = Math.floorMod(passiveGlobalMaintenancePhase++, 6);
        switch (phase) {
            case 0:
                tickTrackedFallingBlocks(server);
                tickTrackedPostCheckpointItems(server);
                break;
            case 1:
                tickTrackedTemporalEntities(server);
                tickCheckpointExplosiveEntities(server);
                break;
            case 2:
                tickTrackedLivingEntities(server);
                break;
            case 3:
                tickFireCombustionWatch(server);
                break;
            case 4:
                witchScentDirector.tick(server, worldData);
                break;
            case 5:
                // Generated-world tracking is skipped while passive world watch backs off.
                if (!shouldBackoffPassiveWorldWatch()) {
                    generatedWorldAreaTracker.tick(server);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ignored when witch scent AI is disabled, or when the entity is not in a ServerLevel that has
     * a server.
     */
    public void onLivingTargetChange(LivingChangeTargetEvent event) {
        if (event == null || !ReLoopConfig.enableWitchScentAi()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level) || level.m_7654_() == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(level.m_7654_());
        witchScentDirector.onLivingTargetChange(event, worldData);
    }

    public void onChunkLoad(ServerLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        // Audits are queued only when both the return system and the block impact ledger are
        // enabled.
        if (server == null || !ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableBlockImpactLedger()) {
            return;
        }
        // The probe sits at the chunk centre, at y = max(minimum build height, 64). For chunk (2,
        // -3) that gives x = 40 and z = -40.
        BlockPos probe = new BlockPos(
                (chunkPos.f_45578_ << 4) + 8,
                Math.max(level.m_141937_(), 64),
                (chunkPos.f_45579_ << 4) + 8);
        // Chunks flagged as suspect, and chunks quarantined as tainted, are never queued for an
        // audit.
        if (isSuspectWorldChunk(server, level.m_46472_(), probe)) {
            return;
        }
        if (blockRollbackDebtManager.isReLoopTaintedChunkQuarantined(server, level.m_46472_(), chunkPos.f_45578_,
                chunkPos.f_45579_)) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!shouldEnqueueChunkLoadAudit(level, chunkPos, worldData)) {
            return;
        }
        enqueueChunkLoadAudit(level.m_46472_(), chunkPos.f_45578_, chunkPos.f_45579_);
    }

    /**
     * A chunk is queued when the debt manager holds debt for it, or when unloaded rollback debt
     * exists and some of it falls in this chunk. The global check short-circuits the per-chunk
     * count when there is none.
     */
    private boolean shouldEnqueueChunkLoadAudit(ServerLevel level, ChunkPos chunkPos, ReLoopWorldData worldData) {
        if (level == null || chunkPos == null || worldData == null) {
            return false;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        if (blockRollbackDebtManager.hasChunkDebt(dimension, chunkPos.f_45578_, chunkPos.f_45579_)) {
            return true;
        }
        return worldData.hasUnloadedBlockRollbackDebt()
                && worldData.countUnloadedBlockRollbackDebtInChunk(dimension, chunkPos.f_45578_, chunkPos.f_45579_) > 0;
    }

    /**
     * Any one of these keeps the chunk-load audit queue alive. Active ledger staging counts even
     * when no records exist yet.
     */
    private boolean hasChunkLoadAuditSources(MinecraftServer server, ReLoopWorldData worldData) {
        if (server == null || worldData == null) {
            return false;
        }
        return worldData.hasBlockImpactLedgerRecords()
                || worldData.hasUnloadedBlockRollbackDebt()
                || blockRollbackDebtManager.hasPendingDebt()
                || blockRollbackDebtManager.hasHotChunks()
                || !pendingSimpleBlockRollbackRecords.isEmpty()
                || blockRollbackLedgerStagingActive;
    }

    /**
     * Fetches the world data and defers to the overload above. Returns false for a null server.
     */
    private boolean hasChunkLoadAuditSources(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        return hasChunkLoadAuditSources(server, ReLoopWorldData.get(server));
    }

}

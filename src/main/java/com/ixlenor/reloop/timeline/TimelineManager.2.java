package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.BlockEntityContainerReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ContainerReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.EntityReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ExperienceOrbReturnRestorer;
import com.ixlenor.reloop.timeline.restore.FluidReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.ReturnChunkTicketScope;
import com.ixlenor.reloop.timeline.restore.ReturnVerificationReport;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Coordinates checkpoints, return rollback and the cleanup debt left behind. The constructor is
 * private, so instances are only created inside this class.
 */
public final class TimelineManager {
    private boolean entityRollbackMutationGuard = false;
    private boolean loggedFirstPlayerInit = false;
    /**
     * At 20 ticks per second, 2400 and 6000 ticks are two and five minutes. Warnings repeat no
     * more often than every 600 ticks.
     */
    private static final long RETURN_DEBT_STALE_WARN_TICKS = 2400L;
    private static final long RETURN_DEBT_STALE_HARD_WARN_TICKS = 6000L;
    private static final long RETURN_DEBT_STALE_LOG_INTERVAL_TICKS = 600L;

    private String lastReturnDebtSummary = "";
    /**
     * -1 means no stable period is recorded. The other game-time fields use the same sentinel.
     */
    private long returnDebtStableSinceGameTime = -1L;
    private long lastReturnDebtStaleLogGameTime = -1L;
    private final Map<UUID, TrackedFallingBlockRecord> trackedFallingBlockRecords = new HashMap<>();
    private long lastGlobalMaintenanceTick = -1L;
    private final ReturnChunkTicketScope returnChunkTicketScope = new ReturnChunkTicketScope();
    private final BlockEntityContainerReturnRestorer blockEntityContainerReturnRestorer = new BlockEntityContainerReturnRestorer();
    private final ExperienceOrbReturnRestorer experienceOrbReturnRestorer = new ExperienceOrbReturnRestorer();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();
    /**
     * Shares the returnCleanupCoordinator instance with containerReturnCoordinator below, so both
     * see one cleanup state.
     */
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
        returnCleanupCoordinator,
        itemReturnRestorer::isTossed,
        itemReturnRestorer::isProtectedPlayerItemEntity
    );
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    /**
     * The 160L is passed as a fixed value. This coordinator reuses the same checkpointDirector and
     * block-entity restorer as the rest of the manager.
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
    /**
     * Ids of players whose login initialization waits for the warmup. A set, so repeated logins
     * collapse into one entry.
     */
    private final Set<UUID> pendingWarmupPlayerInitialization = new HashSet<>();
    private final FluidReturnCoordinator fluidReturnCoordinator = new FluidReturnCoordinator(
        this::isFluidOrWaterloggedRollback,
        this::sendBlockUpdateToNearbyPlayers
    );
    private long lastExplosionRecordGameTime = -1L;

    private int simpleBlockRollbackDeferredPasses = 0;
    private long lastSimpleBlockRollbackDrainGameTime = -1L;
    private long lastSimpleBlockRollbackDebugLogTick = -1L;
    private long lastBlockRollbackDetailLogTick = -1L;
    private int blockRollbackDetailLogBudget = 0;
    private int suppressedBlockRollbackDetailLogs = 0;
    private long lastPostExplosionRepairDebugLogTick = -1L;

    private int pendingTimelineStateVerifyPasses = 0;
    private long nextTimelineStateVerifyGameTime = -1L;

    private static final int PENDING_BLOCK_PLACE_TTL_TICKS = 20;
    private static final int BLOCK_ROLLBACK_VERIFY_MAX_PER_TICK = 16;
    private static final int BLOCK_ROLLBACK_VERIFY_MAX_QUEUE = 16384;
    private static final int BLOCK_ROLLBACK_VERIFY_OVERFLOW_PROMOTE_PER_TICK = 128;
    private static final int RETURN_VISIBLE_RESTORE_RADIUS_BLOCKS = 96;
    private static final int RETURN_WARM_RESTORE_RADIUS_BLOCKS = 192;
    /**
     * Squares of the radii above: 96 * 96 = 9216 and 192 * 192 = 36864. They are compared against
     * squared distances without a square root.
     */
    private static final long RETURN_VISIBLE_RESTORE_RADIUS_SQR = 9216L;
    private static final long RETURN_WARM_RESTORE_RADIUS_SQR = 36864L;
    private static final int RETURN_CRITICAL_SYNC_BUDGET = 24;
    private static final int RETURN_CRITICAL_TICK_BUDGET = 32;
    private static final int RETURN_CRITICAL_MAX_TICKS = 60;
    private static final int UNLOADED_BLOCK_ROLLBACK_REQUEUE_BUDGET = 128;
    private static final int UNLOADED_BLOCK_ROLLBACK_CHECK_INTERVAL_TICKS = 2;
    private static final int PERSISTENT_UNLOADED_DEBT_LOAD_BUDGET = 128;
    private static final int PERSISTENT_UNLOADED_DEBT_CHUNK_BUCKET_LIMIT = 8192;
    private static final int UNLOADED_DEBT_PERSIST_INTERVAL_TICKS = 40;
    private static final int DEBUG_ROLLBACK_DRAIN_LOG_INTERVAL_TICKS = 40;
    private static final int DEBUG_UNLOADED_DEBT_LOG_INTERVAL_TICKS = 40;
    private static final int DEBUG_BLOCK_DETAIL_LOG_INTERVAL_TICKS = 40;
    private static final int DEBUG_BLOCK_DETAIL_LOG_BURST_PER_INTERVAL = 4;
    private static final int BLOCK_ROLLBACK_LEDGER_INITIAL_STAGE_BUDGET = 512;
    private static final int BLOCK_ROLLBACK_LEDGER_STAGE_BUDGET_PER_TICK = 256;
    private static final int BLOCK_ROLLBACK_PENDING_QUEUE_HARD_LIMIT = 16384;
    private static final int DEBUG_BLOCK_ROLLBACK_STAGE_LOG_INTERVAL_TICKS = 40;
    private static final int DEBUG_POST_EXPLOSION_REPAIR_LOG_INTERVAL_TICKS = 40;
    private static final int UNLOADED_BLOCK_ROLLBACK_MAX_RECORDS = 500000;
    private static final int CHUNK_LOAD_ROLLBACK_AUDIT_BUDGET = 128;
    private static final int CHUNK_LOAD_ROLLBACK_HOT_TICKS = 40;
    private static final int CHECKPOINT_MEMORY_GRACE_TICKS = 1200;
    private static final int SLEEP_CHECKPOINT_DELAY_TICKS = 30;
    private static final int SLEEP_CHECKPOINT_MAX_AGE_TICKS = 400;
    private static final int TIMELINE_STATE_VERIFY_PASSES = 40;
    private static final int TIMELINE_STATE_VERIFY_INTERVAL_TICKS = 1;
    private static final long ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS = 160L;
    private static final long ROLLBACK_TECHNICAL_MEDIUM_UNSTABLE_TICKS = 360L;
    private static final long ROLLBACK_TECHNICAL_LONG_UNSTABLE_TICKS = 700L;
    private static final int FALLING_BLOCK_TRACK_MAX_AGE_TICKS = 72000;
    private static final String RELOOP_CHECKPOINT_FALLING_RECORD_TAG = "ReLoopCheckpointFallingRecord";
    private static final double CHECKPOINT_FALLING_BLOCK_CAPTURE_RADIUS = 64.0;
    private static final double CHECKPOINT_FALLING_ENTITY_MATCH_RADIUS = 2.5;
    private static final int CHECKPOINT_FALLING_RESTORE_RETRY_TICKS = 20;
    private static final int FALLING_BLOCK_RETURN_INITIAL_BUDGET = 8;
    private static final int FALLING_BLOCK_RETURN_TICK_BUDGET = 4;
    /**
     * Time budgets in nanoseconds: 2,500,000 ns is 2.5 ms and 1,250,000 ns is 1.25 ms.
     */
    private static final long FALLING_BLOCK_RETURN_INITIAL_MAX_NANOS = 2500000L;
    private static final long FALLING_BLOCK_RETURN_TICK_MAX_NANOS = 1250000L;
    private static final double CHECKPOINT_EXPLOSIVE_CAPTURE_RADIUS = 64.0;
    private static final double CHECKPOINT_EXPLOSIVE_CLEANUP_RADIUS = 8.0;
    private static final int CHECKPOINT_EXPLOSIVE_RETURN_INITIAL_BUDGET = 16;
    private static final int CHECKPOINT_EXPLOSIVE_RETURN_TICK_BUDGET = 24;
    private static final int TRACKED_RUNTIME_ENTITY_MAX_PER_TICK = 32;
    private static final int CHECKPOINT_ENTITY_TRACK_MAX_PER_TICK = 16;
    private static final int TRACKED_ITEM_ENTITY_MAX_PER_TICK = 96;
    private static final int FALLING_BLOCK_TRACK_INTERVAL_TICKS = 2;
    private static final int ITEM_ENTITY_TRACK_INTERVAL_TICKS = 5;
    private static final int CHECKPOINT_EXPLOSIVE_TRACK_INTERVAL_TICKS = 4;
    private static final int FIRE_COMBUSTION_WATCH_HORIZONTAL_RADIUS = 3;
    private static final int FIRE_COMBUSTION_WATCH_DOWN = 1;
    private static final int FIRE_COMBUSTION_WATCH_UP = 2;
    private static final int FIRE_COMBUSTION_WATCH_MAX_AGE_TICKS = 120;
    private static final int FIRE_COMBUSTION_WATCH_GLOBAL_POSITIONS_PER_PASS = 96;
    private static final int FIRE_COMBUSTION_WATCH_PLAYER_POSITIONS_PER_PASS = 48;
    private static final int FIRE_COMBUSTION_WATCH_CLEANUP_BUDGET = 256;
    private static final int POST_CHECKPOINT_FIRE_RETURN_INITIAL_BUDGET = 32;
    private static final int POST_CHECKPOINT_FIRE_RETURN_TICK_BUDGET = 32;
    private static final int POST_EXPLOSION_REPAIR_ARM_WINDOW_TICKS = 10;
    private static final int POST_EXPLOSION_REPAIR_TICKS = 8;
    private static final int FLUID_WAKE_INITIAL_BUDGET = 24;
    private static final int FLUID_WAKE_TICK_BUDGET = 32;
    private static final int FLUID_WAKE_UNLOADED_RETRY_TICKS = 20;
    private static final int CHECKPOINT_LOCAL_ENTITY_CAPTURE_STAGES_PER_TICK = 1;
    private static final int CHECKPOINT_ENTITY_CAPTURE_CHUNK_PROBES_PER_TICK = 24;
    private static final int CHECKPOINT_ENTITY_CAPTURE_LOADED_CHUNKS_PER_TICK = 2;
    private static final int CHECKPOINT_ENTITY_CAPTURE_ENTITIES_PER_TICK = 12;
    private static final long CHECKPOINT_ENTITY_CAPTURE_MAX_NANOS = 2000000L;
    private static final int PASSIVE_GLOBAL_MAINTENANCE_PHASES = 6;
    private static final int RETURN_ROLLBACK_SYNC_SOFT_BUDGET = 16;
    private static final int RETURN_ROLLBACK_TICK_SOFT_BUDGET = 32;
    private static final long SIMPLE_BLOCK_ROLLBACK_SYNC_MAX_NANOS = 2000000L;
    private static final long SIMPLE_BLOCK_ROLLBACK_TICK_MAX_NANOS = 2500000L;
    private static final long SIMPLE_BLOCK_ROLLBACK_CRITICAL_MAX_NANOS = 4500000L;
    private static final int UNIVERSAL_BLOCK_MUTATION_BUDGET_PER_TICK = 48;
    private static final int UNIVERSAL_BLOCK_MUTATION_RETURN_BUDGET_PER_TICK = 96;
    private static final long UNIVERSAL_BLOCK_MUTATION_MAX_NANOS = 1500000L;
    private static final long UNIVERSAL_BLOCK_MUTATION_RETURN_MAX_NANOS = 3000000L;
    private static final int PRE_RETURN_BLOCK_CAPTURE_BUDGET_PER_TICK = 32;
    private static final long PRE_RETURN_BLOCK_CAPTURE_MAX_NANOS = 2500000L;
    private static final int PRE_RETURN_BLOCK_CAPTURE_TICKET_REQUESTS_PER_TICK = 24;
    private static final int POST_EXPLOSION_REPAIR_SOFT_BUDGET = 32;
    private static final String BLOCK_NONE = "";
    private static final String BLOCK_NO_REQUIRED_PLAYERS = "no_required_players";
    private static final String BLOCK_PLAYER_DEAD_OR_DYING = "player_dead_or_dying";
    private static final String BLOCK_PLAYER_REMOVED = "player_removed";
    private static final String BLOCK_PLAYER_MISSING_SNAPSHOT = "player_missing_snapshot";
    private static final String BLOCK_PLAYER_TOO_NEW_FOR_CHECKPOINT = "player_too_new_for_checkpoint";
    private static final String BLOCK_PLAYER_FIRE_OR_LAVA = "player_fire_or_lava";
    private static final String BLOCK_PLAYER_FALLING = "player_falling";
    private static final String BLOCK_PLAYER_RECENT_DAMAGE = "player_recent_damage";
    private static final String BLOCK_PLAYER_VEHICLE_OR_PASSENGER = "player_vehicle_or_passenger";
    private static final String BLOCK_PLAYER_BELOW_SAFE_HEIGHT = "player_below_safe_height";
    private static final String BLOCK_PLAYER_CONTAINER_OPEN = "player_container_open";
    private static final String RESTORE_FAIL_DISABLED = "restore_disabled";
    private static final String RESTORE_FAIL_CHECKPOINT_NOT_READY = "checkpoint_not_ready";
    private static final String RESTORE_FAIL_PLAYER_NOT_RESTORABLE = "player_not_restorable";
    /**
     * Same text as BLOCK_NO_REQUIRED_PLAYERS, so the two reasons cannot be told apart by string
     * value.
     */
    private static final String RESTORE_FAIL_NO_REQUIRED_PLAYERS = "no_required_players";
    private static final String RESTORE_FAIL_REQUIRED_PLAYER_NOT_RESTORABLE = "required_player_not_restorable";
    private static final String RESTORE_FAIL_SNAPSHOT_RESTORE_FAILED = "snapshot_restore_failed";
    private static final String RESTORE_FAIL_TRIGGER_NOT_HOLDER = "trigger_not_return_holder";
    private static final String RESTORE_FAIL_TRIGGER_NOT_RESTORABLE = "trigger_not_restorable";
    private static final String RESTORE_FAIL_OPERATION_ALREADY_ACTIVE = "return_operation_already_active";
    private static final String RESTORE_FAIL_PENDING_RESPAWN_EXPIRED = "pending_respawn_expired";

    private TimelineManager() {}

    // Runs the task with the entity rollback mutation guard set, restoring the previous value afterwards.
    private void runWithEntityRollbackMutationGuard(Runnable runnable) {
        // A null task is ignored and the guard is left untouched.
        if (runnable == null) return;

        // Restoring the saved value rather than false keeps an outer guarded call guarded when
        // calls nest. The finally block restores it even if the task throws.
        boolean previous = entityRollbackMutationGuard;
        entityRollbackMutationGuard = true;
        try {
            runnable.run();
        } finally {
            entityRollbackMutationGuard = previous;
        }
    }

    /**
     * Builds a fresh verification report on every call. Returns true if the report holds critical
     * debt or any restorer or coordinator still has pending critical work.
     */
    private boolean hasPendingReturnCleanupDebt() {
        ReturnVerificationReport report = buildReturnVerificationReport();
        return report.hasCriticalDebt()
            || blockEntityContainerReturnRestorer.hasPendingCurrentReturnWork(returnCleanupCoordinator)
            || experienceOrbReturnRestorer.hasPendingCurrentReturnOrbWork(returnCleanupCoordinator)
            || entityReturnRestorer.hasPendingCriticalReturnCleanupDebt()
            || dropReturnCoordinator.hasCriticalPendingWork();
    }

    /**
     * Watches whether the return debt summary stays unchanged across calls. Its state is cleared
     * once no debt remains. It warns after 2400 unchanged ticks, at most once per 600 ticks, and
     * marks the checkpoint waiting from 6000.
     */
    private void tickReturnDebtStaleMonitor(MinecraftServer server, ReturnVerificationReport report) {
        if (server == null || report == null) return;

        long now = server.m_129783_().m_46467_();
        if (!report.hasAnyDebt()) {
            resetReturnDebtStaleMonitor();
            return;
        }

        String summary = report.summary();
        // Any change in the summary counts as progress. The stable clock restarts from now and the
        // log throttle is cleared, so a new warning needs another 2400 unchanged ticks.
        if (!summary.equals(lastReturnDebtSummary)) {
            lastReturnDebtSummary = summary;
            returnDebtStableSinceGameTime = now;
            lastReturnDebtStaleLogGameTime = -1L;
            return;
        }

        // Starts the clock when the summary matched but no start time was recorded.
        if (returnDebtStableSinceGameTime < 0L) {
            returnDebtStableSinceGameTime = now;
            return;
        }

        // Clamped so that a game time moving backwards gives an age of 0 instead of a negative
        // one.
        long stableAge = Math.max(0L, now - returnDebtStableSinceGameTime);
        if (stableAge < RETURN_DEBT_STALE_WARN_TICKS) return;
        // With debug logging off the method returns here, before both the warning and the
        // hard-stale checkpoint mark further down.
        if (!ReLoopConfig.enableDebugLog()) return;
        // -1 means nothing has been logged since the summary last changed, so the first stale pass
        // always logs.
        if (lastReturnDebtStaleLogGameTime >= 0L && now - lastReturnDebtStaleLogGameTime < RETURN_DEBT_STALE_LOG_INTERVAL_TICKS) {
            return;
        }

        lastReturnDebtStaleLogGameTime = now;
        // With a start at tick 1000, tick 3400 gives age 2400 and logs STALE. Tick 7000 gives age
        // 6000 and logs HARD_STALE.
        String severity = stableAge >= RETURN_DEBT_STALE_HARD_WARN_TICKS ? "HARD_STALE" : "STALE";
        long cleanupAge = returnCleanupCoordinator.activeAgeTicks(server);
        ReLoop.LOGGER.warn(
            "[Re:Loop] Return debt {}. stableTicks={}, cleanupActive={}, cleanupAgeTicks={}, criticalTotal={}, softTotal={}, activeChunkTickets={}, debt={}",
            severity,
            stableAge,
            returnCleanupCoordinator.isActive(),
            cleanupAge,
            report.criticalDebtTotal(),
            report.softDebtTotal(),
            returnChunkTicketScope.activeTicketCount(),
            summary
        );

        // Runs on each logged pass. While the summary stays the same, a hard-stale debt marks the
        // checkpoint waiting again at most every 600 ticks.
        if (stableAge >= RETURN_DEBT_STALE_HARD_WARN_TICKS) {
            ReLoopWorldData worldData = ReLoopWorldData.get(server);
            if (worldData != null) {
                worldData.markCheckpointWaiting("return_rollback_stale_debt");
            }
        }
    }

    private void resetReturnDebtStaleMonitor() {
        lastReturnDebtSummary = "";
        returnDebtStableSinceGameTime = -1L;
        lastReturnDebtStaleLogGameTime = -1L;
    }

    /**
     * Returns 0 unless a return cleanup is active. Null entries are skipped, and a record counts
     * only if canCleanupRecord accepts its creation time.
     */
    private int pendingCriticalFallingBlockDebtCount() {
        if (!returnCleanupCoordinator.isActive()) return 0;
        int count = 0;
        for (TrackedFallingBlockRecord record : trackedFallingBlockRecords.values()) {
            if (record != null && returnCleanupCoordinator.canCleanupRecord(record.createdGameTime)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does not initialize the player here. It queues the player's id and schedules the world-entry
     * warmup, and onPlayerTick finishes the work through
     * completeWarmupPlayerInitializationIfReady.
     */
    public void initializePlayer(ServerPlayer player) {
        if (player == null || !ReLoopConfig.enableReturnSystem()) return;

        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // Initialization is deferred until the world-entry warmup allows it.
        pendingWarmupPlayerInitialization.add(player.m_20148_());
        scheduleWorldEntryWarmup(server, "player_login");
        // Logged only for the first queued login of this manager.
        if (ReLoopConfig.enableDebugLog() && !loggedFirstPlayerInit) {
            loggedFirstPlayerInit = true;
            ReLoop.LOGGER.info(
                "[Re:Loop] Player login queued for warmup init: {}. checkpointState={}, checkpointId={}",
                player.m_36316_().getName(), worldData.getCheckpointState(), worldData.getCheckpointId()
            );
        }
    }

    /**
     * Skipped while the world is restoring, so a logout during a return leaves the player data
     * untouched.
     */
    public void onPlayerLoggedOut(ServerPlayer player) {
        if (player == null || !ReLoopConfig.enableReturnSystem()) return;

        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || worldData.isRestoring()) return;

        // The logout time is stored together with the current checkpoint id.
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        playerData.markLoggedOutAt(server.m_129783_().m_46467_(), worldData.getCheckpointId());
        worldData.m_77762_();

        // Flush pending container state, then force a checkpoint renewal without entity snapshots.
        checkpointDirector.markLogoutCheckpointCandidate(player);
        checkpointDirector.markLoopCasePlayerLoggedOut(player, worldData);
        containerReturnCoordinator.flushForReturn(server, returnCleanupCoordinator);
        tryRenewCheckpoint(player, worldData, true, false);
    }

    /**
     * Per-tick order: director tick, chunk visit, global maintenance once per game tick, pending
     * warmup initialization, then warmup-gated polling and checkpoint checks. The work below the
     * cadence check runs only every 200 ticks.
     */
    public void onPlayerTick(ServerPlayer player) {
        if (!ReLoopConfig.enableReturnSystem()) return;

        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData.isRestoring()) return;

        checkpointDirector.tickPlayer(player);

        long now = server.m_129783_().m_46467_();
        trackPlayerChunkVisit(player, now);

        // Global maintenance runs once per game tick, on the first player tick of that game tick.
        if (now != lastGlobalMaintenanceTick) {
            lastGlobalMaintenanceTick = now;
            tickCriticalGlobalMaintenance(server);
            tickPassiveGlobalMaintenance(server);
        }

        // Runs after global maintenance in the same tick, whether or not warmup is still active.
        completeWarmupPlayerInitializationIfReady(player, worldData);

        // Player-local block state polling is skipped while world-entry warmup is active.
        if (!isWorldEntryWarmupActive(server)) {
            tickPlayerLocalBlockStateWatch(player, worldData);
        }

        if (!isWorldEntryWarmupActive(server)
            && isCheckpointDriver(player, worldData)
            && checkpointDirector.shouldRunUrgentCheckpointCheck(player, worldData)) {
            // Re-evaluate immediately instead of waiting for the 200-tick cadence.
            tryRenewCheckpoint(player, worldData, false);
        }

        // Everything below runs only when f_19797_ is a multiple of 200. On such a tick, an urgent
        // renewal above can be followed by a second tryRenewCheckpoint call below.
        if (player.f_19797_ % 200 != 0) return;

        // Runs even during warmup, unlike the checkpoint renewal that follows.
        ensureInitialReturnHolderBootstrap(player, worldData);

        if (!isWorldEntryWarmupActive(server) && isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, false);
        }

        ensurePlayerSnapshotIfMissing(player, worldData);
        tickWitchScentDecay(player, worldData);
        tickDeathPressureDecay(player, worldData);
        cleanupExpiredPendingBlockPlaces(player);

        if (!isWorldEntryWarmupActive(server)) {
            maybeLogBlockLedgerPreview(player, worldData);
        }
    }
}

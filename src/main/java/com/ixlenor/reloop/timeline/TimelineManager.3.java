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
import com.ixlenor.reloop.timeline.restore.FluidReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.ItemReturnRestorer;
import com.ixlenor.reloop.timeline.restore.PlayerReturnVerifier;
import com.ixlenor.reloop.timeline.restore.ReturnChunkTicketScope;
import com.ixlenor.reloop.timeline.restore.ReturnVerificationReport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class TimelineManager {
    private static final long RETURN_ADVISORY_WORK_BUDGET_NANOS = 3_000_000L;
    private static final long RETURN_HEAVY_WORK_BUDGET_NANOS = 6_000_000L;
    private static final long RETURN_SLOW_BUDGET_LOG_COOLDOWN_TICKS = 100L;
    private static final long RETURN_SLOW_SECTION_NANOS = 2_000_000L;
    /**
     * A gap of 300 ms is six 50 ms ticks at the standard 20 ticks per second.
     */
    private static final long RETURN_CHUNK_ENTRY_HITCH_MIN_DELTA_NANOS = 300_000_000L;
    /**
     * 100 ticks is about 5 seconds at 20 ticks per second.
     */
    private static final long RETURN_CHUNK_ENTRY_HITCH_GRACE_TICKS = 100L;
    private static final int RETURN_CHUNK_ENTRY_HITCH_AUDIT_SCAN_LIMIT = 256;

    private final Deque<CheckpointExplosiveEntityRecord> pendingCheckpointExplosiveEntityRestores = new ArrayDeque<>();
    private final Set<UUID> deferredCheckpointExplosiveRestoreDebt = new HashSet<>();
    private final Deque<CheckpointFallingBlockRecord> pendingCheckpointFallingBlockRestores = new ArrayDeque<>();
    private final Set<FireWatchKey> postCheckpointFireBlocks = new HashSet<>();
    private final Set<FireWatchKey> deferredPostCheckpointFireDebt = new HashSet<>();
    private final Set<UUID> deferredTransientExplosiveCleanupDebt = new HashSet<>();
    private final ItemReturnRestorer itemReturnRestorer = new ItemReturnRestorer();
    private final ReturnVerificationReport returnVerificationReport =
            new ReturnVerificationReport();
    private final ReturnChunkTicketScope returnChunkTicketScope =
            new ReturnChunkTicketScope();
    private final BlockEntityContainerReturnRestorer blockEntityContainerReturnRestorer =
            new BlockEntityContainerReturnRestorer();
    private final BlockRollbackDebtManager blockRollbackDebtManager = new BlockRollbackDebtManager();
    private final ExperienceOrbReturnRestorer experienceOrbReturnRestorer =
            new ExperienceOrbReturnRestorer();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
            returnCleanupCoordinator,
            itemReturnRestorer::isTossed,
            itemReturnRestorer::isProtectedPlayerItemEntity);
    private final ContainerReturnCoordinator containerReturnCoordinator =
            new ContainerReturnCoordinator(
                    checkpointDirector,
                    blockEntityContainerReturnRestorer,
                    returnCleanupCoordinator,
                    this::captureBlockEntityTag,
                    this::areBlockEntityTagsEqual,
                    this::addWorldBlockImpactRecord,
                    160L);
    private final Deque<PendingCheckpointEntityCapture> pendingCheckpointEntityCaptures = new ArrayDeque<>();
    private final Map<UniversalBlockMutationKey, UniversalBlockMutationRecord>
            pendingUniversalBlockMutations = new LinkedHashMap<>();
    /**
     * The value -1 marks "never set" for this field and the two below it.
     */
    private long lastPostReturnCriticalDebtGameTime = -1L;
    private long currentReLoopTickStartNanos = -1L;
    private long lastReLoopBudgetLogGameTime = -1L;
    private final Map<String, ReLoopSectionProfile> reLoopSectionProfiles = new HashMap<>();
    private final Map<UUID, PlayerChunkVisitRecord> playerChunkVisits = new HashMap<>();
    private final Set<WorldMutationStormChunkKey> pendingChunkLoadAuditKeys = new HashSet<>();
    /**
     * The value -1 means no maintenance call has happened yet.
     */
    private long lastGlobalMaintenanceWallNanoTime = -1L;
    private final Deque<BlockImpactRecord> pendingSimpleBlockRollbackRecords = new ArrayDeque<>();
    private int returnCriticalRestoreTicksRemaining;
    private boolean blockRollbackLedgerStagingActive;
    private final List<PendingBlockRollbackVerification> pendingBlockRollbackVerifications = new ArrayList<>();
    private final Deque<PendingBlockRollbackVerification> pendingBlockRollbackVerificationOverflow = new ArrayDeque<>();
    private int postExplosionRepairTicks;
    private final FluidReturnCoordinator fluidReturnCoordinator = new FluidReturnCoordinator(
            this::isFluidOrWaterloggedRollback,
            this::sendBlockUpdateToNearbyPlayers);
    /**
     * These are per-section timing totals kept between profile log flushes.
     */
    private static final class ReLoopSectionProfile {
        private long calls;
        private long slowCalls;
        private long totalNanos;
        private long maxNanos;
    }

    private static final class PlayerChunkVisitRecord {
        private final ResourceKey<Level> dimension;
        private final int chunkX;
        private final int chunkZ;
        private final long enteredGameTime;

        private PlayerChunkVisitRecord(ResourceKey<Level> dimension, int chunkX, int chunkZ,
                                       long enteredGameTime) {
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            // Negative game times are stored as 0.
            this.enteredGameTime = Math.max(0L, enteredGameTime);
        }
    }


    /**
     * The same report instance is cleared and refilled on every call, so any report returned
     * earlier is overwritten by the next build.
     */
    private ReturnVerificationReport buildReturnVerificationReport() {
        returnVerificationReport.clear();

        returnVerificationReport.setCriticalDebt("items",
                itemReturnRestorer.pendingCriticalReturnItemDebtCount(returnCleanupCoordinator));
        returnVerificationReport.setAdvisoryDebt("item_chunk_debt",
                itemReturnRestorer.deferredReturnItemDebtCount());
        returnVerificationReport.setCriticalDebt("player_snapshot_verify",
                PlayerReturnVerifier.pendingCount());
        returnVerificationReport.setCriticalDebt("container_close_scans",
                containerReturnCoordinator.pendingContainerCloseScanDebtCount());
        returnVerificationReport.setCriticalDebt("container_slot_restore",
                containerReturnCoordinator.pendingSlotRestoreDebtCount());
        returnVerificationReport.setAdvisoryDebt("container_adapter_debt",
                containerReturnCoordinator.pendingAdapterDebtCount());
        returnVerificationReport.setCriticalDebt("block_entity_containers",
                blockEntityContainerReturnRestorer.deferredReturnWorkCount());
        int containerRecordCount = blockEntityContainerReturnRestorer.trackedReturnRecordCount();
        // The key is set only when there are records, so a zero count leaves it out of the report.
        if (containerRecordCount > 0) {
            returnVerificationReport.setCriticalDebt("block_entity_container_records",
                    containerRecordCount);
        }
        returnVerificationReport.setCriticalDebt("block_drops",
                dropReturnCoordinator.pendingCriticalDebtCount());
        int universalMutationGroupCount = pendingUniversalBlockMutations.size();
        // Pending universal block mutation groups block checkpoints only while a return is active.
        // Otherwise they are reported as advisory.
        if (returnCleanupCoordinator.isActive()) {
            returnVerificationReport.setCriticalDebt("universal_block_mutations", universalMutationGroupCount);
        } else {
            returnVerificationReport.setAdvisoryDebt("universal_block_mutations", universalMutationGroupCount);
        }
        returnVerificationReport.setCriticalDebt("block_rollback_queue", pendingSimpleBlockRollbackRecords.size());
        returnVerificationReport.setCriticalDebt("block_rollback_staging", blockRollbackLedgerStagingActive ? 1 : 0);
        returnVerificationReport.setCriticalDebt("unloaded_block_rollback",
                blockRollbackDebtManager.countPendingRecords());
        returnVerificationReport.setSoftDebt("unloaded_block_chunks",
                blockRollbackDebtManager.chunkBucketCount());
        returnVerificationReport.setAdvisoryDebt("return_chunk_tickets",
                returnChunkTicketScope.activeTicketCount());
        returnVerificationReport.setAdvisoryDebt("block_drop_zones",
                dropReturnCoordinator.pendingZoneDebtCount());
        returnVerificationReport.setCriticalDebt("xp",
                experienceOrbReturnRestorer.pendingCriticalDeferredReturnOrbDebtCount(returnCleanupCoordinator));
        returnVerificationReport.setCriticalDebt("xp_records",
                experienceOrbReturnRestorer.pendingCriticalReturnOrbRecordCount(returnCleanupCoordinator));
        returnVerificationReport.setAdvisoryDebt("xp_background",
                experienceOrbReturnRestorer.pendingAdvisoryReturnOrbRecordCount(returnCleanupCoordinator));
        returnVerificationReport.setAdvisoryDebt("xp_chunk_background",
                experienceOrbReturnRestorer.pendingAdvisoryDeferredReturnOrbDebtCount(returnCleanupCoordinator));
        returnVerificationReport.setCriticalDebt("falling_blocks",
                pendingCriticalFallingBlockDebtCount());
        returnVerificationReport.setCriticalDebt("checkpoint_falling_blocks",
                pendingCheckpointFallingBlockRestores.size());
        // Both queued restores and deferred restore debt count toward the same key.
        returnVerificationReport.setCriticalDebt("checkpoint_explosives",
                pendingCheckpointExplosiveEntityRestores.size()
                        + deferredCheckpointExplosiveRestoreDebt.size());
        returnVerificationReport.setCriticalDebt("post_checkpoint_explosives",
                deferredTransientExplosiveCleanupDebt.size());
        returnVerificationReport.setCriticalDebt("fire",
                postCheckpointFireBlocks.size() + deferredPostCheckpointFireDebt.size());
        returnVerificationReport.setCriticalDebt("entities",
                entityReturnRestorer.pendingCriticalReturnDebtCount());
        returnVerificationReport.setAdvisoryDebt("checkpoint_entity_capture",
                pendingCheckpointEntityCaptures.size()
                        + entityReturnRestorer.pendingCheckpointEntityCaptureWorkCount());
        returnVerificationReport.setAdvisoryDebt("entity_cleanup_background",
                entityReturnRestorer.pendingAdvisoryReturnDebtCount());
        returnVerificationReport.setAdvisoryDebt("block_drop_cleanup",
                dropReturnCoordinator.pendingSoftDebtCount());
        returnVerificationReport.setAdvisoryDebt("post_explosion_repair_ticks", postExplosionRepairTicks);
        returnVerificationReport.setAdvisoryDebt("critical_restore_ticks", returnCriticalRestoreTicksRemaining);
        returnVerificationReport.setCriticalDebt("block_rollback_verifications",
                pendingBlockRollbackVerifications.size()
                        + pendingBlockRollbackVerificationOverflow.size());
        returnVerificationReport.setCriticalDebt("pre_return_block_capture",
                passiveBlockWatchCoordinator.pendingReturnFlushCount());
        // Background debt is total watch debt minus the part that must flush before a return. The
        // next statement clamps it at 0 in case the counts disagree.
        int passiveBlockWatchBackgroundDebt = passiveBlockWatchCoordinator.pendingDebtCount()
                - passiveBlockWatchCoordinator.pendingReturnFlushCount();
        returnVerificationReport.setAdvisoryDebt("passive_block_watch",
                Math.max(0, passiveBlockWatchBackgroundDebt));
        returnVerificationReport.setAdvisoryDebt("fluid_wake",
                fluidReturnCoordinator.pendingCount());
        return returnVerificationReport;
    }

    private boolean hasCriticalReturnVerificationDebt() {
        return buildReturnVerificationReport().hasCriticalDebt();
    }

    private String getCriticalReturnVerificationBlockReason() {
        return buildReturnVerificationReport().checkpointBlockReason();
    }

    private boolean isReturnHotPathOverloaded(MinecraftServer server) {
        if (server == null || !returnCleanupCoordinator.isActive()) {
            return false;
        }
        long ageTicks = returnCleanupCoordinator.activeAgeTicks(server);
        // For the first 60 ticks of an active return, nothing counts as overloaded, so the hot
        // path runs every tick.
        if (ageTicks < 60L) {
            return false;
        }
        int itemDebt = itemReturnRestorer.pendingCriticalReturnItemDebtCount(returnCleanupCoordinator);
        int fallingDebt = pendingCriticalFallingBlockDebtCount()
                + pendingCheckpointFallingBlockRestores.size();
        int entityDebt = entityReturnRestorer.pendingCriticalReturnDebtCount()
                + Math.min(64, entityReturnRestorer.pendingAdvisoryReturnDebtCount());
        int dropZones = dropReturnCoordinator.pendingZoneDebtCount();
        int passiveWatch = passiveBlockWatchCoordinator.pendingDebtCount();
        int tickets = returnChunkTicketScope.activeTicketCount();
        // Exceeding any single threshold is enough to throttle the hot path.
        return itemDebt > 32 || fallingDebt > 32 || entityDebt > 32 || dropZones > 6
                || passiveWatch > 96 || tickets > 16;
    }

    private boolean shouldRunReturnHotPathWork(MinecraftServer server, int stripe) {
        if (!isReturnHotPathOverloaded(server)) {
            return true;
        }
        long gameTime = server.m_129783_().m_46467_();
        // When overloaded, each stripe runs on only one tick in four, and different stripe values
        // land on different ticks. For example, at gameTime 100 stripe 0 runs, and stripe 1 waits
        // until 103. floorMod keeps the result in 0..3 even if the int cast wraps negative.
        return Math.floorMod((int) gameTime + stripe, 4) == 0;
    }

    private void beginReLoopTickBudget() {
        currentReLoopTickStartNanos = System.nanoTime();
    }

    private long currentReLoopTickElapsedNanos() {
        // A value of -1 means no tick budget has started. Reporting 0 lets every budget check
        // pass.
        if (currentReLoopTickStartNanos <= 0L) {
            return 0L;
        }
        // The result is clamped at 0 so a clock step backwards never reads as negative time.
        return Math.max(0L, System.nanoTime() - currentReLoopTickStartNanos);
    }

    private boolean canRunReLoopAdvisoryWork(MinecraftServer server, String source) {
        long elapsed = currentReLoopTickElapsedNanos();
        // Advisory work stops after 3 ms of the tick. Heavy work is allowed up to 6 ms.
        if (elapsed <= RETURN_ADVISORY_WORK_BUDGET_NANOS) {
            return true;
        }
        logReLoopBudgetSkip(server, source, elapsed);
        return false;
    }

    private boolean canRunReLoopHeavyWork(MinecraftServer server, String source) {
        long elapsed = currentReLoopTickElapsedNanos();
        if (elapsed <= RETURN_HEAVY_WORK_BUDGET_NANOS) {
            return true;
        }
        logReLoopBudgetSkip(server, source, elapsed);
        return false;
    }

    private long beginReLoopSection() {
        return System.nanoTime();
    }

    private void endReLoopSection(MinecraftServer server, String section, long startedAtNanos) {
        // Unnamed sections, or a start time that is not positive, are ignored.
        if (section == null || section.isEmpty() || startedAtNanos <= 0L) {
            return;
        }

        long elapsed = Math.max(0L, System.nanoTime() - startedAtNanos);
        // Elapsed time is taken before this check, but profiles are recorded only while debug
        // logging is on.
        if (!ReLoopConfig.enableDebugLog()) {
            return;
        }

        ReLoopSectionProfile profile = reLoopSectionProfiles.computeIfAbsent(section,
                ignored -> new ReLoopSectionProfile());
        profile.calls++;
        profile.totalNanos += elapsed;
        profile.maxNanos = Math.max(profile.maxNanos, elapsed);
        // A section taking 2 ms or more counts as slow and may trigger a profile log.
        if (elapsed >= RETURN_SLOW_SECTION_NANOS) {
            profile.slowCalls++;
            maybeLogReLoopSectionProfiles(server);
        }
    }

    private void logReLoopBudgetSkip(MinecraftServer server, String source, long elapsedNanos) {
        if (!ReLoopConfig.enableDebugLog() || server == null) {
            return;
        }
        long gameTime = server.m_129783_().m_46467_();
        // This cooldown field is shared with the profile log, so either message suppresses the
        // other for 100 ticks.
        if (lastReLoopBudgetLogGameTime >= 0L
                && gameTime - lastReLoopBudgetLogGameTime < RETURN_SLOW_BUDGET_LOG_COOLDOWN_TICKS) {
            return;
        }
        lastReLoopBudgetLogGameTime = gameTime;
        ReLoop.LOGGER.warn(
                "[Re:Loop] Tick budget reached; deferring advisory/heavy work. section={}, elapsedMs={}",
                source,
                String.format(Locale.ROOT, "%.3f", elapsedNanos / 1_000_000.0D));
    }

    private void maybeLogReLoopSectionProfiles(MinecraftServer server) {
        if (!ReLoopConfig.enableDebugLog() || server == null || reLoopSectionProfiles.isEmpty()) {
            return;
        }

        long gameTime = server.m_129783_().m_46467_();
        if (lastReLoopBudgetLogGameTime >= 0L
                && gameTime - lastReLoopBudgetLogGameTime < RETURN_SLOW_BUDGET_LOG_COOLDOWN_TICKS) {
            return;
        }

        boolean hasSlowSection = false;
        for (ReLoopSectionProfile profile : reLoopSectionProfiles.values()) {
            if (profile != null && profile.slowCalls > 0L) {
                hasSlowSection = true;
                break;
            }
        }
        if (!hasSlowSection) {
            return;
        }

        lastReLoopBudgetLogGameTime = gameTime;
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, ReLoopSectionProfile> entry : reLoopSectionProfiles.entrySet()) {
            ReLoopSectionProfile profile = entry.getValue();
            if (profile == null || profile.calls <= 0L) {
                continue;
            }
            if (message.length() > 0) {
                message.append("; ");
            }
            // Nanoseconds are divided as integers before conversion. For example, 5_000_001 ns
            // over 2 calls gives 2_500_000 ns, which prints as 2.500 ms.
            double avgMs = (profile.totalNanos / Math.max(1L, profile.calls)) / 1_000_000.0D;
            double maxMs = profile.maxNanos / 1_000_000.0D;
            message.append(entry.getKey())
                    .append("{calls=").append(profile.calls)
                    .append(", slow=").append(profile.slowCalls)
                    .append(", avgMs=")
                    .append(String.format(Locale.ROOT, "%.3f", avgMs))
                    .append(", maxMs=")
                    .append(String.format(Locale.ROOT, "%.3f", maxMs))
                    .append("}");
        }
        ReLoop.LOGGER.warn("[Re:Loop] Tick section profile: {}", message);
        // Counters are reset only after a log is written. While no section is slow, or during the
        // cooldown, they keep accumulating.
        reLoopSectionProfiles.clear();
    }

    private boolean shouldQuietPostReturnAdvisoryWork(MinecraftServer server) {
        if (server == null || returnCleanupCoordinator.isActive()) {
            return false;
        }
        long gameTime = server.m_129783_().m_46467_();
        // If no critical debt has ever been recorded after a return, advisory work is quieted at
        // once. Otherwise it is quieted 200 ticks after the last recorded debt. It is never
        // quieted while a return is active.
        if (lastPostReturnCriticalDebtGameTime < 0L) {
            return true;
        }
        return gameTime - lastPostReturnCriticalDebtGameTime >= 200L;
    }

    private void trackPlayerChunkVisit(ServerPlayer player, long gameTime) {
        if (player == null) {
            return;
        }
        BlockPos pos = player.m_20183_();
        if (pos == null) {
            return;
        }

        ResourceKey<Level> dimension = player.m_284548_().m_46472_();
        // An arithmetic shift floors toward negative infinity. For example, x = -1 gives chunk -1,
        // and x = 33 gives chunk 2.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        UUID playerId = player.m_20148_();
        PlayerChunkVisitRecord previous = playerChunkVisits.get(playerId);
        // The record is replaced only when the chunk or dimension changes, so enteredGameTime
        // keeps the first tick the player spent in the current chunk. Dimensions are compared by
        // reference.
        if (previous == null
                || previous.chunkX != chunkX
                || previous.chunkZ != chunkZ
                || previous.dimension != dimension) {
            playerChunkVisits.put(playerId,
                    new PlayerChunkVisitRecord(dimension, chunkX, chunkZ, gameTime));
        }
    }

    private void detectChunkEntryHitchAndQuarantine(MinecraftServer server) {
        if (server == null) {
            return;
        }

        long nowNanos = System.nanoTime();
        // The first call only seeds the timestamp, because there is no earlier call to measure a
        // gap from.
        if (lastGlobalMaintenanceWallNanoTime < 0L) {
            lastGlobalMaintenanceWallNanoTime = nowNanos;
            return;
        }
        long deltaNanos = Math.max(0L, nowNanos - lastGlobalMaintenanceWallNanoTime);
        lastGlobalMaintenanceWallNanoTime = nowNanos;
        // A hitch is a wall-clock gap of at least 300 ms between maintenance calls. For example, a
        // 450_000_000 ns gap yields the reason "chunk_entry_hitch_450ms".
        if (deltaNanos < RETURN_CHUNK_ENTRY_HITCH_MIN_DELTA_NANOS) {
            return;
        }

        long gameTime = server.m_129783_().m_46467_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player == null || player.m_213877_()) {
                continue;
            }
            PlayerChunkVisitRecord visit = playerChunkVisits.get(player.m_20148_());
            if (visit == null) {
                continue;
            }
            // Only players who entered their current chunk within the last 100 ticks are suspected
            // of causing the hitch.
            if (gameTime - visit.enteredGameTime > RETURN_CHUNK_ENTRY_HITCH_GRACE_TICKS) {
                continue;
            }
            // Players who changed dimension since the visit was recorded are skipped.
            if (visit.dimension != player.m_284548_().m_46472_()) {
                continue;
            }
            if (!hasReLoopChunkDebtEvidence(server, visit.dimension, visit.chunkX, visit.chunkZ)) {
                continue;
            }

            // The current position is marked, not the recorded chunk coordinates.
            markSuspectWorldChunk(player.m_284548_(), player.m_20183_(),
                    "chunk_entry_hitch_" + (deltaNanos / 1_000_000L) + "ms", gameTime);
        }
    }

    private boolean hasReLoopChunkDebtEvidence(MinecraftServer server, ResourceKey<Level> dimension,
                                               int chunkX, int chunkZ) {
        if (server == null || dimension == null) {
            return false;
        }

        if (blockRollbackDebtManager.hasRuntimeChunkDebt(dimension, chunkX, chunkZ)) {
            return true;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // The cheap global flag is checked before counting debt in one chunk.
        if (worldData.hasUnloadedBlockRollbackDebt()
                && worldData.countUnloadedBlockRollbackDebtInChunk(dimension, chunkX, chunkZ) > 0) {
            return true;
        }

        WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(dimension, chunkX, chunkZ);
        if (pendingChunkLoadAuditKeys.contains(key)) {
            return true;
        }

        // Only the first 256 well-formed non-matching records are examined, so debt further back
        // in the queue goes unseen and this can return false. Null or incomplete records are
        // skipped without counting toward the limit.
        int scanned = 0;
        for (BlockImpactRecord record : pendingSimpleBlockRollbackRecords) {
            if (record == null || record.getDimension() == null || record.getPos() == null) {
                continue;
            }
            if (dimension.equals(record.getDimension())
                    && (record.getPos().m_123341_() >> 4) == chunkX
                    && (record.getPos().m_123343_() >> 4) == chunkZ) {
                return true;
            }
            scanned++;
            if (scanned >= RETURN_CHUNK_ENTRY_HITCH_AUDIT_SCAN_LIMIT) {
                break;
            }
        }

        return false;
    }

}

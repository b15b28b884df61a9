package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.cleanup.ReturnOnlyWorkGate;
import com.ixlenor.reloop.timeline.restore.BlockEntityContainerReturnRestorer;
import com.ixlenor.reloop.timeline.restore.BlockReturnTrackingGate;
import com.ixlenor.reloop.timeline.restore.BlockRollbackDebtManager;
import com.ixlenor.reloop.timeline.restore.ContainerReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.EntityReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ExperienceOrbReturnRestorer;
import com.ixlenor.reloop.timeline.restore.InventoryReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ItemReturnRestorer;
import com.ixlenor.reloop.timeline.restore.PassiveBlockWatchCoordinator;
import com.ixlenor.reloop.timeline.restore.ReturnChunkTicketScope;
import com.ixlenor.reloop.timeline.restore.ReturnItemReconciliationPass;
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
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class TimelineManager {
    /**
     * The instance is created during class initialization, before the constants below are
     * assigned. This only works because every constant here is a compile-time constant and is
     * therefore already in place. A non-constant static added later and read while this object is
     * being built would still hold its default value.
     */
    public static final TimelineManager INSTANCE = new TimelineManager();
    /**
     * Radii are stored squared so they can be compared with squared distances without a square
     * root: 96 * 96 = 9216.
     */
    private static final double CHECKPOINT_CONTEXT_CORE_RADIUS_SQR = 96D * 96D;
    /**
     * 192 * 192 = 36864, four times the core value because the radius is doubled.
     */
    private static final double CHECKPOINT_CONTEXT_RELEVANT_RADIUS_SQR = 192D * 192D;
    private static final int CHECKPOINT_CONTEXT_RELEVANT_IMPACT = 24;
    private static final int SHARED_FATE_CHECKPOINT_CHANCE_PERCENT = 12;
    /**
     * 4800 ticks is four minutes at 20 ticks per second.
     */
    private static final long SHARED_FATE_CHECKPOINT_WINDOW_TICKS = 4_800L;
    /**
     * 9600 ticks is eight minutes, twice the window above.
     */
    private static final long SHARED_FATE_CHECKPOINT_ROLL_COOLDOWN_TICKS = 9_600L;
    private static final int RETURN_DEBT_TICKET_BACKOFF_TICKS = 120;
    private static final int RETURN_DEBT_TICKET_SCAN_BUDGET_PER_TICK = 96;
    private static final int ENTITY_MUTATION_STORM_WINDOW_TICKS = 160;
    private static final int ENTITY_MUTATION_STORM_CLEANUP_MAX_PER_TICK = 32;
    private static final int ENTITY_MUTATION_STORM_FALLING_BLOCK_ENTITY_LIMIT = 24;
    private static final int WORLD_MUTATION_STORM_WINDOW_TICKS = 160;
    private static final int WORLD_MUTATION_STORM_GENERIC_THRESHOLD = 24;
    private static final int WORLD_MUTATION_STORM_CLIMATE_THRESHOLD = 8;
    private static final int WORLD_MUTATION_STORM_ACTIVE_TICKS = 600;
    private static final int WORLD_MUTATION_STORM_CLEANUP_MAX_PER_TICK = 32;
    private static final int WORLD_MUTATION_STORM_LEDGER_FLUSH_BUDGET = 96;
    private static final int WORLD_MUTATION_STORM_LEDGER_RETURN_FLUSH_BUDGET = 512;
    private static final int WORLD_MUTATION_STORM_LEDGER_MAX_STAGED = 8_192;
    private static final int WORLD_MUTATION_STORM_ADVISORY_DROP_ZONE_LIMIT = 16;
    private static final int HOT_CHUNK_MUTATION_WINDOW_TICKS = 120;
    private static final int HOT_CHUNK_MUTATION_THRESHOLD = 48;
    private static final int HOT_CHUNK_ACTIVE_TICKS = 400;
    private static final int HOT_CHUNK_CLEANUP_MAX_PER_TICK = 32;
    private static final int HOT_CHUNK_DEBUG_LOG_INTERVAL_TICKS = 100;
    /**
     * The hard cap is 65_536, eight times the 8_192 staged maximum above, so it sits well past the
     * normal staging limit.
     */
    private static final int WORLD_MUTATION_STORM_LEDGER_HARD_STAGED_CAP = 65_536;
    private static final int WORLD_MUTATION_STORM_OVERFLOW_MARK_INTERVAL_TICKS = 200;
    private static final int SIMPLE_BLOCK_IMPACT_INTAKE_FLUSH_BUDGET = 128;
    private static final int SIMPLE_BLOCK_IMPACT_INTAKE_RETURN_FLUSH_BUDGET = 2_048;
    private static final int SIMPLE_BLOCK_IMPACT_INTAKE_PRESSURE_MARK_INTERVAL_TICKS = 200;
    private static final int SIMPLE_BLOCK_IMPACT_INTAKE_DEBUG_INTERVAL_TICKS = 100;
    private static final int POST_RETURN_STALE_LIVING_VERIFY_DOWNGRADE_TICKS = 240;
    private static final int POST_RETURN_STALE_LIVING_VERIFY_DOWNGRADE_MAX_PER_TICK = 8;
    private static final int POST_RETURN_ADVISORY_QUIET_TICKS = 200;
    /**
     * 6_000_000 ns is 6 ms, just under a quarter of the 50 ms a tick lasts at 20 ticks per second.
     */
    private static final long RELOOP_TICK_TOTAL_BUDGET_NANOS = 6_000_000L;
    /**
     * 3 ms, half of the total budget above.
     */
    private static final long RELOOP_TICK_ADVISORY_BUDGET_NANOS = 3_000_000L;
    /**
     * 2 ms.
     */
    private static final long RELOOP_SECTION_WARN_NANOS = 2_000_000L;
    private static final long RELOOP_PROFILE_LOG_INTERVAL_TICKS = 100L;
    /**
     * 20 * 18 = 360 ticks, which is 18 seconds at Minecraft's 20 ticks per second.
     */
    private static final int WORLD_ENTRY_WARMUP_TICKS = 20 * 18;
    private static final int WORLD_ENTRY_WARMUP_LOG_INTERVAL_TICKS = 100;
    private static final int RELOOP_TAINTED_CHUNK_LEDGER_THRESHOLD = 64;
    private static final int RELOOP_TAINTED_CHUNK_MARK_RADIUS = 48;
    private static final int RELOOP_TAINTED_CHUNK_SCAN_MAX_RECORDS = 4_096;
    /**
     * 300_000_000 ns is 300 ms, six times the length of a 50 ms tick.
     */
    private static final long SUSPECT_CHUNK_HITCH_NANOS = 300_000_000L;
    private static final int SUSPECT_CHUNK_ENTRY_GRACE_TICKS = 100;
    /**
     * 20 * 60 * 5 = 6000 ticks, which is five minutes at 20 ticks per second.
     */
    private static final int SUSPECT_CHUNK_QUARANTINE_TICKS = 20 * 60 * 5;
    private static final int SUSPECT_CHUNK_CLEANUP_MAX_PER_TICK = 32;
    private static final int SUSPECT_CHUNK_LOG_INTERVAL_TICKS = 100;
    /**
     * 20 ticks is once per second.
     */
    private static final int RUNTIME_EXPIRY_MAINTENANCE_INTERVAL_TICKS = 20;
    private static final int CHUNK_HITCH_PENDING_ROLLBACK_EVIDENCE_SCAN_LIMIT = 256;
    private static final int CHUNK_LOAD_AUDIT_QUEUE_MAX = 4_096;
    private static final int CHUNK_LOAD_AUDIT_BUDGET_PER_TICK = 1;
    /**
     * Four audits are allowed per tick on the return path, against one
     * (CHUNK_LOAD_AUDIT_BUDGET_PER_TICK) otherwise.
     */
    private static final int CHUNK_LOAD_AUDIT_RETURN_BUDGET_PER_TICK = 4;
    private static final int CHUNK_LOAD_AUDIT_LOG_INTERVAL_TICKS = 100;
    /**
     * 1_500_000 ns is 1.5 ms.
     */
    private static final long SIMPLE_BLOCK_INTAKE_FLUSH_MAX_NANOS = 1_500_000L;
    private static final int RETURN_HOT_PATH_ACTIVE_AGE_TICKS = 60;
    /**
     * Every 4 ticks is five times per second.
     */
    private static final int RETURN_HOT_PATH_INTERVAL_TICKS = 4;
    private static final long RECENT_LOOTR_CONTAINER_INTERACTION_TICKS = 80L;

    private static final class TransientExplosiveOrigin {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final long gameTime;

        private TransientExplosiveOrigin(ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
            this.dimension = dimension;
            // A null position becomes BlockPos.f_121853_ and a negative game time becomes 0, so
            // neither field is ever null or below zero.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    private static final class BlockPlaceKey {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        /**
         * Unlike the other keys there is no null fallback here: pos is dereferenced at once, so a
         * null pos throws. playerId and dimension must also be non-null, because equals and
         * hashCode call methods on them.
         */
        private BlockPlaceKey(UUID playerId, ResourceKey<Level> dimension, BlockPos pos) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.pos = pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof BlockPlaceKey other)) {
                return false;
            }
            return this.playerId.equals(other.playerId)
                    && this.dimension.equals(other.dimension)
                    && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            // Fields are combined with the usual 31 multiplier over exactly the fields equals
            // compares, which keeps equal keys in the same hash bucket.
            int result = this.playerId.hashCode();
            result = 31 * result + this.dimension.hashCode();
            result = 31 * result + this.pos.hashCode();
            return result;
        }
    }

    private static final class PendingBlockPlace {
        private final net.minecraft.world.level.block.state.BlockState beforeState;
        private final long gameTime;

        private PendingBlockPlace(net.minecraft.world.level.block.state.BlockState beforeState, long gameTime) {
            this.beforeState = beforeState;
            // A negative game time is stored as 0.
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    private static final class PendingSleepCheckpoint {
        private final long createdGameTime;
        private final long verifyGameTime;
        private boolean sawSleeping;

        /**
         * Both times are clamped so that verification never precedes creation and neither is
         * negative. For example, created 100 with verify 40 stores verify 100, and created -5
         * stores 0.
         */
        private PendingSleepCheckpoint(long createdGameTime, long verifyGameTime) {
            this.createdGameTime = Math.max(0L, createdGameTime);
            this.verifyGameTime = Math.max(this.createdGameTime, verifyGameTime);
        }
    }

    private static final class PendingCheckpointEntityCapture {
        private final UUID playerId;
        private int stage;
        private long nextRunGameTime;

        private PendingCheckpointEntityCapture(UUID playerId, int stage) {
            this.playerId = playerId;
            // Negative stages are raised to 0, so stage is never below zero.
            this.stage = Math.max(0, stage);
            this.nextRunGameTime = 0L;
        }
    }

    private static final class FireWatchKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private FireWatchKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // A null position falls back to BlockPos.f_121853_, so equals and hashCode never
            // dereference null. Every null position therefore maps to the same key.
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
            return this.dimension.equals(other.dimension) && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares.
            int result = this.dimension.hashCode();
            result = 31 * result + this.pos.hashCode();
            return result;
        }
    }

    private static final class WatchedFireState {
        private BlockState state;
        private CompoundTag blockEntityTag;
        private long lastSeenGameTime;

        private WatchedFireState(BlockState state, CompoundTag blockEntityTag, long lastSeenGameTime) {
            this.state = state;
            // A null tag stays null. Any other tag goes through m_6426_ before it is stored.
            this.blockEntityTag = blockEntityTag == null ? null : blockEntityTag.m_6426_();
            this.lastSeenGameTime = Math.max(0L, lastSeenGameTime);
        }
    }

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

    private static final class RecentLootrContainerInteraction {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final long expireGameTime;

        private RecentLootrContainerInteraction(
                ResourceKey<Level> dimension,
                BlockPos pos,
                long expireGameTime
        ) {
            this.dimension = dimension;
            // Same null-position fallback as the other positional records. The expiry time is
            // clamped to at least 0.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.expireGameTime = Math.max(0L, expireGameTime);
        }
    }

    private static final class WorldMutationStormRecord {
        private long windowUntilGameTime;
        private long activeUntilGameTime;
        /**
         * -1 means no instability mark has been made yet. Real game times are never negative, so
         * the value cannot collide with a real mark.
         */
        private long lastInstabilityMarkGameTime = -1L;
        private int mutationCount;

        /**
         * The counting window opens at creation and closes 160 ticks later. For example, now =
         * 1000 closes it at 1160. activeUntilGameTime starts at -1, meaning the chunk is not yet
         * in an active storm.
         */
        private WorldMutationStormRecord(long now) {
            this.windowUntilGameTime = now + WORLD_MUTATION_STORM_WINDOW_TICKS;
            this.activeUntilGameTime = -1L;
            this.mutationCount = 0;
        }
    }

    private static final class ReLoopSectionProfile {
        private long calls;
        private long slowCalls;
        private long totalNanos;
        private long maxNanos;
    }

    private boolean observingDeath;
    private boolean returnOperationActive;
    private boolean entityRollbackMutationGuard;
    private boolean loggedFirstPlayerInit;
    private boolean loggedFirstDeathObservation;
    private long nextReturnDebugLogGameTime;
    private long nextBlockLedgerPreviewLogGameTime;
    private String lastReturnDebtSummary = "";
    /**
     * -1 means the debt summary has not yet been seen as stable.
     */
    private long returnDebtStableSinceGameTime = -1L;
    private long lastReturnDebtStaleLogGameTime = -1L;
    private String lastCheckpointDebtBlockReason = "";
    private long lastCheckpointDebtBlockLogGameTime = -1L;
    private final Set<UUID> pendingRespawnRestores = new HashSet<>();
    private final Map<UUID, Integer> pendingRespawnMonochromeGains = new HashMap<>();
    private final Map<UUID, Long> pendingRespawnRestoreDeadlines = new HashMap<>();
    private final Map<UUID, PendingRespawnOrigin> pendingRespawnOrigins = new HashMap<>();
    private UUID sharedFateCheckpointTriggerId;
    /**
     * -1 means no shared-fate checkpoint window is open.
     */
    private long sharedFateCheckpointUntilGameTime = -1L;
    private String sharedFateCheckpointReason = "";
    private final Map<UUID, Long> lastSharedFateCheckpointRollGameTime = new HashMap<>();
    private final Map<BlockPlaceKey, PendingBlockPlace> pendingBlockPlaces = new HashMap<>();
    private final Map<UUID, CheckpointExplosiveEntityRecord> checkpointExplosiveEntityRecords = new HashMap<>();
    private final Deque<CheckpointExplosiveEntityRecord> pendingCheckpointExplosiveEntityRestores = new ArrayDeque<>();
    private final Set<UUID> deferredCheckpointExplosiveRestoreDebt = new HashSet<>();
    private long lastCheckpointExplosiveTrackTick = -1L;
    private final Map<UUID, TrackedFallingBlockRecord> trackedFallingBlockRecords = new HashMap<>();
    /**
     * LinkedHashSet keeps insertion order for iteration, unlike the plain HashSet debt sets around
     * it.
     */
    private final Set<UUID> deferredFallingBlockCleanupDebt = new LinkedHashSet<>();
    private long lastFallingBlockTrackTick = -1L;
    private final Map<UUID, CheckpointFallingBlockRecord> checkpointFallingBlockRecords = new HashMap<>();
    private final Deque<CheckpointFallingBlockRecord> pendingCheckpointFallingBlockRestores = new ArrayDeque<>();
    private final Set<UUID> deferredCheckpointFallingBlockRestoreDebt = new HashSet<>();
    private final Set<UUID> restoredCheckpointFallingBlocksThisReturn = new HashSet<>();
    private final Set<UUID> claimedCheckpointFallingEntitiesThisReturn = new HashSet<>();
    /**
     * LinkedHashMap keeps watched fire entries in insertion order when iterated.
     */
    private final Map<FireWatchKey, WatchedFireState> watchedFireStates = new LinkedHashMap<>();
    private final Deque<FireWatchKey> fireWatchCleanupKeys = new ArrayDeque<>();
    private final Map<UUID, Integer> fireWatchCursors = new HashMap<>();
    private final Set<FireWatchKey> postCheckpointFireBlocks = new HashSet<>();
    private final Set<FireWatchKey> deferredPostCheckpointFireDebt = new HashSet<>();
    private boolean postCheckpointFireCleanupActive;
    private long lastFireCombustionWatchTick = -1L;
    private long lastGlobalMaintenanceTick = -1L;
    private int passiveGlobalMaintenancePhase;

    private final Set<UUID> transientExplosiveEntityIds = new HashSet<>();
    private final Set<UUID> deferredTransientExplosiveCleanupDebt = new HashSet<>();
    private final Map<UUID, TransientExplosiveOrigin> transientExplosiveOrigins = new HashMap<>();
    private final GeneratedWorldAreaTracker generatedWorldAreaTracker = new GeneratedWorldAreaTracker();
    private final ItemReturnRestorer itemReturnRestorer = new ItemReturnRestorer();
    private final InventoryReturnRestorer inventoryReturnRestorer = new InventoryReturnRestorer();
    private final ReturnItemReconciliationPass returnItemReconciliationPass = new ReturnItemReconciliationPass();
    private final ReturnVerificationReport returnVerificationReport = new ReturnVerificationReport();
    private final ReturnChunkTicketScope returnChunkTicketScope = new ReturnChunkTicketScope();
    private final BlockEntityContainerReturnRestorer blockEntityContainerReturnRestorer = new BlockEntityContainerReturnRestorer();
    private final BlockRollbackDebtManager blockRollbackDebtManager = new BlockRollbackDebtManager();
    private final ExperienceOrbReturnRestorer experienceOrbReturnRestorer = new ExperienceOrbReturnRestorer();
    private final BlockReturnTrackingGate blockReturnTrackingGate = new BlockReturnTrackingGate();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final ReturnOnlyWorkGate returnOnlyWorkGate = new ReturnOnlyWorkGate();
    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();
    /**
     * Instance fields are initialized in textual order, so returnCleanupCoordinator and
     * itemReturnRestorer must stay declared above this field. A bound method reference such as
     * itemReturnRestorer::isTossed evaluates its receiver immediately and throws
     * NullPointerException if that field is still null.
     */
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
            returnCleanupCoordinator,
            itemReturnRestorer::isTossed,
            itemReturnRestorer::isProtectedPlayerItemEntity
    );
    private final BossFightDirector bossFightDirector = new BossFightDirector();
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    private final WitchScentDirector witchScentDirector = new WitchScentDirector();
    /**
     * Same ordering rule: checkpointDirector, blockEntityContainerReturnRestorer and
     * returnCleanupCoordinator must all be initialized above this field. Otherwise null is passed
     * into the coordinator.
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
    private final PassiveBlockWatchCoordinator passiveBlockWatchCoordinator = new PassiveBlockWatchCoordinator(
            this::captureBlockEntityTag,
            this::areBlockEntityTagsEqual,
            this::hasBlockEntityNbtChange,
            this::addBlockImpactRecord,
            this::addWorldBlockImpactRecord,
            this::canTrackBlockStateChanges,
            this::shouldPausePassiveWorldWatch,
            this::shouldBackoffPassiveWorldWatch
    );
    private final Map<UUID, PendingSleepCheckpoint> pendingSleepCheckpoints = new HashMap<>();
    private final Deque<PendingCheckpointEntityCapture> pendingCheckpointEntityCaptures = new ArrayDeque<>();
    private final Map<UUID, RecentLootrContainerInteraction> recentLootrContainerInteractions = new HashMap<>();

    private final Map<ReturnDebtTicketKey, Long> nextReturnDebtTicketGameTime = new HashMap<>();
    private final Map<EntityMutationStormChunkKey, Long> entityMutationStormChunks = new HashMap<>();
    private final Map<EntityMutationStormChunkKey, Integer> entityMutationStormFallingBlockCounts = new HashMap<>();
    private final Map<WorldMutationStormChunkKey, WorldMutationStormRecord> worldMutationStormChunks = new HashMap<>();
    /**
     * LinkedHashMap keeps records in insertion order, so iteration visits staged entries oldest
     * first.
     */
    private final LinkedHashMap<WorldBlockStateKey, BlockImpactRecord> stagedWorldMutationStormBlockLedgerRecords = new LinkedHashMap<>();
    private final Map<WorldMutationStormChunkKey, HotChunkMutationRecord> hotChunkMutationRecords = new HashMap<>();
    /**
     * Declared as a Map but built as a LinkedHashMap, so iteration follows insertion order.
     */
    private final Map<UniversalBlockMutationKey, UniversalBlockMutationRecord> pendingUniversalBlockMutations = new LinkedHashMap<>();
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
    private long worldEntryWarmupUntilGameTime = -1L;
    private long lastWorldEntryWarmupLogGameTime = -1L;
    private final Map<UUID, PlayerChunkVisitRecord> playerChunkVisits = new HashMap<>();
    private final Map<WorldMutationStormChunkKey, SuspectChunkRecord> suspectWorldChunks = new HashMap<>();
    private final Deque<WorldMutationStormChunkKey> pendingChunkLoadAudits = new ArrayDeque<>();
    private final Set<WorldMutationStormChunkKey> pendingChunkLoadAuditKeys = new HashSet<>();
    private long lastGlobalMaintenanceWallNanoTime = -1L;
    private long lastChunkLoadAuditLogGameTime = -1L;
    private long lastRuntimeExpiryMaintenanceGameTime = -1L;
    private final Deque<BlockImpactRecord> pendingSimpleBlockRollbackRecords = new ArrayDeque<>();
    private final List<ReturnFocusPoint> activeReturnFocusPoints = new ArrayList<>();
    /**
     * This counter starts at 0 when the manager is created.
     */
    private int returnCriticalRestoreTicksRemaining;
    private boolean blockRollbackLedgerStagingActive;
    private long lastBlockRollbackLedgerStageTick = -1L;
    private long lastBlockRollbackLedgerStageLogTick = -1L;
    private int stagedBlockRollbackRecordsTotal;
    private final List<PendingBlockRollbackVerification> pendingBlockRollbackVerifications = new ArrayList<>();
    private final Deque<PendingBlockRollbackVerification> pendingBlockRollbackVerificationOverflow = new ArrayDeque<>();
    private final Set<BlockRollbackVerificationKey> pendingBlockRollbackVerificationKeys = new HashSet<>();
    private final Deque<BlockImpactRecord> pendingPostExplosionRepairRecords = new ArrayDeque<>();
    private final Set<WorldBlockStateKey> pendingPostExplosionRepairRecordKeys = new HashSet<>();
    private int postExplosionRepairTicks;
    private int postExplosionRepairDeferredPasses;

}

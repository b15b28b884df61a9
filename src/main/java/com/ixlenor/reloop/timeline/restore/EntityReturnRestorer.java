package com.ixlenor.reloop.timeline.restore;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.safety.RollbackSafetyRegistry;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

// Tracks temporal, decoration and living entities across a checkpoint and reports or
// works off the pending return work that a rollback leaves behind.
public final class EntityReturnRestorer {
    private static final int TEMPORAL_ENTITY_TRACK_INTERVAL_TICKS = 2;
    private static final int TRACKED_RUNTIME_ENTITY_MAX_PER_TICK = 96;
    private static final int CHECKPOINT_ENTITY_TRACK_MAX_PER_TICK = 64;
    /**
     * Ticks, at 20 per second: 72000 ticks is one hour.
     */
    private static final int TEMPORAL_ENTITY_TRACK_MAX_AGE_TICKS = 72000;
    private static final double TEMPORAL_ENTITY_CLEANUP_RADIUS = 3.0D;
    /**
     * Squared so that distance checks can skip the square root: 3.0 becomes 9.0.
     */
    private static final double TEMPORAL_ENTITY_CLEANUP_RADIUS_SQR = TEMPORAL_ENTITY_CLEANUP_RADIUS * TEMPORAL_ENTITY_CLEANUP_RADIUS;
    private static final double CHECKPOINT_TEMPORAL_ENTITY_CAPTURE_RADIUS = 256.0D;
    private static final int TEMPORAL_ENTITY_RETURN_INITIAL_BUDGET = 96;
    private static final int TEMPORAL_ENTITY_RETURN_TICK_BUDGET = 48;
    private static final double CHECKPOINT_DECORATION_ENTITY_CAPTURE_RADIUS = 256.0D;
    private static final int DECORATION_ENTITY_RETURN_INITIAL_BUDGET = 96;
    private static final int DECORATION_ENTITY_RETURN_TICK_BUDGET = 48;
    private static final int LIVING_ENTITY_TRACK_INTERVAL_TICKS = 5;
    private static final int LIVING_ENTITY_PASSIVE_OBSERVE_INTERVAL_TICKS = 20;
    private static final double LIVING_ENTITY_PASSIVE_OBSERVE_RADIUS = 64.0D;
    private static final int LIVING_ENTITY_PASSIVE_OBSERVE_MAX_PER_PLAYER = 12;
    private static final double CHECKPOINT_LIVING_ENTITY_CAPTURE_RADIUS = 256.0D;
    private static final int CHECKPOINT_CAPTURE_CHUNK_KEY_BUFFER = 64;
    private static final int CHECKPOINT_CAPTURE_DEBUG_LOG_INTERVAL_TICKS = 100;
    private static final int POST_CHECKPOINT_LIVING_CLEANUP_INITIAL_BUDGET = 96;
    private static final int POST_CHECKPOINT_LIVING_CLEANUP_TICK_BUDGET = 48;
    private static final double LIVING_ENTITY_DROP_CLEANUP_RADIUS = 4.0D;
    /**
     * Squared for the same reason: 4.0 becomes 16.0.
     */
    private static final double LIVING_ENTITY_DROP_CLEANUP_RADIUS_SQR = LIVING_ENTITY_DROP_CLEANUP_RADIUS * LIVING_ENTITY_DROP_CLEANUP_RADIUS;
    private static final int LIVING_ENTITY_DROP_CLEANUP_MAX_ZONES_PER_TICK = 48;
    private static final int LIVING_ENTITY_DROP_CLEANUP_INITIAL_BUDGET = 64;
    /**
     * 1200 ticks is one minute at 20 ticks per second.
     */
    private static final int CHECKPOINT_MEMORY_GRACE_TICKS = 1200;
    private static final int LIVING_ENTITY_VERIFY_MAX_PER_TICK = 24;
    private static final int LIVING_ENTITY_RELATIONSHIP_RESTORE_MAX_PER_TICK = 24;
    private static final int LIVING_ENTITY_RELATIONSHIP_RESTORE_MAX_PASSES = 8;
    private static final int LIVING_ENTITY_RELATIONSHIP_RETRY_DELAY_TICKS = 10;
    private static final int LIVING_ENTITY_VERIFY_MAX_PASSES = 6;
    private static final int LIVING_ENTITY_RESTORE_RETRY_DELAY_TICKS = 10;
    private static final int LIVING_ENTITY_FREEZE_WINDOW_TICKS = 80;
    private static final int AMBIGUOUS_LIVING_JOIN_RECHECK_DELAY_TICKS = 2;
    private static final int AMBIGUOUS_LIVING_JOIN_MAX_AGE_TICKS = 24000;
    private static final int AMBIGUOUS_JOIN_SPAWN_EVIDENCE_MAX_FIRST_TICK_COUNT = 2;
    private static final int AMBIGUOUS_JOIN_SPAWN_EVIDENCE_MAX_CURRENT_TICK_COUNT = 10;
    private static final int AMBIGUOUS_JOIN_EXISTING_EVIDENCE_MIN_FIRST_TICK_COUNT = 20;
    private static final int LIVING_ENTITY_RELATIONSHIP_RESTORED_STABLE_BACKOFF_TICKS = 200;
    private static final int LIVING_ENTITY_RELATIONSHIP_FAILED_BACKOFF_TICKS = 200;
    private static final int POST_RETURN_LIVING_JOIN_QUARANTINE_TICKS = 1800;
    private static final int RESTORED_ONCE_MISSING_ENTITY_RECHECK_DELAY_TICKS = 400;
    private static final int LIVING_BASELINE_CAPTURE_COOLDOWN_TICKS = 60;
    private static final int SUSPECT_CHUNK_CHECKPOINT_LIVING_SUPPRESS_TICKS = 6000;

    private static final class TrackedTemporalEntityRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final String typeId;
        private double lastX;
        private double lastY;
        private double lastZ;
        private final long createdGameTime;

        private TrackedTemporalEntityRecord(ResourceKey<Level> dimension, UUID entityId, String typeId, double x, double y, double z, long createdGameTime) {
            this.dimension = dimension;
            this.entityId = entityId;
            // A null type id is stored as an empty string, so later string checks need no null
            // guard.
            this.typeId = typeId == null ? "" : typeId;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            // Negative game times are clamped to 0.
            this.createdGameTime = Math.max(0L, createdGameTime);
        }

        private void updateLastKnownPosition(double x, double y, double z) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }
    }

    private static final class TrackedDecorationEntityRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final String typeId;
        private final double x;
        private final double y;
        private final double z;
        private final long createdGameTime;

        private TrackedDecorationEntityRecord(ResourceKey<Level> dimension, UUID entityId, String typeId, double x, double y, double z, long createdGameTime) {
            this.dimension = dimension;
            this.entityId = entityId;
            this.typeId = typeId == null ? "" : typeId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.createdGameTime = Math.max(0L, createdGameTime);
        }
    }

    // Zones are keyed by dimension and the containing block position only.
    private static final class LivingEntityDropCleanupZone {
        private final ResourceKey<Level> dimension;
        private final BlockPos bucketPos;
        private final double x;
        private final double y;
        private final double z;
        private final long gameTime;

        private LivingEntityDropCleanupZone(ResourceKey<Level> dimension, double x, double y, double z, long gameTime) {
            this.dimension = dimension;
            // Two zones are equal when their dimension and bucket position match, so a HashSet
            // keeps only the first zone added for a bucket. A later add in the same bucket is
            // ignored and does not update the stored x, y, z or gameTime.
            this.bucketPos = BlockPos.m_274561_(x, y, z).m_7949_();
            this.x = x;
            this.y = y;
            this.z = z;
            this.gameTime = Math.max(0L, gameTime);
        }

        /**
         * Equality uses only dimension and bucketPos. The exact coordinates and game time are
         * ignored, so zones recorded at different times or sub-block offsets can collide.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof LivingEntityDropCleanupZone other)) return false;
            return this.dimension.equals(other.dimension) && this.bucketPos.equals(other.bucketPos);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.bucketPos.hashCode();
            return result;
        }
    }

    private static final class PendingLivingEntityVerify {
        private final CheckpointLivingEntityRecord record;
        private final long verifyGameTime;
        private final int pass;
        private final boolean restoredOnce;

        private PendingLivingEntityVerify(CheckpointLivingEntityRecord record, long verifyGameTime, int pass) {
            this(record, verifyGameTime, pass, false);
        }

        private PendingLivingEntityVerify(CheckpointLivingEntityRecord record, long verifyGameTime, int pass, boolean restoredOnce) {
            this.record = record;
            this.verifyGameTime = Math.max(0L, verifyGameTime);
            // Pass numbers start at 1; zero or negative values are raised to 1.
            this.pass = Math.max(1, pass);
            this.restoredOnce = restoredOnce;
        }
    }

    private static final class PendingLivingRelationshipRestore {
        private final CheckpointLivingEntityRecord record;
        private final long restoreGameTime;
        private final int pass;

        private PendingLivingRelationshipRestore(CheckpointLivingEntityRecord record, long restoreGameTime, int pass) {
            this.record = record;
            this.restoreGameTime = Math.max(0L, restoreGameTime);
            // Pass numbers start at 1; zero or negative values are raised to 1.
            this.pass = Math.max(1, pass);
        }
    }

    private static final class CheckpointCaptureChunkKey {
        private final ResourceKey<Level> dimension;
        private final int chunkX;
        private final int chunkZ;

        private CheckpointCaptureChunkKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        /**
         * Equal keys need the same dimension and chunk coordinates. This lets the scheduled set
         * drop a chunk that is already queued.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof CheckpointCaptureChunkKey other)) return false;
            return this.chunkX == other.chunkX && this.chunkZ == other.chunkZ && this.dimension.equals(other.dimension);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.chunkX;
            result = 31 * result + this.chunkZ;
            return result;
        }
    }

    private final Map<UUID, TrackedTemporalEntityRecord> trackedTemporalEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointTemporalEntityRecord> checkpointTemporalEntityRecords = new HashMap<>();
    private final Deque<CheckpointTemporalEntityRecord> pendingCheckpointTemporalEntityRestores = new ArrayDeque<>();
    private boolean temporalEntityReturnCleanupActive;
    private final Map<UUID, TrackedDecorationEntityRecord> trackedDecorationEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointDecorationEntityRecord> checkpointDecorationEntityRecords = new HashMap<>();
    private final Deque<CheckpointDecorationEntityRecord> pendingCheckpointDecorationEntityRestores = new ArrayDeque<>();
    private boolean decorationEntityReturnCleanupActive;
    private final LivingEntityReturnPolicy livingEntityReturnPolicy = new LivingEntityReturnPolicy();
    private final LivingEntitySnapshotTransaction livingEntitySnapshotTransaction = new LivingEntitySnapshotTransaction();
    private final ReturnEntityFreezeWindow returnEntityFreezeWindow = new ReturnEntityFreezeWindow();
    private final EntityReturnDebtLedger entityReturnDebtLedger = new EntityReturnDebtLedger();
    private final Set<UUID> hardRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Set<UUID> adaptedRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Set<UUID> partialRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Map<UUID, TrackedLivingEntityRecord> trackedLivingEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointLivingEntityRecord> checkpointLivingEntityRecords = new HashMap<>();
    private final Map<UUID, PendingLivingRelationshipRestore> pendingLivingRelationshipRestores = new HashMap<>();
    private final Set<UUID> relationshipsRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Map<UUID, Long> livingRelationshipRestoreCooldownUntil = new HashMap<>();
    private final Map<UUID, AmbiguousLivingJoinRecord> ambiguousLivingJoinRecords = new HashMap<>();
    private final Set<UUID> confirmedPostCheckpointLivingSpawns = new HashSet<>();
    private final Set<UUID> dimensionTravelBaselineCaptured = new HashSet<>();
    private final Set<UUID> physicallyRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Map<UUID, Long> livingBaselineCaptureCooldownUntil = new HashMap<>();
    private boolean postCheckpointLivingCleanupActive;
    private long activePostCheckpointLivingCleanupCutoffGameTime = -1L;
    private long postReturnLivingJoinQuarantineUntilGameTime = -1L;
    private boolean livingEntityDropCleanupActive;
    /**
     * Zone equality means this set holds at most one zone per dimension and bucket position.
     */
    private final Set<LivingEntityDropCleanupZone> livingEntityDropCleanupZones = new HashSet<>();
    private final Map<UUID, PendingLivingEntityVerify> pendingLivingEntityVerifications = new HashMap<>();
    private Predicate<ItemEntity> pendingLivingEntityDropProtectedItemPredicate;
    private long lastTemporalEntityTrackTick = -1L;
    private long lastLivingEntityTrackTick = -1L;
    private final Map<UUID, Long> lastPassiveLivingObservationByPlayer = new HashMap<>();
    private final Deque<CheckpointCaptureAreaCursor> pendingCheckpointCaptureAreas = new ArrayDeque<>();
    private final Deque<CheckpointCaptureChunkKey> pendingCheckpointCaptureChunkKeys = new ArrayDeque<>();
    private final Set<CheckpointCaptureChunkKey> scheduledCheckpointCaptureChunks = new HashSet<>();
    private final Set<UUID> checkpointCaptureSeenEntityIds = new HashSet<>();
    private final Map<ResourceKey<Level>, List<AABB>> checkpointCaptureAreasByDimension = new HashMap<>();
    private CheckpointCaptureChunkTask activeCheckpointCaptureChunk;
    private BiPredicate<ResourceKey<Level>, BlockPos> checkpointCaptureBlockedChunkPredicate;
    private long checkpointCaptureGameTime = -1L;
    private long lastCheckpointCaptureDebugLogGameTime = -1L;
    private int checkpointCaptureTemporalCount;
    private int checkpointCaptureDecorationCount;
    private int checkpointCaptureLivingCount;

    /**
     * Class checks run first and need no type id. The remaining match is by substring, so any type
     * id containing one of these fragments counts as temporal.
     */
    public boolean isRollbackTemporalEntity(Entity entity) {
        if (entity == null) return false;
        if (entity instanceof Projectile) return true;
        if (entity instanceof AreaEffectCloud) return true;
        if (entity instanceof LightningBolt) return true;
        String id = temporalEntityTypeId(entity);
        return id.contains("arrow")
                || id.contains("trident")
                || id.contains("snowball")
                || id.contains("egg")
                || id.contains("ender_pearl")
                || id.contains("experience_bottle")
                || id.contains("potion")
                || id.contains("fireball")
                || id.contains("wither_skull")
                || id.contains("shulker_bullet")
                || id.contains("fishing_bobber")
                || id.contains("area_effect_cloud")
                || id.contains("lightning");
    }

    /**
     * Records only while the return system and impact tracking are enabled, a checkpoint is active
     * and no restore is running. Spawns during a restore are never tracked.
     */
    public void recordTemporalEntityForReturn(Entity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableLoopImpactTracking() || !worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }
        // Keyed by entity UUID, so recording the same entity again replaces the record, including
        // its creation time.
        trackedTemporalEntityRecords.put(
                entity.m_20148_(),
                new TrackedTemporalEntityRecord(
                        level.m_46472_(),
                        entity.m_20148_(),
                        temporalEntityTypeId(entity),
                        entity.m_20185_(),
                        entity.m_20186_(),
                        entity.m_20189_(),
                        server.m_129783_().m_46467_()
                )
        );
    }

    /**
     * Critical debt is any queued restore or verification, plus critical entries in the ledger.
     */
    public boolean hasPendingCriticalReturnCleanupDebt() {
        return !pendingCheckpointTemporalEntityRestores.isEmpty()
                || !pendingCheckpointDecorationEntityRestores.isEmpty()
                || !pendingLivingEntityVerifications.isEmpty()
                || !pendingLivingRelationshipRestores.isEmpty()
                || entityReturnDebtLedger.hasCriticalDebt();
    }

    /**
     * Sums the same sources that hasPendingCriticalReturnCleanupDebt checks. The result is never
     * negative.
     */
    public int pendingCriticalReturnDebtCount() {
        int count = 0;
        count += pendingCheckpointTemporalEntityRestores.size();
        count += pendingCheckpointDecorationEntityRestores.size();
        count += pendingLivingEntityVerifications.size();
        count += pendingLivingRelationshipRestores.size();
        count += entityReturnDebtLedger.criticalDebtCount();
        return Math.max(0, count);
    }

    /**
     * Same as the critical debt check, but without the ledger.
     */
    public boolean hasActiveCriticalEntityRestoreWork() {
        return !pendingCheckpointTemporalEntityRestores.isEmpty()
                || !pendingCheckpointDecorationEntityRestores.isEmpty()
                || !pendingLivingEntityVerifications.isEmpty()
                || !pendingLivingRelationshipRestores.isEmpty();
    }

    /**
     * True only when the ledger holds critical debt and every restore and verification queue is
     * empty.
     */
    public boolean hasOnlyCheckpointLivingLedgerCriticalDebt() {
        return !hasActiveCriticalEntityRestoreWork() && entityReturnDebtLedger.hasCriticalDebt();
    }

    /**
     * Tracked maps and drop zones count only while their cleanup flag is set. Active freeze work
     * adds exactly 1, however many entities it covers.
     */
    public int pendingAdvisoryReturnDebtCount() {
        int count = 0;
        if (temporalEntityReturnCleanupActive) count += trackedTemporalEntityRecords.size();
        if (decorationEntityReturnCleanupActive) count += trackedDecorationEntityRecords.size();
        if (livingEntityDropCleanupActive) count += livingEntityDropCleanupZones.size();
        if (postCheckpointLivingCleanupActive) {
            count += countEligiblePostCheckpointLivingCleanupRecords();
        }
        // Ambiguous joins count only while the current post-checkpoint living cleanup is running.
        if (isCurrentPostCheckpointLivingCleanupRunning()) {
            count += ambiguousLivingJoinRecords.size();
        }
        count += entityReturnDebtLedger.advisoryDebtCount();
        if (returnEntityFreezeWindow.hasActiveFreezeWork()) count += 1;
        return Math.max(0, count);
    }

    /**
     * Parts appear in a fixed order and only when non-zero. Returns "none" when there is no
     * critical debt.
     */
    public String criticalDebtDebugSummary() {
        StringBuilder builder = new StringBuilder();
        if (!pendingCheckpointTemporalEntityRestores.isEmpty()) {
            appendDebugPart(builder, "checkpoint_temporal", pendingCheckpointTemporalEntityRestores.size());
        }
        if (!pendingCheckpointDecorationEntityRestores.isEmpty()) {
            appendDebugPart(builder, "checkpoint_decoration", pendingCheckpointDecorationEntityRestores.size());
        }
        if (!pendingLivingEntityVerifications.isEmpty()) {
            appendDebugPart(builder, "living_verify", pendingLivingEntityVerifications.size());
        }
        if (!pendingLivingRelationshipRestores.isEmpty()) {
            appendDebugPart(builder, "living_relationship", pendingLivingRelationshipRestores.size());
        }
        int ledgerCritical = entityReturnDebtLedger.criticalDebtCount();
        if (ledgerCritical > 0) {
            appendDebugPart(builder, "checkpoint_living_ledger", ledgerCritical);
        }
        return builder.length() == 0 ? "none" : builder.toString();
    }

    /**
     * Downgrades at most safeMaxPerTick items per call. Ledger debt is downgraded first and uses
     * up the same budget. For example, with maxPerTick 5, if the ledger downgrades 3, the loop
     * below can drop at most 2 verifications.
     */
    public int downgradeStalePostReturnLivingVerificationDebt(
            MinecraftServer server,
            boolean cleanupActive,
            int maxAgeTicks,
            int maxPerTick
    ) {
        if (server == null) return 0;
        long now = server.m_129783_().m_46467_();
        // Floors keep callers from passing a zero or negative age or budget. An age below 20
        // becomes 20, and a per-tick limit below 1 becomes 1.
        int safeMaxAge = Math.max(20, maxAgeTicks);
        int safeMaxPerTick = Math.max(1, maxPerTick);
        int downgraded = entityReturnDebtLedger.downgradeStaleCriticalDebt(now, safeMaxAge, safeMaxPerTick);
        if (downgraded > 0) {
            RollbackSafetyRegistry.rememberEntityRollbackFailure(
                    "minecraft:unknown",
                    "entity_return_debt_ledger",
                    "stale_checkpoint_living_ledger_debt_downgraded",
                    now
            );
            // Relationship restores are dropped only when ledger debt was downgraded and no
            // verification is left that could still need them.
            if (pendingLivingEntityVerifications.isEmpty()) pendingLivingRelationshipRestores.clear();
        }
        // Stop here if the ledger used the whole budget or there is nothing to verify. The return
        // value still counts the ledger downgrades.
        if (downgraded >= safeMaxPerTick || pendingLivingEntityVerifications.isEmpty()) {
            return downgraded;
        }
        // The map is changed inside the loop, so this walks snapshotKeys(...) rather than the live
        // key set.
        for (UUID entityId : snapshotKeys(pendingLivingEntityVerifications)) {
            if (downgraded >= safeMaxPerTick) break;
            PendingLivingEntityVerify verify = pendingLivingEntityVerifications.get(entityId);
            // Broken entries are removed and count against the budget like real downgrades.
            if (verify == null || verify.record == null) {
                pendingLivingEntityVerifications.remove(entityId);
                downgraded++;
                continue;
            }
            // An entry is stale once now reaches verifyGameTime plus the age limit. For example,
            // verifyGameTime 1000 with age 20 becomes stale at 1020.
            if (now < verify.verifyGameTime + safeMaxAge) continue;
            ServerLevel level = server.m_129880_(verify.record.dimension);
            BlockPos pos = checkpointLivingEntityTargetPos(verify.record);
            // The entity is looked up only when the level exists and the m_46805_ check passes for
            // the target position. It is stabilized only if it is reasonably present; otherwise it
            // is left as found.
            if (level != null && level.m_46805_(pos)) {
                Entity current = level.m_8791_(verify.record.entityId);
                if (current instanceof LivingEntity livingEntity
                        && isCheckpointLivingEntityReasonablyPresent(level, verify.record, livingEntity)) {
                    stabilizeLivingEntityAfterReturn(livingEntity);
                }
            }
            // Whether or not the entity was stabilized, the downgrade is recorded as a rollback
            // failure. The entry is then resolved in the ledger, released from the freeze window
            // and removed.
            RollbackSafetyRegistry.rememberEntityRollbackFailure(
                    verify.record.typeId,
                    verify.record.entityId == null ? "" : verify.record.entityId.toString(),
                    "stale_post_return_living_verify_downgraded",
                    now
            );
            // The ledger resolve and freeze release must both happen, or ledger debt or freeze
            // work for this entity would outlive the removed verification.
            entityReturnDebtLedger.resolve(verify.record.entityId);
            returnEntityFreezeWindow.release(verify.record.entityId);
            pendingLivingEntityVerifications.remove(entityId);
            downgraded++;
        }
        return downgraded;
    }

    private void appendDebugPart(StringBuilder builder, String key, int value) {
        // Null builders, empty keys and non-positive values add nothing, so zero counts never show
        // up in the summary.
        if (builder == null || key == null || key.isEmpty() || value <= 0) return;
        // The separator goes only between parts, never before the first one.
        if (builder.length() > 0) builder.append(", ");
        builder.append(key).append("=").append(value);
    }

    /**
     * Alias for the critical check; advisory debt is not included.
     */
    public boolean hasPendingReturnCleanupDebt() {
        return hasPendingCriticalReturnCleanupDebt();
    }

    /**
     * Alias for the critical count; advisory debt is not included.
     */
    public int pendingReturnDebtCount() {
        return pendingCriticalReturnDebtCount();
    }

    public void requestReturnDebtChunkTickets(MinecraftServer server, ReturnChunkTicketScope ticketScope) {
        requestReturnDebtChunkTickets(server, ticketScope, true);
    }

}

/*
 * Records entities at a checkpoint and puts them back when a return runs. Temporal entities,
 * decorations and selected living entities near connected players are snapshotted, either in one
 * pass or chunk by chunk through a cursor that tickIncrementalCheckpointEntityCapture drains under
 * several budgets. While the checkpoint is active, hooks for spawns, joins, deaths and removals
 * add runtime records for entities that appeared later and mark baselines as killed or despawned.
 * On return, the public restore and cleanup methods each run a first batch and set an active flag.
 * tickPostReturnLivingEntityVerification then drains the remaining queues, relinks and
 * verifications each tick. Cases it cannot settle go to the debt ledger, which the critical and
 * advisory count methods report.
 */
package com.ixlenor.reloop.timeline.restore;
import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.safety.RollbackSafetyRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Tracks temporal, decoration and living entities across a checkpoint and reports or
// works off the pending return work that a rollback leaves behind.
// Captures entities into checkpoint records, either at once or incrementally spread over several ticks.
/**
 * Returns entities to checkpoint state after a return. Work is split into budgeted batches: a
 * first pass when the return starts, then smaller passes each tick while the matching active flag
 * stays set.
 *
 * Restores checkpointed living entities on return, in place or by respawn, then relinks vehicle,
 * passengers and leash on later ticks. The ThisReturn sets hold per-return state keyed by UUID.
 * Unresolved cases become ledger debt instead of duplicate entities.
 *
 * None of these maps or sets are synchronized, so all calls must come from one thread.
 */
public final class EntityReturnRestorer {
    /**
     * Position refresh for temporal records runs only on game times divisible by this value. With
     * 2, refresh happens on ticks 0, 2, 4 and so on, and lastTemporalEntityTrackTick keeps a
     * second call in the same tick from repeating the work.
     */
    private static final int TEMPORAL_ENTITY_TRACK_INTERVAL_TICKS = 2;
    /**
     * Upper bound on runtime tracked records, temporal or living, whose position is refreshed in
     * one tracking run. Records beyond the first 96 in map iteration order wait for a later run,
     * or for one where earlier entries have been removed.
     */
    private static final int TRACKED_RUNTIME_ENTITY_MAX_PER_TICK = 96;
    /**
     * Upper bound on checkpoint records, temporal or living, refreshed in one tracking run. These
     * records are never removed by the tracking tick, so with more than 64 the same leading
     * entries are refreshed each time.
     */
    private static final int CHECKPOINT_ENTITY_TRACK_MAX_PER_TICK = 64;
    private static final int TEMPORAL_ENTITY_TRACK_MAX_AGE_TICKS = 72000;
    private static final double TEMPORAL_ENTITY_CLEANUP_RADIUS = 3.0D;
    private static final double TEMPORAL_ENTITY_CLEANUP_RADIUS_SQR = TEMPORAL_ENTITY_CLEANUP_RADIUS * TEMPORAL_ENTITY_CLEANUP_RADIUS;
    private static final double CHECKPOINT_TEMPORAL_ENTITY_CAPTURE_RADIUS = 256.0D;
    /**
     * First cleanup or restore batch size for temporal entities when a return starts. Later
     * batches from the per-tick driver use the smaller TEMPORAL_ENTITY_RETURN_TICK_BUDGET.
     */
    private static final int TEMPORAL_ENTITY_RETURN_INITIAL_BUDGET = 96;
    private static final int TEMPORAL_ENTITY_RETURN_TICK_BUDGET = 48;
    private static final double CHECKPOINT_DECORATION_ENTITY_CAPTURE_RADIUS = 256.0D;
    private static final int DECORATION_ENTITY_RETURN_INITIAL_BUDGET = 96;
    private static final int DECORATION_ENTITY_RETURN_TICK_BUDGET = 48;
    /**
     * Living tracking, including ambiguous-join classification, runs only on game times divisible
     * by this value, so every fifth tick.
     */
    private static final int LIVING_ENTITY_TRACK_INTERVAL_TICKS = 5;
    private static final int LIVING_ENTITY_PASSIVE_OBSERVE_INTERVAL_TICKS = 20;
    private static final double LIVING_ENTITY_PASSIVE_OBSERVE_RADIUS = 64.0D;
    private static final int LIVING_ENTITY_PASSIVE_OBSERVE_MAX_PER_PLAYER = 12;
    /**
     * Half-width of the box grown around each player's bounding box in the one-shot living
     * capture. A player at the origin covers roughly x, y and z from -256 to 256 plus the player's
     * own size.
     */
    private static final double CHECKPOINT_LIVING_ENTITY_CAPTURE_RADIUS = 256.0D;
    private static final int CHECKPOINT_CAPTURE_CHUNK_KEY_BUFFER = 64;
    private static final int CHECKPOINT_CAPTURE_DEBUG_LOG_INTERVAL_TICKS = 100;
    private static final int POST_CHECKPOINT_LIVING_CLEANUP_INITIAL_BUDGET = 96;
    private static final int POST_CHECKPOINT_LIVING_CLEANUP_TICK_BUDGET = 48;
    private static final double LIVING_ENTITY_DROP_CLEANUP_RADIUS = 4.0D;
    private static final double LIVING_ENTITY_DROP_CLEANUP_RADIUS_SQR = LIVING_ENTITY_DROP_CLEANUP_RADIUS * LIVING_ENTITY_DROP_CLEANUP_RADIUS;
    private static final int LIVING_ENTITY_DROP_CLEANUP_MAX_ZONES_PER_TICK = 48;
    private static final int LIVING_ENTITY_DROP_CLEANUP_INITIAL_BUDGET = 64;
    private static final int CHECKPOINT_MEMORY_GRACE_TICKS = 1200;
    private static final int LIVING_ENTITY_VERIFY_MAX_PER_TICK = 24;
    private static final int LIVING_ENTITY_RELATIONSHIP_RESTORE_MAX_PER_TICK = 24;
    private static final int LIVING_ENTITY_RELATIONSHIP_RESTORE_MAX_PASSES = 8;
    private static final int LIVING_ENTITY_RELATIONSHIP_RETRY_DELAY_TICKS = 10;
    private static final int LIVING_ENTITY_VERIFY_MAX_PASSES = 6;
    private static final int LIVING_ENTITY_RESTORE_RETRY_DELAY_TICKS = 10;
    /**
     * Number of ticks handed to the freeze window after each physical restore or respawn of a
     * living entity.
     */
    private static final int LIVING_ENTITY_FREEZE_WINDOW_TICKS = 80;
    private static final int AMBIGUOUS_LIVING_JOIN_RECHECK_DELAY_TICKS = 2;
    private static final int AMBIGUOUS_LIVING_JOIN_MAX_AGE_TICKS = 24000;
    private static final int AMBIGUOUS_JOIN_SPAWN_EVIDENCE_MAX_FIRST_TICK_COUNT = 2;
    private static final int AMBIGUOUS_JOIN_SPAWN_EVIDENCE_MAX_CURRENT_TICK_COUNT = 10;
    private static final int AMBIGUOUS_JOIN_EXISTING_EVIDENCE_MIN_FIRST_TICK_COUNT = 20;
    private static final int LIVING_ENTITY_RELATIONSHIP_RESTORED_STABLE_BACKOFF_TICKS = 200;
    private static final int LIVING_ENTITY_RELATIONSHIP_FAILED_BACKOFF_TICKS = 200;
    /**
     * Length of the quarantine on ambiguous living joins after a living cleanup starts. It is
     * added to the cleanup start tick and is never shortened by a later start.
     */
    private static final int POST_RETURN_LIVING_JOIN_QUARANTINE_TICKS = 1800;
    private static final int RESTORED_ONCE_MISSING_ENTITY_RECHECK_DELAY_TICKS = 400;
    private static final int LIVING_BASELINE_CAPTURE_COOLDOWN_TICKS = 60;
    /**
     * Ticks for which a quarantined baseline is kept from being captured again by
     * captureLivingEntityBeforeMutation. The same figure is passed to the ledger when it drops
     * chunk debt.
     */
    private static final int SUSPECT_CHUNK_CHECKPOINT_LIVING_SUPPRESS_TICKS = 6000;

    /**
     * Runtime record of a temporal entity seen while a checkpoint was active.
     * recordTemporalEntityForReturn creates it and cleanupTemporalEntitiesForReturn consumes it.
     * Only the last-known position changes after construction; tickTrackedTemporalEntities
     * refreshes it so the cleanup searches where the entity was last seen, not where it started.
     */
    private static final class TrackedTemporalEntityRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final String typeId;
        private double lastX;
        private double lastY;
        private double lastZ;
        /**
         * Read by isPostCheckpointRuntimeRecordExpired. Once now minus this value exceeds the
         * memory window, the tracking tick drops the record with no cleanup.
         */
        private final long createdGameTime;

        private TrackedTemporalEntityRecord(ResourceKey<Level> dimension, UUID entityId, String typeId, double x, double y, double z, long createdGameTime) {
            this.dimension = dimension;
            this.entityId = entityId;
            // A null type id becomes empty. discardNearbyTemporalEntities returns at once for an
            // empty id, so cleanup of such a record only affects the entity with the stored UUID.
            this.typeId = typeId == null ? "" : typeId;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            // Negative game times are clamped to 0.
            // A negative game time is stored as 0. The same clamp applies to every record's time
            // field.
            this.createdGameTime = Math.max(0L, createdGameTime);
        }

        private void updateLastKnownPosition(double x, double y, double z) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }
    }

    /**
     * Runtime record of a decoration entity that appeared after the checkpoint and has no
     * checkpoint record of its own. Its position is fixed.
     * cleanupPostCheckpointDecorationEntitiesForReturn uses it only to test whether the chunk is
     * loaded before it looks up and removes the entity by UUID.
     */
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
        /**
         * Exact death coordinates. cleanupLivingEntityDropZone centres its 4-block item search on
         * these, not on the bucket position.
         */
        private final double x;
        private final double y;
        private final double z;
        /**
         * Event time for this zone. It is passed to the coordinator's canCleanupRecord and
         * canCleanupItem checks and used as the start point of the item age test.
         */
        private final long gameTime;

        private LivingEntityDropCleanupZone(ResourceKey<Level> dimension, double x, double y, double z, long gameTime) {
            this.dimension = dimension;
            // Two zones are equal when their dimension and bucket position match, so a HashSet
            // keeps only the first zone added for a bucket. A later add in the same bucket is
            // ignored and does not update the stored x, y, z or gameTime.
            // Deaths are grouped by the block position of the death point; the exact coordinates
            // are kept separately and take no part in equality.
            this.bucketPos = BlockPos.m_274561_(x, y, z).m_7949_();
            this.x = x;
            this.y = y;
            this.z = z;
            this.gameTime = Math.max(0L, gameTime);
        }

        // Zones are equal by dimension and block bucket only, so nearby deaths share one zone.
        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof LivingEntityDropCleanupZone other)) return false;
            return this.dimension.equals(other.dimension) && this.bucketPos.equals(other.bucketPos);
        }

        @Override
        public int hashCode() {
            // The hash combines the same two fields that equals compares, which keeps the HashSet
            // contract. x, y, z and gameTime must stay out of both, or one block could hold
            // several zones.
            int result = this.dimension.hashCode();
            result = 31 * result + this.bucketPos.hashCode();
            return result;
        }
    }

    /**
     * A pending verification for one UUID; restoredOnce defaults to false.
     * The three-argument form marks the entry as not yet restored.
     */
    private static final class PendingLivingEntityVerify {
        private final CheckpointLivingEntityRecord record;
        /**
         * Earliest game time at which processPendingLivingEntityVerifications looks at this entry.
         * Earlier ticks skip it without counting it against the per-tick limit.
         */
        private final long verifyGameTime;
        /**
         * Retry counter, floored at 1. A failing restore is tried again on passes 1 through
         * LIVING_ENTITY_VERIFY_MAX_PASSES; a failure on pass 6 ends the entry with ledger debt.
         */
        private final int pass;
        /**
         * True once a restore or respawn has succeeded for the record. An entry with this set
         * never calls restoreOrRespawnCheckpointLivingEntity again; it only checks presence and
         * records debt when the check fails.
         */
        private final boolean restoredOnce;

        private PendingLivingEntityVerify(CheckpointLivingEntityRecord record, long verifyGameTime, int pass) {
            this(record, verifyGameTime, pass, false);
        }

        private PendingLivingEntityVerify(CheckpointLivingEntityRecord record, long verifyGameTime, int pass, boolean restoredOnce) {
            this.record = record;
            this.verifyGameTime = Math.max(0L, verifyGameTime);
            this.pass = Math.max(1, pass);
            this.restoredOnce = restoredOnce;
        }
    }

    /**
     * Queued relink of vehicle, passengers and leash for one living baseline. restoreGameTime is
     * the earliest tick to try. pass picks the retry delay and is compared with
     * LIVING_ENTITY_RELATIONSHIP_RESTORE_MAX_PASSES to decide when attempts stop advancing.
     */
    private static final class PendingLivingRelationshipRestore {
        private final CheckpointLivingEntityRecord record;
        private final long restoreGameTime;
        private final int pass;

        private PendingLivingRelationshipRestore(CheckpointLivingEntityRecord record, long restoreGameTime, int pass) {
            this.record = record;
            this.restoreGameTime = Math.max(0L, restoreGameTime);
            this.pass = Math.max(1, pass);
        }
    }

    /**
     * Identity of one chunk column in one dimension. It serves both as the queued work item and as
     * the dedupe key in scheduledCheckpointCaptureChunks, so equals and hashCode cover all three
     * fields.
     */
    private static final class CheckpointCaptureChunkKey {
        private final ResourceKey<Level> dimension;
        private final int chunkX;
        private final int chunkZ;

        private CheckpointCaptureChunkKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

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

    /**
     * UUIDs gathered from one chunk in a single scan and handed out one at a time. Capture of a
     * crowded chunk can stop in the middle of the list at the tick budget and resume next tick.
     * Each UUID is looked up again when polled, so an entity that left the level in between is
     * skipped.
     */
    private static final class CheckpointCaptureChunkTask {
        private final ResourceKey<Level> dimension;
        private final List<UUID> entityIds;
        private int cursor;

        private CheckpointCaptureChunkTask(ResourceKey<Level> dimension, List<UUID> entityIds) {
            this.dimension = dimension;
            // A null id list becomes an empty one, so the task counts as complete at once.
            // A null list becomes an empty one, so the task is complete immediately. A non-null
            // list is kept by reference, and entries added or removed later change what gets
            // polled.
            this.entityIds = entityIds == null ? List.of() : entityIds;
            this.cursor = 0;
        }

        private UUID pollNextEntityId() {
            if (isComplete()) {
                return null;
            }
            // Post-increment returns the current id and moves the cursor, so the next call sees
            // the following entry. isComplete above keeps the read inside the list.
            return entityIds.get(cursor++);
        }

        private boolean isComplete() {
            return cursor >= entityIds.size();
        }
    }

    /**
     * Outcome of one relink attempt. RESTORED and NO_RELATIONSHIP_DATA end the pending entry;
     * every other value is passed to relationshipRestoreRetryDelayTicks to choose the wait before
     * the next attempt.
     */
    private enum RelationshipRestoreResult {
        RESTORED,
        NO_RELATIONSHIP_DATA,
        MISSING_DIMENSION,
        CHUNK_UNLOADED,
        MISSING_ENTITY,
        MISSING_RELATION_TARGET,
        UNCLASSIFIED_RELATION_TARGET,
        RELINK_FAILED,
        LEASH_RESTORE_FAILED
    }

    /**
     * Walks every chunk of an inclusive rectangle row by row, X fastest, so
     * fillPendingCheckpointCaptureChunkKeys can take a few keys at a time instead of building the
     * whole list. For a rectangle from (0,0) to (2,1) the order is (0,0), (1,0), (2,0), (0,1),
     * (1,1), (2,1).
     */
    private static final class CheckpointCaptureAreaCursor {
        private final ResourceKey<Level> dimension;
        private final int minChunkX;
        private final int maxChunkX;
        private final int minChunkZ;
        private final int maxChunkZ;

        private int currentChunkX;
        private int currentChunkZ;
        private boolean complete;

        private CheckpointCaptureAreaCursor(ResourceKey<Level> dimension, int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
            this.dimension = dimension;
            // Bounds are normalised so swapped minimum and maximum arguments still describe the
            // same rectangle. Arguments (5, 2) for X become 2 to 5.
            this.minChunkX = Math.min(minChunkX, maxChunkX);
            this.maxChunkX = Math.max(minChunkX, maxChunkX);
            this.minChunkZ = Math.min(minChunkZ, maxChunkZ);
            this.maxChunkZ = Math.max(minChunkZ, maxChunkZ);
            this.currentChunkX = this.minChunkX;
            this.currentChunkZ = this.minChunkZ;
        }

        private CheckpointCaptureChunkKey nextChunk() {
            if (complete || dimension == null) {
                return null;
            }

            // The key is built before the cursor advances, so the last chunk at (maxX, maxZ) is
            // still returned on the call that sets complete.
            CheckpointCaptureChunkKey result = new CheckpointCaptureChunkKey(dimension, currentChunkX, currentChunkZ);
            currentChunkX++;
            if (currentChunkX > maxChunkX) {
                currentChunkX = minChunkX;
                currentChunkZ++;
                if (currentChunkZ > maxChunkZ) {
                    complete = true;
                }
            }
            return result;
        }

        private boolean isComplete() {
            return complete;
        }
    }

    /**
     * Checkpoint snapshot of a temporal entity. It holds the full tag plus the physical state that
     * respawnCheckpointTemporalEntity reapplies after the entity is built from the tag. x, y, z
     * are the spawn point. lastX, lastY, lastZ start equal to them and follow the live entity, so
     * return cleanup sweeps where the entity travelled.
     */
    private static final class CheckpointTemporalEntityRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final String typeId;
        private final CompoundTag entityTag;
        private final double x;
        private final double y;
        private final double z;
        private double lastX;
        private double lastY;
        private double lastZ;
        private final double motionX;
        private final double motionY;
        private final double motionZ;
        private final float yRot;
        private final float xRot;
        private final boolean noGravity;
        private final boolean onGround;
        private final int remainingFireTicks;
        private final int ticksFrozen;
        private final long checkpointGameTime;

        private CheckpointTemporalEntityRecord(
                ResourceKey<Level> dimension,
                UUID entityId,
                String typeId,
                CompoundTag entityTag,
                double x,
                double y,
                double z,
                double motionX,
                double motionY,
                double motionZ,
                float yRot,
                float xRot,
                boolean noGravity,
                boolean onGround,
                int remainingFireTicks,
                int ticksFrozen,
                long checkpointGameTime
        ) {
            this.dimension = dimension;
            this.entityId = entityId;
            this.typeId = typeId == null ? "" : typeId;
            this.entityTag = entityTag == null ? null : entityTag.m_6426_();
            this.x = x;
            this.y = y;
            this.z = z;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.motionX = motionX;
            this.motionY = motionY;
            this.motionZ = motionZ;
            this.yRot = yRot;
            this.xRot = xRot;
            this.noGravity = noGravity;
            this.onGround = onGround;
            this.remainingFireTicks = Math.max(0, remainingFireTicks);
            this.ticksFrozen = Math.max(0, ticksFrozen);
            this.checkpointGameTime = Math.max(0L, checkpointGameTime);
        }

        private void updateLastKnownPosition(double x, double y, double z) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }
    }

    /**
     * Checkpoint snapshot of a decoration entity. Unlike the temporal record it has no last-known
     * position: lookup, the chunk-loaded test and the restore all use x, y, z.
     */
    private static final class CheckpointDecorationEntityRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final String typeId;
        private final CompoundTag entityTag;
        private final double x;
        private final double y;
        private final double z;
        private final double motionX;
        private final double motionY;
        private final double motionZ;
        private final float yRot;
        private final float xRot;
        private final boolean noGravity;
        private final boolean onGround;
        private final int remainingFireTicks;
        private final int ticksFrozen;
        private final long checkpointGameTime;

        private CheckpointDecorationEntityRecord(
                ResourceKey<Level> dimension,
                UUID entityId,
                String typeId,
                CompoundTag entityTag,
                double x,
                double y,
                double z,
                double motionX,
                double motionY,
                double motionZ,
                float yRot,
                float xRot,
                boolean noGravity,
                boolean onGround,
                int remainingFireTicks,
                int ticksFrozen,
                long checkpointGameTime
        ) {
            this.dimension = dimension;
            this.entityId = entityId;
            this.typeId = typeId == null ? "" : typeId;
            this.entityTag = entityTag == null ? null : entityTag.m_6426_();
            this.x = x;
            this.y = y;
            this.z = z;
            this.motionX = motionX;
            this.motionY = motionY;
            this.motionZ = motionZ;
            this.yRot = yRot;
            this.xRot = xRot;
            this.noGravity = noGravity;
            this.onGround = onGround;
            this.remainingFireTicks = Math.max(0, remainingFireTicks);
            this.ticksFrozen = Math.max(0, ticksFrozen);
            this.checkpointGameTime = Math.max(0L, checkpointGameTime);
        }
    }

    /**
     * Runtime record of a living entity that appeared after the checkpoint.
     * cleanupPostCheckpointLivingEntitiesForReturn removes only records with confirmedSpawn set.
     * An unconfirmed record is left in place and only reported to the safety registry.
     */
    private static final class TrackedLivingEntityRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final String typeId;

        private double lastX;
        private double lastY;
        private double lastZ;
        private boolean killedAfterCheckpoint;

        private boolean confirmedSpawn;
        private String spawnReason;
        private final long createdGameTime;

        private TrackedLivingEntityRecord(ResourceKey<Level> dimension, UUID entityId, String typeId, double x, double y, double z, long createdGameTime) {
            this(dimension, entityId, typeId, x, y, z, createdGameTime, false, "unknown");
        }

        private TrackedLivingEntityRecord(ResourceKey<Level> dimension, UUID entityId, String typeId, double x, double y, double z, long createdGameTime, boolean confirmedSpawn, String spawnReason) {
            this.dimension = dimension;
            this.entityId = entityId;
            this.typeId = typeId == null ? "" : typeId;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.createdGameTime = Math.max(0L, createdGameTime);
            this.confirmedSpawn = confirmedSpawn;
            this.spawnReason = spawnReason == null ? "unknown" : spawnReason;
        }

        private void updateLastKnownPosition(double x, double y, double z) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }

        private void markConfirmed(String reason) {
            this.confirmedSpawn = true;
            this.spawnReason = reason == null ? "unknown" : reason;
        }

        private void markKilled(double x, double y, double z) {
            this.killedAfterCheckpoint = true;
            updateLastKnownPosition(x, y, z);
        }
    }

    /**
     * Full snapshot of a living entity that joined a level with no spawn evidence and no baseline.
     * tickAmbiguousLivingJoinClassification resolves it later. Strong spawn evidence turns it into
     * a confirmed tracked record; strong evidence that it existed earlier promotes it into a
     * baseline built from these same fields.
     */
    private static final class AmbiguousLivingJoinRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final String typeId;
        private final CompoundTag entityTag;
        private final double x;
        private final double y;
        private final double z;
        private final double motionX;
        private final double motionY;
        private final double motionZ;
        private final float yRot;
        private final float xRot;
        private final boolean noGravity;
        private final boolean onGround;
        private final float health;
        private final float absorptionAmount;
        private final int airSupply;
        private final int remainingFireTicks;
        private final int ticksFrozen;
        private final float fallDistance;
        private final UUID vehicleId;
        private final List<UUID> passengerIds;
        private final UUID leashHolderId;
        private final UUID targetId;
        private final UUID persistentAngerTargetId;
        private final int remainingPersistentAngerTime;
        /**
         * Value of the entity's f_19797_ at join, clamped at 0.
         * isStrongPostCheckpointSpawnEvidence accepts 2 or less; isStrongExistingEntityEvidence
         * accepts AMBIGUOUS_JOIN_EXISTING_EVIDENCE_MIN_FIRST_TICK_COUNT, which is 20, or more.
         */
        private final int firstSeenEntityTickCount;
        /**
         * Join game time. It sets the 2-tick wait before the first recheck and the 24000-tick
         * point at which the waiting reason becomes stale. It becomes the checkpoint time if the
         * join is promoted to a baseline.
         */
        private final long firstSeenGameTime;
        private final String reason;

        private AmbiguousLivingJoinRecord(
                ResourceKey<Level> dimension,
                UUID entityId,
                String typeId,
                CompoundTag entityTag,
                double x,
                double y,
                double z,
                double motionX,
                double motionY,
                double motionZ,
                float yRot,
                float xRot,
                boolean noGravity,
                boolean onGround,
                float health,
                float absorptionAmount,
                int airSupply,
                int remainingFireTicks,
                int ticksFrozen,
                float fallDistance,
                UUID vehicleId,
                List<UUID> passengerIds,
                UUID leashHolderId,
                UUID targetId,
                UUID persistentAngerTargetId,
                int remainingPersistentAngerTime,
                int firstSeenEntityTickCount,
                long firstSeenGameTime,
                String reason
        ) {
            this.dimension = dimension;
            this.entityId = entityId;
            this.typeId = typeId == null ? "" : typeId;
            this.entityTag = entityTag == null ? null : entityTag.m_6426_();
            this.x = x;
            this.y = y;
            this.z = z;
            this.motionX = motionX;
            this.motionY = motionY;
            this.motionZ = motionZ;
            this.yRot = yRot;
            this.xRot = xRot;
            this.noGravity = noGravity;
            this.onGround = onGround;
            this.health = Math.max(0.0F, health);
            this.absorptionAmount = Math.max(0.0F, absorptionAmount);
            this.airSupply = Math.max(0, airSupply);
            this.remainingFireTicks = Math.max(0, remainingFireTicks);
            this.ticksFrozen = Math.max(0, ticksFrozen);
            this.fallDistance = Math.max(0.0F, fallDistance);
            this.vehicleId = vehicleId;
            this.leashHolderId = leashHolderId;
            this.targetId = targetId;
            this.persistentAngerTargetId = persistentAngerTargetId;
            this.remainingPersistentAngerTime = Math.max(0, remainingPersistentAngerTime);
            // Passenger ids merge the live list first, then the snapshot's Passengers list,
            // dropping nulls, the entity's own id and repeats. A live list [A, B] with snapshot
            // passengers [B, C] becomes [A, B, C].
            List<UUID> ids = new ArrayList<>();
            if (passengerIds != null) {
                for (UUID passengerId : passengerIds) {
                    if (passengerId != null && !passengerId.equals(entityId) && !ids.contains(passengerId)) {
                        ids.add(passengerId);
                    }
                }
            }
            if (entityTag != null) {
                for (UUID passengerId : passengerIdsFromSnapshot(entityTag)) {
                    if (passengerId != null && !passengerId.equals(entityId) && !ids.contains(passengerId)) {
                        ids.add(passengerId);
                    }
                }
            }
            this.passengerIds = ids;
            this.firstSeenEntityTickCount = Math.max(0, firstSeenEntityTickCount);
            this.firstSeenGameTime = Math.max(0L, firstSeenGameTime);
            this.reason = reason == null ? "unknown" : reason;
        }

        /**
         * Block position of the join point. It is used both for the chunk-loaded test during
         * classification and as the position of the ledger entry.
         */
        private BlockPos pos() {
            return BlockPos.m_274561_(x, y, z);
        }
    }

    /**
     * Checkpoint baseline of a living entity: full snapshot, physical state, relationship ids and
     * AI ids. lastX, lastY, lastZ follow the live entity. The killed and despawned flags let a
     * return tell a removed entity, which may be respawned, from one that is merely not found,
     * which is deferred as debt.
     */
    private static final class CheckpointLivingEntityRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final String typeId;
        private final CompoundTag entityTag;
        private final double x;
        private final double y;
        private final double z;
        /**
         * Updated by the living tracking tick while the entity is found, and by the death or
         * discard hook. On return the restore uses it as the death point for drop cleanup when the
         * baseline was killed.
         */
        private double lastX;
        private double lastY;
        private double lastZ;
        private final double motionX;
        private final double motionY;
        private final double motionZ;
        private final float yRot;
        private final float xRot;
        private final boolean noGravity;
        private final boolean onGround;
        private final float health;
        private final float absorptionAmount;
        private final int airSupply;
        private final int remainingFireTicks;
        private final int ticksFrozen;
        private final float fallDistance;
        private final UUID vehicleId;
        private final List<UUID> passengerIds;
        private final UUID leashHolderId;
        private final UUID targetId;
        private final UUID persistentAngerTargetId;
        private final int remainingPersistentAngerTime;
        /**
         * Set by the death and discard hooks and cleared after a successful respawn, so a later
         * pass in the same return does not see the entity as removed.
         */
        private boolean killedAfterCheckpoint;
        private boolean despawnedAfterCheckpoint;
        /**
         * Besides dating the baseline, this is passed as the event time to the drop cleanup run
         * for a killed baseline during restore. With the checkpoint at tick 1000 and the return at
         * tick 3000, that early pass only removes items with an age of at least 1990.
         */
        private final long checkpointGameTime;

        private CheckpointLivingEntityRecord(
                ResourceKey<Level> dimension,
                UUID entityId,
                String typeId,
                CompoundTag entityTag,
                double x,
                double y,
                double z,
                double motionX,
                double motionY,
                double motionZ,
                float yRot,
                float xRot,
                boolean noGravity,
                boolean onGround,
                float health,
                float absorptionAmount,
                int airSupply,
                int remainingFireTicks,
                int ticksFrozen,
                float fallDistance,
                long checkpointGameTime
        ) {
            // Short form that reads every relationship id from the snapshot tag. No vehicle id is
            // read from the tag, so on this path the vehicle id is always null.
            this(dimension, entityId, typeId, entityTag, x, y, z, motionX, motionY, motionZ, yRot, xRot, noGravity, onGround, health, absorptionAmount, airSupply, remainingFireTicks, ticksFrozen, fallDistance, checkpointGameTime, null, passengerIdsFromSnapshot(entityTag), leashHolderIdFromSnapshot(entityTag), targetIdFromSnapshot(entityTag), persistentAngerTargetIdFromSnapshot(entityTag), persistentAngerTimeFromSnapshot(entityTag));
        }

        private CheckpointLivingEntityRecord(
                ResourceKey<Level> dimension,
                UUID entityId,
                String typeId,
                CompoundTag entityTag,
                double x,
                double y,
                double z,
                double motionX,
                double motionY,
                double motionZ,
                float yRot,
                float xRot,
                boolean noGravity,
                boolean onGround,
                float health,
                float absorptionAmount,
                int airSupply,
                int remainingFireTicks,
                int ticksFrozen,
                float fallDistance,
                long checkpointGameTime,
                UUID vehicleId,
                List<UUID> passengerIds,
                UUID leashHolderId,
                UUID targetId,
                UUID persistentAngerTargetId,
                int remainingPersistentAngerTime
        ) {
            this.dimension = dimension;
            this.entityId = entityId;
            this.typeId = typeId == null ? "" : typeId;
            this.entityTag = entityTag == null ? null : entityTag.m_6426_();
            this.x = x;
            this.y = y;
            this.z = z;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.motionX = motionX;
            this.motionY = motionY;
            this.motionZ = motionZ;
            this.yRot = yRot;
            this.xRot = xRot;
            this.noGravity = noGravity;
            this.onGround = onGround;
            // Health is floored at 0.1, while the ambiguous record floors at 0. Promoting an
            // ambiguous record taken at health 0 gives a baseline with health 0.1.
            this.health = Math.max(0.1F, health);
            this.absorptionAmount = Math.max(0.0F, absorptionAmount);
            this.airSupply = Math.max(0, airSupply);
            this.remainingFireTicks = Math.max(0, remainingFireTicks);
            this.ticksFrozen = Math.max(0, ticksFrozen);
            this.fallDistance = Math.max(0.0F, fallDistance);
            this.checkpointGameTime = Math.max(0L, checkpointGameTime);
            this.vehicleId = vehicleId;
            this.leashHolderId = leashHolderId;
            this.targetId = targetId;
            this.persistentAngerTargetId = persistentAngerTargetId;
            this.remainingPersistentAngerTime = Math.max(0, remainingPersistentAngerTime);
            List<UUID> ids = new ArrayList<>();
            if (passengerIds != null) {
                for (UUID passengerId : passengerIds) {
                    if (passengerId != null && !passengerId.equals(entityId) && !ids.contains(passengerId)) {
                        ids.add(passengerId);
                    }
                }
            }
            // The merge matches the one in the ambiguous record. Promotion passes an already
            // merged list together with the same tag, and the repeat check keeps each snapshot
            // passenger from appearing twice.
            if (entityTag != null) {
                for (UUID passengerId : passengerIdsFromSnapshot(entityTag)) {
                    if (passengerId != null && !passengerId.equals(entityId) && !ids.contains(passengerId)) {
                        ids.add(passengerId);
                    }
                }
            }
            this.passengerIds = ids;
        }

        private void updateLastKnownPosition(double x, double y, double z) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }

        private void markKilled(double x, double y, double z) {
            this.killedAfterCheckpoint = true;
            updateLastKnownPosition(x, y, z);
        }

        private void markDespawned(double x, double y, double z) {
            this.despawnedAfterCheckpoint = true;
            updateLastKnownPosition(x, y, z);
        }

        /**
         * Only a record with one of these flags may be respawned.
         * restoreOrRespawnCheckpointLivingEntity defers any other missing baseline as debt instead
         * of creating an entity.
         */
        private boolean wasRemovedAfterCheckpoint() {
            return killedAfterCheckpoint || despawnedAfterCheckpoint;
        }

        /**
         * Target and anger ids do not count. scheduleLivingRelationshipRestore queues nothing for
         * a record for which this returns false.
         */
        private boolean hasRelationshipData() {
            return vehicleId != null || !passengerIds.isEmpty() || leashHolderId != null;
        }

        private boolean hasAiRelationshipData() {
            return targetId != null || persistentAngerTargetId != null || remainingPersistentAngerTime > 0;
        }
    }

    /**
     * Temporal entities seen after the checkpoint, keyed by UUID. Recording the same entity again
     * replaces the record, which resets its creation time and position.
     */
    private final Map<UUID, TrackedTemporalEntityRecord> trackedTemporalEntityRecords = new HashMap<>();
    /**
     * Temporal checkpoint snapshots. clearRuntime keeps them and clearAll removes them, so until a
     * new capture replaces them every return respawns the same set.
     */
    private final Map<UUID, CheckpointTemporalEntityRecord> checkpointTemporalEntityRecords = new HashMap<>();
    /**
     * FIFO of temporal snapshots still to be placed. A record that cannot be placed is appended
     * again, so the queue stays non-empty, and counts as critical debt, until each record has been
     * placed.
     */
    private final Deque<CheckpointTemporalEntityRecord> pendingCheckpointTemporalEntityRestores = new ArrayDeque<>();
    /**
     * Set by the public temporal cleanup and cleared once trackedTemporalEntityRecords is empty.
     * While it is set, clearRuntime keeps the tracked records and the advisory count includes
     * them.
     */
    private boolean temporalEntityReturnCleanupActive;
    private final Map<UUID, TrackedDecorationEntityRecord> trackedDecorationEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointDecorationEntityRecord> checkpointDecorationEntityRecords = new HashMap<>();
    private final Deque<CheckpointDecorationEntityRecord> pendingCheckpointDecorationEntityRestores = new ArrayDeque<>();
    private boolean decorationEntityReturnCleanupActive;
    private final LivingEntityReturnPolicy livingEntityReturnPolicy = new LivingEntityReturnPolicy();
    /**
     * Dedicated helper for LivingEntity full NBT snapshots.
     */
    private final LivingEntitySnapshotTransaction livingEntitySnapshotTransaction = new LivingEntitySnapshotTransaction();
    /**
     * Freeze work started after each physical living restore. It is ticked from the per-tick
     * driver and released when verification gives up, times out or a chunk is quarantined.
     */
    private final ReturnEntityFreezeWindow returnEntityFreezeWindow = new ReturnEntityFreezeWindow();
    /**
     * Living cases that could not be settled. Its critical count feeds the debt queries. resolve
     * is called whenever an entity is settled or dropped, so an entry lasts only until its case
     * ends.
     */
    private final EntityReturnDebtLedger entityReturnDebtLedger = new EntityReturnDebtLedger();
    /**
     * Entities for which an in-place hard restore was attempted, or a respawn succeeded, in this
     * return. A second existing-entity attempt for the same UUID only verifies against the
     * snapshot and does not load it again.
     */
    private final Set<UUID> hardRestoredLivingEntitiesThisReturn = new HashSet<>();
    /**
     * Entities whose in-place restore reported ADAPTED_RESTORED. The UUID is removed again once a
     * verification passes.
     */
    private final Set<UUID> adaptedRestoredLivingEntitiesThisReturn = new HashSet<>();
    /**
     * Entities restored only partially. Their verification resolves the ledger entry but records
     * an adapter failure in the safety registry instead of settling cleanly.
     */
    private final Set<UUID> partialRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Map<UUID, TrackedLivingEntityRecord> trackedLivingEntityRecords = new HashMap<>();
    /**
     * Living baselines. The join and spawn hooks create no tracked or ambiguous record for a UUID
     * present here, so an entity is never both baseline and post-checkpoint.
     */
    private final Map<UUID, CheckpointLivingEntityRecord> checkpointLivingEntityRecords = new HashMap<>();
    /**
     * At most one pending relink per entity; scheduling again replaces the entry and its pass.
     */
    private final Map<UUID, PendingLivingRelationshipRestore> pendingLivingRelationshipRestores = new HashMap<>();
    private final Set<UUID> relationshipsRestoredLivingEntitiesThisReturn = new HashSet<>();
    /**
     * Per-entity tick before which a new relink schedule is ignored.
     * processPendingLivingRelationshipRestores rewrites it after each attempt, and a success sets
     * it 200 ticks ahead.
     */
    private final Map<UUID, Long> livingRelationshipRestoreCooldownUntil = new HashMap<>();
    private final Map<UUID, AmbiguousLivingJoinRecord> ambiguousLivingJoinRecords = new HashMap<>();
    /**
     * UUIDs reported with spawn evidence. onLivingEntityJoinLevel sends a later join of such a
     * UUID down the confirmed path instead of the ambiguous one.
     */
    private final Set<UUID> confirmedPostCheckpointLivingSpawns = new HashSet<>();
    /**
     * UUIDs captured as baselines before changing dimension. Their next join is ignored, and they
     * never count as strong spawn evidence.
     */
    private final Set<UUID> dimensionTravelBaselineCaptured = new HashSet<>();
    /**
     * Entities that received a physical restore in this return. Later passes check it so they
     * stabilise the entity instead of moving it a second time.
     */
    private final Set<UUID> physicallyRestoredLivingEntitiesThisReturn = new HashSet<>();
    /**
     * Per-entity game time before which captureLivingEntityBeforeMutation does nothing. Quarantine
     * also writes to it to block recapture for SUSPECT_CHUNK_CHECKPOINT_LIVING_SUPPRESS_TICKS.
     */
    private final Map<UUID, Long> livingBaselineCaptureCooldownUntil = new HashMap<>();
    private boolean postCheckpointLivingCleanupActive;
    /**
     * Game time at which the current living cleanup started, or -1. Tracked records created after
     * it are not eligible for that cleanup.
     */
    private long activePostCheckpointLivingCleanupCutoffGameTime = -1L;
    /**
     * Last tick of the ambiguous-join quarantine, or -1. Each cleanup start takes the larger of
     * the old and new end, so the value only moves later until clearAll.
     */
    private long postReturnLivingJoinQuarantineUntilGameTime = -1L;
    private boolean livingEntityDropCleanupActive;
    /**
     * Death points whose dropped items still need cleanup. The bucket equality of the zone class
     * keeps one zone per block position and dimension.
     */
    private final Set<LivingEntityDropCleanupZone> livingEntityDropCleanupZones = new HashSet<>();
    private final Map<UUID, PendingLivingEntityVerify> pendingLivingEntityVerifications = new HashMap<>();
    /**
     * Item filter given to the living restore, kept for the per-tick drop cleanup and released
     * once no zones remain.
     */
    private Predicate<ItemEntity> pendingLivingEntityDropProtectedItemPredicate;
    /**
     * -1 means no tracking run has happened yet, so the first tick divisible by the interval is
     * never taken for a repeat.
     */
    private long lastTemporalEntityTrackTick = -1L;
    private long lastLivingEntityTrackTick = -1L;
    private final Map<UUID, Long> lastPassiveLivingObservationByPlayer = new HashMap<>();
    /**
     * Player capture areas whose chunks have not all been queued yet.
     */
    private final Deque<CheckpointCaptureAreaCursor> pendingCheckpointCaptureAreas = new ArrayDeque<>();
    /**
     * Chunk keys ready to be scanned, refilled 64 at a time from the area cursors when empty.
     */
    private final Deque<CheckpointCaptureChunkKey> pendingCheckpointCaptureChunkKeys = new ArrayDeque<>();
    /**
     * Every key queued in the current capture. Chunks shared by the boxes of nearby players are
     * scanned only once.
     */
    private final Set<CheckpointCaptureChunkKey> scheduledCheckpointCaptureChunks = new HashSet<>();
    /**
     * UUIDs already handled in the current capture. An entity whose bounding box crosses a chunk
     * border can appear in two chunk scans but is captured once.
     */
    private final Set<UUID> checkpointCaptureSeenEntityIds = new HashSet<>();
    /**
     * Capture boxes per dimension. A chunk scan keeps only entities whose bounds intersect one of
     * them, so parts of border chunks outside every box are ignored.
     */
    private final Map<ResourceKey<Level>, List<AABB>> checkpointCaptureAreasByDimension = new HashMap<>();
    /**
     * Chunk being drained across ticks, or null between chunks.
     */
    private CheckpointCaptureChunkTask activeCheckpointCaptureChunk;
    /**
     * Chunks whose living entities must not become baselines; null blocks nothing.
     */
    private BiPredicate<ResourceKey<Level>, BlockPos> checkpointCaptureBlockedChunkPredicate;
    /**
     * Game time stored in every record of this capture. It is fixed at begin, so records taken
     * over many ticks share one checkpoint time.
     */
    private long checkpointCaptureGameTime = -1L;
    private long lastCheckpointCaptureDebugLogGameTime = -1L;
    /**
     * The three counters only feed the debug log lines and are reset by cancel.
     */
    private int checkpointCaptureTemporalCount;
    private int checkpointCaptureDecorationCount;
    private int checkpointCaptureLivingCount;

    /**
     * Classification goes by class first, then by substrings of the lowercase registry id. Any id
     * that contains one of these words counts, wherever the word appears in it.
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
     * Records only while returns and impact tracking are enabled, a checkpoint is active and no
     * restore is running. Entities that appear during a restore are therefore not tracked as
     * post-checkpoint.
     */
    public void recordTemporalEntityForReturn(Entity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableLoopImpactTracking() || !worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }
        // Time is read through server.m_129783_() rather than the entity's own level, so records
        // from every dimension share one time source.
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
     * Critical debt is queued restore and verification work plus ledger critical entries. Advisory
     * cleanup such as tracked removals and drop zones is not part of it.
     */
    public boolean hasPendingCriticalReturnCleanupDebt() {
        return !pendingCheckpointTemporalEntityRestores.isEmpty()
                || !pendingCheckpointDecorationEntityRestores.isEmpty()
                || !pendingLivingEntityVerifications.isEmpty()
                || !pendingLivingRelationshipRestores.isEmpty()
                || entityReturnDebtLedger.hasCriticalDebt();
    }

    /**
     * Adds up the same five sources that the boolean form tests. For example 3 queued temporal
     * restores, 2 verifications and 1 ledger entry give 6.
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
     * Same as critical debt without the ledger. It tells whether this class still has its own
     * queues to drain.
     */
    public boolean hasActiveCriticalEntityRestoreWork() {
        return !pendingCheckpointTemporalEntityRestores.isEmpty()
                || !pendingCheckpointDecorationEntityRestores.isEmpty()
                || !pendingLivingEntityVerifications.isEmpty()
                || !pendingLivingRelationshipRestores.isEmpty();
    }

    /**
     * True when only ledger entries remain, for example after verification has given up and left
     * debt behind.
     */
    public boolean hasOnlyCheckpointLivingLedgerCriticalDebt() {
        return !hasActiveCriticalEntityRestoreWork() && entityReturnDebtLedger.hasCriticalDebt();
    }

    /**
     * Tracked temporal and decoration records count only while their cleanup is active. Ambiguous
     * joins count only while a current living cleanup runs. Active freeze work adds a flat 1,
     * however many entities it holds.
     */
    public int pendingAdvisoryReturnDebtCount() {
        int count = 0;
        if (temporalEntityReturnCleanupActive) count += trackedTemporalEntityRecords.size();
        if (decorationEntityReturnCleanupActive) count += trackedDecorationEntityRecords.size();
        if (livingEntityDropCleanupActive) count += livingEntityDropCleanupZones.size();
        if (postCheckpointLivingCleanupActive) {
            count += countEligiblePostCheckpointLivingCleanupRecords();
        }
        if (isCurrentPostCheckpointLivingCleanupRunning()) {
            count += ambiguousLivingJoinRecords.size();
        }
        count += entityReturnDebtLedger.advisoryDebtCount();
        if (returnEntityFreezeWindow.hasActiveFreezeWork()) count += 1;
        return Math.max(0, count);
    }

    /**
     * Lists the non-empty critical sources as key=count pairs, such as "living_verify=2,
     * checkpoint_living_ledger=1", or returns "none".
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
     * Ages out stuck critical debt in two stages that share one per-call limit: first the ledger's
     * stale entries, then verifications whose due time is at least the age limit in the past. A
     * present, sound entity is stabilised before its verification is dropped.
     */
    public int downgradeStalePostReturnLivingVerificationDebt(
            MinecraftServer server,
            boolean cleanupActive,
            int maxAgeTicks,
            int maxPerTick
    ) {
        if (server == null) return 0;
        long now = server.m_129783_().m_46467_();
        // Age is floored at 20 ticks and the limit at 1. Arguments of 5 and 0 become 20 and 1, so
        // the call always makes some progress.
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
            // Pending relinks are dropped only when no verification remains; relinks for entities
            // still under verification keep running.
            if (pendingLivingEntityVerifications.isEmpty()) pendingLivingRelationshipRestores.clear();
        }
        if (downgraded >= safeMaxPerTick || pendingLivingEntityVerifications.isEmpty()) {
            return downgraded;
        }
        // Iterates over a key snapshot because entries are removed inside the loop.
        for (UUID entityId : snapshotKeys(pendingLivingEntityVerifications)) {
            if (downgraded >= safeMaxPerTick) break;
            PendingLivingEntityVerify verify = pendingLivingEntityVerifications.get(entityId);
            // A broken entry is removed and counts toward the limit like a downgrade.
            if (verify == null || verify.record == null) {
                pendingLivingEntityVerifications.remove(entityId);
                downgraded++;
                continue;
            }
            // An entry is stale once now reaches its due time plus the age limit. A verification
            // due at tick 1000 with age 20 is downgraded from tick 1020.
            if (now < verify.verifyGameTime + safeMaxAge) continue;
            ServerLevel level = server.m_129880_(verify.record.dimension);
            BlockPos pos = checkpointLivingEntityTargetPos(verify.record);
            // Stabilisation happens only when the chunk is loaded and the entity passes the loose
            // presence check; in every case the entry is dropped.
            if (level != null && level.m_46805_(pos)) {
                Entity current = level.m_8791_(verify.record.entityId);
                if (current instanceof LivingEntity livingEntity
                        && isCheckpointLivingEntityReasonablyPresent(level, verify.record, livingEntity)) {
                    stabilizeLivingEntityAfterReturn(livingEntity);
                }
            }
            RollbackSafetyRegistry.rememberEntityRollbackFailure(
                    verify.record.typeId,
                    verify.record.entityId == null ? "" : verify.record.entityId.toString(),
                    "stale_post_return_living_verify_downgraded",
                    now
            );
            // The ledger entry and the freeze are released together with the verification, so this
            // entity stops adding to critical debt.
            entityReturnDebtLedger.resolve(verify.record.entityId);
            returnEntityFreezeWindow.release(verify.record.entityId);
            pendingLivingEntityVerifications.remove(entityId);
            downgraded++;
        }
        return downgraded;
    }

    /**
     * Skips zero or negative counts and puts a comma and a space between parts.
     */
    private void appendDebugPart(StringBuilder builder, String key, int value) {
        if (builder == null || key == null || key.isEmpty() || value <= 0) return;
        if (builder.length() > 0) builder.append(", ");
        builder.append(key).append("=").append(value);
    }

    /**
     * Same as the critical form; advisory debt is not included.
     */
    public boolean hasPendingReturnCleanupDebt() {
        return hasPendingCriticalReturnCleanupDebt();
    }

    public int pendingReturnDebtCount() {
        return pendingCriticalReturnDebtCount();
    }

    /**
     * Defaults to also requesting the ledger's checkpoint-living tickets.
     */
    public void requestReturnDebtChunkTickets(MinecraftServer server, ReturnChunkTicketScope ticketScope) {
        requestReturnDebtChunkTickets(server, ticketScope, true);
    }

    /**
     * Asks the ticket scope for chunk tickets at the checkpoint position of each queued temporal
     * and decoration restore, using the per-kind tag and the arguments 160 and 1 as given. The
     * ledger then adds its own critical tickets when allowed.
     */
    public void requestReturnDebtChunkTickets(
            MinecraftServer server,
            ReturnChunkTicketScope ticketScope,
            boolean allowCheckpointLivingLedgerTickets
    ) {
        if (server == null || ticketScope == null)
            return;

        // One counter spans both loops: temporal requests stop at 96 and the running total stops
        // at 160. With 120 temporal and 100 decoration restores pending, 96 temporal and 64
        // decoration tickets are requested.
        int requested = 0;

        if (!pendingCheckpointTemporalEntityRestores.isEmpty()) {
            // Iterates over a copy, so the request calls cannot disturb iteration of the live
            // deque.
            for (CheckpointTemporalEntityRecord record : snapshotIterable(pendingCheckpointTemporalEntityRestores)) {
                if (requested >= 96)
                    break;

                if (record == null)
                    continue;

                ticketScope.request(
                        server,
                        record.dimension,
                        BlockPos.m_274561_(record.x, record.y, record.z),
                        "checkpoint_temporal_restore",
                        160,
                        1
                );

                requested++;
            }
        }

        // The counter is shared, so decoration tickets fill up to the higher total limit.
        if (!pendingCheckpointDecorationEntityRestores.isEmpty()) {
            for (CheckpointDecorationEntityRecord record : snapshotIterable(pendingCheckpointDecorationEntityRestores)) {
                if (requested >= 160)
                    break;

                if (record == null)
                    continue;

                ticketScope.request(
                        server,
                        record.dimension,
                        BlockPos.m_274561_(record.x, record.y, record.z),
                        "checkpoint_decoration_restore",
                        160,
                        1
                );

                requested++;
            }
        }

        if (allowCheckpointLivingLedgerTickets)
            entityReturnDebtLedger.requestCriticalChunkTickets(server, ticketScope);
    }

    /**
     * Copies non-null values into a new list. The initial capacity is capped at 256, but the list
     * grows past it. A RuntimeException during iteration, such as a concurrent modification, ends
     * the copy with whatever was gathered so far.
     */
    private static <T> List<T> snapshotValues(Map<?, T> map) {
        if ((map == null) || map.isEmpty())
            return List.of();

        List<T> snapshot = new ArrayList<>(Math.min(Math.max(1, map.size()), 256));

        try {
            for (T value : map.values()) {
                if (value != null)
                    snapshot.add(value);
            }
        } catch (RuntimeException ignored) {
        }

        return snapshot;
    }

    /**
     * Key version of snapshotValues, with the same null skipping and the same early stop on a
     * RuntimeException.
     */
    private static <K> List<K> snapshotKeys(Map<K, ?> map) {
        if ((map == null) || map.isEmpty())
            return List.of();

        List<K> snapshot = new ArrayList<>(Math.min(Math.max(1, map.size()), 256));

        try {
            for (K key : map.keySet()) {
                if (key != null)
                    snapshot.add(key);
            }
        } catch (RuntimeException ignored) {
        }

        return snapshot;
    }

    /**
     * Copies any iterable without a size hint; nulls are skipped and a RuntimeException ends the
     * copy early.
     */
    private static <T> List<T> snapshotIterable(Iterable<T> iterable) {
        if (iterable == null)
            return List.of();

        List<T> snapshot = new ArrayList<>();

        try {
            for (T value : iterable) {
                if (value != null)
                    snapshot.add(value);
            }
        } catch (RuntimeException ignored) {
        }

        return snapshot;
    }

    /**
     * Item frames and paintings match by class; any other type matches when its registry id
     * contains "item_frame" or "painting".
     */
    public boolean isRollbackDecorationEntity(Entity entity) {
        if (entity == null)
            return false;

        if ((entity instanceof ItemFrame) || (entity instanceof Painting))
            return true;

        String id = temporalEntityTypeId(entity);

        return id.contains("item_frame") || id.contains("painting");
    }

    /**
     * Skips entities that already have a checkpoint decoration record. A decoration that existed
     * at the checkpoint is restored on return, not removed as post-checkpoint.
     */
    public void recordDecorationEntityForReturn(Entity entity) {
        if (entity == null)
            return;

        if (!(entity.m_9236_() instanceof ServerLevel level))
            return;

        MinecraftServer server = level.m_7654_();
        if (server == null)
            return;

        ReLoopWorldData worldData = ReLoopWorldData.get(server);

        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring())
            return;

        if (checkpointDecorationEntityRecords.containsKey(entity.m_20148_()))
            return;

        trackedDecorationEntityRecords.put(
                entity.m_20148_(),
                new TrackedDecorationEntityRecord(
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

    private boolean isBossLikeLivingEntity(LivingEntity entity) {
        if (entity == null)
            return false;

        String id = livingEntityTypeId(entity);
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);

        return entity.m_21233_() >= Math.max(80.0D, ReLoopConfig.bossHealthThreshold())
                || id.contains("boss")
                || id.contains("warden")
                || id.contains("lich")
                || id.contains("queen")
                || id.contains("king")
                || id.contains("champion")
                || id.contains("guardian")
                || id.contains("part")
                || id.contains("segment")
                || className.contains("boss");
    }

    /**
     * Players and entities for which m_213877_ holds are excluded before the policy decides. The
     * policy is always asked with game time 0.
     */
    private boolean isPostCheckpointCleanupLivingEntity(Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            if (entity instanceof ServerPlayer)
                return false;

            if (entity.m_213877_())
                return false;

            return livingEntityReturnPolicy.shouldCleanupPostCheckpointLivingEntity(livingEntity, 0L);
        }

        return false;
    }

    /**
     * Shared filter for every living capture path. Players and entities for which m_213877_ holds
     * never become baselines; the policy decides the rest at the given game time.
     */
    private boolean isSafeCheckpointLivingSnapshotCandidate(LivingEntity entity, long gameTime) {
        if ((entity == null) ||
                (entity instanceof ServerPlayer) ||
                entity.m_213877_()) {
            return false;
        }

        return livingEntityReturnPolicy.shouldCaptureCheckpointLivingEntity(entity, gameTime);
    }

    /**
     * Routes through the confirmed path with a fixed reason, so a direct record counts as spawn
     * evidence.
     */
    public void recordLivingEntityForReturn(LivingEntity entity, boolean mutationGuardActive) {
        recordConfirmedLivingEntitySpawnForReturn(entity, mutationGuardActive, "legacy_direct_record");
    }

    /**
     * Sorts a joining living entity. Disk loads, existing baselines and entities captured before
     * dimension travel are ignored. UUIDs already confirmed take the confirmed path, and anything
     * else becomes an ambiguous join.
     */
    public void onLivingEntityJoinLevel(LivingEntity entity, boolean loadedFromDisk, boolean mutationGuardActive) {
        if (entity == null)
            return;

        MinecraftServer server = entity.m_9236_() instanceof ServerLevel level ? level.m_7654_() : null;

        // An entity loaded from disk existed before and is never treated as new.
        if (loadedFromDisk)
            return;

        UUID entityId = entity.m_20148_();

        if (checkpointLivingEntityRecords.containsKey(entityId))
            return;

        if (dimensionTravelBaselineCaptured.contains(entityId)) {
            return;
        }

        if (confirmedPostCheckpointLivingSpawns.contains(entityId)) {
            recordConfirmedLivingEntitySpawnForReturn(entity, mutationGuardActive, "join_after_confirmed_spawn");
            return;
        }

        recordAmbiguousLivingEntityJoin(entity, mutationGuardActive, "entity_join_without_spawn_evidence");
    }

    /**
     * Marks the UUID as confirmed and drops any ambiguous record before the baseline check, so the
     * confirmation stays even when the entity has a checkpoint record and no tracked record is
     * made.
     */
    public void recordConfirmedLivingEntitySpawnForReturn(
            LivingEntity entity,
            boolean mutationGuardActive,
            String spawnReason
    ) {
        if ((entity == null) || !(entity.m_9236_() instanceof ServerLevel level))
            return;

        MinecraftServer server = level.m_7654_();
        if (server == null)
            return;

        ReLoopWorldData worldData = ReLoopWorldData.get(server);

        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking())
            return;

        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring())
            return;

        // Changes made while the mutation guard is active are ignored, leaving no record or
        // confirmation.
        if (mutationGuardActive)
            return;

        // Only entities the policy would clean up are confirmed and tracked; others leave no trace
        // here.
        if (!isPostCheckpointCleanupLivingEntity(entity))
            return;

        UUID entityId = entity.m_20148_();

        confirmedPostCheckpointLivingSpawns.add(entityId);
        ambiguousLivingJoinRecords.remove(entityId);

        if (checkpointLivingEntityRecords.containsKey(entityId))
            return;

        TrackedLivingEntityRecord existing = trackedLivingEntityRecords.get(entityId);

        long now = server.m_129783_().m_46467_();
        boolean quarantinedForCurrentReturn = isPostReturnLivingJoinQuarantineActive(server)
                || isCurrentPostCheckpointLivingCleanupRunning();

        // An existing record keeps its creation time, so its cleanup eligibility is unchanged;
        // only the position and spawn reason are refreshed.
        if (existing != null) {
            existing.updateLastKnownPosition(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
            existing.markConfirmed(spawnReason);
            return;
        }

        trackedLivingEntityRecords.put(
                entityId,
                new TrackedLivingEntityRecord(
                        level.m_46472_(),
                        entityId,
                        livingEntityTypeId(entity),
                        entity.m_20185_(),
                        entity.m_20186_(),
                        entity.m_20189_(),
                        now,
                        true,
                        spawnReason
                )
        );
    }

    /**
     * Stores a full snapshot of a living entity that joined without spawn evidence. During a
     * quarantine or a running living cleanup, the join is only logged as a safety failure and no
     * record is kept.
     */
    private void recordAmbiguousLivingEntityJoin(
            LivingEntity entity,
            boolean mutationGuardActive,
            String reason
    ) {
        if ((entity == null) || !(entity.m_9236_() instanceof ServerLevel level))
            return;

        MinecraftServer server = level.m_7654_();
        if (server == null)
            return;

        ReLoopWorldData worldData = ReLoopWorldData.get(server);

        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking())
            return;

        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring())
            return;

        if (mutationGuardActive)
            return;

        UUID entityId = entity.m_20148_();

        if (entity instanceof ServerPlayer || entity.m_213877_())
            return;

        if (checkpointLivingEntityRecords.containsKey(entityId)
                || trackedLivingEntityRecords.containsKey(entityId))
            return;

        if (isPostReturnLivingJoinQuarantineActive(server)
                || isCurrentPostCheckpointLivingCleanupRunning()) {
            RollbackSafetyRegistry.rememberEntityRollbackFailure(
                    entity,
                    "post_return_ambiguous_living_join_quarantined",
                    server.m_129783_().m_46467_()
            );
            return;
        }

        // A missing or empty snapshot leaves no record, so the entity is never classified later.
        CompoundTag snapshot = livingEntitySnapshotTransaction.captureFullSnapshot(entity);
        if ((snapshot == null) || snapshot.m_128456_())
            return;

        ambiguousLivingJoinRecords.put(
                entityId,
                new AmbiguousLivingJoinRecord(
                        level.m_46472_(),
                        entityId,
                        livingEntityTypeId(entity),
                        snapshot,
                        entity.m_20185_(),
                        entity.m_20186_(),
                        entity.m_20189_(),
                        entity.m_20184_().f_82479_,
                        entity.m_20184_().f_82480_,
                        entity.m_20184_().f_82481_,
                        entity.m_146908_(),
                        entity.m_146909_(),
                        entity.m_20068_(),
                        entity.m_20096_(),
                        entity.m_21223_(),
                        entity.m_6103_(),
                        entity.m_20146_(),
                        entity.m_20094_(),
                        entity.m_146888_(),
                        entity.f_19789_,
                        vehicleEntityId(entity),
                        passengerEntityIds(entity),
                        leashHolderEntityId(entity, snapshot),
                        targetEntityId(entity, snapshot),
                        persistentAngerTargetId(entity, snapshot),
                        persistentAngerTime(entity, snapshot),
                        Math.max(0, entity.f_19797_),
                        server.m_129783_().m_46467_(),
                        reason
                )
        );

        // The quarantine check above has already ruled out a running living cleanup, so this call
        // resolves any old ledger entry for the UUID instead of writing a new one.
        rememberAmbiguousLivingJoinDebt(server, ambiguousLivingJoinRecords.get(entityId), "ambiguous_living_join");
    }

    /**
     * Takes a baseline before the entity leaves and then marks the UUID, so its join in the target
     * level is ignored. The mark is added even when the baseline was refused, which leaves such an
     * entity neither a baseline nor an ambiguous join.
     */
    public void captureLivingEntityBeforeDimensionTravel(
            LivingEntity entity,
            ResourceKey<Level> targetDimension
    ) {
        if ((entity == null) || entity.m_9236_().m_5776_())
            return;

        UUID entityId = entity.m_20148_();
        captureLivingEntityBaseline(entity, "before_dimension_travel");
        dimensionTravelBaselineCaptured.add(entityId);
    }

    public void observeLivingEntitiesAroundPlayer(ServerPlayer player) {
    }

    public void captureLoadedLivingEntityBaseline(LivingEntity entity) {
    }

    /**
     * Adds a baseline for an entity that is not tracked as post-checkpoint, using the current game
     * time as its checkpoint time. A tracked entity stays tracked. An ambiguous record is dropped
     * before the baseline check, so it goes even when a baseline already exists.
     */
    private void captureLivingEntityBaseline(
            LivingEntity entity,
            @SuppressWarnings("unused") String reason
    ) {
        if ((entity == null)
                || entity.m_9236_().m_5776_()
                || !(entity.m_9236_() instanceof ServerLevel level))
            return;

        MinecraftServer server = level.m_7654_();
        if (server == null)
            return;

        ReLoopWorldData worldData = ReLoopWorldData.get(server);

        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()
                || (entity instanceof ServerPlayer)
                || entity.m_213877_()) {
            return;
        }

        UUID entityId = entity.m_20148_();
        if (trackedLivingEntityRecords.containsKey(entityId))
            return;

        ambiguousLivingJoinRecords.remove(entityId);

        if (checkpointLivingEntityRecords.containsKey(entityId))
            return;

        long now = server.m_129783_().m_46467_();
        if (!isSafeCheckpointLivingSnapshotCandidate(entity, now))
            return;

        CompoundTag tag = livingEntitySnapshotTransaction.captureFullSnapshot(entity);
        if ((tag == null) || tag.m_128456_())
            return;

        Vec3 motion = entity.m_20184_();

        checkpointLivingEntityRecords.put(
                entityId,
                new CheckpointLivingEntityRecord(
                        level.m_46472_(),
                        entityId,
                        livingEntityTypeId(entity),
                        tag,
                        entity.m_20185_(),
                        entity.m_20186_(),
                        entity.m_20189_(),
                        motion.f_82479_,
                        motion.f_82480_,
                        motion.f_82481_,
                        entity.m_146908_(),
                        entity.m_146909_(),
                        entity.m_20068_(),
                        entity.m_20096_(),
                        entity.m_21223_(),
                        entity.m_6103_(),
                        entity.m_20146_(),
                        entity.m_20094_(),
                        entity.m_146888_(),
                        entity.f_19789_,
                        now,
                        vehicleEntityId(entity),
                        passengerEntityIds(entity),
                        leashHolderEntityId(entity, tag),
                        targetEntityId(entity, tag),
                        persistentAngerTargetId(entity, tag),
                        persistentAngerTime(entity, tag)
                )
        );
    }

    /**
     * Limits baseline capture to once per 60 ticks per entity. The cooldown is set before the
     * capture attempt, so a refused entity is not checked again for 60 ticks. For a call at tick
     * 500 the next attempt can run at tick 560.
     */
    public void captureLivingEntityBeforeMutation(LivingEntity entity) {
        if ((entity == null) || entity.m_9236_().m_5776_() || !(entity.m_9236_() instanceof ServerLevel level))
            return;

        MinecraftServer server = level.m_7654_();
        if (server == null)
            return;

        UUID entityId = entity.m_20148_();
        long now = server.m_129783_().m_46467_();
        Long cooldownUntil = livingBaselineCaptureCooldownUntil.get(entityId);
        if ((cooldownUntil != null) && (now < cooldownUntil))
            return;

        // An entity that already has a baseline only refreshes its cooldown; the existing baseline
        // is never overwritten here.
        if (checkpointLivingEntityRecords.containsKey(entityId)) {
            livingBaselineCaptureCooldownUntil.put(entityId, now + 60L);
            return;

        }
        livingBaselineCaptureCooldownUntil.put(entityId, now + 60L);
        captureLivingEntityBaseline(entity, "before_mutation");
    }

    /**
     * Acts only on removals whose reason is DISCARDED. A discarded baseline is marked despawned
     * and becomes ledger debt, which later allows a respawn. A discarded post-checkpoint entity is
     * simply forgotten.
     */
    public void onLivingEntityRemovedFromLevel(LivingEntity entity, boolean mutationGuardActive) {
        if (entity == null || entity.m_9236_().m_5776_() || mutationGuardActive)
            return;

        if (!(entity.m_9236_() instanceof ServerLevel level))
            return;

        MinecraftServer server = level.m_7654_();
        if (server == null)
            return;

        ReLoopWorldData worldData = ReLoopWorldData.get(server);

        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()) {
            return;
        }

        Entity.RemovalReason removalReason;
        try {
            // Reading the removal reason is wrapped in a catch; any runtime failure skips the
            // event.
            removalReason = entity.m_146911_();
        } catch (RuntimeException ignored) {
            return;
        }

        if (removalReason != Entity.RemovalReason.DISCARDED)
            return;

        UUID entityId = entity.m_20148_();
        CheckpointLivingEntityRecord checkpointRecord = checkpointLivingEntityRecords.get(entityId);

        if (checkpointRecord != null) {
            checkpointRecord.markDespawned(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
            rememberCheckpointLivingEntityDebt(server, checkpointRecord, "living_vanilla_despawn_after_checkpoint");
            return;
        }

        TrackedLivingEntityRecord trackedRecord = trackedLivingEntityRecords.remove(entityId);
        // All traces of the discarded post-checkpoint entity are cleared, so later cleanup does
        // not look for it.
        if (trackedRecord != null) {
            confirmedPostCheckpointLivingSpawns.remove(entityId);
            ambiguousLivingJoinRecords.remove(entityId);
            entityReturnDebtLedger.resolve(entityId);
        }
    }

    /**
     * A dying baseline is marked killed and gets a drop zone at its death point, and so does a
     * dying tracked entity. A death with neither record is only logged as advisory and gets no
     * drop zone.
     */
    public void onLivingEntityDeathObserved(LivingEntity entity) {
        if ((entity == null)
                || entity.m_9236_().m_5776_()
                || !(entity.m_9236_() instanceof ServerLevel level))
            return;

        MinecraftServer server = level.m_7654_();
        if (server == null)
            return;

        ReLoopWorldData worldData = ReLoopWorldData.get(server);

        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()) {
            return;
        }

        long now = server.m_129783_().m_46467_();

        if (worldData.isRestoring())
            return;

        CheckpointLivingEntityRecord checkpointRecord = checkpointLivingEntityRecords.get(entity.m_20148_());

        if (checkpointRecord != null) {
            checkpointRecord.markKilled(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
            // Zones in the same dimension and block collapse into one, so the first death there
            // sets the coordinates and time that are cleaned.
            livingEntityDropCleanupZones.add(
                    new LivingEntityDropCleanupZone(
                            level.m_46472_(),
                            entity.m_20185_(),
                            entity.m_20186_(),
                            entity.m_20189_(),
                            now
                    )
            );
            return;
        }

        if (!trackedLivingEntityRecords.containsKey(entity.m_20148_())) {
            RollbackSafetyRegistry.rememberEntityRollbackFailure(
        entity,
        "living_death_without_checkpoint_snapshot_advisory",
        now
    );
            return;
        }

        TrackedLivingEntityRecord trackedRecord = trackedLivingEntityRecords.get(entity.m_20148_());
        if (trackedRecord != null) {
            trackedRecord.markKilled(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
            livingEntityDropCleanupZones.add(
                    new LivingEntityDropCleanupZone(
                            level.m_46472_(),
                            entity.m_20185_(),
                            entity.m_20186_(),
                            entity.m_20189_(),
                            now
                    )
            );
        }
    }

    /**
     * Replaces any running capture, fixes the capture time and builds one area cursor per eligible
     * player from a box 256 blocks around the player's bounding box. No entity is read here;
     * tickIncrementalCheckpointEntityCapture does the scanning later.
     */
    public void beginIncrementalCheckpointEntityCapture(
            MinecraftServer server,
            List<ServerPlayer> connectedPlayers,
            BiPredicate<ResourceKey<Level>, BlockPos> blockedChunkPredicate
    ) {
        // Cancelling first empties the dedupe sets, so entities already in the checkpoint maps are
        // captured again and their records replaced.
        cancelPendingCheckpointEntityCapture();

        if (server == null || connectedPlayers == null || connectedPlayers.isEmpty()) {
            return;
        }

        checkpointCaptureGameTime = server.m_129783_().m_46467_();
        checkpointCaptureBlockedChunkPredicate = blockedChunkPredicate;

        // Each eligible player adds one capture box for the intersection filter and one cursor for
        // the chunk walk.
        for (ServerPlayer player : connectedPlayers) {
            if (player == null
                    || player.m_213877_()
                    || player.m_5833_()
                    || !(player.m_9236_() instanceof ServerLevel level)) {
                continue;
            }

            AABB captureArea = player.m_20191_().m_82400_(256.0D);
            checkpointCaptureAreasByDimension
                    .computeIfAbsent(level.m_46472_(), ignored -> new ArrayList<>())
                    .add(captureArea);

            // Chunk range covered by the area; the max edge is nudged inward so an exact boundary stays in the lower chunk.
            int minChunkX = Mth.m_14107_(captureArea.f_82288_) >> 4;
            // Example: a box from x = -100.5 to 64.0 gives minChunkX = floor(-100.5) >> 4 = -101
            // >> 4 = -7 and maxChunkX = floor(63.9999999) >> 4 = 63 >> 4 = 3.
            int maxChunkX = Mth.m_14107_(captureArea.f_82291_ - 0.0000001D) >> 4;
            int minChunkZ = Mth.m_14107_(captureArea.f_82290_) >> 4;
            int maxChunkZ = Mth.m_14107_(captureArea.f_82293_ - 0.0000001D) >> 4;
            pendingCheckpointCaptureAreas.addLast(new CheckpointCaptureAreaCursor(
                    level.m_46472_(),
                    minChunkX,
                    maxChunkX,
                    minChunkZ,
                    maxChunkZ
            ));
        }
    }

    /**
     * Work remains while a chunk is active, keys are queued or any area cursor is left.
     */
    public boolean hasPendingCheckpointEntityCapture() {
        return activeCheckpointCaptureChunk != null
                || !pendingCheckpointCaptureChunkKeys.isEmpty()
                || !pendingCheckpointCaptureAreas.isEmpty();
    }

    /**
     * Areas and keys count as one unit each whatever their size; a cursor covering about 33 by 33
     * chunks adds 1.
     */
    public int pendingCheckpointEntityCaptureWorkCount() {
        int count = pendingCheckpointCaptureAreas.size();
        count += pendingCheckpointCaptureChunkKeys.size();
        if (activeCheckpointCaptureChunk != null) {
            count++;
        }
        return Math.max(0, count);
    }

    public void cancelPendingCheckpointEntityCapture() {
        pendingCheckpointCaptureAreas.clear();
        pendingCheckpointCaptureChunkKeys.clear();
        scheduledCheckpointCaptureChunks.clear();
        checkpointCaptureSeenEntityIds.clear();
        checkpointCaptureAreasByDimension.clear();
        activeCheckpointCaptureChunk = null;
        checkpointCaptureBlockedChunkPredicate = null;
        checkpointCaptureGameTime = -1L;
        lastCheckpointCaptureDebugLogGameTime = -1L;
        checkpointCaptureTemporalCount = 0;
        checkpointCaptureDecorationCount = 0;
        checkpointCaptureLivingCount = 0;
    }

    /**
     * Drains capture work within four limits: chunk probes, loaded-chunk scans, entity lookups and
     * elapsed nanoseconds. An unloaded chunk costs one probe and is dropped; a loaded one becomes
     * the active task, whose UUIDs are resolved one per loop. Returns the number of lookups,
     * including those that found nothing or a duplicate.
     */
    public int tickIncrementalCheckpointEntityCapture(
            MinecraftServer server,
            int maxChunkProbes,
            int maxLoadedChunkScans,
            int maxEntityCaptures,
            long maxNanos
    ) {
        // Any non-positive limit turns the call into a no-op that returns 0.
        if (server == null
                || maxChunkProbes <= 0
                || maxLoadedChunkScans <= 0
                || maxEntityCaptures <= 0
                || maxNanos <= 0L
                || !hasPendingCheckpointEntityCapture()) {
            return 0;
        }

        long startedAt = System.nanoTime();
        int chunkProbes = 0;
        int loadedChunkScans = 0;
        int processedEntities = 0;

        // The time budget only applies once some work has been done, so each tick makes progress.
        while (processedEntities < maxEntityCaptures
                && (processedEntities <= 0 && chunkProbes <= 0
                || System.nanoTime() - startedAt < maxNanos)) {
            // A new task opens only when none is active. When every cursor is spent no key comes
            // back and the tick ends.
            if (activeCheckpointCaptureChunk == null) {
                if (pendingCheckpointCaptureChunkKeys.isEmpty()) {
                    fillPendingCheckpointCaptureChunkKeys(64);
                }

                CheckpointCaptureChunkKey chunkKey = pendingCheckpointCaptureChunkKeys.pollFirst();
                if (chunkKey == null) {
                    break;
                }

                chunkProbes++;
                ServerLevel level = server.m_129880_(chunkKey.dimension);
                if (level == null) {
                    continue;
                }

                // A chunk for which m_7131_ gives null is skipped for good: this capture does not
                // load it and its key is never queued again.
                if (level.m_7726_().m_7131_(chunkKey.chunkX, chunkKey.chunkZ) == null) {
                    if (chunkProbes >= maxChunkProbes) {
                        break;
                    }
                    continue;
                }

                // Out of scan budget: the key goes back to the front, so the same chunk is scanned
                // first on the next tick.
                if (loadedChunkScans >= maxLoadedChunkScans) {
                    pendingCheckpointCaptureChunkKeys.addFirst(chunkKey);
                    break;
                }

                loadedChunkScans++;
                activeCheckpointCaptureChunk = createCheckpointCaptureChunkTask(level, chunkKey);
                // An empty chunk closes its task at once and costs only the scan.
                if (activeCheckpointCaptureChunk == null || activeCheckpointCaptureChunk.isComplete()) {
                    activeCheckpointCaptureChunk = null;
                    if (chunkProbes >= maxChunkProbes) {
                        break;
                    }
                    continue;
                }
            }

            UUID entityId = activeCheckpointCaptureChunk.pollNextEntityId();
            if (entityId == null) {
                activeCheckpointCaptureChunk = null;
                continue;
            }

            ServerLevel level = server.m_129880_(activeCheckpointCaptureChunk.dimension);
            if (level == null) {
                activeCheckpointCaptureChunk = null;
                continue;
            }

            // Every polled UUID counts as processed, even when the entity is gone or was already
            // seen.
            Entity entity = level.m_8791_(entityId);
            processedEntities++;
            // The add call is also the duplicate test: it returns false for an entity already met
            // in another chunk.
            if (entity == null || entity.m_213877_() || !checkpointCaptureSeenEntityIds.add(entityId)) {
                continue;
            }

            captureCheckpointEntityCandidate(level, entity, checkpointCaptureGameTime);
            if (activeCheckpointCaptureChunk.isComplete()) {
                activeCheckpointCaptureChunk = null;
            }

            // With the probe budget spent, the loop stops only between chunks, so a task opened
            // this tick is finished unless another limit stops it first.
            if (chunkProbes >= maxChunkProbes && activeCheckpointCaptureChunk == null) {
                break;
            }
        }

        // Called on every tick that did work, so completion is noticed on the tick the last entity
        // is handled.
        finishCheckpointCaptureIfComplete(server);
        return processedEntities;
    }

    /**
     * Pulls keys from the front cursor and moves to the next one when it finishes. Keys already
     * scheduled by another area do not count toward maxKeys, so one call may walk more than
     * maxKeys chunks.
     */
    private void fillPendingCheckpointCaptureChunkKeys(int maxKeys) {
        if (maxKeys <= 0 || pendingCheckpointCaptureAreas.isEmpty()) {
            return;
        }

        int generated = 0;
        while (generated < maxKeys && !pendingCheckpointCaptureAreas.isEmpty()) {
            CheckpointCaptureAreaCursor cursor = pendingCheckpointCaptureAreas.peekFirst();
            if (cursor == null) {
                pendingCheckpointCaptureAreas.pollFirst();
                continue;
            }

            CheckpointCaptureChunkKey key = cursor.nextChunk();
            if (cursor.isComplete()) {
                pendingCheckpointCaptureAreas.pollFirst();
            }

            // Overlapping player areas share chunks; each chunk is scheduled only once.
            if (key != null && scheduledCheckpointCaptureChunks.add(key)) {
                pendingCheckpointCaptureChunkKeys.addLast(key);
                generated++;
            }
        }
    }

    /**
     * Lists candidate entities in the chunk's full-height column that also intersect a player
     * capture box, and keeps their UUIDs in query order.
     */
    private CheckpointCaptureChunkTask createCheckpointCaptureChunkTask(
            ServerLevel level,
            CheckpointCaptureChunkKey chunkKey
    ) {
        if (level == null || chunkKey == null) {
            return null;
        }

        // Chunk coordinates shift left by 4 to become block coordinates; chunk -3 starts at x =
        // -48 and spans 16 blocks.
        int minX = chunkKey.chunkX << 4;
        int minZ = chunkKey.chunkZ << 4;
        AABB chunkArea = new AABB(
                minX,
                level.m_141937_(),
                minZ,
                minX + 16.0D,
                level.m_151558_(),
                minZ + 16.0D
        );

        List<Entity> entities = level.m_6443_(
                Entity.class,
                chunkArea,
                candidate -> isPotentialCheckpointCaptureEntity(candidate)
                        && isInsideCheckpointCaptureArea(level.m_46472_(), candidate)
        );

        if (entities.isEmpty()) {
            return new CheckpointCaptureChunkTask(chunkKey.dimension, List.of());
        }

        List<UUID> entityIds = new ArrayList<>(entities.size());
        for (Entity entity : entities) {
            if (entity != null && !entity.m_213877_()) {
                entityIds.add(entity.m_20148_());
            }
        }
        return new CheckpointCaptureChunkTask(chunkKey.dimension, entityIds);
    }

    /**
     * Living entities must pass the same snapshot filter as the one-shot capture; any other entity
     * must be temporal or decoration.
     */
    private boolean isPotentialCheckpointCaptureEntity(Entity entity) {
        if (entity == null || entity.m_213877_() || entity instanceof ServerPlayer) {
            return false;
        }

        if (entity instanceof LivingEntity livingEntity) {
            return isSafeCheckpointLivingSnapshotCandidate(livingEntity, checkpointCaptureGameTime);
        }

        return isRollbackTemporalEntity(entity) || isRollbackDecorationEntity(entity);
    }

    /**
     * Tests bounding-box intersection against each player box of the same dimension; any overlap
     * counts.
     */
    private boolean isInsideCheckpointCaptureArea(
            ResourceKey<Level> dimension,
            Entity entity
    ) {
        if (dimension == null || entity == null) {
            return false;
        }

        List<AABB> areas = checkpointCaptureAreasByDimension.get(dimension);
        if (areas == null || areas.isEmpty()) {
            return false;
        }

        AABB entityBounds = entity.m_20191_();
        for (AABB area : areas) {
            if (area != null && area.m_82381_(entityBounds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Temporal is tested before decoration and living. A living entity whose registry id contains
     * a temporal word such as "egg" is stored as a temporal record, not as a living baseline.
     */
    private void captureCheckpointEntityCandidate(
            ServerLevel level,
            Entity entity,
            long captureGameTime
    ) {
        if (level == null || entity == null || entity.m_213877_()) {
            return;
        }

        if (isRollbackTemporalEntity(entity)) {
            if (captureCheckpointTemporalEntityRecord(level, entity, captureGameTime)) {
                checkpointCaptureTemporalCount++;
            }
            return;
        }

        if (isRollbackDecorationEntity(entity)) {
            if (captureCheckpointDecorationEntityRecord(level, entity, captureGameTime)) {
                checkpointCaptureDecorationCount++;
            }
            return;
        }

        if (entity instanceof LivingEntity livingEntity
                && captureCheckpointLivingEntityRecord(
                level,
                livingEntity,
                captureGameTime,
                checkpointCaptureBlockedChunkPredicate
        )) {
            checkpointCaptureLivingCount++;
        }
    }

    /**
     * Saves the entity with m_20223_ into a new tag. A false result stores nothing, and a success
     * replaces any earlier record for the UUID.
     */
    private boolean captureCheckpointTemporalEntityRecord(
            ServerLevel level,
            Entity entity,
            long captureGameTime
    ) {
        if (level == null || entity == null || entity.m_213877_() || !isRollbackTemporalEntity(entity)) {
            return false;
        }

        CompoundTag tag = new CompoundTag();
        if (!entity.m_20223_(tag)) {
            return false;
        }

        Vec3 motion = entity.m_20184_();
        checkpointTemporalEntityRecords.put(entity.m_20148_(), new CheckpointTemporalEntityRecord(
                level.m_46472_(),
                entity.m_20148_(),
                temporalEntityTypeId(entity),
                tag,
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                motion.f_82479_,
                motion.f_82480_,
                motion.f_82481_,
                entity.m_146908_(),
                entity.m_146909_(),
                entity.m_20068_(),
                entity.m_20096_(),
                entity.m_20094_(),
                entity.m_146888_(),
                captureGameTime
        ));
        return true;
    }

    /**
     * Same pattern as the temporal capture, writing into the decoration map.
     */
    private boolean captureCheckpointDecorationEntityRecord(
            ServerLevel level,
            Entity entity,
            long captureGameTime
    ) {
        if (level == null || entity == null || entity.m_213877_() || !isRollbackDecorationEntity(entity)) {
            return false;
        }

        CompoundTag tag = new CompoundTag();
        if (!entity.m_20223_(tag)) {
            return false;
        }

        Vec3 motion = entity.m_20184_();
        checkpointDecorationEntityRecords.put(entity.m_20148_(), new CheckpointDecorationEntityRecord(
                level.m_46472_(),
                entity.m_20148_(),
                temporalEntityTypeId(entity),
                tag,
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                motion.f_82479_,
                motion.f_82480_,
                motion.f_82481_,
                entity.m_146908_(),
                entity.m_146909_(),
                entity.m_20068_(),
                entity.m_20096_(),
                entity.m_20094_(),
                entity.m_146888_(),
                captureGameTime
        ));
        return true;
    }

    /**
     * Checks the blocked-chunk predicate at the entity's block position. A blocked entity is
     * logged and not captured, so a later return neither restores nor respawns it.
     */
    private boolean captureCheckpointLivingEntityRecord(
            ServerLevel level,
            LivingEntity entity,
            long captureGameTime,
            BiPredicate<ResourceKey<Level>, BlockPos> blockedChunkPredicate
    ) {
        if (level == null || entity == null || !isSafeCheckpointLivingSnapshotCandidate(entity, captureGameTime)) {
            return false;
        }

        BlockPos entityPos = entity.m_20183_();
        if (blockedChunkPredicate != null && blockedChunkPredicate.test(level.m_46472_(), entityPos)) {
            RollbackSafetyRegistry.rememberEntityRollbackFailure(
                    entity,
                    "checkpoint_living_capture_blocked_suspect_chunk",
                    captureGameTime
            );
            return false;
        }

        CompoundTag tag = livingEntitySnapshotTransaction.captureFullSnapshot(entity);
        if (tag == null || tag.m_128456_()) {
            return false;
        }

        Vec3 motion = entity.m_20184_();
        checkpointLivingEntityRecords.put(entity.m_20148_(), new CheckpointLivingEntityRecord(
                level.m_46472_(),
                entity.m_20148_(),
                livingEntityTypeId(entity),
                tag,
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                motion.f_82479_,
                motion.f_82480_,
                motion.f_82481_,
                entity.m_146908_(),
                entity.m_146909_(),
                entity.m_20068_(),
                entity.m_20096_(),
                entity.m_21223_(),
                entity.m_6103_(),
                entity.m_20146_(),
                entity.m_20094_(),
                entity.m_146888_(),
                entity.f_19789_,
                captureGameTime,
                vehicleEntityId(entity),
                passengerEntityIds(entity),
                leashHolderEntityId(entity, tag),
                targetEntityId(entity, tag),
                persistentAngerTargetId(entity, tag),
                persistentAngerTime(entity, tag)
        ));
        return true;
    }

    /**
     * While work remains and debug logging is on, logs progress at most once every 100 game ticks.
     * When the work is done it logs the totals once and frees the per-capture state; the counters
     * stay until the next begin or cancel.
     */
    private void finishCheckpointCaptureIfComplete(MinecraftServer server) {
        if (hasPendingCheckpointEntityCapture()) {
            if (server != null && ReLoopConfig.enableDebugLog()) {
                long now = server.m_129783_().m_46467_();
                if (lastCheckpointCaptureDebugLogGameTime < 0L
                        || now - lastCheckpointCaptureDebugLogGameTime >= 100L) {
                    lastCheckpointCaptureDebugLogGameTime = now;
                    ReLoop.LOGGER.info(
                            "[Re:Loop] Checkpoint entity capture pending: areas={}, chunkKeys={}, activeChunk={}, temporal={}, decorations={}, living={}",
                            pendingCheckpointCaptureAreas.size(),
                            pendingCheckpointCaptureChunkKeys.size(),
                            activeCheckpointCaptureChunk != null,
                            checkpointCaptureTemporalCount,
                            checkpointCaptureDecorationCount,
                            checkpointCaptureLivingCount
                    );
                }
            }
            return;
        }

        if (server != null && ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Incremental checkpoint entity capture completed: temporal={}, decorations={}, living={}",
                    checkpointCaptureTemporalCount,
                    checkpointCaptureDecorationCount,
                    checkpointCaptureLivingCount
            );
        }

        scheduledCheckpointCaptureChunks.clear();
        checkpointCaptureSeenEntityIds.clear();
        checkpointCaptureAreasByDimension.clear();
        checkpointCaptureBlockedChunkPredicate = null;
        checkpointCaptureGameTime = -1L;
        lastCheckpointCaptureDebugLogGameTime = -1L;
    }

    /**
     * Checkpoint-time capture of LivingEntity full snapshots around the connected players.
     */
    public void captureCheckpointLivingEntities(MinecraftServer server, List<ServerPlayer> connectedPlayers) {
        captureCheckpointLivingEntities(server, connectedPlayers, null);
    }

    /**
     * One-shot living capture. Every eligible entity within 256 blocks of any player is captured
     * in this call, deduplicated by UUID across players, all with the same game time.
     */
    public void captureCheckpointLivingEntities(
            MinecraftServer server,
            List<ServerPlayer> connectedPlayers,
            BiPredicate<ResourceKey<Level>, BlockPos> blockedChunkPredicate
    ) {
        if (server == null || connectedPlayers == null || connectedPlayers.isEmpty()) {
            return;
        }

        // This set only dedupes within the call; an entity already in the baseline map is captured
        // again and replaced.
        Set<UUID> captured = new HashSet<>();
        long now = server.m_129783_().m_46467_();

        for (ServerPlayer player : connectedPlayers) {
            if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
                continue;
            }

            AABB area = player.m_20191_().m_82400_(CHECKPOINT_LIVING_ENTITY_CAPTURE_RADIUS);

            // The filter runs inside the level query, so ineligible entities are never returned.
            List<LivingEntity> entities = level.m_6443_(
                    LivingEntity.class,
                    area,
                    candidate -> isSafeCheckpointLivingSnapshotCandidate(candidate, now)
            );

            for (LivingEntity entity : entities) {
                if (entity == null || entity.m_213877_() || !captured.add(entity.m_20148_())) {
                    continue;
                }

                BlockPos entityPos = entity.m_20183_();
                // Entities in a blocked chunk are recorded as safety failures and left without a
                // baseline.
                if (blockedChunkPredicate != null && blockedChunkPredicate.test(level.m_46472_(), entityPos)) {
                    RollbackSafetyRegistry.rememberEntityRollbackFailure(
                        entity,
                        "checkpoint_living_capture_blocked_suspect_chunk",
                        now
                    );
                    continue;
                }

                CompoundTag tag = livingEntitySnapshotTransaction.captureFullSnapshot(entity);
                if (tag == null || tag.m_128456_()) {
                    continue;
                }

                Vec3 motion = entity.m_20184_();
                // A new baseline replaces any earlier one for the UUID and starts with its killed
                // and despawned flags cleared.
                checkpointLivingEntityRecords.put(entity.m_20148_(), new CheckpointLivingEntityRecord(
                        level.m_46472_(),
                        entity.m_20148_(),
                        livingEntityTypeId(entity),
                        tag,
                        entity.m_20185_(),
                        entity.m_20186_(),
                        entity.m_20189_(),
                        motion.f_82479_,
                        motion.f_82480_,
                        motion.f_82481_,
                        entity.m_146908_(),
                        entity.m_146909_(),
                        entity.m_20068_(),
                        entity.m_20096_(),
                        entity.m_21223_(),
                        entity.m_6103_(),
                        entity.m_20146_(),
                        entity.m_20094_(),
                        entity.m_146888_(),
                        entity.f_19789_,
                        now,
                        vehicleEntityId(entity),
                        passengerEntityIds(entity),
                        leashHolderEntityId(entity, tag),
                        targetEntityId(entity, tag),
                        persistentAngerTargetId(entity, tag),
                        persistentAngerTime(entity, tag)
                ));
            }
        }
    }

    /**
     * Drops every baseline whose checkpoint position lies in the given chunk, clears all
     * per-return state for those UUIDs and blocks their recapture through the mutation cooldown.
     * Ledger entries in the chunk are removed too, and the result adds both counts. The next
     * living restore clears the cooldown map, which ends the block early.
     */
    public int quarantineCheckpointLivingInChunk(MinecraftServer server, ResourceKey<Level> dimension, int chunkX, int chunkZ, String reason) {
        if (server != null && dimension != null) {
            long now = server.m_129783_().m_46467_();
            int removed = 0;
            List<UUID> removedEntityIds = new ArrayList<>();
            // An explicit iterator lets entries be removed from the live map while walking it.
            Iterator<Map.Entry<UUID, CheckpointLivingEntityRecord>> iterator = checkpointLivingEntityRecords.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, CheckpointLivingEntityRecord> entry = iterator.next();
                CheckpointLivingEntityRecord record = entry.getValue();
                if (!isCheckpointLivingRecordInChunk(record, dimension, chunkX, chunkZ)) {
                    continue;
                }
                UUID entityId = entry.getKey();
                iterator.remove();
                removedEntityIds.add(entityId);
                removed++;
                RollbackSafetyRegistry.rememberEntityRollbackFailure(record.typeId,
                        record.entityId == null ? "" : record.entityId.toString(),
                        "checkpoint_living_quarantined_suspect_chunk_" + safeReason(reason), now);
            }
            // Drop every per-return state tied to the quarantined entities and hold off re-capturing them.
            for (UUID entityId : removedEntityIds) {
                if (entityId == null) {
                    continue;
                }
                pendingLivingEntityVerifications.remove(entityId);
                pendingLivingRelationshipRestores.remove(entityId);
                livingRelationshipRestoreCooldownUntil.remove(entityId);
                physicallyRestoredLivingEntitiesThisReturn.remove(entityId);
                hardRestoredLivingEntitiesThisReturn.remove(entityId);
                adaptedRestoredLivingEntitiesThisReturn.remove(entityId);
                partialRestoredLivingEntitiesThisReturn.remove(entityId);
                relationshipsRestoredLivingEntitiesThisReturn.remove(entityId);
                livingBaselineCaptureCooldownUntil.put(entityId, now + SUSPECT_CHUNK_CHECKPOINT_LIVING_SUPPRESS_TICKS);
                returnEntityFreezeWindow.release(entityId);
                entityReturnDebtLedger.resolve(entityId);
            }
            // Ledger removals are added to the baselines removed above, so one entity can count
            // twice.
            removed += entityReturnDebtLedger.removeCheckpointLivingDebtInChunk(dimension, chunkX, chunkZ, now, SUSPECT_CHUNK_CHECKPOINT_LIVING_SUPPRESS_TICKS);
            if (removed > 0 && ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Quarantined checkpoint living debt in suspect chunk: dim={}, chunkX={}, chunkZ={}, removed={}, reason={}",
                        dimension.m_135782_(), chunkX, chunkZ, removed, safeReason(reason));
            }
            return removed;
        }
        return 0;
    }

    /**
     * The chunk comes from the checkpoint position, not the last-known one. x = -0.5 floors to -1,
     * and -1 >> 4 is -1, so it belongs to chunk -1.
     */
    private boolean isCheckpointLivingRecordInChunk(CheckpointLivingEntityRecord record, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (record != null && record.dimension != null && dimension != null) {
            if (!record.dimension.equals(dimension)) {
                return false;
            }
            int recordChunkX = Mth.m_14107_(record.x) >> 4;
            int recordChunkZ = Mth.m_14107_(record.z) >> 4;
            return recordChunkX == chunkX && recordChunkZ == chunkZ;
        }
        return false;
    }

    /**
     * Null or empty becomes "unknown"; longer reasons are cut to 80 characters.
     */
    private String safeReason(String reason) {
        if (reason != null && !reason.isEmpty()) {
            return reason.length() > 80 ? reason.substring(0, 80) : reason;
        }
        return "unknown";
    }

    /**
     * One-shot decoration capture around each player, deduplicated by UUID within the call and
     * dated with one game time.
     */
    public void captureCheckpointDecorationEntities(MinecraftServer server, List<ServerPlayer> connectedPlayers) {
        if (server != null && connectedPlayers != null && !connectedPlayers.isEmpty()) {
            Set<UUID> captured = new HashSet<>();
            long now = server.m_129783_().m_46467_();
            for (ServerPlayer player : connectedPlayers) {
                if (player != null && player.m_9236_() instanceof ServerLevel level) {
                    AABB area = player.m_20191_().m_82400_(256.0);
                    List<Entity> entities = level.m_6443_(Entity.class, area, this::isRollbackDecorationEntity);
                    for (Entity entity : entities) {
                        if (entity != null && !entity.m_213877_() && captured.add(entity.m_20148_())) {
                            CompoundTag tag = new CompoundTag();
                            if (!entity.m_20223_(tag)) {
                                continue;
                            }
                            Vec3 motion = entity.m_20184_();
                            checkpointDecorationEntityRecords.put(entity.m_20148_(),
                                    new CheckpointDecorationEntityRecord(level.m_46472_(), entity.m_20148_(),
                                    temporalEntityTypeId(entity), tag, entity.m_20185_(), entity.m_20186_(),
                                    entity.m_20189_(), motion.f_82479_, motion.f_82480_, motion.f_82481_,
                                    entity.m_146908_(), entity.m_146909_(), entity.m_20068_(), entity.m_20096_(),
                                    entity.m_20094_(), entity.m_146888_(), now));
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the active flag and runs the first batch of 96; later batches of 48 run from the
     * per-tick driver while the flag stays set.
     */
    public void cleanupPostCheckpointDecorationEntitiesForReturn(MinecraftServer server) {
        decorationEntityReturnCleanupActive = true;
        cleanupPostCheckpointDecorationEntitiesForReturn(server, DECORATION_ENTITY_RETURN_INITIAL_BUDGET);
    }

    /**
     * Walks tracked records in map order. A record in a loaded chunk has its entity removed with
     * m_146870_ if still present, and is dropped. A record in an unloaded chunk stays but still
     * uses one unit of budget, so with 96 such records at the front a call removes nothing.
     */
    private void cleanupPostCheckpointDecorationEntitiesForReturn(MinecraftServer server, int maxEntities) {
        if (server != null && !trackedDecorationEntityRecords.isEmpty()) {
            if (!decorationEntityReturnCleanupActive) {
                return;
            }
            int budget = Math.max(1, maxEntities);
            int processed = 0;
            Iterator<Map.Entry<UUID, TrackedDecorationEntityRecord>> iterator = trackedDecorationEntityRecords.entrySet().iterator();
            while (iterator.hasNext() && processed < budget) {
                TrackedDecorationEntityRecord record = iterator.next().getValue();
                if (record == null) {
                    iterator.remove();
                    continue;
                }
                ServerLevel level = server.m_129880_(record.dimension);
                BlockPos pos = BlockPos.m_274561_(record.x, record.y, record.z);
                // Records in unloaded chunks stay tracked until their chunk is loaded.
                if (level != null && level.m_46805_(pos)) {
                    Entity entity = level.m_8791_(record.entityId);
                    if (entity != null && !entity.m_213877_()) {
                        entity.m_146870_();
                    }
                    iterator.remove();
                    processed++;
                    continue;
                }
                processed++;
            }
            // The flag clears only when every tracked record is gone.
            if (trackedDecorationEntityRecords.isEmpty()) {
                decorationEntityReturnCleanupActive = false;
            }
            return;
        }
        // Reached with no server or nothing tracked; the flag is cleared in either case.
        decorationEntityReturnCleanupActive = false;
    }

    /**
     * Queues every decoration snapshot that has a tag, replacing any queue left from an earlier
     * return, then runs the first batch of 96. With no snapshots the queue is left as it was.
     */
    public void restoreCheckpointDecorationEntitiesForReturn(MinecraftServer server) {
        if (server != null && !checkpointDecorationEntityRecords.isEmpty()) {
            pendingCheckpointDecorationEntityRestores.clear();
            for (CheckpointDecorationEntityRecord record : checkpointDecorationEntityRecords.values()) {
                if (record != null && record.entityTag != null) {
                    pendingCheckpointDecorationEntityRestores.addLast(record);
                }
            }
            restorePendingCheckpointDecorationEntitiesForReturn(server, DECORATION_ENTITY_RETURN_INITIAL_BUDGET);
        }
    }

    /**
     * One-shot temporal capture around each player, deduplicated by UUID within the call.
     */
    public void captureCheckpointTemporalEntities(MinecraftServer server, List<ServerPlayer> connectedPlayers) {
        if (server != null && connectedPlayers != null && !connectedPlayers.isEmpty()) {
            Set<UUID> captured = new HashSet<>();
            long now = server.m_129783_().m_46467_();
            for (ServerPlayer player : connectedPlayers) {
                if (player != null && player.m_9236_() instanceof ServerLevel level) {
                    AABB area = player.m_20191_().m_82400_(256.0);
                    List<Entity> entities = level.m_6443_(Entity.class, area, this::isRollbackTemporalEntity);
                    for (Entity entity : entities) {
                        if (entity != null && !entity.m_213877_() && captured.add(entity.m_20148_())) {
                            CompoundTag tag = new CompoundTag();
                            if (!entity.m_20223_(tag)) {
                                continue;
                            }
                            Vec3 motion = entity.m_20184_();
                            checkpointTemporalEntityRecords.put(entity.m_20148_(),
                                    new CheckpointTemporalEntityRecord(level.m_46472_(), entity.m_20148_(),
                                    temporalEntityTypeId(entity), tag, entity.m_20185_(), entity.m_20186_(),
                                    entity.m_20189_(), motion.f_82479_, motion.f_82480_, motion.f_82481_,
                                    entity.m_146908_(), entity.m_146909_(), entity.m_20068_(), entity.m_20096_(),
                                    entity.m_20094_(), entity.m_146888_(), now));
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes last-known positions so return cleanup searches where temporal entities moved.
     * Each run covers the first 96 runtime and 64 checkpoint records the maps yield, and drops
     * runtime records older than the memory window.
     */
    public void tickTrackedTemporalEntities(MinecraftServer server) {
        if (server != null && (!trackedTemporalEntityRecords.isEmpty() || !checkpointTemporalEntityRecords.isEmpty())) {
            long now = server.m_129783_().m_46467_();
            // Runs at most once per game tick and only on every second tick.
            if (now != lastTemporalEntityTrackTick && now % TEMPORAL_ENTITY_TRACK_INTERVAL_TICKS == 0L) {
                // Stored before the work, so a second call in the same tick returns without
                // repeating it.
                lastTemporalEntityTrackTick = now;
                for (TrackedTemporalEntityRecord record : limitedSnapshot(trackedTemporalEntityRecords.values(), TRACKED_RUNTIME_ENTITY_MAX_PER_TICK)) {
                    // Skips a snapshot entry whose map slot was removed or replaced after the
                    // snapshot was taken.
                    if (trackedTemporalEntityRecords.get(record.entityId) != record) {
                        continue;
                    }
                    if (isPostCheckpointRuntimeRecordExpired(server, record.createdGameTime)) {
                        // The two-argument remove deletes only if this exact record is still
                        // mapped.
                        trackedTemporalEntityRecords.remove(record.entityId, record);
                        continue;
                    }
                    ServerLevel level = server.m_129880_(record.dimension);
                    if (level == null) {
                        continue;
                    }
                    Entity entity = level.m_8791_(record.entityId);
                    if (entity != null && !entity.m_213877_()) {
                        record.updateLastKnownPosition(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                    }
                }
                for (CheckpointTemporalEntityRecord record : limitedSnapshot(checkpointTemporalEntityRecords.values(), CHECKPOINT_ENTITY_TRACK_MAX_PER_TICK)) {
                    ServerLevel level = server.m_129880_(record.dimension);
                    if (level == null) {
                        continue;
                    }
                    Entity entity = level.m_8791_(record.entityId);
                    if (entity != null && !entity.m_213877_()) {
                        record.updateLastKnownPosition(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                    }
                }
            }
        }
    }

    /**
     * Every fifth tick it classifies ambiguous joins first, then refreshes positions of up to 96
     * tracked and 64 checkpoint living records, dropping tracked records older than the memory
     * window.
     */
    public void tickTrackedLivingEntities(MinecraftServer server) {
        if (server != null && (!trackedLivingEntityRecords.isEmpty() || !checkpointLivingEntityRecords.isEmpty()
                || !ambiguousLivingJoinRecords.isEmpty())) {
            long now = server.m_129783_().m_46467_();
            // Runs at most once per game tick and only on every fifth tick.
            if (now != lastLivingEntityTrackTick && now % LIVING_ENTITY_TRACK_INTERVAL_TICKS == 0L) {
                lastLivingEntityTrackTick = now;
                tickAmbiguousLivingJoinClassification(server, now);
                for (TrackedLivingEntityRecord record : limitedSnapshot(trackedLivingEntityRecords.values(), TRACKED_RUNTIME_ENTITY_MAX_PER_TICK)) {
                    if (trackedLivingEntityRecords.get(record.entityId) != record) {
                        continue;
                    }
                    if (isPostCheckpointRuntimeRecordExpired(server, record.createdGameTime)) {
                        trackedLivingEntityRecords.remove(record.entityId, record);
                        continue;
                    }
                    ServerLevel level = server.m_129880_(record.dimension);
                    if (level == null) {
                        continue;
                    }
                    Entity entity = level.m_8791_(record.entityId);
                    if (entity instanceof LivingEntity livingEntity && !livingEntity.m_213877_()) {
                        record.updateLastKnownPosition(livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_());
                    }
                }
                for (CheckpointLivingEntityRecord record : limitedSnapshot(checkpointLivingEntityRecords.values(), CHECKPOINT_ENTITY_TRACK_MAX_PER_TICK)) {
                    ServerLevel level = server.m_129880_(record.dimension);
                    if (level == null) {
                        continue;
                    }
                    Entity entity = level.m_8791_(record.entityId);
                    if (entity instanceof LivingEntity livingEntity && !livingEntity.m_213877_()) {
                        record.updateLastKnownPosition(livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_());
                    }
                }
            }
        }
    }

    /**
     * Examines up to 96 ambiguous joins per run. Each one is settled as a confirmed spawn,
     * promoted to a baseline, dropped because it vanished from a loaded chunk, or kept with a
     * ledger note about why it is still waiting.
     */
    private void tickAmbiguousLivingJoinClassification(MinecraftServer server, long now) {
        if (server != null && !ambiguousLivingJoinRecords.isEmpty()) {
            List<UUID> ids = snapshotKeys(ambiguousLivingJoinRecords);
            int processed = 0;
            for (UUID entityId : ids) {
                if (processed >= 96) {
                    break;
                }
                AmbiguousLivingJoinRecord record = ambiguousLivingJoinRecords.get(entityId);
                if (record == null) {
                    processed++;
                    continue;
                }
                if (confirmedPostCheckpointLivingSpawns.contains(entityId)) {
                    ambiguousLivingJoinRecords.remove(entityId);
                    entityReturnDebtLedger.resolve(entityId);
                    processed++;
                    continue;
                }
                if (checkpointLivingEntityRecords.containsKey(entityId)) {
                    ambiguousLivingJoinRecords.remove(entityId);
                    entityReturnDebtLedger.resolve(entityId);
                    processed++;
                    continue;
                }
                // A join younger than 2 ticks waits. One first seen at tick 100 is examined from
                // tick 102, the first tracking run at or after that tick.
                if (now - record.firstSeenGameTime < AMBIGUOUS_LIVING_JOIN_RECHECK_DELAY_TICKS) {
                    rememberAmbiguousLivingJoinDebt(server, record, "ambiguous_join_waiting_initial_recheck");
                    processed++;
                    continue;
                }
                ServerLevel level = server.m_129880_(record.dimension);
                if (level != null && level.m_46805_(record.pos())) {
                    Entity current = level.m_8791_(entityId);
                    if (current instanceof LivingEntity livingEntity && !livingEntity.m_213877_()) {
                        // Spawn evidence is tested before existing-entity evidence, so an entity
                        // that fits both, such as a young rider, is treated as a new spawn.
                        if (isStrongPostCheckpointSpawnEvidence(livingEntity, record)) {
                            ambiguousLivingJoinRecords.remove(entityId);
                            entityReturnDebtLedger.resolve(entityId);
                            // The ambiguous record is removed first. The confirmed path then
                            // creates a tracked record unless its own gates, such as a running
                            // restore or the policy, stop it.
                            recordConfirmedLivingEntitySpawnForReturn(livingEntity, false, "ambiguous_join_promoted_by_tick_age");
                            processed++;
                            continue;
                        }
                        if (isStrongExistingEntityEvidence(livingEntity, record)) {
                            promoteAmbiguousLivingJoinToCheckpointBaseline(record, "ambiguous_join_promoted_to_baseline");
                            ambiguousLivingJoinRecords.remove(entityId);
                            entityReturnDebtLedger.resolve(entityId);
                            processed++;
                            continue;
                        }
                        // After 24000 ticks only the reason changes to stale; the record itself is
                        // still kept.
                        if (now - record.firstSeenGameTime >= AMBIGUOUS_LIVING_JOIN_MAX_AGE_TICKS) {
                            rememberAmbiguousLivingJoinDebt(server, record, "ambiguous_join_stale_needs_classification");
                        } else {
                            rememberAmbiguousLivingJoinDebt(server, record, "ambiguous_join_waiting_for_evidence");
                        }
                        processed++;
                        continue;
                    }
                    // The entity is gone from a loaded chunk, so there is nothing left to classify.
                    ambiguousLivingJoinRecords.remove(entityId);
                    // The entity is no longer found in its loaded chunk, so the record and its
                    // ledger entry go.
                    entityReturnDebtLedger.resolve(entityId);
                    processed++;
                    continue;
                }
                // Chunk not loaded: the record waits for it and the reason is noted.
                rememberAmbiguousLivingJoinDebt(server, record, "ambiguous_join_chunk_unloaded");
                processed++;
            }
        }
    }

    /**
     * Counts as a fresh spawn only when the UUID has no baseline or dimension-travel capture, the
     * join counter was at most 2 and f_19797_ is at most 10 now. A join seen at 1 and read now at
     * 10 passes; read at 11 it does not.
     */
    private boolean isStrongPostCheckpointSpawnEvidence(LivingEntity entity, AmbiguousLivingJoinRecord record) {
        if (entity != null && record != null) {
            if (checkpointLivingEntityRecords.containsKey(record.entityId)) {
                return false;
            }
            if (dimensionTravelBaselineCaptured.contains(record.entityId)) {
                return false;
            }
            return record.firstSeenEntityTickCount <= 2 && Math.max(0, entity.f_19797_) <= 10;
        }
        return false;
    }

    /**
     * A confirmed spawn UUID never counts as existing; a join counter of 20 or more always does.
     */
    private boolean isStrongExistingEntityEvidence(LivingEntity entity, AmbiguousLivingJoinRecord record) {
        if (entity != null && record != null) {
            if (confirmedPostCheckpointLivingSpawns.contains(record.entityId)) {
                return false;
            }
            if (record.firstSeenEntityTickCount >= AMBIGUOUS_JOIN_EXISTING_EVIDENCE_MIN_FIRST_TICK_COUNT) {
                return true;
            }
            // A riding or ridden entity is treated as one that existed before the join.
            if (!entity.m_20159_() && entity.m_20197_().isEmpty()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a baseline from the snapshot taken at join, with the join time as its checkpoint
     * time. Nothing happens if the UUID is already tracked or a baseline, or if the snapshot is
     * empty.
     */
    private void promoteAmbiguousLivingJoinToCheckpointBaseline(AmbiguousLivingJoinRecord record, String reason) {
        if (record != null && record.entityId != null && record.dimension != null) {
            if (trackedLivingEntityRecords.containsKey(record.entityId)) {
                return;
            }
            if (checkpointLivingEntityRecords.containsKey(record.entityId)) {
                return;
            }
            if (record.entityTag != null && !record.entityTag.m_128456_()) {
                checkpointLivingEntityRecords.put(record.entityId,
                        new CheckpointLivingEntityRecord(record.dimension, record.entityId, record.typeId,
                        record.entityTag, record.x, record.y, record.z, record.motionX, record.motionY, record.motionZ,
                        record.yRot, record.xRot, record.noGravity, record.onGround, record.health,
                        record.absorptionAmount, record.airSupply, record.remainingFireTicks, record.ticksFrozen,
                        record.fallDistance, record.firstSeenGameTime, record.vehicleId, record.passengerIds,
                        record.leashHolderId, record.targetId, record.persistentAngerTargetId,
                        record.remainingPersistentAngerTime));
            }
        }
    }

    /**
     * Writes a ledger entry only while the record still exists and a current living cleanup runs.
     * In every other case any ledger entry for the UUID is resolved, so ambiguous joins add to the
     * ledger only during a cleanup. The reason is prefixed with "ambiguous_living_join:".
     */
    private void rememberAmbiguousLivingJoinDebt(MinecraftServer server, AmbiguousLivingJoinRecord record, String reason) {
        if (server != null && record != null && record.entityId != null) {
            if (!ambiguousLivingJoinRecords.containsKey(record.entityId)) {
                entityReturnDebtLedger.resolve(record.entityId);
                return;
            }
            if (!isCurrentPostCheckpointLivingCleanupRunning()) {
                entityReturnDebtLedger.resolve(record.entityId);
                return;
            }
            entityReturnDebtLedger.rememberPostCheckpointLivingCleanupDebt(record.dimension, record.entityId,
                    record.typeId, record.pos(), "ambiguous_living_join:" + reason, server.m_129783_().m_46467_());
        }
    }

    /**
     * Fixes the cutoff at the current tick, so only records created at or before it are eligible,
     * extends the join quarantine and runs the first batch of 96.
     */
    public void cleanupPostCheckpointLivingEntitiesForReturn(MinecraftServer server) {
        if (server == null) {
            return;
        }
        activePostCheckpointLivingCleanupCutoffGameTime = server.m_129783_().m_46467_();
        // Living entities joining within 1800 ticks after the return are quarantined.
        postReturnLivingJoinQuarantineUntilGameTime = Math.max(postReturnLivingJoinQuarantineUntilGameTime,
                activePostCheckpointLivingCleanupCutoffGameTime + POST_RETURN_LIVING_JOIN_QUARANTINE_TICKS);
        // For a cleanup starting at tick 10000 the quarantine end becomes 11800, unless an earlier
        // one already ends later.
        postCheckpointLivingCleanupActive = true;
        cleanupPostCheckpointLivingEntitiesForReturn(server, POST_CHECKPOINT_LIVING_CLEANUP_INITIAL_BUDGET);
    }

    /**
     * Processes eligible records in key-snapshot order up to the budget; ineligible ones are
     * skipped at no cost. A confirmed, present entity of the recorded type is removed together
     * with its riding group. An entity no longer found in a loaded chunk counts as already gone
     * and its record is resolved.
     */
    private void cleanupPostCheckpointLivingEntitiesForReturn(MinecraftServer server, int maxEntities) {
        // With nothing tracked the run ends and both the flag and the cutoff reset.
        if (server == null || trackedLivingEntityRecords.isEmpty()) {
            postCheckpointLivingCleanupActive = false;
            activePostCheckpointLivingCleanupCutoffGameTime = -1L;
            return;
        }
        if (!postCheckpointLivingCleanupActive) {
            return;
        }
        if (!hasActivePostCheckpointLivingCleanupWork()) {
            postCheckpointLivingCleanupActive = false;
            activePostCheckpointLivingCleanupCutoffGameTime = -1L;
            return;
        }
        int budget = Math.max(1, maxEntities);
        int processed = 0;
        for (UUID entityId : snapshotKeys(trackedLivingEntityRecords)) {
            if (processed >= budget) {
                break;
            }
            TrackedLivingEntityRecord record = trackedLivingEntityRecords.get(entityId);
            if (record == null) {
                trackedLivingEntityRecords.remove(entityId);
                processed++;
                continue;
            }
            if (!isEligiblePostCheckpointLivingCleanupRecord(record)) {
                continue;
            }
            BlockPos pos = BlockPos.m_274561_(record.lastX, record.lastY, record.lastZ);
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null) {
                processed++;
                continue;
            }
            // Records whose last-known chunk is unloaded stay and cost one unit of budget.
            if (!level.m_46805_(pos)) {
                processed++;
                continue;
            }
            Entity entity = level.m_8791_(record.entityId);
            boolean resolved = false;
            if (entity instanceof LivingEntity livingEntity && !livingEntity.m_213877_()) {
                if (!record.confirmedSpawn) {
                    rememberPostCheckpointLivingCleanupDebt(server, record, "unconfirmed_spawn_evidence");
                    processed++;
                    continue;
                }
                // A different type holding the UUID is never removed.
                if (!livingEntityTypeId(livingEntity).equals(record.typeId)) {
                    rememberPostCheckpointLivingCleanupDebt(server, record, "type_mismatch_current_entity");
                    processed++;
                    continue;
                }
                // If the policy no longer selects this entity, resolved stays false and the record
                // waits with reason discard_group_failed.
                if (isPostCheckpointCleanupLivingEntity(livingEntity)) {
                    resolved = cleanupConfirmedPostCheckpointLivingGroup(server, level, record, livingEntity);
                }
                if (!resolved) {
                    rememberPostCheckpointLivingCleanupDebt(server, record, "discard_group_failed");
                    processed++;
                    continue;
                }
            } else {
                resolved = true;
            }
            if (resolved) {
                entityReturnDebtLedger.resolve(record.entityId);
                trackedLivingEntityRecords.remove(entityId, record);
            }
            processed++;
        }
        // The flag turns off once no eligible record remains, even if records created after the
        // cutoff are still tracked.
        if (!hasActivePostCheckpointLivingCleanupWork()) {
            postCheckpointLivingCleanupActive = false;
            activePostCheckpointLivingCleanupCutoffGameTime = -1L;
        }
    }

    /**
     * Starts the living part of a return. Per-return sets are cleared first. Each baseline with a
     * tag is then restored now, or gets debt and a verification 10 ticks later when its dimension
     * or checkpoint chunk is unavailable. Killed baselines have their drops cleaned before the
     * restore, and a first batch of 64 drop zones follows.
     */
    public void restoreCheckpointLivingEntitiesForReturn(MinecraftServer server, Predicate<ItemEntity> protectedItemPredicate, ReturnCleanupCoordinator cleanupCoordinator) {
        if (server == null) {
            return;
        }
        pendingLivingEntityDropProtectedItemPredicate = protectedItemPredicate;
        // Clearing these sets lets every baseline receive a fresh physical restore in this return.
        pendingLivingEntityVerifications.clear();
        pendingLivingRelationshipRestores.clear();
        relationshipsRestoredLivingEntitiesThisReturn.clear();
        livingRelationshipRestoreCooldownUntil.clear();
        physicallyRestoredLivingEntitiesThisReturn.clear();
        // Clearing the mutation cooldown also ends any recapture block set by
        // quarantineCheckpointLivingInChunk.
        livingBaselineCaptureCooldownUntil.clear();
        hardRestoredLivingEntitiesThisReturn.clear();
        adaptedRestoredLivingEntitiesThisReturn.clear();
        partialRestoredLivingEntitiesThisReturn.clear();
        if (!livingEntityDropCleanupZones.isEmpty()) {
            livingEntityDropCleanupActive = true;
        }
        if (!checkpointLivingEntityRecords.isEmpty()) {
            for (CheckpointLivingEntityRecord record : checkpointLivingEntityRecords.values()) {
                if (record == null || record.entityTag == null) {
                    continue;
                }
                ServerLevel level = server.m_129880_(record.dimension);
                if (level == null) {
                    rememberCheckpointLivingEntityDebt(server, record, "dimension_unavailable");
                    scheduleLivingEntityVerification(server, record, 10L, 1, false);
                    continue;
                }
                BlockPos checkpointPos = checkpointLivingEntityTargetPos(record);
                if (!level.m_46805_(checkpointPos)) {
                    rememberCheckpointLivingEntityDebt(server, record, "chunk_unloaded");
                    scheduleLivingEntityVerification(server, record, 10L, 1, false);
                    continue;
                }
                // Drop cleanup for a killed baseline runs only when its death chunk is loaded, and
                // before the respawn call, so the sweep happens before the entity is placed back.
                if (record.killedAfterCheckpoint && level.m_46805_(BlockPos.m_274561_(record.lastX, record.lastY, record.lastZ))) {
                    livingEntityDropCleanupActive = true;
                    cleanupLivingEntityDropZone(server, level, record.lastX, record.lastY, record.lastZ, protectedItemPredicate, record.checkpointGameTime, cleanupCoordinator);
                }
                boolean restored = restoreOrRespawnCheckpointLivingEntity(level, record);
                // A failed call still counts as done when an earlier step this return already
                // applied a physical restore.
                boolean physicallyRestored = hasPhysicalLivingRestoreApplied(record.entityId);
                if (!restored && !physicallyRestored) {
                    rememberCheckpointLivingEntityDebt(server, record, "initial_restore_failed");
                } else {
                    entityReturnDebtLedger.resolve(record.entityId);
                }
                // Every baseline with a tag gets a verification; restoredOnce tells it whether to
                // check presence only or to try the restore again.
                scheduleLivingEntityVerification(server, record, 10L, 1, restored || physicallyRestored);
            }
        }
        if (livingEntityDropCleanupActive && !livingEntityDropCleanupZones.isEmpty()) {
            cleanupLivingEntityDropsForReturn(server, protectedItemPredicate, LIVING_ENTITY_DROP_CLEANUP_INITIAL_BUDGET, cleanupCoordinator);
        }
    }

    public void restoreCheckpointLivingEntitiesForReturn(MinecraftServer server, Predicate<ItemEntity> protectedItemPredicate) {
        restoreCheckpointLivingEntitiesForReturn(server, protectedItemPredicate, null);
    }

    /**
     * Per-tick driver for all return work; it runs only while the coordinator is active, so the
     * one-argument overload, which passes null, never does work. The freeze window ticks first.
     * Removal of post-checkpoint temporal and decoration entities runs before the queued
     * checkpoint restores, and relinks run before verifications.
     */
    public void tickPostReturnLivingEntityVerification(MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator) {
        if (cleanupCoordinator == null || !cleanupCoordinator.isActive()) {
            return;
        }
        if (server == null) {
            return;
        }
        returnEntityFreezeWindow.tick(server);
        if (temporalEntityReturnCleanupActive) {
            cleanupTemporalEntitiesForReturn(server, TEMPORAL_ENTITY_RETURN_TICK_BUDGET);
        }
        if (decorationEntityReturnCleanupActive) {
            cleanupPostCheckpointDecorationEntitiesForReturn(server, DECORATION_ENTITY_RETURN_TICK_BUDGET);
        }
        restorePendingCheckpointTemporalEntitiesForReturn(server, TEMPORAL_ENTITY_RETURN_TICK_BUDGET);
        restorePendingCheckpointDecorationEntitiesForReturn(server, DECORATION_ENTITY_RETURN_TICK_BUDGET);
        if (postCheckpointLivingCleanupActive) {
            cleanupPostCheckpointLivingEntitiesForReturn(server, POST_CHECKPOINT_LIVING_CLEANUP_TICK_BUDGET);
        }
        if (livingEntityDropCleanupActive && !livingEntityDropCleanupZones.isEmpty()) {
            cleanupLivingEntityDropsForReturn(server, pendingLivingEntityDropProtectedItemPredicate, LIVING_ENTITY_DROP_CLEANUP_MAX_ZONES_PER_TICK, cleanupCoordinator);
        }
        processPendingLivingRelationshipRestores(server);
        processPendingLivingEntityVerifications(server);
    }

    /**
     * Passes a null coordinator, so the call returns at once without doing any work.
     */
    public void tickPostReturnLivingEntityVerification(MinecraftServer server) {
        tickPostReturnLivingEntityVerification(server, null);
    }

    public void cleanupTemporalEntitiesForReturn(MinecraftServer server) {
        temporalEntityReturnCleanupActive = true;
        cleanupTemporalEntitiesForReturn(server, TEMPORAL_ENTITY_RETURN_INITIAL_BUDGET);
    }

    /**
     * Removes each tracked temporal entity whose last-known chunk is loaded, plus temporal
     * entities of the same type within 3 blocks of that point, and drops the record. Records in
     * unloaded chunks stay and cost budget.
     */
    private void cleanupTemporalEntitiesForReturn(MinecraftServer server, int maxEntities) {
        if (server == null || trackedTemporalEntityRecords.isEmpty()) {
            temporalEntityReturnCleanupActive = false;
            return;
        }
        if (!temporalEntityReturnCleanupActive) {
            return;
        }
        int budget = Math.max(1, maxEntities);
        int processed = 0;
        Iterator<Map.Entry<UUID, TrackedTemporalEntityRecord>> iterator = trackedTemporalEntityRecords.entrySet().iterator();
        while (iterator.hasNext() && processed < budget) {
            TrackedTemporalEntityRecord record = iterator.next().getValue();
            if (record == null) {
                iterator.remove();
                continue;
            }
            ServerLevel level = server.m_129880_(record.dimension);
            BlockPos pos = BlockPos.m_274561_(record.lastX, record.lastY, record.lastZ);
            if (level == null || !level.m_46805_(pos)) {
                processed++;
                continue;
            }
            Entity entity = level.m_8791_(record.entityId);
            if (entity != null && !entity.m_213877_()) {
                entity.m_146870_();
            }
            // The sweep near the last position also catches entities of the same type with a
            // different UUID from the record.
            discardNearbyTemporalEntities(level, record.typeId, record.lastX, record.lastY, record.lastZ);
            iterator.remove();
            processed++;
        }
        if (trackedTemporalEntityRecords.isEmpty()) {
            temporalEntityReturnCleanupActive = false;
        }
    }

    /**
     * Queues every temporal snapshot with a tag, replacing the previous queue, and runs the first
     * batch of 96; with no snapshots nothing changes.
     */
    public void restoreCheckpointTemporalEntitiesForReturn(MinecraftServer server) {
        if (server == null || checkpointTemporalEntityRecords.isEmpty()) {
            return;
        }
        pendingCheckpointTemporalEntityRestores.clear();
        for (CheckpointTemporalEntityRecord record : checkpointTemporalEntityRecords.values()) {
            if (record != null && record.entityTag != null) {
                pendingCheckpointTemporalEntityRestores.addLast(record);
            }
        }
        restorePendingCheckpointTemporalEntitiesForReturn(server, TEMPORAL_ENTITY_RETURN_INITIAL_BUDGET);
    }

    /**
     * Restores in place when the UUID is live in the level, otherwise spawns a new entity from the
     * snapshot.
     */
    private boolean restoreOrRespawnCheckpointDecorationEntity(ServerLevel level, CheckpointDecorationEntityRecord record) {
        if (level == null || record == null || record.entityTag == null) {
            return false;
        }
        BlockPos targetPos = BlockPos.m_274561_(record.x, record.y, record.z);
        if (!level.m_46805_(targetPos)) {
            return false;
        }
        Entity current = level.m_8791_(record.entityId);
        if (current != null && !current.m_213877_()) {
            return restoreExistingCheckpointDecorationEntity(current, record);
        }
        return respawnCheckpointDecorationEntity(level, record);
    }

    private boolean restoreExistingCheckpointDecorationEntity(Entity entity, CheckpointDecorationEntityRecord record) {
        if (entity == null || record == null || record.entityTag == null) {
            return false;
        }
        // A different type holding the UUID is removed with m_146870_ and the call reports
        // failure, so the record is queued again for a later attempt.
        if (!temporalEntityTypeId(entity).equals(record.typeId)) {
            entity.m_146870_();
            return false;
        }
        CompoundTag tag = record.entityTag.m_6426_();
        // Loads a copy of the snapshot into the live entity, then overrides position, motion and
        // flags from the record fields.
        entity.m_20258_(tag);
        applyCheckpointDecorationPhysicalState(entity, record);
        return true;
    }

    private boolean respawnCheckpointDecorationEntity(ServerLevel level, CheckpointDecorationEntityRecord record) {
        if (level == null || record == null || record.entityTag == null) {
            return false;
        }
        BlockPos spawnPos = BlockPos.m_274561_(record.x, record.y, record.z);
        if (!level.m_46805_(spawnPos)) {
            return false;
        }
        CompoundTag tag = record.entityTag.m_6426_();
        boolean[] restored = {false};
        // Building the entity from the tag may yield nothing. A built entity that is not a
        // decoration is never added and the call fails; the one-element array lets the lambda
        // report success.
        EntityType.m_20642_(tag, level).ifPresent(entity -> {
            if (!isRollbackDecorationEntity(entity)) {
                return;
            }
            applyCheckpointDecorationPhysicalState(entity, record);
            level.m_7967_(entity);
            restored[0] = true;
        });
        return restored[0];
    }

    private void applyCheckpointDecorationPhysicalState(Entity entity, CheckpointDecorationEntityRecord record) {
        if (entity == null || record == null) {
            return;
        }
        entity.m_7678_(record.x, record.y, record.z, record.yRot, record.xRot);
        entity.m_20334_(record.motionX, record.motionY, record.motionZ);
        entity.m_20242_(record.noGravity);
        entity.m_6853_(record.onGround);
        entity.m_7311_(Math.max(0, record.remainingFireTicks));
        entity.m_146917_(Math.max(0, record.ticksFrozen));
    }

    private boolean isCheckpointLivingEntityPresent(ServerLevel level, CheckpointLivingEntityRecord record) {
        if (level == null || record == null) {
            return false;
        }
        Entity entity = level.m_8791_(record.entityId);
        if (!(entity instanceof LivingEntity livingEntity) || livingEntity.m_213877_()) {
            return false;
        }
        return livingEntityTypeId(livingEntity).equals(record.typeId);
    }

    /**
     * Puts one baseline back. A UUID live in the level is restored in place through the snapshot
     * transaction, once per return. A UUID live elsewhere, or one never killed or discarded, only
     * records debt. Only a baseline marked killed or despawned is respawned from its snapshot.
     * Returns true when the entity ends up restored or already stable.
     */
    private boolean restoreOrRespawnCheckpointLivingEntity(ServerLevel level, CheckpointLivingEntityRecord record) {
        if (level == null || record == null || record.entityTag == null) {
            return false;
        }

        MinecraftServer server = level.m_7654_();
        // Without a server the policy and the failure log get game time 0.
        long now = server == null ? 0L : server.m_129783_().m_46467_();
        Entity current = level.m_8791_(record.entityId);
        if (current instanceof LivingEntity livingEntity && !livingEntity.m_213877_()) {
            // Already moved this return: only stabilise, never teleport again.
            if (hasPhysicalLivingRestoreApplied(record.entityId)) {
                if (isCheckpointLivingEntityReasonablyPresent(level, record, livingEntity)) {
                    stabilizeLivingEntityAfterReturn(livingEntity);
                    if (partialRestoredLivingEntitiesThisReturn.contains(record.entityId)) {
                        rememberStablePhysicalLivingAdapterDebt(server, record, livingEntity, "living_partial_restore_stabilized_without_second_teleport");
                    }
                    return true;
                }

                rememberCheckpointLivingEntityDebt(server, record, "living_already_physically_restored_missing_or_unstable_deferred");
                return false;
            }

            LivingEntityReturnPolicy.LivingEntityRestoreMode mode = livingEntityReturnPolicy.modeForExistingRestore(livingEntity, record.typeId, now);
            if (mode == LivingEntityReturnPolicy.LivingEntityRestoreMode.TYPE_MISMATCH) {
                RollbackSafetyRegistry.rememberEntityRollbackFailure(livingEntity, "living_hard_snapshot_type_mismatch", now);
                return false;
            }
            if (mode != LivingEntityReturnPolicy.LivingEntityRestoreMode.HARD_SNAPSHOT_TRANSACTION) {
                return false;
            }
            // Set.add returns false on a repeat attempt, which then only verifies against the
            // snapshot.
            if (!hardRestoredLivingEntitiesThisReturn.add(record.entityId)) {
                return livingEntitySnapshotTransaction.verify(
                    livingEntity,
                    record.typeId,
                    record.x,
                    record.y,
                    record.z,
                    record.health
                );
            }

            LivingEntitySnapshotTransaction.RestoreResult result = livingEntitySnapshotTransaction.restoreExisting(
                level,
                livingEntity,
                record.entityTag,
                record.entityId,
                record.typeId,
                record.x,
                record.y,
                record.z,
                record.motionX,
                record.motionY,
                record.motionZ,
                record.yRot,
                record.xRot,
                record.noGravity,
                record.onGround,
                record.health,
                record.absorptionAmount,
                record.airSupply,
                record.remainingFireTicks,
                record.ticksFrozen,
                record.fallDistance
            );
            // All three success results record the physical restore, stabilise the entity, freeze
            // it for 80 ticks and queue a relink 10 ticks later. They differ only in which adapted
            // or partial set holds the UUID, and a partial restore also records an adapter
            // failure.
            if (result == LivingEntitySnapshotTransaction.RestoreResult.RESTORED) {
                markPhysicalLivingRestoreApplied(record.entityId);
                stabilizeLivingEntityAfterReturn(livingEntity);
                returnEntityFreezeWindow.freeze(livingEntity, LIVING_ENTITY_FREEZE_WINDOW_TICKS);
                scheduleLivingRelationshipRestore(server, record, 10L, 1);
                adaptedRestoredLivingEntitiesThisReturn.remove(record.entityId);
                partialRestoredLivingEntitiesThisReturn.remove(record.entityId);
                return true;
            }
            if (result == LivingEntitySnapshotTransaction.RestoreResult.ADAPTED_RESTORED) {
                markPhysicalLivingRestoreApplied(record.entityId);
                stabilizeLivingEntityAfterReturn(livingEntity);
                returnEntityFreezeWindow.freeze(livingEntity, LIVING_ENTITY_FREEZE_WINDOW_TICKS);
                scheduleLivingRelationshipRestore(server, record, 10L, 1);
                adaptedRestoredLivingEntitiesThisReturn.add(record.entityId);
                partialRestoredLivingEntitiesThisReturn.remove(record.entityId);
                return true;
            }
            if (result == LivingEntitySnapshotTransaction.RestoreResult.PARTIAL_RESTORED) {
                markPhysicalLivingRestoreApplied(record.entityId);
                stabilizeLivingEntityAfterReturn(livingEntity);
                returnEntityFreezeWindow.freeze(livingEntity, LIVING_ENTITY_FREEZE_WINDOW_TICKS);
                partialRestoredLivingEntitiesThisReturn.add(record.entityId);
                adaptedRestoredLivingEntitiesThisReturn.remove(record.entityId);
                scheduleLivingRelationshipRestore(server, record, 10L, 1);
                rememberStablePhysicalLivingAdapterDebt(server, record, livingEntity, "living_partial_restore_needs_adapter");
                return true;
            }

            // Any other result clears every per-return mark, so a later pass may try a full
            // restore again; the result name is logged in lowercase.
            hardRestoredLivingEntitiesThisReturn.remove(record.entityId);
            adaptedRestoredLivingEntitiesThisReturn.remove(record.entityId);
            partialRestoredLivingEntitiesThisReturn.remove(record.entityId);
            physicallyRestoredLivingEntitiesThisReturn.remove(record.entityId);
            RollbackSafetyRegistry.rememberEntityRollbackFailure(livingEntity, "living_hard_snapshot_restore_" + result.name().toLowerCase(Locale.ROOT), now);
            return false;
        }

        // Not found in the target level: every level is searched before a respawn is considered,
        // so a respawn never adds a second copy of a loaded UUID.
        Entity loadedSameUuid = findLoadedEntityAcrossServer(server, record.entityId);
        if (loadedSameUuid instanceof LivingEntity loadedLivingEntity && !loadedLivingEntity.m_213877_()) {
            if (isSameCheckpointLivingType(record, loadedLivingEntity)) {
                if (loadedLivingEntity.m_9236_() instanceof ServerLevel loadedLevel
                    && loadedLevel.m_46472_().equals(record.dimension)
                    && !hasPhysicalLivingRestoreApplied(record.entityId)) {
                    rememberCheckpointLivingEntityDebt(server, record, "living_missing_from_target_lookup_but_loaded_same_dimension_deferred");
                } else {
                    rememberCheckpointLivingEntityDebt(server, record, "living_missing_from_target_lookup_but_loaded_elsewhere_deferred");
                }
            } else {
                rememberCheckpointLivingEntityDebt(server, record, "living_missing_uuid_loaded_type_mismatch_no_duplicate_respawn");
            }
            return false;
        }

        // Without a kill or discard mark the record is deferred as debt and no entity is created.
        if (!record.wasRemovedAfterCheckpoint()) {
            rememberCheckpointLivingEntityDebt(server, record, "living_missing_not_removed_deferred_no_duplicate_respawn");
            return false;
        }

        if (!shouldRespawnMissingCheckpointLivingEntity(record)) {
            return false;
        }

        net.minecraft.core.BlockPos targetPos = net.minecraft.core.BlockPos.m_274561_(record.x, record.y, record.z);
        if (!level.m_46805_(targetPos)) {
            rememberCheckpointLivingEntityDebt(server, record, "living_respawn_target_chunk_unloaded");
            return false;
        }

        LivingEntitySnapshotTransaction.RespawnResult respawnResult = livingEntitySnapshotTransaction.respawnFromSnapshot(
            level,
            record.entityTag,
            record.entityId,
            record.typeId,
            record.x,
            record.y,
            record.z,
            record.motionX,
            record.motionY,
            record.motionZ,
            record.yRot,
            record.xRot,
            record.noGravity,
            record.onGround,
            record.health,
            record.absorptionAmount,
            record.airSupply,
            record.remainingFireTicks,
            record.ticksFrozen,
            record.fallDistance
        );
        // On success the removal flags are cleared, so later passes treat the baseline as present,
        // and the UUID is marked both hard restored and physically restored.
        if (respawnResult.restored()) {
            record.killedAfterCheckpoint = false;
            record.despawnedAfterCheckpoint = false;
            hardRestoredLivingEntitiesThisReturn.add(record.entityId);
            markPhysicalLivingRestoreApplied(record.entityId);
            scheduleLivingRelationshipRestore(server, record, 10L, 1);
            if (respawnResult.entity() instanceof LivingEntity restoredLivingEntity) {
                stabilizeLivingEntityAfterReturn(restoredLivingEntity);
                returnEntityFreezeWindow.freeze(restoredLivingEntity, LIVING_ENTITY_FREEZE_WINDOW_TICKS);
            }
            return true;
        }

        // A spawned entity that failed verification is logged under its own identity.
        if (respawnResult.entity() != null) {
            RollbackSafetyRegistry.rememberEntityRollbackFailure(respawnResult.entity(), "living_hard_snapshot_respawn_failed_verify", now);
        }
        return false;
    }

    private void scheduleLivingEntityVerification(MinecraftServer server, CheckpointLivingEntityRecord record, long delayTicks, int pass) {
        scheduleLivingEntityVerification(server, record, delayTicks, pass, false);
    }

    /**
     * Queues a relink at least 1 tick ahead unless relationships are already restored this return
     * or a live cooldown covers that time. With a cooldown until 1020, a schedule at 1000 with
     * delay 10 (time 1010) is skipped, while delay 30 (time 1030) goes ahead and moves the
     * cooldown to 1030.
     */
    private void scheduleLivingRelationshipRestore(MinecraftServer server, CheckpointLivingEntityRecord record, long delayTicks, int pass) {
        if (server == null || record == null || !record.hasRelationshipData()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        long restoreGameTime = now + Math.max(1L, delayTicks);
        if (relationshipsRestoredLivingEntitiesThisReturn.contains(record.entityId)) {
            return;
        }

        Long cooldownUntil = livingRelationshipRestoreCooldownUntil.get(record.entityId);
        if (cooldownUntil != null && cooldownUntil > now && restoreGameTime <= cooldownUntil) {
            return;
        }

        livingRelationshipRestoreCooldownUntil.put(record.entityId, restoreGameTime);
        pendingLivingRelationshipRestores.put(record.entityId, new PendingLivingRelationshipRestore(record, restoreGameTime, Math.max(1, pass)));
    }

    /**
     * Handles up to 24 due relinks per tick. A success clears the entry and sets a 200-tick
     * backoff. A failure reschedules with pass + 1 until pass 8; from then on the entry waits 200
     * ticks at a time on the same pass and records ledger debt, without ever being dropped here.
     */
    private void processPendingLivingRelationshipRestores(MinecraftServer server) {
        if (server == null || pendingLivingRelationshipRestores.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        List<java.util.UUID> ids = snapshotKeys(pendingLivingRelationshipRestores);
        int processed = 0;

        for (java.util.UUID entityId : ids) {
            if (processed >= LIVING_ENTITY_RELATIONSHIP_RESTORE_MAX_PER_TICK) {
                break;
            }

            PendingLivingRelationshipRestore pending = pendingLivingRelationshipRestores.get(entityId);
            if (pending == null || pending.record == null) {
                pendingLivingRelationshipRestores.remove(entityId);
                livingRelationshipRestoreCooldownUntil.remove(entityId);
                processed++;
                continue;
            }

            if (relationshipsRestoredLivingEntitiesThisReturn.contains(entityId)) {
                pendingLivingRelationshipRestores.remove(entityId);
                livingRelationshipRestoreCooldownUntil.put(entityId, now + LIVING_ENTITY_RELATIONSHIP_RESTORED_STABLE_BACKOFF_TICKS);
                processed++;
                continue;
            }

            // Entries not yet due do not count against the per-tick budget.
            if (now < pending.restoreGameTime) {
                // Checked after the done and broken cases, so those are still cleared while
                // waiting.
                continue;
            }

            // The cooldown is removed before the attempt and rewritten afterwards, whatever the
            // outcome.
            livingRelationshipRestoreCooldownUntil.remove(entityId);
            RelationshipRestoreResult result = restoreCheckpointLivingRelationships(server, pending.record);
            if (result == RelationshipRestoreResult.RESTORED || result == RelationshipRestoreResult.NO_RELATIONSHIP_DATA) {
                relationshipsRestoredLivingEntitiesThisReturn.add(entityId);
                livingRelationshipRestoreCooldownUntil.put(entityId, now + LIVING_ENTITY_RELATIONSHIP_RESTORED_STABLE_BACKOFF_TICKS);
                pendingLivingRelationshipRestores.remove(entityId);
                processed++;
                continue;
            }

            if (pending.pass < LIVING_ENTITY_RELATIONSHIP_RESTORE_MAX_PASSES) {
                long retryDelay = relationshipRestoreRetryDelayTicks(result, pending.pass);
                pendingLivingRelationshipRestores.put(entityId, new PendingLivingRelationshipRestore(
                    pending.record,
                    now + retryDelay,
                    pending.pass + 1
                ));
                livingRelationshipRestoreCooldownUntil.put(entityId, now + retryDelay);
            } else {
                pendingLivingRelationshipRestores.put(entityId, new PendingLivingRelationshipRestore(
                    pending.record,
                    now + 200L,
                    pending.pass
                ));
                livingRelationshipRestoreCooldownUntil.put(entityId, now + 200L);
                rememberCheckpointLivingEntityDebt(server, pending.record, "relationship_restore_waiting_" + result.name().toLowerCase(Locale.ROOT));
            }
            processed++;
        }
    }

    /**
     * RELINK_FAILED and LEASH_RESTORE_FAILED wait 200 ticks. Missing or unloaded targets back off
     * 20 ticks per pass within 10 to 200, so pass 3 waits 60. Anything else, such as
     * MISSING_ENTITY, waits 10.
     */
    private long relationshipRestoreRetryDelayTicks(RelationshipRestoreResult result, int pass) {
        int safePass = Math.max(1, pass);
        if (result == RelationshipRestoreResult.RELINK_FAILED || result == RelationshipRestoreResult.LEASH_RESTORE_FAILED) {
            return 200L;
        }
        if (result == RelationshipRestoreResult.UNCLASSIFIED_RELATION_TARGET
            || result == RelationshipRestoreResult.MISSING_RELATION_TARGET
            || result == RelationshipRestoreResult.CHUNK_UNLOADED
            || result == RelationshipRestoreResult.MISSING_DIMENSION) {
            return Math.max(10L, Math.min(200L, 20L * safePass));
        }
        return Math.max(1L, 10L);
    }

    /**
     * Relinks in a fixed order: vehicle, passengers, leash. It returns at the first failure, so a
     * retry starts again from the vehicle. Links already in the recorded state are left alone, so
     * a repeat attempt changes nothing that is already linked.
     */
    private RelationshipRestoreResult restoreCheckpointLivingRelationships(MinecraftServer server, CheckpointLivingEntityRecord record) {
        if (server == null || record == null) {
            return RelationshipRestoreResult.MISSING_ENTITY;
        }

        if (!record.hasRelationshipData()) {
            return RelationshipRestoreResult.NO_RELATIONSHIP_DATA;
        }

        ServerLevel level = server.m_129880_(record.dimension);
        if (level == null) {
            return RelationshipRestoreResult.MISSING_DIMENSION;
        }

        // Readiness is judged at the checkpoint position, not at the entity's current position.
        if (!level.m_46805_(checkpointLivingEntityTargetPos(record))) {
            return RelationshipRestoreResult.CHUNK_UNLOADED;
        }

        Entity root = level.m_8791_(record.entityId);
        if (!(root instanceof LivingEntity) || root.m_213877_()) {
            return RelationshipRestoreResult.MISSING_ENTITY;
        }

        if (record.vehicleId != null) {
            Entity vehicle = findRelationshipEntity(server, record.dimension, record.vehicleId);
            // A player is never used as a vehicle or passenger target.
            if (vehicle == null || vehicle.m_213877_() || vehicle instanceof ServerPlayer) {
                return RelationshipRestoreResult.MISSING_RELATION_TARGET;
            }
            if (root.m_20202_() != vehicle) {
                // When m_20159_ holds, m_8127_ runs before m_7998_; if m_7998_ then fails, the
                // earlier call is not undone.
                if (root.m_20159_()) {
                    root.m_8127_();
                }
                if (!root.m_7998_(vehicle, true)) {
                    return RelationshipRestoreResult.RELINK_FAILED;
                }
            }
            if (root.m_20202_() != vehicle) {
                return RelationshipRestoreResult.RELINK_FAILED;
            }
        }

        for (java.util.UUID passengerId : record.passengerIds) {
            if (passengerId == null || passengerId.equals(record.entityId)) {
                continue;
            }
            Entity passenger = findRelationshipEntity(server, record.dimension, passengerId);
            if (passenger == null || passenger.m_213877_() || passenger instanceof ServerPlayer) {
                return RelationshipRestoreResult.MISSING_RELATION_TARGET;
            }
            // A passenger must be a baseline, a tracked spawn or a confirmed spawn; an unknown
            // entity is not put onto the root.
            if (!checkpointLivingEntityRecords.containsKey(passengerId)
                && !trackedLivingEntityRecords.containsKey(passengerId)
                && !confirmedPostCheckpointLivingSpawns.contains(passengerId)) {
                return RelationshipRestoreResult.UNCLASSIFIED_RELATION_TARGET;
            }
            if (passenger.m_20202_() != root) {
                if (passenger.m_20159_()) {
                    passenger.m_8127_();
                }
                if (!passenger.m_7998_(root, true)) {
                    return RelationshipRestoreResult.RELINK_FAILED;
                }
            }
            if (passenger.m_20202_() != root) {
                return RelationshipRestoreResult.RELINK_FAILED;
            }
        }

        if (record.leashHolderId != null) {
            if (!(root instanceof Mob mob)) {
                return RelationshipRestoreResult.LEASH_RESTORE_FAILED;
            }
            Entity leashHolder = findRelationshipEntity(server, record.dimension, record.leashHolderId);
            if (leashHolder == null || leashHolder.m_213877_()) {
                return RelationshipRestoreResult.MISSING_RELATION_TARGET;
            }
            // The catch-all reports any failure inside the leash calls as LEASH_RESTORE_FAILED
            // instead of letting it escape the tick.
            try {
                if (mob.m_21523_() && mob.m_21524_() != leashHolder) {
                    mob.m_21455_(true, false);
                }
                if (!mob.m_21523_() || mob.m_21524_() != leashHolder) {
                    mob.m_21463_(leashHolder, true);
                }
                if (!mob.m_21523_() || mob.m_21524_() != leashHolder) {
                    return RelationshipRestoreResult.LEASH_RESTORE_FAILED;
                }
            } catch (Throwable ignored) {
                return RelationshipRestoreResult.LEASH_RESTORE_FAILED;
            }
        }

        // Only a root whose relinks all succeeded reaches this step.
        stabilizeTransientLivingAiAfterRelationshipRestore(root);
        return RelationshipRestoreResult.RESTORED;
    }

    private void stabilizeTransientLivingAiAfterRelationshipRestore(Entity root) {
        if (!(root instanceof Mob mob)) {
            return;
        }
        // Each call has its own guard, so one failing call does not skip the others.
        try {
            mob.m_21573_().m_26573_();
        } catch (Throwable ignored) {
        }
        try {
            mob.m_6710_(null);
        } catch (Throwable ignored) {
        }
        try {
            mob.m_21561_(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks only in the record's own dimension; a target in another level counts as missing.
     */
    private Entity findRelationshipEntity(MinecraftServer server, ResourceKey<Level> dimension, java.util.UUID entityId) {
        if (server == null || dimension == null || entityId == null) {
            return null;
        }
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            return null;
        }
        return level.m_8791_(entityId);
    }

    /**
     * Replaces any pending verification for the UUID; delay and pass are floored at 1.
     */
    private void scheduleLivingEntityVerification(MinecraftServer server, CheckpointLivingEntityRecord record, long delayTicks, int pass, boolean restoredOnce) {
        if (server == null || record == null || record.entityId == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        pendingLivingEntityVerifications.put(record.entityId, new PendingLivingEntityVerify(record, now + Math.max(1L, delayTicks), Math.max(1, pass), restoredOnce));
    }

    /**
     * Usable only with an id, a dimension, a non-empty type and a non-empty snapshot.
     */
    private boolean shouldUseLivingCheckpointRecord(CheckpointLivingEntityRecord record) {
        return record != null
            && record.entityId != null
            && record.dimension != null
            && record.typeId != null
            && !record.typeId.isEmpty()
            && record.entityTag != null
            && !record.entityTag.m_128456_();
    }

    private boolean shouldRespawnMissingCheckpointLivingEntity(CheckpointLivingEntityRecord record) {
        return shouldUseLivingCheckpointRecord(record);
    }

    private net.minecraft.core.BlockPos checkpointLivingEntityTargetPos(CheckpointLivingEntityRecord record) {
        if (record == null) {
            return net.minecraft.core.BlockPos.f_121853_;
        }

        return net.minecraft.core.BlockPos.m_274561_(record.x, record.y, record.z);
    }

    /**
     * Ledger entries use the checkpoint position, not the last-known one.
     */
    private void rememberCheckpointLivingEntityDebt(MinecraftServer server, CheckpointLivingEntityRecord record, String reason) {
        if (server == null || record == null) {
            return;
        }

        entityReturnDebtLedger.rememberCheckpointLivingDebt(
            record.dimension,
            record.entityId,
            record.typeId,
            checkpointLivingEntityTargetPos(record),
            reason,
            server.m_129783_().m_46467_()
        );
    }

    /**
     * Removes a confirmed post-checkpoint entity together with its passengers and any confirmed
     * vehicle, but only if every member is known to be post-checkpoint. Members are first unlinked
     * with m_8127_ and m_20153_, then passed to m_146870_. Success requires m_213877_ on every
     * member, and only then are their records and ledger entries cleared.
     */
    private boolean cleanupConfirmedPostCheckpointLivingGroup(
            MinecraftServer server,
            ServerLevel level,
            TrackedLivingEntityRecord rootRecord,
            LivingEntity rootEntity
    ) {
        if (server == null || level == null || rootRecord == null || rootEntity == null) {
            return false;
        }
        if (!rootRecord.confirmedSpawn) {
            rememberPostCheckpointLivingCleanupDebt(server, rootRecord, "group_root_unconfirmed_spawn");
            return false;
        }

        LinkedHashSet<Entity> cleanupGroup = new LinkedHashSet<>();
        if (!collectConfirmedPostCheckpointCleanupGroup(server, level, rootRecord, rootEntity, cleanupGroup, 0)) {
            rememberPostCheckpointLivingCleanupDebt(server, rootRecord, "group_collection_blocked_by_baseline_or_unknown_entity");
            return false;
        }
        if (cleanupGroup.isEmpty()) {
            return false;
        }
        for (Entity entity : cleanupGroup) {
            if (entity == null || entity instanceof ServerPlayer) {
                rememberPostCheckpointLivingCleanupDebt(server, rootRecord, "group_contains_player_or_null");
                return false;
            }
            if (checkpointLivingEntityRecords.containsKey(entity.m_20148_())) {
                rememberPostCheckpointLivingCleanupDebt(server, rootRecord, "group_contains_checkpoint_baseline_entity");
                return false;
            }
        }

        // Riding links are broken for all members before any member is removed.
        for (Entity entity : cleanupGroup) {
            if (entity == null || entity.m_213877_()) {
                continue;
            }
            if (entity.m_20159_()) {
                entity.m_8127_();
            }
            entity.m_20153_();
        }
        boolean allRemoved = true;
        for (Entity entity : cleanupGroup) {
            if (entity == null || entity instanceof ServerPlayer) {
                allRemoved = false;
                continue;
            }
            if (!entity.m_213877_()) {
                entity.m_146870_();
            }
            if (!entity.m_213877_()) {
                allRemoved = false;
            }
        }
        if (!allRemoved) {
            rememberPostCheckpointLivingCleanupDebt(server, rootRecord, "group_discard_not_confirmed_removed");
            return false;
        }

        // Cleared only after every member is confirmed removed; on failure all records stay so the
        // cleanup can try again.
        for (Entity entity : cleanupGroup) {
            if (entity == null) {
                continue;
            }
            UUID removedId = entity.m_20148_();
            trackedLivingEntityRecords.remove(removedId);
            confirmedPostCheckpointLivingSpawns.remove(removedId);
            ambiguousLivingJoinRecords.remove(removedId);
            entityReturnDebtLedger.resolve(removedId);
        }
        return true;
    }

    /**
     * Depth-first walk over passengers and confirmed vehicles that adds each entity once. It fails
     * on a player passenger, any checkpoint entity, an unknown living entity, a non-living entity
     * not tracked as post-checkpoint, or a depth beyond 24, which also bounds a cyclic stack.
     */
    private boolean collectConfirmedPostCheckpointCleanupGroup(
            MinecraftServer server,
            ServerLevel level,
            TrackedLivingEntityRecord rootRecord,
            Entity entity,
            LinkedHashSet<Entity> cleanupGroup,
            int depth
    ) {
        if (server == null || level == null || rootRecord == null || entity == null || cleanupGroup == null) {
            return false;
        }
        if (depth > 24) {
            rememberPostCheckpointLivingCleanupDebt(server, rootRecord, "cleanup_group_depth_limit");
            return false;
        }
        if (entity instanceof ServerPlayer) {
            return false;
        }
        // An entity already collected ends its branch with success, which also stops a vehicle
        // from walking back down to the passenger that led to it.
        if (!cleanupGroup.add(entity)) {
            return true;
        }

        UUID entityId = entity.m_20148_();
        if (checkpointLivingEntityRecords.containsKey(entityId)
                || checkpointTemporalEntityRecords.containsKey(entityId)
                || checkpointDecorationEntityRecords.containsKey(entityId)) {
            rememberPostCheckpointLivingCleanupDebt(server, rootRecord, "cleanup_group_contains_checkpoint_entity");
            return false;
        }

        TrackedLivingEntityRecord tracked = trackedLivingEntityRecords.get(entityId);
        if (entity instanceof LivingEntity livingEntity) {
            if (tracked == null) {
                rememberPostCheckpointLivingCleanupDebt(
                        server,
                        rootRecord,
                        "cleanup_group_living_relation_unclassified_" + livingEntityTypeId(livingEntity)
                );
                if (server != null) {
                    return false;
                }
                tracked = new TrackedLivingEntityRecord(
                        level.m_46472_(),
                        entityId,
                        livingEntityTypeId(livingEntity),
                        livingEntity.m_20185_(),
                        livingEntity.m_20186_(),
                        livingEntity.m_20189_(),
                        server.m_129783_().m_46467_(),
                        true,
                        "relationship_child_of_confirmed_post_checkpoint_spawn"
                );
                trackedLivingEntityRecords.put(entityId, tracked);
                confirmedPostCheckpointLivingSpawns.add(entityId);
            }
            if (!tracked.confirmedSpawn) {
                rememberPostCheckpointLivingCleanupDebt(
                        server,
                        rootRecord,
                        "cleanup_group_living_relation_not_confirmed_spawn_" + tracked.typeId
                );
                return false;
            }
        } else {
            boolean confirmedNonLivingPostCheckpoint = trackedTemporalEntityRecords.containsKey(entityId)
                    || trackedDecorationEntityRecords.containsKey(entityId);
            if (!confirmedNonLivingPostCheckpoint) {
                rememberPostCheckpointLivingCleanupDebt(
                        server,
                        rootRecord,
                        "cleanup_group_non_living_relation_unclassified_" + temporalEntityTypeId(entity)
                );
                return false;
            }
        }

        for (Entity passenger : entity.m_20197_()) {
            if (!collectConfirmedPostCheckpointCleanupGroup(server, level, rootRecord, passenger, cleanupGroup, depth + 1)) {
                return false;
            }
        }
        Entity vehicle = entity.m_20202_();
        // A missing vehicle or a player vehicle ends the walk with success; the player is not
        // added to the group.
        if (vehicle == null || vehicle instanceof ServerPlayer) {
            return true;
        }

        UUID vehicleId = vehicle.m_20148_();
        TrackedLivingEntityRecord vehicleRecord = trackedLivingEntityRecords.get(vehicleId);
        boolean confirmedVehiclePostCheckpoint = vehicleRecord != null && vehicleRecord.confirmedSpawn;
        boolean confirmedNonLivingVehiclePostCheckpoint = !(vehicle instanceof LivingEntity)
                && (trackedTemporalEntityRecords.containsKey(vehicleId)
                || trackedDecorationEntityRecords.containsKey(vehicleId));
        // An unconfirmed vehicle is left out of the group without failing, so the child is removed
        // and the vehicle stays.
        if (confirmedVehiclePostCheckpoint || confirmedNonLivingVehiclePostCheckpoint) {
            return collectConfirmedPostCheckpointCleanupGroup(server, level, rootRecord, vehicle, cleanupGroup, depth + 1);
        }
        return true;
    }

    /**
     * Writes only to the safety registry and never to the ledger, so these waits stay advisory.
     */
    private void rememberPostCheckpointLivingCleanupDebt(
            MinecraftServer server,
            TrackedLivingEntityRecord record,
            String reason
    ) {
        if (server == null || record == null) {
            return;
        }
        RollbackSafetyRegistry.rememberEntityRollbackFailure(
                record.typeId,
                record.entityId == null ? "" : record.entityId.toString(),
                "post_checkpoint_living_cleanup_waiting_" + (reason == null ? "unknown" : reason),
                server.m_129783_().m_46467_()
        );
    }

    private boolean hasPendingLivingReturnDebt() {
        return hasPendingCriticalReturnCleanupDebt();
    }

    /**
     * True only while the flag is set, a cutoff is recorded and at least one eligible record
     * remains.
     */
    private boolean isCurrentPostCheckpointLivingCleanupRunning() {
        return postCheckpointLivingCleanupActive
                && activePostCheckpointLivingCleanupCutoffGameTime >= 0L
                && hasActivePostCheckpointLivingCleanupWork();
    }

    /**
     * The end is inclusive: with the quarantine ending at 11800, a join at tick 11800 is still
     * quarantined.
     */
    private boolean isPostReturnLivingJoinQuarantineActive(MinecraftServer server) {
        return server != null
                && postReturnLivingJoinQuarantineUntilGameTime >= 0L
                && server.m_129783_().m_46467_() <= postReturnLivingJoinQuarantineUntilGameTime;
    }

    /**
     * With the flag set but no cutoff every record is eligible; otherwise only records created at
     * or before the cutoff tick.
     */
    private boolean isEligiblePostCheckpointLivingCleanupRecord(TrackedLivingEntityRecord record) {
        if (record == null) {
            return false;
        }
        if (!postCheckpointLivingCleanupActive) {
            return false;
        }
        if (activePostCheckpointLivingCleanupCutoffGameTime < 0L) {
            return true;
        }
        return record.createdGameTime <= activePostCheckpointLivingCleanupCutoffGameTime;
    }

    private boolean hasActivePostCheckpointLivingCleanupWork() {
        return postCheckpointLivingCleanupActive
                && !trackedLivingEntityRecords.isEmpty()
                && countEligiblePostCheckpointLivingCleanupRecords() > 0;
    }

    /**
     * Scans a copy of every tracked record on each call; hasActivePostCheckpointLivingCleanupWork
     * reaches it from many places.
     */
    private int countEligiblePostCheckpointLivingCleanupRecords() {
        if (trackedLivingEntityRecords.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (TrackedLivingEntityRecord record : snapshotValues(trackedLivingEntityRecords)) {
            if (isEligiblePostCheckpointLivingCleanupRecord(record)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks up to 24 due verifications per tick. An unavailable dimension or chunk reschedules on
     * the same pass. An entity already physically restored and sound is settled, and so is one
     * passing the transaction's verify. A restored-once record with a sound entity ends with debt.
     * A record not yet restored is tried again, and anything else ends with deferred debt and a
     * released freeze.
     */
    private void processPendingLivingEntityVerifications(MinecraftServer server) {
        if (server == null || pendingLivingEntityVerifications.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        List<UUID> ids = snapshotKeys(pendingLivingEntityVerifications);
        int processed = 0;
        for (UUID entityId : ids) {
            if (processed >= LIVING_ENTITY_VERIFY_MAX_PER_TICK) {
                break;
            }
            PendingLivingEntityVerify verify = pendingLivingEntityVerifications.get(entityId);
            if (verify == null || verify.record == null) {
                pendingLivingEntityVerifications.remove(entityId);
                processed++;
                continue;
            }
            // Entries not yet due are skipped without using the per-tick budget.
            if (now < verify.verifyGameTime) {
                continue;
            }
            ServerLevel level = server.m_129880_(verify.record.dimension);
            BlockPos pos = checkpointLivingEntityTargetPos(verify.record);
            if (level == null) {
                rememberCheckpointLivingEntityDebt(server, verify.record, "verify_dimension_unavailable");
                // The pass is kept, so waiting for a dimension or chunk never uses up restore
                // retries.
                scheduleLivingEntityVerification(server, verify.record, 10L, verify.pass, verify.restoredOnce);
                processed++;
                continue;
            }
            if (!level.m_46805_(pos)) {
                rememberCheckpointLivingEntityDebt(server, verify.record, "verify_chunk_unloaded");
                scheduleLivingEntityVerification(server, verify.record, 10L, verify.pass, verify.restoredOnce);
                processed++;
                continue;
            }
            Entity current = level.m_8791_(verify.record.entityId);
            if (hasPhysicalLivingRestoreApplied(verify.record.entityId)
                    && current instanceof LivingEntity livingEntity
                    && isCheckpointLivingEntityReasonablyPresent(level, verify.record, livingEntity)) {
                stabilizeLivingEntityAfterReturn(livingEntity);
                if (partialRestoredLivingEntitiesThisReturn.contains(verify.record.entityId)) {
                    rememberStablePhysicalLivingAdapterDebt(
                            server,
                            verify.record,
                            livingEntity,
                            "living_partial_restore_verified_physical_only"
                    );
                } else {
                    entityReturnDebtLedger.resolve(verify.record.entityId);
                }
                pendingLivingEntityVerifications.remove(entityId);
                processed++;
                continue;
            }
            if (current instanceof LivingEntity livingEntity
                    && livingEntitySnapshotTransaction.verify(
                    livingEntity,
                    verify.record.typeId,
                    verify.record.x,
                    verify.record.y,
                    verify.record.z,
                    verify.record.health
            )) {
                // Partial restores end with an adapter note rather than a clean resolve.
                if (partialRestoredLivingEntitiesThisReturn.contains(verify.record.entityId)) {
                    rememberStablePhysicalLivingAdapterDebt(
                            server,
                            verify.record,
                            livingEntity,
                            "living_partial_restore_verified_physical_only"
                    );
                    pendingLivingEntityVerifications.remove(entityId);
                    processed++;
                    continue;
                }
                if (adaptedRestoredLivingEntitiesThisReturn.contains(verify.record.entityId)) {
                    adaptedRestoredLivingEntitiesThisReturn.remove(verify.record.entityId);
                }
                entityReturnDebtLedger.resolve(verify.record.entityId);
                pendingLivingEntityVerifications.remove(entityId);
                processed++;
                continue;
            }
            // Present and sound but failing the snapshot verify after a successful restore:
            // recorded as debt, and no second restore is tried.
            if (verify.restoredOnce
                    && current instanceof LivingEntity livingEntity
                    && isCheckpointLivingEntityReasonablyPresent(level, verify.record, livingEntity)) {
                if (partialRestoredLivingEntitiesThisReturn.contains(verify.record.entityId)) {
                    rememberStablePhysicalLivingAdapterDebt(
                            server,
                            verify.record,
                            livingEntity,
                            "living_partial_restore_reasonably_present"
                    );
                } else {
                    rememberCheckpointLivingEntityDebt(server, verify.record, "verify_secondary_mismatch_after_initial_restore");
                }
                pendingLivingEntityVerifications.remove(entityId);
                processed++;
                continue;
            }
            if (!verify.restoredOnce && !hasPhysicalLivingRestoreApplied(verify.record.entityId)) {
                boolean restored = restoreOrRespawnCheckpointLivingEntity(level, verify.record);
                boolean physicallyRestored = hasPhysicalLivingRestoreApplied(verify.record.entityId);
                if (!restored && !physicallyRestored) {
                    // Below pass 6 the attempt is repeated 10 ticks later on the next pass; at
                    // pass 6 the entry ends with debt and its freeze is released.
                    if (verify.pass < LIVING_ENTITY_VERIFY_MAX_PASSES) {
                        rememberCheckpointLivingEntityDebt(server, verify.record, "verify_restore_retry");
                        scheduleLivingEntityVerification(server, verify.record, 10L, verify.pass + 1, verify.restoredOnce);
                    } else {
                        rememberCheckpointLivingEntityDebt(server, verify.record, "verify_failed_after_retries");
                        returnEntityFreezeWindow.release(verify.record.entityId);
                        pendingLivingEntityVerifications.remove(entityId);
                    }
                } else {
                    // Success resolves the ledger and schedules one more verification with
                    // restoredOnce set, so the next check is about presence only.
                    entityReturnDebtLedger.resolve(verify.record.entityId);
                    scheduleLivingEntityVerification(server, verify.record, 10L, verify.pass + 1, true);
                }
                processed++;
                continue;
            }
            // Reached when a restore already happened but no matching entity is found in the
            // target level; the entity is never teleported or respawned again here.
            Entity loadedSameUuid = findLoadedEntityAcrossServer(server, verify.record.entityId);
            if (loadedSameUuid instanceof LivingEntity loadedLivingEntity
                    && isSameCheckpointLivingType(verify.record, loadedLivingEntity)) {
                rememberCheckpointLivingEntityDebt(
                        server,
                        verify.record,
                        "living_restored_once_loaded_elsewhere_deferred_no_second_teleport"
                );
            } else {
                rememberCheckpointLivingEntityDebt(
                        server,
                        verify.record,
                        "living_restored_once_missing_deferred_no_second_teleport"
                );
            }
            returnEntityFreezeWindow.release(verify.record.entityId);
            pendingLivingEntityVerifications.remove(entityId);
            processed++;
        }
    }

    /**
     * Looser than the transaction's verify: only dimension, type, m_21224_ being false and health
     * above 0 are checked, and position and snapshot values are ignored.
     */
    private boolean isCheckpointLivingEntityReasonablyPresent(
            ServerLevel level,
            CheckpointLivingEntityRecord record,
            LivingEntity livingEntity
    ) {
        if (level == null || record == null || livingEntity == null || livingEntity.m_213877_()) {
            return false;
        }
        if (!level.m_46472_().equals(record.dimension)) {
            return false;
        }
        if (!livingEntityTypeId(livingEntity).equals(record.typeId)) {
            return false;
        }
        return !livingEntity.m_21224_() && livingEntity.m_21223_() > 0.0F;
    }

    /**
     * Returns the first live entity with the UUID in server level order; a runtime failure during
     * the walk reports none.
     */
    private Entity findLoadedEntityAcrossServer(MinecraftServer server, UUID entityId) {
        if (server == null || entityId == null) {
            return null;
        }
        try {
            for (ServerLevel serverLevel : server.m_129785_()) {
                if (serverLevel == null) {
                    continue;
                }
                Entity entity = serverLevel.m_8791_(entityId);
                if (entity != null && !entity.m_213877_()) {
                    return entity;
                }
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }

    private boolean isSameCheckpointLivingType(CheckpointLivingEntityRecord record, Entity entity) {
        if (record == null || !(entity instanceof LivingEntity livingEntity)) {
            return false;
        }
        return livingEntityTypeId(livingEntity).equals(record.typeId);
    }

    private boolean hasPhysicalLivingRestoreApplied(UUID entityId) {
        return entityId != null && physicallyRestoredLivingEntitiesThisReturn.contains(entityId);
    }

    private void markPhysicalLivingRestoreApplied(UUID entityId) {
        if (entityId != null) {
            physicallyRestoredLivingEntitiesThisReturn.add(entityId);
        }
    }

    /**
     * Resolves the critical ledger entry and records an advisory safety failure instead, so a
     * stable partial restore stops counting as critical debt.
     */
    private void rememberStablePhysicalLivingAdapterDebt(
            MinecraftServer server,
            CheckpointLivingEntityRecord record,
            LivingEntity entity,
            String reason
    ) {
        if (record == null) {
            return;
        }
        if (record.entityId != null) {
            entityReturnDebtLedger.resolve(record.entityId);
        }
        long now = 0L;
        if (server != null) {
            now = server.m_129783_().m_46467_();
        }
        String safeReason = reason == null || reason.isBlank()
                ? "living_partial_restore_needs_adapter"
                : reason;
        if (entity != null) {
            RollbackSafetyRegistry.rememberEntityRollbackFailure(entity, safeReason, now);
        } else {
            RollbackSafetyRegistry.rememberEntityRollbackFailure(record.typeId, "", safeReason, now);
        }
    }

    /**
     * Zeroes motion and clears several references. Mobs also get m_26573_ on m_21573_(), a null
     * passed to m_6710_ and m_21561_(false). Unlike the relationship variant these calls are not
     * wrapped in catches.
     */
    private void stabilizeLivingEntityAfterReturn(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19812_ = true;
        entity.m_6703_(null);
        entity.m_6598_(null);
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
            mob.m_21561_(false);
        }
    }

    /**
     * Processes up to maxZones zones per call and removes every processed zone, whether or not it
     * could be cleaned, so a zone whose level is missing or whose time the coordinator rejects is
     * dropped without cleanup. With no active coordinator, drop cleanup stops and its predicate is
     * released.
     */
    private void cleanupLivingEntityDropsForReturn(
            MinecraftServer server,
            Predicate<ItemEntity> protectedItemPredicate,
            int maxZones,
            ReturnCleanupCoordinator cleanupCoordinator
    ) {
        if (server == null || cleanupCoordinator == null || !cleanupCoordinator.isActive() || livingEntityDropCleanupZones.isEmpty()) {
            livingEntityDropCleanupActive = false;
            pendingLivingEntityDropProtectedItemPredicate = null;
            return;
        }
        if (!livingEntityDropCleanupActive) {
            return;
        }

        int budget = Math.max(1, maxZones);
        int processed = 0;
        Iterator<LivingEntityDropCleanupZone> iterator = livingEntityDropCleanupZones.iterator();
        while (iterator.hasNext() && processed < budget) {
            LivingEntityDropCleanupZone zone = iterator.next();
            if (zone == null) {
                iterator.remove();
                continue;
            }

            ServerLevel level = server.m_129880_(zone.dimension);
            if (level != null && cleanupCoordinator.canCleanupRecord(zone.gameTime)) {
                cleanupLivingEntityDropZone(
                        server,
                        level,
                        zone.x,
                        zone.y,
                        zone.z,
                        protectedItemPredicate,
                        zone.gameTime,
                        cleanupCoordinator
                );
            }
            iterator.remove();
            processed++;
        }

        if (livingEntityDropCleanupZones.isEmpty()) {
            livingEntityDropCleanupActive = false;
            pendingLivingEntityDropProtectedItemPredicate = null;
        }
    }

    /**
     * Removes item entities near the death point that the coordinator allows, the protect
     * predicate does not keep, and that are old enough to have been dropped at the event. The
     * 8-block query box is trimmed to a sphere of radius 4: an item at offset (3, 3, 0) has 18 >
     * 16 and stays.
     */
    private void cleanupLivingEntityDropZone(
            MinecraftServer server,
            ServerLevel level,
            double x,
            double y,
            double z,
            Predicate<ItemEntity> protectedItemPredicate,
            long eventGameTime,
            ReturnCleanupCoordinator cleanupCoordinator
    ) {
        if (server == null || level == null || cleanupCoordinator == null || !cleanupCoordinator.isActive() || !cleanupCoordinator.canCleanupRecord(eventGameTime)) {
            return;
        }
        List<ItemEntity> items = level.m_45976_(
                ItemEntity.class,
                new AABB(
                        x - 4.0D,
                        y - 4.0D,
                        z - 4.0D,
                        x + 4.0D,
                        y + 4.0D,
                        z + 4.0D
                )
        );

        for (ItemEntity item : items) {
            if (item == null || item.m_213877_() || item.m_32055_().m_41619_()) {
                continue;
            }
            if (!cleanupCoordinator.canCleanupItem(item, eventGameTime)) {
                continue;
            }
            if (protectedItemPredicate != null && protectedItemPredicate.test(item)) {
                continue;
            }
            if (!isRuntimeItemOldEnoughForTrackedCleanup(server, eventGameTime, item)) {
                continue;
            }

            double dx = item.m_20185_() - x;
            double dy = item.m_20186_() - y;
            double dz = item.m_20189_() - z;
            if (dx * dx + dy * dy + dz * dz > 16.0D) {
                continue;
            }
            item.m_146870_();
        }
    }

    private boolean isRuntimeItemOldEnoughForTrackedCleanup(MinecraftServer server, long eventGameTime, ItemEntity itemEntity) {
        if (server == null || itemEntity == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        // Items younger than the time since the event (minus a small margin) were dropped later and are kept.
        long expectedAge = Math.max(0L, now - Math.max(0L, eventGameTime) - 10L);
        // Example: for an event at tick 1000 checked at tick 1100 the expected age is 90. An item
        // with Age 95 is removed; one with Age 40 appeared later and stays.
        int itemAge = readItemEntityAge(itemEntity);
        // Math.min caps the long at Integer.MAX_VALUE before it is compared with the int age.
        return itemAge >= Math.min(Integer.MAX_VALUE, expectedAge);
    }

    /**
     * Prefers the saved Age field. If saving fails, or the tag has no Age, it falls back to
     * f_19797_, clamped at 0.
     */
    private int readItemEntityAge(ItemEntity itemEntity) {
        if (itemEntity == null) {
            return Integer.MAX_VALUE;
        }
        CompoundTag tag = new CompoundTag();
        if (!itemEntity.m_20223_(tag)) {
            return Math.max(0, itemEntity.f_19797_);
        }
        if (tag.m_128441_("Age")) {
            return Math.max(0, tag.m_128448_("Age"));
        }
        return Math.max(0, itemEntity.f_19797_);
    }

    /**
     * Resets tracking between runs while keeping whatever an unfinished return still needs.
     * Tracked records stay while their cleanup is active, and living per-return state, the freeze
     * window and the ledger stay while any critical debt remains. Checkpoint records and restore
     * queues are never touched here.
     */
    public void clearRuntime() {
        if (!temporalEntityReturnCleanupActive) {
            trackedTemporalEntityRecords.clear();
        }
        if (!decorationEntityReturnCleanupActive) {
            trackedDecorationEntityRecords.clear();
        }
        if (!hasActivePostCheckpointLivingCleanupWork()) {
            postCheckpointLivingCleanupActive = false;
            activePostCheckpointLivingCleanupCutoffGameTime = -1L;
        }
        if (livingEntityDropCleanupZones.isEmpty()) {
            livingEntityDropCleanupActive = false;
            pendingLivingEntityDropProtectedItemPredicate = null;
        }
        lastTemporalEntityTrackTick = -1L;
        lastLivingEntityTrackTick = -1L;
        // Ambiguous joins, confirmed spawns and dimension-travel marks are cleared only in this
        // branch, so after it a later join of such a UUID is classified from scratch.
        if (!hasPendingLivingReturnDebt()) {
            pendingLivingEntityVerifications.clear();
            pendingLivingRelationshipRestores.clear();
            relationshipsRestoredLivingEntitiesThisReturn.clear();
            livingRelationshipRestoreCooldownUntil.clear();
            ambiguousLivingJoinRecords.clear();
            confirmedPostCheckpointLivingSpawns.clear();
            dimensionTravelBaselineCaptured.clear();
            physicallyRestoredLivingEntitiesThisReturn.clear();
            livingBaselineCaptureCooldownUntil.clear();
            hardRestoredLivingEntitiesThisReturn.clear();
            adaptedRestoredLivingEntitiesThisReturn.clear();
            partialRestoredLivingEntitiesThisReturn.clear();
            returnEntityFreezeWindow.clear();
            entityReturnDebtLedger.clear();
            activePostCheckpointLivingCleanupCutoffGameTime = -1L;
        }
    }

    /**
     * Drops every record, queue, flag and timer, checkpoint snapshots included, and cancels any
     * capture; nothing from the previous checkpoint remains.
     */
    public void clearAll() {
        cancelPendingCheckpointEntityCapture();
        trackedTemporalEntityRecords.clear();
        trackedDecorationEntityRecords.clear();
        trackedLivingEntityRecords.clear();
        ambiguousLivingJoinRecords.clear();
        confirmedPostCheckpointLivingSpawns.clear();
        dimensionTravelBaselineCaptured.clear();
        temporalEntityReturnCleanupActive = false;
        decorationEntityReturnCleanupActive = false;
        postCheckpointLivingCleanupActive = false;
        activePostCheckpointLivingCleanupCutoffGameTime = -1L;
        postReturnLivingJoinQuarantineUntilGameTime = -1L;
        livingEntityDropCleanupActive = false;
        pendingCheckpointTemporalEntityRestores.clear();
        pendingCheckpointDecorationEntityRestores.clear();
        livingEntityDropCleanupZones.clear();
        pendingLivingEntityDropProtectedItemPredicate = null;
        checkpointTemporalEntityRecords.clear();
        checkpointDecorationEntityRecords.clear();
        checkpointLivingEntityRecords.clear();
        pendingLivingRelationshipRestores.clear();
        relationshipsRestoredLivingEntitiesThisReturn.clear();
        livingRelationshipRestoreCooldownUntil.clear();
        physicallyRestoredLivingEntitiesThisReturn.clear();
        livingBaselineCaptureCooldownUntil.clear();
        hardRestoredLivingEntitiesThisReturn.clear();
        adaptedRestoredLivingEntitiesThisReturn.clear();
        partialRestoredLivingEntitiesThisReturn.clear();
        pendingLivingEntityVerifications.clear();
        returnEntityFreezeWindow.clear();
        entityReturnDebtLedger.clear();
        lastTemporalEntityTrackTick = -1L;
        lastLivingEntityTrackTick = -1L;
        lastPassiveLivingObservationByPlayer.clear();
    }

    /**
     * Takes up to the budget of records from the front. One in a missing level or unloaded chunk
     * goes to the back and still uses budget, so 10 unplaceable records with budget 48 each cycle
     * several times in one call. A placeable record first clears its old instance and same-type
     * look-alikes, then respawns; a failed respawn is queued again.
     */
    private void restorePendingCheckpointTemporalEntitiesForReturn(MinecraftServer server, int maxEntities) {
        if (server == null || pendingCheckpointTemporalEntityRestores.isEmpty()) {
            return;
        }

        int budget = Math.max(1, maxEntities);
        int processed = 0;
        while (!pendingCheckpointTemporalEntityRestores.isEmpty() && processed < budget) {
            CheckpointTemporalEntityRecord record = pendingCheckpointTemporalEntityRestores.pollFirst();
            // Null or tagless entries are dropped without using budget.
            if (record == null || record.entityTag == null) {
                continue;
            }

            ServerLevel level = server.m_129880_(record.dimension);
            BlockPos targetPos = BlockPos.m_274561_(record.x, record.y, record.z);
            if (level == null || !level.m_46805_(targetPos)) {
                pendingCheckpointTemporalEntityRestores.addLast(record);
                processed++;
                continue;
            }

            cleanupCheckpointTemporalConsequencesForReturn(level, record);
            if (!respawnCheckpointTemporalEntity(level, record)) {
                pendingCheckpointTemporalEntityRestores.addLast(record);
            }
            processed++;
        }
    }

    /**
     * Same queue handling as the temporal version, except that the restore may update a live
     * entity in place instead of respawning.
     */
    private void restorePendingCheckpointDecorationEntitiesForReturn(MinecraftServer server, int maxEntities) {
        if (server == null || pendingCheckpointDecorationEntityRestores.isEmpty()) {
            return;
        }

        int budget = Math.max(1, maxEntities);
        int processed = 0;
        while (!pendingCheckpointDecorationEntityRestores.isEmpty() && processed < budget) {
            CheckpointDecorationEntityRecord record = pendingCheckpointDecorationEntityRestores.pollFirst();
            if (record == null || record.entityTag == null) {
                continue;
            }

            ServerLevel level = server.m_129880_(record.dimension);
            BlockPos targetPos = BlockPos.m_274561_(record.x, record.y, record.z);
            if (level == null || !level.m_46805_(targetPos)) {
                pendingCheckpointDecorationEntityRestores.addLast(record);
                processed++;
                continue;
            }

            if (!restoreOrRespawnCheckpointDecorationEntity(level, record)) {
                pendingCheckpointDecorationEntityRestores.addLast(record);
            }
            processed++;
        }
    }

    /**
     * The old instance and look-alikes near the last-known position are removed before the
     * respawn, so the snapshot does not place a second copy next to a leftover one.
     */
    private void cleanupCheckpointTemporalConsequencesForReturn(ServerLevel level, CheckpointTemporalEntityRecord record) {
        if (level == null || record == null) {
            return;
        }

        Entity current = level.m_8791_(record.entityId);
        if (current != null && !current.m_213877_()) {
            current.m_146870_();
        }
        discardNearbyTemporalEntities(level, record.typeId, record.lastX, record.lastY, record.lastZ);
    }

    /**
     * Spawns from a copy of the snapshot at the checkpoint position with its saved motion,
     * rotation and flags. A built entity that is not temporal is never added, and the call fails.
     */
    private boolean respawnCheckpointTemporalEntity(ServerLevel level, CheckpointTemporalEntityRecord record) {
        if (level == null || record == null || record.entityTag == null) {
            return false;
        }
        BlockPos spawnPos = BlockPos.m_274561_(record.x, record.y, record.z);
        if (!level.m_46805_(spawnPos)) {
            return false;
        }

        CompoundTag tag = record.entityTag.m_6426_();
        boolean[] restored = {false};

        EntityType.m_20642_(tag, level).ifPresent(entity -> {
            if (!isRollbackTemporalEntity(entity)) {
                return;
            }
            entity.m_7678_(record.x, record.y, record.z, record.yRot, record.xRot);
            entity.m_20334_(record.motionX, record.motionY, record.motionZ);
            entity.m_20242_(record.noGravity);
            entity.m_6853_(record.onGround);
            entity.m_7311_(Math.max(0, record.remainingFireTicks));
            entity.m_146917_(Math.max(0, record.ticksFrozen));
            entity.f_19812_ = true;
            level.m_7967_(entity);
            restored[0] = true;
        });

        return restored[0];
    }

    /**
     * Removes only same-type temporal entities inside a sphere of radius 3. The query box is 6
     * blocks wide and squared distances above 9 are left, so an entity at offset (2, 2, 2), with
     * 12, stays.
     */
    private void discardNearbyTemporalEntities(ServerLevel level, String typeId, double x, double y, double z) {
        if (level == null || typeId == null || typeId.isEmpty()) {
            return;
        }

        List<Entity> entities = level.m_6443_(
                Entity.class,
                new AABB(
                        x - 3.0D,
                        y - 3.0D,
                        z - 3.0D,
                        x + 3.0D,
                        y + 3.0D,
                        z + 3.0D
                ),
                this::isRollbackTemporalEntity
        );

        for (Entity entity : entities) {
            if (entity == null || entity.m_213877_() || !typeId.equals(temporalEntityTypeId(entity))) {
                continue;
            }

            double dx = entity.m_20185_() - x;
            double dy = entity.m_20186_() - y;
            double dz = entity.m_20189_() - z;
            if (dx * dx + dy * dy + dz * dz > 9.0D) {
                continue;
            }

            entity.m_146870_();
        }
    }

    /**
     * Takes the first maxEntries non-null values in iteration order; a RuntimeException ends the
     * copy early with what was gathered.
     */
    private <T> List<T> limitedSnapshot(Iterable<T> values, int maxEntries) {
        List<T> snapshot = new ArrayList<>(Math.max(0, Math.min(maxEntries, 256)));
        if (values == null || maxEntries <= 0) {
            return snapshot;
        }

        int count = 0;
        try {
            for (T value : values) {
                if (value == null) {
                    continue;
                }
                snapshot.add(value);
                if (++count >= maxEntries) {
                    break;
                }
            }
        } catch (RuntimeException ignored) {
            return snapshot;
        }
        return snapshot;
    }

    /**
     * A record expires once its age exceeds the window. With a 3000-tick window, one created at
     * tick 1000 expires from tick 4001.
     */
    private boolean isPostCheckpointRuntimeRecordExpired(MinecraftServer server, long createdGameTime) {
        if (server == null) {
            return false;
        }
        long now = server.m_129783_().m_46467_();
        return now - Math.max(0L, createdGameTime) > getCheckpointMemoryWindowTicks(server);
    }

    /**
     * The window is the larger of the configured delay, floored at 20, and the active checkpoint's
     * age, plus 1200. Delay 100, checkpoint at 5000 and now 9000 give max(100, 4000) + 1200 =
     * 5200. A record created at or after the active checkpoint's tick therefore cannot expire
     * while that checkpoint stays active.
     */
    private long getCheckpointMemoryWindowTicks(MinecraftServer server) {
        long configuredWindow = Math.max(20L, ReLoopConfig.checkpointSafeDelayTicks());
        if (server == null) {
            return configuredWindow + 1200L;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || !worldData.hasActiveCheckpoint()) {
            return configuredWindow + 1200L;
        }

        long now = server.m_129783_().m_46467_();
        long activeCheckpointAge = Math.max(0L, now - worldData.getCheckpointTick());
        return Math.max(configuredWindow, activeCheckpointAge) + 1200L;
    }

    /**
     * Lowercase registry id of the entity type, or empty for null; the classifiers and the type
     * comparisons all rely on this form.
     */
    private String temporalEntityTypeId(Entity entity) {
        if (entity == null || entity.m_6095_() == null) {
            return "";
        }
        return BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Prefers the live target from m_5448_ and falls back to the snapshot; any throwable from the
     * live call is swallowed.
     */
    private UUID targetEntityId(Entity entity, CompoundTag entityTag) {
        if (entity instanceof Mob mob) {
            try {
                LivingEntity target = mob.m_5448_();
                if (target != null) {
                    return target.m_20148_();
                }
            } catch (Throwable ignored) {
            }
        }
        return targetIdFromSnapshot(entityTag);
    }

    /**
     * Prefers the live id from m_6120_ and reads the snapshot only when that is null, the entity
     * is not a NeutralMob or the call throws.
     */
    private UUID persistentAngerTargetId(Entity entity, CompoundTag entityTag) {
        if (entity instanceof NeutralMob neutralMob) {
            try {
                UUID targetId = neutralMob.m_6120_();
                if (targetId != null) {
                    return targetId;
                }
            } catch (Throwable ignored) {
            }
        }
        return persistentAngerTargetIdFromSnapshot(entityTag);
    }

    /**
     * The live value wins even when it is 0; the snapshot is read only for non-NeutralMob entities
     * or when the live call throws.
     */
    private int persistentAngerTime(Entity entity, CompoundTag entityTag) {
        if (entity instanceof NeutralMob neutralMob) {
            try {
                return Math.max(0, neutralMob.m_6784_());
            } catch (Throwable ignored) {
            }
        }
        return persistentAngerTimeFromSnapshot(entityTag);
    }

    /**
     * The live holder is used when m_21523_ holds and a holder exists; otherwise the snapshot's
     * Leash data decides.
     */
    private UUID leashHolderEntityId(Entity entity, CompoundTag entityTag) {
        if (entity instanceof Mob mob) {
            try {
                if (mob.m_21523_() && mob.m_21524_() != null) {
                    return mob.m_21524_().m_20148_();
                }
            } catch (Throwable ignored) {
            }
        }
        return leashHolderIdFromSnapshot(entityTag);
    }

    private UUID vehicleEntityId(Entity entity) {
        if (entity == null || entity.m_20202_() == null) {
            return null;
        }
        return entity.m_20202_().m_20148_();
    }

    /**
     * Returns a new mutable list, empty when there are no passengers.
     */
    private List<UUID> passengerEntityIds(Entity entity) {
        List<UUID> ids = new ArrayList<>();
        if (entity == null || entity.m_20197_().isEmpty()) {
            return ids;
        }
        for (Entity passenger : entity.m_20197_()) {
            if (passenger != null) {
                ids.add(passenger.m_20148_());
            }
        }
        return ids;
    }

    /**
     * Reads the UUID of each compound in the Passengers list, skipping entries without one and
     * repeats.
     */
    private static List<UUID> passengerIdsFromSnapshot(CompoundTag entityTag) {
        List<UUID> ids = new ArrayList<>();
        if (entityTag == null || !entityTag.m_128441_("Passengers")) {
            return ids;
        }
        ListTag passengers = entityTag.m_128437_("Passengers", 10);
        for (int i = 0; i < passengers.size(); i++) {
            UUID passengerId = uuidFromEntityTag(passengers.m_128728_(i));
            if (passengerId != null && !ids.contains(passengerId)) {
                ids.add(passengerId);
            }
        }
        return ids;
    }

    /**
     * Tries four key spellings in a fixed order and returns the first that yields a UUID.
     */
    private static UUID targetIdFromSnapshot(CompoundTag entityTag) {
        if (entityTag == null || entityTag.m_128456_()) {
            return null;
        }
        UUID id = uuidFromTagKey(entityTag, "Target");
        if (id != null) {
            return id;
        }
        id = uuidFromTagKey(entityTag, "TargetUUID");
        if (id != null) {
            return id;
        }
        id = uuidFromTagKey(entityTag, "target");
        if (id != null) {
            return id;
        }
        return uuidFromTagKey(entityTag, "target_uuid");
    }

    /**
     * Same first-match lookup over four anger-target key spellings.
     */
    private static UUID persistentAngerTargetIdFromSnapshot(CompoundTag entityTag) {
        if (entityTag == null || entityTag.m_128456_()) {
            return null;
        }
        UUID id = uuidFromTagKey(entityTag, "AngryAt");
        if (id != null) {
            return id;
        }
        id = uuidFromTagKey(entityTag, "AngerTarget");
        if (id != null) {
            return id;
        }
        id = uuidFromTagKey(entityTag, "PersistentAngerTarget");
        if (id != null) {
            return id;
        }
        return uuidFromTagKey(entityTag, "persistent_anger_target");
    }

    /**
     * The first present key wins even if its value is 0; negative values become 0.
     */
    private static int persistentAngerTimeFromSnapshot(CompoundTag entityTag) {
        if (entityTag == null || entityTag.m_128456_()) {
            return 0;
        }
        if (entityTag.m_128441_("AngerTime")) {
            return Math.max(0, entityTag.m_128451_("AngerTime"));
        }
        if (entityTag.m_128441_("RemainingPersistentAngerTime")) {
            return Math.max(0, entityTag.m_128451_("RemainingPersistentAngerTime"));
        }
        if (entityTag.m_128441_("anger_time")) {
            return Math.max(0, entityTag.m_128451_("anger_time"));
        }
        return 0;
    }

    /**
     * Reads UUID, then Owner, then OwnerUUID inside the Leash compound; any failure gives null.
     */
    private static UUID leashHolderIdFromSnapshot(CompoundTag entityTag) {
        if (entityTag == null || !entityTag.m_128441_("Leash")) {
            return null;
        }
        try {
            CompoundTag leashTag = entityTag.m_128469_("Leash");
            UUID modern = uuidFromTagKey(leashTag, "UUID");
            if (modern != null) {
                return modern;
            }
            UUID legacyOwner = uuidFromTagKey(leashTag, "Owner");
            if (legacyOwner != null) {
                return legacyOwner;
            }
            return uuidFromTagKey(leashTag, "OwnerUUID");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries the typed UUID form first, then a string parsed with UUID.fromString; an empty or
     * unparseable string gives null.
     */
    private static UUID uuidFromTagKey(CompoundTag tag, String key) {
        if (tag == null || key == null || key.isEmpty() || !tag.m_128441_(key)) {
            return null;
        }

        try {
            if (tag.m_128403_(key)) {
                return tag.m_128342_(key);
            }
        } catch (Throwable ignored) {
        }

        try {
            String stored = tag.m_128461_(key);
            return stored == null || stored.isEmpty() ? null : UUID.fromString(stored);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads only the typed UUID field; a failure gives null.
     */
    private static UUID uuidFromEntityTag(CompoundTag entityTag) {
        if (entityTag == null || !entityTag.m_128441_("UUID")) {
            return null;
        }

        try {
            return entityTag.m_128342_("UUID");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same lookup as temporalEntityTypeId. Record-to-entity type checks depend on both producing
     * the identical string.
     */
    private String livingEntityTypeId(Entity entity) {
        if (entity == null || entity.m_6095_() == null) {
            return "";
        }
        return BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString().toLowerCase(Locale.ROOT);
    }

}

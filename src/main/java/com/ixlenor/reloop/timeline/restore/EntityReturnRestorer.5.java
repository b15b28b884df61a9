package com.ixlenor.reloop.timeline.restore;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

/**
 * Returns entities to checkpoint state after a return. Work is split into budgeted batches: a
 * first pass when the return starts, then smaller passes each tick while the matching active flag
 * stays set.
 */
public final class EntityReturnRestorer {
    private final Map<UUID, TrackedTemporalEntityRecord> trackedTemporalEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointTemporalEntityRecord> checkpointTemporalEntityRecords = new HashMap<>();
    private final Deque<CheckpointTemporalEntityRecord> pendingCheckpointTemporalEntityRestores = new ArrayDeque<>();
    private boolean temporalEntityReturnCleanupActive;
    private boolean decorationEntityReturnCleanupActive;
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
    private final Set<UUID> physicallyRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Map<UUID, Long> livingBaselineCaptureCooldownUntil = new HashMap<>();
    private boolean postCheckpointLivingCleanupActive;
    private long activePostCheckpointLivingCleanupCutoffGameTime = -1L;
    private long postReturnLivingJoinQuarantineUntilGameTime = -1L;
    private boolean livingEntityDropCleanupActive;
    private final Set<LivingEntityDropCleanupZone> livingEntityDropCleanupZones = new HashSet<>();
    private final Map<UUID, PendingLivingEntityVerify> pendingLivingEntityVerifications = new HashMap<>();
    private Predicate<ItemEntity> pendingLivingEntityDropProtectedItemPredicate;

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
            // A null type id is stored as an empty string, so later equals checks never see null.
            this.typeId = typeId == null ? "" : typeId;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            // Negative creation times are clamped to 0.
            this.createdGameTime = Math.max(0L, createdGameTime);
        }

        /**
         * Only the last known position changes after creation; dimension, id and type are fixed.
         */
        private void updateLastKnownPosition(double x, double y, double z) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }
    }

    public void cleanupPostCheckpointLivingEntitiesForReturn(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // This cutoff also stands in for the return's start time in the quarantine window below.
        activePostCheckpointLivingCleanupCutoffGameTime = server.m_129783_().m_46467_();
        // Living entities joining within 1800 ticks after the return are quarantined.
        postReturnLivingJoinQuarantineUntilGameTime = Math.max(postReturnLivingJoinQuarantineUntilGameTime,
                activePostCheckpointLivingCleanupCutoffGameTime + 1800L);
        postCheckpointLivingCleanupActive = true;
        // The first pass takes up to 96 records; later per-tick passes take 48.
        cleanupPostCheckpointLivingEntitiesForReturn(server, 96);
    }

    /**
     * Clears the active flag and cutoff when nothing is tracked or no eligible work remains. A
     * budget of zero or less still processes one record.
     */
    private void cleanupPostCheckpointLivingEntitiesForReturn(MinecraftServer server, int maxEntities) {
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
            // Ineligible records are skipped without using budget, so they never stall the batch.
            if (!isEligiblePostCheckpointLivingCleanupRecord(record)) {
                continue;
            }
            BlockPos pos = BlockPos.m_274561_(record.lastX, record.lastY, record.lastZ);
            ServerLevel level = server.m_129880_(record.dimension);
            // A missing dimension or an unloaded chunk uses budget but keeps the record, so it is
            // retried on a later tick.
            if (level == null) {
                processed++;
                continue;
            }
            if (!level.m_46805_(pos)) {
                processed++;
                continue;
            }
            Entity entity = level.m_8791_(record.entityId);
            boolean resolved = false;
            if (entity instanceof LivingEntity livingEntity && !livingEntity.m_213877_()) {
                // A live entity whose spawn was never confirmed is left alone and recorded as
                // debt, not discarded.
                if (!record.confirmedSpawn) {
                    rememberPostCheckpointLivingCleanupDebt(server, record, "unconfirmed_spawn_evidence");
                    processed++;
                    continue;
                }
                if (!livingEntityTypeId(livingEntity).equals(record.typeId)) {
                    rememberPostCheckpointLivingCleanupDebt(server, record, "type_mismatch_current_entity");
                    processed++;
                    continue;
                }
                // If the entity does not qualify for cleanup, resolved stays false and this is
                // recorded as a failed discard.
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
                // Removing by key and value leaves a record that was replaced under the same id
                // during group cleanup.
                trackedLivingEntityRecords.remove(entityId, record);
            }
            processed++;
        }
        if (!hasActivePostCheckpointLivingCleanupWork()) {
            postCheckpointLivingCleanupActive = false;
            activePostCheckpointLivingCleanupCutoffGameTime = -1L;
        }
    }

    /**
     * Per-return sets are cleared first so results from an earlier return don't leak into this
     * one. The predicate is kept for drop cleanup on later ticks.
     */
    public void restoreCheckpointLivingEntitiesForReturn(MinecraftServer server, Predicate<ItemEntity> protectedItemPredicate, ReturnCleanupCoordinator cleanupCoordinator) {
        if (server == null) {
            return;
        }
        pendingLivingEntityDropProtectedItemPredicate = protectedItemPredicate;
        pendingLivingEntityVerifications.clear();
        pendingLivingRelationshipRestores.clear();
        relationshipsRestoredLivingEntitiesThisReturn.clear();
        livingRelationshipRestoreCooldownUntil.clear();
        physicallyRestoredLivingEntitiesThisReturn.clear();
        livingBaselineCaptureCooldownUntil.clear();
        hardRestoredLivingEntitiesThisReturn.clear();
        adaptedRestoredLivingEntitiesThisReturn.clear();
        partialRestoredLivingEntitiesThisReturn.clear();
        // Drop zones left from an earlier return turn drop cleanup back on.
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
                    // A verification is still scheduled, marked as not restored, so the entity is
                    // checked again later.
                    scheduleLivingEntityVerification(server, record, 10L, 1, false);
                    continue;
                }
                BlockPos checkpointPos = checkpointLivingEntityTargetPos(record);
                if (!level.m_46805_(checkpointPos)) {
                    rememberCheckpointLivingEntityDebt(server, record, "chunk_unloaded");
                    scheduleLivingEntityVerification(server, record, 10L, 1, false);
                    continue;
                }
                // Drop cleanup runs only for entities killed after the checkpoint whose last known
                // position is loaded. The checkpoint time bounds which drops are affected.
                if (record.killedAfterCheckpoint && level.m_46805_(BlockPos.m_274561_(record.lastX, record.lastY, record.lastZ))) {
                    livingEntityDropCleanupActive = true;
                    cleanupLivingEntityDropZone(server, level, record.lastX, record.lastY, record.lastZ, protectedItemPredicate, record.checkpointGameTime, cleanupCoordinator);
                }
                boolean restored = restoreOrRespawnCheckpointLivingEntity(level, record);
                // A physical restore may have been applied even when the restore call returned
                // false; either one counts as success.
                boolean physicallyRestored = hasPhysicalLivingRestoreApplied(record.entityId);
                if (!restored && !physicallyRestored) {
                    rememberCheckpointLivingEntityDebt(server, record, "initial_restore_failed");
                } else {
                    entityReturnDebtLedger.resolve(record.entityId);
                }
                scheduleLivingEntityVerification(server, record, 10L, 1, restored || physicallyRestored);
            }
        }
        // The initial drop pass takes up to 64 entities; per-tick passes take 48.
        if (livingEntityDropCleanupActive && !livingEntityDropCleanupZones.isEmpty()) {
            cleanupLivingEntityDropsForReturn(server, protectedItemPredicate, 64, cleanupCoordinator);
        }
    }

    public void restoreCheckpointLivingEntitiesForReturn(MinecraftServer server, Predicate<ItemEntity> protectedItemPredicate) {
        restoreCheckpointLivingEntitiesForReturn(server, protectedItemPredicate, null);
    }

    public void tickPostReturnLivingEntityVerification(MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator) {
        // All per-tick work requires an active coordinator; with a null coordinator nothing runs
        // this tick.
        if (cleanupCoordinator == null || !cleanupCoordinator.isActive()) {
            return;
        }
        if (server == null) {
            return;
        }
        returnEntityFreezeWindow.tick(server);
        if (temporalEntityReturnCleanupActive) {
            cleanupTemporalEntitiesForReturn(server, 48);
        }
        if (decorationEntityReturnCleanupActive) {
            cleanupPostCheckpointDecorationEntitiesForReturn(server, 48);
        }
        restorePendingCheckpointTemporalEntitiesForReturn(server, 48);
        restorePendingCheckpointDecorationEntitiesForReturn(server, 48);
        if (postCheckpointLivingCleanupActive) {
            cleanupPostCheckpointLivingEntitiesForReturn(server, 48);
        }
        if (livingEntityDropCleanupActive && !livingEntityDropCleanupZones.isEmpty()) {
            cleanupLivingEntityDropsForReturn(server, pendingLivingEntityDropProtectedItemPredicate, 48, cleanupCoordinator);
        }
        // Relationship restores and verifications run last, after this tick's cleanup and restore
        // batches.
        processPendingLivingRelationshipRestores(server);
        processPendingLivingEntityVerifications(server);
    }

    public void tickPostReturnLivingEntityVerification(MinecraftServer server) {
        tickPostReturnLivingEntityVerification(server, null);
    }

    public void cleanupTemporalEntitiesForReturn(MinecraftServer server) {
        temporalEntityReturnCleanupActive = true;
        cleanupTemporalEntitiesForReturn(server, 96);
    }

    /**
     * Iteration restarts at the start of the map on each call. Records that stay unloaded use
     * budget every time, so 48 of them ahead of the rest would hold later records back.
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
            // Null records are dropped without using budget.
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
            // Besides the tracked id, nearby entities of the same type are discarded at the last
            // known position.
            discardNearbyTemporalEntities(level, record.typeId, record.lastX, record.lastY, record.lastZ);
            // The record is dropped once its area was loaded, whether or not the entity was found.
            iterator.remove();
            processed++;
        }
        if (trackedTemporalEntityRecords.isEmpty()) {
            temporalEntityReturnCleanupActive = false;
        }
    }

    public void restoreCheckpointTemporalEntitiesForReturn(MinecraftServer server) {
        if (server == null || checkpointTemporalEntityRecords.isEmpty()) {
            return;
        }
        // The queue is rebuilt from every usable snapshot record, so repeated calls don't stack
        // duplicates.
        pendingCheckpointTemporalEntityRestores.clear();
        for (CheckpointTemporalEntityRecord record : checkpointTemporalEntityRecords.values()) {
            if (record != null && record.entityTag != null) {
                pendingCheckpointTemporalEntityRestores.addLast(record);
            }
        }
        restorePendingCheckpointTemporalEntitiesForReturn(server, 96);
    }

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
            // When an entity with this id exists, its result is returned directly. A type mismatch
            // there therefore discards it and does not respawn.
            return restoreExistingCheckpointDecorationEntity(current, record);
        }
        return respawnCheckpointDecorationEntity(level, record);
    }

    private boolean restoreExistingCheckpointDecorationEntity(Entity entity, CheckpointDecorationEntityRecord record) {
        if (entity == null || record == null || record.entityTag == null) {
            return false;
        }
        if (!temporalEntityTypeId(entity).equals(record.typeId)) {
            entity.m_146870_();
            return false;
        }
        CompoundTag tag = record.entityTag.m_6426_();
        entity.m_20258_(tag);
        // Physical state is applied after the tag load, so the recorded position, motion and
        // timers override the tag's values.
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
        // A one-element array lets the lambda report success back to the method.
        boolean[] restored = {false};
        EntityType.m_20642_(tag, level).ifPresent(entity -> {
            // An entity that is not a rollback decoration is never added to the level, and the
            // method returns false.
            if (!isRollbackDecorationEntity(entity)) {
                return;
            }
            // State is set before the entity is added, so it enters the level already in place.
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
        // Negative fire and freeze counts from the record are clamped to 0.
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
        // Counts as present only when the entity is living, not removed, and still of the recorded
        // type.
        return livingEntityTypeId(livingEntity).equals(record.typeId);
    }

}

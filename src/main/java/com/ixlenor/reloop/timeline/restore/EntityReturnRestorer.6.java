package com.ixlenor.reloop.timeline.restore;
import com.ixlenor.reloop.timeline.safety.RollbackSafetyRegistry;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Restores checkpointed living entities on return, in place or by respawn, then relinks vehicle,
 * passengers and leash on later ticks. The ThisReturn sets hold per-return state keyed by UUID.
 * Unresolved cases become ledger debt instead of duplicate entities.
 */
public final class EntityReturnRestorer {
    private final LivingEntityReturnPolicy livingEntityReturnPolicy = new LivingEntityReturnPolicy();
    private final LivingEntitySnapshotTransaction livingEntitySnapshotTransaction = new LivingEntitySnapshotTransaction();
    private final ReturnEntityFreezeWindow returnEntityFreezeWindow = new ReturnEntityFreezeWindow();
    private final EntityReturnDebtLedger entityReturnDebtLedger = new EntityReturnDebtLedger();

    private final Set<java.util.UUID> hardRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Set<java.util.UUID> adaptedRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Set<java.util.UUID> partialRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Map<UUID, TrackedLivingEntityRecord> trackedLivingEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointLivingEntityRecord> checkpointLivingEntityRecords = new HashMap<>();
    private final Map<UUID, PendingLivingRelationshipRestore> pendingLivingRelationshipRestores = new HashMap<>();
    private final Set<UUID> relationshipsRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Map<UUID, Long> livingRelationshipRestoreCooldownUntil = new HashMap<>();
    private final Set<UUID> confirmedPostCheckpointLivingSpawns = new HashSet<>();
    private final Set<UUID> physicallyRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Map<java.util.UUID, PendingLivingEntityVerify> pendingLivingEntityVerifications = new HashMap<>();

    /**
     * A pending verification for one UUID; restoredOnce defaults to false.
     */
    private static final class PendingLivingEntityVerify {
        private final CheckpointLivingEntityRecord record;
        private final long verifyGameTime;
        private final int pass;
        private final boolean restoredOnce;

        private PendingLivingEntityVerify(CheckpointLivingEntityRecord record, long verifyGameTime, int pass) {
            this(record, verifyGameTime, pass, false);
        }

        /**
         * Clamped so the verify time is never negative and the pass starts at 1.
         */
        private PendingLivingEntityVerify(CheckpointLivingEntityRecord record, long verifyGameTime, int pass, boolean restoredOnce) {
            this.record = record;
            this.verifyGameTime = Math.max(0L, verifyGameTime);
            this.pass = Math.max(1, pass);
            this.restoredOnce = restoredOnce;
        }
    }

    private static final class PendingLivingRelationshipRestore {
        private final CheckpointLivingEntityRecord record;
        private final long restoreGameTime;
        private final int pass;

        /**
         * Same clamps as the verification entry: the time is never negative and the pass is at
         * least 1.
         */
        private PendingLivingRelationshipRestore(CheckpointLivingEntityRecord record, long restoreGameTime, int pass) {
            this.record = record;
            this.restoreGameTime = Math.max(0L, restoreGameTime);
            this.pass = Math.max(1, pass);
        }
    }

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

    private boolean restoreOrRespawnCheckpointLivingEntity(ServerLevel level, CheckpointLivingEntityRecord record) {
        // Returns false without recording debt when the level, the record or its tag is null.
        if (level == null || record == null || record.entityTag == null) {
            return false;
        }

        MinecraftServer server = level.m_7654_();
        // With no server, now is 0 and no debt is recorded, since
        // rememberCheckpointLivingEntityDebt needs the server.
        long now = server == null ? 0L : server.m_129783_().m_46467_();
        Entity current = level.m_8791_(record.entityId);
        if (current instanceof LivingEntity livingEntity && !livingEntity.m_213877_()) {
            // Once hasPhysicalLivingRestoreApplied reports this UUID, the entity is never restored
            // or moved again. It is only stabilized if it still looks present; otherwise a debt is
            // left and the call reports failure.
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
            // Only a hard snapshot transaction restores in place; other modes return false with no
            // debt or failure recorded.
            if (mode != LivingEntityReturnPolicy.LivingEntityRestoreMode.HARD_SNAPSHOT_TRANSACTION) {
                return false;
            }
            // A false return from add means this UUID was already hard-restored during this
            // return, so the entity is only verified against the snapshot and the transaction is
            // not run a second time.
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
            // The three success results share the same steps: mark the physical restore,
            // stabilize, freeze for 80 ticks and queue relationships 10 ticks later at pass 1. The
            // adapted and partial sets are kept exclusive, and only a partial restore also leaves
            // adapter debt.
            if (result == LivingEntitySnapshotTransaction.RestoreResult.RESTORED) {
                markPhysicalLivingRestoreApplied(record.entityId);
                stabilizeLivingEntityAfterReturn(livingEntity);
                returnEntityFreezeWindow.freeze(livingEntity, 80);
                scheduleLivingRelationshipRestore(server, record, 10L, 1);
                adaptedRestoredLivingEntitiesThisReturn.remove(record.entityId);
                partialRestoredLivingEntitiesThisReturn.remove(record.entityId);
                return true;
            }
            if (result == LivingEntitySnapshotTransaction.RestoreResult.ADAPTED_RESTORED) {
                markPhysicalLivingRestoreApplied(record.entityId);
                stabilizeLivingEntityAfterReturn(livingEntity);
                returnEntityFreezeWindow.freeze(livingEntity, 80);
                scheduleLivingRelationshipRestore(server, record, 10L, 1);
                adaptedRestoredLivingEntitiesThisReturn.add(record.entityId);
                partialRestoredLivingEntitiesThisReturn.remove(record.entityId);
                return true;
            }
            if (result == LivingEntitySnapshotTransaction.RestoreResult.PARTIAL_RESTORED) {
                markPhysicalLivingRestoreApplied(record.entityId);
                stabilizeLivingEntityAfterReturn(livingEntity);
                returnEntityFreezeWindow.freeze(livingEntity, 80);
                partialRestoredLivingEntitiesThisReturn.add(record.entityId);
                adaptedRestoredLivingEntitiesThisReturn.remove(record.entityId);
                scheduleLivingRelationshipRestore(server, record, 10L, 1);
                rememberStablePhysicalLivingAdapterDebt(server, record, livingEntity, "living_partial_restore_needs_adapter");
                return true;
            }

            // Any other result clears the hard, adapted, partial and physical sets for this UUID
            // so a later call starts over. It also records the result name, lower-cased with
            // Locale.ROOT, as the failure reason.
            hardRestoredLivingEntitiesThisReturn.remove(record.entityId);
            adaptedRestoredLivingEntitiesThisReturn.remove(record.entityId);
            partialRestoredLivingEntitiesThisReturn.remove(record.entityId);
            physicallyRestoredLivingEntitiesThisReturn.remove(record.entityId);
            RollbackSafetyRegistry.rememberEntityRollbackFailure(livingEntity, "living_hard_snapshot_restore_" + result.name().toLowerCase(Locale.ROOT), now);
            return false;
        }

        // The entity is absent from the target level. A live living entity with the same UUID
        // anywhere on the server blocks any respawn, because a respawn would create a second
        // entity with that UUID. The reason string records why. The "elsewhere" reason also covers
        // a same-dimension match that was already physically restored.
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

        // Only entities known to have been removed after the checkpoint are respawned; any other
        // absence is deferred as debt.
        if (!record.wasRemovedAfterCheckpoint()) {
            rememberCheckpointLivingEntityDebt(server, record, "living_missing_not_removed_deferred_no_duplicate_respawn");
            return false;
        }

        // Records without a usable id, dimension, type or tag are skipped without debt.
        if (!shouldRespawnMissingCheckpointLivingEntity(record)) {
            return false;
        }

        net.minecraft.core.BlockPos targetPos = net.minecraft.core.BlockPos.m_274561_(record.x, record.y, record.z);
        // No respawn unless the level accepts the target position; the debt reports it as an
        // unloaded chunk.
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
        // A respawn joins the hard-restored set and is marked physically restored. Freezing
        // happens only when the returned entity is a LivingEntity.
        if (respawnResult.restored()) {
            hardRestoredLivingEntitiesThisReturn.add(record.entityId);
            markPhysicalLivingRestoreApplied(record.entityId);
            scheduleLivingRelationshipRestore(server, record, 10L, 1);
            if (respawnResult.entity() instanceof LivingEntity restoredLivingEntity) {
                stabilizeLivingEntityAfterReturn(restoredLivingEntity);
                returnEntityFreezeWindow.freeze(restoredLivingEntity, 80);
            }
            return true;
        }

        // A failure is recorded against an entity only when the respawn produced one.
        if (respawnResult.entity() != null) {
            RollbackSafetyRegistry.rememberEntityRollbackFailure(respawnResult.entity(), "living_hard_snapshot_respawn_failed_verify", now);
        }
        return false;
    }

    private void scheduleLivingEntityVerification(MinecraftServer server, CheckpointLivingEntityRecord record, long delayTicks, int pass) {
        scheduleLivingEntityVerification(server, record, delayTicks, pass, false);
    }

    private void scheduleLivingRelationshipRestore(MinecraftServer server, CheckpointLivingEntityRecord record, long delayTicks, int pass) {
        if (server == null || record == null || !record.hasRelationshipData()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        long restoreGameTime = now + Math.max(1L, delayTicks);
        // An entity whose relationships were already restored this return is never queued again.
        if (relationshipsRestoredLivingEntitiesThisReturn.contains(record.entityId)) {
            return;
        }

        Long cooldownUntil = livingRelationshipRestoreCooldownUntil.get(record.entityId);
        // A request is dropped while an earlier one is still cooling down and would not run later
        // than it. Example: with now 100, cooldown 110 and delay 10, the new time is 110, which is
        // not after 110, so nothing changes. With a delay of 20 the entry is replaced with time
        // 120.
        if (cooldownUntil != null && cooldownUntil > now && restoreGameTime <= cooldownUntil) {
            return;
        }

        livingRelationshipRestoreCooldownUntil.put(record.entityId, restoreGameTime);
        pendingLivingRelationshipRestores.put(record.entityId, new PendingLivingRelationshipRestore(record, restoreGameTime, Math.max(1, pass)));
    }

    private void processPendingLivingRelationshipRestores(MinecraftServer server) {
        if (server == null || pendingLivingRelationshipRestores.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        List<java.util.UUID> ids = snapshotKeys(pendingLivingRelationshipRestores);
        int processed = 0;

        for (java.util.UUID entityId : ids) {
            // At most 24 entries are handled per call; the rest wait for a later call.
            if (processed >= 24) {
                break;
            }

            PendingLivingRelationshipRestore pending = pendingLivingRelationshipRestores.get(entityId);
            // Broken entries are removed and still count against the per-call budget.
            if (pending == null || pending.record == null) {
                pendingLivingRelationshipRestores.remove(entityId);
                livingRelationshipRestoreCooldownUntil.remove(entityId);
                processed++;
                continue;
            }

            // If relationships were already restored by another path, the entry is dropped and a
            // 200-tick cooldown is held.
            if (relationshipsRestoredLivingEntitiesThisReturn.contains(entityId)) {
                pendingLivingRelationshipRestores.remove(entityId);
                livingRelationshipRestoreCooldownUntil.put(entityId, now + 200L);
                processed++;
                continue;
            }

            // Entries not yet due do not count against the per-tick budget.
            if (now < pending.restoreGameTime) {
                continue;
            }

            // The cooldown is cleared before running, so every outcome below sets a fresh one or
            // leaves none.
            livingRelationshipRestoreCooldownUntil.remove(entityId);
            RelationshipRestoreResult result = restoreCheckpointLivingRelationships(server, pending.record);
            // Missing relationship data counts as done, the same as a success.
            if (result == RelationshipRestoreResult.RESTORED || result == RelationshipRestoreResult.NO_RELATIONSHIP_DATA) {
                relationshipsRestoredLivingEntitiesThisReturn.add(entityId);
                livingRelationshipRestoreCooldownUntil.put(entityId, now + 200L);
                pendingLivingRelationshipRestores.remove(entityId);
                processed++;
                continue;
            }

            // Up to pass 8, the delay comes from relationshipRestoreRetryDelayTicks and the pass
            // grows by one. After that the entry is never dropped: it retries every 200 ticks,
            // stays at pass 8 and leaves a debt each time.
            if (pending.pass < 8) {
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

    private long relationshipRestoreRetryDelayTicks(RelationshipRestoreResult result, int pass) {
        int safePass = Math.max(1, pass);
        // Relink and leash failures wait the full 200 ticks whatever the pass.
        if (result == RelationshipRestoreResult.RELINK_FAILED || result == RelationshipRestoreResult.LEASH_RESTORE_FAILED) {
            return 200L;
        }
        if (result == RelationshipRestoreResult.UNCLASSIFIED_RELATION_TARGET
            || result == RelationshipRestoreResult.MISSING_RELATION_TARGET
            || result == RelationshipRestoreResult.CHUNK_UNLOADED
            || result == RelationshipRestoreResult.MISSING_DIMENSION) {
            // Targets that may appear later get a linear back-off clamped to 10..200 ticks: pass 1
            // gives 20, pass 3 gives 60, pass 8 gives 160.
            return Math.max(10L, Math.min(200L, 20L * safePass));
        }
        // Every other result retries after 10 ticks.
        return Math.max(1L, 10L);
    }

    /**
     * Checks run in a fixed order and stop at the first failure. Relinks already made for the
     * vehicle or earlier passengers are kept, not undone.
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

        if (!level.m_46805_(checkpointLivingEntityTargetPos(record))) {
            return RelationshipRestoreResult.CHUNK_UNLOADED;
        }

        Entity root = level.m_8791_(record.entityId);
        if (!(root instanceof LivingEntity) || root.m_213877_()) {
            return RelationshipRestoreResult.MISSING_ENTITY;
        }

        if (record.vehicleId != null) {
            Entity vehicle = findRelationshipEntity(server, record.dimension, record.vehicleId);
            // A player is never accepted as the vehicle; this counts as a missing target, so the
            // restore keeps retrying.
            if (vehicle == null || vehicle.m_213877_() || vehicle instanceof ServerPlayer) {
                return RelationshipRestoreResult.MISSING_RELATION_TARGET;
            }
            if (root.m_20202_() != vehicle) {
                if (root.m_20159_()) {
                    root.m_8127_();
                }
                if (!root.m_7998_(vehicle, true)) {
                    return RelationshipRestoreResult.RELINK_FAILED;
                }
            }
            // Re-checked after the relink call, so a call that reports success without leaving the
            // link in place still fails.
            if (root.m_20202_() != vehicle) {
                return RelationshipRestoreResult.RELINK_FAILED;
            }
        }

        for (java.util.UUID passengerId : record.passengerIds) {
            // Null ids and the root's own id are skipped so the root is never mounted on itself.
            if (passengerId == null || passengerId.equals(record.entityId)) {
                continue;
            }
            Entity passenger = findRelationshipEntity(server, record.dimension, passengerId);
            if (passenger == null || passenger.m_213877_() || passenger instanceof ServerPlayer) {
                return RelationshipRestoreResult.MISSING_RELATION_TARGET;
            }
            // Only passengers known here are mounted: a checkpoint record, a tracked record or a
            // confirmed post-checkpoint spawn. Any other entity makes the whole restore wait.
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
            // A leash can only be restored on a Mob; other living entities fail here on every
            // retry.
            if (!(root instanceof Mob mob)) {
                return RelationshipRestoreResult.LEASH_RESTORE_FAILED;
            }
            // Unlike the vehicle and passengers, a player is accepted as leash holder.
            Entity leashHolder = findRelationshipEntity(server, record.dimension, record.leashHolderId);
            if (leashHolder == null || leashHolder.m_213877_()) {
                return RelationshipRestoreResult.MISSING_RELATION_TARGET;
            }
            try {
                // An existing leash to a different holder is dropped first, then the leash is set
                // and checked, so the holder ends up exactly leashHolder or the step fails.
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
                // Any throwable from the leash calls counts as a leash failure.
                return RelationshipRestoreResult.LEASH_RESTORE_FAILED;
            }
        }

        stabilizeTransientLivingAiAfterRelationshipRestore(root);
        return RelationshipRestoreResult.RESTORED;
    }

    /**
     * Each call is wrapped on its own so one that throws does not skip the others; failures are
     * ignored.
     */
    private void stabilizeTransientLivingAiAfterRelationshipRestore(Entity root) {
        if (!(root instanceof Mob mob)) {
            return;
        }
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
     * Looks only in the record's dimension; returns null when any argument is null or the
     * dimension has no level.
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

    private void scheduleLivingEntityVerification(MinecraftServer server, CheckpointLivingEntityRecord record, long delayTicks, int pass, boolean restoredOnce) {
        if (server == null || record == null || record.entityId == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // Replaces any pending verification for the same UUID; the delay is at least one tick and
        // the pass at least 1.
        pendingLivingEntityVerifications.put(record.entityId, new PendingLivingEntityVerify(record, now + Math.max(1L, delayTicks), Math.max(1, pass), restoredOnce));
    }

    /**
     * Requires an id, a dimension, a non-empty typeId, and an entityTag that is non-null and not
     * rejected by m_128456_.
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
            // A null record maps to the fixed BlockPos.f_121853_.
            return net.minecraft.core.BlockPos.f_121853_;
        }

        return net.minecraft.core.BlockPos.m_274561_(record.x, record.y, record.z);
    }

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
}

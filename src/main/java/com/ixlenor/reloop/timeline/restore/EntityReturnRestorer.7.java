package com.ixlenor.reloop.timeline.restore;
import com.ixlenor.reloop.timeline.safety.RollbackSafetyRegistry;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class EntityReturnRestorer {
    private final Map<UUID, TrackedTemporalEntityRecord> trackedTemporalEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointTemporalEntityRecord> checkpointTemporalEntityRecords = new HashMap<>();
    private final Map<UUID, TrackedDecorationEntityRecord> trackedDecorationEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointDecorationEntityRecord> checkpointDecorationEntityRecords = new HashMap<>();
    private final LivingEntitySnapshotTransaction livingEntitySnapshotTransaction = new LivingEntitySnapshotTransaction();
    private final ReturnEntityFreezeWindow returnEntityFreezeWindow = new ReturnEntityFreezeWindow();
    private final EntityReturnDebtLedger entityReturnDebtLedger = new EntityReturnDebtLedger();
    private final Set<UUID> adaptedRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Set<UUID> partialRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Map<UUID, TrackedLivingEntityRecord> trackedLivingEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointLivingEntityRecord> checkpointLivingEntityRecords = new HashMap<>();
    private final Map<UUID, AmbiguousLivingJoinRecord> ambiguousLivingJoinRecords = new HashMap<>();
    private final Set<UUID> confirmedPostCheckpointLivingSpawns = new HashSet<>();
    private final Set<UUID> physicallyRestoredLivingEntitiesThisReturn = new HashSet<>();
    private boolean postCheckpointLivingCleanupActive;
    /**
     * A value of -1 means no cutoff has been set.
     */
    private long activePostCheckpointLivingCleanupCutoffGameTime = -1L;
    /**
     * A value of -1 means no quarantine is active.
     */
    private long postReturnLivingJoinQuarantineUntilGameTime = -1L;
    private final Map<UUID, PendingLivingEntityVerify> pendingLivingEntityVerifications = new HashMap<>();

    private static final class PendingLivingEntityVerify {
        private final CheckpointLivingEntityRecord record;
        private final long verifyGameTime;
        private final int pass;
        private final boolean restoredOnce;

        private PendingLivingEntityVerify(CheckpointLivingEntityRecord record, long verifyGameTime, int pass) {
            this(record, verifyGameTime, pass, false);
        }

        private PendingLivingEntityVerify(
                CheckpointLivingEntityRecord record,
                long verifyGameTime,
                int pass,
                boolean restoredOnce
        ) {
            this.record = record;
            // Out-of-range values are clamped rather than rejected. A verifyGameTime of -5 becomes
            // 0, which is due at once, and a pass of 0 becomes 1.
            this.verifyGameTime = Math.max(0L, verifyGameTime);
            this.pass = Math.max(1, pass);
            this.restoredOnce = restoredOnce;
        }
    }

    private boolean cleanupConfirmedPostCheckpointLivingGroup(
            MinecraftServer server,
            ServerLevel level,
            TrackedLivingEntityRecord rootRecord,
            LivingEntity rootEntity
    ) {
        if (server == null || level == null || rootRecord == null || rootEntity == null) {
            return false;
        }
        // An unconfirmed root is never cleaned. It is left in place and recorded as debt so a
        // later pass can retry.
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
        // Every member is checked before any is touched, so a refused group leaves the world and
        // all tracking records exactly as they were.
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

        // All members go through this first pass before any reaches the m_146870_ pass below, so
        // the second pass never runs while part of the group has skipped the first.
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
        // If any member stays un-removed, the tracking records are kept so the group can be
        // retried. Members already discarded in this call stay discarded.
        if (!allRemoved) {
            rememberPostCheckpointLivingCleanupDebt(server, rootRecord, "group_discard_not_confirmed_removed");
            return false;
        }

        // Bookkeeping is cleared only after every member is confirmed removed. This covers members
        // reached through relations as well as the root.
        for (Entity entity : cleanupGroup) {
            if (entity == null) {
                continue;
            }
            // Null members were refused by the pre-check, so this guard only mirrors the earlier
            // loops.
            UUID removedId = entity.m_20148_();
            trackedLivingEntityRecords.remove(removedId);
            confirmedPostCheckpointLivingSpawns.remove(removedId);
            ambiguousLivingJoinRecords.remove(removedId);
            entityReturnDebtLedger.resolve(removedId);
        }
        return true;
    }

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
        // The recursion is capped at 24 levels of passenger/vehicle links. Deeper chains are
        // refused and recorded as debt rather than partly collected.
        if (depth > 24) {
            rememberPostCheckpointLivingCleanupDebt(server, rootRecord, "cleanup_group_depth_limit");
            return false;
        }
        if (entity instanceof ServerPlayer) {
            return false;
        }
        // A repeat visit counts as success, so the passenger walk and the vehicle walk can point
        // back at each other without looping or failing the group.
        if (!cleanupGroup.add(entity)) {
            return true;
        }

        UUID entityId = entity.m_20148_();
        // Baseline entities of all three kinds block the whole group. The pre-check in the caller
        // only looks at living baselines.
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

        // Every passenger must classify as a post-checkpoint entity, or the whole group is
        // refused. A vehicle is different: it is followed only when it is itself a confirmed
        // post-checkpoint entity. Otherwise the walk stops at it and still succeeds, so the
        // vehicle stays out of the group.
        for (Entity passenger : entity.m_20197_()) {
            if (!collectConfirmedPostCheckpointCleanupGroup(server, level, rootRecord, passenger, cleanupGroup, depth + 1)) {
                return false;
            }
        }
        Entity vehicle = entity.m_20202_();
        if (vehicle == null || vehicle instanceof ServerPlayer) {
            return true;
        }

        UUID vehicleId = vehicle.m_20148_();
        TrackedLivingEntityRecord vehicleRecord = trackedLivingEntityRecords.get(vehicleId);
        boolean confirmedVehiclePostCheckpoint = vehicleRecord != null && vehicleRecord.confirmedSpawn;
        boolean confirmedNonLivingVehiclePostCheckpoint = !(vehicle instanceof LivingEntity)
                && (trackedTemporalEntityRecords.containsKey(vehicleId)
                || trackedDecorationEntityRecords.containsKey(vehicleId));
        if (confirmedVehiclePostCheckpoint || confirmedNonLivingVehiclePostCheckpoint) {
            return collectConfirmedPostCheckpointCleanupGroup(server, level, rootRecord, vehicle, cleanupGroup, depth + 1);
        }
        return true;
    }

    /**
     * This is silently dropped when server or record is null. A null entityId is recorded as an
     * empty id string, and a null reason becomes "unknown".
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
     * Unlike the eligibility check, this requires a cutoff that has been set (not negative).
     */
    private boolean isCurrentPostCheckpointLivingCleanupRunning() {
        return postCheckpointLivingCleanupActive
                && activePostCheckpointLivingCleanupCutoffGameTime >= 0L
                && hasActivePostCheckpointLivingCleanupWork();
    }

    /**
     * The end time is inclusive. With an end of 500, time 500 is still quarantined and 501 is not.
     * A value of -1 means no quarantine.
     */
    private boolean isPostReturnLivingJoinQuarantineActive(MinecraftServer server) {
        return server != null
                && postReturnLivingJoinQuarantineUntilGameTime >= 0L
                && server.m_129783_().m_46467_() <= postReturnLivingJoinQuarantineUntilGameTime;
    }

    /**
     * While cleanup is active, a negative cutoff makes every record eligible. Otherwise the cutoff
     * is inclusive: a record created at the cutoff time is still eligible.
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
     * This scans every tracked record on each call, so callers like
     * hasActivePostCheckpointLivingCleanupWork pay that cost every time.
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

    private void processPendingLivingEntityVerifications(MinecraftServer server) {
        if (server == null || pendingLivingEntityVerifications.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        List<UUID> ids = snapshotKeys(pendingLivingEntityVerifications);
        int processed = 0;
        // At most 24 entries are handled per call, and the rest wait for a later call. Entries
        // whose verifyGameTime is still ahead are skipped without counting toward the 24.
        for (UUID entityId : ids) {
            if (processed >= 24) {
                break;
            }
            PendingLivingEntityVerify verify = pendingLivingEntityVerifications.get(entityId);
            // Broken entries are dropped and count toward the 24-entry limit.
            if (verify == null || verify.record == null) {
                pendingLivingEntityVerifications.remove(entityId);
                processed++;
                continue;
            }
            if (now < verify.verifyGameTime) {
                continue;
            }
            ServerLevel level = server.m_129880_(verify.record.dimension);
            BlockPos pos = checkpointLivingEntityTargetPos(verify.record);
            // An unavailable dimension or an unloaded chunk reschedules 10 game-time units later
            // with the same pass. These waits never use up the 6-pass restore budget.
            if (level == null) {
                rememberCheckpointLivingEntityDebt(server, verify.record, "verify_dimension_unavailable");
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
            // The branch order matters. First come the exact or physical matches, which close the
            // entry. Next, an entity that was already restored but differs is only recorded. Only
            // an entity never restored gets a restore attempt. Otherwise the entry is given up
            // without a second move.
            if (hasPhysicalLivingRestoreApplied(verify.record.entityId)
                    && current instanceof LivingEntity livingEntity
                    && isCheckpointLivingEntityReasonablyPresent(level, verify.record, livingEntity)) {
                stabilizeLivingEntityAfterReturn(livingEntity);
                // A partially restored entity never gets its ledger entry cleanly resolved here.
                // Its debt moves to RollbackSafetyRegistry as an adapter failure.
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
                // The adapted flag is cleared only on an exact snapshot match. It is not cleared
                // on the physical-restore path above.
                if (adaptedRestoredLivingEntitiesThisReturn.contains(verify.record.entityId)) {
                    adaptedRestoredLivingEntitiesThisReturn.remove(verify.record.entityId);
                }
                entityReturnDebtLedger.resolve(verify.record.entityId);
                pendingLivingEntityVerifications.remove(entityId);
                processed++;
                continue;
            }
            // An entity that was already restored once is not restored again here, even if it
            // differs from the snapshot. The mismatch becomes debt and verification stops.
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
            // Restore attempts run from the entry's first pass up to pass 5. An entry reaching
            // pass 6 without success is dropped, and its freeze is released.
            if (!verify.restoredOnce && !hasPhysicalLivingRestoreApplied(verify.record.entityId)) {
                boolean restored = restoreOrRespawnCheckpointLivingEntity(level, verify.record);
                boolean physicallyRestored = hasPhysicalLivingRestoreApplied(verify.record.entityId);
                if (!restored && !physicallyRestored) {
                    if (verify.pass < 6) {
                        rememberCheckpointLivingEntityDebt(server, verify.record, "verify_restore_retry");
                        scheduleLivingEntityVerification(server, verify.record, 10L, verify.pass + 1, verify.restoredOnce);
                    } else {
                        rememberCheckpointLivingEntityDebt(server, verify.record, "verify_failed_after_retries");
                        returnEntityFreezeWindow.release(verify.record.entityId);
                        pendingLivingEntityVerifications.remove(entityId);
                    }
                } else {
                    // On success, one more verification is scheduled with restoredOnce set. That
                    // pass can confirm the result but can never trigger another restore.
                    entityReturnDebtLedger.resolve(verify.record.entityId);
                    scheduleLivingEntityVerification(server, verify.record, 10L, verify.pass + 1, true);
                }
                processed++;
                continue;
            }
            // Whether the UUID is loaded elsewhere or missing, it is only recorded here. The
            // freeze is released and the entry is dropped, so it is not moved a second time.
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
     * This is a looser check than the snapshot verify. It requires the same dimension and type id,
     * not m_213877_, not m_21224_, and m_21223_ above 0. The recorded x/y/z and health are not
     * compared.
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
     * The first match in level iteration order wins. A RuntimeException during the scan reads as
     * "not found", which sends the caller to the missing-entity branch.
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
     * The ledger entry is resolved first, and then a registry failure is recorded, so the debt is
     * tracked in the registry instead of the ledger. Without a server the failure is stamped at
     * game time 0. A null or blank reason falls back to a default.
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
}

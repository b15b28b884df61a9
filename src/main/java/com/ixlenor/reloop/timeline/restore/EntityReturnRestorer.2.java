package com.ixlenor.reloop.timeline.restore;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.safety.RollbackSafetyRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class EntityReturnRestorer {
    private final Deque<CheckpointTemporalEntityRecord> pendingCheckpointTemporalEntityRestores = new ArrayDeque<>();
    private final Map<UUID, TrackedDecorationEntityRecord> trackedDecorationEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointDecorationEntityRecord> checkpointDecorationEntityRecords = new HashMap<>();
    private final Deque<CheckpointDecorationEntityRecord> pendingCheckpointDecorationEntityRestores = new ArrayDeque<>();

    private final LivingEntityReturnPolicy livingEntityReturnPolicy = new LivingEntityReturnPolicy();
    private final LivingEntitySnapshotTransaction livingEntitySnapshotTransaction = new LivingEntitySnapshotTransaction();
    private final EntityReturnDebtLedger entityReturnDebtLedger = new EntityReturnDebtLedger();
    private final Map<UUID, TrackedLivingEntityRecord> trackedLivingEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointLivingEntityRecord> checkpointLivingEntityRecords = new HashMap<>();
    private final Map<UUID, AmbiguousLivingJoinRecord> ambiguousLivingJoinRecords = new HashMap<>();
    private final Set<UUID> confirmedPostCheckpointLivingSpawns = new HashSet<>();
    private final Set<UUID> dimensionTravelBaselineCaptured = new HashSet<>();
    private final Map<UUID, Long> livingBaselineCaptureCooldownUntil = new HashMap<>();
    private final Set<LivingEntityDropCleanupZone> livingEntityDropCleanupZones = new HashSet<>();

    public void requestReturnDebtChunkTickets(
            MinecraftServer server,
            ReturnChunkTicketScope ticketScope,
            boolean allowCheckpointLivingLedgerTickets
    ) {
        if (server == null || ticketScope == null)
            return;

        int requested = 0;

        // Temporal restores may claim at most 96 tickets. The same counter carries into the
        // decoration loop, so decorations get what is left of the 160 total: with 96 temporal
        // tickets, at most 64 remain for decorations.
        if (!pendingCheckpointTemporalEntityRestores.isEmpty()) {
            // Iterates a copy, so a record added to or removed from the deque while tickets are
            // requested cannot break the loop.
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

        // Ledger tickets are not counted against the 96 and 160 caps above.
        if (allowCheckpointLivingLedgerTickets)
            entityReturnDebtLedger.requestCriticalChunkTickets(server, ticketScope);
    }

    private static <T> List<T> snapshotValues(Map<?, T> map) {
        if ((map == null) || map.isEmpty())
            return List.of();

        // Only the initial capacity is capped at 256; the list still grows to hold every non-null
        // value.
        List<T> snapshot = new ArrayList<>(Math.min(Math.max(1, map.size()), 256));

        // If iteration throws, for example because the map changed mid-copy, the values gathered
        // so far are returned and the rest are silently dropped.
        try {
            for (T value : map.values()) {
                if (value != null)
                    snapshot.add(value);
            }
        } catch (RuntimeException ignored) {
        }

        return snapshot;
    }

    private static <K> List<K> snapshotKeys(Map<K, ?> map) {
        if ((map == null) || map.isEmpty())
            return List.of();

        List<K> snapshot = new ArrayList<>(Math.min(Math.max(1, map.size()), 256));

        // Same rule as snapshotValues: null keys are skipped, and an iteration failure yields a
        // partial list.
        try {
            for (K key : map.keySet()) {
                if (key != null)
                    snapshot.add(key);
            }
        } catch (RuntimeException ignored) {
        }

        return snapshot;
    }

    private static <T> List<T> snapshotIterable(Iterable<T> iterable) {
        if (iterable == null)
            return List.of();

        List<T> snapshot = new ArrayList<>();

        // A failure part way through returns a partial copy instead of propagating.
        try {
            for (T value : iterable) {
                if (value != null)
                    snapshot.add(value);
            }
        } catch (RuntimeException ignored) {
        }

        return snapshot;
    }

    public boolean isRollbackDecorationEntity(Entity entity) {
        if (entity == null)
            return false;

        if ((entity instanceof ItemFrame) || (entity instanceof Painting))
            return true;

        // Falls back to the type id so that types that are not ItemFrame or Painting subclasses
        // still count when their id names a frame or painting.
        String id = temporalEntityTypeId(entity);

        return id.contains("item_frame") || id.contains("painting");
    }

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

        // An entity that already has a checkpoint record is never also tracked as a
        // post-checkpoint decoration.
        if (checkpointDecorationEntityRecords.containsKey(entity.m_20148_()))
            return;

        // Overwrites any earlier tracked record for this UUID, so the stored position and time are
        // from the latest call.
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

    private boolean isPostCheckpointCleanupLivingEntity(Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            if (entity instanceof ServerPlayer)
                return false;

            // Entities already removed are never cleanup candidates.
            if (entity.m_213877_())
                return false;

            return livingEntityReturnPolicy.shouldCleanupPostCheckpointLivingEntity(livingEntity, 0L);
        }

        return false;
    }

    private boolean isSafeCheckpointLivingSnapshotCandidate(LivingEntity entity, long gameTime) {
        if ((entity == null) ||
                (entity instanceof ServerPlayer) ||
                entity.m_213877_()) {
            return false;
        }

        return livingEntityReturnPolicy.shouldCaptureCheckpointLivingEntity(entity, gameTime);
    }

    public void recordLivingEntityForReturn(LivingEntity entity, boolean mutationGuardActive) {
        recordConfirmedLivingEntitySpawnForReturn(entity, mutationGuardActive, "legacy_direct_record");
    }

    public void onLivingEntityJoinLevel(LivingEntity entity, boolean loadedFromDisk, boolean mutationGuardActive) {
        if (entity == null)
            return;

        MinecraftServer server = entity.m_9236_() instanceof ServerLevel level ? level.m_7654_() : null;

        // Entities loaded from disk are not new spawns, so they are neither tracked nor treated as
        // ambiguous.
        if (loadedFromDisk)
            return;

        UUID entityId = entity.m_20148_();

        // An entity with a checkpoint baseline already exists in the checkpoint state and needs no
        // join record.
        if (checkpointLivingEntityRecords.containsKey(entityId))
            return;

        // An entity that travelled dimensions had its baseline taken before leaving, so arriving
        // in the new dimension is not treated as a new spawn.
        if (dimensionTravelBaselineCaptured.contains(entityId)) {
            return;
        }

        if (confirmedPostCheckpointLivingSpawns.contains(entityId)) {
            recordConfirmedLivingEntitySpawnForReturn(entity, mutationGuardActive, "join_after_confirmed_spawn");
            return;
        }

        // A join with no prior spawn confirmation is held as ambiguous with a full snapshot, so it
        // can later be resolved either way.
        recordAmbiguousLivingEntityJoin(entity, mutationGuardActive, "entity_join_without_spawn_evidence");
    }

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

        if (mutationGuardActive)
            return;

        if (!isPostCheckpointCleanupLivingEntity(entity))
            return;

        UUID entityId = entity.m_20148_();

        // The confirmation and the removal of any ambiguous record happen before the checkpoint
        // check, so they apply even when that check returns early.
        confirmedPostCheckpointLivingSpawns.add(entityId);
        ambiguousLivingJoinRecords.remove(entityId);

        if (checkpointLivingEntityRecords.containsKey(entityId))
            return;

        TrackedLivingEntityRecord existing = trackedLivingEntityRecords.get(entityId);

        long now = server.m_129783_().m_46467_();
        boolean quarantinedForCurrentReturn = isPostReturnLivingJoinQuarantineActive(server)
                || isCurrentPostCheckpointLivingCleanupRunning();

        // A known entity keeps its original record and creation time; only its last position and
        // confirmation reason change.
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

        // Players and already removed entities are never recorded as ambiguous joins.
        if (entity instanceof ServerPlayer || entity.m_213877_())
            return;

        // An entity that is already classified as a checkpoint or post-checkpoint entity keeps
        // that classification.
        if (checkpointLivingEntityRecords.containsKey(entityId)
                || trackedLivingEntityRecords.containsKey(entityId))
            return;

        // While a return or cleanup is in progress, no snapshot is taken; the join is logged as a
        // rollback failure instead.
        if (isPostReturnLivingJoinQuarantineActive(server)
                || isCurrentPostCheckpointLivingCleanupRunning()) {
            RollbackSafetyRegistry.rememberEntityRollbackFailure(
                    entity,
                    "post_return_ambiguous_living_join_quarantined",
                    server.m_129783_().m_46467_()
            );
            return;
        }

        CompoundTag snapshot = livingEntitySnapshotTransaction.captureFullSnapshot(entity);
        // Without a usable snapshot there is nothing to restore, so no record and no debt are
        // created.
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

        // Reads back the record stored just above, so the debt always refers to this join's
        // record.
        rememberAmbiguousLivingJoinDebt(server, ambiguousLivingJoinRecords.get(entityId), "ambiguous_living_join");
    }

    public void captureLivingEntityBeforeDimensionTravel(
            LivingEntity entity,
            ResourceKey<Level> targetDimension
    ) {
        if ((entity == null) || entity.m_9236_().m_5776_())
            return;

        UUID entityId = entity.m_20148_();
        // The UUID is marked even when the capture declines (config off, no checkpoint, unsuitable
        // entity), so later joins of this entity are still skipped by onLivingEntityJoinLevel.
        captureLivingEntityBaseline(entity, "before_dimension_travel");
        dimensionTravelBaselineCaptured.add(entityId);
    }

    public void observeLivingEntitiesAroundPlayer(ServerPlayer player) {
    }

    public void captureLoadedLivingEntityBaseline(LivingEntity entity) {
    }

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
        // Entities tracked as post-checkpoint spawns must not gain a checkpoint baseline, or they
        // would be restored instead of cleaned up.
        if (trackedLivingEntityRecords.containsKey(entityId))
            return;

        // A baseline attempt drops any ambiguous record even when an existing checkpoint record
        // makes it return next.
        ambiguousLivingJoinRecords.remove(entityId);

        // The first baseline wins; later captures never overwrite it.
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

    public void captureLivingEntityBeforeMutation(LivingEntity entity) {
        if ((entity == null) || entity.m_9236_().m_5776_() || !(entity.m_9236_() instanceof ServerLevel level))
            return;

        MinecraftServer server = level.m_7654_();
        if (server == null)
            return;

        UUID entityId = entity.m_20148_();
        long now = server.m_129783_().m_46467_();
        // Throttles capture attempts per entity to one per 60 game ticks: after an attempt at tick
        // 1000, calls before tick 1060 return at once.
        Long cooldownUntil = livingBaselineCaptureCooldownUntil.get(entityId);
        if ((cooldownUntil != null) && (now < cooldownUntil))
            return;

        if (checkpointLivingEntityRecords.containsKey(entityId)) {
            livingBaselineCaptureCooldownUntil.put(entityId, now + 60L);
            return;

        }
        // The cooldown is set before the capture, so a declined capture is also not retried until
        // the cooldown ends.
        livingBaselineCaptureCooldownUntil.put(entityId, now + 60L);
        captureLivingEntityBaseline(entity, "before_mutation");
    }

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
            // If the removal reason cannot be read, the removal is ignored instead of guessing.
            removalReason = entity.m_146911_();
        } catch (RuntimeException ignored) {
            return;
        }

        // Only discards are handled here. Deaths go through onLivingEntityDeathObserved, and other
        // removal reasons leave the records untouched.
        if (removalReason != Entity.RemovalReason.DISCARDED)
            return;

        UUID entityId = entity.m_20148_();
        CheckpointLivingEntityRecord checkpointRecord = checkpointLivingEntityRecords.get(entityId);

        // A checkpoint entity that vanished must be brought back on return, so it becomes a debt.
        if (checkpointRecord != null) {
            checkpointRecord.markDespawned(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
            rememberCheckpointLivingEntityDebt(server, checkpointRecord, "living_vanilla_despawn_after_checkpoint");
            return;
        }

        // A post-checkpoint entity that was discarded leaves nothing to undo, so all of its state
        // and its debt are cleared.
        TrackedLivingEntityRecord trackedRecord = trackedLivingEntityRecords.remove(entityId);
        if (trackedRecord != null) {
            confirmedPostCheckpointLivingSpawns.remove(entityId);
            ambiguousLivingJoinRecords.remove(entityId);
            entityReturnDebtLedger.resolve(entityId);
        }
    }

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

        // A killed checkpoint entity is marked for restoration, and the area around its death is
        // remembered so that its drops can be cleaned up.
        if (checkpointRecord != null) {
            checkpointRecord.markKilled(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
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

        // A death with neither a checkpoint nor a tracked record cannot be undone; it is only
        // logged as an advisory failure.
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

    private static final class TrackedDecorationEntityRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final String typeId;

        private final double x;
        private final double y;
        private final double z;

        private final long createdGameTime;

        private TrackedDecorationEntityRecord(
                ResourceKey<Level> dimension,
                UUID entityId,
                String typeId,
                double x,
                double y,
                double z,
                long createdGameTime
        ) {
            this.dimension = dimension;
            this.entityId = entityId;
            // A null type id is stored as an empty string, and a negative time is clamped to 0.
            this.typeId = typeId == null ? "" : typeId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.createdGameTime = Math.max(0L, createdGameTime);
        }
    }

    private static final class LivingEntityDropCleanupZone {
        private final ResourceKey<Level> dimension;
        private final BlockPos bucketPos;
        private final double x;
        private final double y;
        private final double z;
        private final long gameTime;

        private LivingEntityDropCleanupZone(
                ResourceKey<Level> dimension,
                double x,
                double y,
                double z,
                long gameTime
        ) {
            this.dimension = dimension;
            // Deaths are grouped by the block position of the death point; the exact coordinates
            // are kept separately and take no part in equality.
            this.bucketPos = BlockPos.m_274561_(x, y, z).m_7949_();
            this.x = x;
            this.y = y;
            this.z = z;
            // A negative game time is clamped to 0. The time is not part of equality, so when a
            // later death falls in the same bucket, the HashSet keeps the earlier zone and its
            // time.
            this.gameTime = Math.max(0L, gameTime);
        }

        // Zones are equal by dimension and block bucket only, so nearby deaths share one zone.
        @Override
        public boolean equals(Object object) {
            if (this == object)
                return true;

            if (object instanceof LivingEntityDropCleanupZone other)
                return dimension.equals(other.dimension) && bucketPos.equals(other.bucketPos);

            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal zones land in the same
            // HashSet bucket.
            int result = dimension.hashCode();
            result = 31 * result + bucketPos.hashCode();
            return result;
        }
    }
}

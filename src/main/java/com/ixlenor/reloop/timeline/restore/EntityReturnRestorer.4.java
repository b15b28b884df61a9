package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.timeline.safety.RollbackSafetyRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * None of these maps or sets are synchronized, so all calls must come from one thread.
 */
public final class EntityReturnRestorer {
    private final Map<UUID, TrackedTemporalEntityRecord> trackedTemporalEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointTemporalEntityRecord> checkpointTemporalEntityRecords = new HashMap<>();
    private final Map<UUID, TrackedDecorationEntityRecord> trackedDecorationEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointDecorationEntityRecord> checkpointDecorationEntityRecords = new HashMap<>();
    private final Deque<CheckpointDecorationEntityRecord> pendingCheckpointDecorationEntityRestores = new ArrayDeque<>();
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
    private final Map<UUID, AmbiguousLivingJoinRecord> ambiguousLivingJoinRecords = new HashMap<>();
    private final Set<UUID> confirmedPostCheckpointLivingSpawns = new HashSet<>();
    private final Set<UUID> dimensionTravelBaselineCaptured = new HashSet<>();
    private final Set<UUID> physicallyRestoredLivingEntitiesThisReturn = new HashSet<>();
    private final Map<UUID, Long> livingBaselineCaptureCooldownUntil = new HashMap<>();
    private final Map<UUID, PendingLivingEntityVerify> pendingLivingEntityVerifications = new HashMap<>();
    /**
     * Starts at -1 so that the first pass runs even when the game time is 0.
     */
    private long lastTemporalEntityTrackTick = -1L;
    private long lastLivingEntityTrackTick = -1L;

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
            this.typeId = typeId == null ? "" : typeId;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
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

    /**
     * Removes checkpoint living records and their per-return state in one chunk, and returns how
     * many records and debts were dropped. Returns 0 when the server or dimension is null.
     */
    public int quarantineCheckpointLivingInChunk(MinecraftServer server, ResourceKey<Level> dimension, int chunkX, int chunkZ, String reason) {
        if (server != null && dimension != null) {
            long now = server.m_129783_().m_46467_();
            int removed = 0;
            List<UUID> removedEntityIds = new ArrayList<>();
            Iterator<Map.Entry<UUID, CheckpointLivingEntityRecord>> iterator = checkpointLivingEntityRecords.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, CheckpointLivingEntityRecord> entry = iterator.next();
                CheckpointLivingEntityRecord record = entry.getValue();
                if (!isCheckpointLivingRecordInChunk(record, dimension, chunkX, chunkZ)) {
                    continue;
                }
                UUID entityId = entry.getKey();
                // Removing through the iterator keeps the map walk valid. A plain map remove
                // inside this loop would throw ConcurrentModificationException.
                iterator.remove();
                removedEntityIds.add(entityId);
                removed++;
                // Each quarantined record is logged as a rollback failure. A null entity id is
                // logged as an empty string.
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
                // Uses put rather than remove, so the entity cannot be re-captured as a baseline
                // for 6000 ticks. For example, quarantined at 12000, it is held until 18000.
                livingBaselineCaptureCooldownUntil.put(entityId, now + 6000L);
                returnEntityFreezeWindow.release(entityId);
                entityReturnDebtLedger.resolve(entityId);
            }
            // The returned count adds ledger debts removed in the same chunk to the checkpoint
            // records removed above.
            removed += entityReturnDebtLedger.removeCheckpointLivingDebtInChunk(dimension, chunkX, chunkZ, now, 6000);
            if (removed > 0 && ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Quarantined checkpoint living debt in suspect chunk: dim={}, chunkX={}, chunkZ={}, removed={}, reason={}",
                        dimension.m_135782_(), chunkX, chunkZ, removed, safeReason(reason));
            }
            return removed;
        }
        return 0;
    }

    private boolean isCheckpointLivingRecordInChunk(CheckpointLivingEntityRecord record, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (record != null && record.dimension != null && dimension != null) {
            if (!record.dimension.equals(dimension)) {
                return false;
            }
            // Shifting by 4 groups block coordinates into 16-wide chunks. The arithmetic shift
            // keeps negatives correct: -1 >> 4 is -1, and 17 >> 4 is 1.
            int recordChunkX = Mth.m_14107_(record.x) >> 4;
            int recordChunkZ = Mth.m_14107_(record.z) >> 4;
            return recordChunkX == chunkX && recordChunkZ == chunkZ;
        }
        return false;
    }

    /**
     * Limits the reason to 80 characters and uses "unknown" for null or empty input.
     */
    private String safeReason(String reason) {
        if (reason != null && !reason.isEmpty()) {
            return reason.length() > 80 ? reason.substring(0, 80) : reason;
        }
        return "unknown";
    }

    /**
     * Captures entities within 256 blocks of each player's bounding box. The map is not cleared
     * first, so entries from earlier captures that are not seen again remain, and an entity seen
     * again replaces its entry.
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
                        // The add call sits in the condition so that an entity in range of several
                        // players is written only once.
                        if (entity != null && !entity.m_213877_() && captured.add(entity.m_20148_())) {
                            CompoundTag tag = new CompoundTag();
                            // An entity gets no record when this call returns false, so every
                            // stored record carries a tag.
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
     * Sets the flag before the first pass, because the budgeted pass returns early without it.
     */
    public void cleanupPostCheckpointDecorationEntitiesForReturn(MinecraftServer server) {
        decorationEntityReturnCleanupActive = true;
        cleanupPostCheckpointDecorationEntitiesForReturn(server, 96);
    }

    private void cleanupPostCheckpointDecorationEntitiesForReturn(MinecraftServer server, int maxEntities) {
        if (server != null && !trackedDecorationEntityRecords.isEmpty()) {
            if (!decorationEntityReturnCleanupActive) {
                return;
            }
            // A zero or negative limit still processes one record.
            int budget = Math.max(1, maxEntities);
            int processed = 0;
            Iterator<Map.Entry<UUID, TrackedDecorationEntityRecord>> iterator = trackedDecorationEntityRecords.entrySet().iterator();
            // Each call starts again at the front of the map, and records in unloaded chunks also
            // use up the budget. A call can therefore end without reaching loaded records further
            // on.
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
                // A record whose chunk is unloaded stays in the map but still counts toward this
                // call's budget.
                processed++;
            }
            // The flag stays set while any tracked record remains, so later passes carry on the
            // cleanup. It clears only once the map is empty.
            if (trackedDecorationEntityRecords.isEmpty()) {
                decorationEntityReturnCleanupActive = false;
            }
            return;
        }
        decorationEntityReturnCleanupActive = false;
    }

    /**
     * Rebuilds the pending queue from scratch on each return and leaves out records with no tag.
     * Only the first 96 are restored in this call.
     */
    public void restoreCheckpointDecorationEntitiesForReturn(MinecraftServer server) {
        if (server != null && !checkpointDecorationEntityRecords.isEmpty()) {
            pendingCheckpointDecorationEntityRestores.clear();
            for (CheckpointDecorationEntityRecord record : checkpointDecorationEntityRecords.values()) {
                if (record != null && record.entityTag != null) {
                    pendingCheckpointDecorationEntityRestores.addLast(record);
                }
            }
            restorePendingCheckpointDecorationEntitiesForReturn(server, 96);
        }
    }

    /**
     * Same capture rules as for decoration entities: 256-block range, one record per UUID, and no
     * clearing of older entries.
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

    public void tickTrackedTemporalEntities(MinecraftServer server) {
        if (server != null && (!trackedTemporalEntityRecords.isEmpty() || !checkpointTemporalEntityRecords.isEmpty())) {
            long now = server.m_129783_().m_46467_();
            // Runs at most once per game tick and only on every second tick.
            if (now != lastTemporalEntityTrackTick && now % 2L == 0L) {
                lastTemporalEntityTrackTick = now;
                // At most 96 tracked and 64 checkpoint records are visited per pass. The snapshot
                // lets records be removed while looping.
                for (TrackedTemporalEntityRecord record : limitedSnapshot(trackedTemporalEntityRecords.values(), 96)) {
                    // The snapshot may hold records that were replaced or removed since it was
                    // taken. The identity check skips them, so a stale copy never updates or
                    // removes a newer record.
                    if (trackedTemporalEntityRecords.get(record.entityId) != record) {
                        continue;
                    }
                    if (isPostCheckpointRuntimeRecordExpired(server, record.createdGameTime)) {
                        // The two-argument remove deletes the entry only if it still maps to this
                        // record.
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
                // Checkpoint records never expire here; only their last known position is
                // refreshed.
                for (CheckpointTemporalEntityRecord record : limitedSnapshot(checkpointTemporalEntityRecords.values(), 64)) {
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

    public void tickTrackedLivingEntities(MinecraftServer server) {
        if (server != null && (!trackedLivingEntityRecords.isEmpty() || !checkpointLivingEntityRecords.isEmpty()
                || !ambiguousLivingJoinRecords.isEmpty())) {
            long now = server.m_129783_().m_46467_();
            // Runs at most once per game tick and only on every fifth tick.
            if (now != lastLivingEntityTrackTick && now % 5L == 0L) {
                lastLivingEntityTrackTick = now;
                // Classification runs before the position refresh, so a join promoted to a
                // baseline in this pass is refreshed in the same pass.
                tickAmbiguousLivingJoinClassification(server, now);
                for (TrackedLivingEntityRecord record : limitedSnapshot(trackedLivingEntityRecords.values(), 96)) {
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
                for (CheckpointLivingEntityRecord record : limitedSnapshot(checkpointLivingEntityRecords.values(), 64)) {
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
     * Handles at most 96 ids per pass, and null records count toward the limit. Iterating a key
     * snapshot allows records to be removed during the loop.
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
                // Once an entity is known to be a post-checkpoint spawn or a checkpoint baseline,
                // it is no longer ambiguous, and its debt is cleared.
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
                // Entities first seen less than 2 ticks ago only get a waiting debt, so a join
                // that is still settling is not classified. For example, first seen at 100: at 101
                // it waits, and at 102 it is checked.
                if (now - record.firstSeenGameTime < 2L) {
                    rememberAmbiguousLivingJoinDebt(server, record, "ambiguous_join_waiting_initial_recheck");
                    processed++;
                    continue;
                }
                ServerLevel level = server.m_129880_(record.dimension);
                if (level != null && level.m_46805_(record.pos())) {
                    Entity current = level.m_8791_(entityId);
                    if (current instanceof LivingEntity livingEntity && !livingEntity.m_213877_()) {
                        // Spawn evidence is tested before existing-entity evidence. A riding
                        // entity first seen at entity tick 2 and now at entity tick 8 passes both
                        // tests, and this order makes it a post-checkpoint spawn.
                        if (isStrongPostCheckpointSpawnEvidence(livingEntity, record)) {
                            ambiguousLivingJoinRecords.remove(entityId);
                            entityReturnDebtLedger.resolve(entityId);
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
                        // The 24000-tick age changes only the debt reason. The record stays
                        // ambiguous either way.
                        if (now - record.firstSeenGameTime >= 24000L) {
                            rememberAmbiguousLivingJoinDebt(server, record, "ambiguous_join_stale_needs_classification");
                        } else {
                            rememberAmbiguousLivingJoinDebt(server, record, "ambiguous_join_waiting_for_evidence");
                        }
                        processed++;
                        continue;
                    }
                    // The entity is gone from a loaded chunk, so there is nothing left to classify.
                    ambiguousLivingJoinRecords.remove(entityId);
                    entityReturnDebtLedger.resolve(entityId);
                    processed++;
                    continue;
                }
                // An unloaded chunk keeps the record and its debt until the chunk can be checked.
                rememberAmbiguousLivingJoinDebt(server, record, "ambiguous_join_chunk_unloaded");
                processed++;
            }
        }
    }

    private boolean isStrongPostCheckpointSpawnEvidence(LivingEntity entity, AmbiguousLivingJoinRecord record) {
        if (entity != null && record != null) {
            if (checkpointLivingEntityRecords.containsKey(record.entityId)) {
                return false;
            }
            if (dimensionTravelBaselineCaptured.contains(record.entityId)) {
                return false;
            }
            // Both tick counts must be young. First seen at entity tick 1 and now at tick 8 gives
            // true; now at tick 11 gives false. A negative tick count is treated as 0.
            return record.firstSeenEntityTickCount <= 2 && Math.max(0, entity.f_19797_) <= 10;
        }
        return false;
    }

    /**
     * Returns true for an entity first seen at tick 20 or later, or for one riding or carrying
     * another entity. Returns false if the entity is already confirmed as a spawn.
     */
    private boolean isStrongExistingEntityEvidence(LivingEntity entity, AmbiguousLivingJoinRecord record) {
        if (entity != null && record != null) {
            if (confirmedPostCheckpointLivingSpawns.contains(record.entityId)) {
                return false;
            }
            if (record.firstSeenEntityTickCount >= 20) {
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
     * Adds a baseline only when the entity is neither tracked nor already a checkpoint record and
     * has a non-empty tag. The caller drops the ambiguous record even when nothing is added here.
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
     * Records debt only while the entity is still ambiguous and post-checkpoint living cleanup is
     * running. In every other case, any existing debt is resolved.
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
}

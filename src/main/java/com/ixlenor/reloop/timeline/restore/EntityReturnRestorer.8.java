package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class EntityReturnRestorer {
    private final Map<UUID, TrackedTemporalEntityRecord> trackedTemporalEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointTemporalEntityRecord> checkpointTemporalEntityRecords = new HashMap<>();
    private final Deque<CheckpointTemporalEntityRecord> pendingCheckpointTemporalEntityRestores = new ArrayDeque<>();
    private boolean temporalEntityReturnCleanupActive;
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
    private boolean postCheckpointLivingCleanupActive;
    private long activePostCheckpointLivingCleanupCutoffGameTime = -1L;
    private long postReturnLivingJoinQuarantineUntilGameTime = -1L;
    private boolean livingEntityDropCleanupActive;
    private final Set<LivingEntityDropCleanupZone> livingEntityDropCleanupZones = new HashSet<>();
    private final Map<UUID, PendingLivingEntityVerify> pendingLivingEntityVerifications = new HashMap<>();
    private Predicate<ItemEntity> pendingLivingEntityDropProtectedItemPredicate;
    private long lastTemporalEntityTrackTick = -1L;
    private long lastLivingEntityTrackTick = -1L;
    private final Map<UUID, Long> lastPassiveLivingObservationByPlayer = new HashMap<>();

    private static final class LivingEntityDropCleanupZone {
        private final ResourceKey<Level> dimension;
        private final BlockPos bucketPos;
        private final double x;
        private final double y;
        private final double z;
        private final long gameTime;

        private LivingEntityDropCleanupZone(ResourceKey<Level> dimension, double x, double y, double z, long gameTime) {
            this.dimension = dimension;
            this.bucketPos = BlockPos.m_274561_(x, y, z).m_7949_();
            this.x = x;
            this.y = y;
            this.z = z;
            this.gameTime = Math.max(0L, gameTime);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof LivingEntityDropCleanupZone other)) return false;
            return dimension.equals(other.dimension) && bucketPos.equals(other.bucketPos);
        }

        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            result = 31 * result + bucketPos.hashCode();
            return result;
        }
    }

    private void cleanupLivingEntityDropsForReturn(
            MinecraftServer server,
            Predicate<ItemEntity> protectedItemPredicate,
            int maxZones,
            ReturnCleanupCoordinator cleanupCoordinator
    ) {
        // When cleanup cannot run, the active flag and predicate are reset but the zones stay
        // queued, so a later return pass can still clean them.
        if (server == null || cleanupCoordinator == null || !cleanupCoordinator.isActive() || livingEntityDropCleanupZones.isEmpty()) {
            livingEntityDropCleanupActive = false;
            pendingLivingEntityDropProtectedItemPredicate = null;
            return;
        }
        // Zones can exist before drop cleanup is switched on; they wait here until the flag is
        // set.
        if (!livingEntityDropCleanupActive) {
            return;
        }

        // Budget is at least 1, so a zero or negative maxZones still makes progress each call.
        int budget = Math.max(1, maxZones);
        int processed = 0;
        Iterator<LivingEntityDropCleanupZone> iterator = livingEntityDropCleanupZones.iterator();
        // Each zone is removed after one visit even when its level is missing or its time is not
        // eligible. Zones are never retried, unlike the entity restore queues.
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
        // These checks repeat the caller's checks because this method takes coordinates directly
        // and can be called for any zone.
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

        // An item is removed only if it passes every filter: still present with a non-empty stack,
        // allowed by the coordinator, not protected, and old enough to predate the event.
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
            // The query box is an 8-block cube. This narrows it to a sphere of radius 4 (4 squared
            // is 16), so items in the box's corners are kept.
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
        int itemAge = readItemEntityAge(itemEntity);
        // Item age is an int and tick times are longs, so the expected age is capped before
        // comparing. With now 1000 and event 900, expectedAge is 90: an item aged 95 is removed
        // and one aged 40 is kept.
        return itemAge >= Math.min(Integer.MAX_VALUE, expectedAge);
    }

    private int readItemEntityAge(ItemEntity itemEntity) {
        if (itemEntity == null) {
            // A null item counts as maximally old.
            return Integer.MAX_VALUE;
        }
        CompoundTag tag = new CompoundTag();
        // If the entity cannot be saved to a tag, fall back to its own field rather than treating
        // it as age 0.
        if (!itemEntity.m_20223_(tag)) {
            return Math.max(0, itemEntity.f_19797_);
        }
        if (tag.m_128441_("Age")) {
            return Math.max(0, tag.m_128448_("Age"));
        }
        return Math.max(0, itemEntity.f_19797_);
    }

    public void clearRuntime() {
        // Tracked records are kept while their return cleanup is still consuming them.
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
        // Resetting the last-track ticks makes the next tracking pass run regardless of when the
        // previous one ran.
        lastTemporalEntityTrackTick = -1L;
        lastLivingEntityTrackTick = -1L;
        // All per-return living state is dropped together, but only once no return debt is
        // pending. Tracked and checkpoint living records survive here and are cleared only by
        // clearAll.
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

    public void clearAll() {
        // Pending capture is cancelled before the records are cleared.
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

    private void restorePendingCheckpointTemporalEntitiesForReturn(MinecraftServer server, int maxEntities) {
        if (server == null || pendingCheckpointTemporalEntityRestores.isEmpty()) {
            return;
        }

        int budget = Math.max(1, maxEntities);
        int processed = 0;
        // Null records and records without a tag are dropped without using budget.
        while (!pendingCheckpointTemporalEntityRestores.isEmpty() && processed < budget) {
            CheckpointTemporalEntityRecord record = pendingCheckpointTemporalEntityRestores.pollFirst();
            if (record == null || record.entityTag == null) {
                continue;
            }

            ServerLevel level = server.m_129880_(record.dimension);
            BlockPos targetPos = BlockPos.m_274561_(record.x, record.y, record.z);
            // If the level is missing or the target position is not loaded, the record goes to the
            // back of the queue. It still counts against the budget, so a queue of unloaded
            // records cannot spin this loop.
            if (level == null || !level.m_46805_(targetPos)) {
                pendingCheckpointTemporalEntityRestores.addLast(record);
                processed++;
                continue;
            }

            // Any current copy of the entity and same-type entities near its last position are
            // discarded first, so the respawn does not duplicate them. This also runs again on
            // every retry.
            cleanupCheckpointTemporalConsequencesForReturn(level, record);
            if (!respawnCheckpointTemporalEntity(level, record)) {
                // A failed respawn is requeued at the back and retried on a later call.
                pendingCheckpointTemporalEntityRestores.addLast(record);
            }
            processed++;
        }
    }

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
            // Unloaded records are requeued and counted against the budget, the same as in the
            // temporal queue.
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

    private void cleanupCheckpointTemporalConsequencesForReturn(ServerLevel level, CheckpointTemporalEntityRecord record) {
        if (level == null || record == null) {
            return;
        }

        Entity current = level.m_8791_(record.entityId);
        // Only the copy with the recorded id is discarded here. Look-alikes are handled by the
        // nearby sweep.
        if (current != null && !current.m_213877_()) {
            current.m_146870_();
        }
        discardNearbyTemporalEntities(level, record.typeId, record.lastX, record.lastY, record.lastZ);
    }

    private boolean respawnCheckpointTemporalEntity(ServerLevel level, CheckpointTemporalEntityRecord record) {
        if (level == null || record == null || record.entityTag == null) {
            return false;
        }
        BlockPos spawnPos = BlockPos.m_274561_(record.x, record.y, record.z);
        // The spawn position must be loaded; otherwise the caller requeues the record.
        if (!level.m_46805_(spawnPos)) {
            return false;
        }

        CompoundTag tag = record.entityTag.m_6426_();
        // A one-element array lets the lambda report success, because it cannot assign a local
        // variable.
        boolean[] restored = {false};

        EntityType.m_20642_(tag, level).ifPresent(entity -> {
            // Entities that are not rollback temporal entities are created from the tag but never
            // added to the level, and the method reports failure.
            if (!isRollbackTemporalEntity(entity)) {
                return;
            }
            entity.m_7678_(record.x, record.y, record.z, record.yRot, record.xRot);
            entity.m_20334_(record.motionX, record.motionY, record.motionZ);
            entity.m_20242_(record.noGravity);
            entity.m_6853_(record.onGround);
            // Negative fire and frozen ticks from the record are clamped to 0.
            entity.m_7311_(Math.max(0, record.remainingFireTicks));
            entity.m_146917_(Math.max(0, record.ticksFrozen));
            entity.f_19812_ = true;
            level.m_7967_(entity);
            restored[0] = true;
        });

        return restored[0];
    }

    private void discardNearbyTemporalEntities(ServerLevel level, String typeId, double x, double y, double z) {
        if (level == null || typeId == null || typeId.isEmpty()) {
            return;
        }

        // The query only returns entities that pass isRollbackTemporalEntity. The loop then also
        // requires the recorded type id.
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
            // This narrows the 6-block cube to a sphere of radius 3 (3 squared is 9).
            if (dx * dx + dy * dy + dz * dz > 9.0D) {
                continue;
            }

            entity.m_146870_();
        }
    }

    private <T> List<T> limitedSnapshot(Iterable<T> values, int maxEntries) {
        // Initial capacity is capped at 256 so a large maxEntries does not preallocate a large
        // list.
        List<T> snapshot = new ArrayList<>(Math.max(0, Math.min(maxEntries, 256)));
        if (values == null || maxEntries <= 0) {
            return snapshot;
        }

        int count = 0;
        try {
            // Null values are skipped and do not count toward maxEntries.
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

    private boolean isPostCheckpointRuntimeRecordExpired(MinecraftServer server, long createdGameTime) {
        if (server == null) {
            return false;
        }
        long now = server.m_129783_().m_46467_();
        // A record is expired only when its age is strictly greater than the window. With no
        // server, nothing ever expires.
        return now - Math.max(0L, createdGameTime) > getCheckpointMemoryWindowTicks(server);
    }

    private long getCheckpointMemoryWindowTicks(MinecraftServer server) {
        // The window is the configured delay (at least 20 ticks) plus 1200 ticks of slack. With no
        // active checkpoint and a delay of 100, it is 1300.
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
        // With an active checkpoint the window grows to cover it. A checkpoint made 5000 ticks ago
        // with a delay of 100 gives max(100, 5000) + 1200 = 6200.
        return Math.max(configuredWindow, activeCheckpointAge) + 1200L;
    }

    private String temporalEntityTypeId(Entity entity) {
        if (entity == null || entity.m_6095_() == null) {
            // The empty string means no type; discardNearbyTemporalEntities ignores empty ids.
            return "";
        }
        // Ids are lowercased with the root locale so comparisons do not depend on the server's
        // default locale.
        return BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString().toLowerCase(Locale.ROOT);
    }

    /**
     * The live target is preferred. The snapshot is used when the entity is not a Mob, has no
     * target, or throws while reading it.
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
     * A live value of 0 is returned as is. The snapshot is consulted only when the entity is not a
     * NeutralMob or the read throws.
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

    private UUID leashHolderEntityId(Entity entity, CompoundTag entityTag) {
        if (entity instanceof Mob mob) {
            try {
                // The holder is read only while the mob reports it is leashed and the holder is
                // non-null.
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
     * Duplicate passenger ids are kept only once, in first-seen order.
     */
    private static List<UUID> passengerIdsFromSnapshot(CompoundTag entityTag) {
        List<UUID> ids = new ArrayList<>();
        if (entityTag == null || !entityTag.m_128441_("Passengers")) {
            return ids;
        }
        // Type 10 is the NBT compound tag type, so non-compound entries in the list are not read.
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
     * Key spellings are tried in a fixed order and the first one that yields a UUID wins. An empty
     * tag returns null without lookups.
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
     * The first key that yields a UUID wins, so the order below sets precedence when several are
     * present.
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
     * AngerTime takes precedence over the other keys. Negative values are clamped to 0, and a
     * missing key gives 0.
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
}

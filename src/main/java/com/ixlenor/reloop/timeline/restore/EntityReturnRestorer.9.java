package com.ixlenor.reloop.timeline.restore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class EntityReturnRestorer {

    /**
     * Tries "UUID", then "Owner", then "OwnerUUID" inside the "Leash" tag, and the first non-null
     * result wins. Any Throwable while reading gives null rather than propagating.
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
     * Returns null for a null tag, a null or empty key, or a key that fails the first check. The
     * typed read is tried first. If its check fails or it throws, the stored text is parsed with
     * UUID.fromString instead.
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
            // Empty text counts as absent. Malformed text makes UUID.fromString throw, and the
            // catch turns that into null.
            return stored == null || stored.isEmpty() ? null : UUID.fromString(stored);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unlike uuidFromTagKey, this has no text fallback. Only the typed read of "UUID" is tried,
     * and a failure gives null.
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
     * A null entity or a null type gives "" rather than null, so callers compare strings without
     * null checks.
     */
    private String livingEntityTypeId(Entity entity) {
        if (entity == null || entity.m_6095_() == null) {
            return "";
        }
        // Locale.ROOT keeps the lowercased id the same under any default locale, for example one
        // with dotless-i rules.
        return BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString().toLowerCase(Locale.ROOT);
    }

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
            // Bounds given in either order are swapped into min/max, so (5, 2) covers chunks 2..5.
            this.minChunkX = Math.min(minChunkX, maxChunkX);
            this.maxChunkX = Math.max(minChunkX, maxChunkX);
            this.minChunkZ = Math.min(minChunkZ, maxChunkZ);
            this.maxChunkZ = Math.max(minChunkZ, maxChunkZ);
            this.currentChunkX = this.minChunkX;
            this.currentChunkZ = this.minChunkZ;
        }

        /**
         * Walks the area row by row, X inner and Z outer, and returns null once finished or when
         * dimension is null. Example: X 0..1, Z 0..1 yields (0,0), (1,0), (0,1), (1,1), then null.
         */
        private CheckpointCaptureChunkKey nextChunk() {
            if (complete || dimension == null) {
                return null;
            }

            CheckpointCaptureChunkKey result = new CheckpointCaptureChunkKey(dimension, currentChunkX, currentChunkZ);
            // Completion is set right after the last chunk is handed out, so isComplete is already
            // true when that final key is returned.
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
            // Dimension is dereferenced without a null check. That holds because the cursor
            // returns null before ever building a key with a null dimension.
            return chunkX == other.chunkX && chunkZ == other.chunkZ && dimension.equals(other.dimension);
        }

        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            result = 31 * result + chunkX;
            result = 31 * result + chunkZ;
            return result;
        }
    }

    private static final class CheckpointCaptureChunkTask {
        private final ResourceKey<Level> dimension;
        private final List<UUID> entityIds;
        private int cursor;

        private CheckpointCaptureChunkTask(ResourceKey<Level> dimension, List<UUID> entityIds) {
            this.dimension = dimension;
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
            // Returns null once every id has been polled. The cursor only moves forward, so each
            // entry is handed out once.
            return entityIds.get(cursor++);
        }

        private boolean isComplete() {
            return cursor >= entityIds.size();
        }
    }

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
     * Negative fire and freeze ticks are stored as 0. A null typeId becomes "", and a null
     * entityTag stays null.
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
            // The last known position starts at the checkpoint position. Only lastX, lastY and
            // lastZ move afterwards, while x, y and z keep the checkpoint values.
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
     * Holds a fixed position only, with no last-known-position tracking, unlike the temporal and
     * living records.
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
     * spawnReason and confirmedSpawn can change after construction through markConfirmed. The id,
     * type and creation time cannot.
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

        /**
         * This short form records the spawn as unconfirmed with reason "unknown".
         */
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

        /**
         * A null reason is stored as "unknown", so spawnReason is never null.
         */
        private void markConfirmed(String reason) {
            this.confirmedSpawn = true;
            this.spawnReason = reason == null ? "unknown" : reason;
        }

        private void markKilled(double x, double y, double z) {
            this.killedAfterCheckpoint = true;
            updateLastKnownPosition(x, y, z);
        }
    }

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
        private final int firstSeenEntityTickCount;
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
            // Health, absorption, air, fire, freeze, fall distance and anger time are all clamped
            // at zero, so negative inputs are stored as 0.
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
            // Same merge rule as in CheckpointLivingEntityRecord. Explicit ids come first, then
            // snapshot ids, dropping null, self and duplicate ids. The list is built fresh, so
            // later changes to the passed list are not seen.
            List<UUID> ids = new ArrayList<>();
            if (passengerIds != null) {
                for (UUID passengerId : passengerIds) {
                    if (passengerId != null && !passengerId.equals(entityId) && !ids.contains(passengerId)) {
                        ids.add(passengerId);
                    }
                }
            }
            // A null entityTag adds no snapshot passengers. Only the explicit list is used then.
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

        private BlockPos pos() {
            return BlockPos.m_274561_(x, y, z);
        }
    }

    private static final class CheckpointLivingEntityRecord {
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
        private boolean killedAfterCheckpoint;
        private boolean despawnedAfterCheckpoint;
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
            // Only this short form always passes a null vehicleId. The other relationship and
            // anger fields come from the snapshot helpers, and entityTag may be null here. The
            // passenger list from passengerIdsFromSnapshot is read again by the full constructor,
            // but repeats are dropped, so the second read adds nothing.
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
            // Health is never stored below 0.1 here, so a record built with 0 or -3 health still
            // holds 0.1. AmbiguousLivingJoinRecord clamps to 0 instead, so the two records differ
            // for dead or zero-health input.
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
            // Passenger merge keeps the explicit list's order first, then snapshot entries. Null
            // ids, the entity's own id and repeats are skipped. Example: explicit [A, self, A]
            // plus snapshot [B, A] gives [A, B].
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

        /**
         * Killing also moves the last known position to where the entity was removed. The
         * checkpoint position in x, y and z stays unchanged.
         */
        private void markKilled(double x, double y, double z) {
            this.killedAfterCheckpoint = true;
            updateLastKnownPosition(x, y, z);
        }

        private void markDespawned(double x, double y, double z) {
            this.despawnedAfterCheckpoint = true;
            updateLastKnownPosition(x, y, z);
        }

        /**
         * Counts as removed if either killed or despawned was marked, and the two flags are never
         * cleared here.
         */
        private boolean wasRemovedAfterCheckpoint() {
            return killedAfterCheckpoint || despawnedAfterCheckpoint;
        }

        /**
         * Covers vehicle, passengers and leash only. Target and anger state are checked separately
         * by hasAiRelationshipData.
         */
        private boolean hasRelationshipData() {
            return vehicleId != null || !passengerIds.isEmpty() || leashHolderId != null;
        }

        /**
         * A positive anger time alone counts, even with no target id recorded.
         */
        private boolean hasAiRelationshipData() {
            return targetId != null || persistentAngerTargetId != null || remainingPersistentAngerTime > 0;
        }
    }

    private static final class LivingEntityDropCleanupZone {
        private final ResourceKey<Level> dimension;
        private final BlockPos bucketPos;
        private final double x;
        private final double y;
        private final double z;
        private final long gameTime;

        private LivingEntityDropCleanupZone(ResourceKey<Level> dimension, double x, double y, double z, long gameTime) {
            this.dimension = dimension;
            // Coordinates that differ slightly can map to the same bucketPos, and only the bucket
            // decides equality.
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
            // Equality and hash use only dimension and bucketPos. Two zones whose exact
            // coordinates or gameTime differ are equal if they share a bucket, so a hash set keeps
            // whichever was added first. Dimension must not be null or these methods throw.
            return dimension.equals(other.dimension) && bucketPos.equals(other.bucketPos);
        }

        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            result = 31 * result + bucketPos.hashCode();
            return result;
        }
    }

    /**
     * The three-argument form marks the entry as not yet restored.
     */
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
            // Pass numbers below 1 are stored as 1, so 0 or -2 becomes 1. Verify time is clamped
            // at 0.
            this.pass = Math.max(1, pass);
            this.restoredOnce = restoredOnce;
        }
    }

    /**
     * Pass is clamped to at least 1 and restore time to at least 0, the same as
     * PendingLivingEntityVerify.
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

}

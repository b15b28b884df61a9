package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.timeline.safety.RollbackSafetyRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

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

// Captures entities into checkpoint records, either at once or incrementally spread over several ticks.
public final class EntityReturnRestorer {
    /**
     * Records are keyed by entity UUID, so a later capture replaces the earlier one. Cancelling or
     * finishing a capture never clears these maps.
     */
    private final Map<UUID, CheckpointTemporalEntityRecord> checkpointTemporalEntityRecords = new HashMap<>();

    private final Map<UUID, CheckpointDecorationEntityRecord> checkpointDecorationEntityRecords = new HashMap<>();

    /**
     * Dedicated helper for LivingEntity full NBT snapshots.
     */
    private final LivingEntitySnapshotTransaction livingEntitySnapshotTransaction = new LivingEntitySnapshotTransaction();

    private final Map<UUID, CheckpointLivingEntityRecord> checkpointLivingEntityRecords = new HashMap<>();

    private final Deque<CheckpointCaptureAreaCursor> pendingCheckpointCaptureAreas = new ArrayDeque<>();
    private final Deque<CheckpointCaptureChunkKey> pendingCheckpointCaptureChunkKeys = new ArrayDeque<>();
    private final Set<CheckpointCaptureChunkKey> scheduledCheckpointCaptureChunks = new HashSet<>();
    private final Set<UUID> checkpointCaptureSeenEntityIds = new HashSet<>();
    private final Map<ResourceKey<Level>, List<AABB>> checkpointCaptureAreasByDimension = new HashMap<>();
    private CheckpointCaptureChunkTask activeCheckpointCaptureChunk;
    private BiPredicate<ResourceKey<Level>, BlockPos> checkpointCaptureBlockedChunkPredicate;
    /**
     * -1 means no capture is in progress.
     */
    private long checkpointCaptureGameTime = -1L;
    private long lastCheckpointCaptureDebugLogGameTime = -1L;
    private int checkpointCaptureTemporalCount;
    private int checkpointCaptureDecorationCount;
    private int checkpointCaptureLivingCount;

    public void beginIncrementalCheckpointEntityCapture(
            MinecraftServer server,
            List<ServerPlayer> connectedPlayers,
            BiPredicate<ResourceKey<Level>, BlockPos> blockedChunkPredicate
    ) {
        // Any earlier run is cleared first, so its areas and seen ids cannot leak into this one. A
        // null or empty player list leaves no pending work.
        cancelPendingCheckpointEntityCapture();

        if (server == null || connectedPlayers == null || connectedPlayers.isEmpty()) {
            return;
        }

        // The time is fixed at the start, so every record from a run carries the same time even
        // though the capture spans several ticks.
        checkpointCaptureGameTime = server.m_129783_().m_46467_();
        checkpointCaptureBlockedChunkPredicate = blockedChunkPredicate;

        for (ServerPlayer player : connectedPlayers) {
            if (player == null
                    || player.m_213877_()
                    || player.m_5833_()
                    || !(player.m_9236_() instanceof ServerLevel level)) {
                continue;
            }

            // The per-dimension area list is what later decides whether an entity found in a
            // scanned chunk is really in range.
            AABB captureArea = player.m_20191_().m_82400_(256.0D);
            checkpointCaptureAreasByDimension
                    .computeIfAbsent(level.m_46472_(), ignored -> new ArrayList<>())
                    .add(captureArea);

            // Chunk range covered by the area; the max edge is nudged inward so an exact boundary stays in the lower chunk.
            int minChunkX = Mth.m_14107_(captureArea.f_82288_) >> 4;
            // Example: a max edge of exactly 32.0 gives floor(31.9999999) = 31, so chunk 1 rather
            // than 2. Without the nudge, an extra column of chunks outside the area would be
            // probed. The arithmetic shift floors negatives too: -301 >> 4 = -19.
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

    public boolean hasPendingCheckpointEntityCapture() {
        return activeCheckpointCaptureChunk != null
                || !pendingCheckpointCaptureChunkKeys.isEmpty()
                || !pendingCheckpointCaptureAreas.isEmpty();
    }

    /**
     * The units are mixed: an area cursor counts as one item however many chunks it has left, and
     * the active chunk also counts as one.
     */
    public int pendingCheckpointEntityCaptureWorkCount() {
        int count = pendingCheckpointCaptureAreas.size();
        count += pendingCheckpointCaptureChunkKeys.size();
        if (activeCheckpointCaptureChunk != null) {
            count++;
        }
        return Math.max(0, count);
    }

    /**
     * This resets all capture progress, counters and the capture time, but keeps every record
     * already stored.
     */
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
     * Returns the number of entity ids looked up this tick. Any non-positive budget, or no pending
     * work, returns 0 and does nothing.
     */
    public int tickIncrementalCheckpointEntityCapture(
            MinecraftServer server,
            int maxChunkProbes,
            int maxLoadedChunkScans,
            int maxEntityCaptures,
            long maxNanos
    ) {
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
            if (activeCheckpointCaptureChunk == null) {
                if (pendingCheckpointCaptureChunkKeys.isEmpty()) {
                    // Keys are generated lazily in batches of 64. A 256-block inflate makes each
                    // player area about 33 by 33 chunks, so expanding every area at once would
                    // queue over a thousand keys per player.
                    fillPendingCheckpointCaptureChunkKeys(64);
                }

                CheckpointCaptureChunkKey chunkKey = pendingCheckpointCaptureChunkKeys.pollFirst();
                if (chunkKey == null) {
                    break;
                }

                // Every key taken counts as a probe, whether or not its chunk turns out to be
                // loaded.
                chunkProbes++;
                ServerLevel level = server.m_129880_(chunkKey.dimension);
                if (level == null) {
                    continue;
                }

                // A chunk that yields null is dropped for this run, not requeued. It stays in the
                // scheduled set, so it is never probed again until the next run begins.
                if (level.m_7726_().m_7131_(chunkKey.chunkX, chunkKey.chunkZ) == null) {
                    if (chunkProbes >= maxChunkProbes) {
                        break;
                    }
                    continue;
                }

                // The key goes back to the front of the queue, so this chunk is the first one
                // taken on the next tick. Its probe has already been counted.
                if (loadedChunkScans >= maxLoadedChunkScans) {
                    pendingCheckpointCaptureChunkKeys.addFirst(chunkKey);
                    break;
                }

                loadedChunkScans++;
                activeCheckpointCaptureChunk = createCheckpointCaptureChunkTask(level, chunkKey);
                // A chunk with no matching entities still uses a loaded-chunk scan, but it is
                // discarded right away.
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

            // The entity is looked up again by id at poll time. An entity removed since the chunk
            // was scanned is therefore skipped.
            Entity entity = level.m_8791_(entityId);
            processedEntities++;
            // An entity whose bounds cross a chunk edge can be listed by both chunk scans. The
            // seen set ensures it is captured only once per run.
            if (entity == null || entity.m_213877_() || !checkpointCaptureSeenEntityIds.add(entityId)) {
                continue;
            }

            captureCheckpointEntityCandidate(level, entity, checkpointCaptureGameTime);
            if (activeCheckpointCaptureChunk.isComplete()) {
                activeCheckpointCaptureChunk = null;
            }

            // The probe budget only stops the loop between chunks. A chunk that has been started
            // keeps going until the entity or time budget runs out.
            if (chunkProbes >= maxChunkProbes && activeCheckpointCaptureChunk == null) {
                break;
            }
        }

        // This runs on every tick, so progress gets logged while work remains and per-run state
        // gets cleared once it is done.
        finishCheckpointCaptureIfComplete(server);
        return processedEntities;
    }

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
            // Taking a cursor's last chunk exhausts it. It is dropped here so the next key comes
            // from the following area.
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

    private CheckpointCaptureChunkTask createCheckpointCaptureChunkTask(
            ServerLevel level,
            CheckpointCaptureChunkKey chunkKey
    ) {
        if (level == null || chunkKey == null) {
            return null;
        }

        // Chunk coordinates become block coordinates: chunk -3 starts at block -48 and ends before
        // -32.
        int minX = chunkKey.chunkX << 4;
        int minZ = chunkKey.chunkZ << 4;
        // The box spans the level's full build height, so the vertical position of an entity does
        // not matter.
        AABB chunkArea = new AABB(
                minX,
                level.m_141937_(),
                minZ,
                minX + 16.0D,
                level.m_151558_(),
                minZ + 16.0D
        );

        // Both filters apply, so entities in edge chunks that lie outside every player's area are
        // left out.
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
     * Players are never captured. Living entities must pass the living safety check, and all other
     * entities must be temporal or decoration.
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

    private boolean isInsideCheckpointCaptureArea(
            ResourceKey<Level> dimension,
            Entity entity
    ) {
        if (dimension == null || entity == null) {
            return false;
        }

        // Only areas from the entity's own dimension are tested.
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
     * The order of these checks matters. An entity that is both temporal and decoration is
     * recorded only as temporal, and a living entity matching either kind is not recorded as
     * living.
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

    private boolean captureCheckpointTemporalEntityRecord(
            ServerLevel level,
            Entity entity,
            long captureGameTime
    ) {
        if (level == null || entity == null || entity.m_213877_() || !isRollbackTemporalEntity(entity)) {
            return false;
        }

        CompoundTag tag = new CompoundTag();
        // If the entity declines to write its data, no record is stored and the capture is not
        // counted.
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
        // A blocked entity gets a failure entry and no new record. Any earlier record for the same
        // UUID is left in place.
        if (blockedChunkPredicate != null && blockedChunkPredicate.test(level.m_46472_(), entityPos)) {
            RollbackSafetyRegistry.rememberEntityRollbackFailure(
                    entity,
                    "checkpoint_living_capture_blocked_suspect_chunk",
                    captureGameTime
            );
            return false;
        }

        CompoundTag tag = livingEntitySnapshotTransaction.captureFullSnapshot(entity);
        // An empty snapshot is treated as a failed capture.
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

        // The queues are already empty at this point. The counters are kept until the next cancel
        // or begin, and the records remain stored.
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

    public void captureCheckpointLivingEntities(
            MinecraftServer server,
            List<ServerPlayer> connectedPlayers,
            BiPredicate<ResourceKey<Level>, BlockPos> blockedChunkPredicate
    ) {
        if (server == null || connectedPlayers == null || connectedPlayers.isEmpty()) {
            return;
        }

        Set<UUID> captured = new HashSet<>();
        // The time is read once, so every record from this call shares it.
        long now = server.m_129783_().m_46467_();

        for (ServerPlayer player : connectedPlayers) {
            if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
                continue;
            }

            AABB area = player.m_20191_().m_82400_(256.0D);

            List<LivingEntity> entities = level.m_6443_(
                    LivingEntity.class,
                    area,
                    candidate -> isSafeCheckpointLivingSnapshotCandidate(candidate, now)
            );

            for (LivingEntity entity : entities) {
                // Ids are marked as seen before the blocked check, so each blocked entity is
                // reported only once per call.
                if (entity == null || entity.m_213877_() || !captured.add(entity.m_20148_())) {
                    continue;
                }

                BlockPos entityPos = entity.m_20183_();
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
     * Equality and hash use the dimension, x and z. The dimension must be non-null, because both
     * methods call into it.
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
            if (this == object) {
                return true;
            }
            if (!(object instanceof CheckpointCaptureChunkKey other)) {
                return false;
            }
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

    /**
     * Holds only the entity ids found when the chunk was scanned, and hands them out in order
     * through the cursor.
     */
    private static final class CheckpointCaptureChunkTask {
        private final ResourceKey<Level> dimension;
        private final List<UUID> entityIds;
        private int cursor;

        private CheckpointCaptureChunkTask(ResourceKey<Level> dimension, List<UUID> entityIds) {
            this.dimension = dimension;
            // A null id list becomes an empty one, so the task counts as complete at once.
            this.entityIds = entityIds == null ? List.of() : entityIds;
            this.cursor = 0;
        }

        private UUID pollNextEntityId() {
            if (isComplete()) {
                return null;
            }
            return entityIds.get(cursor++);
        }

        private boolean isComplete() {
            return cursor >= entityIds.size();
        }
    }
}

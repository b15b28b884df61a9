package com.ixlenor.reloop.timeline;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.EntityReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ItemReturnRestorer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Coordinates the return to a checkpoint. Work is spread across ticks with record and time
 * budgets. Anything whose level or position cannot be reached right now is kept in debt sets and
 * retried later.
 */
public final class TimelineManager {

    private final Map<UUID, CheckpointExplosiveEntityRecord> checkpointExplosiveEntityRecords = new HashMap<>();
    private final Deque<CheckpointExplosiveEntityRecord> pendingCheckpointExplosiveEntityRestores = new ArrayDeque<>();
    private final Set<UUID> deferredCheckpointExplosiveRestoreDebt = new HashSet<>();
    private final Map<UUID, TrackedFallingBlockRecord> trackedFallingBlockRecords = new HashMap<>();
    private final Set<UUID> deferredFallingBlockCleanupDebt = new LinkedHashSet<>();
    private final Map<UUID, CheckpointFallingBlockRecord> checkpointFallingBlockRecords = new HashMap<>();
    private final Deque<CheckpointFallingBlockRecord> pendingCheckpointFallingBlockRestores = new ArrayDeque<>();
    private final Set<UUID> deferredCheckpointFallingBlockRestoreDebt = new HashSet<>();
    private final Set<UUID> restoredCheckpointFallingBlocksThisReturn = new HashSet<>();
    private final Set<UUID> claimedCheckpointFallingEntitiesThisReturn = new HashSet<>();
    private final Set<FireWatchKey> postCheckpointFireBlocks = new HashSet<>();
    private final Set<FireWatchKey> deferredPostCheckpointFireDebt = new HashSet<>();
    private boolean postCheckpointFireCleanupActive;

    private final ItemReturnRestorer itemReturnRestorer = new ItemReturnRestorer();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
            returnCleanupCoordinator,
            itemReturnRestorer::isTossed,
            itemReturnRestorer::isProtectedPlayerItemEntity);
    private final Deque<PendingCheckpointEntityCapture> pendingCheckpointEntityCaptures = new ArrayDeque<>();

    /**
     * Key for one watched fire position in one dimension. Equality uses both the dimension and the
     * position.
     */
    private static final class FireWatchKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private FireWatchKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // A null pos is replaced with BlockPos.f_121853_ so that equals and hashCode never see
            // a null pos. The dimension is used unchecked and must not be null.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            if (!(object instanceof FireWatchKey other)) {
                return false;
            }

            return this.dimension.equals(other.dimension) && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.pos.hashCode();
            return result;
        }
    }

    private void discardPrimedTntNear(ServerLevel level, BlockPos pos, Set<UUID> removed) {
        if (level == null || pos == null || removed == null) {
            return;
        }

        // The search box is centered on the middle of the block, and radius 8 makes it a 16-block
        // cube. For pos (10, 64, -3), x runs from 2.5 to 18.5.
        double cx = pos.m_123341_() + 0.5D;
        double cy = pos.m_123342_() + 0.5D;
        double cz = pos.m_123343_() + 0.5D;
        double radius = 8.0D;

        List<PrimedTnt> tnts = level.m_45976_(
                PrimedTnt.class,
                new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius));

        for (PrimedTnt tnt : tnts) {
            if (tnt == null || tnt.m_213877_()) {
                continue;
            }

            // The caller's removed set keeps each TNT from being discarded twice and reports back
            // which ids were discarded.
            if (removed.add(tnt.m_20148_())) {
                tnt.m_146870_();
            }
        }
    }

    private void rememberPostExplosionDropCleanupZone(ServerLevel level, BlockPos pos, long gameTime) {
        dropReturnCoordinator.rememberPostExplosionDropCleanupZone(level, pos, gameTime);
    }

    private boolean isTimelineItemOldEnoughForCleanup(MinecraftServer server, long eventGameTime, ItemEntity itemEntity) {
        if (server == null || itemEntity == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        // The item's age must cover the time since the event, minus 10 ticks of slack, floored at
        // 0. With now 1000 and event 900, expectedAge is 90, so an item aged 85 is too young.
        long expectedAge = Math.max(0L, now - Math.max(0L, eventGameTime) - 10L);
        int itemAge = readTimelineItemEntityAge(itemEntity);

        // The limit is clamped to Integer.MAX_VALUE so the int age can be compared with a long
        // limit.
        return itemAge >= Math.min(Integer.MAX_VALUE, expectedAge);
    }

    private int readTimelineItemEntityAge(ItemEntity itemEntity) {
        if (itemEntity == null) {
            // A null item reads as the largest possible age.
            return Integer.MAX_VALUE;
        }

        CompoundTag tag = new CompoundTag();

        // If m_20223_ returns false or the tag has no "Age" entry, the age is taken from f_19797_
        // instead. Negative ages are raised to 0.
        if (!itemEntity.m_20223_(tag)) {
            return Math.max(0, itemEntity.f_19797_);
        }

        if (tag.m_128441_("Age")) {
            return Math.max(0, tag.m_128448_("Age"));
        }

        return Math.max(0, itemEntity.f_19797_);
    }

    private void cleanupBlockDropItemsForReturn(MinecraftServer server) {
        dropReturnCoordinator.cleanupForReturn(server);
    }

    private boolean hasPendingBlockDropReturnCleanup() {
        return dropReturnCoordinator.hasCriticalPendingWork();
    }

    private void tickPendingBlockDropCleanupZones(MinecraftServer server) {
        dropReturnCoordinator.tick(server);
    }

    /**
     * Null items count as protected, so cleanup never acts on them.
     */
    private boolean isProtectedPlayerItemEntity(ItemEntity item) {
        if (item == null) {
            return true;
        }

        if (itemReturnRestorer.isProtectedPlayerItemEntity(item)) {
            return true;
        }

        return dropReturnCoordinator.isProtectedPostReturnBlockDrop(item);
    }

    /**
     * Queued entity captures are cancelled and discarded before the cleanup, so none of them run
     * after this return's cleanup.
     */
    private void cleanupTemporalEntitiesForReturn(MinecraftServer server) {
        entityReturnRestorer.cancelPendingCheckpointEntityCapture();
        pendingCheckpointEntityCaptures.clear();
        entityReturnRestorer.cleanupTemporalEntitiesForReturn(server);
    }

    private void cleanupPostCheckpointDecorationEntitiesForReturn(MinecraftServer server) {
        entityReturnRestorer.cleanupPostCheckpointDecorationEntitiesForReturn(server);
    }

    private void cleanupPostCheckpointItemsForReturn(MinecraftServer server) {
        itemReturnRestorer.cleanupPostCheckpointItemsForReturn(server, returnCleanupCoordinator);
    }

    private void cleanupPostCheckpointLivingEntitiesForReturn(MinecraftServer server) {
        entityReturnRestorer.cleanupPostCheckpointLivingEntitiesForReturn(server);
    }

    /**
     * Direct call: up to 8 records within 2.5 ms.
     */
    private void cleanupFallingBlocksForReturn(MinecraftServer server) {
        cleanupFallingBlocksForReturn(server, 8, 2_500_000L);
    }

    /**
     * Per-tick call: the caller's record budget within 1.25 ms.
     */
    private void cleanupFallingBlocksForReturn(MinecraftServer server, int maxRecords) {
        cleanupFallingBlocksForReturn(server, maxRecords, 1_250_000L);
    }

    private void cleanupFallingBlocksForReturn(MinecraftServer server, int maxRecords, long maxNanos) {
        if (server == null || trackedFallingBlockRecords.isEmpty() || !returnCleanupCoordinator.isActive()) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        int budget = Math.max(1, maxRecords);
        int processed = 0;
        long startedAt = System.nanoTime();
        java.util.Iterator<Map.Entry<UUID, TrackedFallingBlockRecord>> iterator = trackedFallingBlockRecords.entrySet().iterator();

        // At least one record is always processed, because the time limit only applies once
        // processed > 0. After that, the loop stops at whichever comes first: the record budget or
        // maxNanos.
        while (iterator.hasNext() && processed < budget && (processed <= 0 || System.nanoTime() - startedAt < maxNanos)) {
            TrackedFallingBlockRecord record = iterator.next().getValue();

            if (record == null) {
                iterator.remove();
                continue;
            }

            // Records the coordinator refuses are dropped outright and count against the budget.
            if (!returnCleanupCoordinator.canCleanupRecord(record.createdGameTime)) {
                iterator.remove();
                processed++;
                continue;
            }

            ServerLevel level = server.m_129880_(record.dimension);

            // The record stays in the map as well as going into the debt set. A later call
            // starting from the front of the map meets it again, and each such record uses up one
            // unit of that call's budget.
            if (level == null || !level.m_46805_(record.lastBlockPos)) {
                deferredFallingBlockCleanupDebt.add(record.entityId);
                processed++;
                continue;
            }

            Entity entity = level.m_8791_(record.entityId);

            if (entity instanceof FallingBlockEntity fallingBlockEntity
                    && returnCleanupCoordinator.canCleanupEntity(fallingBlockEntity, record.createdGameTime)) {
                fallingBlockEntity.m_146870_();
            }

            cleanupLandedFallingBlockForReturn(level, worldData, record);
            cleanupFallingBlockDropsForReturn(level, record);
            // A successful cleanup settles any debt recorded for this entity on an earlier pass.
            deferredFallingBlockCleanupDebt.remove(record.entityId);
            iterator.remove();
            processed++;
        }
    }

    private void tickPendingFallingBlockReturnWork(MinecraftServer server, int maxRecords) {
        if (server == null) {
            return;
        }

        cleanupFallingBlocksForReturn(server, maxRecords);
        // Cleanup runs before the restores in every tick.
        restorePendingCheckpointFallingBlocksForReturn(server, maxRecords);
    }

    private void tickDeferredFallingBlockReturnDebt(MinecraftServer server) {
        if (server == null || deferredFallingBlockCleanupDebt.isEmpty()) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        long startedAt = System.nanoTime();
        int processed = 0;
        List<UUID> retryAtEnd = new java.util.ArrayList<>(4);
        java.util.Iterator<UUID> iterator = deferredFallingBlockCleanupDebt.iterator();

        while (iterator.hasNext()
                && processed < 4
                && (processed <= 0 || System.nanoTime() - startedAt < 1_250_000L)) {
            UUID id = iterator.next();
            iterator.remove();
            processed++;

            TrackedFallingBlockRecord record = trackedFallingBlockRecords.get(id);

            if (record == null) {
                continue;
            }

            // While the coordinator is inactive, or the record is refused, the record is discarded
            // rather than retried.
            if (!returnCleanupCoordinator.isActive() || !returnCleanupCoordinator.canCleanupRecord(record.createdGameTime)) {
                trackedFallingBlockRecords.remove(id);
                continue;
            }

            ServerLevel level = server.m_129880_(record.dimension);

            if (level == null || !level.m_46805_(record.lastBlockPos)) {
                retryAtEnd.add(id);
                continue;
            }

            Entity entity = level.m_8791_(record.entityId);

            if (entity instanceof FallingBlockEntity fallingBlockEntity && !fallingBlockEntity.m_213877_()) {
                fallingBlockEntity.m_146870_();
            }

            cleanupLandedFallingBlockForReturn(level, worldData, record);
            cleanupFallingBlockDropsForReturnDeferred(level, record);
            trackedFallingBlockRecords.remove(id);
        }

        // Records that could not be reached are re-added only after the loop ends. Adding to the
        // LinkedHashSet while iterating would break the iterator. Re-adding also moves them to the
        // back of the insertion order, so other debt gets its turn first.
        deferredFallingBlockCleanupDebt.addAll(retryAtEnd);
    }

    private void restorePendingCheckpointFallingBlocksForReturn(MinecraftServer server, int maxRecords) {
        if (server == null || pendingCheckpointFallingBlockRestores.isEmpty()) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        long now = server.m_129783_().m_46467_();
        int budget = Math.max(1, maxRecords);
        long startedAt = System.nanoTime();
        int processedRecords = 0;
        // Attempts are capped at the queue size seen on entry, so records re-appended during this
        // call are not polled again in the same call. With a budget of 8 and 3 queued records, at
        // most 3 polls happen even if all 3 go back on the queue.
        int attempts = Math.min(budget, pendingCheckpointFallingBlockRestores.size());

        while (attempts-- > 0
                && !pendingCheckpointFallingBlockRestores.isEmpty()
                && (processedRecords <= 0 || System.nanoTime() - startedAt < 1_250_000L)) {
            processedRecords++;

            CheckpointFallingBlockRecord record = pendingCheckpointFallingBlockRestores.pollFirst();

            if (record == null || record.blockState == null || record.blockState.m_60795_()) {
                continue;
            }

            // A record restored earlier in this return is dropped here, along with its debt entry,
            // so it is never restored twice.
            if (restoredCheckpointFallingBlocksThisReturn.contains(record.entityId)) {
                deferredCheckpointFallingBlockRestoreDebt.remove(record.entityId);
                continue;
            }

            // Records are retried on a 20-game-tick schedule. One that is not yet due goes back to
            // the tail, but it has already used one of this call's attempts.
            if (now < record.nextRestoreGameTime) {
                pendingCheckpointFallingBlockRestores.addLast(record);
                continue;
            }

            ServerLevel level = server.m_129880_(record.dimension);
            BlockPos targetPos = BlockPos.m_274561_(record.x, record.y, record.z).m_7949_();

            if (level == null || !level.m_46805_(targetPos)) {
                deferredCheckpointFallingBlockRestoreDebt.add(record.entityId);
                record.nextRestoreGameTime = now + 20L;
                pendingCheckpointFallingBlockRestores.addLast(record);
                continue;
            }

            // The consequences are cleaned up before the restore, so a restore that fails and is
            // retried repeats the cleanup on its next attempt.
            cleanupCheckpointFallingBlockConsequencesForReturn(level, worldData, record);

            boolean restored = restoreOrReuseCheckpointFallingBlock(level, record);

            if (restored) {
                restoredCheckpointFallingBlocksThisReturn.add(record.entityId);
                deferredCheckpointFallingBlockRestoreDebt.remove(record.entityId);
            } else {
                record.restoreAttempts++;
                record.nextRestoreGameTime = now + 20L;
                deferredCheckpointFallingBlockRestoreDebt.add(record.entityId);
                pendingCheckpointFallingBlockRestores.addLast(record);
            }
        }
    }

    private void cleanupPostCheckpointFireForReturn(MinecraftServer server) {
        if (server == null || postCheckpointFireBlocks.isEmpty()) {
            postCheckpointFireCleanupActive = false;
            return;
        }

        // The first batch of up to 32 fire keys runs at once. The rest continues on later ticks
        // while the flag stays set.
        postCheckpointFireCleanupActive = true;
        tickPendingPostCheckpointFireReturnWork(server, 32);
    }

    private void tickPendingPostCheckpointFireReturnWork(MinecraftServer server, int maxRecords) {
        if (server == null) {
            return;
        }

        if (!postCheckpointFireCleanupActive || postCheckpointFireBlocks.isEmpty()) {
            if (postCheckpointFireBlocks.isEmpty()) {
                postCheckpointFireCleanupActive = false;
            }

            return;
        }

        int budget = Math.max(1, maxRecords);
        int processed = 0;
        java.util.Iterator<FireWatchKey> iterator = postCheckpointFireBlocks.iterator();

        while (iterator.hasNext() && processed < budget) {
            FireWatchKey key = iterator.next();

            if (key == null) {
                iterator.remove();
                continue;
            }

            ServerLevel level = server.m_129880_(key.dimension);

            // An unreachable fire key stays in postCheckpointFireBlocks and is also added to the
            // debt set. Either loop may clear it later, and each one removes it from both sets.
            if (level == null || !level.m_46805_(key.pos)) {
                deferredPostCheckpointFireDebt.add(key);
                processed++;
                continue;
            }

            cleanupSinglePostCheckpointFireBlock(level, key);
            deferredPostCheckpointFireDebt.remove(key);
            iterator.remove();
            processed++;
        }

        // The active flag is cleared only once both the watch set and the debt set are empty.
        if (postCheckpointFireBlocks.isEmpty() && deferredPostCheckpointFireDebt.isEmpty()) {
            postCheckpointFireCleanupActive = false;
        }
    }

    private void tickDeferredPostCheckpointFireReturnWork(MinecraftServer server) {
        if (server == null || deferredPostCheckpointFireDebt.isEmpty()) {
            return;
        }

        // The keys are copied first so that removing entries from the debt set inside the loop is
        // allowed. The number of keys looked at is capped at 32, whether or not each one is
        // cleared.
        List<FireWatchKey> keys = new java.util.ArrayList<>(deferredPostCheckpointFireDebt);
        int processed = 0;

        for (FireWatchKey key : keys) {
            if (processed >= 32) {
                break;
            }

            if (key == null) {
                deferredPostCheckpointFireDebt.remove(key);
                processed++;
                continue;
            }

            ServerLevel level = server.m_129880_(key.dimension);

            // Unreachable keys are left in the debt set for a later call.
            if (level == null || !level.m_46805_(key.pos)) {
                processed++;
                continue;
            }

            cleanupSinglePostCheckpointFireBlock(level, key);
            postCheckpointFireBlocks.remove(key);
            deferredPostCheckpointFireDebt.remove(key);
            processed++;
        }

        if (postCheckpointFireBlocks.isEmpty() && deferredPostCheckpointFireDebt.isEmpty()) {
            postCheckpointFireCleanupActive = false;
        }
    }

    private void cleanupSinglePostCheckpointFireBlock(ServerLevel level, FireWatchKey key) {
        if (level == null || key == null || !level.m_46805_(key.pos)) {
            return;
        }

        BlockState current = level.m_8055_(key.pos);

        // The block is cleared only if isActualFireBlock accepts its current state. Anything else
        // at that position is left unchanged.
        if (!isActualFireBlock(current)) {
            return;
        }

        level.m_7731_(key.pos, Blocks.f_50016_.m_49966_(), 50);
        level.m_5518_().m_7174_(key.pos);
        forceSimpleBlockSync(level, key.pos, Blocks.f_50016_.m_49966_());
    }

    private void restoreCheckpointFallingBlocksForReturn(MinecraftServer server) {
        // The Unsafe body runs inside runWithEntityRollbackMutationGuard.
        runWithEntityRollbackMutationGuard(() -> restoreCheckpointFallingBlocksForReturnUnsafe(server));
    }

    private void restoreCheckpointFallingBlocksForReturnUnsafe(MinecraftServer server) {
        if (server == null || checkpointFallingBlockRecords.isEmpty()) {
            return;
        }

        // Per-return state is cleared before requeueing. Otherwise restored ids from the previous
        // return would make every record be skipped.
        pendingCheckpointFallingBlockRestores.clear();
        deferredCheckpointFallingBlockRestoreDebt.clear();
        restoredCheckpointFallingBlocksThisReturn.clear();
        claimedCheckpointFallingEntitiesThisReturn.clear();

        for (CheckpointFallingBlockRecord record : checkpointFallingBlockRecords.values()) {
            if (record == null || record.blockState == null || record.blockState.m_60795_()) {
                continue;
            }

            // Resetting the schedule makes each record due on the first pass of this return.
            record.nextRestoreGameTime = 0L;
            record.restoreAttempts = 0;
            pendingCheckpointFallingBlockRestores.addLast(record);
        }

        // The first batch runs at once. It also runs the tracked falling-block cleanup, which
        // happens before the restores.
        tickPendingFallingBlockReturnWork(server, 8);
    }

    private void restoreCheckpointTemporalEntitiesForReturn(MinecraftServer server) {
        runWithEntityRollbackMutationGuard(() -> entityReturnRestorer.restoreCheckpointTemporalEntitiesForReturn(server));
    }

    private void restoreCheckpointDecorationEntitiesForReturn(MinecraftServer server) {
        runWithEntityRollbackMutationGuard(() -> entityReturnRestorer.restoreCheckpointDecorationEntitiesForReturn(server));
    }

    private void restoreCheckpointExplosiveEntitiesForReturn(MinecraftServer server) {
        // The Unsafe body runs inside runWithEntityRollbackMutationGuard.
        runWithEntityRollbackMutationGuard(() -> restoreCheckpointExplosiveEntitiesForReturnUnsafe(server));
    }

    private void restoreCheckpointExplosiveEntitiesForReturnUnsafe(MinecraftServer server) {
        if (server == null || checkpointExplosiveEntityRecords.isEmpty()) {
            return;
        }

        // Pending work and debt from an earlier return are dropped. Every checkpoint record with a
        // tag is then queued again.
        pendingCheckpointExplosiveEntityRestores.clear();
        deferredCheckpointExplosiveRestoreDebt.clear();

        for (CheckpointExplosiveEntityRecord record : checkpointExplosiveEntityRecords.values()) {
            if (record == null || record.entityTag == null) {
                continue;
            }

            pendingCheckpointExplosiveEntityRestores.addLast(record);
        }

        tickPendingCheckpointExplosiveReturnWork(server, 16);
    }

    private void tickPendingCheckpointExplosiveReturnWork(MinecraftServer server, int maxRecords) {
        if (server == null || pendingCheckpointExplosiveEntityRestores.isEmpty()) {
            return;
        }

        // A snapshot of the checkpoint ids, taken once per call, is passed to each consequence
        // cleanup.
        Set<UUID> checkpointIds = new HashSet<>(checkpointExplosiveEntityRecords.keySet());
        int budget = Math.max(1, maxRecords);
        int processed = 0;

        // A failed restore goes back to the tail and still counts against the budget, so a queue
        // of records that always fail ends each call after budget polls. Null records are dropped
        // without counting.
        while (!pendingCheckpointExplosiveEntityRestores.isEmpty() && processed < budget) {
            CheckpointExplosiveEntityRecord record = pendingCheckpointExplosiveEntityRestores.pollFirst();

            if (record == null || record.entityTag == null) {
                continue;
            }

            if (!restoreSingleCheckpointExplosiveEntity(server, record, checkpointIds)) {
                pendingCheckpointExplosiveEntityRestores.addLast(record);
            }

            processed++;
        }
    }

    private void tickDeferredCheckpointExplosiveReturnDebt(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // Debt is re-queued only when the pending queue is empty, so a record is never queued
        // twice at once. Ids stay in the debt set until restoreSingleCheckpointExplosiveEntity
        // succeeds, so they are re-queued each time the queue drains.
        if (pendingCheckpointExplosiveEntityRestores.isEmpty() && !deferredCheckpointExplosiveRestoreDebt.isEmpty()) {
            Set<UUID> ids = new HashSet<>(deferredCheckpointExplosiveRestoreDebt);

            for (UUID id : ids) {
                CheckpointExplosiveEntityRecord record = checkpointExplosiveEntityRecords.get(id);

                if (record == null || record.entityTag == null) {
                    deferredCheckpointExplosiveRestoreDebt.remove(id);
                    continue;
                }

                pendingCheckpointExplosiveEntityRestores.addLast(record);
            }
        }

        if (!pendingCheckpointExplosiveEntityRestores.isEmpty()) {
            tickPendingCheckpointExplosiveReturnWork(server, 24);
        }
    }

    private boolean restoreSingleCheckpointExplosiveEntity(
            MinecraftServer server,
            CheckpointExplosiveEntityRecord record,
            Set<UUID> checkpointIds) {
        // Missing inputs return true so the caller drops the record instead of requeueing it.
        if (server == null || record == null) {
            return true;
        }

        ServerLevel level = server.m_129880_(record.dimension);
        BlockPos targetPos = BlockPos.m_274561_(record.x, record.y, record.z).m_7949_();

        // Returning false makes the caller put the record back on the queue. The debt entry lets
        // the record be picked up again once the queue has drained.
        if (level == null || !level.m_46805_(targetPos)) {
            deferredCheckpointExplosiveRestoreDebt.add(record.entityId);
            return false;
        }

        cleanupCheckpointExplosiveConsequencesForReturn(level, record, checkpointIds);
        boolean restored = respawnCheckpointExplosiveEntity(level, record);

        if (restored) {
            deferredCheckpointExplosiveRestoreDebt.remove(record.entityId);
        } else {
            deferredCheckpointExplosiveRestoreDebt.add(record.entityId);
        }

        return restored;
    }

    private void restoreCheckpointLivingEntitiesForReturn(MinecraftServer server) {
        runWithEntityRollbackMutationGuard(() -> entityReturnRestorer.restoreCheckpointLivingEntitiesForReturn(
                server,
                this::isProtectedPlayerItemEntity,
                returnCleanupCoordinator));
    }

}

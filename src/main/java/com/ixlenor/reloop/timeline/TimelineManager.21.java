package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.BlockEntityContainerReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ItemReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ReturnItemReconciliationPass;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class TimelineManager {

    /**
     * UUIDs of falling block entities already bound to a record during this return, so two records
     * never take over the same entity.
     */
    private final Set<UUID> claimedCheckpointFallingEntitiesThisReturn = new HashSet<>();
    private final ItemReturnRestorer itemReturnRestorer = new ItemReturnRestorer();
    private final ReturnItemReconciliationPass returnItemReconciliationPass = new ReturnItemReconciliationPass();
    private final BlockEntityContainerReturnRestorer blockEntityContainerReturnRestorer = new BlockEntityContainerReturnRestorer();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();

    private void cleanupCheckpointExplosiveConsequencesForReturn(ServerLevel targetLevel, CheckpointExplosiveEntityRecord record, Set<UUID> checkpointRuntimeEntityIds) {
        if (targetLevel == null || record == null) {
            return;
        }
        Entity current = targetLevel.m_8791_(record.entityId);
        // The tracked TNT is discarded only if the coordinator allows it for the record's
        // checkpoint time.
        if (current instanceof PrimedTnt tnt && returnCleanupCoordinator.canCleanupEntity(tnt, record.checkpointGameTime)) {
            tnt.m_146870_();
        }
        discardPostCheckpointPrimedTntNear(targetLevel, record, checkpointRuntimeEntityIds);
    }

    private void discardPostCheckpointPrimedTntNear(ServerLevel targetLevel, CheckpointExplosiveEntityRecord record, Set<UUID> checkpointRuntimeEntityIds) {
        if (targetLevel == null || record == null) {
            return;
        }
        // The search box reaches 8 blocks each way from the last known position.
        double radius = 8.0D;
        List<PrimedTnt> tntEntities = targetLevel.m_45976_(
                PrimedTnt.class,
                new AABB(
                        record.lastX - radius,
                        record.lastY - radius,
                        record.lastZ - radius,
                        record.lastX + radius,
                        record.lastY + radius,
                        record.lastZ + radius
                )
        );
        for (PrimedTnt tnt : tntEntities) {
            if (tnt == null || tnt.m_213877_()) {
                continue;
            }
            if (!returnCleanupCoordinator.canCleanupEntity(tnt, record.checkpointGameTime)) {
                continue;
            }
            // Only TNT whose age shows it existed by about the checkpoint time is removed.
            if (!isRuntimeEntityOldEnoughForTrackedCleanup(targetLevel.m_7654_(), record.checkpointGameTime, tnt.f_19797_)) {
                continue;
            }
            // TNT listed among the checkpoint's runtime entities is kept.
            if (checkpointRuntimeEntityIds != null && checkpointRuntimeEntityIds.contains(tnt.m_20148_())) {
                continue;
            }
            tnt.m_146870_();
        }
    }

    private boolean respawnCheckpointExplosiveEntity(ServerLevel targetLevel, CheckpointExplosiveEntityRecord record) {
        // A missing level, record or saved tag returns true, while an unloaded spawn chunk returns
        // false.
        if (targetLevel == null || record == null || record.entityTag == null) {
            return true;
        }
        BlockPos spawnPos = BlockPos.m_274561_(record.x, record.y, record.z);
        if (!targetLevel.m_46805_(spawnPos)) {
            return false;
        }
        // The saved tag is copied so that loading the entity cannot change the record.
        CompoundTag tag = record.entityTag.m_6426_();
        // An array holds the result because the lambda can only capture effectively final locals.
        final boolean[] restored = {false};
        EntityType.m_20642_(tag, targetLevel).ifPresent(entity -> {
            if (!(entity instanceof PrimedTnt tnt)) {
                return;
            }
            tnt.m_7678_(record.x, record.y, record.z, record.yRot, record.xRot);
            tnt.m_20334_(record.motionX, record.motionY, record.motionZ);
            tnt.m_20242_(record.noGravity);
            tnt.m_6853_(record.onGround);
            // Negative saved fire and freeze counters are clamped to zero.
            tnt.m_7311_(Math.max(0, record.remainingFireTicks));
            tnt.m_146917_(Math.max(0, record.ticksFrozen));
            // Sets the impulse flag so the restored motion is sent to clients.
            tnt.f_19812_ = true;
            targetLevel.m_7967_(tnt);
            restored[0] = true;

            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.info(
                        "[Re:Loop] Restored checkpoint primed TNT in motion: dim={}, pos={}, motion=({}, {}, {})",
                        targetLevel.m_46472_().m_135782_(),
                        spawnPos,
                        record.motionX,
                        record.motionY,
                        record.motionZ
                );
            }
        });
        return restored[0];
    }

    private void cleanupCheckpointFallingBlockConsequencesForReturn(ServerLevel targetLevel, ReLoopWorldData worldData, CheckpointFallingBlockRecord record) {
        if (targetLevel == null || record == null) {
            return;
        }

        Set<BlockPos> candidates = buildFallingBlockCleanupCandidates(record.spawnBlockPos, record.lastBlockPos, record.lastX, record.lastY, record.lastZ);
        for (BlockPos pos : candidates) {
            if (pos == null || !targetLevel.m_46805_(pos)) {
                continue;
            }
            BlockState current = targetLevel.m_8055_(pos);
            if (!isSameFallingBlockFamily(record.blockState, current)) {
                continue;
            }
            // A position that already has a block impact record is left to that record's own
            // restore.
            BlockImpactRecord existing = worldData == null ? null : worldData.findBlockImpactRecord(targetLevel.m_46472_(), pos);
            if (existing != null) {
                continue;
            }
            // Flag 50 updates clients while suppressing neighbour shape updates and item drops, so
            // clearing the block leaves nothing behind.
            boolean changed = targetLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
            if (changed) {
                // Light is rechecked because the solid block just became air.
                targetLevel.m_5518_().m_7174_(pos);
                forceSimpleBlockSync(targetLevel, pos, Blocks.f_50016_.m_49966_());
            }
        }

        cleanupCheckpointFallingBlockDropsForReturn(targetLevel, record);
    }

    private void cleanupCheckpointFallingBlockDropsForReturn(ServerLevel targetLevel, CheckpointFallingBlockRecord record) {
        if (targetLevel == null || record == null) {
            return;
        }
        if (!returnCleanupCoordinator.isActive()) {
            return;
        }
        if (!returnCleanupCoordinator.canCleanupRecord(record.checkpointGameTime)) {
            return;
        }
        double radius = 4.0D;
        List<ItemEntity> items = targetLevel.m_45976_(
                ItemEntity.class,
                new AABB(
                        record.lastX - radius,
                        record.lastY - radius,
                        record.lastZ - radius,
                        record.lastX + radius,
                        record.lastY + radius,
                        record.lastZ + radius
                )
        );
        String fallingBlockId = blockStateId(record.blockState);
        // The namespace is stripped, so "minecraft:sand" compares as "sand".
        String fallingName = fallingBlockId.contains(":") ? fallingBlockId.substring(fallingBlockId.indexOf(':') + 1) : fallingBlockId;
        for (ItemEntity item : items) {
            if (item == null || item.m_213877_() || item.m_32055_().m_41619_()) {
                continue;
            }
            if (!returnCleanupCoordinator.canCleanupItem(item, record.checkpointGameTime)) {
                continue;
            }
            if (isProtectedPlayerItemEntity(item)) {
                continue;
            }
            if (!isTimelineItemOldEnoughForCleanup(targetLevel.m_7654_(), record.checkpointGameTime, item)) {
                continue;
            }
            String itemId = BuiltInRegistries.f_257033_.m_7981_(item.m_32055_().m_41720_()).toString().toLowerCase(Locale.ROOT);
            String itemName = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
            // Names match if either one contains the other. A "sand" falling block therefore also
            // removes nearby "red_sand" item drops.
            if (fallingName.contains(itemName) || itemName.contains(fallingName)) {
                item.m_146870_();
            }
        }
    }

    private boolean restoreOrReuseCheckpointFallingBlock(ServerLevel targetLevel, CheckpointFallingBlockRecord record) {
        // Nothing is restored for a record with no block state or an air state.
        if (targetLevel == null || record == null || record.blockState == null || record.blockState.m_60795_()) {
            return false;
        }

        // A fixed copy of the position is taken before it is used as a key and spawn point.
        BlockPos spawnPos = BlockPos.m_274561_(record.x, record.y, record.z).m_7949_();
        if (!targetLevel.m_46805_(spawnPos)) {
            return false;
        }

        // An entity that survived from before the return is moved back and reused, so no second
        // copy is spawned.
        FallingBlockEntity existing = findExistingCheckpointFallingBlock(targetLevel, record);
        if (existing != null) {
            claimCheckpointFallingBlockEntity(existing, record);
            existing.m_7678_(record.x, record.y, record.z, existing.m_146908_(), existing.m_146909_());
            existing.m_20334_(record.motionX, record.motionY, record.motionZ);
            record.activeEntityId = existing.m_20148_();
            discardTaggedCheckpointFallingDuplicates(targetLevel, record, existing);
            return true;
        }

        BlockState current = targetLevel.m_8055_(spawnPos);
        // Another non-air block at the spawn point wins. The restore is abandoned and the spot is
        // marked unstable, so the block is never overwritten.
        if (!current.m_60795_() && !isSameFallingBlockFamily(record.blockState, current)) {
            checkpointDirector.markRollbackTechnicalInstability(targetLevel, spawnPos, 24, 55, 160L, "checkpoint_falling_block_spawn_conflict");
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn(
                        "[Re:Loop] Checkpoint falling block protected: dim={}, spawnPos={}, expected={}, current={}",
                        targetLevel.m_46472_().m_135782_(),
                        spawnPos,
                        blockStateId(record.blockState),
                        blockStateId(current)
                );
            }
            return false;
        }

        // Writing the recorded state first means the falling entity spawned from this position
        // carries the exact saved state, not the variant that is there now.
        if (isSameFallingBlockFamily(record.blockState, current)) {
            targetLevel.m_7731_(spawnPos, record.blockState, 50);
        }

        FallingBlockEntity restored = FallingBlockEntity.m_201971_(targetLevel, spawnPos, record.blockState);
        if (restored == null || restored.m_213877_()) {
            return false;
        }
        claimCheckpointFallingBlockEntity(restored, record);
        restored.m_7678_(record.x, record.y, record.z, restored.m_146908_(), restored.m_146909_());
        restored.m_20334_(record.motionX, record.motionY, record.motionZ);
        record.activeEntityId = restored.m_20148_();
        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Restored checkpoint falling block entity: dim={}, pos={}, block={}, stableRecord={}",
                    targetLevel.m_46472_().m_135782_(),
                    spawnPos,
                    blockStateId(record.blockState),
                    record.entityId
            );
        }
        return true;
    }

    private FallingBlockEntity findExistingCheckpointFallingBlock(ServerLevel targetLevel, CheckpointFallingBlockRecord record) {
        if (targetLevel == null || record == null) {
            return null;
        }
        // Until a replacement has been spawned, the active id is the original entity id.
        UUID activeEntityId = record.activeEntityId == null ? record.entityId : record.activeEntityId;
        Entity direct = targetLevel.m_8791_(activeEntityId);
        // The active entity is tried first, then the original id, and only then a tagged search.
        // Each must be live, of the same block family and not yet claimed.
        if (direct instanceof FallingBlockEntity falling && !falling.m_213877_() && isSameFallingBlockFamily(record.blockState, falling.m_31980_()) && !claimedCheckpointFallingEntitiesThisReturn.contains(falling.m_20148_())) {
            return falling;
        }
        if (!record.entityId.equals(activeEntityId)) {
            Entity original = targetLevel.m_8791_(record.entityId);
            if (original instanceof FallingBlockEntity originalFalling && !originalFalling.m_213877_() && isSameFallingBlockFamily(record.blockState, originalFalling.m_31980_()) && !claimedCheckpointFallingEntitiesThisReturn.contains(originalFalling.m_20148_())) {
                return originalFalling;
            }
        }
        double radius = 2.5D;
        // The box covers both the recorded start and the last position, with 2.5 blocks of margin
        // each way.
        AABB taggedSearchArea = new AABB(
                Math.min(record.x, record.lastX) - radius,
                Math.min(record.y, record.lastY) - radius,
                Math.min(record.z, record.lastZ) - radius,
                Math.max(record.x, record.lastX) + radius,
                Math.max(record.y, record.lastY) + radius,
                Math.max(record.z, record.lastZ) + radius
        );
        return findTaggedCheckpointFallingBlock(targetLevel, record, taggedSearchArea);
    }

    private FallingBlockEntity findTaggedCheckpointFallingBlock(ServerLevel targetLevel, CheckpointFallingBlockRecord record, AABB area) {
        java.util.List<FallingBlockEntity> candidates = targetLevel.m_6443_(
                FallingBlockEntity.class,
                area,
                entity -> {
                    if (entity == null || entity.m_213877_()) {
                        return false;
                    }
                    if (claimedCheckpointFallingEntitiesThisReturn.contains(entity.m_20148_())) {
                        return false;
                    }
                    CompoundTag data = entity.getPersistentData();
                    return data.m_128403_("ReLoopCheckpointFallingRecord")
                            && record.entityId.equals(data.m_128342_("ReLoopCheckpointFallingRecord"));
                }
        );
        // Only the first match is used. Other tagged copies are removed later by
        // discardTaggedCheckpointFallingDuplicates.
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    private void claimCheckpointFallingBlockEntity(FallingBlockEntity entity, CheckpointFallingBlockRecord record) {
        if (entity == null || record == null) {
            return;
        }
        // The tag links the entity to the stable record id, so it can still be found after its own
        // UUID changes on respawn.
        entity.getPersistentData().m_128362_("ReLoopCheckpointFallingRecord", record.entityId);
        claimedCheckpointFallingEntitiesThisReturn.add(entity.m_20148_());
        record.activeEntityId = entity.m_20148_();
    }

    /**
     * Every other live entity within 5 blocks of the last position that carries this record's tag
     * is discarded, leaving only keptEntity.
     */
    private void discardTaggedCheckpointFallingDuplicates(ServerLevel targetLevel, CheckpointFallingBlockRecord record, FallingBlockEntity keptEntity) {
        if (targetLevel == null || record == null || keptEntity == null) {
            return;
        }
        double radius = 5.0D;
        AABB area = new AABB(
                record.lastX - radius,
                record.lastY - radius,
                record.lastZ - radius,
                record.lastX + radius,
                record.lastY + radius,
                record.lastZ + radius
        );
        List<FallingBlockEntity> candidates = targetLevel.m_45976_(FallingBlockEntity.class, area);
        for (FallingBlockEntity candidate : candidates) {
            if (candidate == null || candidate == keptEntity || candidate.m_213877_()) {
                continue;
            }
            CompoundTag data = candidate.getPersistentData();
            if (!data.m_128403_("ReLoopCheckpointFallingRecord")) {
                continue;
            }
            if (!record.entityId.equals(data.m_128342_("ReLoopCheckpointFallingRecord"))) {
                continue;
            }
            candidate.m_146870_();
        }
    }

    private void cleanupLandedFallingBlockForReturn(ServerLevel targetLevel, ReLoopWorldData worldData, TrackedFallingBlockRecord record) {
        if (targetLevel == null || record == null || record.blockState == null || record.blockState.m_60795_()) {
            return;
        }

        Set<BlockPos> candidates = buildFallingBlockCleanupCandidates(record.originPos, record.lastBlockPos, record.lastX, record.lastY, record.lastZ);
        for (BlockPos pos : candidates) {
            if (pos == null || !targetLevel.m_46805_(pos)) {
                continue;
            }
            BlockState current = targetLevel.m_8055_(pos);
            if (!isSameFallingBlockFamily(record.blockState, current)) {
                continue;
            }
            BlockImpactRecord existing = worldData == null ? null : worldData.findBlockImpactRecord(targetLevel.m_46472_(), pos);
            // Unlike checkpoint records, the origin is cleared even when it has an impact record.
            if (existing != null && !pos.equals(record.originPos)) {
                continue;
            }
            boolean changed = targetLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
            if (!changed) {
                continue;
            }
            targetLevel.m_5518_().m_7174_(pos);
            forceSimpleBlockSync(targetLevel, pos, Blocks.f_50016_.m_49966_());
            rememberBlockDropCleanupZone(targetLevel, pos);
            checkpointDirector.markRollbackTechnicalInstability(targetLevel, pos, 24, 45, 160L, "rollback_cleanup_landed_falling_block");
        }
    }

    /**
     * Checks the origin and the block below it, the last block and the ones below and above it,
     * and the same three around the exact last coordinates. The linked set drops repeated
     * positions and keeps this order, giving at most 8.
     */
    private Set<BlockPos> buildFallingBlockCleanupCandidates(BlockPos originPos, BlockPos lastBlockPos, double lastX, double lastY, double lastZ) {
        Set<BlockPos> candidates = new LinkedHashSet<>();
        if (originPos != null) {
            candidates.add(originPos.m_7949_());
            candidates.add(originPos.m_7495_().m_7949_());
        }
        if (lastBlockPos != null) {
            candidates.add(lastBlockPos.m_7949_());
            candidates.add(lastBlockPos.m_7495_().m_7949_());
            candidates.add(lastBlockPos.m_7494_().m_7949_());
        }
        BlockPos exactLast = BlockPos.m_274561_(lastX, lastY, lastZ).m_7949_();
        candidates.add(exactLast);
        candidates.add(exactLast.m_7495_().m_7949_());
        candidates.add(exactLast.m_7494_().m_7949_());
        return candidates;
    }

    private void cleanupFallingBlockDropsForReturn(ServerLevel targetLevel, TrackedFallingBlockRecord record) {
        if (targetLevel == null || record == null) {
            return;
        }
        if (!returnCleanupCoordinator.isActive()) {
            return;
        }
        if (!returnCleanupCoordinator.canCleanupRecord(record.createdGameTime)) {
            return;
        }
        cleanupFallingBlockDropsNear(targetLevel, record.blockState, record.lastX, record.lastY, record.lastZ, record.createdGameTime, true);
    }

    /**
     * Passes false, so neither the coordinator's active or record checks nor its per-item check
     * are applied here.
     */
    private void cleanupFallingBlockDropsForReturnDeferred(ServerLevel targetLevel, TrackedFallingBlockRecord record) {
        if (targetLevel == null || record == null) {
            return;
        }
        cleanupFallingBlockDropsNear(targetLevel, record.blockState, record.lastX, record.lastY, record.lastZ, record.createdGameTime, false);
    }

    private void cleanupFallingBlockDropsNear(ServerLevel targetLevel, BlockState fallingState, double x, double y, double z, long createdGameTime, boolean requireActiveReturnCoordinator) {
        if (targetLevel == null || fallingState == null || fallingState.m_60795_()) {
            return;
        }
        double radius = 4.0D;
        List<ItemEntity> items = targetLevel.m_45976_(
                ItemEntity.class,
                new AABB(
                        x - radius,
                        y - radius,
                        z - radius,
                        x + radius,
                        y + radius,
                        z + radius
                )
        );
        String fallingBlockId = blockStateId(fallingState);
        String fallingName = fallingBlockId.contains(":") ? fallingBlockId.substring(fallingBlockId.indexOf(':') + 1) : fallingBlockId;
        for (ItemEntity item : items) {
            if (item == null || item.m_213877_() || item.m_32055_().m_41619_()) {
                continue;
            }
            if (requireActiveReturnCoordinator && !returnCleanupCoordinator.canCleanupItem(item, createdGameTime)) {
                continue;
            }
            if (isProtectedPlayerItemEntity(item)) {
                continue;
            }
            if (!isTimelineItemOldEnoughForCleanup(targetLevel.m_7654_(), createdGameTime, item)) {
                continue;
            }
            String itemId = BuiltInRegistries.f_257033_.m_7981_(item.m_32055_().m_41720_()).toString().toLowerCase(Locale.ROOT);
            String itemName = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
            if (fallingName.contains(itemName) || itemName.contains(fallingName)) {
                item.m_146870_();
            }
        }
    }

    /**
     * Air on either side never matches. Besides the same block, concrete powder matches concrete,
     * and any anvil matches any anvil.
     */
    private boolean isSameFallingBlockFamily(BlockState expected, BlockState current) {
        if (expected == null || current == null || expected.m_60795_() || current.m_60795_()) {
            return false;
        }
        if (expected.m_60734_() == current.m_60734_()) {
            return true;
        }
        String expectedId = blockStateId(expected);
        String currentId = blockStateId(current);
        if (expectedId.contains("concrete_powder") && currentId.contains("concrete")) {
            return true;
        }
        if (expectedId.contains("anvil") && currentId.contains("anvil")) {
            return true;
        }
        return false;
    }

    private boolean isRuntimeEntityOldEnoughForTrackedCleanup(MinecraftServer server, long eventGameTime, int entityAgeTicks) {
        if (server == null) {
            return false;
        }
        // Uses the overworld clock, whatever level the entity is in.
        long now = server.m_129783_().m_46467_();
        // An entity passes only if its tick age shows it existed no later than 10 ticks after the
        // event. For example, with now 1000 and event 900 the needed age is 90, so age 95 passes
        // and age 80 fails. Negative times and ages are clamped to zero, and the needed age is
        // capped at Integer.MAX_VALUE so it fits the int age.
        long expectedAge = Math.max(0L, now - Math.max(0L, eventGameTime) - 10L);
        return Math.max(0, entityAgeTicks) >= Math.min(Integer.MAX_VALUE, expectedAge);
    }

    private void flushBlockStateTrackingBeforeReturn(MinecraftServer server) {
        passiveBlockWatchCoordinator.flushBeforeReturn(server);
    }

    private void restorePickedItemsForReturn(MinecraftServer server) {
        itemReturnRestorer.restorePickedItemsForReturn(server, returnCleanupCoordinator);
    }

    private void restorePickedItemsForReturn(MinecraftServer server, ReLoopWorldData worldData) {
        itemReturnRestorer.restorePickedItemsForReturn(server, returnCleanupCoordinator, returnItemReconciliationPass, worldData);
    }

    private void restoreBlockEntityContainersForReturn(MinecraftServer server) {
        blockEntityContainerReturnRestorer.restoreForReturn(server, returnCleanupCoordinator);
    }

    private void markOfflinePlayersPendingReturnRestore(MinecraftServer server, ReLoopWorldData worldData) {
        if (server == null || worldData == null) {
            return;
        }
        // Online UUIDs are gathered once so each saved player can be checked with a set lookup.
        Set<UUID> onlinePlayers = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player != null) {
                onlinePlayers.add(player.m_20148_());
            }
        }
        long checkpointId = worldData.getCheckpointId();
        for (PlayerLoopData playerData : worldData.players()) {
            // Only players who have a snapshot, are offline and logged out after this checkpoint
            // are marked.
            if (playerData == null || !playerData.hasLastKnownSnapshot()) {
                continue;
            }
            UUID playerId = playerData.getPlayerId();
            if (onlinePlayers.contains(playerId)) {
                continue;
            }
            if (!playerData.loggedOutAfterCheckpoint(checkpointId)) {
                continue;
            }
            playerData.markPendingOfflineReturnRestore(checkpointId);
        }
        // The data is marked dirty even when no player was marked.
        worldData.m_77762_();
    }

}

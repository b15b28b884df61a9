package com.ixlenor.reloop.timeline;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.EntityReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ExperienceOrbReturnRestorer;
import com.ixlenor.reloop.timeline.safety.RollbackSafetyRegistry;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 时间线循环的协调核心，负责连接事件入口与各条回溯链路。
 */
public final class TimelineManager {
    private boolean entityRollbackMutationGuard;

    /**
     * Keyed by player, dimension and position. Entries leave the map only through
     * recordReplaceablePlacementCollateral, by age, by being processed or by having a null key or
     * value.
     */
    private final Map<BlockPlaceKey, PendingBlockPlace> pendingBlockPlaces = new HashMap<>();
    private final Map<UUID, TrackedFallingBlockRecord> trackedFallingBlockRecords = new HashMap<>();
    private final Map<UUID, CheckpointFallingBlockRecord> checkpointFallingBlockRecords = new HashMap<>();
    private final ExperienceOrbReturnRestorer experienceOrbReturnRestorer = new ExperienceOrbReturnRestorer();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
            returnCleanupCoordinator,
            itemReturnRestorer::isTossed,
            itemReturnRestorer::isProtectedPlayerItemEntity
    );
    private final BossFightDirector bossFightDirector = new BossFightDirector();
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();

    private static final class BlockPlaceKey {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private BlockPlaceKey(UUID playerId, ResourceKey<Level> dimension, BlockPos pos) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.pos = pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof BlockPlaceKey other)) {
                return false;
            }
            return this.playerId.equals(other.playerId)
                    && this.dimension.equals(other.dimension)
                    && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            // Combines all three fields that equals compares, so equal keys always hash alike.
            int result = this.playerId.hashCode();
            result = 31 * result + this.dimension.hashCode();
            result = 31 * result + this.pos.hashCode();
            return result;
        }
    }

    private static final class PendingBlockPlace {
        private final BlockState beforeState;
        private final long gameTime;

        private PendingBlockPlace(BlockState beforeState, long gameTime) {
            this.beforeState = beforeState;
            // A negative game time is stored as 0. For example, -5 becomes 0, so the age check
            // later sees it as old as possible.
            this.gameTime = Math.max(0L, gameTime);
        }
    }


    private int valuableLootScoreThresholdForVanilla() {
        return 18;
    }
    private void markDungeonOrStructureClearEvidenceFromBlockBreak(ServerPlayer player, BlockPos pos, BlockState beforeState) {
        if (player == null
                || pos == null
                || beforeState == null
                || beforeState.m_60795_()
                || player.m_20194_() == null
                || !(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46805_(pos)) {
            return;
        }

        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        String id = BuiltInRegistries.f_256975_.m_7981_(beforeState.m_60734_()).toString().toLowerCase(Locale.ROOT);
        int evidenceScore = dungeonOrStructureClearEvidenceScore(id);
        if (evidenceScore <= 0) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        // No evidence is recorded without world data, while it reports restoring, or without an
        // active checkpoint.
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }

        checkpointDirector.markDungeonOrStructureClearEvidence(player, pos, evidenceScore, isStructureClearEvidence(id), id);
        // Every player adds evidence, but only the checkpoint driver can trigger a renewal from
        // it.
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    /**
     * The first matching group wins, so order sets the score. An id with both "chest" (8) and
     * "boss" (10) scores 8, and "spawner" beats everything at 24. Matching is by substring on the
     * full "namespace:path" id, so a namespace containing one of these words also counts.
     */
    private int dungeonOrStructureClearEvidenceScore(String id) {
        if (id == null || id.isEmpty()) {
            return 0;
        }
        if (id.contains("spawner")) {
            return 24;
        }
        if (id.contains("vault") || id.contains("trial") || id.contains("ominous")) {
            return 18;
        }
        if (id.contains("chest") || id.contains("barrel") || id.contains("crate") || id.contains("urn") || id.contains("pot") || id.contains("loot")) {
            return 8;
        }
        if (id.contains("boss") || id.contains("arena") || id.contains("summon") || id.contains("ritual") || id.contains("altar") || id.contains("pedestal") || id.contains("seal") || id.contains("ward") || id.contains("protected")) {
            return 10;
        }
        if (id.contains("dungeon") || id.contains("structure") || id.contains("ruin") || id.contains("fortress") || id.contains("stronghold") || id.contains("tower") || id.contains("catacomb") || id.contains("crypt") || id.contains("temple")) {
            return 6;
        }
        if (id.contains("brick") || id.contains("tile") || id.contains("pillar") || id.contains("column") || id.contains("chiseled") || id.contains("polished") || id.contains("carved") || id.contains("bars") || id.contains("chain") || id.contains("gate") || id.contains("door")) {
            return 3;
        }
        return 0;
    }

    /**
     * This is kept apart from the score. Spawner and chest-family ids score but return false here.
     * "dungeon", "catacomb", "crypt" and "tile" also score but are not structure evidence.
     */
    private boolean isStructureClearEvidence(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        return id.contains("vault")
                || id.contains("trial")
                || id.contains("boss")
                || id.contains("arena")
                || id.contains("summon")
                || id.contains("ritual")
                || id.contains("altar")
                || id.contains("pedestal")
                || id.contains("seal")
                || id.contains("ward")
                || id.contains("protected")
                || id.contains("structure")
                || id.contains("ruin")
                || id.contains("fortress")
                || id.contains("stronghold")
                || id.contains("tower")
                || id.contains("temple")
                || id.contains("brick")
                || id.contains("pillar")
                || id.contains("column")
                || id.contains("chiseled")
                || id.contains("polished")
                || id.contains("carved")
                || id.contains("bars")
                || id.contains("chain")
                || id.contains("gate")
                || id.contains("door");
    }

    private void markSecuredPathEvidenceFromPlacement(ServerPlayer player, BlockPos pos, BlockState afterState) {
        if (player == null
                || pos == null
                || afterState == null
                || afterState.m_60795_()
                || player.m_20194_() == null
                || !(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46805_(pos)) {
            return;
        }

        int evidenceScore = securedPathEvidenceScore(afterState);
        if (evidenceScore <= 0) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }

        // The id passed on is the raw registry string. Only the scoring uses the lowercased form.
        checkpointDirector.markSecuredPathEvidence(
                player,
                pos,
                evidenceScore,
                BuiltInRegistries.f_256975_.m_7981_(afterState.m_60734_()).toString()
        );
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    /**
     * The first matching group wins. "cobblestone_wall" hits "wall" and scores 6 before the stone
     * group's 2, and "redstone_torch" scores 5 as a torch.
     */
    private int securedPathEvidenceScore(BlockState state) {
        if (state == null || state.m_60795_()) {
            return 0;
        }
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        if (id.contains("torch") || id.contains("lantern")) {
            return 5;
        }
        if (id.contains("ladder") || id.contains("scaffold") || id.contains("rope")) {
            return 8;
        }
        if (id.contains("bridge") || id.contains("platform")) {
            return 8;
        }
        if (id.contains("fence") || id.contains("wall") || id.contains("bars") || id.contains("gate")) {
            return 6;
        }
        if (id.contains("cobblestone")
                || id.contains("stone")
                || id.contains("planks")
                || id.contains("slab")
                || id.contains("stairs")
                || id.contains("dirt")
                || id.contains("gravel")
                || id.contains("deepslate")
                || id.contains("netherrack")
                || id.contains("blackstone")) {
            return 2;
        }
        return 0;
    }

    private void markTemporaryCampEvidenceFromPlacement(ServerPlayer player, BlockPos pos, BlockState afterState) {
        if (player == null
                || pos == null
                || afterState == null
                || afterState.m_60795_()
                || player.m_20194_() == null
                || !(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46805_(pos)) {
            return;
        }

        int evidenceScore = temporaryCampEvidenceScore(afterState);
        if (evidenceScore <= 0) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }

        checkpointDirector.markTemporaryCampEvidence(
                player,
                pos,
                evidenceScore,
                BuiltInRegistries.f_256975_.m_7981_(afterState.m_60734_()).toString()
        );
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    /**
     * The first match wins. "soul_campfire" scores 9. "blast_furnace" is already caught by
     * "furnace", and lanterns and torches score 3 before the storage check.
     */
    private int temporaryCampEvidenceScore(BlockState state) {
        if (state == null || state.m_60795_()) {
            return 0;
        }
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        if (id.contains("bed") || id.contains("respawn_anchor")) {
            return 14;
        }
        if (id.contains("campfire")) {
            return 9;
        }
        if (id.contains("lantern") || id.contains("torch")) {
            return 3;
        }
        if (id.contains("chest")
                || id.contains("barrel")
                || id.contains("crate")
                || id.contains("storage")) {
            return 10;
        }
        if (id.contains("crafting_table")
                || id.contains("crafting_station")
                || id.contains("workbench")
                || id.contains("work_table")
                || id.contains("worktable")
                || id.contains("furnace")
                || id.contains("smoker")
                || id.contains("blast_furnace")
                || id.contains("brewing_stand")) {
            return 8;
        }
        return 0;
    }
    /**
     * Precedence: a pending before-state that differs from the placed block wins if it was
     * support- or connectivity-sensitive, or if an explosive was placed. Next comes a differing
     * snapshot, unless that snapshot is air and a differing pending state exists. Example:
     * snapshot air, pending stone, placed dirt gives stone. If neither differs, pending is
     * preferred over snapshot when non-null.
     */
    private BlockState choosePlacementBeforeState(BlockState snapshotBeforeState, BlockState pendingBeforeState, BlockState afterState) {
        // 放置前原状态是支撑/连通敏感方块，或放下的是爆炸性方块时，优先采用挂起记录里的放置前状态。
        if (pendingBeforeState != null
                && afterState != null
                && !pendingBeforeState.equals(afterState)
                && (isSupportSensitiveRollbackState(pendingBeforeState)
                || isConnectivitySensitiveRollbackState(pendingBeforeState)
                || isTransientExplosiveBlock(afterState))) {
            return pendingBeforeState;
        }

        if (snapshotBeforeState != null && afterState != null && !snapshotBeforeState.equals(afterState)) {
            if (snapshotBeforeState.m_60795_() && pendingBeforeState != null && !pendingBeforeState.equals(afterState)) {
                return pendingBeforeState;
            }
            return snapshotBeforeState;
        }
        return pendingBeforeState != null ? pendingBeforeState : snapshotBeforeState;
    }

    /**
     * Scans pending placements of the same player and dimension inside a cube around the placed
     * block. Radius 1 gives 3x3x3 and an explosive's radius 2 gives 5x5x5. Entries of other
     * players or dimensions are skipped before the age check, so they are not purged here.
     */
    private void recordReplaceablePlacementCollateral(ServerPlayer player, BlockPos placedPos, BlockState placedState) {
        if (player == null
                || placedPos == null
                || placedState == null
                || pendingBlockPlaces.isEmpty()
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        // Explosives widen the search so that blocks near a placed charge are also captured.
        int radius = isTransientExplosiveBlock(placedState) ? 2 : 1;
        // Removal goes through the iterator so the map can be pruned while it is walked.
        Iterator<Map.Entry<BlockPlaceKey, PendingBlockPlace>> iterator = pendingBlockPlaces.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPlaceKey, PendingBlockPlace> entry = iterator.next();
            BlockPlaceKey key = entry.getKey();
            PendingBlockPlace pending = entry.getValue();
            if (key == null || pending == null) {
                iterator.remove();
                continue;
            }
            if (!player.m_20148_().equals(key.playerId)
                    || !player.m_9236_().m_46472_().equals(key.dimension)) {
                continue;
            }
            // Entries older than 20 ticks are dropped. Placed at 100, an entry survives at tick
            // 120 and is removed at 121.
            if (now - pending.gameTime > 20L) {
                iterator.remove();
                continue;
            }
            if (Math.abs(key.pos.m_123341_() - placedPos.m_123341_()) > radius
                    || Math.abs(key.pos.m_123342_() - placedPos.m_123342_()) > radius
                    || Math.abs(key.pos.m_123343_() - placedPos.m_123343_()) > radius) {
                continue;
            }

            BlockState before = pending.beforeState;
            if (before == null || before.m_60795_()) {
                continue;
            }
            boolean importantCollateral = isSupportSensitiveRollbackState(before)
                    || isConnectivitySensitiveRollbackState(before)
                    || isTransientExplosiveBlock(placedState);
            // Entries that are unimportant or in unloaded chunks stay in the map until they age
            // out.
            if (!importantCollateral || !level.m_46805_(key.pos)) {
                continue;
            }
            BlockState current = level.m_8055_(key.pos);
            if (!current.equals(before)) {
                addBlockImpactRecord(player, key.pos, before, current);
            }
            // A processed entry is removed even when the block still matches its before-state, so
            // it is never recorded twice.
            iterator.remove();
        }
    }

    /**
     * Order matters. The boss director sees every entity first. Protection only skips non-living
     * entities. The mutation guard then stops everything else. Instability is marked before
     * per-type recording.
     */
    public void onEntityJoinLevel(Entity entity, boolean loadedFromDisk) {
        if (entity == null) {
            return;
        }

        bossFightDirector.onEntityJoined(entity);

        // Non-living entities under boss-fight protection or soft rollback
        // protection stay out of generic return tracking.
        if (bossFightDirector.shouldProtectEntityFromGenericReturnTracking(entity) && !(entity instanceof LivingEntity)) {
            return;
        }
        if (entity.m_9236_() instanceof ServerLevel safetyLevel
                && safetyLevel.m_7654_() != null) {
            long now = safetyLevel.m_7654_().m_129783_().m_46467_();
            if (RollbackSafetyRegistry.isSoftProtectEntity(entity, now)
                    && !(entity instanceof LivingEntity)) {
                return;
            }
        }
        if (entityRollbackMutationGuard) {
            return;
        }

        if (entity instanceof LivingEntity livingEntity) {
            // The guard is always false here because a true guard has already returned above.
            entityReturnRestorer.onLivingEntityJoinLevel(livingEntity, loadedFromDisk, entityRollbackMutationGuard);
            return;
        }

        if (entity.m_9236_() instanceof ServerLevel level) {
            // 新出现的 TNT、下落方块、掉落物与经验球会把所在区域标记为回溯技术不稳定。
            if (entity instanceof PrimedTnt) {
                checkpointDirector.markRollbackTechnicalInstability(level, entity.m_20183_(), 48, 90, 360L, "rollback_unstable_primed_tnt");
            } else if (entity instanceof FallingBlockEntity) {
                checkpointDirector.markRollbackTechnicalInstability(level, entity.m_20183_(), 32, 65, 360L, "rollback_unstable_falling_block");
            } else if (entity instanceof ItemEntity
                    || entity instanceof ExperienceOrb) {
                checkpointDirector.markRollbackTechnicalInstability(level, entity.m_20183_(), 18, 38, 160L, "rollback_unstable_fresh_drop_or_xp");
            }
        }

        if (entity instanceof PrimedTnt primedTnt) {
            recordTransientExplosiveEntityForReturn(primedTnt);
            return;
        }

        if (entity instanceof FallingBlockEntity fallingBlockEntity) {
            if (fallingBlockEntity.m_9236_() instanceof ServerLevel level) {
                rememberEntityMutationStorm(level, fallingBlockEntity.m_20183_(), "falling_block_join");
            }
            recordFallingBlockForReturn(fallingBlockEntity, loadedFromDisk);
            return;
        }

        if (entity instanceof ExperienceOrb experienceOrb) {
            if (experienceOrb.m_9236_() instanceof ServerLevel level) {
                rememberEntityMutationStorm(level, experienceOrb.m_20183_(), "xp_join");
            }
            experienceOrbReturnRestorer.record(experienceOrb, returnCleanupCoordinator);
            return;
        }

        if (entity instanceof ItemEntity itemEntity) {
            if (itemEntity.m_9236_() instanceof ServerLevel level) {
                rememberEntityMutationStorm(level, itemEntity.m_20183_(), "item_join");
            }
            dropReturnCoordinator.recordBlockDropCandidate(itemEntity, loadedFromDisk);
            recordPostCheckpointItemEntityForReturn(itemEntity);
            return;
        }

        if (isRollbackDecorationEntity(entity)) {
            recordDecorationEntityForReturn(entity);
            return;
        }

        if (isRollbackTemporalEntity(entity)) {
            recordTemporalEntityForReturn(entity);
        }
    }

    /**
     * Nothing is tracked unless the return system and impact tracking are enabled, a checkpoint is
     * active and no restore is running. An air falling state is ignored.
     */
    private void recordFallingBlockForReturn(FallingBlockEntity fallingBlockEntity, boolean loadedFromDisk) {
        if (fallingBlockEntity == null || !(fallingBlockEntity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (ReLoopConfig.enableReturnSystem()
                && ReLoopConfig.enableLoopImpactTracking()
                && worldData.hasActiveCheckpoint()
                && !worldData.isRestoring()) {
            BlockState fallingState = fallingBlockEntity.m_31980_();
            if (fallingState == null || fallingState.m_60795_()) {
                return;
            }
            long now = server.m_129783_().m_46467_();
            // The origin is the block position where the entity is first seen.
            BlockPos originPos = fallingBlockEntity.m_20183_().m_7949_();
            // 从磁盘加载的下落方块只接管或更新已有记录，不新建账本条目。
            if (loadedFromDisk) {
                if (adoptLoadedCheckpointFallingBlock(fallingBlockEntity, level, fallingState)) {
                    return;
                }
                TrackedFallingBlockRecord tracked = trackedFallingBlockRecords.get(fallingBlockEntity.m_20148_());
                if (tracked != null) {
                    tracked.updateLastKnownPosition(originPos, fallingBlockEntity.m_20185_(), fallingBlockEntity.m_20186_(), fallingBlockEntity.m_20189_());
                }
                return;
            }

            // 归环清理进行中新生成的下落方块直接移除，只记下清理区与不稳定区。
            if (returnCleanupCoordinator.isActive()) {
                fallingBlockEntity.m_146870_();
                rememberBlockDropCleanupZone(level, originPos);
                checkpointDirector.markRollbackTechnicalInstability(level, originPos, 24, 55, 160L, "return_born_falling_block_waiting_for_stable_support");
                return;
            }

            // 同一区域出现下落方块风暴时，压缩为源位置的方块账本，不再逐个追踪实体。
            if (isEntityMutationStormActive(level, originPos) && shouldCompactFallingBlockStorm(level, originPos)) {
                addWorldBlockImpactRecord(level, originPos, fallingState, Blocks.f_50016_.m_49966_(), null, null);
                rememberBlockDropCleanupZone(level, originPos);
                checkpointDirector.markRollbackTechnicalInstability(level, originPos, 24, 55, 160L, "falling_block_storm_compacted_to_block_ledger");
                return;
            }

            TrackedFallingBlockRecord existing = trackedFallingBlockRecords.get(fallingBlockEntity.m_20148_());
            // A repeat join of the same UUID only refreshes the position and adds no second ledger
            // entry.
            if (existing != null) {
                existing.updateLastKnownPosition(originPos, fallingBlockEntity.m_20185_(), fallingBlockEntity.m_20186_(), fallingBlockEntity.m_20189_());
                return;
            }

            trackedFallingBlockRecords.put(
                    fallingBlockEntity.m_20148_(),
                    new TrackedFallingBlockRecord(
                            level.m_46472_(),
                            fallingBlockEntity.m_20148_(),
                            fallingState,
                            originPos,
                            originPos,
                            fallingBlockEntity.m_20185_(),
                            fallingBlockEntity.m_20186_(),
                            fallingBlockEntity.m_20189_(),
                            now
                    )
            );
            // 记录源位置由下落方块原状态变为空气的账本条目。
            addWorldBlockImpactRecord(level, originPos, fallingState, Blocks.f_50016_.m_49966_(), null, null);
            rememberBlockDropCleanupZone(level, originPos);
        }
    }

    /**
     * The record is looked up by the id stored in the entity's persistent data, falling back to
     * its own UUID. Rewriting that tag with record.entityId keeps later reloads tied to the same
     * record even when the active entity's UUID differs. A false return leaves the caller to
     * refresh any tracked record instead.
     */
    private boolean adoptLoadedCheckpointFallingBlock(FallingBlockEntity fallingBlockEntity, ServerLevel level, BlockState fallingState) {
        if (fallingBlockEntity == null || level == null || fallingState == null || fallingState.m_60795_()) {
            return false;
        }
        UUID stableRecordId = fallingBlockEntity.m_20148_();
        CompoundTag persistentData = fallingBlockEntity.getPersistentData();
        if (persistentData.m_128403_("ReLoopCheckpointFallingRecord")) {
            stableRecordId = persistentData.m_128342_("ReLoopCheckpointFallingRecord");
        }
        CheckpointFallingBlockRecord record = checkpointFallingBlockRecords.get(stableRecordId);
        if (record == null) {
            return false;
        }

        // A loaded entity carrying a different block family is not adopted, even when the stored
        // id matches.
        if (!isSameFallingBlockFamily(record.blockState, fallingState)) {
            return false;
        }

        // This tag is written before the active id changes, so the stable id survives the next
        // save.
        persistentData.m_128362_("ReLoopCheckpointFallingRecord", record.entityId);
        record.activeEntityId = fallingBlockEntity.m_20148_();
        record.updateLastKnownPosition(fallingBlockEntity.m_20183_(), fallingBlockEntity.m_20185_(), fallingBlockEntity.m_20186_(), fallingBlockEntity.m_20189_());
        return true;
    }

    private boolean isRollbackDecorationEntity(Entity entity) {
        return entityReturnRestorer.isRollbackDecorationEntity(entity);
    }

    private void recordDecorationEntityForReturn(Entity entity) {
        entityReturnRestorer.recordDecorationEntityForReturn(entity);
    }

    private boolean isRollbackTemporalEntity(Entity entity) {
        return entityReturnRestorer.isRollbackTemporalEntity(entity);
    }

    public void onLivingEntitySpawnedAfterCheckpoint(LivingEntity entity, String spawnReason) {
        entityReturnRestorer.recordConfirmedLivingEntitySpawnForReturn(entity, entityRollbackMutationGuard, spawnReason);
    }
}

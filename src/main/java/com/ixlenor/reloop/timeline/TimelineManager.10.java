package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.BlockRollbackDebtManager;
import com.ixlenor.reloop.timeline.restore.ContainerReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.ContainerReturnPolicy;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.EntityReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ItemPickupReturnDecision;
import com.ixlenor.reloop.timeline.restore.ItemReturnRestorer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Central hub for the return timeline. It routes entity, item, container and kill events to the
 * restorers and coordinators, and it keeps checkpoint snapshots of primed TNT and falling blocks.
 */
public final class TimelineManager {
    private enum LoopImpactKind {
        BLOCK,
        ITEM,
        ENTITY
    }

    /**
     * Keyed by entity UUID, so recapturing the same TNT overwrites its record instead of adding a
     * duplicate. Nothing in this class clears the map.
     */
    private final Map<UUID, CheckpointExplosiveEntityRecord> checkpointExplosiveEntityRecords = new HashMap<>();
    private final Map<UUID, CheckpointFallingBlockRecord> checkpointFallingBlockRecords = new HashMap<>();
    /**
     * Holds the IDs of primed TNT spawned while a checkpoint was active. Each ID gets a matching
     * origin in transientExplosiveOrigins.
     */
    private final Set<UUID> transientExplosiveEntityIds = new HashSet<>();
    private final Map<UUID, TransientExplosiveOrigin> transientExplosiveOrigins = new HashMap<>();
    private final ItemReturnRestorer itemReturnRestorer = new ItemReturnRestorer();
    private final BlockRollbackDebtManager blockRollbackDebtManager = new BlockRollbackDebtManager();
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();
    /**
     * This must stay below returnCleanupCoordinator and itemReturnRestorer. Field initializers run
     * in order, and this coordinator captures both of them along with the restorer's tossed and
     * protected-item checks.
     */
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
            returnCleanupCoordinator,
            itemReturnRestorer::isTossed,
            itemReturnRestorer::isProtectedPlayerItemEntity
    );
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    /**
     * This must stay below checkpointDirector and returnCleanupCoordinator, because both are
     * passed in during field initialization.
     */
    private final ContainerReturnCoordinator containerReturnCoordinator = new ContainerReturnCoordinator(
            checkpointDirector,
            blockEntityContainerReturnRestorer,
            returnCleanupCoordinator,
            this::captureBlockEntityTag,
            this::areBlockEntityTagsEqual,
            this::addWorldBlockImpactRecord,
            160L
    );
    private final Map<UUID, RecentLootrContainerInteraction> recentLootrContainerInteractions = new HashMap<>();
    private final Set<WorldMutationStormChunkKey> pendingChunkLoadAuditKeys = new HashSet<>();
    /**
     * Passed to the restorer on every level-leave event, so it can tell removals made by a
     * rollback apart from ordinary ones.
     */
    private boolean entityRollbackMutationGuard;

    public void onEntityLeaveLevel(Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            entityReturnRestorer.onLivingEntityRemovedFromLevel(livingEntity, entityRollbackMutationGuard);
        }
    }

    public void onEntityTravelToDimension(Entity entity, ResourceKey<Level> targetDimension) {
        if (entity instanceof LivingEntity livingEntity) {
            entityReturnRestorer.captureLivingEntityBeforeDimensionTravel(livingEntity, targetDimension);
        }
    }

    public void onLivingEntityDamageObserved(LivingEntity entity) {
        if (entity != null && entity.m_9236_() instanceof ServerLevel level) {
            rememberEntityMutationStorm(level, entity.m_20183_(), "living_damage_or_contact");
        }
        // Called even when the entity is null or not in a server level. The restorer has to handle
        // those cases itself.
        entityReturnRestorer.captureLivingEntityBeforeMutation(entity);
    }

    public void onLivingEntityDeathObserved(LivingEntity entity) {
        if (entity != null && entity.m_9236_() instanceof ServerLevel level) {
            MinecraftServer server = level.m_7654_();
            if (server != null) {
                ReLoopWorldData worldData = ReLoopWorldData.get(server);
                // Drop cleanup zones are only remembered while the return system and impact
                // tracking are enabled, a checkpoint is active, and no restore is running.
                if (ReLoopConfig.enableReturnSystem()
                        && ReLoopConfig.enableLoopImpactTracking()
                        && worldData.hasActiveCheckpoint()
                        && !worldData.isRestoring()) {
                    dropReturnCoordinator.rememberBlockDropCleanupZone(level, entity.m_20183_());
                }
            }
        }
        // Runs whether or not the cleanup zone above was recorded.
        entityReturnRestorer.onLivingEntityDeathObserved(entity);
    }

    private void recordTemporalEntityForReturn(Entity entity) {
        entityReturnRestorer.recordTemporalEntityForReturn(entity);
    }

    private void captureCheckpointExplosiveEntities(MinecraftServer server, List<ServerPlayer> connectedPlayers) {
        // With no server or no connected players, nothing is captured and existing records are
        // kept.
        if (server == null || connectedPlayers == null || connectedPlayers.isEmpty()) {
            return;
        }
        // Player search boxes can overlap. This set makes sure a TNT found near several players is
        // only recorded once per pass.
        Set<UUID> captured = new HashSet<>();
        long now = server.m_129783_().m_46467_();
        for (ServerPlayer player : connectedPlayers) {
            if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
                continue;
            }
            AABB area = player.m_20191_().m_82400_(64.0D);
            List<PrimedTnt> tnts = level.m_45976_(PrimedTnt.class, area);
            for (PrimedTnt tnt : tnts) {
                // The null and removed checks short-circuit before the add. A removed TNT is
                // therefore never marked as captured.
                if (tnt == null || tnt.m_213877_() || !captured.add(tnt.m_20148_())) {
                    continue;
                }
                CompoundTag tag = new CompoundTag();
                // If the entity does not write itself into the tag, no record is made for it.
                if (!tnt.m_20223_(tag)) {
                    continue;
                }
                Vec3 motion = tnt.m_20184_();
                checkpointExplosiveEntityRecords.put(
                        tnt.m_20148_(),
                        new CheckpointExplosiveEntityRecord(
                                level.m_46472_(),
                                tnt.m_20148_(),
                                tag,
                                tnt.m_20185_(),
                                tnt.m_20186_(),
                                tnt.m_20189_(),
                                motion.f_82479_,
                                motion.f_82480_,
                                motion.f_82481_,
                                tnt.m_146908_(),
                                tnt.m_146909_(),
                                tnt.m_20068_(),
                                tnt.m_20096_(),
                                tnt.m_20094_(),
                                tnt.m_146888_(),
                                now
                        )
                );
            }
        }
        // This logs the size of the whole map, which includes records from earlier captures, not
        // just this pass.
        if (ReLoopConfig.enableDebugLog() && !checkpointExplosiveEntityRecords.isEmpty()) {
            ReLoop.LOGGER.info("[Re:Loop] Captured checkpoint primed TNT entities: count={}", checkpointExplosiveEntityRecords.size());
        }
    }

    /**
     * Fails closed: a null server, dimension or position counts as blocked.
     */
    private boolean isCheckpointLivingCaptureBlocked(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos) {
        if (server == null || dimension == null || pos == null) {
            return true;
        }
        // An arithmetic shift floors toward negative infinity. For example, x = 17 gives chunk 1
        // and x = -1 gives chunk -1.
        int minecraftChunkX = pos.m_123341_() >> 4;
        int minecraftChunkZ = pos.m_123343_() >> 4;
        if (isSuspectWorldChunk(server, dimension, pos)) {
            return true;
        }
        if (blockRollbackDebtManager.isReLoopTaintedChunkQuarantined(server, dimension, minecraftChunkX, minecraftChunkZ)) {
            return true;
        }
        // A chunk still waiting for its load audit blocks capture, just like a suspect or
        // quarantined chunk.
        return pendingChunkLoadAuditKeys.contains(new WorldMutationStormChunkKey(dimension, minecraftChunkX, minecraftChunkZ));
    }

    private void captureCheckpointFallingBlocks(MinecraftServer server, List<ServerPlayer> connectedPlayers) {
        if (server == null || connectedPlayers == null || connectedPlayers.isEmpty()) {
            return;
        }
        Set<UUID> captured = new HashSet<>();
        long now = server.m_129783_().m_46467_();
        for (ServerPlayer player : connectedPlayers) {
            if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
                continue;
            }
            AABB area = player.m_20191_().m_82400_(64.0D);
            List<FallingBlockEntity> fallingBlocks = level.m_45976_(FallingBlockEntity.class, area);
            for (FallingBlockEntity fallingBlock : fallingBlocks) {
                if (fallingBlock == null || fallingBlock.m_213877_() || !captured.add(fallingBlock.m_20148_())) {
                    continue;
                }
                BlockState state = fallingBlock.m_31980_();
                // Falling blocks without a usable state are skipped, so a restore never respawns
                // an empty block.
                if (state == null || state.m_60795_()) {
                    continue;
                }
                Vec3 motion = fallingBlock.m_20184_();
                checkpointFallingBlockRecords.put(
                        fallingBlock.m_20148_(),
                        new CheckpointFallingBlockRecord(
                                level.m_46472_(),
                                fallingBlock.m_20148_(),
                                state,
                                fallingBlock.m_20183_(),
                                fallingBlock.m_20185_(),
                                fallingBlock.m_20186_(),
                                fallingBlock.m_20189_(),
                                motion.f_82479_,
                                motion.f_82480_,
                                motion.f_82481_,
                                now
                        )
                );
            }
        }
        if (ReLoopConfig.enableDebugLog() && !checkpointFallingBlockRecords.isEmpty()) {
            ReLoop.LOGGER.info("[Re:Loop] Captured checkpoint falling blocks: count={}", checkpointFallingBlockRecords.size());
        }
    }

    /**
     * The order matters. While cleanup is active, an item born during the return is folded into a
     * drop zone and marked as instability. Next, an item inside an entity storm gets the same
     * treatment. Only items that pass both checks are recorded for return.
     */
    private void recordPostCheckpointItemEntityForReturn(ItemEntity itemEntity) {
        if (itemEntity == null) {
            return;
        }
        if (returnCleanupCoordinator.isActive() && itemEntity.m_9236_() instanceof ServerLevel level) {
            rememberBlockDropCleanupZone(level, itemEntity.m_20183_());
            checkpointDirector.markRollbackTechnicalInstability(
                    level,
                    itemEntity.m_20183_(),
                    18,
                    45,
                    160L,
                    "return_born_item_compacted_to_drop_zone"
            );
            return;
        }
        if (itemEntity.m_9236_() instanceof ServerLevel stormLevel
                && isEntityMutationStormActive(stormLevel, itemEntity.m_20183_())) {
            rememberBlockDropCleanupZone(stormLevel, itemEntity.m_20183_());
            checkpointDirector.markRollbackTechnicalInstability(
                    stormLevel,
                    itemEntity.m_20183_(),
                    18,
                    45,
                    160L,
                    "entity_storm_item_compacted_to_drop_zone"
            );
            return;
        }
        itemReturnRestorer.recordPostCheckpointItem(itemEntity, returnCleanupCoordinator);
    }

    private void recordTransientExplosiveEntityForReturn(PrimedTnt primedTnt) {
        if (primedTnt == null || !(primedTnt.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // Transient TNT is tracked under the same conditions as death drop zones. Outside them it
        // is ignored.
        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()) {
            return;
        }
        // The ID is stored before the origin. Both maps are keyed by the same UUID.
        transientExplosiveEntityIds.add(primedTnt.m_20148_());
        long now = server.m_129783_().m_46467_();
        rememberPostExplosionDropCleanupZone(level, primedTnt.m_20183_(), now);
        transientExplosiveOrigins.put(
                primedTnt.m_20148_(),
                new TransientExplosiveOrigin(level.m_46472_(), primedTnt.m_20183_(), now)
        );
    }

    public void onPlayerItemPickup(ServerPlayer player, ItemEntity itemEntity) {
        if (itemEntity == null || itemEntity.m_32055_().m_41619_()) {
            return;
        }
        ItemStack pickedStack = itemEntity.m_32055_().m_41777_();
        // Clamps the count to 1..64, so impact never scales to zero or past one stack. For
        // example, 0 becomes 1 and 128 becomes 64.
        int safeCount = Math.max(1, Math.min(pickedStack.m_41613_(), 64));
        addLoopImpact(player, ReLoopConfig.itemPickupImpactValue() * safeCount, LoopImpactKind.ITEM);
        boolean tossedByPlayer = itemReturnRestorer.isTossed(itemEntity);
        boolean postCheckpointPickup = itemReturnRestorer.isPostCheckpointItem(itemEntity);
        boolean trackedBlockDrop = dropReturnCoordinator.isTrackedBlockDrop(itemEntity);
        boolean insideReturnDropCleanupZone = dropReturnCoordinator.isInsideActiveDropCleanupZone(itemEntity);
        // The decision is built from the flags as they are before any consumption below. Consuming
        // first would change what the tracked-drop and post-checkpoint checks report.
        ItemPickupReturnDecision pickupDecision = ItemPickupReturnDecision.of(
                tossedByPlayer,
                postCheckpointPickup,
                trackedBlockDrop,
                insideReturnDropCleanupZone
        );
        if (trackedBlockDrop) {
            dropReturnCoordinator.consumeTrackedBlockDropPickup(itemEntity);
        }
        if (player != null && player.m_20194_() != null && pickupDecision.shouldEmitLootCheckpointSignal()) {
            // The loot score is count/4 + 4, clamped to 4..16. For example, 1 item gives 4, 20
            // items give 9, and 48 or more give 16.
            int lootScore = Math.max(4, Math.min(16, safeCount / 4 + 4));
            checkpointDirector.markLootSecuredActivity(
                    player,
                    itemEntity.m_20183_(),
                    lootScore,
                    false,
                    pickupDecision.lootSource()
            );
            int valuableScore = adaptiveValuableLootScore(pickedStack);
            if (valuableScore > 0) {
                checkpointDirector.markValuableLootEvidence(
                        player,
                        itemEntity.m_20183_(),
                        valuableScore,
                        false,
                        valuableLootSource(pickedStack)
                );
            }
        }
        // Consumed only after the loot signals have been sent, so those signals still see the item
        // as post-checkpoint.
        if (pickupDecision.postCheckpointPickup()) {
            itemReturnRestorer.consumePostCheckpointPickup(itemEntity);
        }
        if (!pickupDecision.shouldRecordPickedItemForReturnRestore()) {
            return;
        }
        recordPickedItemForReturnRestore(player, itemEntity);
    }

    public void onPlayerItemUse(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_() || player.m_20194_() == null) {
            return;
        }
        int locatorScore = bossLocatorItemScore(stack);
        if (locatorScore <= 0) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        // Locator use only counts toward boss hunts while a checkpoint is active and no restore is
        // running.
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }
        checkpointDirector.markBossHuntLocatorUse(player, bossLocatorSource(stack), locatorScore);
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    public void onPlayerItemToss(ServerPlayer player, ItemEntity itemEntity) {
        if (itemEntity == null) {
            return;
        }
        int safeCount = Math.max(1, Math.min(itemEntity.m_32055_().m_41613_(), 64));
        addLoopImpact(player, ReLoopConfig.itemTossImpactValue() * safeCount, LoopImpactKind.ITEM);
        recordTossedItemForReturnCleanup(player, itemEntity);
    }

    public void onPlayerContainerOpen(ServerPlayer player, AbstractContainerMenu menu) {
        ReLoopWorldData worldData = player != null && player.m_20194_() != null
                ? ReLoopWorldData.get(player.m_20194_())
                : null;
        // The Lootr check comes before the coordinator. Such menus are never handed on for
        // container return tracking.
        if (isLootrNoTouchContainerOpen(player, menu)) {
            suppressLootrContainerTracking(player, "lootr_no_touch_container_open");
            return;
        }
        containerReturnCoordinator.onPlayerContainerOpen(player, menu, worldData);
    }

    public void onPlayerContainerClose(ServerPlayer player, AbstractContainerMenu menu) {
        ReLoopWorldData worldData = player != null && player.m_20194_() != null
                ? ReLoopWorldData.get(player.m_20194_())
                : null;
        if (isLootrNoTouchContainerOpen(player, menu)) {
            suppressLootrContainerTracking(player, "lootr_no_touch_container_close");
            if (player != null) {
                // Clearing the recent interaction on close means the next ordinary container this
                // player opens is tracked normally.
                recentLootrContainerInteractions.remove(player.m_20148_());
            }
            return;
        }
        containerReturnCoordinator.onPlayerContainerClose(player, menu, worldData);
    }

    // A Lootr-managed menu, or a recent unexpired Lootr interaction by this player.
    private boolean isLootrNoTouchContainerOpen(ServerPlayer player, AbstractContainerMenu menu) {
        if (ContainerReturnPolicy.isLootrManagedContainerMenu(menu)) {
            return true;
        }
        if (player == null || player.m_20194_() == null) {
            return false;
        }
        RecentLootrContainerInteraction recent = recentLootrContainerInteractions.get(player.m_20148_());
        if (recent == null) {
            return false;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        // Strictly greater, so the interaction still counts on its exact expiry tick. Expired
        // entries are removed lazily, here.
        if (now > recent.expireGameTime) {
            recentLootrContainerInteractions.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    private void suppressLootrContainerTracking(ServerPlayer player, String reason) {
        if (player == null) {
            return;
        }
        containerReturnCoordinator.suppressPlayerContainerTracking(player);
        RecentLootrContainerInteraction recent = recentLootrContainerInteractions.get(player.m_20148_());
        if (recent != null && player.m_20194_() != null) {
            ServerLevel level = player.m_20194_().m_129880_(recent.dimension);
            if (level != null) {
                checkpointDirector.markRollbackTechnicalInstability(
                        level,
                        recent.pos,
                        12,
                        45,
                        160L,
                        reason == null || reason.isBlank() ? "lootr_no_touch_container" : reason
                );
            }
        }
    }

    public void onPlayerEntityKill(ServerPlayer player, LivingEntity killedEntity) {
        if (killedEntity == null) {
            return;
        }
        boolean bossLike = isBossLikeEntity(killedEntity);
        int impact = bossLike ? ReLoopConfig.bossKillImpactValue() : ReLoopConfig.entityKillImpactValue();
        addLoopImpact(player, impact, LoopImpactKind.ENTITY);
        // Boss kills return early and never also count as raid or event evidence.
        if (bossLike) {
            markBossKillImpact(player);
            checkpointDirector.markBossSolvedCandidate(player);
            if (player != null && player.m_20194_() != null) {
                ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
                if (worldData != null && !worldData.isRestoring() && isCheckpointDriver(player, worldData)) {
                    tryRenewCheckpoint(player, worldData, false, true);
                }
            }
            return;
        }
        markRaidOrEventSurvivalEvidenceFromKill(player, killedEntity);
    }

    private void markRaidOrEventSurvivalEvidenceFromKill(ServerPlayer player, LivingEntity killedEntity) {
        if (player == null
                || killedEntity == null
                || player.m_20194_() == null) {
            return;
        }
        int evidenceScore = raidOrEventKillEvidenceScore(killedEntity);
        if (evidenceScore <= 0) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }
        checkpointDirector.markRaidOrEventSurvivalEvidence(
                player,
                killedEntity.m_20183_(),
                evidenceScore,
                isBaseDefenseEventEvidence(killedEntity, evidenceScore),
                raidOrEventKillSource(killedEntity)
        );
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    // Heuristic score from registry path and display name, clamped to 0..30.
    private int raidOrEventKillEvidenceScore(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String namespace = id == null ? "" : id.m_135827_().toLowerCase(java.util.Locale.ROOT);
        String path = id == null ? "" : id.m_135815_().toLowerCase(java.util.Locale.ROOT);
        String displayName = entity.m_7755_().getString().toLowerCase(java.util.Locale.ROOT);
        int score = 0;
        if (containsAny(path, displayName, "",
                "raid", "raider", "illager", "pillager", "vindicator", "evoker", "ravager")) {
            score += 16;
        }
        if (containsAny(path, displayName, "",
                "invasion", "invader", "horde", "wave", "siege", "ambush", "assault")) {
            score += 14;
        }
        if (containsAny(path, displayName, "",
                "parasite", "infected", "mutant", "abomination", "beast", "elite", "champion")) {
            score += 10;
        }
        if (containsAny(path, displayName, "",
                "zombie", "skeleton", "spider", "creeper", "witch", "slime", "drowned", "husk", "stray")) {
            score += 4;
        }
        if (entity.m_21233_() >= 40.0F) {
            score += 6;
        }
        if (!"minecraft".equals(namespace) && score > 0) {
            score += 4;
        }
        return Math.max(0, Math.min(30, score));
    }

    private boolean isBaseDefenseEventEvidence(LivingEntity entity, int evidenceScore) {
        if (entity == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String path = id == null ? "" : id.m_135815_().toLowerCase(java.util.Locale.ROOT);
        String displayName = entity.m_7755_().getString().toLowerCase(java.util.Locale.ROOT);
        // A score of 16 or more qualifies on its own. Below that, only the siege-style keywords
        // count, so "wave" or "horde" alone do not.
        return evidenceScore >= 16
                || containsAny(path, displayName, "",
                        "raid", "raider", "illager", "pillager", "vindicator", "evoker",
                        "ravager", "invasion", "siege", "assault");
    }

    private String raidOrEventKillSource(LivingEntity entity) {
        if (entity == null) {
            return "event_kill";
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        // The full registry id is appended, for example "event_kill_" followed by namespace:path.
        return id == null ? "event_kill" : "event_kill_" + id;
    }

    private boolean isBossLikeEntity(LivingEntity entity) {
        if (entity instanceof EnderDragon || entity instanceof WitherBoss) {
            return true;
        }
        // The dragon and the wither always count as bosses. Any other entity qualifies only by the
        // configured max-health threshold.
        return entity.m_21233_() >= ReLoopConfig.bossHealthThreshold();
    }

    private static final class TransientExplosiveOrigin {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final long gameTime;

        private TransientExplosiveOrigin(ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
            this.dimension = dimension;
            // A null position is replaced by a fixed fallback, and negative game times are raised
            // to 0.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    private static final class RecentLootrContainerInteraction {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final long expireGameTime;

        private RecentLootrContainerInteraction(ResourceKey<Level> dimension, BlockPos pos, long expireGameTime) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.expireGameTime = Math.max(0L, expireGameTime);
        }
    }
}

package com.ixlenor.reloop.timeline;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.restore.BlockReturnTrackingGate;
import com.ixlenor.reloop.timeline.restore.BlockRollbackDebtManager;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tracks player and world block changes between checkpoints. Block placements are matched against
 * the state remembered just before them, and world mutations are merged per position until the
 * queue is read.
 */
public final class TimelineManager {
    private final Map<BlockPlaceKey, PendingBlockPlace> pendingBlockPlaces = new HashMap<>();
    private final BlockRollbackDebtManager blockRollbackDebtManager = new BlockRollbackDebtManager();
    private final BlockReturnTrackingGate blockReturnTrackingGate = new BlockReturnTrackingGate();
    /**
     * Field initializers run in declaration order, so the coordinator and restorer referenced here
     * must already be assigned when this line runs; the method references are bound to whatever
     * those fields hold at that moment.
     */
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
            returnCleanupCoordinator,
            itemReturnRestorer::isTossed,
            itemReturnRestorer::isProtectedPlayerItemEntity
    );
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    /**
     * Insertion order is kept so queued mutations come out in the order their positions were first
     * touched. An entry that nets out and is removed goes to the end if the position is touched
     * again.
     */
    private final Map<UniversalBlockMutationKey, UniversalBlockMutationRecord> pendingUniversalBlockMutations = new LinkedHashMap<>();

    private enum LoopImpactKind {
        BLOCK,
        ITEM,
        ENTITY
    }

    /**
     * One pending placement per player, dimension and position. equals and hashCode cover the same
     * three fields so HashMap lookups stay consistent.
     */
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
            // A negative game time is clamped to 0.
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    /**
     * The player is left out of the key, so changes from any source at the same position merge. A
     * null position falls back to one shared constant.
     */
    private static final class UniversalBlockMutationKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private UniversalBlockMutationKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof UniversalBlockMutationKey other)) {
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

    /**
     * Uses the same time source as enqueueUniversalBlockMutation, so the two stamps can be
     * compared.
     */
    public void primeUniversalBlockBreakOrigin(ServerLevel level, BlockPos pos) {
        if (!shouldCaptureUniversalBlockMutation(level, pos)) {
            return;
        }
        this.dropReturnCoordinator.rememberRecentBlockBreakOrigin(level, pos, level.m_7654_().m_129783_().m_46467_());
    }

    /**
     * Mutations at one dimension and position merge into one record. The first call fixes the
     * before state, before tag and game time, and later calls only replace the after side. For
     * example, stone to air and then air back to stone leaves no net change, so the entry is
     * dropped. Either tag may be null.
     */
    public void enqueueUniversalBlockMutation(
            ServerLevel level,
            BlockPos pos,
            BlockState beforeState,
            BlockState afterState,
            CompoundTag beforeTag,
            CompoundTag afterTag
    ) {
        if (level == null || pos == null || beforeState == null || afterState == null || level.m_7654_() == null) {
            return;
        }
        UniversalBlockMutationKey key = new UniversalBlockMutationKey(level.m_46472_(), pos);
        UniversalBlockMutationRecord existing = this.pendingUniversalBlockMutations.get(key);
        if (existing == null) {
            existing = new UniversalBlockMutationRecord(
                    level.m_46472_(),
                    pos,
                    beforeState,
                    afterState,
                    beforeTag,
                    afterTag,
                    level.m_7654_().m_129783_().m_46467_()
            );
            this.pendingUniversalBlockMutations.put(key, existing);
        } else {
            existing.updateAfter(afterState, afterTag);
        }
        // A mutation that nets out to no change is dropped from the queue.
        boolean netSameState = existing.beforeState == existing.afterState || existing.beforeState.equals(existing.afterState);
        boolean netSameTag = areBlockEntityTagsEqual(existing.beforeTag, existing.afterTag);
        if (netSameState && netSameTag) {
            this.pendingUniversalBlockMutations.remove(key);
        }
    }

    /**
     * Home use is always marked. The block-based checks only run when the player is in a
     * ServerLevel and the level check on the position passes; the commitment check runs last and
     * repeats its own guards.
     */
    public void onPlayerHomeBlockUse(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) {
            return;
        }
        this.checkpointDirector.markHomeBlockUse(player, pos);
        if (player.m_9236_() instanceof ServerLevel level && level.m_46805_(pos)) {
            BlockState state = level.m_8055_(pos);
            if (isPotentialPreparationBlock(state)) {
                this.checkpointDirector.markHomePreparationBlockUse(player, pos);
            }
            markTemporaryHomeEvidenceFromInteraction(player, pos, state);
        }
        markPotentialCommitmentActionCheckpoint(player, pos);
    }

    /**
     * Evidence only counts while a checkpoint is active and no restore is running, and only the
     * checkpoint driver triggers a renewal.
     */
    private void markTemporaryHomeEvidenceFromInteraction(ServerPlayer player, BlockPos pos, BlockState state) {
        if (player == null || pos == null || state == null || state.m_60795_() || player.m_20194_() == null) {
            return;
        }
        int evidenceScore = temporaryHomeInteractionEvidenceScore(state);
        if (evidenceScore <= 0) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }
        this.checkpointDirector.markTemporaryCampEvidence(
                player,
                pos,
                evidenceScore,
                BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString()
        );
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    /**
     * Tests run top to bottom and the first match wins, so an id containing both "chest" and
     * "furnace" scores 6. Substrings are matched against the full id, namespace included. A score
     * of 0 means no evidence.
     */
    private int temporaryHomeInteractionEvidenceScore(BlockState state) {
        if (state == null || state.m_60795_()) {
            return 0;
        }
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        if (id.contains("chest") || id.contains("barrel") || id.contains("crate") || id.contains("storage")) {
            return 6;
        }
        if (id.contains("crafting_table") || id.contains("crafting_station") || id.contains("workbench")
                || id.contains("work_table") || id.contains("worktable")) {
            return 5;
        }
        if (id.contains("furnace") || id.contains("smoker") || id.contains("blast_furnace") || id.contains("brewing_stand")) {
            return 5;
        }
        if (id.contains("anvil") || id.contains("smithing") || id.contains("grindstone") || id.contains("enchanting_table")
                || id.contains("enchantment_table") || id.contains("enchanter")) {
            return 5;
        }
        if (id.contains("campfire") || id.contains("respawn_anchor") || id.contains("bed")) {
            return 4;
        }
        return 0;
    }

    /**
     * Substring match on the full lowercased id, so modded blocks whose names contain these words
     * count too.
     */
    private boolean isPotentialPreparationBlock(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        return id.contains("crafting_table")
                || id.contains("crafting_station")
                || id.contains("workbench")
                || id.contains("work_table")
                || id.contains("worktable")
                || id.contains("anvil")
                || id.contains("smithing")
                || id.contains("grindstone")
                || id.contains("enchanting_table")
                || id.contains("enchantment_table")
                || id.contains("enchanter")
                || id.contains("brewing_stand")
                || id.contains("furnace")
                || id.contains("smoker")
                || id.contains("blast_furnace")
                || id.contains("stonecutter")
                || id.contains("loom")
                || id.contains("cartography_table")
                || id.contains("fletching_table")
                || id.contains("repair")
                || id.contains("reforge")
                || id.contains("upgrade_station")
                || id.contains("upgrade_table");
    }

    private void markPotentialCommitmentActionCheckpoint(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null || !level.m_46805_(pos)) {
            return;
        }
        BlockState state = level.m_8055_(pos);
        if (!isPotentialCommitmentBlock(state)) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }
        this.checkpointDirector.markCommitmentActionCandidate(
                player,
                BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString()
        );
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    /**
     * Substring match on the full lowercased id, namespace included.
     */
    private boolean isPotentialCommitmentBlock(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        return id.contains("portal")
                || id.contains("gateway")
                || id.contains("waystone")
                || id.contains("teleport")
                || id.contains("ritual")
                || id.contains("altar")
                || id.contains("summon")
                || id.contains("pedestal")
                || id.contains("sacrific")
                || id.contains("offering")
                || id.contains("keyhole")
                || id.contains("lock")
                || id.contains("sealed")
                || id.contains("boss")
                || id.contains("arena")
                || id.contains("dungeon")
                || id.contains("spawner")
                || id.contains("obelisk")
                || id.contains("totem")
                || id.contains("sigil");
    }

    /**
     * The check is skipped while the area is flagged as busy or suspect, or while its chunk is
     * quarantined. Chunk coordinates come from an arithmetic shift, so x = -1 falls in chunk -1
     * and x = 17 in chunk 1. A level that is not a ServerLevel, or a null center, goes straight to
     * the coordinator.
     */
    private void captureWorldBlockStateCheck(LevelAccessor levelAccessor, BlockPos center, int horizontalRadius, int verticalRadius, int delayTicks) {
        if (levelAccessor instanceof ServerLevel level
                && center != null) {
            if (isWorldMutationStormActive(level, center) || isHotChunkMutationActive(level, center) || isSuspectWorldChunk(level, center)
                    || this.blockRollbackDebtManager.isReLoopTaintedChunkQuarantined(level.m_7654_(), level.m_46472_(), center.m_123341_() >> 4, center.m_123343_() >> 4)) {
                return;
            }
        }
        this.passiveBlockWatchCoordinator.captureWorldBlockStateCheck(levelAccessor, center, horizontalRadius, verticalRadius, delayTicks);
    }

    /**
     * A change that leaves the state equal to the original is ignored and adds no impact.
     */
    public void onBlockToolModification(ServerPlayer player, BlockPos pos, BlockState beforeState, BlockState finalState) {
        if (!canTrackBlockStateChanges(player)) {
            return;
        }
        if (pos == null || beforeState == null || finalState == null || beforeState.equals(finalState)) {
            return;
        }
        addLoopImpact(player, ReLoopConfig.blockPlaceImpactValue(), LoopImpactKind.BLOCK);
        addBlockImpactRecord(player, pos, beforeState, finalState);
        captureNearbyBlockStateCheck(player, pos, 1, 2);
    }

    private boolean canTrackBlockStateChanges(ServerPlayer player) {
        return this.blockReturnTrackingGate.canTrackPlayerBlockChange(player);
    }

    /**
     * Both the clicked position and the neighbour on the clicked face are remembered, so whichever
     * cell the block lands in has its prior state on file. Both entries share the same game time.
     */
    public void onPlayerBeforeBlockPlace(ServerPlayer player, BlockPos clickedPos, Direction face, BlockState clickedState) {
        if (!this.blockReturnTrackingGate.canTrackPlayerBlockChange(player)) {
            return;
        }
        if (clickedPos == null || clickedState == null) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        rememberPendingBlockPlace(player, clickedPos, clickedState, now);
        if (face != null) {
            BlockPos targetPos = clickedPos.m_121945_(face);
            BlockState targetState = player.m_9236_().m_8055_(targetPos);
            rememberPendingBlockPlace(player, targetPos, targetState, now);
        }
    }

    /**
     * A second call for the same player, dimension and position overwrites the earlier pending
     * entry.
     */
    private void rememberPendingBlockPlace(ServerPlayer player, BlockPos pos, BlockState beforeState, long gameTime) {
        if (player == null || pos == null || beforeState == null) {
            return;
        }
        this.pendingBlockPlaces.put(
                new BlockPlaceKey(player.m_20148_(), player.m_9236_().m_46472_(), pos),
                new PendingBlockPlace(beforeState, gameTime)
        );
    }

    /**
     * Impact is counted before anything else. The pending entry for this position is consumed
     * here, so it can pair with only one placement.
     */
    public void onPlayerBlockPlace(ServerPlayer player, BlockPos pos, BlockState fallbackBeforeState, BlockState afterState) {
        addLoopImpact(player, ReLoopConfig.blockPlaceImpactValue(), LoopImpactKind.BLOCK);
        BlockState pendingBeforeState = consumePendingBlockPlaceBeforeState(player, pos);
        BlockState beforeState = choosePlacementBeforeState(fallbackBeforeState, pendingBeforeState, afterState);
        addBlockImpactRecord(player, pos, beforeState, afterState);
        recordReplaceablePlacementCollateral(player, pos, afterState);
        markSecuredPathEvidenceFromPlacement(player, pos, afterState);
        markTemporaryCampEvidenceFromPlacement(player, pos, afterState);
    }

    /**
     * Player placements take the player path. Other entities are recorded as world impacts only
     * while the return system, impact tracking and the block ledger are all enabled, a checkpoint
     * is active, and no restore is running.
     */
    public void onEntityBlockPlace(
            Entity entity,
            LevelAccessor levelAccessor,
            BlockPos pos,
            BlockState fallbackBeforeState,
            BlockState afterState
    ) {
        if (entity instanceof ServerPlayer player) {
            onPlayerBlockPlace(player, pos, fallbackBeforeState, afterState);
            return;
        }
        if (!(levelAccessor instanceof ServerLevel level)
                || entity == null
                || pos == null
                || fallbackBeforeState == null
                || afterState == null) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !ReLoopConfig.enableBlockImpactLedger()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()) {
            return;
        }
        addWorldBlockImpactRecord(level, pos, fallbackBeforeState, afterState, null, null, false, true);
        captureWorldBlockStateCheck(level, pos, 1, 2, 2);
        // Only living entities also mark rollback instability; other entities just record the
        // change.
        if (entity instanceof LivingEntity) {
            this.checkpointDirector.markRollbackTechnicalInstability(
                    level,
                    pos,
                    24,
                    50,
                    160L,
                    "rollback_unstable_entity_block_place"
            );
        }
    }

    /**
     * Each keyword group adds its points at most once, however many of its words match. For
     * example, a modded item whose path holds "ancient" and "relic", with epic rarity and
     * enchanted, scores 30 + 22 + 14 + 8 + 6 = 80, which is capped to 40. A vanilla item below the
     * threshold scores 0 whatever it matched.
     */
    private int adaptiveValuableLootScore(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String namespace = id == null ? "" : id.m_135827_().toLowerCase(Locale.ROOT);
        String path = id == null ? "" : id.m_135815_().toLowerCase(Locale.ROOT);
        String displayName = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        String tagText = stack.m_41782_() && stack.m_41783_() != null ? stack.m_41783_().toString().toLowerCase(Locale.ROOT) : "";
        String rarityName = stack.m_41791_().name().toLowerCase(Locale.ROOT);
        boolean modded = !"minecraft".equals(namespace);
        int score = 0;
        if (containsAny(path, displayName, tagText, "legendary", "mythic", "mythical", "godly", "divine", "ancient", "celestial")) {
            score += 30;
        }
        if (containsAny(path, displayName, tagText, "epic", "unique", "artifact", "relic", "reliquary", "boss", "trophy")) {
            score += 22;
        }
        if (containsAny(path, displayName, tagText, "rare", "ultra", "heroic", "exotic", "sacred", "forbidden")) {
            score += 14;
        }
        if (containsAny(path, displayName, tagText, "quest", "key", "sigil", "core", "soul", "heart", "fragment", "shard")) {
            score += 10;
        }
        if ("epic".equals(rarityName)) {
            score += 14;
        } else if ("rare".equals(rarityName)) {
            score += 8;
        } else if ("uncommon".equals(rarityName)) {
            score += 4;
        }
        if (stack.m_41793_()) {
            score += modded ? 8 : 4;
        }
        // The modded bonus only applies when something else already scored, so an unremarkable
        // modded item stays at 0.
        if (modded && score > 0) {
            score += 6;
        }
        if (!modded && (path.contains("netherite") || path.contains("diamond"))) {
            score += 4;
        }
        if (!modded && score < valuableLootScoreThresholdForVanilla()) {
            return 0;
        }
        return Math.max(0, Math.min(40, score));
    }

    /**
     * Scores run from 0 to 36. A plain minecraft:compass only matches the locator group for 12,
     * which is under 16, so it returns 0. A modded "boss_compass" scores 16 + 12 + 6 = 34.
     */
    private int bossLocatorItemScore(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String namespace = id == null ? "" : id.m_135827_().toLowerCase(Locale.ROOT);
        String path = id == null ? "" : id.m_135815_().toLowerCase(Locale.ROOT);
        String displayName = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        String tagText = stack.m_41782_() && stack.m_41783_() != null ? stack.m_41783_().toString().toLowerCase(Locale.ROOT) : "";
        int score = 0;
        if (path.equals("ender_eye") || path.contains("eye_of_ender") || displayName.contains("eye of ender")) {
            score += 18;
        }
        if (containsAny(path, displayName, tagText, "boss", "beast", "whale", "leviathan", "dragon", "wither", "warden", "champion")) {
            score += 16;
        }
        if (containsAny(path, displayName, tagText, "locator", "locater", "compass", "wayfinder", "tracker", "tracking", "finder", "seeker")) {
            score += 12;
        }
        if (containsAny(path, displayName, tagText, "map", "explorer", "stronghold", "fortress", "temple", "dungeon", "structure")) {
            score += 8;
        }
        if (!"minecraft".equals(namespace) && score > 0) {
            score += 6;
        }
        if (path.equals("compass") && score < 16) {
            return 0;
        }
        return Math.max(0, Math.min(36, score));
    }

    /**
     * Each item id gets its own source label; empty stacks and unregistered items share the plain
     * label.
     */
    private String valuableLootSource(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "valuable_loot";
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id == null ? "valuable_loot" : "valuable_loot_" + id.toString();
    }

    /**
     * Only the item keyword group also searches the item's tag text; the other groups look at ids
     * and the display name only. Matching every group gives 12 + 10 + 6 + 8 + 6 = 42, which is
     * capped to 36.
     */
    private int structureUnlockEvidenceScore(BlockState state, ItemStack stack) {
        String blockId = "";
        String itemId = "";
        String itemName = "";
        String itemTag = "";
        if (state != null && !state.m_60795_()) {
            ResourceLocation blockKey = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            blockId = blockKey == null ? "" : blockKey.toString().toLowerCase(Locale.ROOT);
        }
        if (stack != null && !stack.m_41619_()) {
            ResourceLocation itemKey = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            itemId = itemKey == null ? "" : itemKey.toString().toLowerCase(Locale.ROOT);
            itemName = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
            itemTag = stack.m_41782_() && stack.m_41783_() != null ? stack.m_41783_().toString().toLowerCase(Locale.ROOT) : "";
        }
        int score = 0;
        if (containsAny(blockId, itemId, itemName, "keyhole", "lock", "locked", "seal", "sealed", "ward", "gate", "door", "bars", "grate", "hatch", "entrance", "entry")) {
            score += 12;
        }
        if (containsAny(blockId, itemId, itemName, "altar", "pedestal", "ritual", "summon", "offering", "sacrifice", "keystone", "sigil")) {
            score += 10;
        }
        if (containsAny(blockId, itemId, itemName, "button", "lever", "pressure_plate", "switch", "mechanism", "trigger")) {
            score += 6;
        }
        if (containsAny(itemId, itemName, itemTag, "key", "sigil", "seal", "keystone", "rune", "token", "emblem", "eye", "map", "compass", "locator")) {
            score += 8;
        }
        if (containsAny(blockId, itemId, itemName, "dungeon", "structure", "ruin", "fortress", "stronghold", "temple", "tower", "crypt", "catacomb")) {
            score += 6;
        }
        return Math.max(0, Math.min(36, score));
    }

    /**
     * A block id takes precedence over the item, and ids keep their original case here, unlike in
     * the scoring methods.
     */
    private String structureUnlockSource(BlockState state, ItemStack stack) {
        String blockId = "";
        if (state != null && !state.m_60795_()) {
            ResourceLocation blockKey = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            blockId = blockKey == null ? "" : blockKey.toString();
        }
        if (blockId != null && !blockId.isEmpty()) {
            return "structure_unlock_" + blockId;
        }
        if (stack == null || stack.m_41619_()) {
            return "structure_unlock";
        }
        ResourceLocation itemKey = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return itemKey == null ? "structure_unlock_item" : "structure_unlock_" + itemKey;
    }

    private String bossLocatorSource(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "boss_locator";
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id == null ? "boss_locator" : "boss_locator_" + id.toString();
    }

    /**
     * Null inputs count as empty text. Empty needles are skipped because contains("") is true for
     * every string and would make any call match.
     */
    private boolean containsAny(String first, String second, String third, String... needles) {
        if (needles == null || needles.length == 0) {
            return false;
        }
        String firstText = first == null ? "" : first;
        String secondText = second == null ? "" : second;
        String thirdText = third == null ? "" : third;
        for (String needle : needles) {
            if (needle == null || needle.isEmpty()) {
                continue;
            }
            if (firstText.contains(needle) || secondText.contains(needle) || thirdText.contains(needle)) {
                return true;
            }
        }
        return false;
    }

}

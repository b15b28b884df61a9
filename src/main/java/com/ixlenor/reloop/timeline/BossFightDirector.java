/*
 * Keeps a time-limited record of boss arenas so that a player's return can put an arena back to
 * how it looked before the fight. A block or entity interaction that matches boss-like ids opens
 * or refreshes an arena around that spot. Opening an arena captures selected blocks in a 19-wide
 * box, protected entities in a larger box, and the activating entity. While an arena is active,
 * joining entities are classified through RollbackSafetyRegistry and either entered as protected
 * pre-fight records or remembered as fight runtime entities. restoreForReturn replays blocks,
 * restores or stabilizes protected entities, discards tracked runtime entities and wakes nearby
 * blocks, while tick drops arenas past the stale age. All state lives in activeArenas, keyed by
 * arena id, and the class takes no locks of its own.
 */
package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.timeline.safety.RollbackSafetyRegistry;
import com.ixlenor.reloop.timeline.safety.RollbackSafetyRegistry.EntityRollbackPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class BossFightDirector {
    /**
     * Half-sizes of the block capture box around the arena centre: plus or minus 9 horizontally
     * and 5 vertically gives 19 x 11 x 19 = 3971 positions, of which at most MAX_BLOCKS_PER_ARENA
     * are kept.
     */
    private static final int PRE_BOSS_CAPTURE_RADIUS = 9;
    private static final int PRE_BOSS_CAPTURE_VERTICAL_RADIUS = 5;
    /**
     * Horizontal radius and vertical half-height of the arena cylinder used by isInside, and of
     * the box searched when discarding fight entities.
     */
    private static final int BOSS_ARENA_RADIUS = 42;
    private static final int BOSS_ARENA_VERTICAL_RADIUS = 24;
    private static final int MAX_BLOCKS_PER_ARENA = 2200;
    /**
     * Half-sizes of the box scanned for pre-fight entities (80 x 48 x 80 blocks). Its corners
     * reach past the 42-block arena cylinder, so some captured entities lie outside isInside.
     */
    private static final int PRE_BOSS_ENTITY_CAPTURE_RADIUS = 40;
    private static final int PRE_BOSS_ENTITY_CAPTURE_VERTICAL_RADIUS = 24;
    /**
     * Cap on pre-fight entity records per arena, counted including records already present when a
     * rescan begins.
     */
    private static final int MAX_PREFIGHT_ENTITIES_PER_ARENA = 192;
    /**
     * Arena count at which recordArena evicts the oldest arena before adding a new one.
     */
    private static final int MAX_ACTIVE_ARENAS = 8;
    /**
     * An arena accepts events and restores for 24000 ticks after creation, but tick only deletes
     * it after 54000, so between the two it is kept yet ignored. For example, an arena made at
     * time 1000 stops being active after 25000 and is removed once the time passes 55000.
     */
    private static final long BOSS_ARENA_ACTIVE_TICKS = 24000L;
    private static final long BOSS_ARENA_STALE_TICKS = 54000L;
    /**
     * A death no more than 400 ticks after the arena was created, or a third death, marks the
     * arena for hard reset.
     */
    private static final long BOSS_TOO_FAST_DEATH_TICKS = 400L;
    private static final int BOSS_SOFT_RETRY_DEATHS = 2;

    /**
     * Every arena known to this director by arena id, including arenas past their active window
     * that tick has not yet removed; those still count toward MAX_ACTIVE_ARENAS.
     */
    private final Map<UUID, BossArenaRecord> activeArenas = new HashMap<>();

    /**
     * Checks the block's registry id first and falls back to the block entity's lowercased class
     * name only when the id does not match. A player outside a server level always gets false.
     */
    public boolean isPotentialBossBlockActivation(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        BlockState state = level.m_8055_(pos);
        String id = blockId(state);
        // For example, a block whose id contains ritual counts without looking at its block
        // entity.
        if (isBossActivatorId(id)) {
            return true;
        }

        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity != null) {
            String beName = blockEntity.getClass().getName().toLowerCase(Locale.ROOT);
            return isBossActivatorId(beName);
        }

        return false;
    }

    /**
     * Rejects entities in a different level from the player, then accepts either a
     * registry-classified boss main entity or a type id containing an activator keyword.
     */
    public boolean isPotentialBossEntityActivation(ServerPlayer player, Entity entity) {
        if (player == null || entity == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (entity.m_9236_() != level) {
            return false;
        }
        return isBossLikeEntity(entity) || isBossActivatorId(entityTypeId(entity));
    }

    /**
     * Re-checks the activation rule itself, so callers need not test first. A match opens a new
     * arena or refreshes the nearest active one.
     */
    public void markPotentialBossBlockActivation(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!isPotentialBossBlockActivation(player, pos)) {
            return;
        }
        recordArena(player, level, pos, "block_activation");
    }

    public void markPotentialBossEntityActivation(ServerPlayer player, Entity entity) {
        if (player == null || entity == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!isPotentialBossEntityActivation(player, entity)) {
            return;
        }
        // The arena is centred on the entity's block position rather than on the player.
        BossArenaRecord arena = recordArena(player, level, entity.m_20183_(), "entity_activation");
        // Only the first activating entity per arena is remembered, so later activations of the
        // same arena leave the stored record unchanged. The second call also enters the entity
        // among the protected pre-fight records.
        if (arena != null && arena.activationEntityRecord == null) {
            arena.activationEntityRecord = captureArenaEntity(entity, ArenaEntityRestoreMode.SOFT_PROTECT);
            softProtectArenaEntity(arena, entity, ArenaEntityRestoreMode.SOFT_PROTECT);
        }
    }

    /**
     * Called for entities entering a level. Players are skipped, and the entity is checked against
     * every active arena containing its block position, so overlapping arenas can each record it.
     */
    public void onEntityJoined(Entity entity) {
        if (entity == null || entity.m_9236_().m_5776_() || !(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // With no server the time falls back to 0, and since createdGameTime is never negative,
        // every arena then passes isActive.
        long now = level.m_7654_() == null ? 0L : level.m_7654_().m_129783_().m_46467_();
        for (BossArenaRecord arena : activeArenas.values()) {
            if (arena == null || !arena.isActive(now) || !arena.isInside(level.m_46472_(), entity.m_20183_())) {
                continue;
            }

            if (entity instanceof ServerPlayer) {
                continue;
            }

            // Entities already matched to a pre-fight record, by UUID or by type and nearby
            // position, are left as they are.
            if (isProtectedPreFightArenaEntity(arena, entity)) {
                continue;
            }

            // Soft and hard policies add the entity to the protected pre-fight records. Only
            // RUNTIME_CLEANUP reaches the tracking below; every other policy is ignored.
            EntityRollbackPolicy policy = RollbackSafetyRegistry.classifyEntityForBossArena(entity, now);
            if (policy == EntityRollbackPolicy.SOFT_PROTECT) {
                softProtectArenaEntity(arena, entity, ArenaEntityRestoreMode.SOFT_PROTECT);
                continue;
            }
            if (policy == EntityRollbackPolicy.HARD_SNAPSHOT) {
                softProtectArenaEntity(arena, entity, ArenaEntityRestoreMode.HARD_SNAPSHOT);
                continue;
            }
            if (policy == EntityRollbackPolicy.DO_NOT_TOUCH) {
                continue;
            }
            if (policy != EntityRollbackPolicy.RUNTIME_CLEANUP) {
                continue;
            }

            // These sets decide what discardBossFightEntities removes on return. Seeing a boss
            // main entity also stamps lastBossSeenGameTime.
            arena.postStartEntityIds.add(entity.m_20148_());
            if (entity instanceof LivingEntity livingEntity) {
                arena.postStartLivingEntityIds.add(livingEntity.m_20148_());
                if (isBossLikeEntity(livingEntity)) {
                    arena.bossEntityIds.add(livingEntity.m_20148_());
                    arena.lastBossSeenGameTime = now;
                }
            }
        }
    }

    /**
     * Returns true when a non-player entity inside an active arena is protected by this
     * BossFightDirector and should be kept out of generic return tracking.
     */
    public boolean shouldProtectEntityFromGenericReturnTracking(Entity entity) {
        // Entities whose level reports m_5776_, entities outside a server level, and players are
        // never protected here.
        if (entity == null || entity.m_9236_().m_5776_() || !(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        if (entity instanceof ServerPlayer) {
            return false;
        }

        long now = level.m_7654_() == null ? 0L : level.m_7654_().m_129783_().m_46467_();
        // The first active arena containing the entity whose policy is one of the four handled
        // below decides the answer. Any other policy moves on to the next arena, and no match
        // gives false.
        for (BossArenaRecord arena : activeArenas.values()) {
            if (arena == null || !arena.isActive(now) || !arena.isInside(level.m_46472_(), entity.m_20183_())) {
                continue;
            }

            EntityRollbackPolicy policy = RollbackSafetyRegistry.classifyEntityForBossArena(entity, now);
            if (policy == EntityRollbackPolicy.RUNTIME_CLEANUP || policy == EntityRollbackPolicy.GENERIC_ROLLBACK) {
                return false;
            }
            // Asking also registers soft and hard entities as pre-fight records, so this query
            // changes arena state.
            if (policy == EntityRollbackPolicy.SOFT_PROTECT) {
                softProtectArenaEntity(arena, entity, ArenaEntityRestoreMode.SOFT_PROTECT);
                return true;
            }
            if (policy == EntityRollbackPolicy.HARD_SNAPSHOT) {
                softProtectArenaEntity(arena, entity, ArenaEntityRestoreMode.HARD_SNAPSHOT);
                return true;
            }
            if (policy == EntityRollbackPolicy.DO_NOT_TOUCH) {
                return true;
            }
        }
        return false;
    }

    private void softProtectArenaEntity(BossArenaRecord arena, Entity entity) {
        softProtectArenaEntity(arena, entity, ArenaEntityRestoreMode.SOFT_PROTECT);
    }

    /**
     * An entity already recorded keeps its original record and mode, even when a different mode is
     * asked for now; only its id is re-added to the id sets.
     */
    private void softProtectArenaEntity(BossArenaRecord arena, Entity entity, ArenaEntityRestoreMode mode) {
        if (arena == null || entity == null || entity instanceof ServerPlayer) {
            return;
        }

        if (arena.preFightEntityRecords.containsKey(entity.m_20148_())) {
            arena.preFightEntityIds.add(entity.m_20148_());
            arena.lateProtectedEntityIds.add(entity.m_20148_());
            return;
        }

        // A null mode is treated as SOFT_PROTECT, and a failed capture leaves the arena untouched.
        ArenaEntityRecord record = captureArenaEntity(entity, mode == null ? ArenaEntityRestoreMode.SOFT_PROTECT : mode);
        if (record == null) {
            return;
        }

        arena.preFightEntityRecords.put(entity.m_20148_(), record);
        arena.preFightEntityIds.add(entity.m_20148_());
        // Only soft records enter lateProtectedEntityIds here, while an entity that was already
        // known is added there whatever its stored mode.
        if (record.restoreMode == ArenaEntityRestoreMode.SOFT_PROTECT) {
            arena.lateProtectedEntityIds.add(entity.m_20148_());
        }
    }

    public void onLivingEntityJoined(LivingEntity entity) {
        onEntityJoined(entity);
    }

    /**
     * Counts a death against the nearest active arena containing the player's block position;
     * deaths elsewhere change nothing.
     */
    public void onPlayerDeathReturnAttempt(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        long now = player.m_20194_().m_129783_().m_46467_();
        BossArenaRecord arena = findArenaNear(level.m_46472_(), player.m_20183_(), now);
        if (arena == null) {
            return;
        }

        arena.deathCount++;
        arena.lastDeathGameTime = now;
    }

    /**
     * Example: an arena created at 10000 with a death at 10300 gives 300 <= 400, so it is a hard
     * reset. With deaths at 12000, 13000 and 14000, the third death reaches the threshold of 3
     * instead. The lastDeathGameTime > 0 test skips arenas with no death, which hold -1.
     */
    private boolean shouldHardResetToPreBoss(BossArenaRecord arena, long gameTime) {
        if (arena == null) {
            return false;
        }
        if (arena.deathCount >= BOSS_SOFT_RETRY_DEATHS + 1) {
            return true;
        }
        if (arena.lastDeathGameTime > 0L && arena.lastDeathGameTime - arena.createdGameTime <= BOSS_TOO_FAST_DEATH_TICKS) {
            return true;
        }
        return arena.corrupted;
    }

    /**
     * Restores every active arena whose dimension the server returns a level for. The loop runs
     * over a snapshot of the values, and removals are deferred to the end.
     */
    public void restoreForReturn(MinecraftServer server) {
        if (server == null || activeArenas.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        List<UUID> completedHardResets = new ArrayList<>();
        for (BossArenaRecord arena : new ArrayList<>(activeArenas.values())) {
            if (arena == null || !arena.isActive(now)) {
                continue;
            }

            ServerLevel level = server.m_129880_(arena.dimension);
            if (level == null) {
                continue;
            }

            // Hard and soft cases run the same restore steps. The decision only controls whether
            // the arena is dropped afterwards, so a soft case keeps its records for later returns.
            boolean hardReset = shouldHardResetToPreBoss(arena, now);
            // 先恢复方块和开战前实体，再清理 BossFight 运行实体，
            // 然后再次恢复开战前实体与触发源实体，最后唤醒周边方块更新。
            restoreCapturedArenaBlocks(level, arena);
            restorePreFightArenaEntities(level, arena);
            restoreActivationEntity(level, arena);
            discardBossFightEntities(level, arena);
            // This second pass also covers records that discardBossFightEntities added for soft or
            // hard entities found in its wider box.
            restorePreFightArenaEntities(level, arena);
            restoreActivationEntity(level, arena);
            wakeArenaNeighbors(level, arena);
            if (hardReset) {
                completedHardResets.add(arena.arenaId);
            }
        }

        // Hard-reset arenas are removed only after the loop, so a later activation at that spot
        // starts a fresh capture.
        for (UUID arenaId : completedHardResets) {
            activeArenas.remove(arenaId);
        }
    }

    /**
     * Removes arenas older than BOSS_ARENA_STALE_TICKS and null entries, after letting
     * RollbackSafetyRegistry expire its own entries with the same time value. With no arenas,
     * neither step runs.
     */
    public void tick(MinecraftServer server) {
        if (server == null || activeArenas.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();

        // 清掉 RollbackSafetyRegistry 里已过期的条目
        RollbackSafetyRegistry.clearExpired(now);

        Iterator<Map.Entry<UUID, BossArenaRecord>> iterator = activeArenas.entrySet().iterator();
        while (iterator.hasNext()) {
            BossArenaRecord arena = iterator.next().getValue();
            if (arena == null || now - arena.createdGameTime > BOSS_ARENA_STALE_TICKS) {
                iterator.remove();
            }
        }
    }

    /**
     * Forgets every arena without restoring anything in the world.
     */
    public void clearAll() {
        activeArenas.clear();
    }

    /**
     * Reuses the nearest active arena containing center: it refreshes that arena's interaction
     * time and source and rescans for pre-fight entities, but never recaptures blocks. Otherwise
     * it evicts to budget, snapshots blocks and entities, then registers a new arena. A null
     * source keeps the old value on reuse and becomes boss_activation for a new arena.
     */
    private BossArenaRecord recordArena(ServerPlayer player, ServerLevel level, BlockPos center, String source) {
        if (player == null || level == null || center == null) {
            return null;
        }

        long now = player.m_20194_().m_129783_().m_46467_();
        BossArenaRecord existing = findArenaNear(level.m_46472_(), center, now);
        if (existing != null) {
            existing.lastInteractionGameTime = now;
            existing.source = source == null ? existing.source : source;
            capturePreFightArenaEntities(level, existing);
            return existing;
        }

        // Eviction runs before the put, so with 8 arenas stored the oldest is dropped and the map
        // returns to 8 after adding the new one.
        pruneToBudget();
        BossArenaRecord arena = new BossArenaRecord(UUID.randomUUID(), player.m_20148_(), level.m_46472_(), center.m_7949_(), now, source == null ? "boss_activation" : source);
        captureArenaBlocks(level, arena);
        capturePreFightArenaEntities(level, arena);
        activeArenas.put(arena.arenaId, arena);
        return arena;
    }

    /**
     * Walks the box in the iteration order of the position range, keeping only blocks that have a
     * block entity or a keyword-matched id, until 2200 records are kept. Positions failing
     * m_46805_ are skipped without counting.
     */
    private void captureArenaBlocks(ServerLevel level, BossArenaRecord arena) {
        int captured = 0;
        for (BlockPos pos : BlockPos.m_121940_(
                arena.center.m_7918_(-PRE_BOSS_CAPTURE_RADIUS, -PRE_BOSS_CAPTURE_VERTICAL_RADIUS, -PRE_BOSS_CAPTURE_RADIUS),
                arena.center.m_7918_(PRE_BOSS_CAPTURE_RADIUS, PRE_BOSS_CAPTURE_VERTICAL_RADIUS, PRE_BOSS_CAPTURE_RADIUS)
        )) {
            if (captured >= MAX_BLOCKS_PER_ARENA) {
                break;
            }
            if (!level.m_46805_(pos)) {
                continue;
            }

            BlockState state = level.m_8055_(pos);
            CompoundTag blockEntityTag = null;
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity != null) {
                blockEntityTag = blockEntity.m_187480_();
            }

            if (!shouldCaptureArenaBlock(state, blockEntityTag)) {
                continue;
            }

            arena.blocks.add(new ArenaBlockRecord(pos.m_7949_(), state, blockEntityTag == null ? null : blockEntityTag.m_6426_()));
            captured++;
        }
    }

    /**
     * Any block entity qualifies on its own. Otherwise the lowercased registry id must contain an
     * activator keyword or one of the mechanism words listed, so an id containing door or chain is
     * captured while plain terrain is not.
     */
    private boolean shouldCaptureArenaBlock(BlockState state, CompoundTag blockEntityTag) {
        if (state == null) {
            return false;
        }
        if (blockEntityTag != null) {
            return true;
        }

        String id = blockId(state);
        return isBossActivatorId(id)
                || id.contains("barrier")
                || id.contains("door")
                || id.contains("gate")
                || id.contains("lock")
                || id.contains("cage")
                || id.contains("chain")
                || id.contains("spawner")
                || id.contains("portal")
                || id.contains("altar")
                || id.contains("seal")
                || id.contains("ritual")
                || id.contains("summon")
                || id.contains("boss");
    }

    /**
     * Scans the 80 x 48 x 80 box for non-player entities and records those the registry classes as
     * hard or soft, skipping removed and already-recorded ones. The count starts at the existing
     * record total, so repeated scans of one arena share the 192 limit.
     */
    private void capturePreFightArenaEntities(ServerLevel level, BossArenaRecord arena) {
        if (level == null || arena == null) {
            return;
        }

        AABB area = new AABB(
                arena.center.m_123341_() - PRE_BOSS_ENTITY_CAPTURE_RADIUS,
                arena.center.m_123342_() - PRE_BOSS_ENTITY_CAPTURE_VERTICAL_RADIUS,
                arena.center.m_123343_() - PRE_BOSS_ENTITY_CAPTURE_RADIUS,
                arena.center.m_123341_() + PRE_BOSS_ENTITY_CAPTURE_RADIUS,
                arena.center.m_123342_() + PRE_BOSS_ENTITY_CAPTURE_VERTICAL_RADIUS,
                arena.center.m_123343_() + PRE_BOSS_ENTITY_CAPTURE_RADIUS
        );

        List<Entity> entities = level.m_6249_((Entity) null, area, candidate -> candidate != null && !(candidate instanceof ServerPlayer));
        int captured = arena.preFightEntityRecords.size();
        for (Entity entity : entities) {
            if (captured >= MAX_PREFIGHT_ENTITIES_PER_ARENA) {
                break;
            }
            if (entity == null || entity.m_213877_() || arena.preFightEntityRecords.containsKey(entity.m_20148_())) {
                continue;
            }
            if (!shouldCapturePreFightArenaEntity(entity)) {
                continue;
            }
            ArenaEntityRecord record = captureArenaEntity(entity);
            if (record == null) {
                continue;
            }
            arena.preFightEntityRecords.put(entity.m_20148_(), record);
            arena.preFightEntityIds.add(entity.m_20148_());
            captured++;
        }
    }

    /**
     * Uses the entity's own server time when reachable and 0 otherwise. It accepts only
     * HARD_SNAPSHOT and SOFT_PROTECT, so DO_NOT_TOUCH entities are never snapshotted by the area
     * scan.
     */
    private boolean shouldCapturePreFightArenaEntity(Entity entity) {
        if (entity == null || entity instanceof ServerPlayer) {
            return false;
        }
        long gameTime = 0L;
        if (entity.m_9236_() instanceof ServerLevel level && level.m_7654_() != null) {
            gameTime = level.m_7654_().m_129783_().m_46467_();
        }
        EntityRollbackPolicy policy = RollbackSafetyRegistry.classifyEntityForBossArena(entity, gameTime);
        return policy == EntityRollbackPolicy.HARD_SNAPSHOT || policy == EntityRollbackPolicy.SOFT_PROTECT;
    }

    private boolean shouldTreatAsPreFightProtectedEntity(Entity entity) {
        if (entity == null || entity instanceof ServerPlayer) {
            return false;
        }
        long gameTime = 0L;
        if (entity.m_9236_() instanceof ServerLevel level && level.m_7654_() != null) {
            gameTime = level.m_7654_().m_129783_().m_46467_();
        }
        EntityRollbackPolicy policy = RollbackSafetyRegistry.classifyEntityForBossArena(entity, gameTime);
        return policy == EntityRollbackPolicy.HARD_SNAPSHOT
                || policy == EntityRollbackPolicy.SOFT_PROTECT
                || policy == EntityRollbackPolicy.DO_NOT_TOUCH;
    }

    private boolean shouldTreatAsLateProtectedVisualEntity(Entity entity, BossArenaRecord arena, long gameTime) {
        // DO_NOT_TOUCH 的实体只在 Boss 正式开战前保护。
        if (entity == null || arena == null || entity instanceof ServerPlayer) {
            return false;
        }
        EntityRollbackPolicy policy = RollbackSafetyRegistry.classifyEntityForBossArena(entity, gameTime);
        if (policy == EntityRollbackPolicy.SOFT_PROTECT || policy == EntityRollbackPolicy.HARD_SNAPSHOT) {
            return true;
        }
        if (!arena.hasBossActuallyStarted(gameTime)) {
            return policy == EntityRollbackPolicy.DO_NOT_TOUCH;
        }
        return false;
    }

    private boolean isLazyVisualOrInteractionEntity(Entity entity) {
        return RollbackSafetyRegistry.isLazyVisualOrInteractionEntity(entity);
    }

    private boolean isPersistentBossMechanicEntity(Entity entity) {
        return RollbackSafetyRegistry.isPersistentMechanicEntity(entity);
    }

    private boolean isHardRuntimeProjectileOrHazard(Entity entity) {
        return RollbackSafetyRegistry.isHardRuntimeProjectileOrHazard(entity);
    }

    private boolean isClearlyRuntimeBossEffect(Entity entity) {
        return RollbackSafetyRegistry.isClearlyRuntimeBossEffect(entity);
    }

    private boolean shouldTrackPostStartRuntimeEntity(Entity entity) {
        if (entity == null || entity instanceof ServerPlayer) {
            return false;
        }
        long gameTime = 0L;
        if (entity.m_9236_() instanceof ServerLevel level && level.m_7654_() != null) {
            gameTime = level.m_7654_().m_129783_().m_46467_();
        }
        return RollbackSafetyRegistry.classifyEntityForBossArena(entity, gameTime) == EntityRollbackPolicy.RUNTIME_CLEANUP;
    }

    private boolean isBossInteractionLike(Entity entity) {
        if (entity == null) {
            return false;
        }
        String id = entityTypeId(entity);
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return id.contains("npc")
                || id.contains("merchant")
                || id.contains("quest")
                || id.contains("dialog")
                || id.contains("dialogue")
                || id.contains("talk")
                || id.contains("trigger")
                || id.contains("controller")
                || id.contains("interact")
                || id.contains("interaction")
                || id.contains("hitbox")
                || id.contains("model")
                || id.contains("anchor")
                || id.contains("dummy")
                || id.contains("marker")
                || id.contains("pedestal")
                || id.contains("altar")
                || id.contains("cannon")
                || id.contains("turret")
                || id.contains("repair")
                || id.contains("mechanic")
                || className.contains("npc")
                || className.contains("quest")
                || className.contains("dialog")
                || className.contains("interact")
                || className.contains("interaction")
                || className.contains("trigger")
                || className.contains("controller")
                || className.contains("model")
                || className.contains("anchor")
                || className.contains("cannon")
                || className.contains("turret")
                || className.contains("repair")
                || className.contains("mechanic");
    }

    private boolean isTransientArenaEntity(Entity entity) {
        return RollbackSafetyRegistry.isTransientEntity(entity);
    }

    private boolean isBossDecorationLike(Entity entity) {
        if (entity == null) {
            return false;
        }
        String id = entityTypeId(entity);
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return id.contains("armor_stand")
                || id.contains("item_frame")
                || id.contains("painting")
                || id.contains("display")
                || id.contains("marker")
                || id.contains("statue")
                || id.contains("trophy")
                || id.contains("pedestal")
                || id.contains("crystal")
                || id.contains("totem")
                || id.contains("npc")
                || id.contains("dummy")
                || id.contains("hologram")
                || id.contains("decoration")
                || className.contains("decoration")
                || className.contains("display")
                || className.contains("statue")
                || className.contains("hologram");
    }

    /**
     * The mode comes from the current policy: SOFT_PROTECT and DO_NOT_TOUCH give a soft record,
     * anything else a hard one.
     */
    private ArenaEntityRecord captureArenaEntity(Entity entity) {
        return captureArenaEntity(entity, chooseArenaEntityRestoreMode(entity));
    }

    /**
     * Returns null when m_20223_ reports that the entity could not be written into the tag.
     * Otherwise it stores the UUID, type id, block position, exact coordinates, rotations and the
     * written tag; a null mode becomes HARD_SNAPSHOT.
     */
    private ArenaEntityRecord captureArenaEntity(Entity entity, ArenaEntityRestoreMode restoreMode) {
        if (entity == null) {
            return null;
        }

        CompoundTag tag = new CompoundTag();
        if (!entity.m_20223_(tag)) {
            return null;
        }

        return new ArenaEntityRecord(
                entity.m_20148_(),
                entityTypeId(entity),
                entity.m_20183_(),
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                entity.m_146908_(),
                entity.m_146909_(),
                restoreMode == null ? ArenaEntityRestoreMode.HARD_SNAPSHOT : restoreMode,
                tag.m_6426_()
        );
    }

    private ArenaEntityRestoreMode chooseArenaEntityRestoreMode(Entity entity) {
        if (entity == null) {
            return ArenaEntityRestoreMode.HARD_SNAPSHOT;
        }

        long gameTime = 0L;
        if (entity.m_9236_() instanceof ServerLevel level && level.m_7654_() != null) {
            gameTime = level.m_7654_().m_129783_().m_46467_();
        }

        EntityRollbackPolicy policy = RollbackSafetyRegistry.classifyEntityForBossArena(entity, gameTime);
        if (policy == EntityRollbackPolicy.SOFT_PROTECT || policy == EntityRollbackPolicy.DO_NOT_TOUCH) {
            return ArenaEntityRestoreMode.SOFT_PROTECT;
        }
        return ArenaEntityRestoreMode.HARD_SNAPSHOT;
    }

    /**
     * Zeroes the entity's velocity, then passes values read from the entity straight back into it
     * through four setter calls, leaving those values as they were.
     */
    private void stabilizeInteractiveEntity(ServerLevel level, Entity entity) {
        if (level == null || entity == null || entity.m_213877_()) {
            return;
        }

        try {
            entity.m_20334_(0.0D, 0.0D, 0.0D);
            entity.m_20242_(entity.m_20068_());
            entity.m_20331_(entity.m_20147_());
            entity.m_6842_(entity.m_20145_());
            entity.m_20225_(entity.m_20067_());
        } catch (RuntimeException ignored) {
            // Best-effort stabilisation only.
        }
    }

    /**
     * Sends three packets for the entity through the chunk source, in order: a removal by network
     * id, the entity's own add packet, and its synced data values when there are any.
     */
    private void refreshEntityClientView(ServerLevel level, Entity entity) {
        if (level == null || entity == null || entity.m_213877_()) {
            return;
        }

        try {
            level.m_7726_().m_8445_(entity, new ClientboundRemoveEntitiesPacket(entity.m_19879_()));
            level.m_7726_().m_8445_(entity, entity.m_5654_());
            List<SynchedEntityData.DataValue<?>> data = entity.m_20088_().m_252804_();
            if (data != null) {
                level.m_7726_().m_8445_(entity, new ClientboundSetEntityDataPacket(entity.m_19879_(), data));
            }
        } catch (RuntimeException ignored) {
            // Client visual refresh is optional.
        }
    }

    /**
     * Loads a new entity from a tag stripped of UUID keys, so it does not carry the recorded UUID,
     * and places it at the recorded pose with zero velocity.
     */
    private Entity respawnArenaEntityWithFreshUuid(ServerLevel level, ArenaEntityRecord record) {
        if (level == null || record == null || record.entityTag == null || !level.m_46805_(record.pos)) {
            return null;
        }

        CompoundTag tag = record.entityTag.m_6426_();
        removeUuidKeys(tag);

        final Entity[] created = {null};
        try {
            EntityType.m_20645_(tag, level, spawned -> {
                if (spawned == null) {
                    return null;
                }
                spawned.m_7678_(record.x, record.y, record.z, record.yRot, record.xRot);
                spawned.m_20334_(0.0D, 0.0D, 0.0D);
                // Only a successful add is published through created[0], because a lambda cannot
                // assign a local; a rejected entity yields null.
                if (level.m_7967_(spawned)) {
                    created[0] = spawned;
                    return spawned;
                }
                return null;
            });
        } catch (RuntimeException ignored) {
            // A failed respawn just returns null.
        }
        return created[0];
    }

    /**
     * Soft records are only stabilized in place; hard records are reloaded from their tag or
     * respawned.
     */
    private void restorePreFightArenaEntities(ServerLevel level, BossArenaRecord arena) {
        if (level == null || arena == null || arena.preFightEntityRecords.isEmpty()) {
            return;
        }

        for (ArenaEntityRecord record : arena.preFightEntityRecords.values()) {
            if (record == null) {
                continue;
            }
            if (record.restoreMode == ArenaEntityRestoreMode.SOFT_PROTECT) {
                stabilizeSoftProtectedArenaEntity(level, record);
                continue;
            }
            restoreOrRespawnArenaEntity(level, record);
        }
    }

    /**
     * Looks the entity up by recorded UUID, falling back to a same-type entity within 1.5 blocks
     * of the recorded coordinates. Nothing is respawned when neither is found.
     */
    private void stabilizeSoftProtectedArenaEntity(ServerLevel level, ArenaEntityRecord record) {
        if (level == null || record == null || !level.m_46805_(record.pos)) {
            return;
        }

        Entity current = level.m_8791_(record.entityId);
        if (current == null || current.m_213877_()) {
            current = findNearbyMatchingArenaEntity(level, record);
        }
        if (current == null || current.m_213877_()) {
            return;
        }

        // 不删除、不重建：只清零速度并在当前位置重新定位。
        try {
            current.m_20334_(0.0D, 0.0D, 0.0D);
            current.m_7678_(current.m_20185_(), current.m_20186_(), current.m_20189_(), current.m_146908_(), current.m_146909_());
        } catch (RuntimeException ignored) {
            // 单个实体拒绝写入时不能阻塞盘面恢复。
        }
    }

    /**
     * The same UUID with a different type id means the id now belongs to another kind of entity,
     * so that entity is discarded and the record respawned. A live match is reloaded from the tag;
     * otherwise a same-type neighbour is reused before a respawn is attempted.
     */
    private void restoreOrRespawnArenaEntity(ServerLevel level, ArenaEntityRecord record) {
        if (level == null || record == null || record.entityTag == null) {
            return;
        }
        if (!level.m_46805_(record.pos)) {
            return;
        }
        if (record.restoreMode == ArenaEntityRestoreMode.SOFT_PROTECT) {
            stabilizeSoftProtectedArenaEntity(level, record);
            return;
        }

        Entity current = level.m_8791_(record.entityId);
        if (current != null && !current.m_213877_()) {
            if (!entityTypeId(current).equals(record.typeId)) {
                current.m_146870_();
                respawnArenaEntity(level, record);
                return;
            }
            restoreExistingArenaEntity(current, record);
            return;
        }

        Entity nearby = findNearbyMatchingArenaEntity(level, record);
        if (nearby != null && !nearby.m_213877_()) {
            restoreExistingArenaEntity(nearby, record);
            return;
        }

        respawnArenaEntity(level, record);
    }

    /**
     * Searches a 3 x 3 x 3 box centred on the recorded coordinates for a live entity of the
     * recorded type. It returns the first one the level lists, which is not necessarily the
     * nearest.
     */
    private Entity findNearbyMatchingArenaEntity(ServerLevel level, ArenaEntityRecord record) {
        if (level == null || record == null) {
            return null;
        }

        AABB area = new AABB(
                record.x - 1.5D,
                record.y - 1.5D,
                record.z - 1.5D,
                record.x + 1.5D,
                record.y + 1.5D,
                record.z + 1.5D
        );
        List<Entity> entities = level.m_6249_((Entity) null, area, entity -> entity != null
                && !entity.m_213877_()
                && entityTypeId(entity).equals(record.typeId));
        if (entities.isEmpty()) {
            return null;
        }
        return entities.get(0);
    }

    /**
     * Soft records never reach the tag reload below.
     */
    private void restoreExistingArenaEntity(Entity entity, ArenaEntityRecord record) {
        if (entity == null || record == null || record.entityTag == null) {
            return;
        }

        if (record.restoreMode == ArenaEntityRestoreMode.SOFT_PROTECT) {
            // 保护交互体时只做稳定，不用旧 NBT 覆盖实体。
            stabilizeInteractiveEntity(entity.m_9236_() instanceof ServerLevel level ? level : null, entity);
            return;
        }

        CompoundTag tag = record.entityTag.m_6426_();
        // When a neighbour of the same type is reused, the recorded UUID is stripped from the tag,
        // so loading keeps the neighbour's own UUID.
        if (!entity.m_20148_().equals(record.entityId)) {
            removeUuidKeys(tag);
        }
        try {
            entity.m_20258_(tag);
            // The pose is applied after the reload so the recorded position and rotation win over
            // whatever the tag held, and velocity is cleared last.
            entity.m_7678_(record.x, record.y, record.z, record.yRot, record.xRot);
            entity.m_20334_(0.0D, 0.0D, 0.0D);
        } catch (RuntimeException ignored) {
            // Some mod entities may not accept a direct reload.
        }
    }

    /**
     * Clears both the single UUID key and the split most/least pair, so neither form survives in
     * the tag.
     */
    private static void removeUuidKeys(CompoundTag tag) {
        tag.m_128473_("UUID");
        tag.m_128473_("UUIDMost");
        tag.m_128473_("UUIDLeast");
    }

    /**
     * First tries to add the entity under its recorded UUID. If the level refuses, a second entity
     * is loaded from a UUID-less copy and added without checking the result. The first lambda
     * returns its entity even when adding failed.
     */
    private void respawnArenaEntity(ServerLevel level, ArenaEntityRecord record) {
        if (level == null || record == null || record.entityTag == null || !level.m_46805_(record.pos)) {
            return;
        }

        CompoundTag tag = record.entityTag.m_6426_();
        try {
            EntityType.m_20645_(tag, level, spawned -> {
                if (spawned == null) {
                    return null;
                }
                spawned.m_7678_(record.x, record.y, record.z, record.yRot, record.xRot);
                spawned.m_20334_(0.0D, 0.0D, 0.0D);
                if (!level.m_7967_(spawned)) {
                    // 添加失败时去掉 UUID 再实例化一次。
                    CompoundTag retryTag = tag.m_6426_();
                    removeUuidKeys(retryTag);
                    try {
                        EntityType.m_20645_(retryTag, level, retryEntity -> {
                            if (retryEntity == null) {
                                return null;
                            }
                            retryEntity.m_7678_(record.x, record.y, record.z, record.yRot, record.xRot);
                            retryEntity.m_20334_(0.0D, 0.0D, 0.0D);
                            level.m_7967_(retryEntity);
                            return retryEntity;
                        });
                    } catch (RuntimeException ignoredRetry) {
                        // Retry is best-effort.
                    }
                }
                return spawned;
            });
        } catch (RuntimeException ignored) {
            // Respawn is best-effort.
        }
    }

    /**
     * Only entity activation sets this record, so arenas opened from a block skip this step.
     */
    private void restoreActivationEntity(ServerLevel level, BossArenaRecord arena) {
        if (level == null || arena == null || arena.activationEntityRecord == null) {
            return;
        }

        restoreInteractiveActivationEntity(level, arena, arena.activationEntityRecord);
    }

    /**
     * Either way the entity is entered as a soft pre-fight record, stabilized and resent to
     * clients. A respawned copy is registered under its new UUID while activationEntityRecord
     * keeps the old one, so later returns find it through the nearby type search.
     */
    private void restoreInteractiveActivationEntity(ServerLevel level, BossArenaRecord arena, ArenaEntityRecord record) {
        if (level == null || arena == null || record == null || !level.m_46805_(record.pos)) {
            return;
        }

        // Prefer keeping the live entity and stabilizing it; only respawn with a fresh UUID when it is gone.
        Entity current = level.m_8791_(record.entityId);
        if (current == null || current.m_213877_()) {
            current = findNearbyMatchingArenaEntity(level, record);
        }

        if (current != null && !current.m_213877_()) {
            softProtectArenaEntity(arena, current, ArenaEntityRestoreMode.SOFT_PROTECT);
            stabilizeInteractiveEntity(level, current);
            refreshEntityClientView(level, current);
            return;
        }

        Entity respawned = respawnArenaEntityWithFreshUuid(level, record);
        if (respawned != null) {
            softProtectArenaEntity(arena, respawned, ArenaEntityRestoreMode.SOFT_PROTECT);
            stabilizeInteractiveEntity(level, respawned);
            refreshEntityClientView(level, respawned);
        }
    }

    /**
     * Scans the full arena box for non-player entities. Protected pre-fight entities and
     * DO_NOT_TOUCH ones stay, and soft and hard ones are registered instead of removed. The rest
     * are discarded only when tracked by the arena or recognised as a boss, minion or recorded
     * runtime effect; other entities are left in place.
     */
    private void discardBossFightEntities(ServerLevel level, BossArenaRecord arena) {
        AABB area = new AABB(
                arena.center.m_123341_() - BOSS_ARENA_RADIUS,
                arena.center.m_123342_() - BOSS_ARENA_VERTICAL_RADIUS,
                arena.center.m_123343_() - BOSS_ARENA_RADIUS,
                arena.center.m_123341_() + BOSS_ARENA_RADIUS,
                arena.center.m_123342_() + BOSS_ARENA_VERTICAL_RADIUS,
                arena.center.m_123343_() + BOSS_ARENA_RADIUS
        );

        List<Entity> entities = level.m_6249_((Entity) null, area, candidate -> candidate != null && !(candidate instanceof ServerPlayer));
        for (Entity entity : entities) {
            if (entity == null || entity.m_213877_()) {
                continue;
            }

            // 开战前已登记的实体不清理。
            if (isProtectedPreFightArenaEntity(arena, entity)) {
                continue;
            }
            // Classification here uses time 0 rather than the current time.
            EntityRollbackPolicy policy = RollbackSafetyRegistry.classifyEntityForBossArena(entity, 0L);
            if (policy == EntityRollbackPolicy.SOFT_PROTECT || policy == EntityRollbackPolicy.HARD_SNAPSHOT) {
                softProtectArenaEntity(arena, entity, policy == EntityRollbackPolicy.HARD_SNAPSHOT
                        ? ArenaEntityRestoreMode.HARD_SNAPSHOT
                        : ArenaEntityRestoreMode.SOFT_PROTECT);
                continue;
            }
            if (policy == EntityRollbackPolicy.DO_NOT_TOUCH) {
                continue;
            }

            // Membership in any of the three tracked sets marks the entity as part of the fight,
            // whatever its current policy.
            boolean trackedByArena = arena.postStartEntityIds.contains(entity.m_20148_())
                    || arena.bossEntityIds.contains(entity.m_20148_())
                    || arena.postStartLivingEntityIds.contains(entity.m_20148_());

            // 已记录的开战后实体、Boss 本体、召唤物和开战后的运行特效都视为临时实体删除。
            boolean fightRuntimeEntity = trackedByArena
                    || isBossLikeEntity(entity)
                    || isBossMinionLike(entity)
                    || isPostStartBossAnimationLike(entity, arena);

            if (fightRuntimeEntity) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Matches by exact UUID first, including the activating entity, then by same type near any
     * record.
     */
    private boolean isProtectedPreFightArenaEntity(BossArenaRecord arena, Entity entity) {
        if (arena == null || entity == null) {
            return false;
        }
        if (arena.preFightEntityIds.contains(entity.m_20148_())) {
            return true;
        }
        if (arena.activationEntityRecord != null && arena.activationEntityRecord.entityId.equals(entity.m_20148_())) {
            return true;
        }

        for (ArenaEntityRecord record : arena.preFightEntityRecords.values()) {
            if (record == null) {
                continue;
            }
            if (!entityTypeId(entity).equals(record.typeId)) {
                continue;
            }
            double dx = entity.m_20185_() - record.x;
            double dy = entity.m_20186_() - record.y;
            double dz = entity.m_20189_() - record.z;
            // 同类型实体在记录位置附近即视为同一实体：SOFT_PROTECT 记录按 7 格匹配，其它按 3 格。
            double radiusSqr = record.restoreMode == ArenaEntityRestoreMode.SOFT_PROTECT ? 49.0D : 9.0D;
            // Example: a soft record at (0, 64, 0) and an entity at (4, 66, 5) give 16 + 4 + 25 =
            // 45. That is within 49, so the entity is protected, but beyond 9 for a hard record.
            if (dx * dx + dy * dy + dz * dz <= radiusSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires both registration in postStartEntityIds and the registry's runtime-effect test, and
     * never applies to an entity matching a pre-fight record.
     */
    private boolean isPostStartBossAnimationLike(Entity entity, BossArenaRecord arena) {
        // 只有开战后登记过、且明确是 Boss 运行特效的实体才算。
        if (entity == null || arena == null) {
            return false;
        }
        if (isProtectedPreFightArenaEntity(arena, entity)) {
            return false;
        }
        if (!arena.postStartEntityIds.contains(entity.m_20148_())) {
            return false;
        }
        return isClearlyRuntimeBossEffect(entity);
    }

    private boolean isBossAnimationLike(Entity entity) {
        if (entity == null) {
            return false;
        }
        String id = entityTypeId(entity);
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return id.contains("animation")
                || id.contains("effect")
                || id.contains("particle")
                || id.contains("display")
                || id.contains("marker")
                || id.contains("fake")
                || id.contains("projectile")
                || id.contains("spell")
                || id.contains("aura")
                || id.contains("laser")
                || id.contains("beam")
                || className.contains("animation")
                || className.contains("display")
                || className.contains("effect");
    }

    /**
     * Writes each recorded state with flag value 51 and reloads the saved tag into whatever block
     * entity is now there, then calls m_6596_. When the record has no tag, the state's m_155947_
     * is false and a block entity is still present, m_46747_ is called for that position. Three
     * follow-up calls on the level then receive the position.
     */
    private void restoreCapturedArenaBlocks(ServerLevel level, BossArenaRecord arena) {
        for (ArenaBlockRecord record : arena.blocks) {
            if (record == null || !level.m_46805_(record.pos)) {
                continue;
            }

            level.m_7731_(record.pos, record.state, 51);
            if (record.blockEntityTag != null) {
                BlockEntity blockEntity = level.m_7702_(record.pos);
                if (blockEntity != null) {
                    try {
                        blockEntity.m_142466_(record.blockEntityTag.m_6426_());
                        blockEntity.m_6596_();
                    } catch (RuntimeException ignored) {
                        // A broken modded block entity should not prevent the rest of the arena from recovering.
                    }
                }
            } else if (!record.state.m_155947_() && level.m_7702_(record.pos) != null) {
                level.m_46747_(record.pos);
            }

            level.m_5518_().m_7174_(record.pos);
            level.m_7260_(record.pos, record.state, level.m_8055_(record.pos), 3);
            level.m_7726_().m_8450_(record.pos);
        }
    }

    /**
     * Runs after every entity step. For each restored position it calls m_46672_ on the block and
     * on all six neighbours with the block currently there, so positions shared by adjacent
     * records are notified more than once.
     */
    private void wakeArenaNeighbors(ServerLevel level, BossArenaRecord arena) {
        for (ArenaBlockRecord record : arena.blocks) {
            if (record == null || !level.m_46805_(record.pos)) {
                continue;
            }
            BlockState state = level.m_8055_(record.pos);
            try {
                level.m_46672_(record.pos, state.m_60734_());
            } catch (RuntimeException ignored) {
                // Block update notifications are best-effort; direct block replacement already happened.
            }

            for (Direction direction : Direction.values()) {
                BlockPos neighbor = record.pos.m_121945_(direction);
                if (!level.m_46805_(neighbor)) {
                    continue;
                }
                BlockState neighborState = level.m_8055_(neighbor);
                try {
                    level.m_46672_(neighbor, neighborState.m_60734_());
                } catch (RuntimeException ignored) {
                    // Same rationale as the main block update above.
                }
            }
        }
    }

    /**
     * Among active arenas in the same dimension whose cylinder contains pos, picks the one with
     * the smallest horizontal squared distance to its centre. Height is ignored, and a tie keeps
     * the first in map order; squared distances 100 and 25 pick the second.
     */
    private BossArenaRecord findArenaNear(ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
        if (dimension == null || pos == null) {
            return null;
        }

        BossArenaRecord best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (BossArenaRecord arena : activeArenas.values()) {
            if (arena == null || !arena.isActive(gameTime) || !arena.isInside(dimension, pos)) {
                continue;
            }
            int dx = pos.m_123341_() - arena.center.m_123341_();
            int dz = pos.m_123343_() - arena.center.m_123343_();
            int distance = dx * dx + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = arena;
            }
        }
        return best;
    }

    /**
     * With 8 or more arenas stored, removes the single arena with the smallest creation time,
     * active or not. Null entries are skipped, and at most one arena goes per call.
     */
    private void pruneToBudget() {
        if (activeArenas.size() < MAX_ACTIVE_ARENAS) {
            return;
        }

        UUID oldestId = null;
        long oldest = Long.MAX_VALUE;
        for (BossArenaRecord arena : activeArenas.values()) {
            if (arena == null) {
                continue;
            }
            if (arena.createdGameTime < oldest) {
                oldest = arena.createdGameTime;
                oldestId = arena.arenaId;
            }
        }
        if (oldestId != null) {
            activeArenas.remove(oldestId);
        }
    }

    public boolean isBossLikeEntity(Entity entity) {
        return RollbackSafetyRegistry.isBossMainEntity(entity);
    }

    /**
     * Substring match on the lowercased type id. The registry's soft-protect check, run at time 0,
     * comes first, so such entities are never treated as minions.
     */
    private boolean isBossMinionLike(Entity entity) {
        if (entity == null) {
            return false;
        }
        String id = entityTypeId(entity);
        // 软保护实体绝不按召唤物删除，即使 ID 里带 summon / servant。
        if (RollbackSafetyRegistry.isSoftProtectEntity(entity, 0L)) {
            return false;
        }
        return id.contains("minion")
                || id.contains("summon")
                || id.contains("servant")
                || id.contains("arena_mob")
                || id.contains("boss_mob");
    }

    /**
     * Case-insensitive substring test, so any id or class name merely containing one of these
     * words counts. For example, an id containing altar or trial matches, while null or empty
     * never does.
     */
    private boolean isBossActivatorId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        String value = id.toLowerCase(Locale.ROOT);
        return value.contains("boss")
                || value.contains("altar")
                || value.contains("ritual")
                || value.contains("summon")
                || value.contains("arena")
                || value.contains("trial")
                || value.contains("challenge")
                || value.contains("seal")
                || value.contains("gatekeeper")
                || value.contains("trophy")
                || value.contains("spawner_controller")
                || value.contains("dungeon_core");
    }

    /**
     * Lowercased registry key of the block; a null state gives an empty string.
     */
    private String blockId(BlockState state) {
        if (state == null) {
            return "";
        }
        return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())).toLowerCase(Locale.ROOT);
    }

    /**
     * Lowercased registry key of the entity's type; a null entity gives an empty string.
     */
    private String entityTypeId(Entity entity) {
        if (entity == null) {
            return "";
        }
        return String.valueOf(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_())).toLowerCase(Locale.ROOT);
    }

    /**
     * HARD_SNAPSHOT records are reloaded from their saved tag or respawned on return. SOFT_PROTECT
     * records in preFightEntityRecords are only found and stabilized, while the soft activation
     * record may still be respawned when its entity is gone.
     */
    private enum ArenaEntityRestoreMode {
        HARD_SNAPSHOT,
        SOFT_PROTECT
    }

    /**
     * Per-arena state: fixed identity, dimension, centre and creation time, plus mutable death
     * counters and the captured block and entity records that restoreForReturn replays.
     */
    private static final class BossArenaRecord {
        private final UUID arenaId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final BlockPos center;
        private final long createdGameTime;
        private long lastInteractionGameTime;
        /**
         * -1 means no boss main entity has been seen yet; lastDeathGameTime uses -1 the same way
         * for deaths.
         */
        private long lastBossSeenGameTime = -1L;
        private long lastDeathGameTime = -1L;
        private int deathCount;
        private String source;
        private boolean corrupted;
        private ArenaEntityRecord activationEntityRecord;
        private final List<ArenaBlockRecord> blocks = new ArrayList<>();
        private final Map<UUID, ArenaEntityRecord> preFightEntityRecords = new HashMap<>();
        private final Set<UUID> preFightEntityIds = new HashSet<>();
        private final Set<UUID> lateProtectedEntityIds = new HashSet<>();
        private final Set<UUID> bossEntityIds = new HashSet<>();
        private final Set<UUID> postStartLivingEntityIds = new HashSet<>();
        // Entities that joined the arena after activation and were classified for runtime cleanup.
        private final Set<UUID> postStartEntityIds = new HashSet<>();

        private BossArenaRecord(UUID arenaId, UUID ownerId, ResourceKey<Level> dimension, BlockPos center, long createdGameTime, String source) {
            this.arenaId = arenaId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            // Negative creation times are clamped to 0, and the interaction time starts equal to
            // the creation time.
            this.createdGameTime = Math.max(0L, createdGameTime);
            this.lastInteractionGameTime = this.createdGameTime;
            this.source = source;
        }

        /**
         * Inclusive: exactly 24000 ticks after creation still counts as active.
         */
        private boolean isActive(long gameTime) {
            return gameTime - createdGameTime <= BOSS_ARENA_ACTIVE_TICKS;
        }

        private boolean hasBossActuallyStarted(long gameTime) {
            return lastBossSeenGameTime >= 0L
                    || deathCount > 0
                    || lastDeathGameTime >= 0L
                    || (gameTime - createdGameTime > 160L && !bossEntityIds.isEmpty());
        }

        /**
         * Cylinder test: the vertical offset may be up to 24, and the horizontal squared distance
         * up to 42 * 42 = 1764. An offset of (30, 0, 30) gives 1800 and falls outside, while (29,
         * 10, 29) gives 1682 and is inside.
         */
        private boolean isInside(ResourceKey<Level> currentDimension, BlockPos pos) {
            if (currentDimension == null || pos == null || !dimension.equals(currentDimension)) {
                return false;
            }
            int dx = pos.m_123341_() - center.m_123341_();
            int dy = Math.abs(pos.m_123342_() - center.m_123342_());
            int dz = pos.m_123343_() - center.m_123343_();
            return dy <= BOSS_ARENA_VERTICAL_RADIUS && dx * dx + dz * dz <= BOSS_ARENA_RADIUS * BOSS_ARENA_RADIUS;
        }
    }

    /**
     * Snapshot of one entity: the UUID and type id used for matching, exact coordinates and
     * rotations for placement, the restore mode, and the saved tag for reload or respawn.
     */
    private static final class ArenaEntityRecord {
        private final UUID entityId;
        private final String typeId;
        private final BlockPos pos;
        private final double x;
        private final double y;
        private final double z;
        private final float yRot;
        private final float xRot;
        private final ArenaEntityRestoreMode restoreMode;
        private final CompoundTag entityTag;

        private ArenaEntityRecord(UUID entityId, String typeId, BlockPos pos, double x, double y, double z, float yRot, float xRot, ArenaEntityRestoreMode restoreMode, CompoundTag entityTag) {
            this.entityId = entityId;
            this.typeId = typeId == null ? "" : typeId;
            // A null position is replaced by the BlockPos.f_121853_ constant and a null tag by an
            // empty one, so restore code never sees nulls here.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.x = x;
            this.y = y;
            this.z = z;
            this.yRot = yRot;
            this.xRot = xRot;
            this.restoreMode = restoreMode == null ? ArenaEntityRestoreMode.HARD_SNAPSHOT : restoreMode;
            this.entityTag = entityTag == null ? new CompoundTag() : entityTag.m_6426_();
        }
    }

    private static final class ArenaBlockRecord {
        private final BlockPos pos;
        private final BlockState state;
        private final CompoundTag blockEntityTag;

        /**
         * blockEntityTag is null when no block entity existed at capture time, which is what steps
         * restoreCapturedArenaBlocks into its removal branch.
         */
        private ArenaBlockRecord(BlockPos pos, BlockState state, CompoundTag blockEntityTag) {
            this.pos = pos;
            this.state = state;
            this.blockEntityTag = blockEntityTag;
        }
    }
}

/*
 * Snapshots block states and block-entity tags around players and world events, compares them with
 * the world again later, and reports any difference to injected recorders as a player impact or a
 * world impact. Four mechanisms feed the recorders: delayed player checks, delayed world checks, a
 * rolling per-player watch box, and a watch on individual special block entities. The live queues
 * are bounded, spill into overflow deques that are promoted in small batches, and use key sets so
 * a position is queued only once. flushBeforeReturn moves live work into return-side buffers.
 * Callers then call requestReturnFlushChunkTickets and tickReturnFlush repeatedly until
 * hasPendingReturnFlush is false, draining those buffers under a count and time budget.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.ReLoopWorldData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * None of the methods synchronize, and every collection is a plain ArrayDeque, HashSet, HashMap or
 * LinkedHashMap shared by the capture entry points and the tick methods.
 */
public final class PassiveBlockWatchCoordinator {

            /**
             * Most player checks polled per tickPendingBlockStateChecks run when backoff is off;
             * the real number is the smaller of this and the main queue size.
             */
            private static final int BLOCK_STATE_CHECK_MAX_PER_TICK = 8;

            /**
             * Capacity of pendingBlockStateChecks; enqueue sends any check past this size to the
             * overflow deque instead.
             */
            private static final int BLOCK_STATE_CHECK_MAX_QUEUE = 4096;

            /**
             * Most overflow entries moved per promote call; promotion runs before and after each
             * drain, so up to 32 can move in one game tick.
             */
            private static final int BLOCK_STATE_CHECK_OVERFLOW_PROMOTE_PER_TICK = 16;

            /**
             * Delay assigned when a player check's level is null or fails m_46805_; it is counted
             * down once per poll, not once per game tick, so a long queue stretches the wait.
             */
            private static final int BLOCK_STATE_CHECK_UNLOADED_RETRY_DELAY_TICKS = 40;

            /**
             * Most world checks polled per tickPendingWorldBlockStateChecks call when backoff is
             * off.
             */
            private static final int WORLD_BLOCK_STATE_CHECK_MAX_PER_TICK = 24;

            /**
             * Capacity of pendingWorldBlockStateChecks before new world checks go to overflow.
             */
            private static final int WORLD_BLOCK_STATE_CHECK_MAX_QUEUE = 8192;

            /**
             * Most world overflow entries promoted per promote call.
             */
            private static final int WORLD_BLOCK_STATE_CHECK_OVERFLOW_PROMOTE_PER_TICK = 64;

            /**
             * Game-time delay given to the replacement world check created when its level is null
             * or fails m_46805_; unlike the player retry, it is measured against the new check's
             * gameTime.
             */
            private static final int WORLD_BLOCK_STATE_CHECK_UNLOADED_RETRY_DELAY_TICKS = 60;

            private static final int WORLD_BLOCK_STATE_CHECK_MAX_AGE_TICKS = 8 * 20;

            /**
             * Player check budget used while shouldBackoffPassiveWorldWatch is true.
             */
            private static final int PASSIVE_BACKOFF_BLOCK_STATE_CHECK_BUDGET = 8;

            /**
             * World check budget used while backoff is true, down from 24.
             */
            private static final int PASSIVE_BACKOFF_WORLD_BLOCK_STATE_CHECK_BUDGET = 8;

            /**
             * Special block-entity budget used while backoff is true, down from 16.
             */
            private static final int PASSIVE_BACKOFF_SPECIAL_BLOCK_ENTITY_WATCH_BUDGET = 2;

            /**
             * Half-width of the player watch box; -2..2 gives 5 columns on both x and z.
             */
            private static final int PLAYER_BLOCK_STATE_WATCH_HORIZONTAL_RADIUS = 2;

            /**
             * Layers below the player's position in the watch box; with UP this gives y from -2 to
             * 3, six layers, so the box holds 5*6*5 = 150 positions.
             */
            private static final int PLAYER_BLOCK_STATE_WATCH_DOWN = 2;

            private static final int PLAYER_BLOCK_STATE_WATCH_UP = 3;

            /**
             * A watched position not seen for more than 120 game ticks is removed by
             * cleanupOldWatchedBlockStates.
             */
            private static final int PLAYER_BLOCK_STATE_WATCH_MAX_AGE_TICKS = 6 * 20;

            /**
             * A player's box is scanned only on ticks where game time modulo this value equals the
             * player's phase, so once every 5 ticks.
             */
            private static final int PLAYER_BLOCK_STATE_WATCH_INTERVAL_TICKS = 5;

            /**
             * Minimum gap between cleanup runs unless the watched map is over the hard limit.
             */
            private static final int WATCHED_BLOCK_STATE_CLEANUP_INTERVAL_TICKS = 20;

            /**
             * Most watched entries examined per cleanup run.
             */
            private static final int WATCHED_BLOCK_STATE_CLEANUP_MAX_PER_TICK = 256;

            /**
             * Cap on watchedBlockStates; at this size new positions are no longer recorded by the
             * player watch.
             */
            private static final int WATCHED_BLOCK_STATE_HARD_LIMIT = 32768;

            /**
             * Most box positions one player scans per pass; the 150-position box therefore takes 9
             * passes, roughly 45 ticks, for a full sweep.
             */
            private static final int PLAYER_BLOCK_STATE_WATCH_MAX_POSITIONS_PER_PASS = 18;

            /**
             * Positions shared by all players per game tick; at 18 each, about seven full player
             * passes fit before the rest of the tick's players are cut short.
             */
            private static final int PLAYER_BLOCK_STATE_WATCH_GLOBAL_POSITIONS_PER_TICK = 128;

            /**
             * Most block-entity tag comparisons in one call of tickPlayerLocalBlockStateWatch; the
             * counter is local to that call, so the limit applies per player pass.
             */
            private static final int BLOCK_ENTITY_NBT_WATCH_MAX_PER_TICK = 4;

            /**
             * Minimum game time between tag comparisons for the same watched position.
             */
            private static final int BLOCK_ENTITY_NBT_WATCH_INTERVAL_TICKS = 10;

            /**
             * Special watches are processed only on game times divisible by this value.
             */
            private static final int SPECIAL_BLOCK_ENTITY_WATCH_INTERVAL_TICKS = 5;

            /**
             * Most special watches handled in one processing tick when backoff is off.
             */
            private static final int SPECIAL_BLOCK_ENTITY_WATCH_MAX_PER_TICK = 16;

            /**
             * A special watch is not requeued once more than 1800 ticks have passed since it was
             * created.
             */
            private static final int SPECIAL_BLOCK_ENTITY_WATCH_MAX_AGE_TICKS = 1800;

            /**
             * When this many special watches exist, a new interaction falls back to a one-position
             * world check.
             */
            private static final int SPECIAL_BLOCK_ENTITY_WATCH_MAX_SIZE = 1024;

    /**
     * Live player checks in FIFO order; each entry's key is held in pendingBlockStateCheckKeys
     * until the check completes.
     */
    private Deque<PendingBlockStateCheck> pendingBlockStateChecks = new ArrayDeque<>();

    /**
     * Checks enqueued while the main queue was full; promoted back in batches as space frees.
     */
    private Deque<PendingBlockStateCheck> pendingBlockStateCheckOverflow = new ArrayDeque<>();

    /**
     * Keys of player checks in either live deque, used to drop duplicate enqueues for the same
     * player, dimension and position.
     */
    private Set<WatchedBlockStateKey> pendingBlockStateCheckKeys = new HashSet<>();

    /**
     * Live world checks, keyed by dimension and position only, so one pending check covers all
     * players.
     */
    private Deque<PendingWorldBlockStateCheck> pendingWorldBlockStateChecks = new ArrayDeque<>();

    private Deque<PendingWorldBlockStateCheck> pendingWorldBlockStateCheckOverflow = new ArrayDeque<>();

    /**
     * Dedup keys for the world deques; a key stays here while its check is delayed or retrying.
     */
    private Set<WorldBlockStateKey> pendingWorldBlockStateCheckKeys = new HashSet<>();

    /**
     * Rolling per-player baseline of each scanned position; insertion order doubles as
     * least-recently-seen order for cleanup.
     */
    private Map<WatchedBlockStateKey, WatchedBlockState> watchedBlockStates = new LinkedHashMap<>();

    /**
     * Return-side buffers hold work moved out by flushBeforeReturn and are drained only by
     * tickReturnFlush, independently of the live queues.
     */
    private Deque<PendingBlockStateCheck> returnPendingBlockStateChecks = new ArrayDeque<>();

    private Deque<PendingBlockStateCheck> returnPendingBlockStateCheckOverflow = new ArrayDeque<>();

    private Set<WatchedBlockStateKey> returnPendingBlockStateCheckKeys = new HashSet<>();

    private Deque<PendingWorldBlockStateCheck> returnPendingWorldBlockStateChecks = new ArrayDeque<>();

    private Deque<PendingWorldBlockStateCheck> returnPendingWorldBlockStateCheckOverflow = new ArrayDeque<>();

    private Set<WorldBlockStateKey> returnPendingWorldBlockStateCheckKeys = new HashSet<>();

    private Map<WatchedBlockStateKey, WatchedBlockState> returnWatchedBlockStates = new LinkedHashMap<>();

    /**
     * Set by flushBeforeReturn and tickReturnFlush while return buffers hold entries, and cleared
     * once they are drained or by clearRuntime.
     */
    private boolean returnFlushActive;


    /**
     * Per-player index into the 150 box positions, so each pass resumes where the previous one
     * stopped.
     */
    private final Map<UUID, Integer> playerLocalWatchCursors = new HashMap<>();

    /**
     * Special watches keyed by dimension and position; used as a round-robin queue by removing the
     * head and reinserting it at the tail.
     */
    private final Map<WorldBlockStateKey, WatchedSpecialBlockEntityState> watchedSpecialBlockEntities = new LinkedHashMap<>();

    /**
     * Game time of the last drain of the player queue, so a second call in the same tick does
     * nothing.
     */
    private long lastPendingBlockStateCheckTick = -1L;

    /**
     * Game time of the last cleanup run; -1 means no run yet, which lets the first call proceed
     * immediately.
     */
    private long lastWatchedBlockStateCleanupTick = -1L;

    /**
     * Game time for which playerLocalWatchBudgetUsed is counted; a new game time resets the count.
     */
    private long lastPlayerLocalWatchBudgetTick = -1L;

    private int playerLocalWatchBudgetUsed;

    /**
     * Game time of the last special watch run, preventing two runs in one tick.
     */
    private long lastSpecialBlockEntityWatchTick = -1L;

    /**
     * Each collaborator below may be null; the private helpers substitute a null tag, reference
     * equality, a false flag, or no recording.
     */
    private final BlockEntityTagCapturer blockEntityTagCapturer;

    private final BlockEntityTagComparator blockEntityTagComparator;

    private final BlockEntityNbtChangeDetector blockEntityNbtChangeDetector;

    private final PlayerBlockImpactRecorder playerBlockImpactRecorder;

    private final WorldBlockImpactRecorder worldBlockImpactRecorder;

    private final Predicate<ServerPlayer> canTrackBlockStateChanges;

    private final BooleanSupplier shouldPausePassiveWorldWatch;

    private final BooleanSupplier shouldBackoffPassiveWorldWatch;

    /**
     * Stores the collaborators without checking them, since every use goes through a null-tolerant
     * helper.
     */
    public PassiveBlockWatchCoordinator(
            BlockEntityTagCapturer blockEntityTagCapturer,
            BlockEntityTagComparator blockEntityTagComparator,
            BlockEntityNbtChangeDetector blockEntityNbtChangeDetector,
            PlayerBlockImpactRecorder playerBlockImpactRecorder,
            WorldBlockImpactRecorder worldBlockImpactRecorder,
            Predicate<ServerPlayer> canTrackBlockStateChanges,
            BooleanSupplier shouldPausePassiveWorldWatch,
            BooleanSupplier shouldBackoffPassiveWorldWatch) {
        this.blockEntityTagCapturer = blockEntityTagCapturer;
        this.blockEntityTagComparator = blockEntityTagComparator;
        this.blockEntityNbtChangeDetector = blockEntityNbtChangeDetector;
        this.playerBlockImpactRecorder = playerBlockImpactRecorder;
        this.worldBlockImpactRecorder = worldBlockImpactRecorder;
        this.canTrackBlockStateChanges = canTrackBlockStateChanges;
        this.shouldPausePassiveWorldWatch = shouldPausePassiveWorldWatch;
        this.shouldBackoffPassiveWorldWatch = shouldBackoffPassiveWorldWatch;
    }

    /**
     * Snapshots a small box around center and queues one delayed player check per loaded position.
     * Radii are clamped to 0..1 horizontally and 0..2 vertically: radii 4 and 4 become 1 and 2,
     * giving 3*5*3 = 45 positions, while negative radii give only center itself.
     */
    public void captureNearbyBlockStateCheck(
            ServerPlayer player,
            BlockPos center,
            int horizontalRadius,
            int verticalRadius) {
        // The tracking predicate is checked first; a null center or a player whose m_20194_ is
        // null is ignored.
        if (!canTrackBlockStateChanges(player) || center == null || player.m_20194_() == null) {
            return;
        }

        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Skips capturing entirely when paused, backing off, or when more than 96 items are
        // already queued, watched or awaiting return flush.
        if (shouldPausePassiveWorldWatch() || shouldBackoffPassiveWorldWatch() || pendingDebtCount() > 96) {
            return;
        }

        int hr = Math.max(0, Math.min(horizontalRadius, 1));
        int vr = Math.max(0, Math.min(verticalRadius, 2));
        long now = player.m_20194_().m_129783_().m_46467_();

        for (int y = -vr; y <= vr; y++) {
            for (int x = -hr; x <= hr; x++) {
                for (int z = -hr; z <= hr; z++) {
                    BlockPos pos = center.m_7918_(x, y, z).m_7949_();
                    // Positions failing m_46805_ are skipped, so no check is queued for them.
                    if (!level.m_46805_(pos)) {
                        continue;
                    }
                    BlockState before = level.m_8055_(pos);
                    // A tag is captured only when the state passes m_155947_; otherwise the check
                    // holds a null tag.
                    CompoundTag beforeTag = before.m_155947_()
                            ? captureBlockEntityTag(level, pos)
                            : null;
                    // The delay of 2 is counted in polls; if this player already has a pending
                    // check for the position, the enqueue is dropped and the older snapshot wins.
                    enqueuePendingBlockStateCheck(new PendingBlockStateCheck(
                            player.m_20148_(),
                            level.m_46472_(),
                            pos,
                            before,
                            beforeTag,
                            now,
                            2));
                }
            }
        }
    }

    /**
     * Queues world checks for a box around center that compare after at least delayTicks of game
     * time. Radii are clamped to 0..5 and 0..6, so the largest box is 11*13*11 = 1573 positions; a
     * delay of 0 or less becomes 1.
     */
    public void captureWorldBlockStateCheck(
            LevelAccessor levelAccessor,
            BlockPos center,
            int horizontalRadius,
            int verticalRadius,
            int delayTicks) {
        if (!(levelAccessor instanceof ServerLevel level) || center == null) {
            return;
        }

        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // All three config switches must be on, a checkpoint must be active, and no restore may be
        // running, otherwise nothing is captured.
        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !ReLoopConfig.enableBlockImpactLedger()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()) {
            return;
        }

        // Uses the same pause, backoff and 96-item limit as the player capture.
        if (shouldPausePassiveWorldWatch() || shouldBackoffPassiveWorldWatch() || pendingDebtCount() > 96) {
            return;
        }

        int hr = Math.max(0, Math.min(horizontalRadius, 5));
        int vr = Math.max(0, Math.min(verticalRadius, 6));
        long now = server.m_129783_().m_46467_();

        for (int y = -vr; y <= vr; y++) {
            for (int x = -hr; x <= hr; x++) {
                for (int z = -hr; z <= hr; z++) {
                    BlockPos pos = center.m_7918_(x, y, z).m_7949_();
                    if (!level.m_46805_(pos)) {
                        continue;
                    }
                    BlockState before = level.m_8055_(pos);
                    CompoundTag beforeTag = before.m_155947_()
                            ? captureBlockEntityTag(level, pos)
                            : null;
                    // Duplicates are detected by dimension and position only, so a second event at
                    // a pending position keeps the first snapshot.
                    enqueuePendingWorldBlockStateCheck(new PendingWorldBlockStateCheck(
                            level.m_46472_(),
                            pos,
                            before,
                            beforeTag,
                            now,
                            Math.max(1, delayTicks)));
                }
            }
        }
    }

    /**
     * Starts a long-lived watch on one block entity the player touched, keeping its first state
     * and tag as the baseline. Requests are dropped when the player is null, not in a ServerLevel,
     * untracked, paused or backing off, or when the position fails m_46805_ or m_7702_ returns
     * null.
     */
    public void watchSpecialBlockEntityInteraction(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!canTrackBlockStateChanges(player)) {
            return;
        }
        if (shouldPausePassiveWorldWatch() || shouldBackoffPassiveWorldWatch()) {
            return;
        }
        if (!level.m_46805_(pos) || level.m_7702_(pos) == null) {
            return;
        }

        WorldBlockStateKey key = new WorldBlockStateKey(level.m_46472_(), pos);
        // With 1024 watches and a new key, the position gets a single world check with delay 2
        // instead of a watch.
        if (!watchedSpecialBlockEntities.containsKey(key)
                && watchedSpecialBlockEntities.size() >= SPECIAL_BLOCK_ENTITY_WATCH_MAX_SIZE) {
            captureWorldBlockStateCheck(
                    level,
                    pos,
                    0,
                    0,
                    2);
            return;
        }

        BlockState state = level.m_8055_(pos);
        CompoundTag tag = captureBlockEntityTag(level, pos);
        // A null tag means no watch is started, because tickSpecialBlockEntityWatch needs a
        // baseline tag to compare with.
        if (tag == null) {
            return;
        }
        // putIfAbsent keeps an existing watch's baseline and creation time, so repeated
        // interactions do not extend its age limit.
        watchedSpecialBlockEntities.putIfAbsent(
                key,
                new WatchedSpecialBlockEntityState(state, tag, player.m_20194_().m_129783_().m_46467_()));
    }

    public void tickPlayer(ServerPlayer player, ReLoopWorldData worldData) {
        tickPlayerLocalBlockStateWatch(player, worldData);
    }

    /**
     * Pausing stops all three server-side drains; player box scanning is driven separately through
     * tickPlayer.
     */
    public void tickServer(MinecraftServer server) {
        if (shouldPausePassiveWorldWatch()) {
            return;
        }

        tickPendingBlockStateChecks(server);
        tickPendingWorldBlockStateChecks(server);
        tickSpecialBlockEntityWatch(server);
    }

    /**
     * Moves all live player checks, world checks and watched baselines into the return buffers,
     * leaving the special block-entity watches live. When the return buffers are empty, the live
     * collections are handed over by reference and replaced with new ones; otherwise their
     * contents are appended and the live ones cleared. Player cursors restart at 0 afterwards.
     */
    public void flushBeforeReturn(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // When this is false, the return deques and the watched map are empty, so replacing them
        // drops nothing except possibly stale key-set entries.
        if (!hasPendingReturnFlush()) {
            returnPendingBlockStateChecks = pendingBlockStateChecks;
            pendingBlockStateChecks = new ArrayDeque<>();
            returnPendingBlockStateCheckOverflow = pendingBlockStateCheckOverflow;
            pendingBlockStateCheckOverflow = new ArrayDeque<>();
            returnPendingBlockStateCheckKeys = pendingBlockStateCheckKeys;
            pendingBlockStateCheckKeys = new HashSet<>();

            returnPendingWorldBlockStateChecks = pendingWorldBlockStateChecks;
            pendingWorldBlockStateChecks = new ArrayDeque<>();
            returnPendingWorldBlockStateCheckOverflow = pendingWorldBlockStateCheckOverflow;
            pendingWorldBlockStateCheckOverflow = new ArrayDeque<>();
            returnPendingWorldBlockStateCheckKeys = pendingWorldBlockStateCheckKeys;
            pendingWorldBlockStateCheckKeys = new HashSet<>();

            returnWatchedBlockStates = watchedBlockStates;
            watchedBlockStates = new LinkedHashMap<>();
        } else {
            returnPendingBlockStateChecks.addAll(pendingBlockStateChecks);
            returnPendingBlockStateCheckOverflow.addAll(pendingBlockStateCheckOverflow);
            returnPendingBlockStateCheckKeys.addAll(pendingBlockStateCheckKeys);
            returnPendingWorldBlockStateChecks.addAll(pendingWorldBlockStateChecks);
            returnPendingWorldBlockStateCheckOverflow.addAll(pendingWorldBlockStateCheckOverflow);
            returnPendingWorldBlockStateCheckKeys.addAll(pendingWorldBlockStateCheckKeys);
            returnWatchedBlockStates.putAll(watchedBlockStates);

            pendingBlockStateChecks.clear();
            pendingBlockStateCheckOverflow.clear();
            pendingBlockStateCheckKeys.clear();
            pendingWorldBlockStateChecks.clear();
            pendingWorldBlockStateCheckOverflow.clear();
            pendingWorldBlockStateCheckKeys.clear();
            watchedBlockStates.clear();
        }

        playerLocalWatchCursors.clear();
        // True only if the move brought at least one entry into the return buffers.
        returnFlushActive = hasPendingReturnFlush();
    }

    public boolean hasPendingReturnFlush() {
        return pendingReturnFlushCount() > 0;
    }

    /**
     * Key sets are left out because they only mirror entries already counted in the deques.
     */
    public int pendingReturnFlushCount() {
        return returnPendingBlockStateChecks.size()
                + returnPendingBlockStateCheckOverflow.size()
                + returnPendingWorldBlockStateChecks.size()
                + returnPendingWorldBlockStateCheckOverflow.size()
                + returnWatchedBlockStates.size();
    }

    /**
     * Resolves return-side work one item per attempt in a fixed order: player main, player
     * overflow, world main, world overflow, then watched baselines. An item whose level is null or
     * fails m_46805_ goes back to the tail of its own deque and counts as an attempt without being
     * resolved. Returns the number resolved; with maxChecks 4 and a deque holding unloaded A and
     * loaded B, the result is 1 and A remains.
     */
    public int tickReturnFlush(MinecraftServer server, int maxChecks, long maxNanos) {
        if (server == null || maxChecks <= 0 || maxNanos <= 0L || !hasPendingReturnFlush()) {
            return 0;
        }

        returnFlushActive = true;
        long startedAt = System.nanoTime();
        int attempts = 0;
        int resolved = 0;

        // The time limit is ignored on the first attempt, so every call that passes the guard
        // makes at least one attempt.
        while (attempts < maxChecks
                && hasPendingReturnFlush()
                && (attempts <= 0 || System.nanoTime() - startedAt < maxNanos)) {
            boolean completed;
            if (!returnPendingBlockStateChecks.isEmpty()) {
                PendingBlockStateCheck check = returnPendingBlockStateChecks.pollFirst();
                completed = reconcileReturnPlayerBlockCheck(server, check);
                if (!completed && check != null) {
                    returnPendingBlockStateChecks.addLast(check);
                }
            } else if (!returnPendingBlockStateCheckOverflow.isEmpty()) {
                PendingBlockStateCheck check = returnPendingBlockStateCheckOverflow.pollFirst();
                completed = reconcileReturnPlayerBlockCheck(server, check);
                if (!completed && check != null) {
                    returnPendingBlockStateCheckOverflow.addLast(check);
                }
            } else if (!returnPendingWorldBlockStateChecks.isEmpty()) {
                PendingWorldBlockStateCheck check = returnPendingWorldBlockStateChecks.pollFirst();
                completed = reconcileReturnWorldBlockCheck(server, check);
                if (!completed && check != null) {
                    returnPendingWorldBlockStateChecks.addLast(check);
                }
            } else if (!returnPendingWorldBlockStateCheckOverflow.isEmpty()) {
                PendingWorldBlockStateCheck check = returnPendingWorldBlockStateCheckOverflow.pollFirst();
                completed = reconcileReturnWorldBlockCheck(server, check);
                if (!completed && check != null) {
                    returnPendingWorldBlockStateCheckOverflow.addLast(check);
                }
            } else {
                completed = reconcileOneReturnWatchedBlockState(server);
            }

            attempts++;
            if (completed) {
                resolved++;
            }
        }

        // Once everything is drained, the key sets and the watched map are emptied too, which
        // resets duplicate detection for the next flush.
        if (!hasPendingReturnFlush()) {
            returnFlushActive = false;
            returnPendingBlockStateCheckKeys.clear();
            returnPendingWorldBlockStateCheckKeys.clear();
            returnWatchedBlockStates.clear();
        }

        return resolved;
    }

    /**
     * Compares a moved player check right away, ignoring its remaining delay. Returns false only
     * when the level is null or the position fails m_46805_; a null check counts as done.
     */
    private boolean reconcileReturnPlayerBlockCheck(MinecraftServer server, PendingBlockStateCheck check) {
        if (check == null) {
            return true;
        }

        ServerLevel level = server.m_129880_(check.dimension);
        if (level == null || !level.m_46805_(check.pos)) {
            return false;
        }

        BlockState after = level.m_8055_(check.pos);
        CompoundTag afterTag = after.m_155947_()
                ? captureBlockEntityTag(level, check.pos)
                : null;
        boolean stateChanged = !after.equals(check.beforeState);
        boolean nbtChanged = hasBlockEntityNbtChange(check.beforeBlockEntityTag, afterTag);
        if (stateChanged || nbtChanged) {
            // The change is credited to the player if m_11259_ finds them and m_213877_ is false;
            // otherwise it is recorded as a world impact.
            ServerPlayer owner = server.m_6846_().m_11259_(check.playerId);
            if (owner != null && !owner.m_213877_()) {
                recordPlayerBlockImpact(
                        owner,
                        check.pos,
                        check.beforeState,
                        after,
                        check.beforeBlockEntityTag,
                        afterTag);
            } else {
                recordWorldBlockImpact(
                        level,
                        check.pos,
                        check.beforeState,
                        after,
                        check.beforeBlockEntityTag,
                        afterTag);
            }
        }

        returnPendingBlockStateCheckKeys.remove(new WatchedBlockStateKey(
                check.playerId,
                check.dimension,
                check.pos));
        return true;
    }

    /**
     * Return-side world check: the same immediate comparison as the player version, but change
     * detection uses areBlockEntityTagsEqual rather than hasBlockEntityNbtChange.
     */
    private boolean reconcileReturnWorldBlockCheck(MinecraftServer server, PendingWorldBlockStateCheck check) {
        if (check == null) {
            return true;
        }

        ServerLevel level = server.m_129880_(check.dimension);
        if (level == null || !level.m_46805_(check.pos)) {
            return false;
        }

        BlockState currentState = level.m_8055_(check.pos);
        CompoundTag currentTag = currentState.m_155947_()
                ? captureBlockEntityTag(level, check.pos)
                : null;
        if (!check.state.equals(currentState)
                || !areBlockEntityTagsEqual(check.blockEntityTag, currentTag)) {
            recordWorldBlockImpact(level, check.pos, check.state, currentState, check.blockEntityTag, currentTag);
        }

        returnPendingWorldBlockStateCheckKeys.remove(new WorldBlockStateKey(
                check.dimension,
                check.pos));
        return true;
    }

    /**
     * Takes the head of the returned baselines and compares it with the world. An entry that
     * cannot be read is removed and put back, landing at the tail, and the call reports false.
     */
    private boolean reconcileOneReturnWatchedBlockState(MinecraftServer server) {
        if (returnWatchedBlockStates.isEmpty()) {
            return true;
        }

        Iterator<Map.Entry<WatchedBlockStateKey, WatchedBlockState>> iterator =
                returnWatchedBlockStates.entrySet().iterator();
        if (!iterator.hasNext()) {
            return true;
        }

        Map.Entry<WatchedBlockStateKey, WatchedBlockState> entry = iterator.next();
        WatchedBlockStateKey key = entry.getKey();
        WatchedBlockState watched = entry.getValue();
        // The entry is removed before the level lookup so that the put on failure re-inserts it at
        // the tail instead of leaving it at the head.
        iterator.remove();
        if (key == null || watched == null) {
            return true;
        }

        ServerLevel level = server.m_129880_(key.dimension);
        if (level == null || !level.m_46805_(key.pos)) {
            returnWatchedBlockStates.put(key, watched);
            return false;
        }

        BlockState current = level.m_8055_(key.pos);
        CompoundTag currentTag = current.m_155947_()
                ? captureBlockEntityTag(level, key.pos)
                : null;
        boolean stateChanged = !current.equals(watched.state);
        boolean nbtChanged = hasBlockEntityNbtChange(watched.blockEntityTag, currentTag);
        if (stateChanged || nbtChanged) {
            ServerPlayer owner = server.m_6846_().m_11259_(key.playerId);
            if (owner != null && !owner.m_213877_()) {
                recordPlayerBlockImpact(
                        owner,
                        key.pos,
                        watched.state,
                        current,
                        watched.blockEntityTag,
                        currentTag);
            } else {
                recordWorldBlockImpact(
                        level,
                        key.pos,
                        watched.state,
                        current,
                        watched.blockEntityTag,
                        currentTag);
            }
        }

        return true;
    }

    /**
     * Asks ticketScope for one request per return-side entry, walking the buffers in the same
     * order tickReturnFlush drains them and stopping after maxRequests. Null entries are skipped
     * without using up the limit, and a position present in several buffers is requested once per
     * entry; each buffer passes its own reason string.
     */
    public void requestReturnFlushChunkTickets(
            MinecraftServer server,
            ReturnChunkTicketScope ticketScope,
            int maxRequests) {
        if (server == null || ticketScope == null || maxRequests <= 0 || !hasPendingReturnFlush()) {
            return;
        }

        int requested = 0;
        for (PendingBlockStateCheck check : returnPendingBlockStateChecks) {
            if (requested >= maxRequests) {
                return;
            }
            if (check == null) {
                continue;
            }
            ticketScope.request(server, check.dimension, check.pos, "pre_return_player_block_capture");
            requested++;
        }

        for (PendingBlockStateCheck check : returnPendingBlockStateCheckOverflow) {
            if (requested >= maxRequests) {
                return;
            }
            if (check == null) {
                continue;
            }
            ticketScope.request(server, check.dimension, check.pos, "pre_return_player_block_capture_overflow");
            requested++;
        }

        for (PendingWorldBlockStateCheck check : returnPendingWorldBlockStateChecks) {
            if (requested >= maxRequests) {
                return;
            }
            if (check == null) {
                continue;
            }
            ticketScope.request(server, check.dimension, check.pos, "pre_return_world_block_capture");
            requested++;
        }

        for (PendingWorldBlockStateCheck check : returnPendingWorldBlockStateCheckOverflow) {
            if (requested >= maxRequests) {
                return;
            }
            if (check == null) {
                continue;
            }
            ticketScope.request(server, check.dimension, check.pos, "pre_return_world_block_capture_overflow");
            requested++;
        }

        for (WatchedBlockStateKey key : returnWatchedBlockStates.keySet()) {
            if (requested >= maxRequests) {
                return;
            }
            if (key == null) {
                continue;
            }
            ticketScope.request(server, key.dimension, key.pos, "pre_return_watched_block_capture");
            requested++;
        }
    }

    /**
     * Sum of all live queues, watched baselines, special watches and return-side work; the capture
     * methods refuse new work above 96.
     */
    public int pendingDebtCount() {
        return pendingBlockStateChecks.size()
                + pendingBlockStateCheckOverflow.size()
                + pendingWorldBlockStateChecks.size()
                + pendingWorldBlockStateCheckOverflow.size()
                + watchedBlockStates.size()
                + watchedSpecialBlockEntities.size()
                + pendingReturnFlushCount();
    }

    public void clearAdvisoryBacklog() {
        clearLiveAdvisoryStateAfterReturn();
    }

    /**
     * Empties every live collection and resets every tick guard so the next tick's drains run at
     * once; return buffers and returnFlushActive are left as they are.
     */
    public void clearLiveAdvisoryStateAfterReturn() {
        pendingBlockStateChecks.clear();
        pendingBlockStateCheckOverflow.clear();
        pendingBlockStateCheckKeys.clear();
        pendingWorldBlockStateChecks.clear();
        pendingWorldBlockStateCheckOverflow.clear();
        pendingWorldBlockStateCheckKeys.clear();
        watchedBlockStates.clear();
        watchedSpecialBlockEntities.clear();
        playerLocalWatchCursors.clear();
        lastPendingBlockStateCheckTick = -1L;
        lastWatchedBlockStateCleanupTick = -1L;
        lastPlayerLocalWatchBudgetTick = -1L;
        playerLocalWatchBudgetUsed = 0;
        lastSpecialBlockEntityWatchTick = -1L;
    }

    /**
     * Clears the live state and also discards every return-side buffer without reconciling it.
     */
    public void clearRuntime() {
        clearLiveAdvisoryStateAfterReturn();
        returnPendingBlockStateChecks.clear();
        returnPendingBlockStateCheckOverflow.clear();
        returnPendingBlockStateCheckKeys.clear();
        returnPendingWorldBlockStateChecks.clear();
        returnPendingWorldBlockStateCheckOverflow.clear();
        returnPendingWorldBlockStateCheckKeys.clear();
        returnWatchedBlockStates.clear();
        returnFlushActive = false;
    }

    public void clearAll() {
        clearRuntime();
    }

    private void tickPendingBlockStateChecks(ServerPlayer player) {
        if (player == null) {
            return;
        }
        tickPendingBlockStateChecks(player.m_20194_());
    }

    /**
     * Drains the player check queue once per game time. Each poll takes the head: a check with
     * delay left is decremented and requeued at the tail, an unreadable position gets a retry
     * delay, and a readable one is compared and its key released. With one queued check of delay
     * 2, ticks 1 and 2 count it down to 0 and tick 3 compares it.
     */
    private void tickPendingBlockStateChecks(MinecraftServer server) {
        if (server == null) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        if (now == lastPendingBlockStateCheckTick) {
            return;
        }
        lastPendingBlockStateCheckTick = now;

        // Promoting first lets overflow entries fill space freed by the previous tick.
        promotePendingBlockStateCheckOverflow();
        if (pendingBlockStateChecks.isEmpty()) {
            if (pendingBlockStateCheckOverflow.isEmpty()) {
                // Both deques are empty here, so any keys left in the set no longer match a queued
                // check and are dropped.
                pendingBlockStateCheckKeys.clear();
            }
            return;
        }

        int budget = shouldBackoffPassiveWorldWatch()
                ? PASSIVE_BACKOFF_BLOCK_STATE_CHECK_BUDGET
                : BLOCK_STATE_CHECK_MAX_PER_TICK;
        // Fixed before the loop, so a requeued check is not polled twice in one run when the queue
        // is shorter than the budget.
        int attempts = Math.min(budget, pendingBlockStateChecks.size());
        while (attempts-- > 0) {
            PendingBlockStateCheck check = pendingBlockStateChecks.pollFirst();
            if (check == null) {
                continue;
            }

            if (check.delayTicks > 0) {
                check.delayTicks--;
                pendingBlockStateChecks.addLast(check);
                continue;
            }

            ServerLevel level = server.m_129880_(check.dimension);
            if (level == null || !level.m_46805_(check.pos)) {
                // delayTicks is 0 at this point, so the retry always starts at 40 polls.
                check.delayTicks = Math.max(check.delayTicks, BLOCK_STATE_CHECK_UNLOADED_RETRY_DELAY_TICKS);
                pendingBlockStateChecks.addLast(check);
                continue;
            }

            BlockState after = level.m_8055_(check.pos);
            CompoundTag afterTag = after.m_155947_()
                    ? captureBlockEntityTag(level, check.pos)
                    : null;
            if (!after.equals(check.beforeState)
                    || hasBlockEntityNbtChange(check.beforeBlockEntityTag, afterTag)) {
                ServerPlayer owner = server.m_6846_().m_11259_(check.playerId);
                if (owner != null && !owner.m_213877_()) {
                    recordPlayerBlockImpact(
                            owner,
                            check.pos,
                            check.beforeState,
                            after,
                            check.beforeBlockEntityTag,
                            afterTag);
                } else {
                    recordWorldBlockImpact(
                            level,
                            check.pos,
                            check.beforeState,
                            after,
                            check.beforeBlockEntityTag,
                            afterTag);
                }
            }
            // The key is released only when the comparison is done, so a position stays
            // deduplicated while it is delayed or waiting for its level.
            removePendingBlockStateCheckKey(check);
        }
        // Refills the main queue from overflow after the drain.
        promotePendingBlockStateCheckOverflow();
    }

    /**
     * Drains world checks using game-time delays. Unlike the player drain, this has no
     * once-per-tick guard. When no checkpoint is active or a restore is running, all pending world
     * checks and their keys are discarded instead of compared.
     */
    private void tickPendingWorldBlockStateChecks(MinecraftServer server) {
        if (server == null) {
            return;
        }

        promotePendingWorldBlockStateCheckOverflow();
        if (pendingWorldBlockStateChecks.isEmpty()) {
            if (pendingWorldBlockStateCheckOverflow.isEmpty()) {
                pendingWorldBlockStateCheckKeys.clear();
            }
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            pendingWorldBlockStateChecks.clear();
            pendingWorldBlockStateCheckOverflow.clear();
            pendingWorldBlockStateCheckKeys.clear();
            return;
        }

        long now = server.m_129783_().m_46467_();
        int budget = shouldBackoffPassiveWorldWatch()
                ? PASSIVE_BACKOFF_WORLD_BLOCK_STATE_CHECK_BUDGET
                : WORLD_BLOCK_STATE_CHECK_MAX_PER_TICK;
        int attempts = Math.min(budget, pendingWorldBlockStateChecks.size());
        while (attempts-- > 0) {
            PendingWorldBlockStateCheck check = pendingWorldBlockStateChecks.pollFirst();
            if (check == null) {
                continue;
            }

            // A check created at game time 1000 with delay 2 is requeued until game time 1002,
            // then compared.
            if (now - check.gameTime < check.delayTicks) {
                pendingWorldBlockStateChecks.addLast(check);
                continue;
            }

            ServerLevel level = server.m_129880_(check.dimension);
            if (level == null || !level.m_46805_(check.pos)) {
                // The retry keeps the original snapshot but restarts the clock at now with a
                // 60-tick delay, and the key stays in the set so duplicates remain blocked.
                pendingWorldBlockStateChecks.addLast(new PendingWorldBlockStateCheck(
                        check.dimension,
                        check.pos,
                        check.state,
                        check.blockEntityTag,
                        now,
                        WORLD_BLOCK_STATE_CHECK_UNLOADED_RETRY_DELAY_TICKS));
                continue;
            }

            BlockState currentState = level.m_8055_(check.pos);
            CompoundTag currentTag = currentState.m_155947_()
                    ? captureBlockEntityTag(level, check.pos)
                    : null;
            if (!check.state.equals(currentState)
                    || !areBlockEntityTagsEqual(check.blockEntityTag, currentTag)) {
                recordWorldBlockImpact(level, check.pos, check.state, currentState, check.blockEntityTag, currentTag);
            }
            pendingWorldBlockStateCheckKeys.remove(new WorldBlockStateKey(
                    check.dimension,
                    check.pos));
        }
        promotePendingWorldBlockStateCheckOverflow();
    }

    /**
     * Round-robin over special block-entity watches on every fifth game time. Each processed watch
     * is removed from the head and requeued at the tail unless its state now fails m_155947_ or it
     * is past the age limit. An unreadable position or a missing tag requeues it unchanged,
     * skipping the age test.
     */
    private void tickSpecialBlockEntityWatch(MinecraftServer server) {
        if (server == null || watchedSpecialBlockEntities.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        if (now == lastSpecialBlockEntityWatchTick
                || now % SPECIAL_BLOCK_ENTITY_WATCH_INTERVAL_TICKS != 0L) {
            return;
        }
        lastSpecialBlockEntityWatchTick = now;

        int budget = shouldBackoffPassiveWorldWatch()
                ? PASSIVE_BACKOFF_SPECIAL_BLOCK_ENTITY_WATCH_BUDGET
                : SPECIAL_BLOCK_ENTITY_WATCH_MAX_PER_TICK;
        int attempts = Math.min(budget, watchedSpecialBlockEntities.size());
        // attempts is fixed from the size before the loop, so the map shrinking while watches
        // expire ends the loop early via the isEmpty test.
        while (attempts-- > 0 && !watchedSpecialBlockEntities.isEmpty()) {
            Iterator<Map.Entry<WorldBlockStateKey, WatchedSpecialBlockEntityState>> iterator =
                    watchedSpecialBlockEntities.entrySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }

            Map.Entry<WorldBlockStateKey, WatchedSpecialBlockEntityState> entry = iterator.next();
            WorldBlockStateKey key = entry.getKey();
            WatchedSpecialBlockEntityState watched = entry.getValue();
            iterator.remove();
            if (key == null || watched == null) {
                continue;
            }

            ServerLevel level = server.m_129880_(key.dimension);
            if (level == null || !level.m_46805_(key.pos)) {
                watchedSpecialBlockEntities.put(key, watched);
                continue;
            }

            BlockState currentState = level.m_8055_(key.pos);
            CompoundTag currentTag = currentState.m_155947_()
                    ? captureBlockEntityTag(level, key.pos)
                    : null;

            // A state that passes m_155947_ but yields no tag is treated as not yet readable
            // rather than as a change.
            if (currentState.m_155947_() && currentTag == null) {
                watchedSpecialBlockEntities.put(key, watched);
                continue;
            }

            // Detection compares with the last observation, but recording reports baseline to
            // current, so each change is logged as the total difference since the watch began. For
            // example a chest filled, then emptied, logs baseline-to-full and then
            // baseline-to-empty.
            boolean changedSinceLastObservation = !currentState.equals(watched.lastObservedState)
                    || !areBlockEntityTagsEqual(watched.lastObservedTag, currentTag);
            if (changedSinceLastObservation) {
                recordWorldBlockImpact(
                        level,
                        key.pos,
                        watched.baselineState,
                        currentState,
                        watched.baselineTag,
                        currentTag);
                watched.lastObservedState = currentState;
                watched.lastObservedTag = currentTag == null ? null : currentTag.m_6426_();
            }

            // The watch ends once the current state fails m_155947_ or the watch is older than the
            // age limit. Otherwise the entry goes back to the tail.
            if (currentState.m_155947_()
                    && now - watched.createdGameTime <= SPECIAL_BLOCK_ENTITY_WATCH_MAX_AGE_TICKS) {
                watchedSpecialBlockEntities.put(key, watched);
            }
        }
    }

    /**
     * Adds a player check unless its player, dimension and position key is already pending,
     * returning false for duplicates and null. When the main queue has room, a new check goes
     * there directly even if older checks are still waiting in overflow.
     */
    private boolean enqueuePendingBlockStateCheck(PendingBlockStateCheck check) {
        if (check == null) {
            return false;
        }

        WatchedBlockStateKey key = new WatchedBlockStateKey(
                check.playerId,
                check.dimension,
                check.pos);
        if (!pendingBlockStateCheckKeys.add(key)) {
            return false;
        }

        if (pendingBlockStateChecks.size() < BLOCK_STATE_CHECK_MAX_QUEUE) {
            pendingBlockStateChecks.addLast(check);
        } else {
            pendingBlockStateCheckOverflow.addLast(check);
        }
        return true;
    }

    /**
     * World counterpart of enqueuePendingBlockStateCheck, keyed without a player and using the
     * larger world capacity.
     */
    private boolean enqueuePendingWorldBlockStateCheck(PendingWorldBlockStateCheck check) {
        if (check == null) {
            return false;
        }

        WorldBlockStateKey key = new WorldBlockStateKey(check.dimension, check.pos);
        if (!pendingWorldBlockStateCheckKeys.add(key)) {
            return false;
        }

        if (pendingWorldBlockStateChecks.size() < WORLD_BLOCK_STATE_CHECK_MAX_QUEUE) {
            pendingWorldBlockStateChecks.addLast(check);
        } else {
            pendingWorldBlockStateCheckOverflow.addLast(check);
        }
        return true;
    }

    /**
     * Moves up to 16 overflow checks to the tail of the main queue, stopping earlier once the main
     * queue reaches 4096; null entries are discarded without counting.
     */
    private void promotePendingBlockStateCheckOverflow() {
        if (pendingBlockStateCheckOverflow.isEmpty()) {
            return;
        }

        int promoted = 0;
        while (!pendingBlockStateCheckOverflow.isEmpty()
                && pendingBlockStateChecks.size() < BLOCK_STATE_CHECK_MAX_QUEUE
                && promoted < BLOCK_STATE_CHECK_OVERFLOW_PROMOTE_PER_TICK) {
            PendingBlockStateCheck check = pendingBlockStateCheckOverflow.pollFirst();
            if (check == null) {
                continue;
            }
            pendingBlockStateChecks.addLast(check);
            promoted++;
        }
    }

    /**
     * Moves up to 64 world overflow checks into the main world queue while it is below 8192.
     */
    private void promotePendingWorldBlockStateCheckOverflow() {
        if (pendingWorldBlockStateCheckOverflow.isEmpty()) {
            return;
        }

        int promoted = 0;
        while (!pendingWorldBlockStateCheckOverflow.isEmpty()
                && pendingWorldBlockStateChecks.size() < WORLD_BLOCK_STATE_CHECK_MAX_QUEUE
                && promoted < WORLD_BLOCK_STATE_CHECK_OVERFLOW_PROMOTE_PER_TICK) {
            PendingWorldBlockStateCheck check = pendingWorldBlockStateCheckOverflow.pollFirst();
            if (check == null) {
                continue;
            }
            pendingWorldBlockStateChecks.addLast(check);
            promoted++;
        }
    }

    /**
     * Rebuilds the same key enqueue used, so the remove matches by equals and hashCode.
     */
    private void removePendingBlockStateCheckKey(PendingBlockStateCheck check) {
        if (check == null) {
            return;
        }
        pendingBlockStateCheckKeys.remove(new WatchedBlockStateKey(
                check.playerId,
                check.dimension,
                check.pos));
    }

    /**
     * Scans part of the 150-position box around the player, comparing each position with its
     * stored baseline and recording changes as player impacts. Untracked or backing-off players
     * only trigger cleanup, and a restore in progress skips everything. The pass ends after 18
     * positions, when the global per-tick budget runs out, or after one full lap of the box,
     * storing the cursor for next time.
     */
    private void tickPlayerLocalBlockStateWatch(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null || worldData.isRestoring()) {
            return;
        }

        if (!canTrackBlockStateChanges(player)) {
            cleanupOldWatchedBlockStates(player);
            return;
        }

        if (shouldBackoffPassiveWorldWatch()) {
            cleanupOldWatchedBlockStates(player);
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        long now = server.m_129783_().m_46467_();

        // Spread players over different ticks based on their entity id
        int playerPhase = player.m_19879_() & 3;
        // The phase is 0 to 3 while the interval is 5, so a player with entity id 6 has phase 2
        // and scans at game times 2, 7, 12 and so on; game times ending in 4 or 9 never run any
        // scan.
        if (now % PLAYER_BLOCK_STATE_WATCH_INTERVAL_TICKS != playerPhase) {
            return;
        }

        ResourceKey<Level> dimension = level.m_46472_();
        BlockPos center = player.m_20183_();

        int minY = -PLAYER_BLOCK_STATE_WATCH_DOWN;
        int maxY = PLAYER_BLOCK_STATE_WATCH_UP;
        int minHorizontal = -PLAYER_BLOCK_STATE_WATCH_HORIZONTAL_RADIUS;
        int maxHorizontal = PLAYER_BLOCK_STATE_WATCH_HORIZONTAL_RADIUS;
        int sizeX = maxHorizontal - minHorizontal + 1;
        int sizeY = maxY - minY + 1;
        int sizeZ = maxHorizontal - minHorizontal + 1;
        int totalPositions = sizeX * sizeY * sizeZ;
        if (totalPositions <= 0) {
            return;
        }

        UUID playerId = player.m_20148_();
        // floorMod keeps a stored cursor within 0..149 even if it was left out of range.
        int cursor = Math.floorMod(playerLocalWatchCursors.getOrDefault(playerId, 0), totalPositions);
        int attempts = 0;
        int positionsProcessed = 0;
        int blockEntityNbtChecks = 0;

        while (attempts < totalPositions && positionsProcessed < PLAYER_BLOCK_STATE_WATCH_MAX_POSITIONS_PER_PASS) {
            // Budget is taken before each position, so a player cut short keeps the unfinished
            // cursor and resumes there on the next pass.
            if (!tryUsePlayerLocalWatchBudget(server, 1)) {
                playerLocalWatchCursors.put(playerId, cursor);
                cleanupOldWatchedBlockStates(player);
                return;
            }

            // Decode the cursor into x/y/z indices within the watch box
            int encoded = cursor;
            // x varies fastest, then y, then z; cursor 37 gives xIndex 2, yIndex 1, zIndex 1,
            // which the lines below turn into offset (0, -1, -1).
            int xIndex = encoded % sizeX;
            encoded /= sizeX;
            int yIndex = encoded % sizeY;
            encoded /= sizeY;
            int zIndex = encoded % sizeZ;

            cursor = (cursor + 1) % totalPositions;
            attempts++;
            // Positions that then fail m_46805_ still count toward the 18-position limit and the
            // global budget.
            positionsProcessed++;

            int x = minHorizontal + xIndex;
            int y = minY + yIndex;
            int z = minHorizontal + zIndex;
            BlockPos pos = center.m_7918_(x, y, z).m_7949_();
            if (!level.m_46805_(pos)) {
                continue;
            }

            BlockState currentState = level.m_8055_(pos);
            WatchedBlockStateKey key = new WatchedBlockStateKey(playerId, dimension, pos);
            WatchedBlockState watched = watchedBlockStates.get(key);

            // The first sighting only stores a baseline; changes are reported from the next scan
            // onward.
            if (watched == null) {
                // At the hard limit the position is skipped and a cleanup attempted; the cleanup
                // is still throttled because the size has not gone over the limit.
                if (watchedBlockStates.size() >= WATCHED_BLOCK_STATE_HARD_LIMIT) {
                    cleanupOldWatchedBlockStates(player);
                    continue;
                }

                CompoundTag currentTag = currentState.m_155947_()
                        ? captureBlockEntityTag(level, pos)
                        : null;
                watchedBlockStates.put(key, new WatchedBlockState(currentState, currentTag, now));
                continue;
            }

            watched.lastSeenGameTime = now;
            // The map is insertion-ordered, so a plain put would keep the old slot; removing first
            // makes it a fresh insertion at the tail.
            watchedBlockStates.remove(key);
            watchedBlockStates.put(key, watched);

            // A state change records old baseline against the fresh tag, then the baseline moves
            // to the current values so the same change is not reported again.
            if (!watched.state.equals(currentState)) {
                CompoundTag currentTag = currentState.m_155947_()
                        ? captureBlockEntityTag(level, pos)
                        : null;
                recordPlayerBlockImpact(
                        player,
                        pos,
                        watched.state,
                        currentState,
                        watched.blockEntityTag,
                        currentTag);
                watched.state = currentState;
                watched.blockEntityTag = currentTag == null ? null : currentTag.m_6426_();
                // Resetting the check time makes the next tag comparison wait a full interval
                // after a state change.
                watched.lastBlockEntityNbtCheckGameTime = now;
                continue;
            }

            // Tag-only changes are checked at most 4 times per pass and once per 10 ticks per
            // position; a new baseline starts its check time at 0, so its first tag check comes at
            // the next scan once game time reaches 10.
            if (currentState.m_155947_()
                    && blockEntityNbtChecks < BLOCK_ENTITY_NBT_WATCH_MAX_PER_TICK
                    && now - watched.lastBlockEntityNbtCheckGameTime >= BLOCK_ENTITY_NBT_WATCH_INTERVAL_TICKS) {
                blockEntityNbtChecks++;
                watched.lastBlockEntityNbtCheckGameTime = now;
                CompoundTag currentTag = captureBlockEntityTag(level, pos);
                // The check time is already advanced, so a failed capture waits another interval
                // before retrying.
                if (currentTag == null) {
                    continue;
                }

                // A position whose baseline has no tag adopts the current tag silently rather than
                // reporting it as a change.
                if (watched.blockEntityTag == null) {
                    watched.blockEntityTag = currentTag.m_6426_();
                    continue;
                }

                if (!areBlockEntityTagsEqual(watched.blockEntityTag, currentTag)) {
                    recordPlayerBlockImpact(
                            player,
                            pos,
                            watched.state,
                            currentState,
                            watched.blockEntityTag,
                            currentTag);
                    watched.blockEntityTag = currentTag.m_6426_();
                }
            }
        }

        playerLocalWatchCursors.put(playerId, cursor);
        cleanupOldWatchedBlockStates(player);
    }

    /**
     * Removes watched baselines whose owner m_11259_ cannot find or that were unseen for more than
     * 120 ticks. It covers every player's entries, the given player only supplying the server and
     * clock, and runs at most once per 20 ticks unless the map is over the hard limit.
     */
    private void cleanupOldWatchedBlockStates(ServerPlayer player) {
        if (player == null || watchedBlockStates.isEmpty() || player.m_20194_() == null) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        long now = server.m_129783_().m_46467_();

        boolean hardLimit = watchedBlockStates.size() > WATCHED_BLOCK_STATE_HARD_LIMIT;
        if (!hardLimit
                && lastWatchedBlockStateCleanupTick >= 0L
                && now - lastWatchedBlockStateCleanupTick < WATCHED_BLOCK_STATE_CLEANUP_INTERVAL_TICKS) {
            return;
        }

        lastWatchedBlockStateCleanupTick = now;

        int processed = 0;
        Iterator<Map.Entry<WatchedBlockStateKey, WatchedBlockState>> iterator =
                watchedBlockStates.entrySet().iterator();

        // Only the first 256 entries in insertion order are examined per run. A watch pass moves
        // each entry it sees to the tail, so the head holds the entries seen longest ago.
        while (iterator.hasNext() && processed < WATCHED_BLOCK_STATE_CLEANUP_MAX_PER_TICK) {
            Map.Entry<WatchedBlockStateKey, WatchedBlockState> entry = iterator.next();
            WatchedBlockStateKey key = entry.getKey();
            WatchedBlockState watched = entry.getValue();
            processed++;

            if (key == null || watched == null) {
                iterator.remove();
                continue;
            }

            // An owner missing from the player list drops the entry at once, regardless of age.
            boolean ownerOffline = server.m_6846_().m_11259_(key.playerId) == null;
            boolean expired = now - watched.lastSeenGameTime > PLAYER_BLOCK_STATE_WATCH_MAX_AGE_TICKS;

            if (ownerOffline || expired) {
                iterator.remove();
            }
        }
    }

    /**
     * Counts box positions scanned by all players in the current game time, refusing once 128
     * would be exceeded. An amount below 1 is counted as 1; for example seven players at 18 each
     * use 126, so an eighth player gets two positions before its pass stops.
     */
    private boolean tryUsePlayerLocalWatchBudget(MinecraftServer server, int amount) {
        if (server == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        if (now != lastPlayerLocalWatchBudgetTick) {
            lastPlayerLocalWatchBudgetTick = now;
            playerLocalWatchBudgetUsed = 0;
        }

        int safeAmount = Math.max(1, amount);
        if (playerLocalWatchBudgetUsed + safeAmount > PLAYER_BLOCK_STATE_WATCH_GLOBAL_POSITIONS_PER_TICK) {
            return false;
        }

        playerLocalWatchBudgetUsed += safeAmount;
        return true;
    }

    /**
     * Without a capturer every tag is null, so block-entity changes show up only through state
     * changes.
     */
    private CompoundTag captureBlockEntityTag(ServerLevel level, BlockPos pos) {
        if (blockEntityTagCapturer == null) {
            return null;
        }
        return blockEntityTagCapturer.capture(level, pos);
    }

    /**
     * Without a comparator tags are compared by reference, so equal content in two distinct
     * objects counts as different.
     */
    private boolean areBlockEntityTagsEqual(CompoundTag first, CompoundTag second) {
        if (blockEntityTagComparator == null) {
            return first == second;
        }
        return blockEntityTagComparator.areEqual(first, second);
    }

    /**
     * Without a detector, any inequality reported by areBlockEntityTagsEqual counts as a change.
     */
    private boolean hasBlockEntityNbtChange(CompoundTag before, CompoundTag after) {
        if (blockEntityNbtChangeDetector == null) {
            return !areBlockEntityTagsEqual(before, after);
        }
        return blockEntityNbtChangeDetector.hasChange(before, after);
    }

    /**
     * A missing predicate means no player is tracked.
     */
    private boolean canTrackBlockStateChanges(ServerPlayer player) {
        return canTrackBlockStateChanges != null && canTrackBlockStateChanges.test(player);
    }

    /**
     * A missing supplier means never paused; the backoff helper below works the same way.
     */
    private boolean shouldPausePassiveWorldWatch() {
        return shouldPausePassiveWorldWatch != null && shouldPausePassiveWorldWatch.getAsBoolean();
    }

    private boolean shouldBackoffPassiveWorldWatch() {
        return shouldBackoffPassiveWorldWatch != null && shouldBackoffPassiveWorldWatch.getAsBoolean();
    }

    /**
     * With no recorder the impact is dropped without notice; the world variant below does the
     * same.
     */
    private void recordPlayerBlockImpact(
            ServerPlayer player,
            BlockPos pos,
            BlockState beforeState,
            BlockState afterState,
            CompoundTag beforeTag,
            CompoundTag afterTag) {
        if (playerBlockImpactRecorder != null) {
            playerBlockImpactRecorder.record(player, pos, beforeState, afterState, beforeTag, afterTag);
        }
    }

    private void recordWorldBlockImpact(
            ServerLevel level,
            BlockPos pos,
            BlockState beforeState,
            BlockState afterState,
            CompoundTag beforeTag,
            CompoundTag afterTag) {
        if (worldBlockImpactRecorder != null) {
            worldBlockImpactRecorder.record(level, pos, beforeState, afterState, beforeTag, afterTag);
        }
    }

    /**
     * Supplies the tag stored as a block entity's snapshot; a null result is treated as no tag
     * and, in the special watch, as not yet readable.
     */
    @FunctionalInterface
    public interface BlockEntityTagCapturer {
        CompoundTag capture(ServerLevel level, BlockPos pos);
    }

    /**
     * Decides tag equality for world checks, special watches and the player box; either argument
     * may be null.
     */
    @FunctionalInterface
    public interface BlockEntityTagComparator {
        boolean areEqual(CompoundTag first, CompoundTag second);
    }

    /**
     * Decides whether two tags differ for the player-owned checks and the returned watched
     * baselines; either argument may be null.
     */
    @FunctionalInterface
    public interface BlockEntityNbtChangeDetector {
        boolean hasChange(CompoundTag before, CompoundTag after);
    }

    /**
     * Receives a change credited to a player who is online, with both snapshots; the tags may be
     * null.
     */
    @FunctionalInterface
    public interface PlayerBlockImpactRecorder {
        void record(
                ServerPlayer player,
                BlockPos pos,
                BlockState beforeState,
                BlockState afterState,
                CompoundTag beforeTag,
                CompoundTag afterTag);
    }

    /**
     * Receives a change with no online owner, including every world check and special watch.
     */
    @FunctionalInterface
    public interface WorldBlockImpactRecorder {
        void record(
                ServerLevel level,
                BlockPos pos,
                BlockState beforeState,
                BlockState afterState,
                CompoundTag beforeTag,
                CompoundTag afterTag);
    }

    /**
     * One delayed player check; its delay is mutable and counted down by one on each poll.
     */
    private static final class PendingBlockStateCheck {

        private final UUID playerId;

        private final ResourceKey<Level> dimension;

        private final BlockPos pos;

        private final BlockState beforeState;

        private final CompoundTag beforeBlockEntityTag;

        private final long gameTime;

        private int delayTicks;

        private PendingBlockStateCheck(
                UUID playerId,
                ResourceKey<Level> dimension,
                BlockPos pos,
                BlockState beforeState,
                CompoundTag beforeBlockEntityTag,
                long gameTime,
                int delayTicks) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.pos = pos.m_7949_();
            this.beforeState = beforeState;
            this.beforeBlockEntityTag = beforeBlockEntityTag == null ? null : beforeBlockEntityTag.m_6426_();
            this.gameTime = Math.max(0L, gameTime);
            this.delayTicks = Math.max(0, delayTicks);
        }
    }

    /**
     * Immutable world check compared once game time reaches gameTime plus delayTicks; retries
     * create a new instance instead of changing this one.
     */
    private static final class PendingWorldBlockStateCheck {

        private final ResourceKey<Level> dimension;

        private final BlockPos pos;

        private final BlockState state;

        private final CompoundTag blockEntityTag;

        private final long gameTime;

        private final int delayTicks;

        private PendingWorldBlockStateCheck(
                ResourceKey<Level> dimension,
                BlockPos pos,
                BlockState state,
                CompoundTag blockEntityTag,
                long gameTime,
                int delayTicks) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.state = state;
            this.blockEntityTag = blockEntityTag == null ? null : blockEntityTag.m_6426_();
            this.gameTime = Math.max(0L, gameTime);
            // A delay of at least 1 keeps a new world check from being compared in the same game
            // tick it was captured.
            this.delayTicks = Math.max(1, delayTicks);
        }
    }

    /**
     * Identity of a world-scoped position; it has no player field, so all players share one
     * pending world check or special watch per position.
     */
    private static final class WorldBlockStateKey {

        private final ResourceKey<Level> dimension;

        private final BlockPos pos;

        private WorldBlockStateKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof WorldBlockStateKey other)) {
                return false;
            }
            return this.dimension.equals(other.dimension)
                    && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.pos.hashCode();
            return result;
        }
    }

    /**
     * Identity of a player-scoped position, so two players near the same block keep separate
     * checks and baselines.
     */
    private static final class WatchedBlockStateKey {

        private final UUID playerId;

        private final ResourceKey<Level> dimension;

        private final BlockPos pos;

        private WatchedBlockStateKey(UUID playerId, ResourceKey<Level> dimension, BlockPos pos) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.pos = pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof WatchedBlockStateKey other)) {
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

    /**
     * Mutable baseline for one player and position; state and tag move forward after each reported
     * change, lastSeenGameTime drives expiry, and lastBlockEntityNbtCheckGameTime throttles tag
     * comparisons.
     */
    private static final class WatchedBlockState {

        private BlockState state;

        private CompoundTag blockEntityTag;

        private long lastSeenGameTime;

        private long lastBlockEntityNbtCheckGameTime;

        private WatchedBlockState(BlockState state, CompoundTag blockEntityTag, long gameTime) {
            this.state = state;
            this.blockEntityTag = blockEntityTag == null ? null : blockEntityTag.m_6426_();
            this.lastSeenGameTime = Math.max(0L, gameTime);
            this.lastBlockEntityNbtCheckGameTime = 0L;
        }
    }

    /**
     * The baseline fields stay fixed for reporting; the last observed pair changes only when a
     * difference is detected, and createdGameTime sets the watch's age limit.
     */
    private static final class WatchedSpecialBlockEntityState {

        private final BlockState baselineState;

        private final CompoundTag baselineTag;

        private final long createdGameTime;

        private BlockState lastObservedState;

        private CompoundTag lastObservedTag;

        private WatchedSpecialBlockEntityState(BlockState state, CompoundTag blockEntityTag, long gameTime) {
            this.baselineState = state;
            this.baselineTag = blockEntityTag == null ? null : blockEntityTag.m_6426_();
            this.lastObservedState = state;
            this.lastObservedTag = blockEntityTag == null ? null : blockEntityTag.m_6426_();
            this.createdGameTime = Math.max(0L, gameTime);
        }
    }
}

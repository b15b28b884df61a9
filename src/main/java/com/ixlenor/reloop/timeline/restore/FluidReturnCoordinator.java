/*
 * Queues fluid "wake" work for block positions around a center and drains that queue in bounded
 * batches on later ticks. forceFluidAreaSync scans a cube around the center, filters it with
 * shouldWakeFluidPosition, and enqueues tasks that are deduplicated by dimension and position.
 * tickPendingFluidWakeWork pulls tasks from the front, re-queues any that are not yet due or whose
 * level or position fails the m_46805_ check, and wakes the rest. A wake schedules fluid ticks on
 * the target and on qualifying neighbours, then pushes block updates, including through the
 * injected BlockUpdateSender. The task deque and key set must stay in step: a key is added on
 * enqueue and removed only when its task runs or clear() is called.
 */
package com.ixlenor.reloop.timeline.restore;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public final class FluidReturnCoordinator {
    /**
     * Tasks in FIFO order; tasks that are deferred are moved to the tail rather than dropped.
     */
    private final Deque<PendingFluidWakeTask> pendingFluidWakeTasks = new ArrayDeque<>();
    /**
     * Keys of the tasks currently queued, so a given dimension and position sits in the queue at
     * most once until its task is processed.
     */
    private final Set<FluidWakeKey> pendingFluidWakeKeys = new HashSet<>();

    /**
     * Consulted before the boolean property check when deciding whether a state counts as fluid
     * rollback; when it is null, only the property check applies.
     */
    private final FluidRollbackStatePredicate fluidRollbackStatePredicate;
    /**
     * May be null, in which case sendBlockUpdate does nothing.
     */
    private final BlockUpdateSender blockUpdateSender;

    public FluidReturnCoordinator(FluidRollbackStatePredicate fluidRollbackStatePredicate, BlockUpdateSender blockUpdateSender) {
        this.fluidRollbackStatePredicate = fluidRollbackStatePredicate;
        this.blockUpdateSender = blockUpdateSender;
    }

    public void forceFluidAreaSync(ServerLevel level, BlockPos center, int radius) {
        if (level == null || center == null) {
            return;
        }

        // Example: radius 5 gives min(5,1)=1 and then max(1,1)=1, and radius 0 gives max(1,0)=1,
        // so the scan always covers the 3x3x3 cube of 27 positions.
        final int safeRadius = Math.max(1, Math.min(radius, 1));
        // Uses 0 when m_7654_ is null; in both cases the new tasks are due on the next drain pass.
        final long now = level.m_7654_() == null ? 0L : level.m_7654_().m_129783_().m_46467_();

        for (int x = -safeRadius; x <= safeRadius; x++) {
            for (int y = -safeRadius; y <= safeRadius; y++) {
                for (int z = -safeRadius; z <= safeRadius; z++) {
                    final BlockPos pos = center.m_7918_(x, y, z);
                    if (!shouldWakeFluidPosition(level, pos, center)) {
                        continue;
                    }
                    // Every area-sync task allows the extra same-state pulse.
                    enqueueFluidWake(level.m_46472_(), pos, now, true);
                }
            }
        }
    }

    /**
     * Performs at most maxTasks wakes per call and examines at most as many tasks as were queued
     * when the call began, so re-queued tasks cannot spin the loop; with 10 queued and maxTasks 3,
     * it stops after 3 wakes or 10 polls.
     */
    public void tickPendingFluidWakeWork(MinecraftServer server, int maxTasks, int unloadedRetryTicks) {
        if (server == null || pendingFluidWakeTasks.isEmpty()) {
            return;
        }

        final long now = server.m_129783_().m_46467_();
        // Zero or negative inputs are raised to 1, so each call can wake at least one task and
        // retries always move forward in time.
        final int budget = Math.max(1, maxTasks);
        final int retryDelay = Math.max(1, unloadedRetryTicks);

        int processed = 0;
        int scanned = 0;
        final int scanLimit = pendingFluidWakeTasks.size();
        while (!pendingFluidWakeTasks.isEmpty() && processed < budget && scanned < scanLimit) {
            scanned++;
            final PendingFluidWakeTask task = pendingFluidWakeTasks.pollFirst();
            if (task == null) {
                continue;
            }

            // Not yet due: the task moves to the tail and its key stays in the set.
            if (now < task.nextGameTime) {
                pendingFluidWakeTasks.addLast(task);
                continue;
            }

            final ServerLevel level = server.m_129880_(task.dimension);
            // Retry later; example: now 100 and retryDelay 20 set nextGameTime to 120.
            if (level == null || !level.m_46805_(task.pos)) {
                task.nextGameTime = now + retryDelay;
                pendingFluidWakeTasks.addLast(task);
                continue;
            }

            // The key is freed before waking, so this position can be enqueued again by a later
            // sync.
            pendingFluidWakeKeys.remove(new FluidWakeKey(task.dimension, task.pos));
            wakeFluidPhysicsAt(level, task.pos, task.allowSameStatePulse);
            processed++;
        }
    }

    public int pendingCount() {
        return pendingFluidWakeTasks.size();
    }

    public boolean hasPendingWork() {
        return !pendingFluidWakeTasks.isEmpty();
    }

    /**
     * Both collections are cleared together so no key is left without a matching task.
     */
    public void clear() {
        pendingFluidWakeTasks.clear();
        pendingFluidWakeKeys.clear();
    }

    /**
     * The center always qualifies once it passes m_46805_; any other position qualifies if its own
     * state, or that of one of its six neighbours, passes isFluidOrWaterloggedRollback.
     */
    private boolean shouldWakeFluidPosition(ServerLevel level, BlockPos pos, BlockPos center) {
        if (level == null || pos == null || center == null || !level.m_46805_(pos)) {
            return false;
        }
        if (pos.equals(center)) {
            return true;
        }
        final BlockState state = level.m_8055_(pos);
        if (isFluidOrWaterloggedRollback(state)) {
            return true;
        }
        for (Direction direction : Direction.values()) {
            final BlockPos neighborPos = pos.m_121945_(direction);
            if (!level.m_46805_(neighborPos)) {
                continue;
            }
            final BlockState neighborState = level.m_8055_(neighborPos);
            if (isFluidOrWaterloggedRollback(neighborState)) {
                return true;
            }
        }
        return false;
    }

    private void enqueueFluidWake(ResourceKey<Level> dimension, BlockPos pos, long gameTime, boolean allowSameStatePulse) {
        if (dimension == null || pos == null) {
            return;
        }
        final FluidWakeKey key = new FluidWakeKey(dimension, pos);
        // Set.add returns false for a duplicate key, so a second request for a queued position is
        // ignored, even if it asks for a different pulse setting.
        if (!pendingFluidWakeKeys.add(key)) {
            return;
        }
        // A negative game time is clamped to 0.
        pendingFluidWakeTasks.addLast(new PendingFluidWakeTask(dimension, pos.m_7949_(), Math.max(0L, gameTime), allowSameStatePulse));
    }

    /**
     * The target must pass the direct check. It then gets ticks, an optional pulse and a sync.
     * Each of its six neighbours that passes the neighbour check gets ticks and a sync, but never
     * the pulse.
     */
    private void wakeFluidPhysicsAt(ServerLevel level, BlockPos pos, boolean allowSameStatePulse) {
        if (level == null || pos == null || !level.m_46805_(pos)) {
            return;
        }

        final BlockState state = level.m_8055_(pos);
        if (!isSafeDirectFluidWakeTarget(level, pos, state)) {
            return;
        }

        scheduleFluidTickIfNeeded(level, pos, state);
        if (allowSameStatePulse) {
            scheduleSameStateFluidPulse(level, pos, state);
        }
        sendSafeFluidSync(level, pos);

        for (Direction direction : Direction.values()) {
            final BlockPos neighborPos = pos.m_121945_(direction);
            if (!level.m_46805_(neighborPos)) {
                continue;
            }
            final BlockState neighborState = level.m_8055_(neighborPos);
            if (!isSafeNeighborFluidWakeTarget(level, neighborPos, neighborState)) {
                continue;
            }
            scheduleFluidTickIfNeeded(level, neighborPos, neighborState);
            sendSafeFluidSync(level, neighborPos);
        }
    }

    private void scheduleSameStateFluidPulse(ServerLevel level, BlockPos pos, BlockState state) {
        if (level == null || pos == null || state == null) {
            return;
        }
        // 对已处于流体状态的方块再调度一次流体刻，
        // 强制 Minecraft 对流体进行一次重新评估。
        if (!isFluidOrWaterloggedRollback(state)) {
            return;
        }
        try {
            final FluidState fluidState = state.m_60819_();
            if (fluidState == null || fluidState.m_76178_()) {
                return;
            }
            final Fluid fluid = fluidState.m_76152_();
            // The delay is at least 1, even if m_6718_ returns 0 or less; runtime exceptions are
            // swallowed so that one position cannot abort a whole drain batch.
            level.m_186469_(pos, fluid, Math.max(1, fluid.m_6718_(level)));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Reads the current state and passes it as both the old and the new state with flag 3, then
     * calls m_8450_ on m_7726_ and the injected sender.
     */
    private void sendSafeFluidSync(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos)) {
            return;
        }
        final BlockState refreshed = level.m_8055_(pos);
        level.m_7260_(pos, refreshed, refreshed, 3);
        level.m_7726_().m_8450_(pos);
        sendBlockUpdate(level, pos);
    }

    private void scheduleNeighborFluidTicks(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        for (Direction direction : Direction.values()) {
            final BlockPos neighborPos = pos.m_121945_(direction);
            if (!level.m_46805_(neighborPos)) {
                continue;
            }
            final BlockState neighborState = level.m_8055_(neighborPos);
            if (!isSafeNeighborFluidWakeTarget(level, neighborPos, neighborState)) {
                continue;
            }
            scheduleFluidTickIfNeeded(level, neighborPos, neighborState);
        }
    }

    /**
     * States whose fluid state is null or empty (m_76178_) are skipped. Otherwise three ticks are
     * scheduled: at 1, at delay and at delay+2. Example: if m_6718_ returns 5, the ticks fall at
     * 1, 5 and 7; if it returns 0, the delay becomes 1 and the ticks fall at 1, 1 and 3.
     */
    private void scheduleFluidTickIfNeeded(ServerLevel level, BlockPos pos, BlockState state) {
        if (level == null || pos == null || state == null) {
            return;
        }
        final FluidState fluidState = state.m_60819_();
        if (fluidState == null || fluidState.m_76178_()) {
            return;
        }
        try {
            final Fluid fluid = fluidState.m_76152_();
            final int delay = Math.max(1, fluid.m_6718_(level));
            level.m_186469_(pos, fluid, 1);
            level.m_186469_(pos, fluid, delay);
            level.m_186469_(pos, fluid, delay + 2);
        } catch (RuntimeException ignored) {
        }
    }

    @FunctionalInterface
    public interface FluidRollbackStatePredicate {
        /**
         * Returns true for states that should be treated as fluid rollback states, in addition to
         * the property check.
         */
        boolean test(BlockState state);
    }

    @FunctionalInterface
    public interface BlockUpdateSender {
        /**
         * Called once for every position synced by sendSafeFluidSync.
         */
        void send(ServerLevel level, BlockPos pos);
    }

    // Private value / task.

    private static final class PendingFluidWakeTask {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        /**
         * Not final, because each deferral for a missing level or a failed position check rewrites
         * the due time.
         */
        private long nextGameTime;
        private final boolean allowSameStatePulse;

        private PendingFluidWakeTask(ResourceKey<Level> dimension, BlockPos pos, long nextGameTime, boolean allowSameStatePulse) {
            this.dimension = dimension;
            // A null position becomes BlockPos.f_121853_, and a negative due time becomes 0.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.nextGameTime = Math.max(0L, nextGameTime);
            this.allowSameStatePulse = allowSameStatePulse;
        }
    }

    /**
     * Hash-set key compared on dimension and position only; a null position maps to
     * BlockPos.f_121853_, the same as in the task.
     */
    private static final class FluidWakeKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private FluidWakeKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof FluidWakeKey other)) {
                return false;
            }
            return Objects.equals(dimension, other.dimension)
                    && Objects.equals(pos, other.pos);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dimension, pos);
        }
    }

    // Safety target predicates.

    private boolean isSafeDirectFluidWakeTarget(ServerLevel level, BlockPos pos, BlockState state) {
        if (level == null || pos == null || state == null || !level.m_46805_(pos)) {
            return false;
        }
        // Skip block entities and risky carriers; only fluid or waterlogged rollback states are woken.
        if (state.m_155947_() || level.m_7702_(pos) != null) {
            return false;
        }
        if (isRiskyWaterloggedCarrier(state)) {
            return false;
        }
        return isFluidOrWaterloggedRollback(state);
    }

    /**
     * Unlike the direct check, this also requires a non-empty fluid state, so a state accepted
     * only by the predicate but carrying no fluid can be a direct target but never a neighbour
     * target.
     */
    private boolean isSafeNeighborFluidWakeTarget(ServerLevel level, BlockPos pos, BlockState state) {
        if (level == null || pos == null || state == null || !level.m_46805_(pos)) {
            return false;
        }
        if (state.m_155947_() || level.m_7702_(pos) != null) {
            return false;
        }
        if (isRiskyWaterloggedCarrier(state)) {
            return false;
        }
        final FluidState fluidState = state.m_60819_();
        if (fluidState == null || fluidState.m_76178_()) {
            return false;
        }
        return isFluidOrWaterloggedRollback(state);
    }

    private boolean isRiskyWaterloggedCarrier(BlockState state) {
        if (state == null) {
            // A null state counts as risky, so callers reject it.
            return true;
        }
        // 带有该属性的方块视为有风险的载体，不直接唤醒。
        if (state.m_61138_(BlockStateProperties.f_61446_)) {
            return true;
        }
        return false;
    }

    /**
     * The injected predicate is tried first; otherwise the state must have the boolean property
     * f_61362_ set to true.
     */
    private boolean isFluidOrWaterloggedRollback(BlockState state) {
        if (state == null) {
            return false;
        }
        if (fluidRollbackStatePredicate != null && fluidRollbackStatePredicate.test(state)) {
            return true;
        }
        if (!state.m_61138_(BlockStateProperties.f_61362_)) {
            return false;
        }
        try {
            // Any throwable from reading the property gives false instead of propagating.
            return Boolean.TRUE.equals(state.m_61143_(BlockStateProperties.f_61362_));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void sendBlockUpdate(ServerLevel level, BlockPos pos) {
        if (blockUpdateSender == null) {
            return;
        }
        blockUpdateSender.send(level, pos);
    }
}

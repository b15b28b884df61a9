/*
 * Tracks block writes on a ServerLevel by taking a snapshot of a position before the write and
 * comparing it afterwards. begin returns a MutationCapture, or null when nothing should be
 * tracked, and the caller passes it to finish once the write has run. finish reads the state and
 * block entity tag again and hands any changed pair to TimelineManager.INSTANCE.
 */
package com.ixlenor.reloop.timeline.world;

import com.ixlenor.reloop.timeline.TimelineManager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Thin block mutation capture wrapper.
 *
 * It snapshots the target coordinate before a block write and then hands any resulting
 * change of state or block entity data to TimelineManager.
 */
public final class UniversalBlockMutationBridge {
    private UniversalBlockMutationBridge() {}

    /**
     * Returns null, with no snapshot taken, for a non-server level, for null arguments, or when
     * TimelineManager declines the position.
     */
    public static MutationCapture begin(Level level, BlockPos pos, BlockState requestedState) {
        if (!(level instanceof ServerLevel serverLevel) || pos == null || requestedState == null) {
            return null;
        }
        TimelineManager timeline = TimelineManager.INSTANCE;
        if (!timeline.shouldCaptureUniversalBlockMutation(serverLevel, pos)) {
            return null;
        }
        BlockState beforeState = serverLevel.m_8055_(pos);
        // A tag is read only when the state passes m_155947_, so other blocks carry a null tag.
        CompoundTag beforeTag = beforeState.m_155947_() ? captureBlockEntityTag(serverLevel, pos) : null;
        // A non-air block being replaced by air counts as a break.
        if (!beforeState.m_60795_() && requestedState.m_60795_()) {
            timeline.primeUniversalBlockBreakOrigin(serverLevel, pos);
        }
        return new MutationCapture(serverLevel, pos.m_7949_(), beforeState, beforeTag);
    }

    /**
     * Accepts a null capture, so callers can pass on begin's result unchanged.
     */
    public static void finish(MutationCapture capture, BlockState returnedBeforeState) {
        if (capture == null || capture.level == null || capture.pos == null) {
            return;
        }
        ServerLevel level = capture.level;
        // A non-null before state returned by the write takes priority over the one taken in
        // begin.
        BlockState beforeState = returnedBeforeState != null ? returnedBeforeState : capture.beforeState;
        BlockState afterState = level.m_8055_(capture.pos);
        CompoundTag afterTag = afterState.m_155947_() ? captureBlockEntityTag(level, capture.pos) : null;
        // Nothing is enqueued when both state and tag are unchanged. A null tag on both sides
        // counts as unchanged.
        boolean sameState = beforeState == afterState || beforeState.equals(afterState);
        boolean sameTag = capture.beforeTag == null ? afterTag == null : capture.beforeTag.equals(afterTag);
        if (sameState && sameTag) {
            return;
        }
        TimelineManager.INSTANCE.enqueueUniversalBlockMutation(level, capture.pos, beforeState, afterState, capture.beforeTag, afterTag);
    }

    private static CompoundTag captureBlockEntityTag(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) {
            return null;
        }
        // A RuntimeException while saving is treated as no data, so a failing block entity
        // compares equal to an absent one.
        try {
            return blockEntity.m_187480_();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Carries the snapshot from begin to finish. beforeTag holds m_6426_ of the tag read in begin.
     */
    public static final class MutationCapture {
        private final ServerLevel level;
        private final BlockPos pos;
        private final BlockState beforeState;
        private final CompoundTag beforeTag;

        private MutationCapture(ServerLevel level, BlockPos pos, BlockState beforeState, CompoundTag beforeTag) {
            this.level = level;
            this.pos = pos;
            this.beforeState = beforeState;
            this.beforeTag = beforeTag == null ? null : beforeTag.m_6426_();
        }
    }
}

package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.rollback.VanillaRollbackClassifier;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.FluidState;

/**
 * Holds the checks that decide whether a recorded block change may be rolled back, which flags the
 * restored block is written with, and how the result is resent to nearby players.
 */
public final class TimelineManager {

    /**
     * The method references bind itemReturnRestorer when this field is initialized, so that field
     * must already be non-null at that point.
     */
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
            returnCleanupCoordinator,
            itemReturnRestorer::isTossed,
            itemReturnRestorer::isProtectedPlayerItemEntity
    );

    /**
     * Any queued record here makes shouldProtectTransientExplosiveRestore return true.
     */
    private final Deque<BlockImpactRecord> pendingPostExplosionRepairRecords = new ArrayDeque<>();

    /**
     * -1 means no explosion has been recorded yet; the time window check only runs for values of 0
     * or more.
     */
    private long lastExplosionRecordGameTime = -1L;

    /**
     * A null on either side never matches, not even null against null.
     */
    private boolean statesMatchForRollback(BlockState currentState, BlockState expectedState) {
        if (currentState == null || expectedState == null) return false;
        if (currentState.equals(expectedState)) return true;

        // Any two air variants count as a match.
        return currentState.m_60795_() && expectedState.m_60795_();
    }

    /**
     * Runs before the block is placed back, so drops left by its removal are not left lying beside
     * the restored block.
     */
    private void cleanupRollbackDropsBeforeRestoringBlock(
            ServerLevel level,
            BlockPos pos,
            BlockImpactRecord record,
            BlockState beforeState,
            BlockState afterState,
            BlockState currentState
    ) {
        if (level == null || pos == null || record == null || beforeState == null || afterState == null || currentState == null) return;

        // Only a non-air before state counts as a removed block, and only when the recorded after
        // state or the current state is air.
        boolean restoringRemovedBlock = !beforeState.m_60795_()
                && (afterState.m_60795_() || currentState.m_60795_());
        if (!restoringRemovedBlock) return;

        // Drops near the position are matched against the record's game time, not the current
        // time.
        int removed = dropReturnCoordinator.discardRollbackDropsNearBlock(level, pos, record.getGameTime(), true);
        if (removed > 0 && ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Removed rollback block drops before block restore: dim={}, pos={}, removed={}",
                    level.m_46472_().m_135782_(),
                    pos,
                    removed
            );
        }
    }

    /**
     * The checks run in a fixed order: an exact match first, then the protected-block veto, then
     * the broad allowances. Moving the veto below the allowances would let an air record accept
     * bedrock or a command block.
     */
    private boolean isSafeRollbackMismatch(BlockState beforeState, BlockState afterState, BlockState currentState) {
        if (beforeState == null || afterState == null || currentState == null) return false;
        if (statesMatchForRollback(currentState, beforeState) || currentState.equals(afterState)) return true;

        // Bedrock, command/admin barriers, structure blocks and similar protected blocks are rejected
        // before the broader air and fluid allowances are applied.
        if (isProtectedRollbackCurrentState(beforeState, currentState)) return false;

        // Keep generic allowances only when the resulting block has the same registry type as before/after;
        // otherwise only the fluid, transient and connectivity checks may allow the mismatch.
        if (beforeState.m_60795_()) return true;
        // If the change left air, any current block passes unless it was vetoed as protected
        // above.
        if (afterState.m_60795_()) return true;
        if (currentState.m_60734_() == beforeState.m_60734_() || currentState.m_60734_() == afterState.m_60734_()) return true;

        return isSafeFluidRollbackMismatch(beforeState, afterState, currentState)
                || isSafeTransientRollbackMismatch(beforeState, afterState, currentState)
                || isSafeConnectivityRollbackMismatch(beforeState, currentState);
    }

    /**
     * A protected block is still accepted when the same block was there before, so restoring a
     * recorded protected block is not vetoed.
     */
    private boolean isProtectedRollbackCurrentState(BlockState beforeState, BlockState currentState) {
        if (currentState == null || currentState.m_60795_()) return false;
        if (beforeState != null && currentState.m_60734_() == beforeState.m_60734_()) return false;

        // The command_block substring also covers the chain and repeating variants.
        String id = BuiltInRegistries.f_256975_.m_7981_(currentState.m_60734_()).toString().toLowerCase(Locale.ROOT);
        return id.equals("minecraft:bedrock")
                || id.equals("minecraft:end_portal")
                || id.equals("minecraft:end_gateway")
                || id.equals("minecraft:barrier")
                || id.equals("minecraft:structure_block")
                || id.equals("minecraft:jigsaw")
                || id.contains("command_block")
                || id.contains("creative_only");
    }

    /**
     * The quiet check wins over the neighbor check. For example, a falling block that replaced air
     * would also need real neighbor updates, but it still gets 50.
     */
    private int rollbackSetBlockFlags(BlockState beforeState, BlockState afterState) {
        if (shouldUseQuietPhysicsRollbackFlags(beforeState, afterState)) {
            // Falling blocks, banners, signs and similar physics/rendered blocks are written
            // without neighbor updates.
            return 50;
        }

        if (needsRealNeighborRollback(beforeState, afterState)) return 35;
        return 50;
    }

    /**
     * A missing state on either side falls back to 35.
     */
    private boolean needsRealNeighborRollback(BlockState beforeState, BlockState afterState) {
        if (beforeState == null || afterState == null) return true;

        return beforeState.m_60795_()
                || afterState.m_60795_()
                || beforeState.m_155947_()
                || afterState.m_155947_()
                || isFluidOrWaterloggedRollback(beforeState)
                || isFluidOrWaterloggedRollback(afterState)
                || isSupportSensitiveRollbackState(beforeState)
                || isSupportSensitiveRollbackState(afterState)
                || isConnectivitySensitiveRollbackState(beforeState)
                || isConnectivitySensitiveRollbackState(afterState);
    }

    private boolean shouldUseQuietPhysicsRollbackFlags(BlockState beforeState, BlockState afterState) {
        return isGravityOrPhysicsRollbackState(beforeState)
                || isGravityOrPhysicsRollbackState(afterState)
                || isDecorativeBlockEntityRollbackState(beforeState)
                || isDecorativeBlockEntityRollbackState(afterState);
    }

    /**
     * Matches on substrings of the registry id and of the block's class name. getName returns the
     * fully qualified name, so a package name containing "physics" also matches.
     */
    private boolean isGravityOrPhysicsRollbackState(BlockState state) {
        if (state == null || state.m_60795_()) return false;
        if (state.m_60734_() instanceof FallingBlock) return true;

        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        String className = state.m_60734_().getClass().getName().toLowerCase(Locale.ROOT);
        return id.contains("falling")
                || id.contains("physics")
                || className.contains("falling")
                || className.contains("physics");
    }

    /**
     * Requires a block entity first. "head" is checked only in the id, not in the class name.
     */
    private boolean isDecorativeBlockEntityRollbackState(BlockState state) {
        if (state == null || state.m_60795_()) return false;

        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        String className = state.m_60734_().getClass().getName().toLowerCase(Locale.ROOT);
        return state.m_155947_() && (
                id.contains("banner")
                        || id.contains("sign")
                        || id.contains("hanging")
                        || id.contains("skull")
                        || id.contains("head")
                        || className.contains("banner")
                        || className.contains("sign")
                        || className.contains("hanging")
                        || className.contains("skull")
        );
    }

    /**
     * The waterlogged value is read only after the property is confirmed. Any throwable while
     * reading it counts as not waterlogged.
     */
    private boolean isFluidOrWaterloggedRollback(BlockState state) {
        if (state == null) return false;
        if (isFluidRollbackState(state)) return true;
        if (!state.m_61138_(BlockStateProperties.f_61362_)) return false;

        try {
            return Boolean.TRUE.equals(state.m_61143_(BlockStateProperties.f_61362_));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void cleanupUnexpectedBlockEntityAfterRollback(ServerLevel level, BlockPos pos, BlockState expectedState) {
        if (level == null || pos == null || expectedState == null) return;
        // Leaves the position alone when the target state is meant to carry a block entity.
        if (expectedState.m_155947_()) return;

        // The rollback target has no BlockEntity, so any one still present is stale and is removed.
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return;

        level.m_46747_(pos);
        level.m_7726_().m_8450_(pos);
    }

    /**
     * Returns false when no block entity exists at pos, so the block must already be placed before
     * this is called. Any RuntimeException while loading or resending also returns false; it is
     * logged only when debug logging is on.
     */
    private boolean restoreBlockEntityTag(ServerLevel level, BlockPos pos, CompoundTag tag) {
        if (level == null || pos == null || tag == null) return false;

        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return false;

        try {
            blockEntity.m_142466_(tag.m_6426_());
            blockEntity.m_6596_();
            logBlockEntityRestoreDebug(level, pos, blockEntity, tag);

            if (blockEntity instanceof Container container) {
                container.m_6596_();
            }

            BlockState state = level.m_8055_(pos);
            // The same state is passed as both old and new, so only the update is resent; the
            // block is not changed.
            level.m_7260_(pos, state, state, 3);
            level.m_7726_().m_8450_(pos);
            sendBlockUpdateToNearbyPlayers(level, pos);
            sendBlockEntityDataToNearbyPlayers(level, pos, blockEntity);
            return true;
        } catch (RuntimeException exception) {
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn(
                        "[Re:Loop] Failed to restore block entity NBT at {} in {}.",
                        pos,
                        level.m_46472_().m_135782_(),
                        exception
                );
            }
            return false;
        }
    }

    private void logBlockEntityRestoreDebug(ServerLevel level, BlockPos pos, BlockEntity blockEntity, CompoundTag tag) {
        if (!ReLoopConfig.enableDebugLog() || level == null || pos == null || blockEntity == null || tag == null) return;

        String blockId = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_()).toString()
                .toLowerCase(Locale.ROOT);
        // Only blocks whose id contains one of these substrings are logged. "blast" catches
        // blast_furnace.
        if (!blockId.contains("furnace")
                && !blockId.contains("smoker")
                && !blockId.contains("blast")
                && !blockId.contains("machine")
                && !blockId.contains("create")) {
            return;
        }

        int itemCount = countItemsInsideBlockEntityTag(tag);
        ReLoop.LOGGER.info(
                "[Re:Loop] BlockEntity restore debug: dim={}, pos={}, block={}, be={}, tagHash={}, itemCount={}, tagKeys={}",
                level.m_46472_().m_135782_(),
                pos,
                blockId,
                blockEntity.getClass().getName(),
                tag.hashCode(),
                itemCount,
                tag.m_128431_()
        );
    }

    /**
     * Sums Count over the "Items" entries and clamps negative counts to zero. For example, counts
     * 64, 3 and -1 give 67. A tag without "Items" gives 0.
     */
    private int countItemsInsideBlockEntityTag(CompoundTag tag) {
        if (tag == null || !tag.m_128441_("Items")) return 0;

        int total = 0;
        // 10 is the compound tag type id.
        for (int i = 0; i < tag.m_128437_("Items", 10).size(); i++) {
            CompoundTag itemTag = tag.m_128437_("Items", 10).m_128728_(i);
            total += Math.max(0, itemTag.m_128445_("Count"));
        }
        return total;
    }

    private boolean isFluidRollbackState(BlockState state) {
        if (state == null) return false;

        FluidState fluidState = state.m_60819_();
        return fluidState != null && !fluidState.m_76178_();
    }

    private boolean isActualFireBlock(BlockState state) {
        if (state == null || state.m_60795_()) return false;

        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        // Exact ids only; fire blocks from other namespaces are not matched.
        return id.equals("minecraft:fire") || id.equals("minecraft:soul_fire");
    }

    private boolean isCombustionHeatSource(BlockState state) {
        if (state == null || state.m_60795_()) return false;

        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        // Substring matching, so soul_campfire and lava_cauldron also count as heat sources.
        return id.contains("lava")
                || id.contains("magma")
                || id.contains("campfire")
                || id.contains("lightning_rod");
    }

    private boolean isFireRollbackState(BlockState state) {
        return isActualFireBlock(state) || isCombustionHeatSource(state);
    }

    private boolean isCombustibleVanillaLikeState(BlockState state) {
        if (state == null || state.m_60795_()) return false;

        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        // Decided only by the id text. Any id containing one of these fragments counts, whatever
        // its actual flammability.
        return id.contains("log")
                || id.contains("wood")
                || id.contains("planks")
                || id.contains("leaves")
                || id.contains("sapling")
                || id.contains("wool")
                || id.contains("carpet")
                || id.contains("hay_block")
                || id.contains("bookshelf")
                || id.contains("fence")
                || id.contains("sign")
                || id.contains("banner")
                || id.contains("torch")
                || id.contains("flower")
                || id.contains("grass")
                || id.contains("bush")
                || id.contains("vines");
    }

    private boolean isSafeFluidRollbackMismatch(BlockState beforeState, BlockState afterState, BlockState currentState) {
        if (beforeState == null || afterState == null || currentState == null) return false;

        boolean beforeFluid = isFluidRollbackState(beforeState);
        boolean afterFluid = isFluidRollbackState(afterState);
        boolean currentFluid = isFluidRollbackState(currentState);
        // Applies only when the recorded change involved a fluid on at least one side.
        if (!beforeFluid && !afterFluid) return false;

        // For fluid records, air or any fluid at the position counts as a safe mismatch.
        if (currentState.equals(beforeState) || currentState.equals(afterState)) return true;
        if (currentState.m_60795_()) return true;
        // Any fluid is accepted, not only the recorded one. For example, water before and lava now
        // passes.
        return currentFluid;
    }

    private boolean isSafeTransientRollbackMismatch(BlockState beforeState, BlockState afterState, BlockState currentState) {
        if (beforeState == null || afterState == null || currentState == null) return false;
        if (currentState.equals(beforeState) || currentState.equals(afterState)) return true;

        // Only air counts here, e.g. TNT -> air, and only when the after state was a transient block or fluid.
        if (!currentState.m_60795_()) return false;
        // Reaching here means the current state is air; a before state of air then makes the
        // mismatch safe.
        if (beforeState.m_60795_()) return true;

        // Only the after state's id decides whether the vanished block was transient.
        String afterId = BuiltInRegistries.f_256975_.m_7981_(afterState.m_60734_()).toString().toLowerCase(Locale.ROOT);
        return afterId.contains("tnt")
                || afterId.contains("fire")
                || afterId.contains("banner")
                || afterId.contains("sign")
                || afterId.contains("torch")
                || afterId.contains("button")
                || afterId.contains("lever")
                || afterId.contains("rail")
                || afterId.contains("ladder")
                || afterId.contains("flower")
                || afterId.contains("grass")
                || afterId.contains("fern")
                || afterId.contains("bush")
                || afterId.contains("vines")
                || afterId.contains("roots")
                || afterId.contains("sprouts")
                || isFluidRollbackState(afterState);
    }

    private boolean shouldProtectTransientExplosiveRestore(MinecraftServer server, BlockState beforeState, BlockState afterState) {
        // Applies only to a TNT-like block that was recorded as replaced by air.
        if (!isTransientExplosiveBlock(beforeState) || afterState == null || !afterState.m_60795_()) return false;
        // Pending post-explosion cleanup or repair work, or an explosion recorded within the last
        // 10 ticks, protects the TNT restore.
        if (dropReturnCoordinator.hasPostExplosionDropCleanupZones() || !pendingPostExplosionRepairRecords.isEmpty()) return true;

        // The window is inclusive. For an explosion at 1000, a time of 1010 is protected and 1011
        // is not.
        if (server != null && lastExplosionRecordGameTime >= 0L) {
            long now = server.m_129783_().m_46467_();
            return now - lastExplosionRecordGameTime <= 10L;
        }
        return false;
    }

    private boolean isTransientExplosiveBlock(BlockState state) {
        if (state == null || state.m_60795_()) return false;
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        return id.contains("tnt");
    }

    /**
     * Either argument may be null. Fluid on either side, TNT or a FallingBlock on either side
     * makes the change unstable.
     */
    private boolean isFluidOrUnstableWorldMutation(BlockState beforeState, BlockState afterState) {
        boolean beforeFluid = beforeState != null && !beforeState.m_60819_().m_76178_();
        boolean afterFluid = afterState != null && !afterState.m_60819_().m_76178_();
        if (beforeFluid || afterFluid) return true;
        if (isTransientExplosiveBlock(beforeState) || isTransientExplosiveBlock(afterState)) return true;

        boolean beforeFalling = beforeState != null && beforeState.m_60734_() instanceof FallingBlock;
        boolean afterFalling = afterState != null && afterState.m_60734_() instanceof FallingBlock;
        return beforeFalling || afterFalling;
    }

    /**
     * Only the before state is checked for connectivity. Matching only the block type lets every
     * connection property differ.
     */
    private boolean isSafeConnectivityRollbackMismatch(BlockState beforeState, BlockState currentState) {
        if (beforeState == null || currentState == null) return false;
        if (!isConnectivitySensitiveRollbackState(beforeState)) return false;

        // Fences, walls, glass panes, iron bars and similar blocks can differ only in their
        // connection properties after neighboring blocks change. The same block type is safe.
        return beforeState.m_60734_() == currentState.m_60734_();
    }

    private boolean tryRepairSupportForSensitiveRollback(ServerLevel level, BlockPos pos, BlockState beforeState) {
        if (level == null || pos == null || beforeState == null) return false;
        // Already supported needs no repair and changes nothing.
        if (beforeState.m_60710_(level, pos)) return true;

        // Refresh nearby supports first, then try turning dirt below into a grass block.
        for (Direction direction : Direction.values()) {
            // The six neighbors are resent one by one, and placement is rechecked after each so
            // the loop stops at the first success.
            BlockPos supportPos = pos.m_121945_(direction);
            if (!level.m_46805_(supportPos)) continue;
            BlockState support = level.m_8055_(supportPos);
            if (support.m_60795_()) continue;

            forceSimpleBlockSync(level, supportPos, support);
            if (beforeState.m_60710_(level, pos)) return true;
        }

        BlockPos below = pos.m_7495_();
        if (level.m_46805_(below)) {
            BlockState support = level.m_8055_(below);
            // This is the only step that writes a block; it runs only when the block below is
            // Blocks.f_50493_.
            if (support.m_60713_(Blocks.f_50493_)) {
                BlockState grassBlock = Blocks.f_50440_.m_49966_();
                level.m_7731_(below, grassBlock, 50);
                level.m_5518_().m_7174_(below);
                forceSimpleBlockSync(level, below, grassBlock);
                return beforeState.m_60710_(level, pos);
            }
        }

        return false;
    }

    /**
     * Only an upper half can be repaired this way. The lower half is derived from beforeState with
     * the half switched, then placed, and the result tells whether the upper half now survives.
     */
    private boolean tryRestoreMultipartSupportCompanion(ServerLevel level, BlockPos pos, BlockState beforeState) {
        if (level == null || pos == null || beforeState == null) return false;
        if (!beforeState.m_61138_(BlockStateProperties.f_61401_)) return false;

        DoubleBlockHalf half = beforeState.m_61143_(BlockStateProperties.f_61401_);
        if (half != DoubleBlockHalf.UPPER) return false;

        BlockPos lowerPos = pos.m_7495_();
        if (!level.m_46805_(lowerPos)) return false;

        BlockState lowerState;
        try {
            // A state that rejects the half value gives up without writing anything.
            lowerState = beforeState.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER);
        } catch (RuntimeException ignored) {
            return false;
        }

        BlockState currentLower = level.m_8055_(lowerPos);
        // Never overwrites a lower position that holds something other than air or the expected
        // lower half.
        if (!currentLower.m_60795_() && !statesMatchForRollback(currentLower, lowerState)) return false;

        // Flags are chosen as if the lower half replaced air.
        level.m_7731_(lowerPos, lowerState, rollbackSetBlockFlags(lowerState, Blocks.f_50016_.m_49966_()));
        level.m_5518_().m_7174_(lowerPos);
        forceSimpleBlockSync(level, lowerPos, level.m_8055_(lowerPos));
        return beforeState.m_60710_(level, pos);
    }

    private boolean isSupportSensitiveRollbackState(BlockState state) {
        return VanillaRollbackClassifier.hasSupportDependency(state);
    }

    /**
     * Returns true for states that may be restored before their support is valid.
     */
    private boolean shouldAllowSnapshotRestoreWithoutImmediateSupport(BlockState state) {
        if (state == null || state.m_60795_()) return false;

        // Decorative block entities, physics blocks and attachable blocks such as torches,
        // lanterns, buttons, levers and rails may be restored before their support is valid.
        if (isDecorativeBlockEntityRollbackState(state)) return true;
        if (isGravityOrPhysicsRollbackState(state)) return true;

        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        String className = state.m_60734_().getClass().getName().toLowerCase(Locale.ROOT);
        return id.contains("banner")
                || id.contains("sign")
                || id.contains("hanging")
                || id.contains("skull")
                || id.contains("head")
                || id.contains("lantern")
                || id.contains("torch")
                || id.contains("candle")
                || id.contains("button")
                || id.contains("lever")
                || id.contains("rail")
                || className.contains("banner")
                || className.contains("sign")
                || className.contains("hanging")
                || className.contains("skull")
                || className.contains("lantern")
                || className.contains("torch")
                || className.contains("candle")
                || className.contains("button")
                || className.contains("lever")
                || className.contains("rail");
    }

    private boolean isConnectivitySensitiveRollbackState(BlockState state) {
        return VanillaRollbackClassifier.hasConnectivityBehavior(state);
    }

    private boolean isMultipartRollbackState(BlockState state) {
        return VanillaRollbackClassifier.hasMultipartBehavior(state);
    }

    /**
     * A double block's companion is below an upper half and above a lower half. A bed head's
     * companion lies opposite its facing, and a foot's companion lies toward it. Returns null when
     * neither property pair is present.
     */
    private BlockPos getMultipartCompanionPos(BlockPos pos, BlockState state) {
        if (pos == null || state == null || state.m_60795_()) return null;

        if (state.m_61138_(BlockStateProperties.f_61401_)) {
            DoubleBlockHalf half = state.m_61143_(BlockStateProperties.f_61401_);
            return half == DoubleBlockHalf.UPPER ? pos.m_7495_().m_7949_() : pos.m_7494_().m_7949_();
        }

        if (state.m_61138_(BlockStateProperties.f_61391_) && state.m_61138_(BlockStateProperties.f_61374_)) {
            BedPart part = state.m_61143_(BlockStateProperties.f_61391_);
            Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
            return part == BedPart.HEAD ? pos.m_121945_(facing.m_122424_()).m_7949_() : pos.m_121945_(facing).m_7949_();
        }

        return null;
    }

    /**
     * Flips the half and the bed part when present. A null, air or single-part state is returned
     * unchanged.
     */
    private BlockState getMultipartCompanionExpectedState(BlockState state) {
        if (state == null || state.m_60795_()) return state;

        BlockState expected = state;

        if (expected.m_61138_(BlockStateProperties.f_61401_)) {
            DoubleBlockHalf half = expected.m_61143_(BlockStateProperties.f_61401_);
            expected = expected.m_61124_(BlockStateProperties.f_61401_, half == DoubleBlockHalf.UPPER
                    ? DoubleBlockHalf.LOWER
                    : DoubleBlockHalf.UPPER);
        }

        if (expected.m_61138_(BlockStateProperties.f_61391_)) {
            BedPart part = expected.m_61143_(BlockStateProperties.f_61391_);
            expected = expected.m_61124_(BlockStateProperties.f_61391_, part == BedPart.HEAD
                    ? BedPart.FOOT
                    : BedPart.HEAD);
        }

        return expected;
    }

    /**
     * An unsafe target or a null expected state sends nothing.
     */
    private void forceSimpleBlockSync(ServerLevel level, BlockPos pos, BlockState expectedState) {
        if (!isSafeLoadedBlockSyncTarget(level, pos)) return;
        if (expectedState == null) return;

        // The block state is not written again; this only resends the block to nearby players.
        sendBlockUpdateToNearbyPlayers(level, pos);
    }

}

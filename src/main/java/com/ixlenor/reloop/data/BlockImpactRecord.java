/*
 * Holds one block change at a dimension and position: the block state before and after, an
 * optional block-entity tag for each side, and a game time. Fields are final. withAfterState
 * builds a new record that keeps the before side and the location and replaces only the after
 * side. hasSameFinalStateAsOriginal reports when the after side matches the before side again.
 * save and load convert to and from a CompoundTag, and load returns null when required data is
 * unusable.
 */
package com.ixlenor.reloop.data;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockImpactRecord {
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;
    private final BlockState beforeState;
    private final BlockState afterState;
    /**
     * Either tag may be null, meaning no block-entity data is held for that side. The equality
     * checks treat null as equal only to null.
     */
    private final CompoundTag beforeBlockEntityTag;
    private final CompoundTag afterBlockEntityTag;
    /**
     * Never negative, because every constructor path clamps it at zero.
     */
    private final long gameTime;

    public BlockImpactRecord(ResourceKey<Level> dimension, BlockPos pos, BlockState beforeState,
                             BlockState afterState, long gameTime) {
        this(dimension, pos, beforeState, afterState, null, null, gameTime);
    }

    public BlockImpactRecord(ResourceKey<Level> dimension, BlockPos pos, BlockState beforeState,
                             BlockState afterState, CompoundTag beforeBlockEntityTag,
                             CompoundTag afterBlockEntityTag, long gameTime) {
        this.dimension = dimension;
        this.pos = pos.m_7949_();
        this.beforeState = beforeState;
        this.afterState = afterState;
        // Tags pass through m_6426_ here, in each getter and in save. The null check keeps a
        // missing tag as null instead of calling into it.
        this.beforeBlockEntityTag = beforeBlockEntityTag == null ? null : beforeBlockEntityTag.m_6426_();
        this.afterBlockEntityTag = afterBlockEntityTag == null ? null : afterBlockEntityTag.m_6426_();
        // A negative time such as -5 is stored as 0.
        this.gameTime = Math.max(0L, gameTime);
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getBeforeState() {
        return beforeState;
    }

    public BlockState getAfterState() {
        return afterState;
    }

    public CompoundTag getBeforeBlockEntityTag() {
        return beforeBlockEntityTag == null ? null : beforeBlockEntityTag.m_6426_();
    }

    public CompoundTag getAfterBlockEntityTag() {
        return afterBlockEntityTag == null ? null : afterBlockEntityTag.m_6426_();
    }

    public long getGameTime() {
        return gameTime;
    }

    public boolean isSameLocation(BlockImpactRecord other) {
        if (other == null) {
            return false;
        }
        return dimension.equals(other.dimension) && pos.equals(other.pos);
    }

    /**
     * True only when both the state and the block-entity tag match across the two sides. For
     * example, a block removed and the same block placed back, with no tags on either side.
     */
    public boolean hasSameFinalStateAsOriginal() {
        return beforeState.equals(afterState)
                && areBlockEntityTagsEqual(beforeBlockEntityTag, afterBlockEntityTag);
    }

    public boolean hasSameAfterState(BlockState otherAfterState, CompoundTag otherAfterBlockEntityTag) {
        return afterState.equals(otherAfterState)
                && areBlockEntityTagsEqual(afterBlockEntityTag, otherAfterBlockEntityTag);
    }

    private static boolean areBlockEntityTagsEqual(CompoundTag first, CompoundTag second) {
        // Two nulls count as equal, but exactly one null counts as different, so gaining or losing
        // block-entity data counts as a change.
        if (first == null || second == null) {
            return first == second;
        }
        return first.equals(second);
    }

    public BlockImpactRecord withAfterState(BlockState newAfterState, long newGameTime) {
        // Keeps the current after tag, so only the after state and the time change.
        return withAfterState(newAfterState, afterBlockEntityTag, newGameTime);
    }

    public BlockImpactRecord withAfterState(BlockState newAfterState, CompoundTag newAfterBlockEntityTag,
                                            long newGameTime) {
        // The time only moves forward: a record at 500 updated with 420 keeps 500, and updated
        // with 600 takes 600. The before state and before tag carry over unchanged.
        return new BlockImpactRecord(dimension, pos, beforeState, newAfterState, beforeBlockEntityTag,
                newAfterBlockEntityTag, Math.max(gameTime, newGameTime));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dimension", dimension.m_135782_().toString());
        tag.m_128356_("Pos", pos.m_121878_());
        tag.m_128365_("BeforeState", NbtUtils.m_129202_(beforeState));
        tag.m_128365_("AfterState", NbtUtils.m_129202_(afterState));
        // Block-entity keys are written only when a tag exists, and load reads their absence back
        // as null.
        if (beforeBlockEntityTag != null) {
            tag.m_128365_("BeforeBlockEntity", beforeBlockEntityTag.m_6426_());
        }
        if (afterBlockEntityTag != null) {
            tag.m_128365_("AfterBlockEntity", afterBlockEntityTag.m_6426_());
        }
        tag.m_128356_("GameTime", gameTime);
        return tag;
    }

    public static BlockImpactRecord load(CompoundTag tag) {
        ResourceLocation dimensionId = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        // Returns null when the stored dimension id does not parse. The later check also returns
        // null when either state key is absent, while both block-entity keys are optional.
        if (dimensionId == null) {
            return null;
        }

        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        BlockPos pos = BlockPos.m_122022_(tag.m_128454_("Pos"));
        if (!tag.m_128441_("BeforeState") || !tag.m_128441_("AfterState")) {
            return null;
        }

        BlockState beforeState = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(),
                tag.m_128469_("BeforeState"));
        BlockState afterState = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(),
                tag.m_128469_("AfterState"));
        CompoundTag beforeBlockEntity = tag.m_128441_("BeforeBlockEntity")
                ? tag.m_128469_("BeforeBlockEntity").m_6426_()
                : null;
        CompoundTag afterBlockEntity = tag.m_128441_("AfterBlockEntity")
                ? tag.m_128469_("AfterBlockEntity").m_6426_()
                : null;

        // The constructor clamps GameTime again, so a negative stored value loads as 0.
        return new BlockImpactRecord(dimension, pos, beforeState, afterState, beforeBlockEntity,
                afterBlockEntity, tag.m_128454_("GameTime"));
    }
}

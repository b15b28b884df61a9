// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block together with one value for each of its properties. Immutable; Block keeps one instance per combination. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    // Plumbing: made by Block#stateFor only.
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** is(Block) */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** isAir */
    public boolean m_60795_() {
        return block.isAirBlock();
    }

    /** hasBlockEntity */
    public boolean m_155947_() {
        return block.hasBlockEntity();
    }

    /** isSolid: the block is not air and has collision. */
    public boolean m_280555_() {
        return !m_60795_() && block.hasCollision();
    }

    /** getFluidState: a waterlogged state holds water, otherwise the block's own fluid. */
    public FluidState m_60819_() {
        if (values.containsKey(BlockStateProperties.f_61362_) && Boolean.TRUE.equals(values.get(BlockStateProperties.f_61362_))) {
            return Fluids.WATER.defaultFluidState();
        }
        return block.getFluid().defaultFluidState();
    }

    /** canSurvive */
    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    /** updateShape */
    public BlockState m_60728_(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return block.updateShape(this, direction, neighborState, level, pos, neighborPos);
    }

    /** getCollisionShape: a full cube for a block with collision, empty otherwise. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        // Only a full cube or nothing here; in Minecraft each block gives its own collision shape,
        // such as a half-height slab.
        return block.hasCollision() ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    /** hasProperty */
    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    /** getValue */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(value);
    }

    /** setValue: the state of the same block with property set to value. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        if (Objects.equals(values.get(property), value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateFor(changed);
    }

    /** getProperties */
    public Collection<Property<?>> m_61147_() {
        return values.keySet();
    }

    /** getValues */
    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Minecraft compares block states by identity; here a state built outside Block#stateFor
        // still equals the cached one with the same block and values.
        return other instanceof BlockState state && block == state.block && values.equals(state.values);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(block) + values.hashCode();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        String text = block.toString();
        if (!values.isEmpty()) {
            text += values.entrySet().stream()
                    .map(e -> e.getKey().m_61708_() + "=" + ((Property) e.getKey()).getName((Comparable) e.getValue()))
                    .collect(Collectors.joining(",", "[", "]"));
        }
        return text;
    }
}

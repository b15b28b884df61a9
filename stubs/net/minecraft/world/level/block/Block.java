// Stand-in for Minecraft's net.minecraft.world.level.block.Block (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Block {
    private final Properties properties;
    private final List<Property<?>> stateProperties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(Properties properties, Property<?>... stateProperties) {
        this.properties = properties;
        this.stateProperties = List.of(stateProperties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : this.stateProperties) {
            // A boolean property starts false, any other property at its first value.
            Comparable<?> first = property.m_6908_().iterator().next();
            values.put(property, first instanceof Boolean ? Boolean.FALSE : first);
        }
        this.defaultState = stateFor(values);
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    // Plumbing: the canonical state of this block for the given property values.
    public final BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        return states.computeIfAbsent(key, k -> new BlockState(this, k));
    }

    public boolean isAirBlock() {
        return properties.air;
    }

    public boolean hasCollision() {
        return properties.collision && !properties.air;
    }

    public Fluid getFluid() {
        return properties.fluid;
    }

    public int getLightEmission() {
        return properties.lightEmission;
    }

    public boolean hasBlockEntity() {
        return false;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    /** Whether the state may stay at pos: a block that needs support needs a block with collision below it. */
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (!properties.needsSupport) {
            return true;
        }
        return level.m_8055_(pos.m_7495_()).m_60734_().hasCollision();
    }

    /** The state after the neighbour on side direction changed: a block that lost its support turns to air. */
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (properties.needsSupport && direction == Direction.DOWN && !canSurvive(state, level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return state;
    }

    /** Hears that the block at sourcePos (a neighbour) changed; a plain block does nothing. */
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block sourceBlock, BlockPos sourcePos) {
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }

    // Plumbing: what kind of block this is.
    public static class Properties {
        boolean air;
        boolean collision = true;
        boolean needsSupport;
        int lightEmission;
        Fluid fluid = Fluids.EMPTY;

        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            this.air = true;
            this.collision = false;
            return this;
        }

        public Properties noCollission() {
            this.collision = false;
            return this;
        }

        public Properties needsSupport() {
            this.needsSupport = true;
            return this;
        }

        public Properties lightLevel(int lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }
    }
}

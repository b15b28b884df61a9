// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    /** WATERLOGGED: a block that also holds a water source. */
    public static final BooleanProperty f_61362_ = BooleanProperty.create("waterlogged");
    /** HORIZONTAL_FACING */
    public static final DirectionProperty f_61374_ = DirectionProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    /** BED_PART */
    public static final EnumProperty<BedPart> f_61391_ = EnumProperty.create("part", BedPart.class);
    /** DOUBLE_BLOCK_HALF */
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.create("half", DoubleBlockHalf.class);
    /** DRAG: the pull of a water-carrying bubble column. */
    public static final BooleanProperty f_61446_ = BooleanProperty.create("drag");

    private BlockStateProperties() {
    }
}

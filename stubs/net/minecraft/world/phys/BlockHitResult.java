// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        super(location);
        this.direction = direction;
        this.blockPos = blockPos;
    }

    // getDirection: the face that was hit
    public Direction m_82434_() {
        return direction;
    }

    // getBlockPos
    public BlockPos m_82425_() {
        return blockPos;
    }
}

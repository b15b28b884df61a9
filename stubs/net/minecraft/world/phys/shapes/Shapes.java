// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)));

    private Shapes() {
    }

    // empty
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    // block: the full cube
    public static VoxelShape m_83144_() {
        return BLOCK;
    }
}

// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

// A shape is the union of boxes in block-local coordinates.
public class VoxelShape {
    private final List<AABB> boxes;

    // plumbing
    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    // isEmpty
    public boolean m_83281_() {
        return boxes.isEmpty();
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.material;

public class Fluids {
    // Plumbing constants (the mod names no fluid directly).
    public static final Fluid EMPTY = new Fluid("empty", 0, true);
    public static final Fluid WATER = new Fluid("water", 5, false);

    private Fluids() {
    }
}

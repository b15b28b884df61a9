// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class Fluid {
    private final String name;
    private final int tickDelay;
    private final FluidState defaultState;

    // Plumbing: a fluid is its name, its tick delay and its source state.
    public Fluid(String name, int tickDelay, boolean empty) {
        this.name = name;
        this.tickDelay = tickDelay;
        this.defaultState = new FluidState(this, empty);
    }

    /** getTickDelay: ticks between two flow updates of this fluid. */
    public int m_6718_(LevelReader level) {
        return tickDelay;
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}

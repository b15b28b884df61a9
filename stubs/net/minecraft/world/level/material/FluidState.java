// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid fluid;
    private final boolean empty;

    FluidState(Fluid fluid, boolean empty) {
        this.fluid = fluid;
        this.empty = empty;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return empty;
    }

    /** getType */
    public Fluid m_76152_() {
        return fluid;
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}

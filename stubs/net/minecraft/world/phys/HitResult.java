// Stand-in for Minecraft's net.minecraft.world.phys.HitResult (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    // plumbing: where the hit landed
    public Vec3 getLocation() {
        return location;
    }
}

// Stand-in for Minecraft's net.minecraft.world.phys.HitResult (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected HitResult(Vec3 location) {
    }
}

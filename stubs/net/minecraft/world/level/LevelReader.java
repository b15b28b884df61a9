// Stand-in for Minecraft's net.minecraft.world.level.LevelReader (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}

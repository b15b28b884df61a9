// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enemy (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}

// Stand-in for Minecraft's net.minecraft.world.level.GameType (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}

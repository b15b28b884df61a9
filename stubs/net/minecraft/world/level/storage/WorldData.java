// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.storage;

public interface WorldData {
    /** overworldData */
    ServerLevelData m_5996_();
}

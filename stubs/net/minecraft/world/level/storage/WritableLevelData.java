// Stand-in for Minecraft's net.minecraft.world.level.storage.WritableLevelData (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.storage;

public interface WritableLevelData extends LevelData {
    /** setRaining */
    void m_5565_(boolean raining);
}

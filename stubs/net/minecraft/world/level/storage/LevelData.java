// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.storage;

public interface LevelData {
    long getGameTime();

    long getDayTime();

    /** isRaining */
    boolean m_6533_();

    /** isThundering */
    boolean m_6534_();
}

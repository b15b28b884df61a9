// Stand-in for Minecraft's net.minecraft.world.level.storage.ServerLevelData (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends WritableLevelData {
    /** getRainTime */
    int m_6531_();

    /** getThunderTime */
    int m_6558_();

    /** getClearWeatherTime */
    int m_6537_();

    /** setGameTime */
    void m_6253_(long gameTime);

    /** setDayTime */
    void m_6247_(long dayTime);

    /** setThundering */
    void m_5557_(boolean thundering);

    /** setRainTime */
    void m_6399_(int rainTime);

    /** setThunderTime */
    void m_6398_(int thunderTime);

    /** setClearWeatherTime */
    void m_6393_(int clearWeatherTime);
}

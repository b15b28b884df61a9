// Stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.storage;

/** The world's own time and weather, shared by every level of a server. */
public class PrimaryLevelData implements ServerLevelData, WorldData {
    /**
     * With no constructor, every field starts at zero or false (game time 0 and no rain). The
     * game's class is instead built from the world's saved values.
     */
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private int rainTime;
    private int thunderTime;
    private int clearWeatherTime;

    @Override
    public ServerLevelData m_5996_() {
        return this;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    @Override
    public boolean m_6533_() {
        return raining;
    }

    @Override
    public boolean m_6534_() {
        return thundering;
    }

    @Override
    public void m_5565_(boolean raining) {
        this.raining = raining;
    }

    @Override
    public int m_6531_() {
        return rainTime;
    }

    @Override
    public int m_6558_() {
        return thunderTime;
    }

    @Override
    public int m_6537_() {
        return clearWeatherTime;
    }

    @Override
    public void m_6253_(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public void m_6247_(long dayTime) {
        this.dayTime = dayTime;
    }

    @Override
    public void m_5557_(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public void m_6399_(int rainTime) {
        this.rainTime = rainTime;
    }

    @Override
    public void m_6398_(int thunderTime) {
        this.thunderTime = thunderTime;
    }

    @Override
    public void m_6393_(int clearWeatherTime) {
        this.clearWeatherTime = clearWeatherTime;
    }
}

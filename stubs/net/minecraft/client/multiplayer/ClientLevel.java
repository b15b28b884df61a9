// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WritableLevelData;

// The client's copy of the level the player is in.
public class ClientLevel extends Level {
    // Plumbing
    public ClientLevel(ResourceKey<Level> dimension, ClientLevelData levelData) {
        super(dimension, levelData, true);
    }

    // The time and weather the server last told the client.
    public static class ClientLevelData implements WritableLevelData {
        private long gameTime;
        private long dayTime;
        private boolean raining;
        private boolean thundering;

        @Override
        public long getGameTime() {
            return gameTime;
        }

        public void setGameTime(long gameTime) {
            this.gameTime = gameTime;
        }

        @Override
        public long getDayTime() {
            return dayTime;
        }

        public void setDayTime(long dayTime) {
            this.dayTime = dayTime;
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
    }
}

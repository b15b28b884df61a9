// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;

/** A level of a server: its chunk source, its saved data, its players. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ServerLevelData levelData, int minBuildHeight, int height) {
        super(dimension, levelData, false, minBuildHeight, height);
        this.server = server;
        this.serverLevelData = levelData;
        this.chunkSource = new ServerChunkCache(this);
    }

    /** getServer */
    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getEntity by UUID */
    public Entity m_8791_(UUID uuid) {
        return uuid == null ? null : entitiesByUuid.get(uuid);
    }

    /** players: the server players in this level. */
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entitiesByUuid.values()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** sendBlockUpdated: the chunk source sends the block at pos to the players. */
    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        chunkSource.m_8450_(pos);
    }

    /** setDayTime */
    public void m_8615_(long dayTime) {
        serverLevelData.m_6247_(dayTime);
    }

    /** setWeatherParameters(clearTime, weatherTime, raining, thundering) */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        serverLevelData.m_6393_(clearTime);
        serverLevelData.m_6399_(weatherTime);
        serverLevelData.m_6398_(weatherTime);
        serverLevelData.m_5565_(raining);
        serverLevelData.m_5557_(thundering);
    }

    // Plumbing: one tick of every entity still in this level.
    public void tick() {
        for (Entity entity : allEntities()) {
            if (!entity.m_213877_()) {
                entity.tick();
            }
        }
    }
}

// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.server.ServerLifecycleHooks;

/** A server: its world data (time and weather), its levels by dimension, its players and advancements. */
public class MinecraftServer {
    private final PrimaryLevelData worldData = new PrimaryLevelData();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private int tickCount;

    /** Makes the overworld, the nether and the end, and becomes the current server. */
    public MinecraftServer() {
        addLevel(new ServerLevel(this, Level.OVERWORLD, worldData, -64, 384));
        addLevel(new ServerLevel(this, Level.NETHER, worldData, 0, 256));
        addLevel(new ServerLevel(this, Level.END, worldData, 0, 256));
        this.playerList = new PlayerList(this);
        ServerLifecycleHooks.setCurrentServer(this);
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.OVERWORLD);
    }

    /** getLevel: null for an unknown dimension. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return Collections.unmodifiableCollection(levels.values());
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getWorldData */
    public WorldData m_129910_() {
        return worldData;
    }

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    // ---- plumbing ----

    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: time moves on by one and every level ticks its entities. */
    public void tick() {
        tickCount++;
        worldData.m_6253_(worldData.getGameTime() + 1L);
        worldData.m_6247_(worldData.getDayTime() + 1L);
        for (ServerLevel level : levels.values().toArray(new ServerLevel[0])) {
            level.tick();
        }
    }
}

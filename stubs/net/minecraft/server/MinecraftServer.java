// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.server.ServerLifecycleHooks;

/** A server: its world data (time and weather), its levels by dimension, its players and advancements. */
public class MinecraftServer {
    private final PrimaryLevelData worldData;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private Commands commands;

    /** Makes the overworld, the nether and the end, and becomes the current server. */
    public MinecraftServer() {
        this(new PrimaryLevelData());
    }

    /**
     * Plumbing: a server started on the world a stopped server saved (as if read back from its folder): the
     * world's time and weather, each level's blocks and saved data files, and the saved players.
     */
    public MinecraftServer(MinecraftServer stopped) {
        this(stopped.worldData);
        for (ServerLevel level : levels.values()) {
            ServerLevel saved = stopped.m_129880_(level.m_46472_());
            // The saved data first: the blocks' loading may already ask for it.
            level.m_8895_().loadSavedFrom(saved.m_8895_());
            level.loadBlocksFrom(saved);
        }
        playerList.loadSavedFrom(stopped.playerList);
    }

    private MinecraftServer(PrimaryLevelData worldData) {
        this.worldData = worldData;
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

    /** Starts the server: its command tree is built, which posts Forge's RegisterCommandsEvent. */
    public void start() {
        commands = new Commands(Commands.CommandSelection.INTEGRATED);
    }

    /** getCommands: null until the server has started. */
    public Commands getCommands() {
        return commands;
    }

    /**
     * stopServer: every player is saved and removed (PlayerList.remove posts PlayerLoggedOutEvent), then every
     * level saves its saved data; the server is no longer the current one.
     */
    public void stopServer() {
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) {
            playerList.remove(player);
        }
        for (ServerLevel level : levels.values()) {
            level.m_8895_().save();
        }
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /**
     * One tick: time moves on by one; each level ticks its entities (a player's tick posts PlayerTickEvent
     * START and END). Single player runs the client in the same process, so a client (Minecraft) that exists
     * ticks next.
     */
    public void tick() {
        // Packets the clients sent since the last tick are handled first (the host runs them as server tasks
        // between ticks).
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) {
            player.f_8906_.handleReceived();
        }
        // Config files changed while the game runs are read again (Forge's config file watcher).
        ModLoadingContext.get().getConfigs().forEach(ModConfig::reloadIfChanged);
        worldData.m_6253_(worldData.getGameTime() + 1L);
        worldData.m_6247_(worldData.getDayTime() + 1L);
        for (ServerLevel level : levels.values().toArray(new ServerLevel[0])) {
            level.tick();
        }
        Minecraft client = Minecraft.m_91087_();
        if (client != null) {
            client.tick();
        }
    }
}

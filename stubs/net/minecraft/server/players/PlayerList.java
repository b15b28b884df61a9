// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** The players connected to a server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayer by UUID */
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** getViewDistance (in chunks) */
    public int m_11312_() {
        return viewDistance;
    }

    // ---- plumbing ----

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    /** Connects player and puts it into level. */
    public void addPlayer(ServerPlayer player, ServerLevel level) {
        if (!players.contains(player)) {
            players.add(player);
        }
        level.m_7967_(player);
    }

    /** Disconnects player and takes it out of its level. */
    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        Level level = player.m_9236_();
        if (level != null) {
            level.removeEntityInternal(player);
        }
    }
}

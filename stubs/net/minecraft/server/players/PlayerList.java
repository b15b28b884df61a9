// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players connected to a server. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    // The world's saved player data (its playerdata files), by player.
    private final Map<UUID, CompoundTag> savedPlayers = new LinkedHashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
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

    /**
     * respawn: the dead player comes back alive with full health in its respawn dimension, at the centre of its
     * respawn position (as the host does for a forced one); it leaves its old level (EntityLeaveLevelEvent) and
     * enters the new one (EntityJoinLevelEvent), then Forge's PlayerEvent.PlayerRespawnEvent is posted. The host
     * makes a new ServerPlayer here; the stand-in keeps the same object, which is simpler (its inventory,
     * experience and effects stay, as its death dropped nothing). The stand-in's world has no spawn point: a
     * player without a respawn point comes back where it died.
     */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        ServerLevel level = player.m_20194_().m_129880_(player.m_8963_());
        BlockPos pos = player.m_8961_();
        Level from = player.m_9236_();
        if (from != null) {
            from.removeEntityInternal(player);
        }
        player.reviveInternal();
        if (level == null || pos == null) {
            level = player.m_284548_();
        } else {
            player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.1D, pos.m_123343_() + 0.5D, player.m_8962_(), 0.0F);
        }
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }

    // ---- plumbing ----

    /** Connects player and puts it into level. */
    public void addPlayer(ServerPlayer player, ServerLevel level) {
        if (!players.contains(player)) {
            players.add(player);
        }
        level.m_7967_(player);
    }

    /**
     * placeNewPlayer: the player's saved data, if the world has any, is loaded into it; it is connected and
     * enters its level (Forge's EntityJoinLevelEvent), then Forge's PlayerEvent.PlayerLoggedInEvent is posted.
     */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag saved = savedPlayers.get(player.m_20148_());
        if (saved != null) {
            player.m_20258_(saved.m_6426_());
        }
        addPlayer(player, player.m_284548_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: Forge's PlayerEvent.PlayerLoggedOutEvent is posted, the player is saved, then it leaves. */
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savedPlayers.put(player.m_20148_(), player.m_20240_(new CompoundTag()));
        removePlayer(player);
    }

    // Plumbing: a player list of a server started on the same world reads the players the other one saved.
    public void loadSavedFrom(PlayerList other) {
        other.savedPlayers.forEach((id, tag) -> savedPlayers.put(id, tag.m_6426_()));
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

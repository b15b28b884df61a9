package com.ixlenor.reloop.example;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModLoader;

/**
 * The host's part of starting single player, in the host's order: the mods load, a server starts, a client
 * opens its world, players log in. Safe to call again in one process: the mods load only the first time
 * (their configs from that first gameDir), and every call starts a fresh server and client. What the mod keeps
 * in TimelineManager.INSTANCE is not reset here, as the mod does not reset it on a new server either (its
 * per-world data lives in the new server's levels).
 */
public final class ReLoopStart {
    private ReLoopStart() {
    }

    /**
     * Loads the mods on the classpath, then starts a fresh server with an overworld, a nether and an end (it
     * becomes ServerLifecycleHooks' current server and builds its commands, posting RegisterCommandsEvent),
     * and a fresh client showing the overworld. Ticking the server ticks that client too.
     */
    public static MinecraftServer start(Path gameDir) {
        ModLoader.loadMods(gameDir);
        MinecraftServer server = new MinecraftServer();
        server.start();
        Minecraft client = new Minecraft(new Window(854, 480, 2.0D));
        client.f_91073_ = new ClientLevel(Level.OVERWORLD, new ClientLevel.ClientLevelData());
        return server;
    }

    /**
     * A player logs in, standing at the bottom centre of pos in the overworld: it enters the level
     * (EntityJoinLevelEvent), then PlayerLoggedInEvent is posted. The first player to log in after a start
     * is the client's own player.
     */
    public static ServerPlayer join(MinecraftServer server, String name, BlockPos pos) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(id, name));
        player.setPos(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        player.m_6853_(true);
        server.m_6846_().placeNewPlayer(player);
        Minecraft client = Minecraft.m_91087_();
        if (client != null && client.f_91074_ == null) {
            client.f_91074_ = new LocalPlayer(client.f_91073_, player.m_36316_(), new ClientPacketListener());
        }
        return player;
    }
}

package com.ixlenor.reloop.example;

import com.ixlenor.reloop.data.ReLoopWorldData;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The host's part only: loads the mod (its config from the game directory given as the first argument, else
 * the working directory), starts a server, logs one player in, ticks the server until the mod has taken its
 * first checkpoint for that player (at most 2000 ticks) and stops the server, which saves. Prints what happened.
 */
public final class ReLoopExample {
    private ReLoopExample() {
    }

    public static void main(String[] args) {
        Path gameDir = Path.of(args.length > 0 ? args[0] : ".");
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerPlayer player = ReLoopStart.join(server, "Dev", new BlockPos(0, 64, 0));
        ReLoopWorldData data = ReLoopWorldData.get(server);
        int ticks = 0;
        while (ticks < 2000 && !data.getOrCreatePlayer(player.m_20148_()).isReturnHolder()) {
            server.tick();
            ticks++;
        }
        System.out.println("after " + ticks + " ticks: Dev holds the return "
                + data.getOrCreatePlayer(player.m_20148_()).isReturnHolder());
        System.out.println("checkpoint " + data.getCheckpointId() + " " + data.getCheckpointState());
        server.stopServer();
        Path config = gameDir.resolve("config").resolve("reloop-common.toml").toAbsolutePath().normalize();
        System.out.println("server stopped; config file " + config + ", written " + Files.exists(config));
    }
}

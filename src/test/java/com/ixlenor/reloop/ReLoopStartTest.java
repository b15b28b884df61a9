/*
 * Starts the mod through ReLoopStart in one temporary game directory and checks what loading and a
 * first login set up: the registered sound and the four packet types on the network channel, the
 * loop data and the return a new player gets, and the enforcement applied when the config file is
 * edited while the server runs. Each test starts its own server. The mods and their config load
 * only on the first start in the process, so the config file the third test edits is the one
 * written into this shared directory.
 */
package com.ixlenor.reloop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.example.ReLoopStart;
import com.ixlenor.reloop.network.ClientboundDeathPressurePacket;
import com.ixlenor.reloop.network.ClientboundForceRespawnPacket;
import com.ixlenor.reloop.network.ClientboundMonochromePacket;
import com.ixlenor.reloop.network.ClientboundReturnFogPacket;
import com.ixlenor.reloop.network.ReLoopNetwork;
import com.ixlenor.reloop.sound.ReLoopSounds;
import com.ixlenor.reloop.timeline.TimelineManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReLoopStartTest {
    // One for the class: the mods load once per process, with the config of the first start.
    @TempDir
    static Path gameDir;

    @Test
    void loadingRegistersTheSoundAndTheChannelsFourPackets() {
        // Each start makes the new server ServerLifecycleHooks' current one, replacing the server
        // of an earlier test, which the first assertion checks.
        MinecraftServer server = ReLoopStart.start(gameDir);

        assertSame(server, ServerLifecycleHooks.getCurrentServer());
        assertTrue(ReLoopSounds.RETURN_BY_DEATH.isPresent());
        assertSame(ReLoopSounds.RETURN_BY_DEATH.get(),
                BuiltInRegistries.f_256894_.m_7745_(new ResourceLocation("reloop", "return-by-death")));
        // Discriminators 0 to 3 must map to exactly these classes; reordering the packets or
        // adding one changes the map and fails here.
        assertEquals(Map.of(0, ClientboundReturnFogPacket.class, 1, ClientboundDeathPressurePacket.class,
                2, ClientboundMonochromePacket.class, 3, ClientboundForceRespawnPacket.class),
                ReLoopNetwork.CHANNEL.messageTypes());
    }

    @Test
    void aPlayerWhoLogsInGetsLoopDataAndHoldsTheReturn() throws ReflectiveOperationException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerPlayer player = ReLoopStart.join(server, "Dev", new BlockPos(0, 64, 0));
        ReLoopWorldData worldData = ReLoopWorldData.get(server);

        // initializePlayer queued the player for the world-entry warmup.
        Field pending = TimelineManager.class.getDeclaredField("pendingWarmupPlayerInitialization");
        // The queue is a private set of player UUIDs on the process-wide TimelineManager.INSTANCE,
        // so it is read by reflection.
        pending.setAccessible(true);
        assertTrue(((Set<?>) pending.get(TimelineManager.INSTANCE)).contains(player.m_20148_()));

        // Gives the world-entry warmup up to 400 ticks to make a return holder; the loop stops as
        // soon as there is one.
        for (int tick = 0; tick < 400 && !worldData.hasReturnHolder(); tick++) {
            server.tick();
        }

        // Exactly one entry is expected because the per-world data lives in this server's levels,
        // so players from earlier tests' servers are not in it.
        List<PlayerLoopData> players = List.copyOf(worldData.players());
        assertEquals(1, players.size());
        assertEquals(player.m_20148_(), players.get(0).getPlayerId());
        assertTrue(players.get(0).isReturnHolder());
    }

    @Test
    void anEditedConfigIsReadAgainWhileTheServerRunsAndTheModForcesItsRequiredValuesBack() throws IOException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        Path file = gameDir.resolve("config").resolve("reloop-common.toml");
        String written = Files.readString(file);
        // These are the values the mod forces back; checking the written defaults first makes sure
        // the edit below really changes them.
        assertTrue(written.contains("checkpointSafeDelayTicks = 12000") && written.contains("enableBlockImpactLedger = true"));

        Files.writeString(file, written.replace("checkpointSafeDelayTicks = 12000", "checkpointSafeDelayTicks = 7000")
                .replace("enableBlockImpactLedger = true", "enableBlockImpactLedger = false"));
        // One tick of the running server is enough for the edited file to be read again and the
        // required values enforced.
        server.tick();

        assertEquals(12000, ReLoopConfig.checkpointSafeDelayTicks());
        assertTrue(ReLoopConfig.ENABLE_BLOCK_IMPACT_LEDGER.get());
        // The file ends up with exactly the text it had before the edit, so the change is undone
        // on disk as well as in memory.
        assertEquals(written, Files.readString(file));
    }
}

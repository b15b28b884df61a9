package com.ixlenor.reloop.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.example.ReLoopStart;
import cpw.mods.modlauncher.Launcher;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReLoopLaunchPluginTest {
    @TempDir
    Path gameDir;

    @Test
    void aPlainBlockWriteThroughTheLaunchedLevelChunkIsRecordedAndReturned() throws Throwable {
        Launcher.main(Launched.class.getName(), gameDir.toString());
    }

    /** Runs inside the launcher's class loader, where LevelChunk has passed the mod's launch plugin. */
    public static final class Launched {
        public static void main(String[] args) {
            assertTrue(BlockPos.class.getClassLoader() instanceof cpw.mods.modlauncher.TransformingClassLoader);
            MinecraftServer server = ReLoopStart.start(Path.of(args[0]));
            ServerLevel level = server.m_129783_();
            BlockPos pos = new BlockPos(3, 64, 0);
            level.m_7731_(pos, Blocks.f_50493_.m_49966_(), 3);
            // A nether portal that stood before the checkpoint, where the player will come through.
            ServerLevel nether = server.m_129880_(Level.NETHER);
            BlockPos old = new BlockPos(40, 69, -13);
            BlockPos built = new BlockPos(43, 69, -13);
            nether.m_7731_(old, Blocks.f_50080_.m_49966_(), 3);
            nether.m_7731_(old.m_7494_(), Blocks.f_50142_.m_49966_(), 3);
            ServerPlayer player = ReLoopStart.join(server, "Dev", BlockPos.f_121853_);
            while (player.f_19797_ < 600) {
                server.tick();
            }
            assertEquals(1, server.getCommands().m_230957_(player.m_20203_(), "/reloop checkpoint force"));
            ReLoopWorldData data = ReLoopWorldData.get(server);

            // No Forge event tells of this write: only the rewritten LevelChunk reports it.
            level.m_7731_(pos, Blocks.f_50080_.m_49966_(), 3);
            for (int i = 0; i < 20 && data.findBlockImpactRecord(level.m_46472_(), pos) == null; i++) {
                server.tick();
            }
            assertNotNull(data.findBlockImpactRecord(level.m_46472_(), pos));
            // The game builds an exit portal beside the old one as the player comes through.
            nether.m_7731_(built, Blocks.f_50080_.m_49966_(), 3);
            nether.m_7731_(built.m_7494_(), Blocks.f_50142_.m_49966_(), 3);
            player.m_8999_(nether, 40.5D, 70.0D, -12.5D, 90.0F, 10.0F);
            for (int i = 0; i < 40; i++) {
                server.tick();
            }

            player.m_6469_(player.m_269291_().generic(), 1000.0F);
            for (int i = 0; i < 20; i++) {
                server.tick();
            }
            assertEquals(Blocks.f_50493_, level.m_8055_(pos).m_60734_());
            // The portal that stood before the checkpoint stays; the one built after it goes.
            assertEquals(Blocks.f_50080_, nether.m_8055_(old).m_60734_());
            assertEquals(Blocks.f_50142_, nether.m_8055_(old.m_7494_()).m_60734_());
            assertEquals(Blocks.f_50016_, nether.m_8055_(built).m_60734_());
            assertEquals(Blocks.f_50016_, nether.m_8055_(built.m_7494_()).m_60734_());
            assertNull(data.findBlockImpactRecord(level.m_46472_(), pos));
        }
    }
}

/*
 * Takes a checkpoint, runs a return and further world changes, stops the server so it saves, then
 * builds a second server on the same world with new MinecraftServer(server) and compares what
 * ReLoopWorldData loads with what the first server held. The saved tag named "reloop_world" is
 * read straight from the stopped server's level storage; the second test edits that tag before
 * restarting to stand for a save taken mid-return. checkpointedPlayer sets up a floor, a player
 * and a forced checkpoint, and die kills the player and ticks until the return and its rollback
 * are done.
 */
package com.ixlenor.reloop.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.example.ReLoopStart;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The loop state is saved when the server stops and read back by a new server on the same world. */
class LoopStateRestartTest {
    /**
     * DIRT holds a block at the checkpoint and is changed twice later; PLACED gets a block only
     * after the checkpoint, so the ledger ends with two entries.
     */
    private static final BlockPos DIRT = new BlockPos(2, 64, 0);
    private static final BlockPos PLACED = new BlockPos(0, 64, 2);

    @TempDir
    Path gameDir;

    @Test
    void aRestartKeepsTheCheckpointThePlayerTheLedgerAndTheCasesAndADeathStillReturns() {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerPlayer player = checkpointedPlayer(server);
        ReLoopWorldData before = ReLoopWorldData.get(server);
        // A first return, to a zombie's hit (a dangerous place opens a loop case), then changes left for the next one.
        Zombie zombie = new Zombie(EntityType.ZOMBIE, server.m_129783_());
        // Stands beside the player, who joined at the bottom centre of 0, 64, 0.
        zombie.setPos(1.5D, 64.0D, 0.5D);
        server.m_129783_().m_7967_(zombie);
        die(server, player);
        zombie.m_146870_();
        // Changes after the first return: DIRT is broken, and a block from the stack given in
        // checkpointedPlayer is placed on top of the block under PLACED.
        player.destroyBlock(DIRT);
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(0.5D, 64.0D, 2.5D), Direction.UP, PLACED.m_7495_(), false));
        // The dirt's place changes a second time, once the first change is in the ledger: one entry, dirt to obsidian.
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
        }
        // Obsidian goes into the selected slot so that the next use places it at DIRT.
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, new ItemStack(Items.OBSIDIAN, 1));
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(2.5D, 64.0D, 0.5D), Direction.UP, DIRT.m_7495_(), false));
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
        }
        // The logout position is moved off the checkpoint spot so the restart can show the saved
        // position is used.
        player.setPos(1.5D, 64.0D, 1.5D);
        server.stopServer();
        // stopServer saved the data, and this tag is compared whole with what the restarted server
        // writes back.
        CompoundTag saved = server.m_129783_().m_8895_().getSavedTag("reloop_world");
        PlayerLoopData playerBefore = before.getOrCreatePlayer(player.m_20148_());
        assertEquals(1, playerBefore.getLoopCount());
        // Two entries, DIRT and PLACED: the second change at DIRT did not add a third.
        assertEquals(2, before.getBlockImpactLedgerSize());
        assertFalse(before.getLoopCaseTrackerData().m_128437_("Cases", 10).isEmpty());

        // A new server on the same world with fresh levels, so get must return a freshly loaded
        // instance.
        MinecraftServer restarted = new MinecraftServer(server);
        restarted.start();
        ReLoopWorldData after = ReLoopWorldData.get(restarted);
        PlayerLoopData playerAfter = after.getOrCreatePlayer(player.m_20148_());
        assertNotSame(before, after);
        // Saving the loaded data again gives the exact saved tag, so every field survives load and
        // save.
        assertEquals(saved, after.m_7176_(new CompoundTag()));
        assertEquals(before.getCheckpointId(), after.getCheckpointId());
        assertEquals(before.getCheckpointState(), after.getCheckpointState());
        assertTrue(playerAfter.isReturnHolder());
        assertEquals(playerBefore.getLoopCount(), playerAfter.getLoopCount());
        assertEquals(playerBefore.getWitchScent(), playerAfter.getWitchScent());
        assertEquals(playerBefore.getDeathPressure(), playerAfter.getDeathPressure());
        assertEquals(playerBefore.getLastKnownSnapshot().save(new CompoundTag()),
                playerAfter.getLastKnownSnapshot().save(new CompoundTag()));
        assertEquals(2, after.getBlockImpactLedgerSize());
        // DIRT's single entry keeps the latest after state, the obsidian placed second.
        assertEquals(Blocks.f_50080_.m_49966_(),
                after.findBlockImpactRecord(restarted.m_129783_().m_46472_(), DIRT).getAfterState());
        assertEquals(before.getLoopCaseTrackerData(), after.getLoopCaseTrackerData());

        // The player comes back where it logged out; its death returns it and the world to the checkpoint.
        ServerPlayer rejoined = ReLoopStart.join(restarted, "Dev", new BlockPos(0, 64, 0));
        // The position passed to join is not used: the player is where it logged out.
        assertEquals(new Vec3(1.5D, 64.0D, 1.5D), rejoined.m_20182_());
        die(restarted, rejoined);
        ServerLevel level = restarted.m_129783_();
        assertFalse(rejoined.isDead());
        // The return puts the player at 0.5, 64, 0.5, the bottom centre of its position at the
        // checkpoint, and resets both blocks; the loop count goes from 1 to 2 while the checkpoint
        // id stays, as a return takes no new checkpoint.
        assertEquals(new Vec3(0.5D, 64.0D, 0.5D), rejoined.m_20182_());
        assertEquals(Blocks.f_50493_.m_49966_(), level.m_8055_(DIRT));
        assertEquals(Blocks.f_50016_.m_49966_(), level.m_8055_(PLACED));
        assertEquals(before.getCheckpointId(), after.getCheckpointId());
        assertEquals(2, playerAfter.getLoopCount());
    }

    @Test
    void aSaveWrittenMidReturnLoadsIdleAndABadPlayerEntryIsSkipped() {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerPlayer player = checkpointedPlayer(server);
        server.stopServer();
        // The world's file as a return left it: restoring, plus a player entry without a readable id.
        CompoundTag saved = server.m_129783_().m_8895_().getSavedTag("reloop_world");
        // The save is made to look taken mid-return, and the bad entry goes first so the reader
        // has to skip it and still read the good one after it.
        saved.m_128359_("CheckpointState", ReLoopWorldData.STATE_RESTORING);
        saved.m_128379_("Restoring", true);
        CompoundTag badPlayer = new CompoundTag();
        badPlayer.m_128359_("PlayerId", "not a uuid");
        badPlayer.m_128379_("ReturnHolder", true);
        ListTag players = saved.m_128437_("Players", 10);
        players.add(0, badPlayer);

        MinecraftServer restarted = new MinecraftServer(server);
        restarted.start();
        ReLoopWorldData after = ReLoopWorldData.get(restarted);
        // Loading recovers the stale restore: not restoring, READY, and a FAILED result with its
        // reason.
        assertFalse(after.isRestoring());
        assertEquals(ReLoopWorldData.STATE_READY, after.getCheckpointState());
        assertEquals("FAILED", after.getLastRestoreResult());
        assertEquals("stale_restoring_recovered", after.getLastRestoreFailureReason());
        // The entry without a readable id is skipped, leaving only the real player, still holding
        // the return.
        List<PlayerLoopData> loaded = List.copyOf(after.players());
        assertEquals(1, loaded.size());
        assertEquals(player.m_20148_(), loaded.get(0).getPlayerId());
        assertTrue(loaded.get(0).isReturnHolder());

        ServerPlayer rejoined = ReLoopStart.join(restarted, "Dev", new BlockPos(0, 64, 0));
        // A return after the recovery runs normally and records SUCCESS.
        die(restarted, rejoined);
        assertFalse(rejoined.isDead());
        assertEquals("SUCCESS", after.getLastRestoreResult());
    }

    /** A grass floor with a dirt block, a player on it and a forced checkpoint. */
    private static ServerPlayer checkpointedPlayer(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        // A 7 by 7 floor at height 63 under the player, who stands at 64.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50440_.m_49966_(), 3);
            }
        }
        level.m_7731_(DIRT, Blocks.f_50493_.m_49966_(), 3);
        ServerPlayer player = ReLoopStart.join(server, "Dev", new BlockPos(0, 64, 0));
        // Four dirt items the first test places from.
        player.m_150109_().add(new ItemStack(Items.DIRT, 4));
        // The force command refuses a player younger than minPlayerAgeForCheckpointTicks.
        while (player.f_19797_ < ReLoopConfig.minPlayerAgeForCheckpointTicks()) {
            server.tick();
        }
        assertEquals(1, server.getCommands().m_230957_(player.m_20203_(), "/reloop checkpoint force"));
        return player;
    }

    /** A lethal hit, then ticks until the world is past the world-entry warmup and no return is running. */
    private static void die(MinecraftServer server, ServerPlayer player) {
        // 400 ticks to get past the world-entry warmup and any return still running.
        for (int tick = 0; tick < 400; tick++) {
            server.tick();
        }
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().generic(), 1000.0F);
        // Ticks while a return is restoring, at most 400.
        for (int tick = 0; tick < 400 && ReLoopWorldData.get(server).isRestoring(); tick++) {
            server.tick();
        }
        // The rollback works in time slices: what a cold run leaves over finishes on the next ticks.
        for (int tick = 0; tick < 40; tick++) {
            server.tick();
        }
    }
}

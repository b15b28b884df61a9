/*
 * Exercises the ways a checkpoint is taken: the /reloop checkpoint force command with its refusals
 * and permission gates, the automatic checkpoint that waits while hostiles are near, getting up
 * from a bed, and using a boss locator item, plus advancements counted since the checkpoint. Each
 * test starts its own server on a floor with players along z = 0. Progress is read from
 * ReLoopWorldData's checkpoint id, which goes up by one for each checkpoint taken. Config values
 * set by a test are static and outlive it, so resetConfig puts them back after each test.
 */
package com.ixlenor.reloop.timeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.example.ReLoopStart;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckpointsTest {
    /**
     * The command returns 1 when a checkpoint is taken and 0 when it is refused or unknown.
     */
    private static final String FORCE = "/reloop checkpoint force";

    @TempDir
    Path gameDir;

    private MinecraftServer server;
    private ReLoopWorldData data;

    @AfterEach
    void resetConfig() {
        ReLoopConfig.FORCE_CHECKPOINT_PERMISSION_LEVEL.set(0);
        ReLoopConfig.ENABLE_FORCE_CHECKPOINT_COMMAND.set(true);
        ReLoopConfig.ENABLE_CHECKPOINT_SET_NOTIFICATION.set(false);
    }

    @Test
    void forceCommandTakesANewCheckpointAndAnswersWithItsId() {
        ServerPlayer player = holderOldEnough("ForceCp");
        long before = data.getCheckpointId();

        CommandSourceStack source = player.m_20203_();
        // A successful force takes the next id and answers with that id in dark purple.
        assertEquals(1, server.getCommands().m_230957_(source, FORCE));

        assertEquals(before + 1, data.getCheckpointId());
        assertEquals("READY", data.getCheckpointState());
        assertEquals(List.of("[Re:Loop] Forced checkpoint set. ID: " + (before + 1)), texts(source.successMessages));
        assertEquals(ChatFormatting.DARK_PURPLE, ((MutableComponent) source.successMessages.get(0)).getStyle().getColor());

        // With the checkpoint notification on, the action bar tells it and the command echoes nothing.
        ReLoopConfig.ENABLE_CHECKPOINT_SET_NOTIFICATION.set(true);
        // Earlier packets are cleared so the first system chat packet found is the notification.
        player.f_8906_.sent.clear();
        CommandSourceStack notified = player.m_20203_();
        assertEquals(1, server.getCommands().m_230957_(notified, FORCE));
        assertTrue(notified.successMessages.isEmpty());
        ClientboundSystemChatPacket bar = (ClientboundSystemChatPacket) player.f_8906_.sent.stream()
                .filter(ClientboundSystemChatPacket.class::isInstance).findFirst().orElseThrow();
        assertTrue(bar.isOverlay());
        // The id is before plus 2, as this is the second forced checkpoint in the test.
        assertEquals("[Re:Loop] Forced checkpoint set  \u2022  #" + (before + 2), bar.getContent().getString());
    }

    @Test
    void forceIsRefusedWithItsReasonOrHiddenBelowThePermissionLevel() {
        start();
        ServerPlayer holder = join("HolderCp", 0);
        // The return holder is assigned before the player is old enough, so a force right now is
        // refused with a readable reason in red.
        tickUntil(data::hasReturnHolder);
        // The holder is there before the player is old enough (minPlayerAgeForCheckpointTicks).
        CommandSourceStack tooNew = holder.m_20203_();
        assertEquals(0, server.getCommands().m_230957_(tooNew, FORCE));
        assertEquals(List.of("[Re:Loop] Checkpoint could not be forced: player too new for checkpoint"), texts(tooNew.failureMessages));
        assertEquals(ChatFormatting.RED, ((MutableComponent) tooNew.failureMessages.get(0)).getStyle().getColor());

        // A second player does not hold the return ("player_is_not_return_holder", made readable).
        ServerPlayer other = join("OtherCp", 4);
        tickUntil(() -> holder.f_19797_ >= ReLoopConfig.minPlayerAgeForCheckpointTicks() && other.f_19797_ >= 600);
        long id = data.getCheckpointId();
        CommandSourceStack notHolder = other.m_20203_();
        assertEquals(0, server.getCommands().m_230957_(notHolder, FORCE));
        assertEquals(List.of("[Re:Loop] Checkpoint could not be forced: player is not holder"), texts(notHolder.failureMessages));
        // A refused force leaves the checkpoint id unchanged.
        assertEquals(id, data.getCheckpointId());

        // Below forceCheckpointPermissionLevel the command is not there; at the level it runs.
        ReLoopConfig.FORCE_CHECKPOINT_PERMISSION_LEVEL.set(2);
        CommandSourceStack unpermitted = holder.m_20203_();
        assertEquals(0, server.getCommands().m_230957_(unpermitted, FORCE));
        assertEquals(List.of("Unknown command"), texts(unpermitted.failureMessages));
        // At permission level 2 the command shows up again and takes the next checkpoint.
        holder.setPermissionLevel(2);
        assertEquals(1, server.getCommands().m_230957_(holder.m_20203_(), FORCE));
        assertEquals(id + 1, data.getCheckpointId());

        // With the switch off the command is not there even for an operator.
        ReLoopConfig.ENABLE_FORCE_CHECKPOINT_COMMAND.set(false);
        CommandSourceStack switchedOff = holder.m_20203_();
        assertEquals(0, server.getCommands().m_230957_(switchedOff, FORCE));
        assertEquals(List.of("Unknown command"), texts(switchedOff.failureMessages));
        // Neither refusal took a checkpoint.
        assertEquals(id + 1, data.getCheckpointId());
    }

    @Test
    void automaticCheckpointWaitsBesideHostilesAndIsTakenOnceTheSpotIsSafe() {
        ServerPlayer player = holderOldEnough("AutoCp");
        long id = data.getCheckpointId();
        List<Zombie> zombies = new ArrayList<>();
        // Three zombies 2 to 4 blocks along x from the player at 0.5, 64, 0.5, at z 2.5.
        for (int i = 0; i < 3; i++) {
            Zombie zombie = new Zombie(EntityType.ZOMBIE, server.m_129783_());
            zombie.setPos(2.5D + i, 64.0D, 2.5D);
            server.m_129783_().m_7967_(zombie);
            zombies.add(zombie);
        }
        // The checkpoint is old: the director judges it due (age past the emergency threshold).
        server.m_129910_().m_5996_().m_6253_(data.getCheckpointTick() + 110_000L);
        // Stops where the player's age is a multiple of 200, then ticks once more before reading
        // the state.
        tickUntil(() -> player.f_19797_ % 200 == 0);
        server.tick();

        // No checkpoint yet: the state waits for safe players and names active danger as the
        // reason.
        assertEquals(id, data.getCheckpointId());
        assertEquals("WAITING_SAFE_PLAYERS", data.getCheckpointState());
        assertEquals("checkpoint_active_danger", data.getLastCheckpointBlockReason());

        zombies.forEach(Zombie::m_146870_);
        // Once the zombies are gone a checkpoint follows: the next id, READY, an empty reason, and
        // the checkpoint tick set to the overworld's current time.
        tickUntil(() -> data.getCheckpointId() != id);
        assertEquals(id + 1, data.getCheckpointId());
        assertEquals("READY", data.getCheckpointState());
        assertEquals("", data.getLastCheckpointBlockReason());
        assertEquals(server.m_129783_().m_46467_(), data.getCheckpointTick());
    }

    @Test
    void sleepingInABedTakesACheckpointOnceThePlayerGetsUpAgain() {
        ServerPlayer player = holderOldEnough("SleepCp");
        long id = data.getCheckpointId();

        // Getting up before the server saw the player sleep: the armed checkpoint is dropped.
        player.sleepInBed(new BlockPos(2, 64, 0));
        player.wakeUp();
        tick(60);
        assertEquals(id, data.getCheckpointId());

        // After 10 ticks asleep no checkpoint is taken yet; getting up arms it, and within 40
        // ticks the next id follows.
        player.sleepInBed(new BlockPos(2, 64, 0));
        tick(10);
        assertEquals(id, data.getCheckpointId());
        player.wakeUp();
        tick(40);
        assertEquals(id + 1, data.getCheckpointId());
        assertEquals("READY", data.getCheckpointState());
    }

    @Test
    void earnedAdvancementsAreCountedByTheirValueSinceTheCheckpoint() {
        start();
        ServerPlayer player = join("AdvCp", 0);
        // The same player entry is read after each award, so counts are updated in place.
        PlayerLoopData playerData = data.getOrCreatePlayer(player.m_20148_());
        // Before the first checkpoint and snapshot nothing is counted.
        earn(player, "story/mine_stone");
        assertEquals(0, playerData.getCheckpointAdvancementCount());

        // Once there is a return holder, awards count again.
        tickUntil(data::hasReturnHolder);
        earn(player, "story/smelt_iron");
        earn(player, "nether/find_fortress");
        earn(player, "end/kill_dragon");
        // All three are counted, and the mod sorts one of them as advanced and one as a challenge.
        assertEquals(3, playerData.getCheckpointAdvancementCount());
        assertEquals(1, playerData.getCheckpointAdvancedAdvancementCount());
        assertEquals(1, playerData.getCheckpointChallengeAdvancementCount());

        // A new checkpoint starts the count again.
        tickUntil(() -> player.f_19797_ >= ReLoopConfig.minPlayerAgeForCheckpointTicks());
        // A forced checkpoint resets the counts to 0.
        assertEquals(1, server.getCommands().m_230957_(player.m_20203_(), FORCE));
        assertEquals(0, playerData.getCheckpointAdvancementCount());
        assertEquals(0, playerData.getCheckpointChallengeAdvancementCount());
    }

    @Test
    void usingABossLocatorRenewsTheHoldersCheckpointAndAPlainItemDoesNot() {
        ServerPlayer player = holderOldEnough("LocatorCp");
        long id = data.getCheckpointId();
        // Selects slot 0 and puts a plain item in it.
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, new ItemStack(Items.DIAMOND, 1));
        // Using it succeeds but takes no checkpoint.
        assertTrue(player.useItem(InteractionHand.MAIN_HAND));
        assertEquals(id, data.getCheckpointId());

        // An item registered as boss_locator in another namespace renews the holder's checkpoint
        // when used.
        Item locator = BuiltInRegistries.f_257033_.register(new ResourceLocation("somemod", "boss_locator"), new Item());
        player.m_150109_().m_6836_(0, new ItemStack(locator, 1));
        assertTrue(player.useItem(InteractionHand.MAIN_HAND));
        assertEquals(id + 1, data.getCheckpointId());
    }

    private void start() {
        // Also keeps the server's world data for the test's id and state checks.
        server = ReLoopStart.start(gameDir);
        data = ReLoopWorldData.get(server);
        ServerLevel level = server.m_129783_();
        // A 17 by 17 floor at height 63 around the origin.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50440_.m_49966_(), 3);
            }
        }
    }

    private ServerPlayer join(String name, int x) {
        // Players stand on the floor at height 64 along z = 0, x blocks from the origin.
        return ReLoopStart.join(server, name, new BlockPos(x, 64, 0));
    }

    /** A started server with one player who holds the return and is old enough for a checkpoint. */
    private ServerPlayer holderOldEnough(String name) {
        start();
        ServerPlayer player = join(name, 0);
        tickUntil(() -> data.hasReturnHolder() && player.f_19797_ >= ReLoopConfig.minPlayerAgeForCheckpointTicks());
        return player;
    }

    private void earn(ServerPlayer player, String path) {
        // Awards the one criterion, "done", of a new advancement with the given id.
        player.m_8960_().award(new Advancement(new ResourceLocation("minecraft", path), List.of("done")), "done");
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    private void tickUntil(java.util.function.BooleanSupplier condition) {
        // Ticks up to 2000 times, stopping early once the condition holds, then asserts it, so a
        // condition that never holds fails the test rather than letting it go on.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            server.tick();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> texts(List<Component> messages) {
        // Keeps only the plain text of each message; styles are checked separately.
        return messages.stream().map(Component::getString).toList();
    }
}

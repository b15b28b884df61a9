/*
 * Tests that a death of the return holder is cancelled and brings the player, the world's time and
 * weather, and the recorded block changes back to the checkpoint. Each test starts its own server,
 * lays a grass floor and calls holderCheckpoint, which ticks until the player holds the return and
 * any return window left by an earlier test has closed. The test then changes the world or the
 * player, lands a 1000-point hit and checks what comes back at once. Block changes that the mod
 * restores over time are checked after tickUntilReturnDone, which ticks until the mod reports no
 * restore, no critical debt and no active cleanup. Further cases cover advancements, unloaded
 * chunks, deaths that must not be returned and dead players waiting on the respawn screen.
 */
package com.ixlenor.reloop.timeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.example.ReLoopStart;
import com.ixlenor.reloop.sound.ReLoopSounds;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.restore.PlayerReturnVerifier;
import com.ixlenor.reloop.timeline.restore.ReturnVerificationReport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A death of the return holder takes the player and the world's blocks back to the checkpoint. */
class ReturnPlayerAndBlocksTest {
    /**
     * The holder's join position; floor lays grass at y 63 under it so the player stands at y 64.
     */
    private static final BlockPos SPAWN = new BlockPos(0, 64, 0);

    @TempDir
    Path gameDir;

    @Test
    void aHolderWhoDiesComesBackWithTheCheckpointsStateAndBlocks() throws ReflectiveOperationException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerLevel level = server.m_129783_();
        floor(level, 0, 0);
        BlockPos dirt = new BlockPos(2, 64, 0);
        BlockPos obsidian = new BlockPos(-2, 64, 0);
        BlockPos grass = new BlockPos(0, 63, -2);
        BlockPos placed = new BlockPos(0, 64, 2);
        level.m_7731_(dirt, Blocks.f_50493_.m_49966_(), 3);
        level.m_7731_(obsidian, Blocks.f_50080_.m_49966_(), 3);

        ServerPlayer player = ReLoopStart.join(server, "Holder", SPAWN);
        // Fills every slot and sets the held slot before the checkpoint, so a restore that drops
        // or shifts any slot changes the compared list.
        fillInventory(player);
        player.m_21153_(15.0F);
        player.m_36324_().m_38705_(12);
        player.f_36078_ = 5;
        player.f_36079_ = 120;
        player.f_36080_ = 0.25F;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 6000, 1, false, true, true));
        // The checkpoint is taken here, after the player's state above is set, so those values are
        // the ones a return must restore.
        ReLoopWorldData worldData = holderCheckpoint(server, player);
        // Day time is captured now because the return must put it back, along with game time and
        // weather.
        long checkpointDayTime = level.m_46468_();
        List<String> checkpointInventory = inventory(player);
        List<BlockState> checkpointBlocks = blocks(level, dirt, obsidian, grass, placed);

        // After the checkpoint: blocks broken and placed, weather, the player's state and place all change.
        assertTrue(player.destroyBlock(dirt));
        assertTrue(player.destroyBlock(obsidian));
        assertTrue(player.destroyBlock(grass));
        // Dirt and obsidian dropped their items; grass has none here.
        assertEquals(List.of("1 dirt", "1 obsidian"), drops(level));
        // Selects slot 0 and puts 8 dirt there so the placement below takes dirt from the main
        // hand.
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, new ItemStack(Items.DIRT, 8));
        assertTrue(player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(
                new Vec3(0.5D, 64.0D, 2.5D), Direction.UP, placed.m_7495_(), false)));
        level.m_8606_(0, 6000, true, true);
        // Empties slots 1, 4, 7 and onward up to 40 in steps of 3, 14 slots in all; slot 7 is then
        // refilled, so the restore must also undo that.
        for (int slot = 1; slot < 41; slot += 3) {
            player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        }
        player.m_150109_().m_6836_(7, new ItemStack(Items.COBBLESTONE, 64));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 400, 0, false, true, true));
        player.m_36324_().m_38705_(3);
        player.f_36078_ = 9;
        player.f_36079_ = 400;
        // Moves the player to another dimension, so the return has to bring it back to the
        // checkpoint level as well.
        player.m_8999_(server.m_129880_(Level.NETHER), 40.5D, 70.0D, -12.5D, 90.0F, 10.0F);
        for (int tick = 0; tick < 40; tick++) {
            server.tick();
        }
        // Guards the test: if the changes above had not reached these blocks, the final equality
        // would prove nothing.
        assertNotEquals(checkpointBlocks, blocks(level, dirt, obsidian, grass, placed));
        long checkpointId = worldData.getCheckpointId();
        // Packets sent so far are cleared, so the sound check below sees only what the return
        // sent.
        player.f_8906_.sent.clear();

        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().generic(), 1000.0F);

        // The death was canceled and the player is back at once: vitals, experience, effects, place and dimension.
        assertFalse(player.isDead());
        assertEquals("SUCCESS", worldData.getLastRestoreResult());
        assertEquals(checkpointId, worldData.getCheckpointId());
        assertEquals(15.0F, player.m_21223_());
        assertEquals(12, player.m_36324_().m_38702_());
        assertEquals(5, player.f_36078_);
        assertEquals(120, player.f_36079_);
        assertEquals(0.25F, player.f_36080_);
        assertEquals(List.of(MobEffects.f_19606_), player.m_21220_().stream().map(MobEffectInstance::getEffect).toList());
        assertSame(level, player.m_9236_());
        assertEquals(new Vec3(0.5D, 64.0D, 0.5D), player.m_20182_());
        assertEquals(checkpointInventory, inventory(player));
        // Time and weather went back; the return sound and the return fog reached the player.
        assertEquals(worldData.getCheckpointTick(), level.m_46467_());
        assertEquals(checkpointDayTime, level.m_46468_());
        assertFalse(level.m_6106_().m_6533_());
        assertFalse(level.m_6106_().m_6534_());
        assertTrue(player.f_8906_.sent.stream().anyMatch(packet -> packet instanceof ClientboundSoundPacket sound
                && sound.getSound() == ReLoopSounds.RETURN_BY_DEATH.get()));
        // A frame drawn by the client at once already holds fill drawing, the return fog the
        // server started.
        assertFalse(Minecraft.m_91087_().renderFrame(0.0F).fills.isEmpty());

        // Blocks come back over later ticks, not in the hit call, so they are compared only after
        // the return reports done.
        int ticks = tickUntilReturnDone(server);
        assertTrue(ticks < 1000, "the return never reported done");
        assertEquals(checkpointBlocks, blocks(level, dirt, obsidian, grass, placed));
        // Items dropped by the broken blocks after the checkpoint are gone once the return is
        // done.
        assertEquals(List.of(), drops(level));
        assertEquals(checkpointInventory, inventory(player));
        assertEquals(15.0F, player.m_21223_());
        // No player return is still waiting for verification.
        assertEquals(0, PlayerReturnVerifier.pendingCount());
    }

    @Test
    void anAdvancementEarnedAfterTheCheckpointIsRevokedAndOneEarnedBeforeStays() throws ReflectiveOperationException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        // Set after start so it applies to this server; the other tests leave it at whatever value
        // it holds.
        ReLoopConfig.ENABLE_ADVANCEMENT_ROLLBACK.set(true);
        floor(server.m_129783_(), 0, 0);
        ServerPlayer player = ReLoopStart.join(server, "Achiever", SPAWN);
        Advancement before = new Advancement(new ResourceLocation("minecraft", "story/mine_stone"), List.of("get_stone"));
        Advancement after = new Advancement(new ResourceLocation("minecraft", "story/smelt_iron"), List.of("iron"));
        // Earned before the checkpoint, so the return must keep this criterion.
        assertTrue(player.m_8960_().award(before, "get_stone"));
        holderCheckpoint(server, player);
        // Earned after the checkpoint, so the return must revoke it.
        assertTrue(player.m_8960_().award(after, "iron"));

        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().generic(), 1000.0F);
        assertFalse(player.isDead());
        assertEquals(List.of("get_stone"), player.m_8960_().m_135996_(before).m_8220_());
        assertEquals(List.of(), player.m_8960_().m_135996_(after).m_8220_());
    }

    /**
     * The stand-in host has no farming, fluids, tools, portals or explosions of its own, so each change is made
     * here as the host makes it: the Forge event it posts, then the block it sets.
     */
    @Test
    void changesByEveryWorldRouteTheModRecordsComeBack() throws ReflectiveOperationException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerLevel level = server.m_129783_();
        floor(level, 0, 0);
        BlockPos farmland = new BlockPos(-3, 63, 3);
        BlockPos crop = new BlockPos(3, 64, 3);
        BlockPos fluid = new BlockPos(3, 64, -3);
        BlockPos portal = new BlockPos(-3, 64, -1);
        BlockPos notified = new BlockPos(1, 64, -3);
        BlockPos tilled = new BlockPos(1, 63, 1);
        BlockPos blast = new BlockPos(-2, 63, -3);
        BlockPos door = new BlockPos(-1, 64, 3);
        level.m_7731_(farmland, Farming.FARMLAND.m_49966_(), 3);
        level.m_7731_(crop, Farming.WHEAT.m_49966_(), 3);
        level.m_7731_(notified, Blocks.f_50493_.m_49966_(), 3);
        level.m_7731_(blast.m_7494_(), Blocks.f_50080_.m_49966_(), 3);
        ServerPlayer player = ReLoopStart.join(server, "Farmer", SPAWN);
        holderCheckpoint(server, player);
        Explosion explosion = new Explosion(level, null, -1.5D, 64.5D, -2.5D, 1.5F);
        // Each watched position is read at the checkpoint and must differ after its change, then
        // match again after the return.
        List<BlockPos> watched = new ArrayList<>(List.of(farmland, crop, fluid, portal, portal.m_7494_(),
                notified.m_121945_(Direction.EAST), tilled, door, door.m_7494_()));
        // The explosion's positions are copied now, so the watched set is fixed before any
        // detonation.
        watched.addAll(List.copyOf(explosion.m_46081_()));
        BlockPos[] positions = watched.toArray(new BlockPos[0]);
        List<BlockState> checkpointBlocks = blocks(level, positions);

        // Each change posts the Forge event first and then sets the block, the order the comment
        // above gives for the host.
        post(new BlockEvent.PortalSpawnEvent(level, portal, level.m_8055_(portal)));
        level.m_7731_(portal, Blocks.f_50142_.m_49966_(), 2);
        level.m_7731_(portal.m_7494_(), Blocks.f_50142_.m_49966_(), 2);
        post(new BlockEvent.NeighborNotifyEvent(level, notified, level.m_8055_(notified), EnumSet.allOf(Direction.class), false));
        level.m_7731_(notified.m_121945_(Direction.EAST), Blocks.f_50080_.m_49966_(), 2);
        // These two are seen by the mod's delayed state checks, which pause while later world changes are handled.
        for (int tick = 0; tick < 5; tick++) {
            server.tick();
        }
        // Trampling posts its event with the farmland still in place and then turns it to dirt.
        post(new BlockEvent.FarmlandTrampleEvent(level, farmland, Farming.FARMLAND.m_49966_(), 1.5F, player));
        level.m_7731_(farmland, Blocks.f_50493_.m_49966_(), 3);
        BlockState grown = Farming.WHEAT.m_49966_().m_61124_(Farming.AGE, 7);
        // The crop is set to age 7 before CropGrowEvent.Post is posted, since Post carries the
        // grown state.
        level.m_7731_(crop, grown, 2);
        post(new BlockEvent.CropGrowEvent.Post(level, crop, Farming.WHEAT.m_49966_(), grown));
        BlockEvent.FluidPlaceBlockEvent fluidEvent = new BlockEvent.FluidPlaceBlockEvent(level, fluid, fluid.m_121945_(Direction.EAST), Blocks.f_50080_.m_49966_());
        post(fluidEvent);
        // The block is set from the event's new state after posting, so a handler that changed the
        // state decides what is placed.
        level.m_7731_(fluid, fluidEvent.getNewState(), 3);
        BlockEvent.BlockToolModificationEvent tool = new BlockEvent.BlockToolModificationEvent(level.m_8055_(tilled),
                new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(1.5D, 64.0D, 1.5D), Direction.UP, tilled, false)),
                ToolAction.get("till"), false);
        // The final state is set before posting and read back afterwards, so the block placed is
        // whatever the handlers leave.
        tool.setFinalState(Farming.FARMLAND.m_49966_());
        post(tool);
        level.m_7731_(tilled, tool.getFinalState(), 11);
        // A two-block placement (as a door or a bed): both blocks are set, then one event tells of both.
        List<BlockSnapshot> doorSnapshots = List.of(BlockSnapshot.create(level.m_46472_(), level, door),
                BlockSnapshot.create(level.m_46472_(), level, door.m_7494_()));
        level.m_7731_(door, Blocks.f_50080_.m_49966_(), 11);
        level.m_7731_(door.m_7494_(), Blocks.f_50080_.m_49966_(), 11);
        post(new BlockEvent.EntityMultiPlaceEvent(doorSnapshots, level.m_8055_(door.m_7495_()), player));
        // The detonation is posted with an empty affected-entity list; the blocks are then cleared
        // at each position the explosion lists.
        post(new ExplosionEvent.Detonate(level, explosion, new ArrayList<>()));
        for (BlockPos pos : explosion.m_46081_()) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        for (int tick = 0; tick < 10; tick++) {
            server.tick();
        }
        List<BlockState> changed = blocks(level, positions);
        // Each position must really have changed, so the final equality checks a restore at every
        // route, not an untouched block.
        for (int i = 0; i < positions.length; i++) {
            assertNotEquals(checkpointBlocks.get(i), changed.get(i), positions[i].toString());
        }

        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().generic(), 1000.0F);
        assertFalse(player.isDead());
        assertTrue(tickUntilReturnDone(server) < 1000, "the return never reported done");
        assertEquals(checkpointBlocks, blocks(level, positions));
    }

    @Test
    void aChangeInAChunkUnloadedAtTheReturnWaitsAsDebtUntilTheChunkLoads() throws ReflectiveOperationException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerLevel level = server.m_129783_();
        floor(level, 0, 0);
        // A second floor at x 320 lies in chunk x 20 (320 divided by 16), far from the holder at
        // the spawn.
        floor(level, 320, 0);
        BlockPos far = new BlockPos(320, 63, 0);
        ServerPlayer player = ReLoopStart.join(server, "Far", SPAWN);
        ReLoopWorldData worldData = holderCheckpoint(server, player);

        assertTrue(player.destroyBlock(far));
        // One tick lets the mod take in the break before the chunk is unloaded below.
        server.tick();
        assertTrue(level.m_7726_().unloadChunk(20, 0));
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().generic(), 1000.0F);
        assertEquals("SUCCESS", worldData.getLastRestoreResult());
        // The chunk stayed unloaded through the return: its block is still broken.
        assertFalse(level.getStoredChunk(20, 0).isLoaded());
        // No stored state at that position in the unloaded chunk shows the restore left the break
        // in place.
        assertFalse(level.getStoredChunk(20, 0).getStoredStates().containsKey(far.m_121878_()));

        // The debt asks for the chunk; its load (ChunkEvent.Load) puts the block back.
        assertTrue(tickUntilReturnDone(server) < 1000, "the return never reported done");
        assertTrue(level.getStoredChunk(20, 0).isLoaded());
        assertSame(Blocks.f_50440_, level.m_8055_(far).m_60734_());
    }

    @Test
    void deathsThatMustNotBeReturnedGoOn() throws ReflectiveOperationException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerLevel level = server.m_129783_();
        floor(level, 0, 0);
        BlockPos grass = new BlockPos(1, 63, 1);
        ServerPlayer early = ReLoopStart.join(server, "Early", SPAWN);
        ReLoopWorldData worldData = ReLoopWorldData.get(server);

        // Before the warmup made anyone the holder there is no checkpoint: the death is not canceled.
        early.m_6469_(early.m_269291_().generic(), 1000.0F);
        assertTrue(early.isDead());
        assertFalse(worldData.hasActiveCheckpoint());

        ServerPlayer holder = ReLoopStart.join(server, "Holder", SPAWN);
        holderCheckpoint(server, holder);
        ServerPlayer other = ReLoopStart.join(server, "Other", new BlockPos(2, 64, 2));
        // 20 ticks do not make a player who joined after the checkpoint the holder; the assert
        // below checks this.
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
        }
        assertFalse(worldData.getOrCreatePlayer(other.m_20148_()).hasReturnByDeath());
        assertTrue(other.destroyBlock(grass));
        // A health value set after the checkpoint shows whether the other player's death set
        // anything back.
        holder.m_21153_(7.0F);

        // A player who does not hold the return dies for good, and nothing of the world goes back.
        other.m_6469_(other.m_269291_().generic(), 1000.0F);
        assertTrue(other.isDead());
        assertEquals(0.0F, other.m_21223_());
        for (int tick = 0; tick < 40; tick++) {
            server.tick();
        }
        // The grass broken by the other player stays broken, the holder keeps 7 health and no
        // restore ran.
        assertTrue(level.m_8055_(grass).m_60795_());
        assertEquals(7.0F, holder.m_21223_());
        assertEquals("NONE", worldData.getLastRestoreResult());
    }

    /**
     * The client's own player died for good (it does not hold the return) and is still on the respawn screen when
     * the holder dies: the return parks its restore, its client is made to respawn, and the respawn restores it.
     * Another dead player's client (elsewhere) asks to respawn later: its restore takes away a mob spawned in the
     * meantime and leaves one that stood there at the checkpoint.
     */
    @Test
    void aRequiredPlayerOnTheRespawnScreenIsRestoredWhenItsClientRespawns() throws ReflectiveOperationException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerLevel level = server.m_129783_();
        floor(level, 0, 0);
        // The first player to join is the client's; a menu open while the holder is chosen keeps it from holding.
        ServerPlayer own = ReLoopStart.join(server, "Own", new BlockPos(2, 64, 2));
        own.m_150109_().m_6836_(0, new ItemStack(Items.DIAMOND, 3));
        own.m_21153_(12.0F);
        // Both players have menus open while the holder is chosen, which keeps them from holding
        // the return.
        own.openContainer(new SimpleContainer(27));
        ServerPlayer remote = ReLoopStart.join(server, "Remote", new BlockPos(-2, 64, 2));
        remote.openContainer(new SimpleContainer(27));
        Zombie atCheckpoint = EntityType.ZOMBIE.create(level);
        atCheckpoint.setPos(3.5D, 64.0D, -3.5D);
        // This zombie stands there at the checkpoint, so the later restore must keep it.
        assertTrue(atCheckpoint.spawnInto(level));
        ServerPlayer holder = ReLoopStart.join(server, "Holder", SPAWN);
        ReLoopWorldData worldData = holderCheckpoint(server, holder);
        own.m_6915_();
        remote.m_6915_();
        PlayerLoopData ownData = worldData.getOrCreatePlayer(own.m_20148_());
        // Up to 400 ticks, stopping once the mod has a last known snapshot for own, which is what
        // its parked restore will use.
        for (int tick = 0; tick < 400 && !ownData.hasLastKnownSnapshot(); tick++) {
            server.tick();
        }
        assertFalse(ownData.isReturnHolder());
        assertTrue(ownData.hasLastKnownSnapshot());
        List<String> checkpointInventory = inventory(own);

        own.m_150109_().m_6836_(1, new ItemStack(Items.COBBLESTONE, 64));
        // Moves own away from its checkpoint position and adds cobblestone, so the restore has
        // something to undo.
        own.m_7678_(-2.5D, 64.0D, -2.5D, 0.0F, 0.0F);
        // Neither dead player holds the return, so both deaths go through and the result stays
        // NONE.
        own.m_6469_(own.m_269291_().generic(), 1000.0F);
        remote.m_6469_(remote.m_269291_().generic(), 1000.0F);
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
        }
        assertTrue(own.isDead());
        assertEquals("NONE", worldData.getLastRestoreResult());
        // Packets the client sent so far are cleared, so only the force-respawn request is
        // counted.
        List<?> toServer = Minecraft.m_91087_().m_91403_().sent;
        toServer.clear();

        holder.f_19802_ = 0;
        holder.m_6469_(holder.m_269291_().generic(), 1000.0F);
        // The holder is back at once; the dead player waits, and its client asked to respawn.
        assertFalse(holder.isDead());
        assertTrue(own.isDead());
        // Only the client's own player gets the respawn request; the remote one is not sent one
        // here.
        assertEquals(1, toServer.size());
        assertEquals(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN,
                ((ServerboundClientCommandPacket) toServer.get(0)).getAction());

        // The server handles the request before its next tick: respawn, PlayerRespawnEvent, the parked restore.
        server.tick();
        assertFalse(own.isDead());
        assertEquals(12.0F, own.m_21223_());
        // Restored to its checkpoint place, 2.5 and 2.5, the middle of the block it joined at, not
        // where it died.
        assertEquals(new Vec3(2.5D, 64.0D, 2.5D), own.m_20182_());
        assertEquals(checkpointInventory, inventory(own));
        // The menu open at the checkpoint is not reopened by the restore.
        assertNull(own.m_8961_());
        assertEquals("SUCCESS", worldData.getLastRestoreResult());

        // The return holds the game time at the checkpoint for 40 ticks; the mob spawns once it moved on.
        for (int tick = 0; tick < 80; tick++) {
            server.tick();
        }
        assertTrue(level.m_46467_() > worldData.getCheckpointTick());
        Zombie spawned = EntityType.ZOMBIE.create(level);
        spawned.setPos(-3.5D, 64.0D, -3.5D);
        assertTrue(spawned.spawnInto(level));
        // The other client got no force-respawn in this process; its player presses respawn now.
        remote.f_8906_.receive(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
        server.tick();
        assertFalse(remote.isDead());
        // The restore of this late respawn removes the zombie spawned after the checkpoint but
        // keeps the one there before it.
        assertNull(level.m_8791_(spawned.m_20148_()));
        assertSame(atCheckpoint, level.m_8791_(atCheckpoint.m_20148_()));
    }

    // ---- helpers ----

    /** Two blocks of the host the stand-in does not have, registered once the host has bootstrapped its own. */
    private static final class Farming {
        /**
         * An anonymous subclass, so the property for ages 0 to 7 can be created here; the grown
         * crop uses 7.
         */
        static final Property<Integer> AGE = new Property<>("age", Integer.class, List.of(0, 1, 2, 3, 4, 5, 6, 7)) {
        };
        static final Block FARMLAND = Blocks.register("farmland", new Block(Block.Properties.of()));
        static final Block WHEAT = Blocks.register("wheat", new Block(Block.Properties.of().noCollission().needsSupport(), AGE));
    }

    /**
     * Fails the test if any handler cancels the event, since the block set after each post assumes
     * it went ahead.
     */
    private static void post(Event event) {
        assertFalse(MinecraftForge.EVENT_BUS.post(event));
    }

    /**
     * A 7 by 7 grass floor at y 63, from center minus 3 to plus 3 on both axes.
     */
    private static void floor(ServerLevel level, int centerX, int centerZ) {
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                level.m_7731_(new BlockPos(centerX + x, 63, centerZ + z), Blocks.f_50440_.m_49966_(), 3);
            }
        }
    }

    /** Every slot of the inventory (main, armour, offhand) holds a stack; one carries a tag. */
    private static void fillInventory(ServerPlayer player) {
        Item[] items = {Items.STONE, Items.DIRT, Items.COBBLESTONE, Items.DIAMOND, Items.LEAD, Items.IRON_SWORD,
                Items.ENDER_PEARL, Items.GOLDEN_APPLE};
        Inventory inventory = player.m_150109_();
        // Items cycle through the eight kinds; each count is one more than the slot, capped at the
        // item's stack size, so most slots differ.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            Item item = items[slot % items.length];
            ItemStack stack = new ItemStack(item, Math.min(item.getMaxStackSize(), 1 + slot));
            inventory.m_6836_(slot, stack);
        }
        // Slot 5 holds items[5], the iron sword, and gets a Damage tag of 17, so the inventory
        // compare also covers tags.
        inventory.m_8020_(5).m_41784_().m_128405_("Damage", 17);
        // Selected slot 4 is part of the inventory string, so the restore must bring back the held
        // slot too.
        inventory.f_35977_ = 4;
    }

    /**
     * Ticks until the warmup made the player the return holder with a checkpoint, and until a return window that
     * an earlier server of this JVM left open (TimelineManager.INSTANCE is process-wide) has closed.
     */
    private static ReLoopWorldData holderCheckpoint(MinecraftServer server, ServerPlayer player) throws ReflectiveOperationException {
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // Up to 20000 ticks, stopping once the player holds the return and no cleanup left by an
        // earlier test's return is still running.
        for (int tick = 0; tick < 20000 && (!worldData.getOrCreatePlayer(player.m_20148_()).isReturnHolder()
                || returnCleanup().isActive()); tick++) {
            server.tick();
        }
        assertTrue(worldData.getOrCreatePlayer(player.m_20148_()).isReturnHolder());
        assertTrue(worldData.isCheckpointUsableForReturn());
        return worldData;
    }

    private static ReturnCleanupCoordinator returnCleanup() throws ReflectiveOperationException {
        Field cleanup = TimelineManager.class.getDeclaredField("returnCleanupCoordinator");
        cleanup.setAccessible(true);
        return (ReturnCleanupCoordinator) cleanup.get(TimelineManager.INSTANCE);
    }

    /**
     * Ticks until the return is done: no longer restoring, its verification report holds no critical debt and
     * its cleanup window has closed. Returns the ticks it took.
     */
    static int tickUntilReturnDone(MinecraftServer server) throws ReflectiveOperationException {
        // The private report method is reached by reflection and called on the process-wide
        // instance after every tick.
        Method build = TimelineManager.class.getDeclaredMethod("buildReturnVerificationReport");
        build.setAccessible(true);
        int ticks = 0;
        // At most 1000 ticks; a return that is not done by then returns 1000, which the callers'
        // asserts of less than 1000 reject.
        while (ticks < 1000) {
            server.tick();
            ticks++;
            ReturnVerificationReport report = (ReturnVerificationReport) build.invoke(TimelineManager.INSTANCE);
            if (!ReLoopWorldData.get(server).isRestoring() && !report.hasCriticalDebt()
                    && !returnCleanup().isActive()) {
                break;
            }
        }
        return ticks;
    }

    static List<String> inventory(ServerPlayer player) {
        List<String> slots = new ArrayList<>();
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            // Each slot prints as index, count, item and tag, so a stack that differs in any of
            // these shows in the compare.
            slots.add(slot + ":" + stack.m_41613_() + " " + stack.m_41720_() + " " + stack.m_41783_());
        }
        slots.add("selected " + inventory.f_35977_);
        return slots;
    }

    /** The item entities lying around the spawn, as "count item", sorted. */
    private static List<String> drops(ServerLevel level) {
        List<String> drops = new ArrayList<>();
        // Only item entities inside 8 blocks of the spawn on x and z, from y 56 to 72, are
        // counted.
        for (ItemEntity item : level.m_45976_(ItemEntity.class, new AABB(-8.0D, 56.0D, -8.0D, 8.0D, 72.0D, 8.0D))) {
            drops.add(item.m_32055_().m_41613_() + " " + item.m_32055_().m_41720_());
        }
        // A null comparator sorts the strings in their natural order, so the compare does not
        // depend on entity order.
        drops.sort(null);
        return drops;
    }

    /**
     * States are listed in argument order, so two calls with the same positions can be compared
     * position by position.
     */
    static List<BlockState> blocks(ServerLevel level, BlockPos... positions) {
        List<BlockState> states = new ArrayList<>();
        for (BlockPos pos : positions) {
            states.add(level.m_8055_(pos));
        }
        return states;
    }
}

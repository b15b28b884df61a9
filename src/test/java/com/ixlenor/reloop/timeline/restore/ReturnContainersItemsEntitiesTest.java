/*
 * Drives a real server started by ReLoopStart and checks what a return puts back. Each test builds
 * some world state, then ticks until the joined player holds a usable checkpoint. It changes the
 * world, kills the holder to trigger the return, and ticks until the return reports done before
 * comparing the world with what existed at the checkpoint. The helpers share that order:
 * holderCheckpoint must finish before any post-checkpoint change, die starts the return and
 * expects the player to survive the deadly hit, and tickUntilReturnDone polls TimelineManager's
 * private verification report by reflection. Each test first clears the cleanup window held by the
 * process-wide TimelineManager.INSTANCE, which outlives every server a test starts.
 */
package com.ixlenor.reloop.timeline.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.example.ReLoopStart;
import com.ixlenor.reloop.timeline.TimelineManager;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A return takes containers, loose items, orbs and entities back to the checkpoint. */
class ReturnContainersItemsEntitiesTest {
    /**
     * Where each holder joins; chests and entities in the tests sit a few blocks from it.
     */
    private static final BlockPos SPAWN = new BlockPos(0, 64, 0);

    /**
     * JUnit gives each test its own directory, so each ReLoopStart.start gets a fresh game
     * directory and saved data cannot carry over from one test into the next.
     */
    @TempDir
    Path gameDir;

    /**
     * The return cleanup window lives in the process-wide TimelineManager and outlasts an earlier test's
     * server (a new holder's bootstrap does not close it); each test starts as a fresh game would.
     */
    @BeforeEach
    void closeAnEarlierReturnsCleanupWindow() throws ReflectiveOperationException {
        // The coordinator field is private, so it is reached by reflection; if the field is
        // renamed in TimelineManager, this setup throws NoSuchFieldException and every test fails.
        Field cleanup = TimelineManager.class.getDeclaredField("returnCleanupCoordinator");
        cleanup.setAccessible(true);
        ((ReturnCleanupCoordinator) cleanup.get(TimelineManager.INSTANCE)).clear();
    }

    /**
     * Two vanilla chests and one chest registered under the lootr namespace are filled before the
     * checkpoint and edited through the player's open menu after it. After the return the vanilla
     * ones must match their checkpoint lists exactly, slot numbers included, while the lootr one
     * must match its post-edit list.
     */
    @Test
    void openedChestsGetTheirCheckpointContentsBackButALootrChestKeepsItsOwnLoot() throws ReflectiveOperationException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerLevel level = server.m_129783_();
        // The only difference from the other two chests is this registry id under the lootr
        // namespace, so the final assertion depends on the return telling chests apart by that
        // namespace.
        Block lootrChest = BuiltInRegistries.f_256975_.register(new ResourceLocation("lootr", "lootr_chest"),
                new ChestBlock(Block.Properties.of()));
        BlockPos first = new BlockPos(2, 64, 0);
        BlockPos second = new BlockPos(-2, 64, 0);
        BlockPos lootr = new BlockPos(0, 64, 2);
        level.m_7731_(first, Blocks.CHEST.m_49966_(), 3);
        level.m_7731_(second, Blocks.CHEST.m_49966_(), 3);
        level.m_7731_(lootr, lootrChest.m_49966_(), 3);
        // Checkpoint state of first: 5 diamonds in slot 0 and 30 stone in slot 4, so contents()
        // yields ["0:5 diamond", "4:30 stone"].
        chest(level, first).m_6836_(0, new ItemStack(Items.DIAMOND, 5));
        chest(level, first).m_6836_(4, new ItemStack(Items.STONE, 30));
        chest(level, second).m_6836_(13, new ItemStack(Items.IRON_SWORD, 1));
        chest(level, lootr).m_6836_(0, new ItemStack(Items.GOLDEN_APPLE, 2));
        ServerPlayer player = ReLoopStart.join(server, "Holder", SPAWN);
        ReLoopWorldData worldData = holderCheckpoint(server, player);
        // Captured after holderCheckpoint returns, so the expected lists are the contents the
        // checkpoint saw.
        List<String> firstAtCheckpoint = contents(chest(level, first));
        List<String> secondAtCheckpoint = contents(chest(level, second));

        // After the checkpoint each chest is opened with a right click and changed through its menu.
        open(player, first);
        // The menu slots belong to the chest just opened, so these indexes are chest slots: slot 0
        // is emptied, slot 4 drops from 30 to 1 stone, and slot 20 gains 64 dirt.
        player.f_36096_.f_38839_.get(0).set(ItemStack.f_41583_);
        player.f_36096_.f_38839_.get(4).set(new ItemStack(Items.STONE, 1));
        player.f_36096_.f_38839_.get(20).set(new ItemStack(Items.DIRT, 64));
        // Ends this chest's use before the next one is opened, so the next slot edits reach the
        // second chest and not the first.
        player.m_6915_();
        open(player, second);
        player.f_36096_.f_38839_.get(13).set(ItemStack.f_41583_);
        player.f_36096_.f_38839_.get(1).set(new ItemStack(Items.ENDER_PEARL, 16));
        player.m_6915_();
        open(player, lootr);
        player.f_36096_.f_38839_.get(0).set(ItemStack.f_41583_);
        player.f_36096_.f_38839_.get(8).set(new ItemStack(Items.COBBLESTONE, 3));
        player.m_6915_();
        // Recorded after the edits: for the lootr chest this state, not its checkpoint state, is
        // the expected result.
        List<String> lootrAfterUse = contents(chest(level, lootr));
        tick(server, 5);

        die(player);
        // The outcome is already SUCCESS right after the deadly hit, but the restore can go on
        // over later ticks, which is why the chest comparisons wait for tickUntilReturnDone.
        assertEquals("SUCCESS", worldData.getLastRestoreResult());
        tickUntilReturnDone(server);
        assertEquals(firstAtCheckpoint, contents(chest(level, first)));
        assertEquals(secondAtCheckpoint, contents(chest(level, second)));
        // The Lootr-style chest is left to its own per-player loot: what the player did to it stays.
        assertEquals(lootrAfterUse, contents(chest(level, lootr)));
    }

    /**
     * Two item entities lie in the world before the checkpoint and are picked up after it. The
     * return must put them back on the ground, remove every item and orb made after the checkpoint
     * and restore the inventory, while orbs spawned after the return starts must stay.
     */
    @Test
    void tossedAndDroppedItemsAndOrbsGoAndPickedItemsLieAgainWhereTheyLay() throws ReflectiveOperationException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerLevel level = server.m_129783_();
        ItemEntity apples = new ItemEntity(level, 6.5D, 64.0D, 6.5D, new ItemStack(Items.GOLDEN_APPLE, 3));
        ItemEntity pearls = new ItemEntity(level, -6.5D, 64.0D, 6.5D, new ItemStack(Items.ENDER_PEARL, 2));
        level.m_7967_(apples);
        level.m_7967_(pearls);
        ServerPlayer player = ReLoopStart.join(server, "Holder", SPAWN);
        // Inventory at the checkpoint: 10 dirt in slot 0 and 5 stone in slot 1, giving ["0:10
        // dirt", "1:5 stone"].
        player.m_150109_().m_6836_(0, new ItemStack(Items.DIRT, 10));
        player.m_150109_().m_6836_(1, new ItemStack(Items.STONE, 5));
        ReLoopWorldData worldData = holderCheckpoint(server, player);
        List<String> inventoryAtCheckpoint = inventory(player);

        // After the checkpoint: two tosses, two loose drops in the world, two orbs, two pickups.
        player.m_150109_().f_35977_ = 0;
        assertTrue(player.drop(false));
        player.m_150109_().f_35977_ = 1;
        assertTrue(player.drop(true));
        level.m_7967_(new ItemEntity(level, 10.5D, 64.0D, -3.5D, new ItemStack(Items.COBBLESTONE, 7)));
        level.m_7967_(new ItemEntity(level, -9.5D, 64.0D, -8.5D, new ItemStack(Items.IRON_SWORD, 1)));
        level.m_7967_(new ExperienceOrb(level, 4.5D, 64.0D, -4.5D, 7));
        level.m_7967_(new ExperienceOrb(level, -4.5D, 64.0D, 4.5D, 3));
        // Thirty more orbs along x from 20.5 down to -8.5 at z -20.5, making 32 post-checkpoint
        // orbs for the return to clear.
        for (int i = 0; i < 30; i++) {
            level.m_7967_(new ExperienceOrb(level, 20.5D - i, 64.0D, -20.5D, 2));
        }
        // The pickups move the two pre-checkpoint stacks into the inventory and remove their
        // entities, so after the return they must lie on the ground again.
        apples.playerTouch(player);
        pearls.playerTouch(player);
        assertTrue(apples.m_213877_() && pearls.m_213877_());
        tick(server, 5);
        // Four item entities at this point: the dirt and stone tosses plus the cobblestone and the
        // sword; the two picked-up entities are gone.
        assertEquals(4, level.m_45976_(ItemEntity.class, everywhere()).size());

        die(player);
        assertEquals("SUCCESS", worldData.getLastRestoreResult());
        // Orbs dropped once the player is back belong to the new loop: they stay and hold up no cleanup.
        List<ExperienceOrb> newLoop = new ArrayList<>();
        // Forty orbs along x from -20.5 to 18.5 at z 20.5, all added after die(); the later list
        // comparison needs exactly these forty, in this order, and no other orb.
        for (int i = 0; i < 40; i++) {
            newLoop.add(new ExperienceOrb(level, -20.5D + i, 64.0D, 20.5D, 1));
            level.m_7967_(newLoop.get(i));
        }
        tickUntilReturnDone(server);
        assertEquals(inventoryAtCheckpoint, inventory(player));
        assertEquals(newLoop, level.m_45976_(ExperienceOrb.class, everywhere()));
        List<String> ground = new ArrayList<>();
        for (ItemEntity item : level.m_45976_(ItemEntity.class, everywhere())) {
            ground.add(item.m_32055_().m_41613_() + " " + item.m_32055_().m_41720_() + " at " + item.m_20183_());
        }
        // Sorting makes the comparison independent of lookup order; "2 ender_pearl ..." sorts
        // before "3 golden_apple ...".
        ground.sort(null);
        // Only the two picked-up stacks remain, at the block positions they held before pickup;
        // all four post-checkpoint item entities are gone.
        assertEquals(List.of("2 ender_pearl at " + pearls.m_20183_(), "3 golden_apple at " + apples.m_20183_()), ground);
    }

    /**
     * Mobs with equipment, health, owner, anger target and riding links, two decorations and a
     * riding pet exist at the checkpoint. After it, they are killed, broken and ordered, while new
     * entities spawn and a guest logs in. The return must bring back the killed and broken ones
     * with their checkpoint state, undo the sit order and remove every new non-player entity.
     */
    @Test
    void killedMobsComeBackWithTheirStateSpawnedOnesAndTransientsGoAndPlayersStay() throws ReflectiveOperationException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerLevel level = server.m_129783_();
        ServerPlayer player = ReLoopStart.join(server, "Holder", SPAWN);
        Zombie zombie = mob(level, EntityType.ZOMBIE, 3.5D, 2.5D);
        zombie.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD, 1));
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.STONE, 1));
        // Health 13 at the checkpoint; it is asserted back exactly after the return.
        zombie.m_21153_(13.0F);
        Wolf wolf = mob(level, EntityType.WOLF, -3.5D, 2.5D);
        // The wolf's state is edited through its saved tag: it is saved, given the holder as Owner
        // and the zombie as AngryAt with AngerTime, and then loaded back.
        CompoundTag tame = wolf.m_20240_(new CompoundTag());
        tame.m_128362_("Owner", player.m_20148_());
        tame.m_128405_("AngerTime", 100000);
        tame.m_128362_("AngryAt", zombie.m_20148_());
        wolf.m_20258_(tame);
        Pig pig = mob(level, EntityType.PIG, 0.5D, -3.5D);
        // Binds the pig to the player; the restored pig must link back to this same player object,
        // not an equal one.
        pig.m_21463_(player, true);
        Pig rider = mob(level, EntityType.PIG, 0.5D, -3.5D);
        // The second pig rides the first; after the return the restored rider's vehicle must be
        // the restored pig.
        rider.m_7998_(pig, true);
        Wolf pet = mob(level, EntityType.WOLF, -5.5D, -3.5D);
        CompoundTag owned = pet.m_20240_(new CompoundTag());
        owned.m_128362_("Owner", player.m_20148_());
        pet.m_20258_(owned);
        // The owned pet rides a fresh pig and is never killed; it is here only to check that its
        // sit order is undone.
        pet.m_7998_(mob(level, EntityType.PIG, -5.5D, -3.5D), true);
        ItemFrame frame = EntityType.ITEM_FRAME.create(level);
        frame.setPos(1.5D, 65.0D, 4.5D);
        frame.setItem(new ItemStack(Items.DIAMOND, 1));
        level.m_7967_(frame);
        Entity painting = EntityType.PAINTING.create(level);
        painting.setPos(-1.5D, 65.0D, 4.5D);
        level.m_7967_(painting);
        // The checkpoint is taken with all of this in place; the tag snapshots follow 600 ticks
        // later, and the position check below compares against them.
        ReLoopWorldData worldData = holderCheckpoint(server, player);
        tick(server, 600);
        CompoundTag zombieAtCheckpoint = zombie.m_20240_(new CompoundTag());
        CompoundTag wolfAtCheckpoint = wolf.m_20240_(new CompoundTag());

        // After the checkpoint: four mobs die, the decorations are broken, the riding pet is ordered to sit, two
        // mobs spawn, a new frame, a falling block and a primed TNT appear, and another player logs in.
        for (Mob mob : List.of(zombie, wolf, pig, rider)) {
            mob.f_19802_ = 0;
            // A 1000-damage hit from the player kills each of the four; the null lookup after the
            // ticks confirms the zombie is gone before the return.
            mob.m_6469_(player.m_269291_().m_269333_(player), 1000.0F);
        }
        // Both decorations are removed outright rather than killed, yet they must come back, the
        // frame still holding its diamond.
        frame.m_146870_();
        painting.m_146870_();
        // Orders the riding pet to sit; after the return its saved Sitting flag must be false.
        pet.m_21839_(true);
        tick(server, 25);
        assertNull(level.m_8791_(zombie.m_20148_()));
        Zombie spawnedZombie = EntityType.ZOMBIE.create(level);
        spawnedZombie.setPos(6.5D, 64.0D, 6.5D);
        // spawnInto must succeed, so both mobs exist in this loop only and must be gone after the
        // return.
        assertTrue(spawnedZombie.spawnInto(level));
        Pig spawnedPig = EntityType.PIG.create(level);
        spawnedPig.setPos(-6.5D, 64.0D, -6.5D);
        assertTrue(spawnedPig.spawnInto(level));
        ItemFrame newFrame = EntityType.ITEM_FRAME.create(level);
        newFrame.setPos(3.5D, 65.0D, -4.5D);
        level.m_7967_(newFrame);
        // A block is placed at (5,70,5) and made into a falling block there; that entity, the TNT
        // with a 200-tick fuse and the empty new frame must all be removed by the return.
        level.m_7731_(new BlockPos(5, 70, 5), Blocks.f_50493_.m_49966_(), 3);
        FallingBlockEntity falling = FallingBlockEntity.m_201971_(level, new BlockPos(5, 70, 5), Blocks.f_50493_.m_49966_());
        PrimedTnt tnt = new PrimedTnt(level, -5.5D, 64.0D, 5.5D);
        tnt.setFuse(200);
        level.m_7967_(tnt);
        // A second player joining after the checkpoint, who must be left untouched.
        ServerPlayer guest = ReLoopStart.join(server, "Guest", new BlockPos(8, 64, 8));
        tick(server, 5);

        die(player);
        assertEquals("SUCCESS", worldData.getLastRestoreResult());
        tickUntilReturnDone(server);

        // Looked up by its old UUID, so the return must restore each killed mob under the same
        // UUID.
        Zombie zombieBack = (Zombie) level.m_8791_(zombie.m_20148_());
        assertNotNull(zombieBack);
        assertEquals(13.0F, zombieBack.m_21223_());
        assertEquals(Items.IRON_SWORD, zombieBack.getItemBySlot(EquipmentSlot.MAINHAND).m_41720_());
        assertEquals(Items.STONE, zombieBack.getItemBySlot(EquipmentSlot.HEAD).m_41720_());
        // Pos is read as a list of doubles (tag type 6) and must equal the snapshot's.
        assertEquals(zombieAtCheckpoint.m_128437_("Pos", 6), zombieBack.m_20240_(new CompoundTag()).m_128437_("Pos", 6));
        Wolf wolfBack = (Wolf) level.m_8791_(wolf.m_20148_());
        CompoundTag wolfTag = wolfBack.m_20240_(new CompoundTag());
        assertEquals(player.m_20148_(), wolfTag.m_128342_("Owner"));
        // The wolf's anger target must come back as the zombie's UUID that was written into
        // AngryAt.
        assertEquals(zombie.m_20148_(), wolfBack.m_6120_());
        assertEquals(8.0F, wolfBack.m_21223_());
        // The pet that rode through the loop is restored in place, its owner's order to sit undone.
        assertFalse(pet.m_20240_(new CompoundTag()).m_128471_("Sitting"));
        Pig pigBack = (Pig) level.m_8791_(pig.m_20148_());
        // assertSame requires the link to point at the live holder object.
        assertSame(player, pigBack.m_21524_());
        assertSame(pigBack, level.m_8791_(rider.m_20148_()).m_20202_());
        ItemFrame frameBack = (ItemFrame) level.m_8791_(frame.m_20148_());
        assertNotNull(frameBack);
        // The frame's saved Item tag is parsed back into a stack to check that the diamond
        // survived.
        assertEquals(Items.DIAMOND, ItemStack.m_41712_(frameBack.m_20240_(new CompoundTag()).m_128469_("Item")).m_41720_());
        assertNotNull(level.m_8791_(painting.m_20148_()));
        // Each post-checkpoint non-player entity must be absent by UUID; its toString becomes the
        // failure message.
        for (Entity gone : List.of(spawnedZombie, spawnedPig, newFrame, falling, tnt)) {
            assertNull(level.m_8791_(gone.m_20148_()), gone.toString());
        }
        // A player is never rolled back: the guest who came after the checkpoint is still there.
        assertSame(guest, level.m_8791_(guest.m_20148_()));
        assertFalse(guest.m_213877_());
    }

    /**
     * Two mobs created after the first checkpoint are captured by a forced checkpoint and then
     * killed; the return must bring both back, the zombie with its health of 11.
     */
    @Test
    void mobsKilledAfterAForcedCheckpointComeBack() throws ReflectiveOperationException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerLevel level = server.m_129783_();
        ServerPlayer player = ReLoopStart.join(server, "Holder", SPAWN);
        ReLoopWorldData worldData = holderCheckpoint(server, player);
        tick(server, 600);
        Zombie zombie = mob(level, EntityType.ZOMBIE, 3.5D, 2.5D);
        zombie.m_21153_(11.0F);
        Pig pig = mob(level, EntityType.PIG, -3.5D, 2.5D);
        CommandSourceStack source = player.m_20203_();
        // The command must return 1; otherwise the collected failure messages show why it failed.
        assertEquals(1, server.getCommands().m_230957_(source, "/reloop checkpoint force"), source.failureMessages.toString());
        // Ticks between forcing the checkpoint and the kills.
        tick(server, 20);

        // Killed the host's way (a kill is a deadly hit, so LivingDeathEvent is posted), not discarded.
        zombie.m_6074_();
        pig.m_6074_();
        tick(server, 25);
        assertNull(level.m_8791_(zombie.m_20148_()));

        die(player);
        assertEquals("SUCCESS", worldData.getLastRestoreResult());
        tickUntilReturnDone(server);
        // Health 11 was set only after the first checkpoint, so this passes only if the return
        // uses the forced checkpoint's state.
        assertEquals(11.0F, ((Zombie) level.m_8791_(zombie.m_20148_())).m_21223_());
        assertFalse(level.m_8791_(pig.m_20148_()).m_213877_());
    }

    /**
     * One mob travels to the nether and lives, while another travels there and dies; the dead one
     * must come back at its overworld position, and the living one must be left where it went.
     */
    @Test
    void aMobKilledInAnotherDimensionComesBackHomeButALivingTravellerStaysWhereItWent() throws ReflectiveOperationException {
        MinecraftServer server = ReLoopStart.start(gameDir);
        ServerLevel level = server.m_129783_();
        // The dimension both mobs travel to.
        ServerLevel nether = server.m_129880_(Level.NETHER);
        ServerPlayer player = ReLoopStart.join(server, "Holder", SPAWN);
        Zombie zombie = mob(level, EntityType.ZOMBIE, 3.5D, 2.5D);
        // Beyond the checkpoint's capture area (256 blocks around the player): only its travel gets it recorded.
        Pig pig = mob(level, EntityType.PIG, 400.5D, 2.5D);
        ReLoopWorldData worldData = holderCheckpoint(server, player);
        tick(server, 600);

        // The zombie crosses to the nether and stays alive there; the pig crosses and is killed on
        // arrival.
        Entity zombieThere = zombie.m_5489_(nether);
        pig.m_5489_(nether).m_6074_();
        tick(server, 25);
        assertNull(level.m_8791_(zombie.m_20148_()));

        die(player);
        assertEquals("SUCCESS", worldData.getLastRestoreResult());
        tickUntilReturnDone(server);
        // The pig was recorded only because it travelled; it must come back in the overworld at x
        // 400.5, with no copy left in the nether.
        assertEquals(400.5D, level.m_8791_(pig.m_20148_()).m_20185_());
        assertNull(nether.m_8791_(pig.m_20148_()));
        // A traveller alive elsewhere is neither moved back nor respawned beside itself: it stays in the nether.
        assertSame(zombieThere, nether.m_8791_(zombie.m_20148_()));
        assertNull(level.m_8791_(zombie.m_20148_()));
    }

    // ---- helpers ----

    private static <T extends Mob> T mob(ServerLevel level, EntityType<T> type, double x, double z) {
        // Creates a mob of the given type at y 64 and adds it to the level, returning it typed so
        // tests can set state on it directly.
        T mob = type.create(level);
        mob.setPos(x, 64.0D, z);
        level.m_7967_(mob);
        return mob;
    }

    private static ChestBlockEntity chest(ServerLevel level, BlockPos pos) {
        // Casts the block entity at pos; callers pass only positions where a chest was placed.
        return (ChestBlockEntity) level.m_7702_(pos);
    }

    private static void open(ServerPlayer player, BlockPos chest) {
        // Clicks the top face of the chest, aiming at its centre one block up; the use must
        // succeed so that the menu edits that follow go to this chest.
        assertTrue(player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(
                new Vec3(chest.m_123341_() + 0.5D, chest.m_123342_() + 1.0D, chest.m_123343_() + 0.5D), Direction.UP, chest, false)));
    }

    /**
     * Lists only non-empty slots as "slot:count item", so an empty chest gives an empty list and
     * comparisons check slot placement as well as counts.
     */
    private static List<String> contents(ChestBlockEntity chest) {
        List<String> slots = new ArrayList<>();
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            ItemStack stack = chest.m_8020_(slot);
            if (!stack.m_41619_()) {
                slots.add(slot + ":" + stack.m_41613_() + " " + stack.m_41720_());
            }
        }
        return slots;
    }

    /**
     * Same format as contents(), over the player's inventory slots.
     */
    private static List<String> inventory(ServerPlayer player) {
        List<String> slots = new ArrayList<>();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) {
                slots.add(slot + ":" + stack.m_41613_() + " " + stack.m_41720_());
            }
        }
        return slots;
    }

    /**
     * A 128-by-128 box around the origin from y -64 to 320; all items and orbs the tests place lie
     * inside it, so queries over it see every one.
     */
    private static net.minecraft.world.phys.AABB everywhere() {
        return new net.minecraft.world.phys.AABB(-64.0D, -64.0D, -64.0D, 64.0D, 320.0D, 64.0D);
    }

    /**
     * Runs the given number of server ticks one after another on the test thread.
     */
    private static void tick(MinecraftServer server, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.tick();
        }
    }

    private static void die(ServerPlayer player) {
        // Zeroed before the hit, the same way the mobs are prepared before their killing hits.
        player.f_19802_ = 0;
        // A 1000-damage generic hit; the return must take the place of the death, so the player
        // must not be dead afterwards.
        player.m_6469_(player.m_269291_().generic(), 1000.0F);
        assertFalse(player.isDead());
    }

    /** Ticks until the warmup made the player the return holder with a usable checkpoint. */
    private static ReLoopWorldData holderCheckpoint(MinecraftServer server, ServerPlayer player) {
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // Gives up after 400 ticks; the assertion below then fails if no usable checkpoint exists,
        // instead of the test hanging.
        for (int tick = 0; tick < 400 && !worldData.getOrCreatePlayer(player.m_20148_()).isReturnHolder(); tick++) {
            server.tick();
        }
        assertTrue(worldData.isCheckpointUsableForReturn());
        return worldData;
    }

    /** Ticks until the return is no longer restoring and its verification report holds no critical debt. */
    private static void tickUntilReturnDone(MinecraftServer server) throws ReflectiveOperationException {
        // The report builder is private, so it is invoked by reflection on every tick.
        Method build = TimelineManager.class.getDeclaredMethod("buildReturnVerificationReport");
        build.setAccessible(true);
        for (int tick = 0; tick < 400; tick++) {
            server.tick();
            ReturnVerificationReport report = (ReturnVerificationReport) build.invoke(TimelineManager.INSTANCE);
            // Both conditions must hold in the same tick: restoring has ended and no critical debt
            // remains.
            if (!ReLoopWorldData.get(server).isRestoring() && !report.hasCriticalDebt()) {
                return;
            }
        }
        // Reached after 400 ticks in which both conditions never held together.
        throw new AssertionError("the return never reported done");
    }
}

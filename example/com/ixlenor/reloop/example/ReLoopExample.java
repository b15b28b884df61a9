package com.ixlenor.reloop.example;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.network.ReLoopNetwork;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the mod through the host's start: a player forces a checkpoint, changes the world, dies, and the mod
 * returns the world; then the client effects, a second return, loose things, loop progression, the ways a
 * checkpoint is taken and a server restart. Prints what the mod did. The game directory (its config folder is
 * read) is the first argument, else the working directory.
 */
public final class ReLoopExample {
    private ReLoopExample() {
    }

    public static void main(String[] args) {
        MinecraftServer server = ReLoopStart.start(Path.of(args.length > 0 ? args[0] : "."));
        ServerLevel level = server.m_129783_();
        ReLoopWorldData data = ReLoopWorldData.get(server);

        // The world: a dirt floor at y = 63, a dirt block and a chest on it.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50493_.m_49966_(), 3);
            }
        }
        BlockPos dirt = new BlockPos(2, 64, 0);
        BlockPos chest = new BlockPos(-2, 64, 0);
        BlockPos placed = new BlockPos(0, 64, 2);
        level.m_7731_(dirt, Blocks.f_50493_.m_49966_(), 3);
        level.m_7731_(chest, Blocks.CHEST.m_49966_(), 3);

        ServerPlayer player = ReLoopStart.join(server, "Dev", new BlockPos(0, 64, 0));
        player.m_150109_().add(new ItemStack(Items.OBSIDIAN, 4));
        player.m_150109_().add(new ItemStack(Items.DIAMOND, 3));

        // The player must be old enough for a checkpoint (minPlayerAgeForCheckpointTicks).
        while (player.f_19797_ < ReLoopConfig.minPlayerAgeForCheckpointTicks()) {
            server.tick();
        }
        System.out.println("/reloop checkpoint force -> " + command(server, player, "/reloop checkpoint force"));
        System.out.println("before: " + world(level, dirt, placed, chest, player));

        // The changes: break the dirt, place obsidian, toss an obsidian item, put the diamonds in the chest.
        // (The mod renews the checkpoint for some placements and uses: dirt or stone secures a path, and an
        // id holding "lock", as grass_block does, unlocks a structure. The return would then go back to
        // that newer checkpoint.)
        boolean broke = player.destroyBlock(dirt);
        boolean put = useOn(player, placed.m_7495_());
        boolean tossed = player.drop(false);
        useOn(player, chest);
        // The chest's menu: slots 0-26 the chest, 27-53 the main inventory, 54-62 the hotbar (diamonds in 1).
        Slot diamonds = player.f_36096_.f_38839_.get(55);
        player.f_36096_.f_38839_.get(0).set(diamonds.getItem());
        diamonds.set(ItemStack.f_41583_);
        player.m_6915_();
        server.tick();
        System.out.println("changed: broke " + broke + ", placed " + put + ", tossed " + tossed + "; " + world(level, dirt, placed, chest, player));

        // Client effects: a monochrome exposure turns the client's desaturate shader on (the return clears it).
        ReLoopNetwork.sendMonochromeExposure(player, 40, false);
        System.out.println("client: monochrome exposure 40 -> shader " + Minecraft.m_91087_().f_91063_.currentEffect());

        // The death, then ticks until the return is done and the client's return fog is gone.
        player.f_8906_.sent.clear();
        kill(player);
        System.out.println("death: canceled " + !player.isDead() + ", restoring " + data.isRestoring()
                + "; " + world(level, dirt, placed, chest, player));
        Map<String, Integer> packets = new TreeMap<>();
        player.f_8906_.sent.forEach(packet -> packets.merge(packet.getClass().getSimpleName(), 1, Integer::sum));
        System.out.println("client: packets " + packets + ", return fog alpha " + fogAlpha());
        // What the client draws: the return fog fading, then the death pressure tint it held back.
        for (int tick = 0; tick <= 24; tick += 4) {
            System.out.println("client tick " + tick + ": drawn " + fills(Minecraft.m_91087_().renderFrame(0.0F))
                    + ", shader " + Minecraft.m_91087_().f_91063_.currentEffect());
            ticks(server, 4);
        }
        int ticks = 0;
        while (ticks < 400 && (data.isRestoring() || !fogAlpha().equals("none"))) {
            server.tick();
            ticks++;
        }
        System.out.println("after " + ticks + " ticks: restoring " + data.isRestoring()
                + ", return fog " + fogAlpha() + "; " + world(level, dirt, placed, chest, player));
        // A force respawn packet makes the client ask the server to respawn it.
        ReLoopNetwork.sendForceRespawn(player);
        Minecraft.m_91087_().m_91403_().sent.forEach(packet -> System.out.println("force respawn: the client sent "
                + packet.getClass().getSimpleName() + " " + ((ServerboundClientCommandPacket) packet).getAction()));

        // A second return: the holder's vitals, experience, slots, place and dimension, the weather and a broken
        // floor block come back; another player (not the holder) dies for good and leaves (no respawn here, and a
        // dead player online blocks every checkpoint).
        BlockPos floor = new BlockPos(0, 63, -3);
        ServerPlayer other = ReLoopStart.join(server, "Other", new BlockPos(2, 64, 2));
        ticks(server, 10);
        String atCheckpoint = vitals(level, player);
        player.destroyBlock(floor);
        player.m_150109_().m_6836_(10, new ItemStack(Items.GOLDEN_APPLE, 5));
        player.m_21153_(9.0F);
        player.m_36324_().m_38705_(4);
        player.f_36078_ = 12;
        level.m_8606_(0, 6000, true, false);
        player.m_8999_(server.m_129880_(Level.NETHER), 8.5D, 70.0D, 8.5D, 0.0F, 0.0F);
        System.out.println("second return, before: " + vitals(level, player) + ", slot 10 " + player.m_150109_().m_8020_(10).m_41613_()
                + ", floor " + level.m_8055_(floor));
        kill(player);
        ticks(server, 100);
        System.out.println("second return, at the checkpoint: " + atCheckpoint);
        System.out.println("second return, after: dead " + player.isDead() + ", " + vitals(level, player) + ", slot 10 "
                + player.m_150109_().m_8020_(10).m_41613_() + ", floor " + level.m_8055_(floor) + ", result " + data.getLastRestoreResult());
        kill(other);
        System.out.println("a non-holder dies: dead " + other.isDead() + ", holds the return " + data.getOrCreatePlayer(other.m_20148_()).hasReturnByDeath());
        server.m_6846_().remove(other);

        // Loose things: once the last return's cleanup window has closed a zombie spawns, a stack drops and an
        // orb appears; the holder dies and the return takes them all away.
        ticks(server, 400);
        Zombie spawned = EntityType.ZOMBIE.create(level);
        spawned.setPos(2.5D, 64.0D, 2.5D);
        spawned.spawnInto(level);
        level.m_7967_(new ItemEntity(level, 2.5D, 64.0D, -2.5D, new ItemStack(Items.COBBLESTONE, 5)));
        level.m_7967_(new ExperienceOrb(level, -2.5D, 64.0D, 2.5D, 7));
        server.tick();
        System.out.println("loose things: " + loose(level, spawned));
        kill(player);
        ticks(server, 100);
        System.out.println("loose things after the return: " + loose(level, spawned) + ", chest slot 0 "
                + ((ChestBlockEntity) level.m_7702_(chest)).m_8020_(0).m_41613_());

        // A mob killed after a forced checkpoint: the pig stands there at the checkpoint, is killed, the holder
        // dies, and the pig is back.
        Pig pig = EntityType.PIG.create(level);
        pig.setPos(-2.5D, 64.0D, -2.5D);
        pig.m_21153_(7.0F);
        level.m_7967_(pig);
        System.out.println("pig: /reloop checkpoint force -> " + command(server, player, "/reloop checkpoint force"));
        ticks(server, 20);
        pig.m_6074_();
        ticks(server, 25);
        System.out.println("pig killed: in the level " + (level.m_8791_(pig.m_20148_()) != null));
        kill(player);
        ticks(server, 100);
        Pig pigBack = (Pig) level.m_8791_(pig.m_20148_());
        System.out.println("pig after the return: in the level " + (pigBack != null) + (pigBack == null ? "" : ", health " + pigBack.m_21223_()));

        // Loop progression: the returns fed the holder's loop data; scent past the thresholds turns a wolf
        // (neutral, 35) and the pig (animal, 70) on the player, until animal aggression is switched off (all once
        // the last return's cleanup has settled: passive watches wait while it is busy); a death in a boss fight
        // returns the arena and removes the boss and the wolf spawned since the checkpoint. The loop cases: the
        // second return's nether trip opened a teleport and a dimension case (failed as unsafe after three
        // return deaths), the boss fight a boss case.
        ticks(server, 400);
        PlayerLoopData loop = data.getOrCreatePlayer(player.m_20148_());
        System.out.println("loop data: witch scent " + loop.getWitchScent() + ", death pressure " + loop.getDeathPressure() + ", loops " + loop.getLoopCount());
        Wolf wolf = new Wolf(EntityType.WOLF, level);
        wolf.setPos(player.m_20185_(), player.m_20186_(), player.m_20189_() + 6.0D);
        wolf.spawnInto(level);
        ticks(server, 20);
        String targetsBefore = "at scent " + loop.getWitchScent() + " wolf " + target(wolf) + ", pig " + target(pigBack);
        loop.addWitchScent(40);
        ticks(server, 20);
        System.out.println("mob targets: " + targetsBefore + "; at scent " + loop.getWitchScent() + " wolf " + target(wolf) + ", pig " + target(pigBack));
        ReLoopConfig.ENABLE_WITCH_SCENT_ANIMAL_AGGRESSION.set(false);
        ticks(server, 20);
        System.out.println("animal aggression off: wolf " + target(wolf) + ", pig " + target(pigBack) + ", player health " + player.m_21223_());
        BlockPos altar = player.m_20183_().m_7918_(0, 0, -3);
        Block altarBlock = BuiltInRegistries.f_256975_.register(new ResourceLocation("example", "boss_altar"), new Block(Block.Properties.of()));
        level.m_7731_(altar, altarBlock.m_49966_(), 3);
        useOn(player, altar);
        WitherBoss wither = new WitherBoss(EntityType.WITHER, level);
        wither.setPos(altar.m_123341_() + 3.5D, altar.m_123342_(), altar.m_123343_() + 0.5D);
        level.m_7967_(wither);
        level.m_7731_(altar, Blocks.f_50016_.m_49966_(), 3);
        kill(player);
        System.out.println("boss fight death: wither removed " + wither.m_213877_() + ", altar " + level.m_8055_(altar) + ", witch scent "
                + loop.getWitchScent() + ", death pressure " + loop.getDeathPressure());
        ticks(server, 400);
        List<String> cases = new ArrayList<>();
        data.getLoopCaseTrackerData().m_128437_("Cases", 10).forEach(tag -> {
            CompoundTag loopCase = (CompoundTag) tag;
            cases.add(loopCase.m_128461_("Type") + " " + loopCase.m_128461_("State") + " (" + loopCase.m_128461_("Dimension")
                    + ", return deaths " + loopCase.m_128451_("ReturnDeathCount") + ")");
        });
        System.out.println("after 400 ticks: wolf in the level " + (level.m_8791_(wolf.m_20148_()) != null) + ", pig in the level "
                + (level.m_8791_(pig.m_20148_()) != null) + "; loop cases " + cases);

        // Checkpoints: a player who is not the holder, or below the permission level, cannot force one; the
        // holder can; an automatic one waits while zombies are near; sleeping takes one; advancements count.
        ServerPlayer guest = ReLoopStart.join(server, "Guest", new BlockPos(1, 64, 1));
        while (guest.f_19797_ < ReLoopConfig.minPlayerAgeForCheckpointTicks()) {
            server.tick();
        }
        System.out.println("force by Guest (not the holder) -> " + command(server, guest, "/reloop checkpoint force"));
        ReLoopConfig.FORCE_CHECKPOINT_PERMISSION_LEVEL.set(2);
        System.out.println("force below permission level 2 -> " + command(server, player, "/reloop checkpoint force"));
        ReLoopConfig.FORCE_CHECKPOINT_PERMISSION_LEVEL.set(0);
        System.out.println("force by Dev -> " + command(server, player, "/reloop checkpoint force") + "; checkpoint "
                + data.getCheckpointId() + " " + data.getCheckpointState());
        server.m_6846_().remove(guest);
        List<Zombie> zombies = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
            zombie.setPos(player.m_20185_() + 2.0D + i, player.m_20186_(), player.m_20189_() + 2.0D);
            level.m_7967_(zombie);
            zombies.add(zombie);
        }
        server.m_129910_().m_5996_().m_6253_(data.getCheckpointTick() + 110_000L);
        long autoId = data.getCheckpointId();
        ticks(server, 201);
        System.out.println("automatic, old checkpoint, 3 zombies beside: checkpoint " + data.getCheckpointId() + " "
                + data.getCheckpointState() + " " + data.getLastCheckpointBlockReason());
        zombies.forEach(Zombie::m_146870_);
        int autoTicks = 0;
        while (autoTicks < 1000 && data.getCheckpointId() == autoId) {
            server.tick();
            autoTicks++;
        }
        System.out.println("automatic, zombies gone: after " + autoTicks + " ticks checkpoint " + data.getCheckpointId() + " " + data.getCheckpointState());
        long sleepId = data.getCheckpointId();
        BlockPos bed = player.m_20183_().m_7918_(1, 0, 0);
        player.sleepInBed(bed);
        player.wakeUp();
        ticks(server, 60);
        System.out.println("slept and got up at once: checkpoint " + sleepId + " -> " + data.getCheckpointId());
        player.sleepInBed(bed);
        ticks(server, 10);
        player.wakeUp();
        ticks(server, 40);
        System.out.println("slept 10 ticks, got up: checkpoint " + sleepId + " -> " + data.getCheckpointId() + " " + data.getCheckpointState());
        for (String id : List.of("story/smelt_iron", "nether/find_fortress", "end/kill_dragon")) {
            player.m_8960_().award(new Advancement(new ResourceLocation("minecraft", id), List.of("done")), "done");
            System.out.println("advancement " + id + ": counted " + loop.getCheckpointAdvancementCount() + ", advanced "
                    + loop.getCheckpointAdvancedAdvancementCount() + ", challenge " + loop.getCheckpointChallengeAdvancementCount());
        }

        // A restart (last: it stops this server): the dirt block is broken, the server stops (the player logs out,
        // which renews the checkpoint, and is saved; the world data is saved) and a new server starts on the same
        // world; the player logs in again, places obsidian and dies.
        player.destroyBlock(dirt);
        ticks(server, 20);
        long stoppedAt = data.getCheckpointId();
        server.stopServer();
        MinecraftServer restarted = new MinecraftServer(server);
        restarted.start();
        ReLoopWorldData loaded = ReLoopWorldData.get(restarted);
        PlayerLoopData holder = loaded.getOrCreatePlayer(player.m_20148_());
        System.out.println("restarted: checkpoint " + stoppedAt + " -> " + loaded.getCheckpointId() + " " + loaded.getCheckpointState()
                + ", holder " + holder.isReturnHolder() + ", returns " + holder.getLoopCount()
                + ", witch scent " + holder.getWitchScent() + ", death pressure " + holder.getDeathPressure()
                + ", snapshot " + holder.hasLastKnownSnapshot() + ", ledger " + loaded.getBlockImpactLedgerSize()
                + ", loop cases " + loaded.getLoopCaseTrackerData().m_128437_("Cases", 10).size()
                + "; dirt block " + restarted.m_129783_().m_8055_(dirt));
        ServerPlayer again = ReLoopStart.join(restarted, "Dev", new BlockPos(0, 64, 0));
        ticks(restarted, 400);
        System.out.println("after the restart: placed " + useOn(again, placed.m_7495_()) + "; " + world(restarted.m_129783_(), dirt, placed, chest, again));
        kill(again);
        ticks(restarted, 100);
        System.out.println("death after the restart: canceled " + !again.isDead() + ", returns " + holder.getLoopCount()
                + "; " + world(restarted.m_129783_(), dirt, placed, chest, again));
    }

    private static void ticks(MinecraftServer server, int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
        }
    }

    private static void kill(ServerPlayer player) {
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().generic(), 1000.0F);
    }

    private static boolean useOn(ServerPlayer player, BlockPos pos) {
        return player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D), Direction.UP, pos, false));
    }

    private static String command(MinecraftServer server, ServerPlayer player, String command) {
        CommandSourceStack source = player.m_20203_();
        int result = server.getCommands().m_230957_(source, command);
        return result + " " + texts(source.successMessages) + texts(source.failureMessages);
    }

    private static String fogAlpha() {
        GuiGraphics frame = Minecraft.m_91087_().renderFrame(0.0F);
        return frame.fills.isEmpty() ? "none" : (frame.fills.get(0).color() >>> 24) + "/255";
    }

    private static List<String> fills(GuiGraphics frame) {
        List<String> fills = new ArrayList<>();
        frame.fills.forEach(fill -> fills.add(String.format("%dx%d #%08X", fill.maxX() - fill.minX(), fill.maxY() - fill.minY(), fill.color())));
        return fills;
    }

    private static String vitals(ServerLevel level, ServerPlayer player) {
        return "health " + player.m_21223_() + ", food " + player.m_36324_().m_38702_() + ", xp level " + player.f_36078_
                + ", " + player.m_9236_().m_46472_().m_135782_() + " " + player.m_20183_() + ", raining " + level.m_6106_().m_6533_();
    }

    private static String loose(ServerLevel level, Entity spawned) {
        AABB area = new AABB(-16.0D, 48.0D, -16.0D, 16.0D, 80.0D, 16.0D);
        return "spawned zombie " + (level.m_8791_(spawned.m_20148_()) != null)
                + ", loose items " + level.m_45976_(ItemEntity.class, area).size()
                + ", orbs " + level.m_45976_(ExperienceOrb.class, area).size();
    }

    private static String target(Mob mob) {
        return mob == null || mob.m_5448_() == null ? "none" : mob.m_5448_().m_7755_().getString();
    }

    private static String world(ServerLevel level, BlockPos dirt, BlockPos placed, BlockPos chest, ServerPlayer player) {
        List<String> items = new ArrayList<>();
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_()) {
                items.add(stack.m_41613_() + " " + stack.m_41720_());
            }
        }
        List<String> dropped = new ArrayList<>();
        for (ItemEntity item : level.m_45976_(ItemEntity.class, player.m_20191_().m_82400_(8.0D))) {
            dropped.add(item.m_32055_().m_41613_() + " " + item.m_32055_().m_41720_());
        }
        ChestBlockEntity chestEntity = (ChestBlockEntity) level.m_7702_(chest);
        ReLoopWorldData data = ReLoopWorldData.get(level.m_7654_());
        return "checkpoint " + data.getCheckpointId() + " " + data.getCheckpointState() + ", dirt block " + level.m_8055_(dirt) + ", placed block " + level.m_8055_(placed)
                + ", chest slot 0 " + chestEntity.m_8020_(0).m_41613_() + " " + chestEntity.m_8020_(0).m_41720_()
                + ", items on the ground " + dropped + ", health " + player.m_21223_() + ", inventory " + items;
    }

    private static String texts(List<Component> messages) {
        List<String> texts = new ArrayList<>();
        messages.forEach(message -> texts.add(message.getString()));
        return texts.toString();
    }
}

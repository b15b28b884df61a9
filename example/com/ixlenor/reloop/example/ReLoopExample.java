package com.ixlenor.reloop.example;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.ReLoopWorldData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the mod once through the host's start: a player forces a checkpoint, changes the world, dies, and
 * the mod returns the world. Prints what the mod did. The game directory (its config folder is read) is
 * the first argument, else the working directory.
 */
public final class ReLoopExample {
    private ReLoopExample() {
    }

    public static void main(String[] args) {
        MinecraftServer server = ReLoopStart.start(Path.of(args.length > 0 ? args[0] : "."));
        ServerLevel level = server.m_129783_();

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

        ServerPlayer player = ReLoopStart.join(server, "Dev", BlockPos.f_121853_);
        player.m_150109_().add(new ItemStack(Items.OBSIDIAN, 4));
        player.m_150109_().add(new ItemStack(Items.DIAMOND, 3));

        // The player must be old enough for a checkpoint (minPlayerAgeForCheckpointTicks).
        while (player.f_19797_ < ReLoopConfig.minPlayerAgeForCheckpointTicks()) {
            server.tick();
        }
        CommandSourceStack source = player.m_20203_();
        int result = server.getCommands().m_230957_(source, "/reloop checkpoint force");
        System.out.println("/reloop checkpoint force -> " + result + " " + texts(source.successMessages) + texts(source.failureMessages));
        System.out.println("before: " + world(level, dirt, placed, chest, player));

        // The changes: break the dirt, place obsidian, toss an obsidian item, put the diamonds in the chest.
        // (The mod renews the checkpoint for some placements and uses: dirt or stone secures a path, and an
        // id holding "lock", as grass_block does, unlocks a structure. The return would then go back to
        // that newer checkpoint.)
        boolean broke = player.destroyBlock(dirt);
        boolean put = player.useItemOn(InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(placed.m_123341_() + 0.5D, placed.m_123342_(), placed.m_123343_() + 0.5D), Direction.UP, placed.m_7495_(), false));
        boolean tossed = player.drop(false);
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(chest.m_123341_() + 0.5D, chest.m_123342_() + 1.0D, chest.m_123343_() + 0.5D), Direction.UP, chest, false));
        // The chest's menu: slots 0-26 the chest, 27-53 the main inventory, 54-62 the hotbar (diamonds in 1).
        Slot diamonds = player.f_36096_.f_38839_.get(55);
        player.f_36096_.f_38839_.get(0).set(diamonds.getItem());
        diamonds.set(ItemStack.f_41583_);
        player.m_6915_();
        server.tick();
        System.out.println("changed: broke " + broke + ", placed " + put + ", tossed " + tossed + "; " + world(level, dirt, placed, chest, player));

        // The death, then ticks until the return is done and the client's return fog is gone.
        player.f_8906_.sent.clear();
        player.m_6469_(player.m_269291_().generic(), 1000.0F);
        System.out.println("death: canceled " + !player.isDead() + ", restoring " + ReLoopWorldData.get(server).isRestoring()
                + "; " + world(level, dirt, placed, chest, player));
        Map<String, Integer> packets = new TreeMap<>();
        player.f_8906_.sent.forEach(packet -> packets.merge(packet.getClass().getSimpleName(), 1, Integer::sum));
        System.out.println("client: packets " + packets + ", return fog alpha " + fogAlpha());
        int ticks = 0;
        while (ticks < 400 && (ReLoopWorldData.get(server).isRestoring() || !fogAlpha().equals("none"))) {
            server.tick();
            ticks++;
        }
        System.out.println("after " + ticks + " ticks: restoring " + ReLoopWorldData.get(server).isRestoring()
                + ", return fog " + fogAlpha() + "; " + world(level, dirt, placed, chest, player));
    }

    private static String fogAlpha() {
        GuiGraphics frame = Minecraft.m_91087_().renderFrame(0.0F);
        return frame.fills.isEmpty() ? "none" : (frame.fills.get(0).color() >>> 24) + "/255";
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

/*
 * Tests how repeated returns by death build witch scent and death pressure, how scent turns mobs
 * onto a player, and how loop cases and boss fights hold or move the checkpoint. Most tests begin
 * with holderAtCheckpoint, which starts a server, lays a floor and ticks until the joined player
 * holds the return. They then drive deaths, hits and clicks, and read the mod's state through its
 * world data, its saved case tracker and, where nothing public exposes it, reflection on the
 * process-wide TimelineManager.INSTANCE. Fields hold the running server, its level and world data.
 * The restoreConfig method puts back the three config values some tests change.
 */
package com.ixlenor.reloop.timeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlenor.reloop.client.ClientReturnFogHandler;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.example.ReLoopStart;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoopProgressionTest {
    @TempDir
    Path gameDir;

    /**
     * Set by start for each test, so every test runs on a fresh server in its own temporary game
     * directory.
     */
    private MinecraftServer server;
    private ServerLevel level;
    private ReLoopWorldData worldData;

    /**
     * Config values are shared by all tests in the JVM, so any test that changes one leaves it
     * changed unless it is reset here after each test.
     */
    @AfterEach
    void restoreConfig() {
        ReLoopConfig.HOLDER_WITCH_SCENT_GAIN_PER_RETURN.set(8);
        ReLoopConfig.ENABLE_LOOP_PROGRESSION.set(true);
        ReLoopConfig.ENABLE_WITCH_SCENT_AI.set(true);
    }

    @Test
    void eachReturnRaisesScentAndPressureWhoseTiersLengthenTheFogAndBothDecayAfterTheirGrace() throws Exception {
        // Raised from the default 8 so that one return lands at 30 (low) and two at 60 (medium),
        // giving one case per scent tier.
        ReLoopConfig.HOLDER_WITCH_SCENT_GAIN_PER_RETURN.set(30);
        ServerPlayer player = holderAtCheckpoint();
        PlayerLoopData data = worldData.getOrCreatePlayer(player.m_20148_());

        // A lethal hit of 1000 is a terrible death: 45 pressure, then 45 plus 4 for the streak.
        die(player);
        assertEquals(30, data.getWitchScent());
        assertEquals(45, data.getDeathPressure());
        assertEquals(22, clientFogTicks(), "scent 30 is low: 20 fog ticks + 2");
        assertFalse(hasEffect(player, MobEffects.f_19597_));
        tick(60);

        die(player);
        // Read after the death because a return can set game time back; the decay deadline below
        // is counted from this tick.
        long secondReturn = level.m_46467_();
        assertEquals(60, data.getWitchScent());
        assertEquals(94, data.getDeathPressure());
        assertEquals(25, clientFogTicks(), "scent 60 is medium: 20 fog ticks + 5");
        assertTrue(hasEffect(player, MobEffects.f_19597_), "the medium scent symptom");

        // Scent waits 3600 ticks, pressure 4800; then scent loses 2 per 1200 ticks, pressure 3 per 600.
        tick(3400);
        assertEquals(60, data.getWitchScent());
        assertEquals(94, data.getDeathPressure());
        // Ticks to exactly 5800 after the second return, whatever time the return and the ticks
        // above used. That is 1000 past the 4800 pressure grace, one 600-tick step, so pressure
        // drops by 3: 94 to 91.
        tick(secondReturn + 5800 - level.m_46467_());
        assertEquals(52, data.getWitchScent());
        assertEquals(91, data.getDeathPressure());

        // With progression off a return must not add scent, but death pressure still rises above
        // 91.
        ReLoopConfig.ENABLE_LOOP_PROGRESSION.set(false);
        die(player);
        assertEquals(52, data.getWitchScent());
        assertTrue(data.getDeathPressure() > 91);
    }

    @Test
    void scentDrawsMobsPastTheirThresholdsAndTheAiSwitchLeavesTargetsAlone() throws Exception {
        ServerPlayer player = holderAtCheckpoint();
        PlayerLoopData data = worldData.getOrCreatePlayer(player.m_20148_());
        // Must run before the mobs spawn, or a scan time left by an earlier test's server could
        // delay the first scan past the 20 ticks below.
        forgetEarlierWitchScentScans();
        Zombie zombie = spawn(new Zombie(EntityType.ZOMBIE, level), 8.5, 0.5);
        Wolf wolf = spawn(new Wolf(EntityType.WOLF, level), 0.5, 8.5);
        Pig pig = spawn(new Pig(EntityType.PIG, level), -8.5, 0.5);

        // 30 scent is enough for the hostile zombie but below the neutral (35) and animal (70)
        // thresholds quoted below.
        data.addWitchScent(30);
        tick(20);
        assertSame(player, zombie.m_5448_());
        assertNull(wolf.m_5448_(), "neutral mobs need 35");
        assertNull(pig.m_5448_(), "animals need 70");

        // 30 plus 50 is 80, past both the 35 and the 70 thresholds, so the wolf and the pig now
        // target the player too.
        data.addWitchScent(50);
        tick(20);
        assertSame(player, wolf.m_5448_());
        assertSame(player, pig.m_5448_());
        // Within reach the pig, which has no attack damage of its own, still bites.
        float health = player.m_21223_();
        // Moves the pig to x -1.0, within reach of the player at x 0.5, so the 20 ticks below let
        // it attack.
        pig.setPos(-1.0D, 64.0D, 0.5D);
        tick(20);
        assertTrue(player.m_21223_() < health);
        // The change of target goes through LivingChangeTargetEvent, and the scented player wins it.
        zombie.m_6710_(pig);
        assertSame(player, zombie.m_5448_());

        // With the scent AI off, a target the zombie is given stays even after ticks run.
        ReLoopConfig.ENABLE_WITCH_SCENT_AI.set(false);
        zombie.m_6710_(pig);
        tick(20);
        assertSame(pig, zombie.m_5448_());
    }

    @Test
    void aMobSwitchesToAnotherScentedPlayerOnlyPastTheMargin() {
        start();
        ServerPlayer near = ReLoopStart.join(server, "Near", new BlockPos(5, 64, 0));
        ServerPlayer far = ReLoopStart.join(server, "Far", new BlockPos(10, 64, 0));
        Zombie zombie = spawn(new Zombie(EntityType.ZOMBIE, level), 0.5, 0.5);
        worldData.getOrCreatePlayer(near.m_20148_()).addWitchScent(40);
        worldData.getOrCreatePlayer(far.m_20148_()).addWitchScent(40);

        // Scores are scent x 6 minus distance: 235 against 230 is inside the margin of 8.
        zombie.m_6710_(far);
        assertSame(far, zombie.m_5448_());

        // Near now has 42 scent: 252 minus its distance gives 247 against 230, a margin of 17,
        // past 8, so the zombie takes near even when set on far.
        worldData.getOrCreatePlayer(near.m_20148_()).addWitchScent(2);
        zombie.m_6710_(far);
        assertSame(near, zombie.m_5448_());
    }

    @Test
    void deathsInADangerousPlaceKeepACaseThatHoldsTheCheckpointUntilASafeStay() {
        ServerPlayer player = holderAtCheckpoint();
        Zombie first = spawn(new Zombie(EntityType.ZOMBIE, level), 3.5, 0.5);
        Zombie second = spawn(new Zombie(EntityType.ZOMBIE, level), -3.5, 0.5);
        // A 6-point hit from a hostile with a second one close by is what opens the ambush case;
        // its death count starts at 0.
        player.m_6469_(player.m_269291_().m_269333_(first), 6.0F);
        tick(60);
        assertEquals(List.of("AMBUSH_CASE ACTIVE 0"), cases());

        die(player);
        tick(60);
        die(player);
        // Each death taken while the case is active adds one to its ReturnDeathCount, so two
        // deaths read 2.
        assertEquals(List.of("AMBUSH_CASE ACTIVE 2"), cases());

        first.m_146870_();
        second.m_146870_();
        tick(2000);
        long checkpoint = worldData.getCheckpointId();
        // Removing the player is the moment a checkpoint would be taken; the unresolved case holds
        // it back and records why.
        server.m_6846_().remove(player);
        assertEquals("checkpoint_loop_case_unresolved_ambush_case", worldData.getLastCheckpointBlockReason());
        assertEquals(checkpoint, worldData.getCheckpointId());

        ReLoopStart.join(server, "Dev", new BlockPos(0, 64, 0));
        // Up to 14000 ticks in steps of 100, stopping as soon as the tracker lists no case, so the
        // loop ends early once a safe stay resolves it.
        for (int t = 0; t < 14000 && !cases().isEmpty(); t += 100) {
            tick(100);
        }
        assertEquals(List.of(), cases());
        assertNotEquals(checkpoint, worldData.getCheckpointId());
    }

    @Test
    void aCaseThatFailedUnsafeIsAbandonedByItsRouteAwayAndTheCheckpointThenRests() {
        ServerPlayer player = holderAtCheckpoint();
        // Low health without a hostile near opens the case with no danger area around it.
        player.m_6469_(player.m_269291_().generic(), 15.0F);
        tick(60);
        // Three deaths with no danger area to escape mark the case FAILED_UNSAFE with a count of
        // 3.
        for (int i = 0; i < 3; i++) {
            die(player);
            tick(60);
        }
        assertEquals(List.of("AMBUSH_CASE FAILED_UNSAFE 3"), cases());

        // Its route needs 16800 safe ticks away from the case.
        floor(150);
        player.setPos(150.5, 64, 0.5);
        // The 24000-tick bound leaves room above the 16800 ticks the route needs; the loop stops
        // when the case is gone.
        for (int t = 0; t < 24000 && !cases().isEmpty(); t += 100) {
            tick(100);
        }
        assertEquals(List.of(), cases());
        long checkpoint = worldData.getCheckpointId();
        // After the case is gone, 2000 more ticks may still yield the one checkpoint the route was
        // due, but no stream of them.
        tick(2000);
        assertTrue(worldData.getCheckpointId() - checkpoint <= 1, "the route's due signal is used up");
    }

    @Test
    void aJumpOpensATeleportCaseAndADimensionChangeAlsoADimensionCase() {
        ServerPlayer player = holderAtCheckpoint();
        // Landing where calm is not yet confirmed is a risky landing, so the cases are at once ACTIVE.
        player.setPos(200.5, 64, 0.5);
        tick(60);
        assertEquals(List.of("TELEPORT_CASE ACTIVE 0"), cases());

        player.m_8999_(server.m_129880_(Level.NETHER), 0.5, 64, 0.5, 0.0F, 0.0F);
        tick(60);
        assertEquals(List.of("TELEPORT_CASE ACTIVE 0", "DIMENSION_CASE ACTIVE 0"), cases());
    }

    @Test
    void aDeathInABossFightReturnsTheArenaAndBossKillsWeighAsTheirImpact() {
        ResourceLocation altarId = new ResourceLocation("reloop_test", "boss_altar");
        // Registries live for the whole JVM, so the altar block is registered only by the first
        // test that needs it.
        if (!BuiltInRegistries.f_256975_.containsKey(altarId)) {
            BuiltInRegistries.f_256975_.register(altarId, new Block(Block.Properties.of()));
        }
        ServerPlayer player = holderAtCheckpoint();
        PlayerLoopData data = worldData.getOrCreatePlayer(player.m_20148_());
        BlockPos altar = new BlockPos(3, 64, 0);
        level.m_7731_(altar, BuiltInRegistries.f_256975_.m_7745_(altarId).m_49966_(), 3);
        long checkpoint = worldData.getCheckpointId();

        // Using an item on the altar starts a boss fight and, with no hostile near yet, takes a
        // fresh checkpoint first.
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(3.5, 65, 0.5), Direction.UP, altar, false));
        assertNotEquals(checkpoint, worldData.getCheckpointId(), "the fight starts from a fresh checkpoint");
        WitherBoss boss = spawn(new WitherBoss(EntityType.WITHER, level), 6.5, 0.5);
        // The altar is removed and the boss spawned after the fight checkpoint, so a return must
        // bring the altar back and remove the boss.
        level.m_7731_(altar, Blocks.f_50016_.m_49966_(), 3);
        tick(20);

        die(player);
        assertTrue(boss.m_213877_());
        assertSame(BuiltInRegistries.f_256975_.m_7745_(altarId), level.m_8055_(altar).m_60734_());

        Zombie zombie = spawn(new Zombie(EntityType.ZOMBIE, level), -4.5, 0.5);
        // A 1000-point hit from the player kills the zombie, adding one entity kill impact to the
        // checkpoint's total.
        zombie.m_6469_(zombie.m_269291_().m_269333_(player), 1000.0F);
        assertEquals(ReLoopConfig.entityKillImpactValue(), data.getCheckpointTotalImpact());
        WitherBoss next = spawn(new WitherBoss(EntityType.WITHER, level), 6.5, 0.5);
        // A boss killed by the player adds the boss impact on top and counts as one boss kill.
        next.m_6469_(next.m_269291_().m_269333_(player), 1000.0F);
        assertEquals(ReLoopConfig.entityKillImpactValue() + ReLoopConfig.bossKillImpactValue(), data.getCheckpointTotalImpact());
        assertEquals(1, data.getCheckpointBossKillCount());
    }

    @Test
    void rightClickingABossEntityMarksAFightAsTheAltarDoesButAPigDoesNot() throws Exception {
        ServerPlayer player = holderAtCheckpoint();
        Pig pig = spawn(new Pig(EntityType.PIG, level), 3.5, 0.5);
        WitherBoss boss = spawn(new WitherBoss(EntityType.WITHER, level), 6.5, 0.5);
        long checkpoint = worldData.getCheckpointId();

        // A pig is not a boss, so clicking it starts no fight: no new checkpoint and no arena.
        player.interactOn(pig, InteractionHand.MAIN_HAND);
        assertEquals(checkpoint, worldData.getCheckpointId());
        assertEquals(List.of(), bossArenas());

        // The click opens the boss case and records the arena around the boss; unlike the altar's, the
        // fresh checkpoint is held back, for a hostile boss stands within reach.
        player.interactOn(boss, InteractionHand.MAIN_HAND);
        assertEquals(List.of("entity_activation minecraft:wither"), bossArenas());
        assertEquals("checkpoint_loop_case_unresolved_boss_case", worldData.getLastCheckpointBlockReason());
        assertEquals(checkpoint, worldData.getCheckpointId());
    }

    /**
     * Every test that needs a server calls this first; it replaces server, level and worldData and
     * lays the floor around x 0.
     */
    private void start() {
        server = ReLoopStart.start(gameDir);
        level = server.m_129783_();
        worldData = ReLoopWorldData.get(server);
        floor(0);
    }

    /** Dirt, not grass: block ids ending in "_block" read as a boss boundary ("lock"). */
    private void floor(int centreX) {
        // 17 by 17 blocks at y 63, centreX minus 8 to plus 8 and z minus 8 to plus 8, so players
        // spawned at y 64 stand on it.
        for (int x = centreX - 8; x <= centreX + 8; x++) {
            for (int z = -8; z <= 8; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50493_.m_49966_(), 3);
            }
        }
    }

    /** A player who holds the return, past the warmup and the minimum age, with a checkpoint taken. */
    private ServerPlayer holderAtCheckpoint() {
        start();
        ServerPlayer player = ReLoopStart.join(server, "Dev", new BlockPos(0, 64, 0));
        // 700 ticks is enough for the warmup and the minimum age; the two asserts below fail the
        // test at once if not.
        tick(700);
        assertTrue(worldData.getOrCreatePlayer(player.m_20148_()).hasReturnByDeath());
        assertTrue(worldData.isCheckpointUsableForReturn());
        return player;
    }

    /**
     * Kills the holder with a 1000-point hit and checks that the return restored the player to
     * full health (20) at once.
     */
    private void die(ServerPlayer player) {
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().generic(), 1000.0F);
        assertEquals("SUCCESS", worldData.getLastRestoreResult());
        assertEquals(20.0F, player.m_21223_());
    }

    private void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    private <T extends net.minecraft.world.entity.Entity> T spawn(T entity, double x, double z) {
        entity.setPos(x, 64, z);
        level.m_7967_(entity);
        return entity;
    }

    private static boolean hasEffect(ServerPlayer player, net.minecraft.world.effect.MobEffect effect) {
        return player.m_21220_().stream().anyMatch(instance -> instance.getEffect() == effect);
    }

    /** "TYPE STATE deaths" for each loop case of the world's saved tracker. */
    private List<String> cases() {
        List<String> out = new ArrayList<>();
        // 10 is the NBT compound tag type, so only compound entries of the Cases list are read.
        ListTag list = worldData.getLoopCaseTrackerData().m_128437_("Cases", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            out.add(c.m_128461_("Type") + " " + c.m_128461_("State") + " " + c.m_128451_("ReturnDeathCount"));
        }
        return out;
    }

    /** The length of the return fog the client started last. */
    private static int clientFogTicks() throws ReflectiveOperationException {
        Field total = ClientReturnFogHandler.class.getDeclaredField("totalTicks");
        total.setAccessible(true);
        return total.getInt(null);
    }

    /** "source activating-entity-type" for each arena the mod's BossFightDirector keeps. */
    private static List<String> bossArenas() throws ReflectiveOperationException {
        // The director lives on the process-wide TimelineManager.INSTANCE, so arenas are read
        // through reflection on its private fields.
        Object director = field(TimelineManager.class, "bossFightDirector").get(TimelineManager.INSTANCE);
        List<String> out = new ArrayList<>();
        for (Object arena : ((Map<?, ?>) field(BossFightDirector.class, "activeArenas").get(director)).values()) {
            Object activation = field(arena.getClass(), "activationEntityRecord").get(arena);
            out.add(field(arena.getClass(), "source").get(arena) + " "
                    + (activation == null ? "-" : field(activation.getClass(), "typeId").get(activation)));
        }
        return out;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * TimelineManager.INSTANCE outlives the servers of earlier tests in this JVM; a scan scheduled at their
     * later game time would hold this world's first scans back.
     */
    private static void forgetEarlierWitchScentScans() throws ReflectiveOperationException {
        // Setting nextScanGameTime to -1 places the next scan before any game time of this world,
        // so it runs on the first tick.
        Field director = TimelineManager.class.getDeclaredField("witchScentDirector");
        director.setAccessible(true);
        Field next = WitchScentDirector.class.getDeclaredField("nextScanGameTime");
        next.setAccessible(true);
        next.setLong(director.get(TimelineManager.INSTANCE), -1L);
    }
}

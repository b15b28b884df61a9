package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.network.ReLoopNetwork;
import com.ixlenor.reloop.timeline.restore.ContainerReturnCoordinator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;

public final class TimelineManager {
    /**
     * -1 with a null trigger id means no shared checkpoint is armed.
     */
    private long sharedFateCheckpointUntilGameTime = -1L;
    private UUID sharedFateCheckpointTriggerId;
    private String sharedFateCheckpointReason = "";
    /**
     * Entries here are only added or overwritten, never removed.
     */
    private final Map<UUID, Long> lastSharedFateCheckpointRollGameTime = new HashMap<>();

    private long nextReturnDebugLogGameTime;


    private enum AdvancementValue {
        NORMAL,
        ADVANCED,
        CHALLENGE
    }


    private final ContainerReturnCoordinator containerReturnCoordinator = new ContainerReturnCoordinator(
            checkpointDirector,
            blockEntityContainerReturnRestorer,
            returnCleanupCoordinator,
            this::captureBlockEntityTag,
            this::areBlockEntityTagsEqual,
            this::addWorldBlockImpactRecord,
            160L
    );


    private boolean isSharedFateCheckpointReason(String reason) {
        if (reason == null || reason.isEmpty()) {
            return false;
        }

        return reason.equals("checkpoint_returned_home_after_survival")
                || reason.equals("checkpoint_home_return_safe");
    }

    private boolean isSharedFateCheckpointActive(ServerPlayer triggerPlayer, long gameTime) {
        if (triggerPlayer == null || sharedFateCheckpointTriggerId == null) {
            return false;
        }

        // Only the player who armed the checkpoint sees it as active.
        if (!sharedFateCheckpointTriggerId.equals(triggerPlayer.m_20148_())) {
            return false;
        }

        // Expiry is only checked when this is called. Once it has passed, the shared state is
        // cleared for every player, not just the caller.
        if (sharedFateCheckpointUntilGameTime < gameTime) {
            clearSharedFateCheckpoint();
            return false;
        }

        return true;
    }

    private boolean shouldArmSharedFateCheckpoint(ServerPlayer triggerPlayer, String reason, long gameTime) {
        if (triggerPlayer == null || reason == null || reason.isEmpty()) {
            return false;
        }

        UUID playerId = triggerPlayer.m_20148_();
        long lastRollGameTime = this.lastSharedFateCheckpointRollGameTime.getOrDefault(
                playerId,
                -2305843009213693952L
        );

        // Rolls for one player are at least 9600 ticks apart. The default last-roll time is far
        // below any real game time, so a player's first roll always passes, and it is still small
        // enough that subtracting it from a game time cannot overflow a long.
        if (gameTime - lastRollGameTime < 9600L) {
            return false;
        }

        // The roll time is stored before the roll is made. A losing roll therefore uses up the
        // cooldown just as a winning one does.
        this.lastSharedFateCheckpointRollGameTime.put(playerId, gameTime);

        // Deterministic roll per player, reason and time window
        int hash = playerId.hashCode();
        hash = 31 * hash + reason.hashCode();
        // Game time is grouped into 4800-tick windows, e.g. times 9600 to 14399 all give 2. The
        // same player and reason in the same window always produce the same roll. Because the
        // cooldown is 9600, two rolls never fall in the same window.
        hash = 31 * hash + Long.hashCode(gameTime / 4800L);

        // floorMod keeps the result in 0..99 even when the hash is negative. A roll below 12 arms
        // the checkpoint, so roughly 12 in 100 rolls succeed.
        int roll = Math.floorMod(hash, 100);
        return roll < 12;
    }

    private void armSharedFateCheckpoint(ServerPlayer triggerPlayer, String reason, long gameTime) {
        if (triggerPlayer == null) {
            return;
        }

        this.sharedFateCheckpointTriggerId = triggerPlayer.m_20148_();
        // The end tick is inclusive. isSharedFateCheckpointActive still reports true when gameTime
        // equals this value, e.g. armed at 1000 it stays active through 5800.
        this.sharedFateCheckpointUntilGameTime = gameTime + 4800L;
        this.sharedFateCheckpointReason = reason == null ? "" : reason;
    }

    private void clearSharedFateCheckpoint() {
        this.sharedFateCheckpointTriggerId = null;
        this.sharedFateCheckpointUntilGameTime = -1L;
        this.sharedFateCheckpointReason = "";
    }

    private String getCheckpointBlockReason(List<ServerPlayer> connectedPlayers) {
        boolean hasRequiredPlayer = false;

        for (ServerPlayer connectedPlayer : connectedPlayers) {
            if (!requiresCheckpointSnapshot(connectedPlayer)) {
                continue;
            }

            hasRequiredPlayer = true;

            String playerReason = getPlayerSnapshotBlockReason(connectedPlayer);

            if (!playerReason.isEmpty()) {
                return playerReason;
            }
        }

        // The first blocking reason found, in list order, is returned. An empty string means
        // snapshots may proceed. "no_required_players" means every player was skipped by
        // requiresCheckpointSnapshot.
        return hasRequiredPlayer ? "" : "no_required_players";
    }

    private boolean requiresCheckpointSnapshot(ServerPlayer player) {
        if (player.m_213877_()) {
            return false;
        }

        return !player.m_5833_();
    }

    private boolean requiresReturnRestore(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null) {
            return false;
        }

        if (player.m_5833_()) {
            return false;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        return playerData.hasLastKnownSnapshot();
    }

    private boolean hasUnsafeOpenReturnContainer(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        // The player's own f_36095_ never blocks a snapshot. Only a different open menu is passed
        // to the coordinator.
        return player.f_36096_ != null
                && player.f_36096_ != player.f_36095_
                && containerReturnCoordinator.blocksCheckpointSnapshot(player.f_36096_);
    }

    /**
     * This runs the same checks, in the same order, as getPlayerSnapshotBlockReason, except the
     * f_19802_ test at 244.
     */
    private boolean canCaptureMissingPlayerSnapshot(ServerPlayer player) {
        if (player.m_21224_()) {
            return false;
        }

        if (player.m_21223_() <= 0.0F) {
            return false;
        }

        if (player.m_213877_()) {
            return false;
        }

        if (player.f_19797_ < ReLoopConfig.minPlayerAgeForCheckpointTicks()) {
            return false;
        }

        if (player.m_6060_() || player.m_20077_()) {
            return false;
        }

        if (player.f_19789_ > 3.0F) {
            return false;
        }

        if (player.f_20916_ > 0) {
            return false;
        }

        if (player.m_20159_() || player.m_20202_() != null) {
            return false;
        }

        if (hasUnsafeOpenReturnContainer(player)) {
            return false;
        }

        if (player.m_20186_() <= player.m_9236_().m_141937_() + 2.0) {
            return false;
        }

        return true;
    }

    private String getPlayerSnapshotBlockReason(ServerPlayer player) {
        if (player.m_21224_()) {
            return "player_dead_or_dying";
        }

        if (player.m_21223_() <= 0.0F) {
            return "player_dead_or_dying";
        }

        if (player.m_213877_()) {
            return "player_removed";
        }

        if (player.f_19797_ < ReLoopConfig.minPlayerAgeForCheckpointTicks()) {
            return "player_too_new_for_checkpoint";
        }

        if (player.m_6060_() || player.m_20077_()) {
            return "player_fire_or_lava";
        }

        if (player.f_19789_ > 3.0F) {
            return "player_falling";
        }

        if (player.f_20916_ > 0 || player.f_19802_ > 0) {
            return "player_recent_damage";
        }

        if (player.m_20159_() || player.m_20202_() != null) {
            return "player_vehicle_or_passenger";
        }

        if (hasUnsafeOpenReturnContainer(player)) {
            return "player_container_open";
        }

        if (player.m_20186_() <= player.m_9236_().m_141937_() + 2.0) {
            return "player_below_safe_height";
        }

        return "";
    }

    private boolean shouldLogReturnDebug(ServerPlayer player) {
        if (!ReLoopConfig.enableDebugLog()) {
            return false;
        }

        int throttleTicks = ReLoopConfig.returnDebugLogThrottleTicks();

        // A throttle of zero or less logs every call.
        if (throttleTicks <= 0) {
            return true;
        }

        // Both overloads share nextReturnDebugLogGameTime, so one throttle window covers both.
        // Example: throttle 200 and a log at 1000 means the next log is allowed at 1200.
        long now = player.m_20194_().m_129783_().m_46467_();

        if (now < nextReturnDebugLogGameTime) {
            return false;
        }

        nextReturnDebugLogGameTime = now + throttleTicks;
        return true;
    }

    private boolean shouldLogReturnDebug(MinecraftServer server) {
        if (!ReLoopConfig.enableDebugLog() || server == null) {
            return false;
        }

        int throttleTicks = ReLoopConfig.returnDebugLogThrottleTicks();

        if (throttleTicks <= 0) {
            return true;
        }

        long now = server.m_129783_().m_46467_();

        if (now < nextReturnDebugLogGameTime) {
            return false;
        }

        nextReturnDebugLogGameTime = now + throttleTicks;
        return true;
    }

    private void applyPostReturnVanillaEffects(ServerPlayer player) {
        if (!ReLoopConfig.enableVanillaReturnEffects()) {
            return;
        }

        int duration = ReLoopConfig.returnEffectDurationTicks();

        if (duration <= 0) {
            return;
        }

        player.m_7292_(new MobEffectInstance(
                MobEffects.f_19606_,
                duration,
                0,
                false,
                false,
                true
        ));

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());

        // Witch Scent symptoms only follow when vanilla return effects are enabled and the
        // duration is positive.
        applyWitchScentVanillaSymptoms(player, playerData);
    }

    private void applyWitchScentVanillaSymptoms(ServerPlayer player, PlayerLoopData playerData) {
        if (!ReLoopConfig.enableWitchScentSymptoms() || !ReLoopConfig.enableWitchScentVanillaSymptoms()) {
            return;
        }

        int witchScent = playerData.getWitchScent();

        // The high threshold is checked first, so at most one symptom is applied. This assumes
        // high ≥ medium.
        if (witchScent >= ReLoopConfig.witchScentHighThreshold()) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19613_,
                    30,
                    0,
                    false,
                    false,
                    true
            ));
        } else if (witchScent >= ReLoopConfig.witchScentMediumThreshold()) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_,
                    20,
                    0,
                    false,
                    false,
                    true
            ));
        }
    }

    private void tickWitchScentDecay(ServerPlayer player, ReLoopWorldData worldData) {
        if (!ReLoopConfig.enableWitchScentSymptoms() || !ReLoopConfig.enableWitchScentDecay()) {
            return;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());

        if (playerData.getWitchScent() <= 0) {
            return;
        }

        long now = player.m_20194_().m_129783_().m_46467_();

        playerData.ensureWitchScentDecayAnchor(now);

        long lastReturn = playerData.getLastReturnGameTime();
        long graceTicks = ReLoopConfig.witchScentDecayGraceTicks();

        // A lastReturn of 0 or less counts as never returned, so no grace period applies.
        if (lastReturn > 0L && now - lastReturn < graceTicks) {
            return;
        }

        int interval = Math.max(1, ReLoopConfig.witchScentDecayIntervalTicks());
        long lastDecay = playerData.getLastWitchScentDecayGameTime();

        // When there is no decay anchor yet, this call only sets one. The first reduction comes
        // one full interval later.
        if (lastDecay <= 0L) {
            playerData.markWitchScentDecayAt(now);
            worldData.m_77762_();
            return;
        }

        long elapsed = now - lastDecay;

        if (elapsed < interval) {
            return;
        }

        // One call can make up for several missed intervals. Example: interval 1200, elapsed 3700
        // gives 3 intervals and 3 × the decay amount, capped at 100. The 100 leftover ticks are
        // dropped because the anchor is reset to now.
        long intervals = Math.max(1L, elapsed / interval);
        int amount = (int) Math.min(100L, intervals * ReLoopConfig.witchScentDecayAmount());

        int before = playerData.getWitchScent();
        playerData.reduceWitchScent(amount);
        playerData.markWitchScentDecayAt(now);

        // The world data is marked dirty only when the scent actually dropped.
        if (playerData.getWitchScent() != before) {
            worldData.m_77762_();
        }
    }

    private void tickDeathPressureDecay(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null || !ReLoopConfig.enableDeathPressure()) {
            return;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        long now = player.m_20194_().m_129783_().m_46467_();

        boolean changed = playerData.decayDeathPressure(
                now,
                ReLoopConfig.deathPressureDecayGraceTicks(),
                ReLoopConfig.deathPressureDecayIntervalTicks(),
                ReLoopConfig.deathPressureDecayAmount()
        );

        if (changed) {
            worldData.m_77762_();
        }
    }

    private void applyLoopProgression(ServerPlayer player, PlayerLoopData playerData) {
        if (!ReLoopConfig.enableLoopProgression()) {
            return;
        }

        // Return by Death players always gain a fixed 100 affinity and memory. Only their Witch
        // Scent gain comes from config.
        if (playerData.hasReturnByDeath()) {
            // Return by Death users: always Affinity 100 and Memory 100. Witch Scent growth is configured.
            playerData.addReturnAffinity(100);
            playerData.addLoopMemory(100);
            playerData.addWitchScent(ReLoopConfig.holderWitchScentGainPerReturn());
        } else {
            // Other restored players use the configured gains.
            playerData.addReturnAffinity(ReLoopConfig.restoredPlayerAffinityGainPerReturn());
            playerData.addLoopMemory(ReLoopConfig.restoredPlayerMemoryGainPerReturn());
            playerData.addWitchScent(ReLoopConfig.restoredPlayerWitchScentGainPerReturn());
        }

        // Progression is logged only for the first three loops, which keeps the debug log small.
        if (ReLoopConfig.enableDebugLog() && playerData.getLoopCount() <= 3) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Loop progression for {}. returnUser={}, primaryHolder={}, affinity={}, memory={}, witchScent={}, loops={}, exposure={}",
                    player.m_36316_().getName(),
                    playerData.hasReturnByDeath(),
                    playerData.isReturnHolder(),
                    playerData.getReturnAffinity(),
                    playerData.getLoopMemory(),
                    playerData.getWitchScent(),
                    playerData.getLoopCount(),
                    playerData.getExposureCount()
            );
        }
    }

    private AdvancementValue classifyAdvancementValue(Advancement advancement) {
        // An advancement that is null, or has no id, counts as NORMAL.
        if (advancement == null || advancement.m_138327_() == null) {
            return AdvancementValue.NORMAL;
        }

        ResourceLocation id = advancement.m_138327_();
        String value = id.toString().toLowerCase(Locale.ROOT);

        // Ids are matched by substring, and the CHALLENGE test runs first, so an id that matches
        // both lists is CHALLENGE. The ADVANCED test for "end" also matches any id that merely
        // contains those letters.
        if (value.contains("challenge")
                || value.contains("end/")
                || value.contains("kill_dragon")
                || value.contains("dragon")
                || value.contains("wither")
                || value.contains("boss")
                || value.contains("final")
                || value.contains("ultimate")
                || value.contains("complete")) {
            return AdvancementValue.CHALLENGE;
        }

        if (value.contains("nether")
                || value.contains("end")
                || value.contains("fortress")
                || value.contains("bastion")
                || value.contains("ancient")
                || value.contains("warden")
                || value.contains("raid")
                || value.contains("trial")
                || value.contains("dungeon")
                || value.contains("structure")
                || value.contains("rare")
                || value.contains("legendary")) {
            return AdvancementValue.ADVANCED;
        }

        return AdvancementValue.NORMAL;
    }

    private int calculateDeathPressure(ServerPlayer player, PlayerLoopData playerData, DamageSource source, float damageAmount) {
        if (!ReLoopConfig.enableDeathPressure()) {
            return 0;
        }

        if (player == null || playerData == null || !playerData.hasLastKnownSnapshot()) {
            return 0;
        }

        int rawLoss = Math.max(0, playerData.getLastKnownSnapshot().estimateLossPressure(player));
        int advancementPressure = playerData.getCheckpointAdvancementCount() * ReLoopConfig.advancementDeathPressureValue()
                + playerData.getCheckpointAdvancedAdvancementCount() * ReLoopConfig.deathPressureAdvancedAdvancementValue()
                + playerData.getCheckpointChallengeAdvancementCount() * ReLoopConfig.deathPressureChallengeAdvancementValue();

        int impactPressure = 0;
        if (ReLoopConfig.enableLoopImpactTracking()) {
            // Integer division floors the result, e.g. an impact of 250 with divisor 100 adds 2.
            // Unlike the divisor at 533, this one is not clamped, so it must be nonzero.
            impactPressure += playerData.getCheckpointTotalImpact() / ReLoopConfig.loopImpactPressureDivisor();
            impactPressure += playerData.getCheckpointBossKillCount() * ReLoopConfig.bossKillImpactValue();
        }

        int totalLoss = Math.max(0, rawLoss + advancementPressure + impactPressure);
        boolean terrible = isTerribleDeath(player, source, damageAmount);
        boolean valuable = totalLoss >= ReLoopConfig.deathPressureValuableLossThreshold()
                || playerData.getCheckpointAdvancedAdvancementCount() > 0
                || playerData.getCheckpointChallengeAdvancementCount() > 0
                || playerData.getCheckpointBossKillCount() > 0;

        int repeatDeaths = Math.max(0, playerData.getDeathPressureStreak());
        // The repeat-death bonus is capped at 24 whatever the streak or configured value.
        int repeatBonus = Math.min(24, repeatDeaths * ReLoopConfig.deathPressureRepeatDeathValue());

        if (terrible) {
            // A terrible death gains at least the configured value, or half the total loss if that
            // is larger. Example: loss 50 with a configured value of 20 gives 25 plus the repeat
            // bonus.
            int terribleGain = Math.max(ReLoopConfig.deathPressureTerribleDeathValue(), totalLoss / 2);
            return Math.max(0, terribleGain + repeatBonus);
        }

        // The divisor is clamped to 1, so a config value of 0 or less cannot divide by zero.
        // Non-terrible deaths get only half the repeat bonus.
        int slowGain = totalLoss / Math.max(1, ReLoopConfig.deathPressureNonTerribleGainDivisor());
        slowGain += repeatBonus / 2;

        if (valuable) {
            // A valuable death always adds at least 1 pressure, even when slowGain is 0.
            return Math.max(1, Math.min(slowGain, ReLoopConfig.deathPressureValuableDeathMaxGain()));
        }

        // Zero is returned only when there is no death streak and nothing was lost.
        if (repeatDeaths <= 0 && slowGain <= 0) {
            return 0;
        }

        return Math.max(0, Math.min(slowGain, ReLoopConfig.deathPressureNormalDeathMaxGain()));
    }

    private boolean isTerribleDeath(ServerPlayer player, DamageSource source, float damageAmount) {
        if (player == null) {
            return false;
        }

        // The threshold is 30 or 1.5 × m_21233_, whichever is larger. For example, 20 gives 30 and
        // 40 gives 60.
        if (damageAmount >= Math.max(30.0F, player.m_21233_() * 1.5F)) {
            return true;
        }

        if (player.f_19789_ >= 18.0F) {
            return true;
        }

        if (source == null) {
            return false;
        }

        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            return true;
        }

        if (source.m_269533_(DamageTypeTags.f_268549_) && player.f_19789_ >= 14.0F) {
            return true;
        }

        if (isBossOrMajorModdedDamageSource(source)) {
            return true;
        }

        String id = source.m_19385_();

        if (id == null) {
            return false;
        }

        String value = id.toLowerCase(Locale.ROOT);

        // As a last resort, the message id is matched by substring. A null id is treated as not
        // terrible.
        return value.contains("void")
                || value.contains("out_of_world")
                || value.contains("lava")
                || value.contains("explosion")
                || value.contains("dragon")
                || value.contains("wither")
                || value.contains("boss")
                || value.contains("crush");
    }

    private boolean isBossOrMajorModdedDamageSource(DamageSource source) {
        if (source == null || source.m_7639_() == null) {
            return false;
        }

        Entity attacker = source.m_7639_();
        // String.valueOf turns a null registry key into "null" instead of throwing.
        String id = String.valueOf(BuiltInRegistries.f_256780_.m_7981_(attacker.m_6095_())).toLowerCase(Locale.ROOT);
        String className = attacker.getClass().getName().toLowerCase(Locale.ROOT);

        if (attacker instanceof EnderDragon || attacker instanceof WitherBoss) {
            return true;
        }

        // Any living attacker at or above 80, or at or above the configured threshold if that is
        // higher, counts as a boss.
        if (attacker instanceof LivingEntity livingEntity && livingEntity.m_21233_() >= Math.max(80.0F, (float) ReLoopConfig.bossHealthThreshold())) {
            return true;
        }

        return id.contains("boss")
                || id.contains("dragon")
                || id.contains("wither")
                || className.contains("boss")
                || className.contains("dragon")
                || className.contains("wither");
    }

    private Map<UUID, Integer> calculateMonochromeExposureGains(
            ServerPlayer triggerPlayer,
            List<ServerPlayer> requiredPlayers,
            ReLoopWorldData worldData
    ) {
        Map<UUID, Integer> gains = new HashMap<>();

        if (!ReLoopConfig.enableMonochromeAwakening()) {
            return gains;
        }

        for (ServerPlayer player : requiredPlayers) {
            PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());

            // Return by Death players are left out. The map holds only positive gains, so a
            // missing entry means no gain.
            if (playerData.hasReturnByDeath()) {
                continue;
            }

            int gain = getMonochromeExposureGain(triggerPlayer, player);

            if (gain > 0) {
                gains.put(player.m_20148_(), gain);
            }
        }

        return gains;
    }

    private int getMonochromeExposureGain(ServerPlayer triggerPlayer, ServerPlayer player) {
        // Players whose levels have different m_46472_ get no exposure, whatever the coordinates.
        if (triggerPlayer.m_9236_().m_46472_() != player.m_9236_().m_46472_()) {
            return 0;
        }

        double distanceSqr = triggerPlayer.m_20280_(player);
        int near = ReLoopConfig.monochromeNearRadiusBlocks();
        int medium = ReLoopConfig.monochromeMediumRadiusBlocks();
        int far = ReLoopConfig.monochromeFarRadiusBlocks();

        // Squared distance is compared with the squared radius, so no square root is needed, e.g.
        // radius 8 is compared with 64. The tiers are checked nearest first, so the radii are
        // expected to be near ≤ medium ≤ far.
        if (distanceSqr <= near * near) {
            return ReLoopConfig.monochromeNearGain();
        }

        if (distanceSqr <= medium * medium) {
            return ReLoopConfig.monochromeMediumGain();
        }

        if (distanceSqr <= far * far) {
            return ReLoopConfig.monochromeFarGain();
        }

        return 0;
    }

    private void applyMonochromeExposure(ServerPlayer player, PlayerLoopData playerData, int gain) {
        if (!ReLoopConfig.enableMonochromeAwakening() || gain <= 0) {
            return;
        }

        if (playerData.hasReturnByDeath()) {
            return;
        }

        playerData.addMonochromeExposure(gain, ReLoopConfig.monochromeLockThreshold());

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Monochrome exposure for {}. gain={}, exposure={}, locked={}",
                    player.m_36316_().getName(),
                    gain,
                    playerData.getMonochromeExposure(),
                    playerData.isMonochromeLocked()
            );
        }

        ReLoopNetwork.sendMonochromeExposure(player, playerData.getMonochromeExposure(), playerData.isMonochromeLocked());
    }

    private void processReturnAwakening(ServerPlayer player, PlayerLoopData playerData) {
        if (!ReLoopConfig.enableMonochromeAwakening()) {
            return;
        }

        if (playerData.hasReturnByDeath()) {
            ReLoopNetwork.clearMonochrome(player);
            return;
        }

        // Awakening needs both a pending flag and a locked monochrome state. Otherwise nothing is
        // sent.
        if (!playerData.isAwakeningPending() || !playerData.isMonochromeLocked()) {
            return;
        }

        if (!playerData.canAwakenFromLockedMonochrome()) {
            // When the player cannot awaken yet, the locked state is sent again so the client
            // stays locked.
            ReLoopNetwork.sendMonochromeExposure(player, playerData.getMonochromeExposure(), true);
            return;
        }

        playerData.awakenReturnByDeath();
        ReLoopNetwork.clearMonochrome(player);

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] {} awakened Return by Death. affinity={}, memory={}, witchScent={}",
                    player.m_36316_().getName(),
                    playerData.getReturnAffinity(),
                    playerData.getLoopMemory(),
                    playerData.getWitchScent()
            );
        }
    }
}

/*
 * Runs a periodic scan on a timer that makes mobs near players with positive Witch Scent target
 * the highest-scoring scented player, and overrides target-change events so the same choice holds
 * between scans. tick gathers scented players per dimension, picks a target for each nearby mob
 * with findBestScentedTarget, applies control, and then releases every tracked mob it did not
 * touch this scan. The controlledMobs entry records each mob's dimension, target and
 * passive-animal flag, and the per-mob timer and bonus maps are cleared along with it on release.
 * Passive animals are driven by hand: path refresh, melee reach check and attack cooldown.
 */
package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Drives mob aggression for players carrying Witch Scent.
 */
public final class WitchScentDirector {
    private static final UUID FOLLOW_RANGE_MODIFIER_ID = UUID.fromString("ef301b83-801f-496a-8612-710203dfd0d4");
    private static final String FOLLOW_RANGE_MODIFIER_NAME = "reloop_witch_scent_follow_range";
    private static final double FOLLOW_RANGE_UPDATE_EPSILON = 0.25D;
    private static final int ANIMAL_PATH_REFRESH_INTERVAL_TICKS = 10;

    /**
     * Keyed by mob UUID; holds only mobs controlled on the latest scan, since each tick removes
     * any mob it did not add to activeControlledMobs.
     */
    private final Map<UUID, ControlledMobState> controlledMobs = new HashMap<UUID, ControlledMobState>();
    private final Map<UUID, Long> nextAnimalAttackGameTime = new HashMap<UUID, Long>();
    private final Map<UUID, Long> nextAnimalPathRefreshGameTime = new HashMap<UUID, Long>();
    /**
     * The follow-range bonus last added per mob, so applyFollowRange can subtract it and recover
     * the mob's range without it.
     */
    private final Map<UUID, Double> appliedFollowRangeBonus = new HashMap<UUID, Double>();
    /**
     * -1 marks "never scanned", so the first tick always runs a scan whatever the game time.
     */
    private long nextScanGameTime = -1L;

    public void tick(MinecraftServer server, ReLoopWorldData worldData) {
        if (server == null || worldData == null || worldData.isRestoring() || !ReLoopConfig.enableWitchScentAi()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        // Ticks before the scheduled time are skipped; the interval is floored at 1, so a config
        // value of 0 or less still scans at most once per game tick.
        if (nextScanGameTime >= 0L && now < nextScanGameTime) {
            return;
        }
        nextScanGameTime = now + Math.max(1, ReLoopConfig.witchScentAiTickIntervalTicks());

        Map<ResourceKey<Level>, List<ServerPlayer>> scentedPlayersByDimension =
                collectScentedPlayers(server, worldData);
        // With no scented player anywhere, an empty active set releases every mob still tracked
        // from earlier scans.
        if (scentedPlayersByDimension.isEmpty()) {
            releaseInactiveControls(server, Set.<UUID>of());
            return;
        }

        Set<UUID> activeControlledMobs = new HashSet<UUID>();

        for (Map.Entry<ResourceKey<Level>, List<ServerPlayer>> dimensionEntry : scentedPlayersByDimension.entrySet()) {
            ServerLevel level = server.m_129880_(dimensionEntry.getKey());
            List<ServerPlayer> scentedPlayers = dimensionEntry.getValue();
            if (level == null || scentedPlayers == null || scentedPlayers.isEmpty()) {
                continue;
            }

            // One set per dimension, so a mob inside the search boxes of two scented players is
            // judged once per scan, against all players in its dimension rather than only the one
            // whose box found it.
            Set<UUID> processedMobs = new HashSet<UUID>();
            for (ServerPlayer scentedPlayer : scentedPlayers) {
                int scent = getWitchScent(worldData, scentedPlayer);
                if (scent <= 0) {
                    continue;
                }

                double searchRange = detectionRangeForScent(scent);
                // The box search only narrows candidates; findBestScentedTarget then applies each
                // player's own range, shortened when the line-of-sight check fails.
                List<Mob> nearbyMobs = level.m_6443_(
                        Mob.class,
                        scentedPlayer.m_20191_().m_82400_(searchRange),
                        this::isBaseEligibleMob
                );

                for (Mob mob : nearbyMobs) {
                    if (mob == null || !processedMobs.add(mob.m_20148_())) {
                        continue;
                    }
                    ServerPlayer target = findBestScentedTarget(mob, scentedPlayers, worldData);
                    if (target == null) {
                        releaseMobControl(mob);
                        continue;
                    }

                    int targetScent = getWitchScent(worldData, target);
                    if (!canScentControlMob(mob, targetScent)) {
                        releaseMobControl(mob);
                        continue;
                    }

                    applyScentControl(mob, target, targetScent, now);
                    activeControlledMobs.add(mob.m_20148_());
                }
            }
        }

        releaseInactiveControls(server, activeControlledMobs);
    }

    /**
     * Corrects target changes made between scans. With no requested target the best scented player
     * is always set; a non-player request scores negative infinity and is therefore always
     * replaced; a player request is replaced only when the best score beats it by at least the
     * switch margin.
     */
    public void onLivingTargetChange(
            LivingChangeTargetEvent event,
            ReLoopWorldData worldData
    ) {
        if (event == null || worldData == null || worldData.isRestoring() || !ReLoopConfig.enableWitchScentAi()) {
            return;
        }

        if (!(event.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)
                || !isBaseEligibleMob(mob)) {
            return;
        }

        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }

        List<ServerPlayer> players = collectScentedPlayersInLevel(server, level, worldData);
        if (players.isEmpty()) {
            return;
        }

        ServerPlayer bestTarget = findBestScentedTarget(mob, players, worldData);
        if (bestTarget == null) {
            return;
        }

        int bestScent = getWitchScent(worldData, bestTarget);
        if (!canScentControlMob(mob, bestScent)) {
            return;
        }

        LivingEntity requestedTarget = event.getNewTarget();
        // Already the chosen player, so nothing to override.
        if (requestedTarget == bestTarget) {
            return;
        }

        double bestScore = targetScore(mob, bestTarget, bestScent);
        double requestedScore = requestedTarget instanceof ServerPlayer requestedPlayer
                ? targetScore(mob, requestedPlayer, getWitchScent(worldData, requestedPlayer))
                : Double.NEGATIVE_INFINITY;

        if (requestedTarget == null || bestScore >= requestedScore + ReLoopConfig.witchScentTargetSwitchMargin()) {
            event.setNewTarget(bestTarget);
        }
    }

    private Map<ResourceKey<Level>, List<ServerPlayer>> collectScentedPlayers(
            MinecraftServer server,
            ReLoopWorldData worldData
    ) {
        Map<ResourceKey<Level>, List<ServerPlayer>> result =
                new HashMap<ResourceKey<Level>, List<ServerPlayer>>();
        // Skips players that fail isEligibleScentPlayer or have no scent, and groups the rest by
        // their level's dimension key so tick can look each level up once.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!isEligibleScentPlayer(player)) {
                continue;
            }
            int scent = getWitchScent(worldData, player);
            if (scent <= 0) {
                continue;
            }
            result.computeIfAbsent(player.m_284548_().m_46472_(), ignored -> new ArrayList<ServerPlayer>())
                    .add(player);
        }
        return result;
    }

    private List<ServerPlayer> collectScentedPlayersInLevel(
            MinecraftServer server,
            ServerLevel level,
            ReLoopWorldData worldData
    ) {
        List<ServerPlayer> result = new ArrayList<ServerPlayer>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Compares level instances by identity, so only players in this exact ServerLevel are
            // kept.
            if (!isEligibleScentPlayer(player) || player.m_284548_() != level) {
                continue;
            }
            if (getWitchScent(worldData, player) > 0) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Returns the player with the highest targetScore among those that can control this mob and
     * are within range, or null when none qualify. The mob's current target gets the switch margin
     * added to its score, so a rival must beat it by more than that margin to take over.
     */
    private ServerPlayer findBestScentedTarget(
            Mob mob,
            List<ServerPlayer> players,
            ReLoopWorldData worldData
    ) {
        if (mob == null || players == null || players.isEmpty()) {
            return null;
        }

        ServerPlayer bestTarget = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        LivingEntity currentTarget = mob.m_5448_();

        for (ServerPlayer player : players) {
            if (!isEligibleScentPlayer(player) || player.m_9236_() != mob.m_9236_()) {
                continue;
            }

            int scent = getWitchScent(worldData, player);
            if (!canScentControlMob(mob, scent)) {
                continue;
            }

            double detectionRange = detectionRangeForScent(scent);
            double distanceSqr = mob.m_20280_(player);
            if (!mob.m_21574_().m_148306_(player)) {
                // When m_21574_().m_148306_ reports false for the player, the range is cut to 72%,
                // e.g. 32 blocks becomes 23.04.
                detectionRange *= 0.72D;
            }
            // Squared distance is compared with the squared range to avoid a square root per
            // player.
            if (distanceSqr > detectionRange * detectionRange) {
                continue;
            }

            double score = targetScore(mob, player, scent);
            if (currentTarget == player) {
                score += ReLoopConfig.witchScentTargetSwitchMargin();
            }
            if (score > bestScore) {
                bestScore = score;
                bestTarget = player;
            }
        }

        return bestTarget;
    }

    /**
     * Scent outweighs distance at six blocks per scent point: scent 10 at 20 blocks scores 60 - 20
     * = 40, beating scent 5 at 5 blocks with 30 - 5 = 25.
     */
    private double targetScore(Mob mob, ServerPlayer player, int scent) {
        if (mob == null || player == null || scent <= 0) {
            return Double.NEGATIVE_INFINITY;
        }

        double distance = Math.sqrt(Math.max(0.0D, mob.m_20280_(player)));
        return scent * 6.0D - distance;
    }

    private void applyScentControl(
            Mob mob,
            ServerPlayer target,
            int scent,
            long now
    ) {
        if (mob == null || target == null || scent <= 0) {
            return;
        }

        // Only animals that are neither Enemy nor NeutralMob count as passive; they get
        // hand-driven pathing and attacks and a fuller reset on release.
        boolean passiveAnimal = mob instanceof Animal && !(mob instanceof Enemy) && !(mob instanceof NeutralMob);
        applyFollowRange(mob, detectionRangeForScent(scent));

        // The target is set only when it changes, so repeated scans do not reassign the same
        // target.
        if (mob.m_5448_() != target) {
            mob.m_6710_(target);
        }
        mob.m_21561_(true);

        // Must run before controlledMobs is updated below, because driveAnimalAggression reads the
        // previous entry to detect a target change.
        if (passiveAnimal && mob instanceof Animal animal) {
            driveAnimalAggression(animal, target, scent, now);
        }

        controlledMobs.put(
                mob.m_20148_(),
                new ControlledMobState(mob.m_9236_().m_46472_(), target.m_20148_(), passiveAnimal)
        );
    }

    private void driveAnimalAggression(
            Animal animal,
            ServerPlayer target,
            int scent,
            long now
    ) {
        if (animal == null || target == null) {
            return;
        }

        // Scent is clamped to 0..1 of 100, so speed runs from 1.0 to 1.35; scent 60 gives 1.21.
        double scentRatio = Math.max(0.0D, Math.min(1.0D, scent / 100.0D));
        double movementSpeed = 1.0D + scentRatio * 0.35D;
        animal.m_21563_().m_24960_(target, 30.0F, 30.0F);

        ControlledMobState previousState = controlledMobs.get(animal.m_20148_());
        boolean targetChanged = previousState == null
                || previousState.targetId() == null
                || !previousState.targetId().equals(target.m_20148_());
        long nextPathRefresh = nextAnimalPathRefreshGameTime.getOrDefault(animal.m_20148_(), 0L);
        // Pathing restarts right away on a new target, and otherwise at most once every
        // ANIMAL_PATH_REFRESH_INTERVAL_TICKS game ticks.
        if (targetChanged || now >= nextPathRefresh) {
            animal.m_21573_().m_5624_(target, movementSpeed);
            nextAnimalPathRefreshGameTime.put(
                    animal.m_20148_(),
                    now + ANIMAL_PATH_REFRESH_INTERVAL_TICKS
            );
        }

        // Reach grows with both entities' m_20205_ values but never drops below 1.6; with 0.9 for
        // the animal and 0.6 for the player it is 2.4.
        double attackReach = Math.max(1.6D, animal.m_20205_() * 2.0D + target.m_20205_());
        if (animal.m_20280_(target) > attackReach * attackReach) {
            return;
        }

        long nextAttack = nextAnimalAttackGameTime.getOrDefault(animal.m_20148_(), 0L);
        if (now < nextAttack) {
            return;
        }

        // m_7327_ is only tried when the animal has the attack-damage attribute; otherwise the
        // fallback below deals the damage.
        boolean attacked = animal.m_21051_(Attributes.f_22281_) != null && animal.m_7327_(target);
        if (!attacked) {
            // When the animal has no attack damage or m_7327_ reports no hit, damage is applied
            // through m_6469_ instead, scaled by scent: 1 + min(3, scent / 35), so scent 70 gives
            // 3.0 and the cap of 4.0 is reached from scent 105.
            float damage = 1.0F + Math.min(3.0F, scent / 35.0F);
            target.m_6469_(animal.m_269291_().m_269333_(animal), damage);
        }
        // Cooldown falls by one tick per 8 scent with a floor of 10: scent 40 gives 19 ticks, and
        // scent 112 or more gives 10.
        int cooldown = Math.max(10, 24 - scent / 8);
        nextAnimalAttackGameTime.put(animal.m_20148_(), now + cooldown);
    }

    /**
     * Keeps a single ADDITION modifier under a fixed UUID that lifts follow range to desiredRange,
     * and never lowers the mob's own range. Example: the attribute reads 40 with a stored bonus of
     * 8, so the range without the bonus is 32; a desired 45 needs 13, which differs from 8 by more
     * than the epsilon, so the modifier is replaced.
     */
    private void applyFollowRange(Mob mob, double desiredRange) {
        if (mob == null) {
            return;
        }

        AttributeInstance followRange = mob.m_21051_(Attributes.f_22277_);
        if (followRange == null) {
            return;
        }

        UUID mobId = mob.m_20148_();
        double previousBonus = appliedFollowRangeBonus.getOrDefault(mobId, 0.0D);
        double rangeWithoutReLoop = Math.max(0.0D, followRange.m_22135_() - previousBonus);
        double requiredBonus = Math.max(0.0D, desiredRange - rangeWithoutReLoop);
        // Changes within 0.25 are ignored, which avoids removing and re-adding the modifier on
        // every scan as distances shift slightly.
        if (Math.abs(requiredBonus - previousBonus) <= FOLLOW_RANGE_UPDATE_EPSILON) {
            return;
        }

        // The old modifier is removed before adding the new one, since one with this UUID may
        // already be present.
        followRange.m_22120_(FOLLOW_RANGE_MODIFIER_ID);
        if (requiredBonus <= 0.01D) {
            appliedFollowRangeBonus.remove(mobId);
            return;
        }

        followRange.m_22118_(
                new AttributeModifier(
                        FOLLOW_RANGE_MODIFIER_ID,
                        FOLLOW_RANGE_MODIFIER_NAME,
                        requiredBonus,
                        AttributeModifier.Operation.ADDITION
                )
        );
        appliedFollowRangeBonus.put(mobId, requiredBonus);
    }

    /**
     * Removes every tracked mob not present in the active set. Mobs that can no longer be found in
     * their recorded dimension are not reset, but their timers, bonus and tracking entry are still
     * dropped, so the maps cannot keep growing.
     */
    private void releaseInactiveControls(MinecraftServer server, Set<UUID> activeControlledMobs) {
        Iterator<Map.Entry<UUID, ControlledMobState>> iterator = controlledMobs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ControlledMobState> entry = iterator.next();
            if (activeControlledMobs.contains(entry.getKey())) {
                continue;
            }

            ControlledMobState state = entry.getValue();
            ServerLevel level = state == null ? null : server.m_129880_(state.dimension());
            Entity entity = level == null ? null : level.m_8791_(entry.getKey());
            if (entity instanceof Mob mob) {
                releaseMobControl(mob, state);
            }
            nextAnimalAttackGameTime.remove(entry.getKey());
            nextAnimalPathRefreshGameTime.remove(entry.getKey());
            appliedFollowRangeBonus.remove(entry.getKey());
            iterator.remove();
        }
    }

    /**
     * Releases a mob that was judged this scan but no longer qualifies. Removing it from
     * controlledMobs first means releaseInactiveControls will not process it again at the end of
     * the scan.
     */
    private void releaseMobControl(Mob mob) {
        if (mob == null) {
            return;
        }

        ControlledMobState state = controlledMobs.remove(mob.m_20148_());
        releaseMobControl(mob, state);
        nextAnimalAttackGameTime.remove(mob.m_20148_());
    }

    private void releaseMobControl(Mob mob, ControlledMobState state) {
        if (mob == null) {
            return;
        }

        AttributeInstance followRange = mob.m_21051_(Attributes.f_22277_);
        if (followRange != null) {
            followRange.m_22120_(FOLLOW_RANGE_MODIFIER_ID);
        }
        appliedFollowRangeBonus.remove(mob.m_20148_());
        nextAnimalPathRefreshGameTime.remove(mob.m_20148_());

        // Target, aggression flag and navigation are reset only for passive animals, and the
        // target is cleared only if it is still the player recorded at control time. Enemy and
        // neutral mobs keep whatever target they hold.
        if (state != null && state.passiveAnimal()) {
            LivingEntity target = mob.m_5448_();
            if (target != null && target.m_20148_().equals(state.targetId())) {
                mob.m_6710_(null);
            }
            mob.m_21561_(false);
            mob.m_21573_().m_26573_();
        }
    }

    private boolean isBaseEligibleMob(Mob mob) {
        // Rejects mobs for which m_213877_ is true or m_6084_ is false, tamed animals, and animals
        // for which m_6162_ is true; the rest qualify only as Enemy, NeutralMob or Animal.
        if (mob == null || mob.m_213877_() || !mob.m_6084_()) {
            return false;
        }
        if (mob instanceof TamableAnimal tamableAnimal && tamableAnimal.m_21824_()) {
            return false;
        }
        if (mob instanceof Animal animal && animal.m_6162_()) {
            return false;
        }
        return mob instanceof Enemy
                || mob instanceof NeutralMob
                || mob instanceof Animal;
    }

    private boolean canScentControlMob(Mob mob, int scent) {
        if (!isBaseEligibleMob(mob) || scent <= 0) {
            return false;
        }

        // Checked in this order, so a mob that is both Enemy and NeutralMob is always
        // controllable, and an Animal that is also a NeutralMob uses the neutral threshold, not
        // the animal settings.
        if (mob instanceof Enemy) {
            return true;
        }
        if (mob instanceof NeutralMob) {
            return scent >= ReLoopConfig.witchScentNeutralAggressionThreshold();
        }
        return mob instanceof Animal
                && ReLoopConfig.enableWitchScentAnimalAggression()
                && scent >= ReLoopConfig.witchScentAnimalAggressionThreshold();
    }

    private boolean isEligibleScentPlayer(ServerPlayer player) {
        return player != null
                && !player.m_213877_()
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_7500_();
    }

    /**
     * Negative stored scent is clamped to 0, so callers can treat any value of 0 or less as no
     * scent.
     */
    private int getWitchScent(ReLoopWorldData worldData, ServerPlayer player) {
        if (worldData == null || player == null) {
            return 0;
        }
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        return Math.max(0, playerData.getWitchScent());
    }

    /**
     * Interpolates linearly from base at scent 0 to maximum at scent 100 and above; a maximum
     * below base is raised to base. With base 16 and maximum 48, scent 50 gives 32.
     */
    private double detectionRangeForScent(int scent) {
        double baseRange = ReLoopConfig.witchScentBaseDetectionRange();
        double maximumRange = Math.max(baseRange, ReLoopConfig.witchScentMaximumDetectionRange());
        double ratio = Math.max(0.0D, Math.min(1.0D, scent / 100.0D));
        return baseRange + (maximumRange - baseRange) * ratio;
    }

    /**
     * passiveAnimal is stored so release can tell how much state to undo without reclassifying the
     * mob.
     */
    private record ControlledMobState(ResourceKey<Level> dimension, UUID targetId, boolean passiveAnimal) {
    }
}

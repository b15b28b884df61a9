/*
 * Collects per-player checkpoint evidence into PlayerCheckpointState objects keyed by player UUID,
 * each created lazily by the first mark call that needs it. Most marks either add capped scores
 * for an area, resetting them when the new position is not judged the same area, or push a "signal
 * until" tick deadline forward from the current tick. shouldRunUrgentCheckpointCheck later reads
 * all those deadlines, recent sudden damage and the LoopCaseTracker, and lets a positive answer
 * through at most once per 40 ticks per player. Loop-case death and logout marks load the tracker
 * from ReLoopWorldData before updating it and save it afterwards only when it is dirty.
 */
package com.ixlenor.reloop.timeline;
import com.ixlenor.reloop.data.ReLoopWorldData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class CheckpointDirector {
    /**
     * One state per player UUID; no method here removes entries, so a player's state outlives
     * their deadlines and scores.
     */
    private final Map<UUID, PlayerCheckpointState> playerStates = new HashMap<>();
    /**
     * Tick of the last true answer from shouldRunUrgentCheckpointCheck per player; a missing entry
     * reads as -1, meaning no throttle yet.
     */
    private final Map<UUID, Long> lastUrgentCheckGameTimeByPlayer = new HashMap<>();
    /**
     * Shared by the boss marks and the urgent check; the death and logout marks load it from world
     * data before use and save it afterwards.
     */
    private final LoopCaseTracker loopCaseTracker = new LoopCaseTracker();

    private enum HomeEvidenceKind {
        SLEEP,
        BLOCK_STORAGE,
        BLOCK_STORAGE_CHANGED,
        PORTABLE_STORAGE,
        PORTABLE_STORAGE_CHANGED,
        PREPARATION_BLOCK_USE,
        BLOCK_USE,
        PRESENCE;

        /**
         * Storage access, storage changes and preparation block use count as preparation, while
         * SLEEP, BLOCK_USE and PRESENCE do not, so only the former clear the prepared-departure
         * signal in recordHomeEvidence.
         */
        private boolean isPreparationEvidence() {
            return this == BLOCK_STORAGE
                || this == BLOCK_STORAGE_CHANGED
                || this == PORTABLE_STORAGE
                || this == PORTABLE_STORAGE_CHANGED
                || this == PREPARATION_BLOCK_USE;
        }
    }

    public void markDungeonOrStructureClearEvidence(ServerPlayer player, BlockPos pos, int evidenceScore, boolean structureEvidence, String source) {
        if (player == null || pos == null || player.m_20194_() == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Zero or negative scores are dropped before any state is touched, so they neither reset
        // the area nor refresh timestamps.
        if (evidenceScore <= 0) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
        boolean sameArea = isSameDungeonClearArea(state, level.m_46472_(), pos, now);
        // A position outside the current area, as judged by isSameDungeonClearArea at this tick,
        // zeroes all three scores and re-anchors the area here; a position inside it keeps the
        // scores accumulating.
        if (!sameArea) {
            state.dungeonClearEvidenceScore = 0;
            state.structureClearEvidenceScore = 0;
            state.spawnerClearEvidenceScore = 0;
            state.dungeonClearDimension = level.m_46472_();
            state.dungeonClearPos = pos.m_7949_();
            state.firstDungeonClearEvidenceGameTime = now;
        }
        // Covers an area kept from earlier whose first-evidence time is still the negative unset
        // marker.
        if (state.firstDungeonClearEvidenceGameTime < 0L) {
            state.firstDungeonClearEvidenceGameTime = now;
        }
        // Lowercasing with Locale.ROOT makes the "spawner" test below case-insensitive and
        // independent of the default locale; null or empty falls back to "dungeon_clear".
        String normalizedSource = source == null || source.isEmpty() ? "dungeon_clear" : source.toLowerCase(Locale.ROOT);
        if (structureEvidence) {
            state.structureClearEvidenceScore = Math.min(64, state.structureClearEvidenceScore + evidenceScore);
        } else {
            state.dungeonClearEvidenceScore = Math.min(64, state.dungeonClearEvidenceScore + evidenceScore);
        }
        // A spawner source adds a dungeon bonus on top of the normal add: a non-structure score of
        // 6 raises dungeon by 6 + max(4, 3) = 10 and spawner by 6, and a score of 20 adds 20 + 10,
        // all capped at 64.
        if (normalizedSource.contains("spawner")) {
            state.spawnerClearEvidenceScore = Math.min(64, state.spawnerClearEvidenceScore + evidenceScore);
            state.dungeonClearEvidenceScore = Math.min(64, state.dungeonClearEvidenceScore + Math.max(4, evidenceScore / 2));
        }
        state.lastDungeonClearEvidenceGameTime = now;
        state.dungeonClearSource = normalizedSource;
        // The signal opens only once isMatureDungeonClear holds, and each later mark while mature
        // pushes the 4800-tick window forward again.
        if (isMatureDungeonClear(state, now)) {
            state.dungeonClearSignalUntilGameTime = now + 4_800L;
        }
    }

    public void markValuableLootEvidence(ServerPlayer player, BlockPos pos, int evidenceScore, boolean securedInStorage, String source) {
        if (player == null || pos == null || player.m_20194_() == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (evidenceScore <= 0) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
        boolean sameArea = isSameValuableLootArea(state, level.m_46472_(), pos, now);
        if (!sameArea) {
            state.valuableLootEvidenceScore = 0;
            state.valuableLootStorageScore = 0;
            state.valuableLootDimension = level.m_46472_();
            state.valuableLootPos = pos.m_7949_();
            state.firstValuableLootGameTime = now;
        }
        if (state.firstValuableLootGameTime < 0L) {
            state.firstValuableLootGameTime = now;
        }
        // Scores here cap at 96 rather than 64; for example 90 plus 10 stays at 96.
        state.valuableLootEvidenceScore = Math.min(96, state.valuableLootEvidenceScore + evidenceScore);
        if (securedInStorage) {
            state.valuableLootStorageScore = Math.min(96, state.valuableLootStorageScore + evidenceScore);
        }
        state.lastValuableLootGameTime = now;
        // Unlike the dungeon clear, every accepted mark refreshes this 6000-tick signal with no
        // maturity test.
        state.valuableLootSignalUntilGameTime = now + 6_000L;
        // The source is stored as given, without the lowercasing used for dungeon clears.
        state.valuableLootSource = source == null || source.isEmpty() ? "valuable_loot" : source;
    }


    public void markBossHuntLocatorUse(ServerPlayer player, String source, int evidenceScore) {
        if (player == null || player.m_20194_() == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Scores below 10 are ignored, so weak locator uses never start or extend a hunt.
        if (evidenceScore < 10) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
        // The hunt restarts when it has no anchor, the dimension changed, or more than 14400 ticks
        // passed since the last use; the anchor is the player's own position, not a passed block.
        if (state.bossHuntStartDimension == null
            || !state.bossHuntStartDimension.equals(level.m_46472_())
            || state.bossHuntStartPos == null
            || now - state.lastBossHuntLocatorUseGameTime > 4 * 3_600L) {
            state.bossHuntStartDimension = level.m_46472_();
            state.bossHuntStartPos = player.m_20183_().m_7949_();
            state.bossHuntUseCount = 0;
            state.bossHuntScore = 0;
        }
        state.lastBossHuntLocatorUseGameTime = now;
        // Every accepted use extends the signal to 14400 ticks from now.
        state.bossHuntSignalUntilGameTime = now + 4 * 3_600L;
        state.bossHuntUseCount = Math.min(32, state.bossHuntUseCount + 1);
        // Counts cap at 32 and scores at 96, so three uses scoring 40 give 96, not 120.
        state.bossHuntScore = Math.min(96, state.bossHuntScore + evidenceScore);
        state.bossHuntSource = source == null || source.isEmpty() ? "boss_locator" : source;
    }

    public void markLootSecuredActivity(ServerPlayer player, BlockPos pos, int evidenceScore, boolean securedInStorage, String source) {
        if (player == null || pos == null || player.m_20194_() == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (evidenceScore <= 0) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
        boolean sameArea = isSameLootSecuredArea(state, level.m_46472_(), pos, now);
        if (!sameArea) {
            state.lootSecuredEvidenceScore = 0;
            state.lootSecuredStorageScore = 0;
            state.lootSecuredDimension = level.m_46472_();
            state.lootSecuredPos = pos.m_7949_();
            state.firstLootSecuredActivityGameTime = now;
        }
        if (state.firstLootSecuredActivityGameTime < 0L) {
            state.firstLootSecuredActivityGameTime = now;
        }
        state.lootSecuredEvidenceScore = Math.min(64, state.lootSecuredEvidenceScore + evidenceScore);
        if (securedInStorage) {
            state.lootSecuredStorageScore = Math.min(64, state.lootSecuredStorageScore + evidenceScore);
        }
        state.lastLootSecuredActivityGameTime = now;
        // Accepted activity opens a 4800-tick evaluation window, which
        // shouldRunUrgentCheckpointCheck treats like a signal.
        state.lootSecuredEvaluationUntilGameTime = now + 4_800L;
        state.lootSecuredSource = source == null || source.isEmpty() ? "loot_secured" : source;
    }

    public void markBossEntryCandidate(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        // Unlike the other marks this needs no ServerLevel, since no dimension or position is
        // stored.
        long now = player.m_20194_().m_129783_().m_46467_();
        PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
        boolean openedLoopCase = loopCaseTracker.markBossCase(player);
        // The signal opens for 1800 ticks only when the tracker reports it opened a boss case;
        // otherwise -1 cancels any pending entry signal.
        state.bossEntrySignalUntilGameTime = openedLoopCase ? now + 1_800L : -1L;
    }

    public void markBossSolvedCandidate(ServerPlayer player) {
        if (player == null || player.m_20194_() == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
        // Entry and exit signals are cleared before the tracker is asked, so a solved boss leaves
        // at most the resolved signal pending.
        state.bossEntrySignalUntilGameTime = -1L;
        state.bossResolvedDimension = level.m_46472_();
        state.bossResolvedPos = player.m_20183_().m_7949_();
        state.bossExitSignalUntilGameTime = -1L;
        boolean solvedLoopCase = loopCaseTracker.markBossSolved(player);
        // As with entry, only a case the tracker reports solved opens the 3600-tick signal.
        state.bossResolvedSignalUntilGameTime = solvedLoopCase ? now + 3_600L : -1L;
    }

    public void markLoopCaseReturnDeath(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null) {
            return;
        }
        // Loading first makes the tracker reflect saved world data before the death is recorded;
        // saving afterwards happens only when it reports changes.
        loadLoopCaseTrackerIfNeeded(worldData);
        loopCaseTracker.markReturnDeath(player);
        saveLoopCaseTrackerIfDirty(worldData);
    }

    public void markLoopCasePlayerLoggedOut(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null) {
            return;
        }
        loadLoopCaseTrackerIfNeeded(worldData);
        loopCaseTracker.markPlayerLoggedOut(player);
        saveLoopCaseTrackerIfDirty(worldData);
    }




    public void markRollbackTechnicalInstability(ServerLevel level, BlockPos center, int radius, int severity, long durationTicks, String reason) {
        if (level == null || center == null || level.m_7654_() == null) {
            return;
        }
        // Inputs are clamped before use: radius 3, severity 150 and duration 5 become 8, 100 and
        // 20 ticks.
        int safeRadius = Math.max(8, radius);
        int safeSeverity = clamp(severity, 0, 100);
        long safeDuration = Math.max(20L, durationTicks);
        long now = level.m_7654_().m_129783_().m_46467_();
        long until = now + safeDuration;
        // The squared radius is compared with the squared distance from the block's centre (+0.5
        // on each axis), which avoids a square root.
        double radiusSqr = safeRadius * (double) safeRadius;
        double cx = center.m_123341_() + 0.5D;
        double cy = center.m_123342_() + 0.5D;
        double cz = center.m_123343_() + 0.5D;
        for (ServerPlayer player : level.m_6907_()) {
            if (player == null || player.m_213877_() || player.m_5833_()) {
                continue;
            }
            if (player.m_20275_(cx, cy, cz) > radiusSqr) {
                continue;
            }
            PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
            // Taking the max means an overlapping event never shortens an existing window or
            // lowers its score, though the reason below is always replaced by the latest one.
            state.rollbackTechnicalInstabilityUntilGameTime = Math.max(state.rollbackTechnicalInstabilityUntilGameTime, until);
            state.rollbackTechnicalInstabilityScore = Math.max(state.rollbackTechnicalInstabilityScore, safeSeverity);
            state.rollbackTechnicalInstabilityReason = reason == null || reason.isEmpty() ? "rollback_technical_instability" : reason;
        }
    }

    public void markHomeSleep(ServerPlayer player, BlockPos bedPos) {
        recordHomeEvidence(player, bedPos, HomeEvidenceKind.SLEEP);
    }

    public void markHomeStorageInteraction(ServerPlayer player, BlockPos storagePos) {
        recordHomeEvidence(player, storagePos, HomeEvidenceKind.BLOCK_STORAGE);
    }

    public void markHomeStorageMutation(ServerPlayer player, BlockPos storagePos) {
        recordHomeEvidence(player, storagePos, HomeEvidenceKind.BLOCK_STORAGE_CHANGED);
    }

    public void markHomeBlockUse(ServerPlayer player, BlockPos pos) {
        recordHomeEvidence(player, pos, HomeEvidenceKind.BLOCK_USE);
    }

    public void markHomePreparationBlockUse(ServerPlayer player, BlockPos pos) {
        recordHomeEvidence(player, pos, HomeEvidenceKind.PREPARATION_BLOCK_USE);
    }

    public void markHomePortableStorageInteraction(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Portable storage has no block, so the player's position from m_20183_ stands in as the
        // evidence position.
        recordHomeEvidence(player, player.m_20183_(), HomeEvidenceKind.PORTABLE_STORAGE);
    }

    public void markHomePortableStorageMutation(ServerPlayer player) {
        if (player == null) {
            return;
        }
        recordHomeEvidence(player, player.m_20183_(), HomeEvidenceKind.PORTABLE_STORAGE_CHANGED);
    }

    /**
     * Rejects on any of several player flags, low health, dangerous blocks at or under pos, a
     * height within 10 of m_141937_, or nearDanger, and only then accepts one of three positive
     * conditions.
     */
    private boolean isMovementSafeCandidate(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (level == null || player == null || pos == null) {
            return false;
        }
        if (player.m_6060_() || player.m_20077_() || player.m_5842_() || player.f_19789_ > 3.0F) {
            return false;
        }
        // With m_21233_ at 20 the threshold is max(4, 6) = 6, so 6 health fails and 6.5 passes; at
        // 10 the floor of 4 applies.
        if (player.m_21223_() <= Math.max(4.0F, player.m_21233_() * 0.30F)) {
            return false;
        }
        if (isDangerousBlock(level.m_8055_(pos)) || isDangerousBlock(level.m_8055_(pos.m_7495_()))) {
            return false;
        }
        if (player.m_20186_() <= level.m_141937_() + 10.0D) {
            return false;
        }
        if (nearDanger(level, player)) {
            return false;
        }
        // Passes when m_45527_ holds for pos, m_46803_ is at least 8, or a claim block lies within
        // 14.
        return level.m_45527_(pos) || level.m_46803_(pos) >= 8 || hasSafeClaimBlockNear(level, pos, 14);
    }

    private void recordHomeEvidence(ServerPlayer player, BlockPos evidencePos, HomeEvidenceKind kind) {
        if (player == null || player.m_20194_() == null || evidencePos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
        // The candidate is found or created from the dimension and evidence position, and touch
        // records this kind at this tick.
        HomeCandidate candidate = getOrCreateHomeCandidate(state, level.m_46472_(), evidencePos);
        candidate.touch(evidencePos, now, kind);
        // Preparation evidence remembers where and when the player prepared and cancels any
        // pending prepared-departure signal.
        if (kind.isPreparationEvidence()) {
            state.lastHomePreparationGameTime = now;
            state.lastHomePreparationDimension = level.m_46472_();
            state.lastHomePreparationPos = evidencePos.m_7949_();
            state.preparedDepartureSignalUntilGameTime = -1L;
        }
        // Once the candidate has ownership proof, any evidence kind there extends the home-return
        // signal to 2400 ticks from now.
        if (candidate.hasOwnershipProof()) {
            state.homeReturnSignalUntilGameTime = now + 1_200L * 2L;
        }
        // Pruning runs after every touch with the same tick.
        pruneHomeCandidates(state, now);
    }

    private void updateHomePresence(ServerPlayer player, ServerLevel level, BlockPos pos, long gameTime) {
        if (player == null || level == null || pos == null) {
            return;
        }
        PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
        // Presence is sampled at most once every 200 ticks.
        if (state.lastHomePresenceSampleGameTime >= 0L && gameTime - state.lastHomePresenceSampleGameTime < 200L) {
            return;
        }
        // The sample time is stored before the stability test, so an unstable sample still uses up
        // the 200-tick slot.
        state.lastHomePresenceSampleGameTime = gameTime;
        // Stability needs no nearDanger plus one of: enclosure, a claim block within 14, or
        // m_46803_ of at least 8 with no hostiles counted within 14.
        boolean stableArea = !nearDanger(level, player) && (isEnclosed(level, pos)
            || hasSafeClaimBlockNear(level, pos, 14)
            || (level.m_46803_(pos) >= 8 && countHostiles(level, player, 14.0D) == 0));
        if (!stableArea) {
            return;
        }
        HomeCandidate candidate = getOrCreateHomeCandidate(state, level.m_46472_(), pos);
        candidate.touch(pos, gameTime, HomeEvidenceKind.PRESENCE);
        pruneHomeCandidates(state, gameTime);
    }

    public boolean shouldRunUrgentCheckpointCheck(ServerPlayer player, ReLoopWorldData worldData) {
        // Returns false while worldData reports isRestoring, so no urgent check is requested
        // mid-restore.
        if (player == null || player.m_20194_() == null || worldData == null || worldData.isRestoring()) {
            return false;
        }
        // A plain get, not computeIfAbsent, so a player with no prior marks gets false without
        // creating state.
        PlayerCheckpointState state = playerStates.get(player.m_20148_());
        if (state == null) {
            return false;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        // A deadline equal to now still counts, and damage within the last 300 ticks (15 × 20)
        // also makes the check urgent.
        boolean urgent = state.teleportSignalUntilGameTime >= now
            || state.teleportArrivalEvaluationUntilGameTime >= now
            || state.homeTeleportArrivalSignalUntilGameTime >= now
            || state.safeTeleportArrivalSignalUntilGameTime >= now
            || state.dimensionArrivalSecuredSignalUntilGameTime >= now
            || state.preDimensionEntrySignalUntilGameTime >= now
            || state.structureThresholdEntrySignalUntilGameTime >= now
            || state.structureUnlockSignalUntilGameTime >= now
            || state.pauseSignalUntilGameTime >= now
            || state.logoutSignalUntilGameTime >= now
            || state.homeReturnSignalUntilGameTime >= now
            || state.returnedHomeAfterSurvivalSignalUntilGameTime >= now
            || state.preparedDepartureSignalUntilGameTime >= now
            || state.commitmentActionSignalUntilGameTime >= now
            || state.adaptiveAreaSignalUntilGameTime >= now
            || state.eventSurvivedSignalUntilGameTime >= now
            || state.dungeonClearSignalUntilGameTime >= now
            || state.valuableLootSignalUntilGameTime >= now
            || state.bossHuntSignalUntilGameTime >= now
            || state.dangerousStandoffSignalUntilGameTime >= now
            || state.woundedDangerSignalUntilGameTime >= now
            || state.safePocketInsideProblemSignalUntilGameTime >= now
            || state.securedPathSignalUntilGameTime >= now
            || state.temporaryCampSignalUntilGameTime >= now
            || state.lootSecuredEvaluationUntilGameTime >= now
            || state.movementSafeSignalUntilGameTime >= now
            || state.escapeSafeSignalUntilGameTime >= now
            || state.desperateEscapeSignalUntilGameTime >= now
            || state.safeOutsideDangerSignalUntilGameTime >= now
            || state.bossBoundarySignalUntilGameTime >= now
            || state.bossEntrySignalUntilGameTime >= now
            || state.bossResolvedSignalUntilGameTime >= now
            || state.bossExitSignalUntilGameTime >= now
            || now - state.lastSuddenDamageGameTime <= 15L * 20L
            || loopCaseTracker.shouldRunUrgentCheck(player, now);
        if (!urgent) {
            return false;
        }
        // Urgent checks are throttled to one every 40 ticks per player.
        long last = lastUrgentCheckGameTimeByPlayer.getOrDefault(player.m_20148_(), -1L);
        // With last at 1000, a call at 1039 is refused and one at 1040 passes; only true answers
        // are recorded, so non-urgent calls never move the throttle.
        if (last >= 0L && now - last < 40L) {
            return false;
        }
        lastUrgentCheckGameTimeByPlayer.put(player.m_20148_(), now);
        return true;
    }
}

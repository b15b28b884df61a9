/*
 * Rates one server player, at one game time, as a checkpoint moment, and returns a
 * CheckpointContext with a score from 0 to 100, many situation flags and a reason. analyzePlayer
 * first reads the surroundings through helper checks: enclosure, escape directions, hostiles,
 * spawner-like blocks, claim blocks, transition blocks and danger ahead. It combines those with a
 * PlayerCheckpointState kept per player UUID, whose last-seen times and until-game-time windows
 * carry evidence between calls. Each call both reads and writes that state, so the result depends
 * on how often and in what order the same player is analyzed. Small immutable holder classes carry
 * the results of the helper scans into the main method.
 */
package com.ixlenor.reloop.timeline;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class CheckpointDirector {
    /**
     * Per-player state keyed by the player's UUID. An entry is created the first time a player is
     * analyzed and reused after that, so every timestamp and window read below survives from one
     * call to the next for the same player.
     */
    private final Map<UUID, PlayerCheckpointState> playerStates = new HashMap<>();

    /**
     * Works in fixed phases: immediate observations, danger and calm timestamps, base safety
     * classes, layered checkpoint categories, then an additive score. Many categories share one
     * pattern: a candidate test, storing gameTime plus a window length in state, then a safe flag
     * that needs both the open window and the current candidate. Because the window was just
     * opened whenever the candidate holds, those safe flags equal the candidate on the same call.
     * gameTime is expected to grow between calls, since every recency test subtracts stored times
     * from it.
     */
    private CheckpointContext analyzePlayer(ServerPlayer player, long gameTime) {
        // A null player, or one whose level is not a ServerLevel, gets a neutral context and
        // leaves all state untouched. The pattern match binds level for the rest of the method.
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return CheckpointContext.neutral();
        }
        BlockPos pos = player.m_20183_();
        PlayerCheckpointState state = this.playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
        // Window ends are inclusive here and in every later check: a stored value equal to
        // gameTime still counts as open.
        boolean teleportTransition = state.teleportSignalUntilGameTime >= gameTime;
        // Sudden damage stays recent for 300 game-time units. Recorded at 1000, it is still recent
        // at 1300 and no longer at 1301.
        boolean recentSuddenDamage = gameTime - state.lastSuddenDamageGameTime <= 300L;
        // Once the instability window has lapsed, its score and reason are cleared, so the old
        // values do not carry over into any later window.
        if (state.rollbackTechnicalInstabilityUntilGameTime < gameTime) {
            state.rollbackTechnicalInstabilityScore = 0;
            state.rollbackTechnicalInstabilityReason = "";
        }
        // The flag needs an open window and a score of at least 35. A score of 34 inside the
        // window leaves the flag false, which also skips the instability penalty applied to the
        // score near the end.
        boolean rollbackTechnicalInstability = state.rollbackTechnicalInstabilityUntilGameTime >= gameTime && state.rollbackTechnicalInstabilityScore >= 35;
        int brightness = level.m_46803_(pos);
        boolean seesSky = level.m_45527_(pos);
        // Cave-like means no sky view and brightness under 8. Brightness 7 without sky qualifies;
        // brightness 8 does not.
        boolean caveLike = !seesSky && brightness < 8;
        boolean enclosed = isEnclosed(level, pos);
        int escapeDirections = countEscapeDirections(level, pos);
        // HostileScan carries the total hostile count and the subset counted as near. Later rules
        // treat near hostiles much more strictly than the total.
        HostileScan hostiles = scanHostiles(level, player);
        int hostileCount = hostiles.total;
        int nearHostiles = hostiles.near;
        // Spawner-like blocks are counted within radius 12, and claim blocks are looked for within
        // radius 14 of the same position.
        int spawnerCount = countSpawnerLikeBlocks(level, pos, 12);
        boolean safeClaimBlockNear = hasSafeClaimBlockNear(level, pos, 14);
        boolean dangerAhead = hasDangerAhead(level, player);
        // A transition block counts if it lies within radius 4 or ahead of the player. Either
        // check alone is enough.
        boolean transitionBlockNear = hasTransitionBlockNear(level, pos, 4) || hasTransitionBlockAhead(level, player);
        // maxHealth is floored at 1, so the percentage thresholds below cannot collapse toward
        // zero.
        float maxHealth = Math.max(1.0f, player.m_21233_());
        // Low health is at or under the larger of 4 points and 30 percent of max, and critical is
        // at or under the larger of 3 points and 18 percent. With max 20, low is at or under 6 and
        // critical at or under 3.6. With max 10, low is at or under 4 and critical at or under 3.
        boolean lowHealth = player.m_21223_() <= Math.max(4.0f, maxHealth * 0.3f);
        boolean criticalHealth = player.m_21223_() <= Math.max(3.0f, maxHealth * 0.18f);
        boolean burningOrLava = player.m_6060_() || player.m_20077_();
        // The float field is compared against 8, the air value in the drowning check against 80,
        // and the height against the level's m_141937_ value plus 8. Any one of these, burning or
        // lava, or a dangerous block at the position or the one below it makes environmentalRisk
        // true.
        boolean fallRisk = player.f_19789_ >= 8.0f;
        boolean voidRisk = player.m_20186_() <= (double)(level.m_141937_() + 8);
        boolean drowningRisk = player.m_5842_() && player.m_20146_() <= 80;
        boolean dangerousFeet = isDangerousBlock(level.m_8055_(pos)) || isDangerousBlock(level.m_8055_(pos.m_7495_()));
        boolean environmentalRisk = burningOrLava || fallRisk || voidRisk || drowningRisk || dangerousFeet;
        // && binds tighter than ||, so the last clause is spawners plus cave-like plus no claim
        // block nearby. One near hostile, four total hostiles or any environmental risk is enough
        // on its own.
        boolean directDangerNow = nearHostiles > 0 || hostileCount >= 4 || environmentalRisk || spawnerCount > 0 && caveLike && !safeClaimBlockNear;
        // Direct danger stamps the danger and survival-pressure times and remembers the dimension
        // and position as the last danger area. It also resets the calm start to the -1 sentinel.
        // Without danger, only the first calm call starts the calm clock; later calm calls leave
        // it unchanged.
        if (directDangerNow) {
            state.lastDangerSeenGameTime = gameTime;
            state.lastSurvivalPressureGameTime = gameTime;
            state.lastDangerAreaDimension = level.m_46472_();
            state.lastDangerAreaPos = pos.m_7949_();
            state.calmAreaSinceGameTime = -1L;
        } else if (state.calmAreaSinceGameTime < 0L) {
            state.calmAreaSinceGameTime = gameTime;
        }
        // Danger stays recent for 700 units after the last call that saw direct danger.
        boolean recentDanger = gameTime - state.lastDangerSeenGameTime <= 700L;
        // Calm needs 400 uninterrupted units. Danger at 1000 followed by a calm call at 1020
        // starts the clock at 1020, and calm is confirmed from 1420, provided no danger is seen in
        // between.
        boolean calmAreaConfirmed = state.calmAreaSinceGameTime >= 0L && gameTime - state.calmAreaSinceGameTime >= 400L;
        // safeInside needs health strictly above 55 percent of max, so with max 20 the player
        // needs more than 11 points. It also needs at least one escape direction and no near
        // hostiles.
        boolean safeInside = enclosed && escapeDirections >= 1 && nearHostiles == 0 && !environmentalRisk && !criticalHealth && player.m_21223_() > maxHealth * 0.55f;
        // recoverySafe drops the 55 percent health rule that safeInside has. In exchange it
        // requires confirmed calm and no hostiles or spawners at all.
        boolean recoverySafe = enclosed && escapeDirections >= 1 && calmAreaConfirmed && hostileCount == 0 && spawnerCount == 0 && !environmentalRisk && !criticalHealth;
        // Read as: bright enough, or a claim block nearby, or (not cave-like and calm confirmed).
        // Any one of these three satisfies the light or area part.
        boolean safeOpen = !environmentalRisk && !lowHealth && hostileCount == 0 && (brightness >= 8 || safeClaimBlockNear || !caveLike && calmAreaConfirmed);
        // Lets a dark cave count as safe once calm is confirmed or a claim block is near, provided
        // nothing hostile, no spawner and no danger ahead is detected.
        boolean pacifiedDarkSafe = caveLike && (calmAreaConfirmed || safeClaimBlockNear) && hostileCount == 0 && spawnerCount == 0 && !dangerAhead && !environmentalRisk && !lowHealth;
        // Marks a spot that passes one of the four base safety classes while some danger sign
        // lingers. Near hostiles, environmental risk and critical health still rule it out.
        boolean safeButDangerNear = (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe) && (hostileCount > 0 || spawnerCount > 0 || dangerAhead || recentDanger) && nearHostiles == 0 && !environmentalRisk && !criticalHealth;
        boolean dimensionEntry = transitionBlockNear && !directDangerNow && !recentSuddenDamage && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || calmAreaConfirmed || safeClaimBlockNear);
        // The danger part reads as danger ahead, or (spawners present with no near hostiles). The
        // player must also sit in some safe or calm context and have taken no sudden damage
        // recently.
        boolean dangerEntry = !directDangerNow && !criticalHealth && !recentSuddenDamage && (dangerAhead || spawnerCount > 0 && nearHostiles == 0) && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || calmAreaConfirmed || safeClaimBlockNear);
        // Structure evidence is gathered only for entries, nearby danger, or an open commitment or
        // boss-entry window. Otherwise NONE supplies all-false flags and a zero score.
        boolean structureScanCandidate = dangerEntry || safeButDangerNear || state.commitmentActionSignalUntilGameTime >= gameTime || state.bossEntrySignalUntilGameTime >= gameTime;
        DangerStructureEvidence dangerStructureEvidence = structureScanCandidate ? analyzeDangerStructureEvidence(level, pos, spawnerCount) : DangerStructureEvidence.NONE;
        // Threshold evidence is analyzed only when the structure scan found a structure, dungeon
        // or boss-boundary entry. A spawner entry alone keeps NONE, which reports no threshold, no
        // loose entrance and approach score 0.
        StructureThresholdEvidence structureThresholdEvidence = !dangerStructureEvidence.structureEntry && !dangerStructureEvidence.dungeonEntry && !dangerStructureEvidence.bossBoundaryEntry ? StructureThresholdEvidence.NONE : analyzeStructureThresholdEvidence(level, player, pos);
        // The boss boundary is recorded in state as soon as the scan sees it. The safe check
        // further down reads that stored window, dimension and score rather than this call's
        // evidence directly.
        if (dangerStructureEvidence.bossBoundaryEntry) {
            markBossBoundarySignal(state, level.m_46472_(), pos, dangerStructureEvidence.bossBoundaryScore, gameTime, "protected_boss_boundary_cluster");
        }
        // Declared here but assigned further down, once structure approach maturity and threshold
        // evidence are known.
        boolean structureUnlockEntrySafe = false;
        boolean structureThresholdEntrySafe = false;
        boolean structureEntrySafe = false;
        boolean caveEntrySafe = false;
        boolean survivalPressureSignal = dangerEntry || safeButDangerNear || dimensionEntry || dangerStructureEvidence.spawnerEntry || dangerStructureEvidence.dungeonEntry || structureUnlockEntrySafe || structureThresholdEntrySafe || dangerStructureEvidence.structureEntry || dangerStructureEvidence.bossBoundaryEntry || state.bossEntrySignalUntilGameTime >= gameTime || state.bossBoundarySignalUntilGameTime >= gameTime;
        // Any entry or boss signal counts as survival pressure. Later home-return and problem-area
        // checks look back on this timestamp.
        if (survivalPressureSignal) {
            state.lastSurvivalPressureGameTime = gameTime;
        }
        // Spawner entry wins over dungeon entry: dungeonEntrySafe requires spawnerEntrySafe to be
        // false, so at most one of the two holds.
        boolean spawnerEntrySafe = dangerEntry && dangerStructureEvidence.spawnerEntry && nearHostiles == 0 && !directDangerNow && !environmentalRisk && !criticalHealth;
        boolean dungeonEntrySafe = dangerEntry && !spawnerEntrySafe && dangerStructureEvidence.dungeonEntry && nearHostiles == 0 && !directDangerNow && !environmentalRisk && !criticalHealth;
        // A landing is risky only while both the teleport window and the stabilize window are
        // open, and then any unsettled sign is enough. Unconfirmed calm, a hostile in range, low
        // health or an unclaimed cave each qualify on their own.
        boolean teleportLandingRisk = teleportTransition && state.teleportLandingStabilizeUntilGameTime >= gameTime && (!calmAreaConfirmed || directDangerNow || dangerAhead || nearHostiles > 0 || hostileCount > 0 || spawnerCount > 0 || environmentalRisk || lowHealth || caveLike && !safeClaimBlockNear);
        // Needs a stored boundary in this same dimension with score at least 7 and an open window,
        // plus the usual exclusions. A boundary recorded in another dimension never qualifies
        // here.
        boolean bossBoundaryEntrySafe = state.bossBoundarySignalUntilGameTime >= gameTime && state.bossBoundaryDimension != null && state.bossBoundaryDimension.equals(level.m_46472_()) && state.bossBoundaryScore >= 7 && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || calmAreaConfirmed || safeClaimBlockNear);
        // Read as direct danger, landing risk, (six or more hostiles while not safeInside), or
        // (spawners in an unclaimed cave).
        boolean activeDanger = directDangerNow || teleportLandingRisk || hostileCount >= 6 && !safeInside || spawnerCount > 0 && caveLike && !safeClaimBlockNear;
        // Trapped means enclosed with at most one escape direction and some pressure present. Low
        // health counts as pressure only with at least one hostile around.
        boolean trappedDanger = enclosed && escapeDirections <= 1 && (nearHostiles > 0 || hostileCount >= 3 || environmentalRisk || lowHealth && hostileCount > 0 || spawnerCount > 0);
        // Home evidence is evaluated from the danger values already worked out above. Both home
        // flags below need it to be confirmed first.
        HomeEvidence homeEvidence = evaluateHomeEvidence(player, level, pos, gameTime, directDangerNow, trappedDanger, nearHostiles, hostileCount, spawnerCount, environmentalRisk);
        boolean homeSafe = homeEvidence.confirmed && homeEvidence.safeNow;
        boolean homeThreat = homeEvidence.confirmed && homeEvidence.dangerous;
        // The pre-entry candidate is stricter than dimensionEntry: it adds no hostiles at all, no
        // danger ahead and no low health. It also needs home not to be threatened.
        boolean preDimensionEntryCandidate = dimensionEntry && transitionBlockNear && !homeThreat && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !environmentalRisk && !lowHealth && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && hostileCount == 0 && escapeDirections >= 1 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || homeSafe || safeClaimBlockNear || calmAreaConfirmed);
        // Opens a 3600-unit window. A candidate at 1000 keeps the window open until 4600, but the
        // safe flag below still needs the candidate on the current call.
        if (preDimensionEntryCandidate) {
            state.preDimensionEntrySignalUntilGameTime = gameTime + 3600L;
        }
        boolean preDimensionEntrySafe = state.preDimensionEntrySignalUntilGameTime >= gameTime && preDimensionEntryCandidate;
        // Home return is signalled only on the first home-safe call or after at least 4800 units
        // away. Last home-safe at 4000 and home again at 10000 gives a gap of 6000, which opens a
        // window until 12400.
        if (homeSafe) {
            boolean returningHome = state.lastHomeSafeGameTime < 0L || gameTime - state.lastHomeSafeGameTime >= 4800L;
            if (returningHome) {
                state.homeReturnSignalUntilGameTime = gameTime + 2400L;
            }
            // Updated on every home-safe call, so consecutive home calls do not reopen the return
            // window. The window already opened stays valid until it expires.
            state.lastHomeSafeGameTime = gameTime;
        }
        boolean homeReturnSafe = state.homeReturnSignalUntilGameTime >= gameTime && homeSafe && !homeThreat;
        // Both look back 42000 units. Loot progress also needs a loot evidence score of at least
        // 14, and a negative stored time means nothing has been recorded.
        boolean recentSurvivalPressure = state.lastSurvivalPressureGameTime >= 0L && gameTime - state.lastSurvivalPressureGameTime <= 42000L;
        boolean recentLootSecuredProgress = state.lastLootSecuredActivityGameTime >= 0L && gameTime - state.lastLootSecuredActivityGameTime <= 42000L && state.lootSecuredEvidenceScore >= 14;
        // Returning home counts as a reward only after recent survival pressure, loot progress, a
        // safe-outside-danger window or a boss-resolved window. Home must be safe, not threatened,
        // and calm confirmed.
        boolean returnedHomeAfterSurvivalCandidate = homeSafe && !homeThreat && !rollbackTechnicalInstability && !teleportLandingRisk && !directDangerNow && !recentSuddenDamage && !environmentalRisk && nearHostiles == 0 && calmAreaConfirmed && (recentSurvivalPressure || recentLootSecuredProgress || state.safeOutsideDangerSignalUntilGameTime >= gameTime || state.bossResolvedSignalUntilGameTime >= gameTime);
        if (returnedHomeAfterSurvivalCandidate) {
            state.returnedHomeAfterSurvivalSignalUntilGameTime = gameTime + 4800L;
        }
        boolean homeReturnAfterSurvivalSafe = state.returnedHomeAfterSurvivalSignalUntilGameTime >= gameTime && returnedHomeAfterSurvivalCandidate;
        AdaptiveAreaProfile adaptiveAreaProfile = analyzeAdaptiveAreaProfile(level, pos);
        // The adaptive profile must score at least 18 and the player must not be at home.
        // wideStablePocket can stand in for the usual safe-class requirement.
        boolean adaptiveAreaBaseSafe = adaptiveAreaProfile.score >= 18 && !homeSafe && !homeThreat && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && escapeDirections >= 1 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || calmAreaConfirmed || adaptiveAreaProfile.wideStablePocket);
        boolean adaptiveNaturalAreaCandidate = adaptiveAreaBaseSafe && adaptiveAreaProfile.largeNaturalCave;
        // Natural cave takes precedence: a spot that is both a large natural cave and a large
        // structure area becomes a natural candidate only.
        boolean adaptiveStructureAreaCandidate = adaptiveAreaBaseSafe && !adaptiveNaturalAreaCandidate && adaptiveAreaProfile.largeStructureArea;
        if (adaptiveNaturalAreaCandidate) {
            markAdaptiveAreaSignal(state, level.m_46472_(), pos, adaptiveAreaProfile, "natural", gameTime);
        }
        if (adaptiveStructureAreaCandidate) {
            markAdaptiveAreaSignal(state, level.m_46472_(), pos, adaptiveAreaProfile, "structure", gameTime);
        }
        // Either candidate also stamps survival pressure for the area, with a source label chosen
        // by kind.
        if (adaptiveNaturalAreaCandidate || adaptiveStructureAreaCandidate) {
            markAdaptiveAreaSurvivalPressure(state, level.m_46472_(), pos, gameTime, adaptiveNaturalAreaCandidate ? "adaptive_natural_area" : "adaptive_structure_area");
        }
        // The safe flags need the stored area kind to match, the player to be in the same stored
        // area, and that area to be mature. On top of that the current candidate must hold, so a
        // kind switch between calls is never reported under the old kind.
        boolean adaptiveNaturalAreaSafe = state.adaptiveAreaSignalUntilGameTime >= gameTime && "natural".equals(state.adaptiveAreaKind) && isSameAdaptiveArea(state, level.m_46472_(), pos, gameTime) && isMatureAdaptiveArea(state, "natural", gameTime) && adaptiveNaturalAreaCandidate;
        boolean adaptiveStructureAreaSafe = state.adaptiveAreaSignalUntilGameTime >= gameTime && "structure".equals(state.adaptiveAreaKind) && isSameAdaptiveArea(state, level.m_46472_(), pos, gameTime) && isMatureAdaptiveArea(state, "structure", gameTime) && adaptiveStructureAreaCandidate;
        // An adaptive structure area that is already safe can stand in for scanned structure
        // evidence when building approach evidence.
        boolean structureApproachCandidate = !homeSafe && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !recentSuddenDamage && !environmentalRisk && nearHostiles == 0 && (dangerStructureEvidence.structureEntry || dangerStructureEvidence.dungeonEntry || dangerStructureEvidence.bossBoundaryEntry || adaptiveStructureAreaSafe);
        if (structureApproachCandidate) {
            // The recorded approach score is the threshold approach score plus the boss boundary
            // score. For example, 8 plus 0 for a plain structure threshold.
            markStructureApproachEvidence(state, level.m_46472_(), pos, structureThresholdEvidence.approachScore + dangerStructureEvidence.bossBoundaryScore, gameTime, structureThresholdEvidence.source);
        }
        // Read after the approach mark above, so this call's evidence already counts toward
        // maturity.
        boolean matureStructureApproach = isMatureStructureApproach(state, level.m_46472_(), pos, gameTime);
        // Unlock entry needs an open unlock window with fresh unlock evidence for this place, a
        // mature approach and no hostiles anywhere in range.
        structureUnlockEntrySafe = state.structureUnlockSignalUntilGameTime >= gameTime && hasFreshStructureUnlockSignal(state, level.m_46472_(), pos, gameTime) && matureStructureApproach && !homeThreat && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !environmentalRisk && !lowHealth && !criticalHealth && nearHostiles == 0 && hostileCount == 0 && escapeDirections >= 1 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || calmAreaConfirmed);
        // Threshold entry is the next tier after spawner, dungeon and unlock entries. It needs a
        // scanned threshold with approach score at least 8.
        boolean structureThresholdEntryCandidate = dangerEntry && !spawnerEntrySafe && !dungeonEntrySafe && dangerStructureEvidence.structureEntry && matureStructureApproach && structureThresholdEvidence.entryThreshold && structureThresholdEvidence.approachScore >= 8 && !structureUnlockEntrySafe && !homeThreat && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !environmentalRisk && !lowHealth && !criticalHealth && nearHostiles == 0 && hostileCount == 0 && escapeDirections >= 1 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || calmAreaConfirmed);
        if (structureThresholdEntryCandidate) {
            state.structureThresholdEntrySignalUntilGameTime = gameTime + 3600L;
        }
        structureThresholdEntrySafe = state.structureThresholdEntrySignalUntilGameTime >= gameTime && structureThresholdEntryCandidate;
        // Looser structure entry: only a loose entrance and a mature approach, without the
        // threshold score. It is excluded whenever a stronger entry tier already holds.
        structureEntrySafe = dangerEntry && !spawnerEntrySafe && !dungeonEntrySafe && !structureThresholdEntrySafe && !structureUnlockEntrySafe && dangerStructureEvidence.structureEntry && matureStructureApproach && structureThresholdEvidence.looseEntrance && nearHostiles == 0 && !directDangerNow && !dangerAhead && !environmentalRisk && !lowHealth && !criticalHealth;
        // Lowest entry tier, used when no structure or spawner tier applies. Dark here is
        // cave-like, or brightness under 10 while enclosed or without sky, so brightness 9 indoors
        // qualifies.
        caveEntrySafe = dangerEntry && !spawnerEntrySafe && !dungeonEntrySafe && !structureUnlockEntrySafe && !structureThresholdEntrySafe && !structureEntrySafe && (caveLike || enclosed && brightness < 10 || !seesSky && brightness < 10) && nearHostiles == 0 && !directDangerNow && !environmentalRisk && !criticalHealth && escapeDirections >= 1 && (safeInside || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || calmAreaConfirmed);
        // A structure unlock or threshold entry counts as survival pressure as well, refreshing
        // the timestamp written earlier.
        if (structureUnlockEntrySafe || structureThresholdEntrySafe) {
            state.lastSurvivalPressureGameTime = gameTime;
        }
        // Arrival evaluation needs an open window, a stored arrival in this dimension and the
        // player still near that arrival point.
        boolean teleportArrivalEvaluationActive = state.teleportArrivalEvaluationUntilGameTime >= gameTime && state.teleportArrivalDimension != null && state.teleportArrivalDimension.equals(level.m_46472_()) && state.teleportArrivalPos != null && isNearTeleportArrival(state, level.m_46472_(), pos, gameTime);
        // Stabilized means the stabilize window has already ended while the evaluation window is
        // still open, with no landing risk and no active teleport window.
        boolean teleportLandingStabilized = teleportArrivalEvaluationActive && state.teleportLandingStabilizeUntilGameTime < gameTime && !teleportLandingRisk && !teleportTransition;
        boolean teleportArrivalBaseSafe = teleportLandingStabilized && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !environmentalRisk && !criticalHealth && nearHostiles == 0 && hostileCount == 0 && !homeThreat && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || homeSafe || safeClaimBlockNear || calmAreaConfirmed);
        boolean homeTeleportArrivalCandidate = teleportArrivalBaseSafe && homeSafe;
        // Home arrival takes precedence. A plain safe arrival additionally rules out cave-like
        // spots and spawners and needs an escape direction.
        boolean safeTeleportArrivalCandidate = teleportArrivalBaseSafe && !homeTeleportArrivalCandidate && !caveLike && spawnerCount == 0 && escapeDirections >= 1;
        if (homeTeleportArrivalCandidate) {
            state.homeTeleportArrivalSignalUntilGameTime = gameTime + 2400L;
        }
        if (safeTeleportArrivalCandidate) {
            state.safeTeleportArrivalSignalUntilGameTime = gameTime + 2400L;
        }
        boolean homeTeleportArrivalSafe = state.homeTeleportArrivalSignalUntilGameTime >= gameTime && homeTeleportArrivalCandidate;
        // Prepared departure starts from the stored departure evidence for this place, then
        // applies the common exclusions, including low health.
        boolean preparedDepartureCandidate = isPreparedDepartureCandidate(state, level.m_46472_(), pos, gameTime) && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !environmentalRisk && !lowHealth && nearHostiles == 0 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || calmAreaConfirmed);
        if (preparedDepartureCandidate) {
            state.preparedDepartureSignalUntilGameTime = gameTime + 3600L;
        }
        boolean preparedDepartureSafe = state.preparedDepartureSignalUntilGameTime >= gameTime && preparedDepartureCandidate && !homeThreat;
        // Depends only on the commitment window and current safety. No candidate window is written
        // for it in this method.
        boolean beforeCommitmentSafe = state.commitmentActionSignalUntilGameTime >= gameTime && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || homeSafe || safeClaimBlockNear || calmAreaConfirmed);
        boolean securedPathEvidenceFresh = hasFreshSecuredPathEvidence(state, level.m_46472_(), pos, gameTime);
        // A secured path never applies at home. It needs fresh evidence near the current position
        // and a mature path record.
        boolean securedPathSafe = state.securedPathSignalUntilGameTime >= gameTime && securedPathEvidenceFresh && isMatureSecuredPath(state, gameTime) && !homeSafe && !homeThreat && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || calmAreaConfirmed);
        // Camp evidence must be fresh and in the same camp area. Presence is then recorded only
        // when away from home, so home visits do not build up camp maturity.
        boolean temporaryCampEvidenceFresh = hasFreshTemporaryCampEvidence(state, level.m_46472_(), gameTime) && isSameTemporaryCampArea(state, level.m_46472_(), pos, gameTime);
        if (temporaryCampEvidenceFresh && !homeSafe) {
            noteTemporaryCampPresence(state, gameTime);
        }
        boolean temporaryCampMature = temporaryCampEvidenceFresh && isMatureTemporaryCamp(state, gameTime);
        // Ordinary camp safety: no spawners, no near hostiles and no danger ahead.
        boolean temporaryHomeNormalSafe = !directDangerNow && !dangerAhead && nearHostiles == 0 && spawnerCount == 0 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || calmAreaConfirmed);
        // Staging mode lets a mature camp with a local anchor tolerate up to 2 hostiles and 3
        // spawners. The anchor must have score at least 18 or the camp at least 3 visits.
        boolean temporaryHomeDungeonStagingSafe = temporaryCampMature && hasTemporaryCampLocalAnchor(state) && (state.temporaryCampAnchorScore >= 18 || state.temporaryCampVisitCount >= 3) && calmAreaConfirmed && nearHostiles == 0 && hostileCount <= 2 && spawnerCount <= 3 && escapeDirections >= 1 && !environmentalRisk && !criticalHealth && (safeInside || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear);
        boolean temporaryCampSafe = state.temporaryCampSignalUntilGameTime >= gameTime && temporaryCampMature && !homeSafe && !homeThreat && !teleportTransition && !rollbackTechnicalInstability && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && (temporaryHomeNormalSafe || temporaryHomeDungeonStagingSafe);
        // Only arrivals that came through a dimension change qualify, and never a home arrival. A
        // secured path or a safe camp may supply the safe context.
        boolean dimensionArrivalSecuredCandidate = teleportArrivalBaseSafe && state.teleportArrivalFromDimensionChange && !homeTeleportArrivalCandidate && escapeDirections >= 1 && spawnerCount == 0 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || calmAreaConfirmed || securedPathSafe || temporaryCampSafe);
        if (dimensionArrivalSecuredCandidate) {
            state.dimensionArrivalSecuredSignalUntilGameTime = gameTime + 3600L;
        }
        boolean dimensionArrivalSecuredSafe = state.dimensionArrivalSecuredSignalUntilGameTime >= gameTime && dimensionArrivalSecuredCandidate;
        // A secured dimension arrival suppresses the plain safe-arrival flag, so the two arrival
        // bonuses never add up.
        boolean safeTeleportArrivalSafe = state.safeTeleportArrivalSignalUntilGameTime >= gameTime && safeTeleportArrivalCandidate && !dimensionArrivalSecuredSafe;
        boolean temporaryHomeInsideProblemSafe = temporaryCampSafe && temporaryHomeDungeonStagingSafe;
        boolean lootSecuredEvidenceFresh = hasFreshLootSecuredEvidence(state, level.m_46472_(), pos, gameTime);
        boolean lootSecuredSafe = state.lootSecuredEvaluationUntilGameTime >= gameTime && lootSecuredEvidenceFresh && isLootSecuredSettled(state, gameTime) && !homeThreat && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || calmAreaConfirmed || temporaryCampSafe);
        boolean valuableLootEvidenceFresh = hasFreshValuableLootEvidence(state, level.m_46472_(), pos, gameTime);
        // Valuable loot needs a storage score of at least 18, an evidence score of at least 30, or
        // regular loot already secured. It must also be settled and fresh near this place.
        boolean valuableLootSecuredSafe = state.valuableLootSignalUntilGameTime >= gameTime && valuableLootEvidenceFresh && isValuableLootSettled(state, gameTime) && !homeThreat && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && (state.valuableLootStorageScore >= 18 || state.valuableLootEvidenceScore >= 30 || lootSecuredSafe) && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || homeSafe || safeClaimBlockNear || calmAreaConfirmed || temporaryCampSafe);
        boolean dungeonClearEvidenceFresh = hasFreshDungeonClearEvidence(state, level.m_46472_(), pos, gameTime);
        // The cleared base needs calm confirmed and tolerates at most one hostile and one spawner.
        // The last spawner of a cleared dungeon therefore does not block it.
        boolean dungeonClearBaseSafe = state.dungeonClearSignalUntilGameTime >= gameTime && dungeonClearEvidenceFresh && isMatureDungeonClear(state, gameTime) && !homeThreat && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && hostileCount <= 1 && spawnerCount <= 1 && calmAreaConfirmed && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || temporaryCampSafe || securedPathSafe || lootSecuredSafe);
        // Structure clear is checked first and takes precedence. Dungeon clear then accepts either
        // score at 18 or their sum at 18, for example 10 dungeon plus 8 spawner.
        boolean structureClearedSafe = dungeonClearBaseSafe && state.structureClearEvidenceScore >= 18;
        boolean dungeonClearedSafe = dungeonClearBaseSafe && !structureClearedSafe && (state.dungeonClearEvidenceScore >= 18 || state.spawnerClearEvidenceScore >= 18 || state.dungeonClearEvidenceScore + state.spawnerClearEvidenceScore >= 18);
        // A problem counts as still around when any entry or adaptive area holds, or when survival
        // pressure was stamped in the last 700 units.
        boolean unresolvedProblemStillAround = safeButDangerNear || dangerEntry || caveEntrySafe || adaptiveNaturalAreaSafe || adaptiveStructureAreaSafe || spawnerEntrySafe || dungeonEntrySafe || structureUnlockEntrySafe || structureThresholdEntrySafe || structureEntrySafe || state.lastSurvivalPressureGameTime >= 0L && gameTime - state.lastSurvivalPressureGameTime <= 700L;
        // A safe pocket inside a problem is ruled out once the dungeon or structure is counted as
        // cleared, and it never applies at home.
        boolean safePocketInsideProblemCandidate = unresolvedProblemStillAround && !homeSafe && !homeThreat && !dungeonClearedSafe && !structureClearedSafe && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && escapeDirections >= 1 && (hostileCount > 0 || spawnerCount > 0 || recentDanger || caveLike || dangerStructureEvidence.spawnerEntry || dangerStructureEvidence.dungeonEntry || dangerStructureEvidence.structureEntry || adaptiveNaturalAreaSafe || adaptiveStructureAreaSafe) && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || calmAreaConfirmed);
        if (safePocketInsideProblemCandidate) {
            state.safePocketInsideProblemSignalUntilGameTime = gameTime + 3600L;
        }
        boolean safePocketInsideProblemSafe = state.safePocketInsideProblemSignalUntilGameTime >= gameTime && safePocketInsideProblemCandidate;
        boolean eventSurvivalEvidenceFresh = hasFreshEventSurvivalEvidence(state, level.m_46472_(), pos, gameTime);
        // Event survival needs calm confirmed, at most one hostile, and fresh, mature event
        // evidence for this place.
        boolean eventSurvivalBaseSafe = state.eventSurvivedSignalUntilGameTime >= gameTime && eventSurvivalEvidenceFresh && isMatureEventSurvival(state, gameTime) && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && hostileCount <= 1 && calmAreaConfirmed && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || securedPathSafe || temporaryCampSafe || safePocketInsideProblemSafe || lootSecuredSafe || homeSafe);
        // At home with a base defense score of at least 18 the event counts as a base defense.
        // Otherwise it needs an event score of at least 22 and counts as a plain survived event.
        boolean baseDefendedSafe = eventSurvivalBaseSafe && homeSafe && !homeThreat && state.baseDefenseEvidenceScore >= 18;
        boolean eventSurvivedSafe = eventSurvivalBaseSafe && !baseDefendedSafe && state.eventSurvivalEvidenceScore >= 22;
        boolean outsideLastDangerArea = isOutsideLastDangerArea(state, level.m_46472_(), pos, gameTime);
        // Escape means danger was recent but is now fully absent, with calm confirmed, no hostiles
        // and no spawners in range.
        boolean escapedDangerSafe = recentDanger && calmAreaConfirmed && !directDangerNow && !dangerAhead && !recentSuddenDamage && nearHostiles == 0 && hostileCount == 0 && spawnerCount == 0 && !environmentalRisk && !criticalHealth && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || homeSafe || safeClaimBlockNear);
        // The outside variant also needs the player to have left the stored last danger area.
        boolean safeOutsideDangerCandidate = escapedDangerSafe && outsideLastDangerArea && !homeThreat && !teleportTransition && !rollbackTechnicalInstability && escapeDirections >= 1;
        if (escapedDangerSafe) {
            state.escapeSafeSignalUntilGameTime = gameTime + 2400L;
        }
        if (safeOutsideDangerCandidate) {
            state.safeOutsideDangerSignalUntilGameTime = gameTime + 3600L;
        }
        // Once opened, the escape window alone carries the flag for 2400 units, subject only to
        // the exclusions on this line. Hostiles reappearing without direct danger do not cancel
        // it.
        boolean escapeSafe = state.escapeSafeSignalUntilGameTime >= gameTime && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !homeThreat;
        boolean safeOutsideDangerSafe = state.safeOutsideDangerSignalUntilGameTime >= gameTime && safeOutsideDangerCandidate;
        // Desperate escape is the low-health counterpart: it requires low or critical health.
        // Recent danger must lie behind the player, outside the last danger area.
        boolean desperateEscapeCandidate = recentDanger && outsideLastDangerArea && calmAreaConfirmed && (lowHealth || criticalHealth) && !homeThreat && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !activeDanger && !trappedDanger && !recentSuddenDamage && !environmentalRisk && !teleportLandingRisk && nearHostiles == 0 && hostileCount == 0 && spawnerCount == 0 && escapeDirections >= 1 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || homeSafe || safeClaimBlockNear);
        if (desperateEscapeCandidate) {
            state.desperateEscapeSignalUntilGameTime = gameTime + 3600L;
        }
        boolean desperateEscapeSafe = state.desperateEscapeSignalUntilGameTime >= gameTime && desperateEscapeCandidate;
        // Movement safety needs an open movement window, no recent danger and more than 300 units
        // since the last recorded fall risk.
        boolean movementSafe = state.movementSafeSignalUntilGameTime >= gameTime && !rollbackTechnicalInstability && !recentDanger && !recentSuddenDamage && gameTime - state.lastFallRiskGameTime > 300L && !directDangerNow && !dangerAhead && !environmentalRisk && !homeThreat;
        // Boss hunt progress needs a hunt started in this dimension, the progress distance
        // reached, a hunt score of at least 10 and at least one use recorded.
        boolean bossHuntProgressSafe = state.bossHuntSignalUntilGameTime >= gameTime && state.bossHuntStartDimension != null && state.bossHuntStartDimension.equals(level.m_46472_()) && state.bossHuntStartPos != null && isBossHuntProgressDistanceReached(state, level.m_46472_(), pos, gameTime) && state.bossHuntScore >= 10 && state.bossHuntUseCount >= 1 && !homeSafe && !homeThreat && !teleportTransition && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && escapeDirections >= 1 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || safeClaimBlockNear || calmAreaConfirmed || safePocketInsideProblemSafe || securedPathSafe);
        boolean bossEntrySafe = state.bossEntrySignalUntilGameTime >= gameTime && !rollbackTechnicalInstability && !directDangerNow && !recentSuddenDamage && !environmentalRisk && !criticalHealth && nearHostiles == 0 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || homeSafe || safeClaimBlockNear || calmAreaConfirmed);
        boolean bossResolvedSafe = state.bossResolvedSignalUntilGameTime >= gameTime && !rollbackTechnicalInstability && !directDangerNow && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || homeSafe || safeClaimBlockNear || calmAreaConfirmed);
        // Outside the resolved area counts only in the dimension where the boss was resolved; in
        // any other dimension this stays false.
        boolean outsideBossResolvedArea = state.bossResolvedDimension != null && state.bossResolvedDimension.equals(level.m_46472_()) && state.bossResolvedPos != null && isOutsideBossResolvedArea(state, level.m_46472_(), pos, gameTime);
        // Leaving the resolved area while the resolved window is open opens a 4800-unit exit
        // window.
        boolean bossExitCandidate = state.bossResolvedSignalUntilGameTime >= gameTime && outsideBossResolvedArea && !rollbackTechnicalInstability && !directDangerNow && !dangerAhead && !recentSuddenDamage && !environmentalRisk && !criticalHealth && !teleportLandingRisk && nearHostiles == 0 && hostileCount == 0 && escapeDirections >= 1 && (safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || homeSafe || safeClaimBlockNear || calmAreaConfirmed);
        if (bossExitCandidate) {
            state.bossExitSignalUntilGameTime = gameTime + 4800L;
        }
        boolean bossExitSafe = state.bossExitSignalUntilGameTime >= gameTime && bossExitCandidate;
        // A threatened home always counts as active danger, regardless of the base rule above.
        if (homeThreat) {
            activeDanger = true;
        }
        // A destroyed home while enclosed and not open-safe is treated as trapped.
        if (homeEvidence.confirmed && homeEvidence.destroyed && enclosed && !safeOpen) {
            trappedDanger = true;
        }
        // Runs after the home override. temporaryCampSafe already requires no home threat, so the
        // two overrides never conflict.
        if (temporaryCampSafe && !environmentalRisk && nearHostiles == 0 && !recentSuddenDamage && !teleportLandingRisk) {
            activeDanger = false;
        }
        // Read as (recent sudden damage with any aggravating sign) or (critical health with recent
        // danger).
        boolean suddenDeathRisk = recentSuddenDamage && (lowHealth || nearHostiles > 0 || environmentalRisk || trappedDanger || !calmAreaConfirmed) || criticalHealth && recentDanger;
        // Technical instability covers rollback instability, landing risk and every environmental
        // risk. Any of them disqualifies the playable-danger checkpoints.
        boolean technicallyUnstableDanger = rollbackTechnicalInstability || teleportLandingRisk || burningOrLava || voidRisk || drowningRisk || fallRisk || dangerousFeet;
        // Danger stays playable only with at most 8 hostiles and at most 2 near ones. The player
        // also needs an escape route plus a foothold such as a claim block, enclosure, two escape
        // directions or confirmed calm.
        boolean playableDangerCandidate = !technicallyUnstableDanger && !trappedDanger && !homeThreat && escapeDirections >= 1 && (activeDanger || dangerEntry || safeButDangerNear || dangerAhead || recentDanger || hostileCount > 0 || nearHostiles > 0 || spawnerCount > 0 || bossBoundaryEntrySafe || bossEntrySafe || spawnerEntrySafe || dungeonEntrySafe || structureUnlockEntrySafe || structureThresholdEntrySafe || structureEntrySafe || caveEntrySafe) && (safeClaimBlockNear || enclosed || escapeDirections >= 2 || calmAreaConfirmed || safePocketInsideProblemSafe || securedPathSafe) && hostileCount <= 8 && nearHostiles <= 2;
        // Playable danger splits into exactly one of wounded or standoff. Wounded needs low health
        // above zero, and near hostiles are tolerated only with a way out or cover.
        boolean woundedDangerCandidate = playableDangerCandidate && (lowHealth || criticalHealth) && player.m_21223_() > 0.0f && (nearHostiles == 0 || escapeDirections >= 2 || safeClaimBlockNear || enclosed);
        boolean dangerousStandoffCandidate = playableDangerCandidate && !woundedDangerCandidate;
        if (woundedDangerCandidate) {
            state.woundedDangerSignalUntilGameTime = gameTime + 3600L;
        }
        if (dangerousStandoffCandidate) {
            state.dangerousStandoffSignalUntilGameTime = gameTime + 3600L;
        }
        boolean woundedDangerSafe = state.woundedDangerSignalUntilGameTime >= gameTime && woundedDangerCandidate;
        boolean dangerousStandoffSafe = state.dangerousStandoffSignalUntilGameTime >= gameTime && dangerousStandoffCandidate;
        boolean playableDangerCheckpoint = woundedDangerSafe || dangerousStandoffSafe;
        // Base safety includes entry and danger-checkpoint states, so standing in playable danger
        // can still count as safe enough.
        boolean baseSafeEnough = safeInside || safeOpen || pacifiedDarkSafe || recoverySafe || homeSafe || safeButDangerNear || dangerEntry || dangerousStandoffSafe || woundedDangerSafe || dimensionEntry;
        // Pause and logout reuse the base safety set and add only instability, sudden damage and
        // home threat as exclusions.
        boolean pauseSafe = state.pauseSignalUntilGameTime >= gameTime && baseSafeEnough && !rollbackTechnicalInstability && !recentSuddenDamage && !homeThreat;
        boolean logoutSafe = state.logoutSignalUntilGameTime >= gameTime && baseSafeEnough && !rollbackTechnicalInstability && !recentSuddenDamage && !homeThreat;
        // A single true category makes the moment safe enough, independently of the numeric score.
        boolean safeEnough = baseSafeEnough || homeTeleportArrivalSafe || dimensionArrivalSecuredSafe || safeTeleportArrivalSafe || preDimensionEntrySafe || homeReturnAfterSurvivalSafe || homeReturnSafe || preparedDepartureSafe || beforeCommitmentSafe || adaptiveNaturalAreaSafe || adaptiveStructureAreaSafe || structureUnlockEntrySafe || structureThresholdEntrySafe || dangerousStandoffSafe || woundedDangerSafe || safePocketInsideProblemSafe || securedPathSafe || temporaryCampSafe || baseDefendedSafe || eventSurvivedSafe || dungeonClearedSafe || structureClearedSafe || valuableLootSecuredSafe || lootSecuredSafe || desperateEscapeSafe || safeOutsideDangerSafe || bossHuntProgressSafe || bossBoundaryEntrySafe || pauseSafe || logoutSafe || movementSafe || escapeSafe || bossEntrySafe || bossResolvedSafe || bossExitSafe;
        // The score starts at 45, adds category bonuses and subtracts penalties. Open plus inside
        // safety alone gives 45 + 18 + 30 = 93.
        int score = 45;
        if (safeOpen) {
            score += 18;
        }
        if (safeInside) {
            score += 30;
        }
        if (recoverySafe) {
            score += 14;
        }
        if (pacifiedDarkSafe) {
            score += 20;
        }
        if (safeClaimBlockNear) {
            score += 10;
        }
        if (homeSafe) {
            // The home bonus is a quarter of the home score clamped to 8..22: score 60 adds 15,
            // score 100 adds 22, and score 20 adds 8.
            score += Math.min(22, Math.max(8, homeEvidence.score / 4));
        }
        if (homeTeleportArrivalSafe) {
            score += 30;
        }
        if (dimensionArrivalSecuredSafe) {
            score += 26;
        }
        if (safeTeleportArrivalSafe) {
            score += 18;
        }
        if (preDimensionEntrySafe) {
            score += 28;
        }
        if (homeReturnSafe) {
            score += 18;
        }
        if (homeReturnAfterSurvivalSafe) {
            score += recentLootSecuredProgress ? 30 : 26;
        }
        if (preparedDepartureSafe) {
            score += 22;
        }
        if (beforeCommitmentSafe) {
            score += 24;
        }
        if (safePocketInsideProblemSafe) {
            score += 16;
        }
        if (securedPathSafe) {
            // Tiered bonuses like this one grant the larger amount once the stored evidence score
            // reaches its threshold, for example 18 instead of 12 at a secured-path score of 24.
            score += state.securedPathEvidenceScore >= 24 ? 18 : 12;
        }
        if (temporaryCampSafe) {
            score += temporaryHomeDungeonStagingSafe ? 28 : 22;
        }
        if (baseDefendedSafe) {
            score += state.baseDefenseEvidenceScore >= 36 ? 34 : 28;
        }
        if (eventSurvivedSafe) {
            score += state.eventSurvivalEvidenceScore >= 36 ? 30 : 22;
        }
        if (dungeonClearedSafe) {
            score += state.spawnerClearEvidenceScore >= 18 ? 30 : 24;
        }
        if (structureClearedSafe) {
            score += state.structureClearEvidenceScore >= 30 ? 30 : 24;
        }
        if (valuableLootSecuredSafe) {
            score += state.valuableLootEvidenceScore >= 30 ? 32 : 24;
        }
        if (lootSecuredSafe) {
            score += 18;
        }
        if (safeOutsideDangerSafe) {
            score += 24;
        }
        if (desperateEscapeSafe) {
            score += criticalHealth ? 30 : 24;
        }
        if (pauseSafe) {
            score += 10;
        }
        if (logoutSafe) {
            score += 12;
        }
        if (movementSafe) {
            score += 10;
        }
        if (escapeSafe) {
            score += 18;
        }
        if (bossHuntProgressSafe) {
            score += state.bossHuntUseCount >= 2 ? 26 : 20;
        }
        if (bossEntrySafe) {
            score += 24;
        }
        if (bossResolvedSafe) {
            score += 28;
        }
        if (bossExitSafe) {
            score += 34;
        }
        if (rollbackTechnicalInstability) {
            // The penalty is half the instability score clamped to 14..38: score 35 takes 17 and
            // score 100 takes 38.
            score -= Math.min(38, Math.max(14, state.rollbackTechnicalInstabilityScore / 2));
        }
        if (homeEvidence.confirmed && homeEvidence.destroyed) {
            score -= 20;
        }
        if (homeThreat) {
            score -= 35;
        }
        if (safeButDangerNear) {
            score += 20;
        }
        if (dangerousStandoffSafe) {
            score += activeDanger ? 22 : 18;
        }
        if (woundedDangerSafe) {
            score += criticalHealth ? 30 : 24;
        }
        if (bossBoundaryEntrySafe) {
            score += state.bossBoundaryScore >= 12 ? 30 : 24;
        }
        // Only the strongest entry tier adds a bonus, in the same precedence order used when the
        // entry flags were derived.
        if (spawnerEntrySafe) {
            score += 24;
        } else if (dungeonEntrySafe) {
            score += 22;
        } else if (structureUnlockEntrySafe) {
            score += state.structureUnlockScore >= 14 ? 30 : 24;
        } else if (structureThresholdEntrySafe) {
            score += state.structureApproachScore >= 24 ? 28 : 22;
        } else if (structureEntrySafe) {
            score += 16;
        } else if (caveEntrySafe) {
            score += 16;
        }
        if (adaptiveNaturalAreaSafe) {
            score += state.adaptiveAreaScore >= 30 ? 20 : 14;
        }
        if (adaptiveStructureAreaSafe) {
            score += state.adaptiveAreaScore >= 30 ? 22 : 16;
        }
        if (dangerEntry) {
            score += 16;
        }
        // When pre-entry safety already paid its 28, the plain dimension entry bonus is not added
        // on top.
        if (dimensionEntry && !preDimensionEntrySafe) {
            score += 18;
        }
        if (teleportTransition && safeEnough) {
            score += 10;
        }
        // Low health is penalized unless a recovery, desperate escape or wounded checkpoint
        // already accounts for it.
        if (lowHealth && !recoverySafe && !desperateEscapeSafe && !woundedDangerSafe) {
            score -= 10;
        }
        if (recentDanger && !safeButDangerNear && !safePocketInsideProblemSafe && !desperateEscapeSafe) {
            score -= 8;
        }
        if (caveLike && !pacifiedDarkSafe && !safeClaimBlockNear) {
            score -= 10;
        }
        // Active danger costs 30, or only 8 when a playable danger checkpoint holds.
        if (activeDanger && !playableDangerCheckpoint) {
            score -= 30;
        }
        if (activeDanger && playableDangerCheckpoint) {
            score -= 8;
        }
        // Trapped and sudden-death penalties can stack: 45 - 45 - 50 = -50 before clamping.
        if (trappedDanger) {
            score -= 45;
        }
        if (suddenDeathRisk) {
            score -= 50;
        }
        CheckpointContext context = new CheckpointContext();
        context.seenPlayer = true;
        // The clamp keeps the score within 0..100, so the -50 above becomes 0 and a sum like 140
        // becomes 100.
        context.score = clamp(score, 0, 100);
        context.safeEnough = safeEnough;
        // Set from this player's result alone.
        context.allPlayersSafeEnough = safeEnough;
        context.safeButDangerNear = safeButDangerNear;
        context.dangerousStandoffSafe = dangerousStandoffSafe;
        context.woundedDangerSafe = woundedDangerSafe;
        context.playableDangerCheckpoint = playableDangerCheckpoint;
        context.safePocketInsideProblemSafe = safePocketInsideProblemSafe;
        context.dangerEntry = dangerEntry;
        context.spawnerEntrySafe = spawnerEntrySafe;
        context.dungeonEntrySafe = dungeonEntrySafe;
        context.structureUnlockEntrySafe = structureUnlockEntrySafe;
        context.structureThresholdEntrySafe = structureThresholdEntrySafe;
        context.structureEntrySafe = structureEntrySafe;
        context.caveEntrySafe = caveEntrySafe;
        context.adaptiveNaturalAreaSafe = adaptiveNaturalAreaSafe;
        context.adaptiveStructureAreaSafe = adaptiveStructureAreaSafe;
        context.bossHuntProgressSafe = bossHuntProgressSafe;
        context.bossBoundaryEntrySafe = bossBoundaryEntrySafe;
        context.dimensionEntry = dimensionEntry;
        context.preDimensionEntrySafe = preDimensionEntrySafe;
        context.teleportTransition = teleportTransition;
        context.homeTeleportArrivalSafe = homeTeleportArrivalSafe;
        context.dimensionArrivalSecuredSafe = dimensionArrivalSecuredSafe;
        context.safeTeleportArrivalSafe = safeTeleportArrivalSafe;
        context.teleportLandingRisk = teleportLandingRisk;
        context.activeDanger = activeDanger;
        context.trappedDanger = trappedDanger;
        context.suddenDeathRisk = suddenDeathRisk;
        context.homeSafe = homeSafe;
        context.homeThreat = homeThreat;
        context.homeReturnSafe = homeReturnSafe;
        context.homeReturnAfterSurvivalSafe = homeReturnAfterSurvivalSafe;
        context.preparedDepartureSafe = preparedDepartureSafe;
        context.beforeCommitmentSafe = beforeCommitmentSafe;
        context.securedPathSafe = securedPathSafe;
        context.temporaryCampSafe = temporaryCampSafe;
        context.temporaryHomeInsideProblemSafe = temporaryHomeInsideProblemSafe;
        context.eventSurvivedSafe = eventSurvivedSafe;
        context.baseDefendedSafe = baseDefendedSafe;
        context.dungeonClearedSafe = dungeonClearedSafe;
        context.structureClearedSafe = structureClearedSafe;
        context.valuableLootSecuredSafe = valuableLootSecuredSafe;
        context.lootSecuredSafe = lootSecuredSafe;
        context.safeOutsideDangerSafe = safeOutsideDangerSafe;
        context.desperateEscapeSafe = desperateEscapeSafe;
        context.pauseSafe = pauseSafe;
        context.logoutSafe = logoutSafe;
        context.movementSafe = movementSafe;
        context.escapeSafe = escapeSafe;
        context.bossEntrySafe = bossEntrySafe;
        context.bossResolvedSafe = bossResolvedSafe;
        context.bossExitSafe = bossExitSafe;
        context.rollbackTechnicalInstability = rollbackTechnicalInstability;
        // alwaysSafe is the strictest summary: a base safety class with no entry, boundary or
        // dimension state, no hostiles, no spawners, no recent danger and no home threat.
        context.alwaysSafe = (safeOpen || pacifiedDarkSafe || recoverySafe || homeSafe) && !rollbackTechnicalInstability && !safeButDangerNear && !dangerEntry && !bossBoundaryEntrySafe && !dimensionEntry && hostileCount == 0 && spawnerCount == 0 && !recentDanger && !homeThreat;
        context.safeCandidate = safeEnough;
        // safeCandidate mirrors safeEnough and safeStable mirrors alwaysSafe.
        context.safeStable = context.alwaysSafe;
        // Called last because the reason is derived from the fully filled context.
        context.reason = reasonFor(context);
        return context;
    }

    /**
     * Immutable result of home evaluation. The score is clamped to 0..100 in the constructor, so
     * the home bonus formula above never sees values outside that range.
     */
    private static final class HomeEvidence {
        /**
         * Shared all-false instance with score 0.
         */
        private static final HomeEvidence NONE = new HomeEvidence(false, false, false, false, 0);
        private final boolean confirmed;
        private final boolean safeNow;
        private final boolean destroyed;
        private final boolean dangerous;
        private final int score;

        private HomeEvidence(boolean confirmed, boolean safeNow, boolean destroyed, boolean dangerous, int score) {
            this.confirmed = confirmed;
            this.safeNow = safeNow;
            this.destroyed = destroyed;
            this.dangerous = dangerous;
            this.score = Math.max(0, Math.min(100, score));
        }
    }

    /**
     * Immutable profile of the surrounding area. Its score is stored unclamped and compared
     * against 18 and 30 in analyzePlayer.
     */
    private static final class AdaptiveAreaProfile {
        private static final AdaptiveAreaProfile NONE = new AdaptiveAreaProfile(false, false, false, 0);
        private final boolean largeNaturalCave;
        private final boolean largeStructureArea;
        private final boolean wideStablePocket;
        private final int score;

        private AdaptiveAreaProfile(boolean largeNaturalCave, boolean largeStructureArea, boolean wideStablePocket, int score) {
            this.largeNaturalCave = largeNaturalCave;
            this.largeStructureArea = largeStructureArea;
            this.wideStablePocket = wideStablePocket;
            this.score = score;
        }
    }

    /**
     * Immutable threshold result. A null or empty source is replaced with "structure_threshold",
     * so the source label passed on to the approach record always has text.
     */
    private static final class StructureThresholdEvidence {
        /**
         * Shared default used when no structure evidence exists; it reports no threshold and
         * approach score 0.
         */
        private static final StructureThresholdEvidence NONE = new StructureThresholdEvidence(false, false, 0, "none");
        private final boolean entryThreshold;
        private final boolean looseEntrance;
        private final int approachScore;
        private final String source;

        private StructureThresholdEvidence(boolean entryThreshold, boolean looseEntrance, int approachScore, String source) {
            this.entryThreshold = entryThreshold;
            this.looseEntrance = looseEntrance;
            this.approachScore = approachScore;
            this.source = source == null || source.isEmpty() ? "structure_threshold" : source;
        }
    }

    /**
     * Immutable scan result of nearby danger structures. Its flags drive entry classification, and
     * its boss boundary score also feeds the structure approach evidence.
     */
    private static final class DangerStructureEvidence {
        /**
         * Shared all-false instance used when the structure scan is skipped.
         */
        private static final DangerStructureEvidence NONE = new DangerStructureEvidence(false, false, false, false, 0);
        private final boolean spawnerEntry;
        private final boolean dungeonEntry;
        private final boolean structureEntry;
        private final boolean bossBoundaryEntry;
        private final int bossBoundaryScore;

        private DangerStructureEvidence(boolean spawnerEntry, boolean dungeonEntry, boolean structureEntry, boolean bossBoundaryEntry, int bossBoundaryScore) {
            this.spawnerEntry = spawnerEntry;
            this.dungeonEntry = dungeonEntry;
            this.structureEntry = structureEntry;
            this.bossBoundaryEntry = bossBoundaryEntry;
            this.bossBoundaryScore = bossBoundaryScore;
        }
    }

    /**
     * Pair of hostile counts. Both are floored at 0, so later comparisons such as hostileCount ==
     * 0 behave as expected even if a negative count is passed in.
     */
    private static final class HostileScan {
        private final int total;
        private final int near;

        private HostileScan(int total, int near) {
            this.total = Math.max(0, total);
            this.near = Math.max(0, near);
        }
    }
}

/*
 * Keeps per-player checkpoint bookkeeping in maps keyed by UUID, and provides the helpers that
 * reset short-lived signals, translate a CheckpointContext into a LoopCaseTracker observation, and
 * decide whether a position falls inside the time and distance windows of remembered places. These
 * places are a home-preparation spot, a temporary camp, an adaptive area, a boss-resolved area and
 * a structure approach. Most windows are stored as an "until" game time, with -1L meaning no
 * active signal, so gameTime comparisons alone decide whether they still apply. The
 * LoopCaseTracker is loaded from world data at most once, until clear() resets that flag, and is
 * written back only when it reports itself dirty.
 */
package com.ixlenor.reloop.timeline;
import com.ixlenor.reloop.data.ReLoopWorldData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class CheckpointDirector {
    /**
     * Each accepted piece of structure approach evidence pushes the approach expiry this many
     * ticks past the current game time, even when the evidence arrives too soon to count as a
     * sample.
     */
    private static final long STRUCTURE_APPROACH_SIGNAL_TICKS = 6_000L;
    /**
     * Evidence arriving less than 160 ticks after the last counted sample still moves the position
     * and expiry, but adds nothing to the score or the sample count.
     */
    private static final long STRUCTURE_APPROACH_SAMPLE_INTERVAL_TICKS = 160L;
    /**
     * The smallest span from the first counted sample to the current time before an approach can
     * count as mature.
     */
    private static final long STRUCTURE_APPROACH_START_EVIDENCE_WINDOW_TICKS = 700L;
    /**
     * Squared 64-block radius, compared against squared distances so no square root is needed.
     */
    private static final double STRUCTURE_APPROACH_MAX_DISTANCE_SQ = 64.0D * 64.0D;
    /**
     * The score an approach must reach to be mature; markStructureApproachEvidence caps the score
     * at 96.
     */
    private static final int STRUCTURE_APPROACH_MIN_FINAL_SCORE = 16;

    /**
     * Upper bound on the counted approach samples, so the counter cannot grow without limit during
     * long stays.
     */
    private static final int STRUCTURE_APPROACH_MAX_SAMPLES = 32;
    /**
     * Per-player signal state; the other per-player maps below use the same UUID keys and are
     * emptied together in clear().
     */
    private final Map<UUID, PlayerCheckpointState> playerStates = new HashMap<>();
    private final Map<UUID, Long> nextRenewGameTimeByPlayer = new HashMap<>();
    private final Map<UUID, Long> lastUrgentCheckGameTimeByPlayer = new HashMap<>();
    private final Map<UUID, Long> lastHighValueRenewGameTimeByPlayer = new HashMap<>();
    private final Map<UUID, Long> lastHomeReturnRenewGameTimeByPlayer = new HashMap<>();
    private final Map<UUID, Integer> lastAcceptedScoreByPlayer = new HashMap<>();
    private final Map<UUID, Integer> lastAcceptedTierByPlayer = new HashMap<>();
    private final Map<UUID, CheckpointKind> lastAcceptedKindByPlayer = new HashMap<>();
    private final Map<UUID, PendingCheckpointCandidate> pendingCheckpointCandidatesByPlayer = new HashMap<>();
    /**
     * Its contents come from world data through loadLoopCaseTrackerIfNeeded and go back through
     * saveLoopCaseTrackerIfDirty.
     */
    private final LoopCaseTracker loopCaseTracker = new LoopCaseTracker();
    /**
     * Stays false until a load succeeds with non-null world data, so a call made without world
     * data does not block a later load.
     */
    private boolean loopCaseTrackerLoadedFromWorldData;

    /**
     * Expires every short-lived signal window and forgets arrival, boss and structure-intent
     * positions, leaving long-lived data such as home preparation and camp evidence in place. Does
     * nothing for a null player or a player with no recorded state.
     */
    private void clearTransientPlayerSignals(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerCheckpointState state = this.playerStates.get(player.m_20148_());
        if (state == null) {
            return;
        }
        state.teleportSignalGameTime = -1L;
        state.teleportSignalUntilGameTime = -1L;
        state.teleportLandingStabilizeUntilGameTime = -1L;
        state.teleportArrivalEvaluationUntilGameTime = -1L;
        state.homeTeleportArrivalSignalUntilGameTime = -1L;
        state.safeTeleportArrivalSignalUntilGameTime = -1L;
        state.dimensionArrivalSecuredSignalUntilGameTime = -1L;
        state.teleportArrivalDimension = null;
        state.teleportArrivalPos = null;
        state.teleportArrivalFromDimensionChange = false;
        state.teleportSource = "";
        // Unlike the windows around it, this field uses Long.MIN_VALUE rather than -1L as its
        // empty marker.
        state.lastSuddenDamageGameTime = Long.MIN_VALUE;
        state.pauseSignalUntilGameTime = -1L;
        state.logoutSignalUntilGameTime = -1L;
        state.homeReturnSignalUntilGameTime = -1L;
        state.returnedHomeAfterSurvivalSignalUntilGameTime = -1L;
        state.preparedDepartureSignalUntilGameTime = -1L;
        state.preDimensionEntrySignalUntilGameTime = -1L;
        // The structure, adaptive-area, dungeon and event groups are reset by their own helpers,
        // so each group's field list lives in one place.
        clearStructureEntryIntentState(state);
        state.commitmentActionSignalUntilGameTime = -1L;
        clearAdaptiveAreaState(state);
        clearDungeonClearState(state);
        clearEventSurvivalState(state);
        state.valuableLootSignalUntilGameTime = -1L;
        state.dangerousStandoffSignalUntilGameTime = -1L;
        state.woundedDangerSignalUntilGameTime = -1L;
        state.safePocketInsideProblemSignalUntilGameTime = -1L;
        state.securedPathSignalUntilGameTime = -1L;
        state.lootSecuredEvaluationUntilGameTime = -1L;
        state.movementSafeSignalUntilGameTime = -1L;
        state.escapeSafeSignalUntilGameTime = -1L;
        state.desperateEscapeSignalUntilGameTime = -1L;
        state.safeOutsideDangerSignalUntilGameTime = -1L;
        state.bossBoundarySignalUntilGameTime = -1L;
        state.bossEntrySignalUntilGameTime = -1L;
        state.bossResolvedSignalUntilGameTime = -1L;
        state.bossExitSignalUntilGameTime = -1L;
        state.bossResolvedDimension = null;
        state.bossResolvedPos = null;
    }

    /**
     * Drops all per-player data and the tracker contents, and resets the load flag so the next
     * loadLoopCaseTrackerIfNeeded call reads world data again.
     */
    public void clear() {
        this.playerStates.clear();
        this.nextRenewGameTimeByPlayer.clear();
        this.lastUrgentCheckGameTimeByPlayer.clear();
        this.lastHighValueRenewGameTimeByPlayer.clear();
        this.lastHomeReturnRenewGameTimeByPlayer.clear();
        this.lastAcceptedScoreByPlayer.clear();
        this.lastAcceptedTierByPlayer.clear();
        this.lastAcceptedKindByPlayer.clear();
        this.pendingCheckpointCandidatesByPlayer.clear();
        this.loopCaseTracker.clear();
        this.loopCaseTrackerLoadedFromWorldData = false;
    }

    /**
     * Loads only once per lifetime of the flag. A null worldData returns without setting the flag,
     * so a later call that has data will still load.
     */
    private void loadLoopCaseTrackerIfNeeded(ReLoopWorldData worldData) {
        if (worldData == null || this.loopCaseTrackerLoadedFromWorldData) {
            return;
        }
        this.loopCaseTracker.load(worldData.getLoopCaseTrackerData());
        this.loopCaseTrackerLoadedFromWorldData = true;
    }

    /**
     * Writes only when the tracker reports changes, then calls markSaved so the same state is not
     * written again until it changes.
     */
    private void saveLoopCaseTrackerIfDirty(ReLoopWorldData worldData) {
        if (worldData == null || !this.loopCaseTracker.isDirty()) {
            return;
        }
        worldData.setLoopCaseTrackerData(this.loopCaseTracker.save());
        this.loopCaseTracker.markSaved();
    }

    /**
     * Copies the context's score, reason and safety flags into an observation. A null context
     * yields an observation that carries only the time, checkpoint age and force flag.
     */
    private LoopCaseTracker.Observation buildLoopCaseObservation(CheckpointContext context, long gameTime, long checkpointAge, boolean force) {
        if (context == null) {
            return LoopCaseTracker.Observation.builder(gameTime)
                    .checkpointAgeTicks(checkpointAge)
                    .force(force)
                    .build();
        }
        // Any resolved, escaped, defended or home-return signal counts as safe outside the
        // problem. So does being home while safeEnough, or having danger near that is neither
        // active nor trapping. For example, safeButDangerNear with activeDanger set does not
        // qualify through the last clause.
        boolean safeOutsideProblem = context.safeOutsideDangerSafe
                || context.desperateEscapeSafe
                || context.dimensionArrivalSecuredSafe
                || context.bossExitSafe
                || context.baseDefendedSafe
                || context.eventSurvivedSafe
                || context.dungeonClearedSafe
                || context.structureClearedSafe
                || context.escapeSafe
                || context.homeReturnAfterSurvivalSafe
                || context.homeReturnSafe
                || (context.homeSafe && context.safeEnough)
                || (context.safeButDangerNear && !context.activeDanger && !context.trappedDanger);
        return LoopCaseTracker.Observation.builder(gameTime)
                .checkpointAgeTicks(checkpointAge)
                .force(force)
                .score(context.score)
                .reason(context.reason)
                .safeEnough(context.safeEnough)
                .activeDanger(context.activeDanger)
                .trappedDanger(context.trappedDanger)
                .suddenDeathRisk(context.suddenDeathRisk)
                .teleportLandingRisk(context.teleportLandingRisk)
                .teleportTransition(context.teleportTransition)
                .homeTeleportArrivalSafe(context.homeTeleportArrivalSafe)
                .dimensionArrivalSecuredSafe(context.dimensionArrivalSecuredSafe)
                .safeTeleportArrivalSafe(context.safeTeleportArrivalSafe)
                .preDimensionEntrySafe(context.preDimensionEntrySafe)
                .dimensionEntry(context.dimensionEntry)
                .dangerEntry(context.dangerEntry)
                .spawnerEntrySafe(context.spawnerEntrySafe)
                .dungeonEntrySafe(context.dungeonEntrySafe)
                .structureUnlockEntrySafe(context.structureUnlockEntrySafe)
                .structureThresholdEntrySafe(context.structureThresholdEntrySafe)
                .structureEntrySafe(context.structureEntrySafe)
                .caveEntrySafe(context.caveEntrySafe)
                .adaptiveNaturalAreaSafe(context.adaptiveNaturalAreaSafe)
                .adaptiveStructureAreaSafe(context.adaptiveStructureAreaSafe)
                .safeButDangerNear(context.safeButDangerNear)
                .dangerousStandoffSafe(context.dangerousStandoffSafe)
                .woundedDangerSafe(context.woundedDangerSafe)
                .safePocketInsideProblemSafe(context.safePocketInsideProblemSafe)
                .homeSafe(context.homeSafe)
                .homeReturnSafe(context.homeReturnSafe)
                .homeReturnAfterSurvivalSafe(context.homeReturnAfterSurvivalSafe)
                .preparedDepartureSafe(context.preparedDepartureSafe)
                .beforeCommitmentSafe(context.beforeCommitmentSafe)
                .securedPathSafe(context.securedPathSafe)
                .temporaryCampSafe(context.temporaryCampSafe)
                .temporaryHomeInsideProblemSafe(context.temporaryHomeInsideProblemSafe)
                .eventSurvivedSafe(context.eventSurvivedSafe)
                .baseDefendedSafe(context.baseDefendedSafe)
                .dungeonClearedSafe(context.dungeonClearedSafe)
                .structureClearedSafe(context.structureClearedSafe)
                .valuableLootSecuredSafe(context.valuableLootSecuredSafe)
                .lootSecuredSafe(context.lootSecuredSafe)
                .safeOutsideDangerSafe(context.safeOutsideDangerSafe)
                .desperateEscapeSafe(context.desperateEscapeSafe)
                .escapeSafe(context.escapeSafe)
                .bossHuntProgressSafe(context.bossHuntProgressSafe)
                .bossBoundaryEntrySafe(context.bossBoundaryEntrySafe)
                .bossEntrySafe(context.bossEntrySafe)
                .bossResolvedSafe(context.bossResolvedSafe)
                .bossExitSafe(context.bossExitSafe)
                .alwaysSafe(context.alwaysSafe)
                .safeOutsideProblem(safeOutsideProblem)
                .build();
    }

    /**
     * Case-insensitive substring match on "dimension"; a null source is false.
     */
    private boolean dimensionChangedSource(String source) {
        return source != null && source.toLowerCase(Locale.ROOT).contains("dimension");
    }

    /**
     * True when the player is in the same dimension as the last home preparation, that preparation
     * is at most 14_400 ticks old, the height differs by at most 30, and the horizontal distance
     * is at least 42. For example, an offset of 30 and 30 gives 1800 against the 1764 threshold,
     * so it qualifies.
     */
    private boolean isPreparedDepartureCandidate(PlayerCheckpointState state, ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
        if (state == null || dimension == null || pos == null || state.lastHomePreparationPos == null || state.lastHomePreparationDimension == null) {
            return false;
        }
        if (!state.lastHomePreparationDimension.equals(dimension)) {
            return false;
        }
        // A negative preparation time means none was recorded, so it fails before the age
        // subtraction.
        if (state.lastHomePreparationGameTime < 0L || gameTime - state.lastHomePreparationGameTime > 14_400L) {
            return false;
        }
        int dy = Math.abs(pos.m_123342_() - state.lastHomePreparationPos.m_123342_());
        if (dy > 30) {
            return false;
        }
        double dx = pos.m_123341_() - state.lastHomePreparationPos.m_123341_();
        double dz = pos.m_123343_() - state.lastHomePreparationPos.m_123343_();
        return dx * dx + dz * dz >= 42.0D * 42.0D;
    }

    /**
     * Full 3D distance up to 24 from the stored camp, with camp evidence no older than 24_000
     * ticks. Any missing camp field means not the same camp.
     */
    private boolean isSameTemporaryCampArea(PlayerCheckpointState state, ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
        if (state == null || dimension == null || pos == null || state.temporaryCampDimension == null || state.temporaryCampPos == null) {
            return false;
        }
        if (!state.temporaryCampDimension.equals(dimension)) {
            return false;
        }
        if (state.lastTemporaryCampEvidenceGameTime < 0L || gameTime - state.lastTemporaryCampEvidenceGameTime > 24_000L) {
            return false;
        }
        double dx = pos.m_123341_() - state.temporaryCampPos.m_123341_();
        double dy = pos.m_123342_() - state.temporaryCampPos.m_123342_();
        double dz = pos.m_123343_() - state.temporaryCampPos.m_123343_();
        return dx * dx + dy * dy + dz * dz <= 24.0D * 24.0D;
    }

    /**
     * Checks only the dimension, evidence age and a score of at least 26; unlike
     * isSameTemporaryCampArea, it does not look at the player's position.
     */
    private boolean hasFreshTemporaryCampEvidence(PlayerCheckpointState state, ResourceKey<Level> dimension, long gameTime) {
        return state != null
                && state.temporaryCampDimension != null
                && state.temporaryCampDimension.equals(dimension)
                && state.lastTemporaryCampEvidenceGameTime >= 0L
                && gameTime - state.lastTemporaryCampEvidenceGameTime <= 24_000L
                && state.temporaryCampEvidenceScore >= 26;
    }

    /**
     * Forgets the adaptive area entirely, including its position and kind, then zeroes the sample
     * counters.
     */
    private void clearAdaptiveAreaState(PlayerCheckpointState state) {
        if (state == null) {
            return;
        }
        state.adaptiveAreaSignalUntilGameTime = -1L;
        state.adaptiveAreaDimension = null;
        state.adaptiveAreaPos = null;
        state.adaptiveAreaKind = "";
        resetAdaptiveAreaSamples(state);
    }

    /**
     * Zeroes the score and the counters but keeps the area position and kind, so sampling can
     * restart at the same place.
     */
    private void resetAdaptiveAreaSamples(PlayerCheckpointState state) {
        if (state == null) {
            return;
        }
        state.adaptiveAreaScore = 0;
        state.firstAdaptiveAreaSampleGameTime = -1L;
        state.lastAdaptiveAreaSampleGameTime = -1L;
        state.adaptiveAreaSampleCount = 0;
        state.adaptiveNaturalAreaSampleCount = 0;
        state.adaptiveStructureAreaSampleCount = 0;
    }

    /**
     * Requires samples seen within the last 7_200 ticks. A score of 30 or more skips the 240-tick
     * observation minimum and needs only 2 total and 1 matching-kind sample. Otherwise it needs
     * 240 ticks, 4 total and 2 matching. For example, a score of 20 after 300 ticks with 4
     * samples, 1 of them natural, fails for "natural".
     */
    private boolean isMatureAdaptiveArea(PlayerCheckpointState state, String kind, long gameTime) {
        if (state == null || kind == null || kind.isEmpty()) {
            return false;
        }
        if (state.firstAdaptiveAreaSampleGameTime < 0L || state.lastAdaptiveAreaSampleGameTime < 0L) {
            return false;
        }
        if (gameTime - state.lastAdaptiveAreaSampleGameTime > 7_200L) {
            return false;
        }
        long observedTicks = gameTime - state.firstAdaptiveAreaSampleGameTime;
        if (observedTicks < 240L && state.adaptiveAreaScore < 30) {
            return false;
        }
        // Any kind other than "natural" or "structure" falls back to the total sample count, so
        // its kind check is no stricter than the total check.
        int kindSamples = "natural".equals(kind)
                ? state.adaptiveNaturalAreaSampleCount
                : "structure".equals(kind)
                ? state.adaptiveStructureAreaSampleCount
                : state.adaptiveAreaSampleCount;
        if (state.adaptiveAreaScore >= 30) {
            return state.adaptiveAreaSampleCount >= 2 && kindSamples >= 1;
        }
        return state.adaptiveAreaSampleCount >= 4 && kindSamples >= 2;
    }

    /**
     * A 48-block 3D radius around the stored adaptive area, with no time limit; expiry is left to
     * the caller.
     */
    private boolean isSameAdaptiveAreaPosition(PlayerCheckpointState state, ResourceKey<Level> dimension, BlockPos pos) {
        if (state == null || dimension == null || pos == null || state.adaptiveAreaDimension == null || state.adaptiveAreaPos == null) {
            return false;
        }
        if (!state.adaptiveAreaDimension.equals(dimension)) {
            return false;
        }
        double dx = pos.m_123341_() - state.adaptiveAreaPos.m_123341_();
        double dy = pos.m_123342_() - state.adaptiveAreaPos.m_123342_();
        double dz = pos.m_123343_() - state.adaptiveAreaPos.m_123343_();
        return dx * dx + dy * dy + dz * dz <= 48.0D * 48.0D;
    }

    /**
     * True only while the boss-resolved signal is unexpired, in the same dimension, and at least
     * 36 blocks from the resolved position. Missing data returns false, so an unknown position
     * never counts as outside.
     */
    private boolean isOutsideBossResolvedArea(PlayerCheckpointState state, ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
        if (state == null || dimension == null || pos == null || state.bossResolvedDimension == null || state.bossResolvedPos == null) {
            return false;
        }
        if (!state.bossResolvedDimension.equals(dimension)) {
            return false;
        }
        if (state.bossResolvedSignalUntilGameTime < gameTime) {
            return false;
        }
        double dx = pos.m_123341_() - state.bossResolvedPos.m_123341_();
        double dy = pos.m_123342_() - state.bossResolvedPos.m_123342_();
        double dz = pos.m_123343_() - state.bossResolvedPos.m_123343_();
        return dx * dx + dy * dy + dz * dz >= 36.0D * 36.0D;
    }

    /**
     * Clears the approach evidence together with the threshold-entry and unlock signals, since
     * both describe the same structure entry.
     */
    private void clearStructureEntryIntentState(PlayerCheckpointState state) {
        if (state == null) {
            return;
        }
        state.structureApproachSignalUntilGameTime = -1L;
        state.firstStructureApproachGameTime = -1L;
        state.lastStructureApproachGameTime = -1L;
        state.structureApproachDimension = null;
        state.structureApproachPos = null;
        state.structureApproachScore = 0;
        state.structureApproachSampleCount = 0;
        state.structureApproachSource = "";
        state.structureThresholdEntrySignalUntilGameTime = -1L;
        state.structureUnlockSignalUntilGameTime = -1L;
        state.structureUnlockDimension = null;
        state.structureUnlockPos = null;
        state.structureUnlockScore = 0;
        state.structureUnlockSource = "";
    }

    /**
     * Accumulates evidence that the player is approaching a structure. Non-positive scores and
     * null inputs are ignored. Moving to a different area restarts the accumulation.
     */
    private void markStructureApproachEvidence(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            int evidenceScore,
            long gameTime,
            String source
    ) {
        if (state == null || dimension == null || pos == null) {
            return;
        }
        if (evidenceScore <= 0) {
            return;
        }
        // This check must run before the stored dimension and position are overwritten below,
        // because it compares against the previous approach. An expired approach also counts as a
        // different area.
        boolean sameArea = state.structureApproachDimension != null
                && state.structureApproachDimension.equals(dimension)
                && state.structureApproachPos != null
                && isSameStructureApproachArea(state, dimension, pos, gameTime);
        if (!sameArea) {
            // Setting the last sample time to -1L guarantees that this call is counted as the
            // first sample of the new area.
            state.firstStructureApproachGameTime = gameTime;
            state.lastStructureApproachGameTime = -1L;
            state.structureApproachScore = 0;
            state.structureApproachSampleCount = 0;
        }
        state.structureApproachDimension = dimension;
        // The stored center follows the latest evidence, so steady movement in small steps keeps
        // the player inside the same area.
        state.structureApproachPos = pos.m_7949_();
        state.structureApproachSignalUntilGameTime = gameTime + STRUCTURE_APPROACH_SIGNAL_TICKS;
        state.structureApproachSource = source == null || source.isEmpty()
                ? "structure_approach"
                : source;
        // Samples are counted at most once per 160 ticks; evidence between them only refreshes the
        // position, source and expiry.
        boolean canSample = state.lastStructureApproachGameTime < 0L
                || gameTime - state.lastStructureApproachGameTime >= STRUCTURE_APPROACH_SAMPLE_INTERVAL_TICKS;
        if (canSample) {
            // Covers state whose first time was cleared while the area still matched, so the
            // observation window always has a start.
            if (state.firstStructureApproachGameTime < 0L) {
                state.firstStructureApproachGameTime = gameTime;
            }
            state.lastStructureApproachGameTime = gameTime;
            state.structureApproachSampleCount = Math.min(STRUCTURE_APPROACH_MAX_SAMPLES, state.structureApproachSampleCount + 1);
            state.structureApproachScore = Math.min(96, state.structureApproachScore + evidenceScore);
        }
    }

    /**
     * Mature once, within the same unexpired area, 700 ticks have passed since the first sample,
     * with at least 3 samples and a score of 16. For example, evidence worth 6 counted at ticks 0,
     * 160 and 320 reaches 18, but maturity waits until tick 700.
     */
    private boolean isMatureStructureApproach(PlayerCheckpointState state, ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
        if (state == null || dimension == null || pos == null) {
            return false;
        }
        if (state.structureApproachSignalUntilGameTime < gameTime) {
            return false;
        }
        if (!isSameStructureApproachArea(state, dimension, pos, gameTime)) {
            return false;
        }
        if (state.firstStructureApproachGameTime < 0L || state.lastStructureApproachGameTime < 0L) {
            return false;
        }
        long observedTicks = gameTime - state.firstStructureApproachGameTime;
        return observedTicks >= STRUCTURE_APPROACH_START_EVIDENCE_WINDOW_TICKS
                && state.structureApproachSampleCount >= 3
                && state.structureApproachScore >= STRUCTURE_APPROACH_MIN_FINAL_SCORE;
    }

    /**
     * Uses the 64-block radius and also treats an expired approach signal as a different area.
     */
    private boolean isSameStructureApproachArea(PlayerCheckpointState state, ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
        if (state == null || dimension == null || pos == null || state.structureApproachDimension == null || state.structureApproachPos == null) {
            return false;
        }
        if (!state.structureApproachDimension.equals(dimension)) {
            return false;
        }
        if (state.structureApproachSignalUntilGameTime < gameTime) {
            return false;
        }
        double dx = pos.m_123341_() - state.structureApproachPos.m_123341_();
        double dy = pos.m_123342_() - state.structureApproachPos.m_123342_();
        double dz = pos.m_123343_() - state.structureApproachPos.m_123343_();
        return dx * dx + dy * dy + dz * dz <= STRUCTURE_APPROACH_MAX_DISTANCE_SQ;
    }
}

/*
 * Decides, each time a trigger asks, whether the active checkpoint should be replaced, and returns
 * a Decision to renew, block or wait. evaluate builds a CheckpointContext for the trigger player
 * and party, and feeds a LoopCaseTracker. It then works out several "due" conditions from
 * checkpoint age, per-player schedules and context flags, and runs a fixed chain of blocking
 * checks. After the caller actually renews, markCheckpointRenewed must be called so the per-player
 * maps record the accepted score, tier and kind, the next scheduled tick and the high-value
 * timestamps that the next evaluate reads. All state is per player UUID and lives only in this
 * instance, except the tracker, which is loaded from and saved back to ReLoopWorldData.
 */
package com.ixlenor.reloop.timeline;
import com.ixlenor.reloop.data.ReLoopWorldData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

/**
 * Centralized checkpoint decision layer.
 *
 * <p>Triggers decide that an alternate-branch checkpoint may be needed. This
 * director decides whether it should actually replace the current checkpoint.
 */
public final class CheckpointDirector {

    /**
     * Tick at or after which timeDue holds for a player. It is seeded from the checkpoint tick on
     * first use, reset in evaluate when it falls before the current checkpoint tick, and moved
     * forward in markCheckpointRenewed.
     */
    private final Map<UUID, Long> nextRenewGameTimeByPlayer = new HashMap<>();
    /**
     * Tick of the last renewal whose context had one of the high-value flags listed in
     * markCheckpointRenewed; evaluate requires a 12,000-tick gap from it before a plain high-value
     * moment counts as due.
     */
    private final Map<UUID, Long> lastHighValueRenewGameTimeByPlayer = new HashMap<>();
    /**
     * Tick of the last renewal made while returning home; homeReturnDue needs 1,200 ticks since
     * it.
     */
    private final Map<UUID, Long> lastHomeReturnRenewGameTimeByPlayer = new HashMap<>();
    /**
     * Score of the last accepted checkpoint; evaluate falls back to 55 for a player with no entry.
     */
    private final Map<UUID, Integer> lastAcceptedScoreByPlayer = new HashMap<>();
    /**
     * Tier of the last accepted checkpoint, defaulting to 2 in evaluate.
     */
    private final Map<UUID, Integer> lastAcceptedTierByPlayer = new HashMap<>();
    /**
     * Kind of the last accepted checkpoint, defaulting to CheckpointKind.UNKNOWN.
     */
    private final Map<UUID, CheckpointKind> lastAcceptedKindByPlayer = new HashMap<>();
    /**
     * At most one stored candidate per player, cleared on every renewal.
     */
    private final Map<UUID, PendingCheckpointCandidate> pendingCheckpointCandidatesByPlayer = new HashMap<>();
    /**
     * Loaded lazily from world data on each entry point and written back whenever it reports
     * itself dirty.
     */
    private final LoopCaseTracker loopCaseTracker = new LoopCaseTracker();

    /**
     * Result of evaluate. Both blocked and waiting build the same shape (renew false, reason in
     * blockReason), so callers can tell them apart only by the reason text; waiting calls in
     * evaluate pass an empty reason.
     */
    public static final class Decision {
        private final boolean renew;
        private final String blockReason;
        private final String renewReason;

        private Decision(boolean renew, String blockReason, String renewReason) {
            this.renew = renew;
            // Null reasons become empty strings, so the accessors never return null.
            this.blockReason = blockReason == null ? "" : blockReason;
            this.renewReason = renewReason == null ? "" : renewReason;
        }

        public static Decision renew(String reason) {
            return new Decision(true, "", reason);
        }

        public static Decision blocked(String reason) {
            return new Decision(false, reason, "");
        }

        public static Decision waiting(String reason) {
            return new Decision(false, reason, "");
        }

        public boolean shouldRenew() {
            return renew;
        }

        public String blockReason() {
            return blockReason;
        }

        public String renewReason() {
            return renewReason;
        }
    }

    private static final class PendingCheckpointCandidate {
        private final CheckpointKind kind;
        private final String reason;
        private final int score;
        private final int tier;
        private final long gameTime;

        private PendingCheckpointCandidate(CheckpointKind kind, String reason, int score, int tier, long gameTime) {
            // Null kind becomes UNKNOWN so isBetterThan can read kind.strength without a null
            // check.
            this.kind = kind == null ? CheckpointKind.UNKNOWN : kind;
            this.reason = reason == null || reason.isEmpty() ? "checkpoint_pending_candidate" : reason;
            this.score = score;
            this.tier = tier;
            this.gameTime = gameTime;
        }

        private boolean isFresh(long now) {
            // Fresh only if not recorded in the future and at most 9,600 ticks old, e.g. a
            // candidate recorded at 1,000 is fresh through 10,600 and stale at 10,601.
            return now >= gameTime && now - gameTime <= 9_600L;
        }

        /**
         * Compares tier first, then kind strength, then score. A full tie returns false, so an
         * equal candidate does not count as better.
         */
        private boolean isBetterThan(PendingCheckpointCandidate other) {
            if (other == null) {
                return true;
            }
            if (tier != other.tier) {
                return tier > other.tier;
            }
            if (kind.strength != other.kind.strength) {
                return kind.strength > other.kind.strength;
            }
            return score > other.score;
        }
    }

    public Decision evaluate(ServerPlayer triggerPlayer,
                             List<ServerPlayer> connectedPlayers,
                             ReLoopWorldData worldData,
                             boolean force,
                             boolean missingSnapshot,
                             long gameTime) {
        // Without a player, a non-null m_20194_() or world data there is nothing to judge, so it
        // waits with no reason.
        if (triggerPlayer == null || triggerPlayer.m_20194_() == null || worldData == null) {
            return Decision.waiting("");
        }
        loadLoopCaseTrackerIfNeeded(worldData);
        // A missing snapshot or no active checkpoint renews at once, before force, safety or any
        // blocking check is looked at.
        if (missingSnapshot || !worldData.hasActiveCheckpoint()) {
            return Decision.renew("missing_checkpoint");
        }

        CheckpointContext context = buildContext(triggerPlayer, connectedPlayers, gameTime);
        UUID playerId = triggerPlayer.m_20148_();
        long checkpointTick = worldData.getCheckpointTick();
        // Clamped at zero so a checkpoint tick ahead of gameTime cannot give a negative age.
        long checkpointAge = Math.max(0L, gameTime - checkpointTick);
        LoopCaseTracker.Observation loopCaseObservation = buildLoopCaseObservation(context, gameTime, checkpointAge, force);
        loopCaseTracker.observe(triggerPlayer, loopCaseObservation);
        // Saved right after observe so the observation persists even when evaluate later returns
        // blocked or waiting.
        saveLoopCaseTrackerIfDirty(worldData);
        boolean alternateRouteDue = loopCaseTracker.hasSatisfiedAlternateRoute(triggerPlayer, loopCaseObservation);
        long nextRenewTick = nextRenewGameTimeByPlayer.computeIfAbsent(playerId, ignored -> checkpointTick + randomWindowFor(context));
        // A stored schedule older than the current checkpoint belongs to an earlier checkpoint, so
        // it is rebuilt from the current checkpoint tick.
        if (nextRenewTick < checkpointTick) {
            nextRenewTick = checkpointTick + randomWindowFor(context);
            nextRenewGameTimeByPlayer.put(playerId, nextRenewTick);
        }
        boolean timeDue = gameTime >= nextRenewTick;
        // Age thresholds rise in order: 54,000 starts seeking a coherent aged candidate, 72,000 is
        // hard due, 108,000 is emergency.
        boolean agedSeeking = checkpointAge >= 54_000L;
        boolean hardDue = checkpointAge >= 72_000L;
        boolean emergencyDue = checkpointAge >= 108_000L;
        int candidateTier = tierFor(context);
        CheckpointKind candidateKind = checkpointKindFor(context);
        recordPendingCheckpointCandidate(playerId, context, candidateKind, candidateTier, gameTime);
        PendingCheckpointCandidate pendingCandidate = getFreshPendingCheckpointCandidate(playerId, gameTime);

        // Any one of these context flags marks the moment as worth a checkpoint; it only becomes
        // due once the age and gap rules below also pass.
        boolean highValueMoment = context.homeTeleportArrivalSafe
            || context.dimensionArrivalSecuredSafe
            || context.safeTeleportArrivalSafe
            || context.preDimensionEntrySafe
            || context.teleportTransition
            || context.dimensionEntry
            || context.woundedDangerSafe
            || context.dangerousStandoffSafe
            || context.dangerEntry
            || context.caveEntrySafe
            || context.adaptiveNaturalAreaSafe
            || context.adaptiveStructureAreaSafe
            || context.safeButDangerNear
            || context.safePocketInsideProblemSafe
            || context.homeReturnAfterSurvivalSafe
            || context.homeReturnSafe
            || context.preparedDepartureSafe
            || context.beforeCommitmentSafe
            || context.securedPathSafe
            || context.temporaryCampSafe
            || context.baseDefendedSafe
            || context.eventSurvivedSafe
            || context.dungeonClearedSafe
            || context.structureClearedSafe
            || context.valuableLootSecuredSafe
            || context.lootSecuredSafe
            || context.desperateEscapeSafe
            || context.safeOutsideDangerSafe
            || context.pauseSafe
            || context.logoutSafe
            || context.movementSafe
            || context.escapeSafe
            || context.bossHuntProgressSafe
            || context.bossBoundaryEntrySafe
            || context.bossEntrySafe
            || context.bossResolvedSafe
            || context.bossExitSafe;
        // An aged candidate must pass every safety rule the blocking chain checks, and must also
        // have tier 4 or more or a score of 68 or more. In an emergency a score of 58 is enough,
        // e.g. score 60 qualifies at age 108,000 but not at 80,000.
        boolean coherentAgedCandidate = (context.safeEnough && !context.rollbackTechnicalInstability)
            && (!context.activeDanger || context.playableDangerCheckpoint)
            && !context.trappedDanger
            && (!context.suddenDeathRisk || context.woundedDangerSafe)
            && !context.teleportLandingRisk
            && (candidateTier >= 4 || context.score >= 68 || (emergencyDue && context.score >= 58));
        boolean pendingCandidateDue = hasUsablePendingCheckpointCandidate(pendingCandidate, context, checkpointAge, hardDue, emergencyDue);
        // Long.MIN_VALUE / 4 as the default keeps gameTime minus it from wrapping, so a player
        // with no entry always passes the 12,000-tick gap.
        long lastHighValueRenewGameTime = lastHighValueRenewGameTimeByPlayer.getOrDefault(playerId, Long.MIN_VALUE / 4L);
        // Arrival and transition moments may renew when the checkpoint is only 40 ticks old; other
        // high-value moments need 600.
        long minHighValueAge = !(context.homeTeleportArrivalSafe
            || context.dimensionArrivalSecuredSafe
            || context.safeTeleportArrivalSafe
            || context.preDimensionEntrySafe
            || context.teleportTransition
            || context.dimensionEntry) ? 600L : 40L;
        long lastHomeReturnRenewGameTime = lastHomeReturnRenewGameTimeByPlayer.getOrDefault(playerId, Long.MIN_VALUE / 4L);
        // Needs age 400 and 1,200 ticks since the last home-return renewal, e.g. gameTime 11,000
        // with the last at 10,000 gives 1,000 and is not due.
        boolean homeReturnDue = (context.homeReturnSafe || context.homeReturnAfterSurvivalSafe)
            && checkpointAge >= 400L
            && (gameTime - lastHomeReturnRenewGameTime) >= 1_200L;
        boolean bossResolvedDue = (context.bossResolvedSafe || context.bossExitSafe) && checkpointAge >= 600L;
        boolean agedCoherentDue = agedSeeking
            && coherentAgedCandidate
            && (highValueMoment || timeDue || hardDue || pendingCandidateDue);
        // homeReturnAfterSurvivalSafe alone makes this due with no age or gap check, unlike
        // homeReturnSafe, which goes through homeReturnDue.
        boolean highValueDue = alternateRouteDue
            || pendingCandidateDue
            || bossResolvedDue
            || context.homeReturnAfterSurvivalSafe
            || homeReturnDue
            || agedCoherentDue
            || (highValueMoment && checkpointAge >= minHighValueAge && (gameTime - lastHighValueRenewGameTime) >= 12_000L);

        // When nothing is due and force is off, it waits silently. force only gets past this gate;
        // every blocking check below still applies to it.
        if (!force && !timeDue && !highValueDue && !hardDue && !emergencyDue) {
            return Decision.waiting("");
        }
        // The checks run in a fixed order, and the first failing one supplies the reason, so
        // reordering changes which reason callers see.
        if (context.trappedDanger) {
            return Decision.blocked("checkpoint_trapped_danger");
        }
        if (context.suddenDeathRisk && !context.woundedDangerSafe) {
            return Decision.blocked("checkpoint_sudden_death_risk");
        }
        if (context.teleportLandingRisk) {
            return Decision.blocked("checkpoint_teleport_landing_unstable");
        }
        if (context.activeDanger && !context.playableDangerCheckpoint) {
            return Decision.blocked("checkpoint_active_danger");
        }
        if (context.rollbackTechnicalInstability) {
            return Decision.blocked("checkpoint_rollback_technical_unstable");
        }
        if (!context.allPlayersSafeEnough) {
            return Decision.blocked("checkpoint_party_not_safe");
        }
        if ((context.teleportTransition || context.dimensionEntry) && !context.safeEnough) {
            return Decision.blocked("checkpoint_transition_unsafe");
        }
        // A danger-entry or playable-danger checkpoint may proceed without safeEnough. The reason
        // shown depends on whether the checkpoint is hard or emergency aged.
        if (!context.safeEnough && !context.dangerEntry && !context.playableDangerCheckpoint) {
            return Decision.blocked(hardDue || emergencyDue
                ? "checkpoint_aged_waiting_for_safe_context"
                : "checkpoint_area_not_safe");
        }
        // Once the checkpoint is old, only a coherent aged candidate or one of these explicit due
        // paths may replace it, so a merely safe moment keeps waiting.
        if ((hardDue || emergencyDue)
            && !coherentAgedCandidate
            && !pendingCandidateDue
            && !context.dangerEntry
            && !alternateRouteDue
            && !bossResolvedDue
            && !context.homeReturnAfterSurvivalSafe
            && !homeReturnDue) {
            return Decision.blocked("checkpoint_aged_waiting_for_coherent_context");
        }

        // Falls back to 55 for a player with no accepted checkpoint recorded.
        int previousScore = lastAcceptedScoreByPlayer.getOrDefault(playerId, 55);
        boolean protectedNarrativeMoment = alternateRouteDue
            || context.woundedDangerSafe
            || context.dangerousStandoffSafe
            || context.dangerEntry
            || context.caveEntrySafe
            || context.adaptiveNaturalAreaSafe
            || context.adaptiveStructureAreaSafe
            || context.homeTeleportArrivalSafe
            || context.dimensionArrivalSecuredSafe
            || context.safeTeleportArrivalSafe
            || context.preDimensionEntrySafe
            || context.teleportTransition
            || context.dimensionEntry
            || context.safePocketInsideProblemSafe
            || context.homeReturnAfterSurvivalSafe
            || context.homeReturnSafe
            || context.preparedDepartureSafe
            || context.beforeCommitmentSafe
            || context.securedPathSafe
            || context.temporaryCampSafe
            || context.baseDefendedSafe
            || context.eventSurvivedSafe
            || context.dungeonClearedSafe
            || context.structureClearedSafe
            || context.valuableLootSecuredSafe
            || context.lootSecuredSafe
            || context.desperateEscapeSafe
            || context.safeOutsideDangerSafe
            || context.pauseSafe
            || context.logoutSafe
            || context.movementSafe
            || context.escapeSafe
            || context.bossHuntProgressSafe
            || context.bossBoundaryEntrySafe
            || context.bossEntrySafe
            || context.bossResolvedSafe
            || context.bossExitSafe;
        // The previous score only protects the current checkpoint while it is still young.
        boolean scoreProtectionStillFresh = checkpointAge < 42_000L;
        // Blocks a drop of more than 18 points, e.g. previous 80 blocks score 61 (79 < 80) but
        // allows 62 (80 is not less than 80).
        if (!pendingCandidateDue && !protectedNarrativeMoment && scoreProtectionStillFresh && context.score + 18 < previousScore) {
            return Decision.blocked("checkpoint_candidate_worse_than_current");
        }

        int previousTier = lastAcceptedTierByPlayer.getOrDefault(playerId, 2);
        CheckpointKind previousKind = lastAcceptedKindByPlayer.getOrDefault(playerId, CheckpointKind.UNKNOWN);
        // The kind check runs before the tier check, so a kind downgrade is reported even when the
        // tier would also fail.
        boolean kindDowngradeAllowed = canReplaceCurrentCheckpointKind(previousKind, candidateKind, context,
            checkpointAge, alternateRouteDue, pendingCandidateDue,
            bossResolvedDue, homeReturnDue, hardDue, emergencyDue);
        if (!kindDowngradeAllowed) {
            return Decision.blocked("checkpoint_candidate_lower_kind");
        }
        boolean tierDowngradeAllowed = alternateRouteDue
            || pendingCandidateDue
            || context.bossExitSafe
            || context.bossResolvedSafe
            || context.homeTeleportArrivalSafe
            || context.dimensionArrivalSecuredSafe
            || context.safeTeleportArrivalSafe
            || context.preDimensionEntrySafe
            || context.woundedDangerSafe
            || context.dangerousStandoffSafe
            || context.caveEntrySafe
            || context.adaptiveNaturalAreaSafe
            || context.adaptiveStructureAreaSafe
            || context.safePocketInsideProblemSafe
            || context.homeReturnAfterSurvivalSafe
            || context.homeReturnSafe
            || context.preparedDepartureSafe
            || context.beforeCommitmentSafe
            || context.securedPathSafe
            || context.temporaryCampSafe
            || context.baseDefendedSafe
            || context.eventSurvivedSafe
            || context.dungeonClearedSafe
            || context.structureClearedSafe
            || context.valuableLootSecuredSafe
            || context.lootSecuredSafe
            || context.desperateEscapeSafe
            || context.safeOutsideDangerSafe
            || context.escapeSafe
            || hardDue
            || emergencyDue
            || checkpointAge >= 42_000L;
        // Only a drop of two or more tiers blocks, e.g. previous 4 blocks candidate 2 (3 < 4) but
        // allows 3.
        if (!tierDowngradeAllowed && candidateTier + 1 < previousTier) {
            return Decision.blocked("checkpoint_candidate_lower_tier");
        }
        // The loop-case gate runs last, and the tracker is saved again because evaluating the gate
        // may change its state.
        LoopCaseTracker.GateDecision loopCaseGate = loopCaseTracker.evaluateGate(triggerPlayer, loopCaseObservation);
        saveLoopCaseTrackerIfDirty(worldData);
        if (!loopCaseGate.allowed()) {
            return Decision.blocked(loopCaseGate.reason());
        }

        // Renews with the context's own reason rather than naming which due condition fired.
        return Decision.renew(context.reason);
    }

    /**
     * Builds a fresh context at renewal time, so the recorded score, tier and kind describe the
     * moment the checkpoint was taken, which can differ from what evaluate saw.
     */
    public void markCheckpointRenewed(ServerPlayer triggerPlayer,
                                      List<ServerPlayer> connectedPlayers,
                                      ReLoopWorldData worldData,
                                      long gameTime) {
        if (triggerPlayer == null) {
            return;
        }
        loadLoopCaseTrackerIfNeeded(worldData);
        CheckpointContext context = buildContext(triggerPlayer, connectedPlayers, gameTime);
        UUID playerId = triggerPlayer.m_20148_();
        lastAcceptedScoreByPlayer.put(playerId, context.score);
        lastAcceptedTierByPlayer.put(playerId, tierFor(context));
        lastAcceptedKindByPlayer.put(playerId, checkpointKindFor(context));
        // Dropping the pending candidate stops it from making pendingCandidateDue true against the
        // checkpoint it just produced.
        pendingCheckpointCandidatesByPlayer.remove(playerId);
        // The next scheduled tick counts from this renewal, not from a checkpoint tick read from
        // world data.
        nextRenewGameTimeByPlayer.put(playerId, gameTime + randomWindowAfterRenewal(context));
        // The tracker sees an observation with age 0 and no force, matching a just-taken
        // checkpoint.
        loopCaseTracker.onCheckpointRenewed(triggerPlayer, buildLoopCaseObservation(context, gameTime, 0L, false));
        saveLoopCaseTrackerIfDirty(worldData);
        // Signals are cleared for the trigger player and for every connected player, so a trigger
        // player who is also in the list is cleared twice.
        clearTransientPlayerSignals(triggerPlayer);
        if (connectedPlayers != null) {
            for (ServerPlayer player : connectedPlayers) {
                clearTransientPlayerSignals(player);
            }
        }
        // This flag list is narrower than highValueMoment in evaluate. Renewals from
        // homeReturnSafe, pauseSafe, logoutSafe, movementSafe, escapeSafe, bossEntrySafe or
        // bossResolvedSafe alone do not restart the 12,000-tick gap.
        if (context.homeTeleportArrivalSafe
            || context.dimensionArrivalSecuredSafe
            || context.safeTeleportArrivalSafe
            || context.preDimensionEntrySafe
            || context.teleportTransition
            || context.dimensionEntry
            || context.woundedDangerSafe
            || context.dangerousStandoffSafe
            || context.dangerEntry
            || context.caveEntrySafe
            || context.adaptiveNaturalAreaSafe
            || context.adaptiveStructureAreaSafe
            || context.safeButDangerNear
            || context.safePocketInsideProblemSafe
            || context.homeReturnAfterSurvivalSafe
            || context.preparedDepartureSafe
            || context.beforeCommitmentSafe
            || context.securedPathSafe
            || context.temporaryCampSafe
            || context.baseDefendedSafe
            || context.eventSurvivedSafe
            || context.dungeonClearedSafe
            || context.structureClearedSafe
            || context.valuableLootSecuredSafe
            || context.lootSecuredSafe
            || context.desperateEscapeSafe
            || context.safeOutsideDangerSafe
            || context.bossHuntProgressSafe
            || context.bossBoundaryEntrySafe
            || context.bossExitSafe) {
            lastHighValueRenewGameTimeByPlayer.put(playerId, gameTime);
        }
        // Either home-return flag restarts the 1,200-tick gap that homeReturnDue checks.
        if (context.homeReturnSafe || context.homeReturnAfterSurvivalSafe) {
            lastHomeReturnRenewGameTimeByPlayer.put(playerId, gameTime);
        }
    }

}

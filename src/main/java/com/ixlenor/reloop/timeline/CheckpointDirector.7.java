/*
 * Decides, per player, what kind of checkpoint a situation deserves and whether it may overwrite
 * the current one. A CheckpointContext of boolean situation flags and a score is classified three
 * ways: reasonFor gives a label, checkpointKindFor gives a CheckpointKind, and tierFor gives a
 * rank from 1 to 5. Strong candidates can be parked per player and later become usable once the
 * current checkpoint's age reaches 54,000. canReplaceCurrentCheckpointKind gates replacement by
 * kind strength, due flags, age and score, and randomWindowAfterRenewal picks the next wait.
 */
package com.ixlenor.reloop.timeline;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CheckpointDirector {
    /**
     * Holds at most one pending candidate per player. Entries are not pruned on a timer: a stale
     * one is removed only when getFreshPendingCheckpointCandidate reads it, so an entry stays in
     * the map until that read.
     */
    private final Map<UUID, PendingCheckpointCandidate> pendingCheckpointCandidatesByPlayer = new HashMap<>();

    /**
     * Immutable snapshot of a checkpoint opportunity: its kind, label, score, tier and the game
     * time it was seen, compared through isBetterThan.
     */
    private static final class PendingCheckpointCandidate {
        private final CheckpointKind kind;
        private final String reason;
        private final int score;
        private final int tier;
        private final long gameTime;

        private PendingCheckpointCandidate(CheckpointKind kind, String reason, int score, int tier, long gameTime) {
            // The defaults keep kind and reason non-null, so isBetterThan can read kind.strength
            // without a null check.
            this.kind = kind == null ? CheckpointKind.UNKNOWN : kind;
            this.reason = reason == null || reason.isEmpty() ? "checkpoint_pending_candidate" : reason;
            this.score = score;
            this.tier = tier;
            this.gameTime = gameTime;
        }

        // A remembered candidate stays usable for at most 9600 ticks after it was recorded.
        private boolean isFresh(long now) {
            // A recorded time later than now counts as stale, so a clock that moves backwards
            // discards the candidate. At exactly 9600 ticks after recording the candidate is still
            // fresh.
            return now >= gameTime && now - gameTime <= 9600L;
        }

        /**
         * Compares tier first, then kind strength, then score. A tie on all three returns false,
         * so an equal newcomer never displaces the stored one. Example: tier 5 with strength 2
         * beats tier 4 with strength 5.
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

    /**
     * Picks the first matching flag in a fixed priority list, so a context with several flags gets
     * one label. This priority differs from checkpointKindFor: with both bossExitSafe and
     * homeTeleportArrivalSafe set, this returns the home-teleport label while the kind is
     * BOSS_EXIT. It falls back on alwaysSafe and safeEnough, where checkpointKindFor falls back on
     * safeStable and safeCandidate.
     */
    private String reasonFor(CheckpointContext ctx) {
        if (ctx.homeTeleportArrivalSafe) {
            return "checkpoint_home_teleport_arrival";
        }
        if (ctx.dimensionArrivalSecuredSafe) {
            return "checkpoint_dimension_arrival_secured";
        }
        if (ctx.safeTeleportArrivalSafe) {
            return "checkpoint_safe_teleport_arrival";
        }
        if (ctx.preDimensionEntrySafe) {
            return "checkpoint_pre_dimension_entry";
        }
        if (ctx.teleportTransition) {
            return "checkpoint_teleport_transition";
        }
        if (ctx.dimensionEntry) {
            return "checkpoint_dimension_entry";
        }
        if (ctx.bossHuntProgressSafe) {
            return "checkpoint_boss_hunt_progress";
        }
        if (ctx.bossBoundaryEntrySafe) {
            return "checkpoint_boss_boundary_entry";
        }
        if (ctx.spawnerEntrySafe) {
            return "checkpoint_spawner_entry";
        }
        if (ctx.dungeonEntrySafe) {
            return "checkpoint_dungeon_entry";
        }
        if (ctx.structureUnlockEntrySafe) {
            return "checkpoint_structure_unlock_entry";
        }
        if (ctx.structureThresholdEntrySafe) {
            return "checkpoint_structure_threshold_entry";
        }
        if (ctx.structureEntrySafe) {
            return "checkpoint_structure_entry";
        }
        if (ctx.caveEntrySafe) {
            return "checkpoint_cave_entry";
        }
        if (ctx.adaptiveNaturalAreaSafe) {
            return "checkpoint_adaptive_natural_area";
        }
        if (ctx.adaptiveStructureAreaSafe) {
            return "checkpoint_adaptive_structure_area";
        }
        if (ctx.woundedDangerSafe) {
            return "checkpoint_wounded_danger";
        }
        if (ctx.dangerousStandoffSafe) {
            return "checkpoint_dangerous_standoff";
        }
        if (ctx.dangerEntry) {
            return "checkpoint_danger_entry";
        }
        if (ctx.safePocketInsideProblemSafe) {
            return "checkpoint_safe_pocket_inside_problem";
        }
        if (ctx.safeButDangerNear) {
            return "checkpoint_safe_but_danger_near";
        }
        if (ctx.logoutSafe) {
            return "checkpoint_logout_safe_exit";
        }
        if (ctx.preparedDepartureSafe) {
            return "checkpoint_prepared_departure";
        }
        if (ctx.beforeCommitmentSafe) {
            return "checkpoint_before_commitment";
        }
        if (ctx.securedPathSafe) {
            return "checkpoint_secured_path";
        }
        if (ctx.temporaryHomeInsideProblemSafe) {
            return "checkpoint_temporary_home_inside_problem";
        }
        if (ctx.temporaryCampSafe) {
            return "checkpoint_temporary_home";
        }
        if (ctx.baseDefendedSafe) {
            return "checkpoint_base_defended";
        }
        if (ctx.eventSurvivedSafe) {
            return "checkpoint_event_survived";
        }
        if (ctx.structureClearedSafe) {
            return "checkpoint_structure_cleared";
        }
        if (ctx.dungeonClearedSafe) {
            return "checkpoint_dungeon_cleared";
        }
        if (ctx.valuableLootSecuredSafe) {
            return "checkpoint_valuable_loot_secured";
        }
        if (ctx.lootSecuredSafe) {
            return "checkpoint_loot_secured";
        }
        if (ctx.desperateEscapeSafe) {
            return "checkpoint_desperate_escape_safe";
        }
        if (ctx.safeOutsideDangerSafe) {
            return "checkpoint_safe_outside_danger";
        }
        if (ctx.homeReturnAfterSurvivalSafe) {
            return "checkpoint_returned_home_after_survival";
        }
        if (ctx.homeReturnSafe) {
            return "checkpoint_home_return_safe";
        }
        if (ctx.pauseSafe) {
            return "checkpoint_pause_safe_idle";
        }
        if (ctx.escapeSafe) {
            return "checkpoint_escape_safe_after_danger";
        }
        if (ctx.bossExitSafe) {
            return "checkpoint_boss_exit_safe";
        }
        if (ctx.bossResolvedSafe) {
            return "checkpoint_boss_resolved_safe";
        }
        if (ctx.bossEntrySafe) {
            return "checkpoint_boss_entry";
        }
        if (ctx.movementSafe) {
            return "checkpoint_movement_safe_exploration";
        }
        if (ctx.homeSafe) {
            return "checkpoint_player_home_safe";
        }
        if (ctx.alwaysSafe) {
            return "checkpoint_safe_stable";
        }
        if (ctx.safeEnough) {
            return "checkpoint_safe_candidate";
        }
        return "checkpoint_candidate";
    }

    /**
     * Null input and unworthy candidates are ignored without error. Fetching the current entry
     * first also evicts an expired one, so a stale candidate can never block a new one. The stored
     * label is ctx.reason, not reasonFor.
     */
    private void recordPendingCheckpointCandidate(UUID playerId, CheckpointContext ctx, CheckpointKind kind, int tier, long gameTime) {
        if (playerId == null || ctx == null || kind == null) {
            return;
        }
        if (!isPendingCheckpointCandidateWorthRemembering(ctx, kind, tier)) {
            return;
        }
        PendingCheckpointCandidate current = getFreshPendingCheckpointCandidate(playerId, gameTime);
        PendingCheckpointCandidate candidate = new PendingCheckpointCandidate(kind, ctx.reason, ctx.score, tier, gameTime);
        // Only a strictly better candidate replaces a fresh one. When the newcomer ties, the older
        // game time is kept, so the freshness window is not extended.
        if (current == null || candidate.isBetterThan(current)) {
            pendingCheckpointCandidatesByPlayer.put(playerId, candidate);
        }
    }

    /**
     * Returns the stored candidate only while it is fresh at now. An expired entry is removed as a
     * side effect, which is the map's only removal path.
     */
    private PendingCheckpointCandidate getFreshPendingCheckpointCandidate(UUID playerId, long now) {
        if (playerId == null) {
            return null;
        }
        PendingCheckpointCandidate candidate = pendingCheckpointCandidatesByPlayer.get(playerId);
        if (candidate == null) {
            return null;
        }
        if (!candidate.isFresh(now)) {
            pendingCheckpointCandidatesByPlayer.remove(playerId);
            return null;
        }
        return candidate;
    }

    private boolean isPendingCheckpointCandidateWorthRemembering(CheckpointContext ctx, CheckpointKind kind, int tier) {
        if (ctx == null || kind == null) {
            return false;
        }
        // A context that is not safeEnough, or that has any instability or live-danger flag,
        // disqualifies the candidate whatever its score.
        if (!ctx.safeEnough
                || ctx.rollbackTechnicalInstability
                || ctx.activeDanger
                || ctx.trappedDanger
                || ctx.suddenDeathRisk
                || ctx.teleportLandingRisk) {
            return false;
        }
        // The weakest classifications are never parked.
        if (kind == CheckpointKind.SAFE_CANDIDATE || kind == CheckpointKind.UNKNOWN) {
            return false;
        }
        // One strong signal is enough. Example: tier 3, strength 3 and score 70 is remembered,
        // while the same with score 69 is not.
        return tier >= 4 || kind.strength >= 4 || ctx.score >= 70;
    }

    /**
     * Judges a parked candidate against the present context. The current context must itself be
     * safe and score at least 68, because the candidate's own snapshot is not rechecked for
     * danger.
     */
    private boolean hasUsablePendingCheckpointCandidate(
            PendingCheckpointCandidate candidate,
            CheckpointContext ctx,
            long age,
            boolean hardDue,
            boolean emergencyDue
    ) {
        if (candidate == null || ctx == null) {
            return false;
        }
        // No parked candidate is used while age is below 54,000, in whatever unit the caller
        // measures it.
        if (age < 54_000L) {
            return false;
        }
        if (!ctx.safeEnough
                || ctx.rollbackTechnicalInstability
                || ctx.activeDanger
                || ctx.trappedDanger
                || ctx.suddenDeathRisk
                || ctx.teleportLandingRisk) {
            return false;
        }
        if (ctx.score < 68) {
            return false;
        }
        // From here the candidate's own qualities decide. Example: a candidate with score 75,
        // strength 3 and tier 3 passes only if hardDue or emergencyDue is set. With score 82 it
        // passes unconditionally.
        if (candidate.score >= 82) {
            return true;
        }
        if ((hardDue || emergencyDue) && candidate.score >= 70) {
            return true;
        }
        if (candidate.kind.strength >= 4 && ctx.score >= 68) {
            return true;
        }
        return candidate.tier >= 4 && ctx.score >= 68;
    }

    /**
     * Checks run from most to least permissive and return true at the first that holds. A missing
     * or UNKNOWN previous kind always allows replacement. So do a next kind at least as strong, a
     * resolution kind, or a due boss, home or alternative-route resolution. Only weaker
     * non-resolution kinds reach the flag, age and score rules below.
     */
    private boolean canReplaceCurrentCheckpointKind(
            CheckpointKind previousKind,
            CheckpointKind nextKind,
            CheckpointContext ctx,
            long age,
            boolean alternativeRoutesDue,
            boolean pendingCandidateDue,
            boolean bossResolutionDue,
            boolean homeResolutionDue,
            boolean hardDue,
            boolean emergencyDue
    ) {
        if (ctx == null || nextKind == null) {
            return false;
        }
        if (previousKind == null || previousKind == CheckpointKind.UNKNOWN) {
            return true;
        }
        if (nextKind.strength >= previousKind.strength) {
            return true;
        }
        if (nextKind.resolutionCheckpoint) {
            return true;
        }
        if (alternativeRoutesDue || bossResolutionDue || homeResolutionDue) {
            return true;
        }
        // A due pending candidate lowers the bar to strength 3 with score 68.
        if (pendingCandidateDue
                && ctx.safeEnough
                && !ctx.rollbackTechnicalInstability
                && nextKind.strength >= 3
                && ctx.score >= 68) {
            return true;
        }
        // These flags let a weaker kind replace the current one regardless of safety or score.
        if (ctx.homeReturnAfterSurvivalSafe
                || ctx.homeTeleportArrivalSafe
                || ctx.bossExitSafe) {
            return true;
        }
        // Emergency is the loosest due rule: strength 3 with a score of only 58. Hard due needs
        // strength 4 and score 68.
        if (emergencyDue
                && ctx.safeEnough
                && !ctx.rollbackTechnicalInstability
                && nextKind.strength >= 3
                && ctx.score >= 58) {
            return true;
        }
        if (hardDue
                && ctx.safeEnough
                && !ctx.rollbackTechnicalInstability
                && nextKind.strength >= 4
                && ctx.score >= 68) {
            return true;
        }
        // The age rules allow stepping down at most one strength level. Example: previous strength
        // 5, next strength 4, score 70 is true at age 90,000 but false at 80,000, where the score
        // must reach 72. Next strength 3 fails both rules.
        if (age >= 90_000L
                && ctx.safeEnough
                && !ctx.rollbackTechnicalInstability
                && nextKind.strength + 1 >= previousKind.strength
                && ctx.score >= 68) {
            return true;
        }
        return age >= 72_000L
                && ctx.safeEnough
                && !ctx.rollbackTechnicalInstability
                && nextKind.strength + 1 >= previousKind.strength
                && ctx.score >= 72;
    }

    /**
     * Maps the first matching flag to a kind in its own priority order, with boss outcomes first.
     * homeSafe yields HOME_BASE only with score 78 or more. Otherwise the context falls through to
     * the movement, pause and logout checks and may end at GENERIC_SAFE.
     */
    private CheckpointKind checkpointKindFor(CheckpointContext ctx) {
        if (ctx == null) {
            return CheckpointKind.UNKNOWN;
        }
        if (ctx.bossExitSafe) {
            return CheckpointKind.BOSS_EXIT;
        }
        if (ctx.bossResolvedSafe) {
            return CheckpointKind.BOSS_RESOLVED;
        }
        if (ctx.bossEntrySafe || ctx.bossBoundaryEntrySafe) {
            return CheckpointKind.BOSS_ENTRY;
        }
        if (ctx.bossHuntProgressSafe) {
            return CheckpointKind.BOSS_HUNT;
        }
        if (ctx.preDimensionEntrySafe) {
            return CheckpointKind.PRE_DIMENSION;
        }
        if (ctx.homeTeleportArrivalSafe) {
            return CheckpointKind.HOME_TELEPORT;
        }
        if (ctx.dimensionArrivalSecuredSafe) {
            return CheckpointKind.DIMENSION_ARRIVAL_SECURED;
        }
        if (ctx.safeTeleportArrivalSafe) {
            return CheckpointKind.SAFE_TELEPORT_ARRIVAL;
        }
        if (ctx.baseDefendedSafe) {
            return CheckpointKind.BASE_DEFENDED;
        }
        if (ctx.eventSurvivedSafe) {
            return CheckpointKind.EVENT_SURVIVED;
        }
        if (ctx.structureClearedSafe) {
            return CheckpointKind.STRUCTURE_CLEARED;
        }
        if (ctx.dungeonClearedSafe) {
            return CheckpointKind.DUNGEON_CLEARED;
        }
        if (ctx.valuableLootSecuredSafe) {
            return CheckpointKind.VALUABLE_LOOT_SECURED;
        }
        if (ctx.homeReturnAfterSurvivalSafe) {
            return CheckpointKind.HOME_RETURN_AFTER_SURVIVAL;
        }
        if (ctx.homeReturnSafe) {
            return CheckpointKind.HOME_RETURN;
        }
        if (ctx.preparedDepartureSafe) {
            return CheckpointKind.PREPARED_DEPARTURE;
        }
        if (ctx.beforeCommitmentSafe) {
            return CheckpointKind.BEFORE_COMMITMENT;
        }
        if (ctx.temporaryCampSafe || ctx.temporaryHomeInsideProblemSafe) {
            return CheckpointKind.TEMPORARY_CAMP;
        }
        if (ctx.desperateEscapeSafe) {
            return CheckpointKind.DESPERATE_ESCAPE;
        }
        if (ctx.safeOutsideDangerSafe) {
            return CheckpointKind.SAFE_OUTSIDE_DANGER;
        }
        if (ctx.lootSecuredSafe) {
            return CheckpointKind.LOOT_SECURED;
        }
        if (ctx.securedPathSafe) {
            return CheckpointKind.SECURED_PATH;
        }
        if (ctx.safePocketInsideProblemSafe) {
            return CheckpointKind.SAFE_POCKET_INSIDE_PROBLEM;
        }
        if (ctx.adaptiveNaturalAreaSafe || ctx.adaptiveStructureAreaSafe) {
            return CheckpointKind.ADAPTIVE_AREA;
        }
        if (ctx.caveEntrySafe) {
            return CheckpointKind.CAVE_ENTRY;
        }
        if (ctx.structureUnlockEntrySafe) {
            return CheckpointKind.STRUCTURE_UNLOCK_ENTRY;
        }
        if (ctx.structureThresholdEntrySafe) {
            return CheckpointKind.STRUCTURE_THRESHOLD_ENTRY;
        }
        // Spawner, dungeon and plain structure entries share one kind, while their reasons stay
        // distinct.
        if (ctx.spawnerEntrySafe || ctx.dungeonEntrySafe || ctx.structureEntrySafe) {
            return CheckpointKind.STRUCTURE_ENTRY;
        }
        if (ctx.dimensionEntry) {
            return CheckpointKind.DIMENSION_ENTRY;
        }
        if (ctx.woundedDangerSafe) {
            return CheckpointKind.WOUNDED_DANGER;
        }
        if (ctx.dangerousStandoffSafe) {
            return CheckpointKind.DANGEROUS_STANDOFF;
        }
        if (ctx.dangerEntry || ctx.safeButDangerNear) {
            return CheckpointKind.DANGER_ENTRY;
        }
        if (ctx.escapeSafe) {
            return CheckpointKind.ESCAPE_SAFE;
        }
        if (ctx.homeSafe && ctx.score >= 78) {
            return CheckpointKind.HOME_BASE;
        }
        if (ctx.movementSafe) {
            return CheckpointKind.MOVEMENT_SAFE;
        }
        if (ctx.pauseSafe) {
            return CheckpointKind.PAUSE_SAFE;
        }
        if (ctx.logoutSafe) {
            return CheckpointKind.LOGOUT_SAFE;
        }
        if (ctx.safeStable) {
            return CheckpointKind.SAFE_STABLE;
        }
        if (ctx.safeCandidate) {
            return CheckpointKind.SAFE_CANDIDATE;
        }
        return CheckpointKind.GENERIC_SAFE;
    }

    /**
     * Returns 1 to 5. Tier 5 covers boss outcomes, entries into commitments or danger, and settled
     * home or cleared states. Tier 4 covers transitional safe spots and home without the 78 score.
     * Tier 3 covers idle or moving safety, tier 2 merely safeEnough, and tier 1 everything else,
     * including null.
     */
    private int tierFor(CheckpointContext ctx) {
        if (ctx == null) {
            return 1;
        }
        if (ctx.bossExitSafe || ctx.bossResolvedSafe) {
            return 5;
        }
        if (ctx.homeTeleportArrivalSafe
                || ctx.preDimensionEntrySafe
                || ctx.structureUnlockEntrySafe
                || ctx.structureThresholdEntrySafe
                || ctx.bossBoundaryEntrySafe
                || ctx.bossEntrySafe
                || ctx.woundedDangerSafe
                || ctx.dangerousStandoffSafe
                || ctx.dangerEntry
                || ctx.dimensionEntry) {
            return 5;
        }
        if (ctx.homeReturnAfterSurvivalSafe
                || ctx.homeReturnSafe
                || ctx.preparedDepartureSafe
                || ctx.beforeCommitmentSafe
                || ctx.temporaryCampSafe
                || ctx.baseDefendedSafe
                || ctx.eventSurvivedSafe
                || ctx.dungeonClearedSafe
                || ctx.structureClearedSafe
                || ctx.valuableLootSecuredSafe
                || ctx.desperateEscapeSafe
                || ctx.bossHuntProgressSafe
                || (ctx.homeSafe && ctx.score >= 78)) {
            return 5;
        }
        if (ctx.adaptiveNaturalAreaSafe
                || ctx.adaptiveStructureAreaSafe
                || ctx.dimensionArrivalSecuredSafe
                || ctx.safeTeleportArrivalSafe
                || ctx.safeButDangerNear
                || ctx.safePocketInsideProblemSafe
                || ctx.escapeSafe
                || ctx.safeOutsideDangerSafe
                || ctx.lootSecuredSafe
                || ctx.securedPathSafe
                || ctx.teleportTransition) {
            return 4;
        }
        // Example: homeSafe with score 78 has already returned 5 above, while with score 60 it
        // lands here at 4. alwaysSafe needs score 78 to reach 4, otherwise it drops to the checks
        // below.
        if (ctx.homeSafe || (ctx.alwaysSafe && ctx.score >= 78)) {
            return 4;
        }
        if (ctx.movementSafe || ctx.pauseSafe || ctx.logoutSafe) {
            return 3;
        }
        if (ctx.safeEnough) {
            return 2;
        }
        return 1;
    }

    /**
     * Only boss-exit or boss-resolved contexts get their own ranges here, chosen by the first
     * matching follow-up flag. All other contexts defer to randomWindowFor. A null context uses
     * the same 42,000 to 84,000 bounds as the boss fallback.
     */
    private long randomWindowAfterRenewal(CheckpointContext ctx) {
        if (ctx == null) {
            return randomBetween(42_000L, 84_000L);
        }
        if (ctx.bossExitSafe || ctx.bossResolvedSafe) {
            // homeSafe is tested before homeReturnSafe, so a context with both flags gets the
            // longer 54,000 to 108,000 bounds.
            if (ctx.homeSafe) {
                return randomBetween(54_000L, 108_000L);
            }
            if (ctx.homeReturnSafe) {
                return randomBetween(42_000L, 90_000L);
            }
            if (ctx.escapeSafe) {
                return randomBetween(30_000L, 72_000L);
            }
            if (ctx.movementSafe) {
                return randomBetween(36_000L, 78_000L);
            }
            if (ctx.alwaysSafe) {
                return randomBetween(54_000L, 108_000L);
            }
            return randomBetween(42_000L, 84_000L);
        }
        return randomWindowFor(ctx);
    }

}

/*
 * Models the evidence that decides when and where a checkpoint may be taken. HomeCandidate
 * collects counts of sleeping, storage use, block use, visits and presence for one place, then
 * turns them into an ownership test and a 0–100 score; HomeKey groups positions into coarse
 * buckets. PendingCheckpointCandidate holds a proposed checkpoint and ranks it by tier, then by
 * its CheckpointKind strength, then by score, within a freshness window. CheckpointContext builds
 * one aggregate from per-player contexts: start from empty(), call merge for each player, then
 * call finish once to apply the safety vetoes and clamp the score. The remaining records are
 * immutable evidence holders with shared NONE defaults.
 */
package com.ixlenor.reloop.timeline;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class CheckpointDirector {
    /**
     * Each kind selects exactly one counter branch in HomeCandidate.touch, on top of the visit and
     * time bookkeeping that every kind shares.
     */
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
         * Covers the five storage and preparation-use kinds only; BLOCK_USE is excluded even
         * though touch feeds it into the same counter as PREPARATION_BLOCK_USE, so this method is
         * the only place the two differ.
         */
        private boolean isPreparationEvidence() {
            return this == BLOCK_STORAGE
                    || this == BLOCK_STORAGE_CHANGED
                    || this == PORTABLE_STORAGE
                    || this == PORTABLE_STORAGE_CHANGED
                    || this == PREPARATION_BLOCK_USE;
        }
    }

    /**
     * Mutable tally for one place: counters only ever grow, except presenceTicks, which is capped,
     * and the positions, which follow the latest evidence.
     */
    private static final class HomeCandidate {
        private final ResourceKey<Level> dimension;
        /**
         * Moves with every positioned touch, so isNear measures from the most recent evidence
         * point rather than from where the candidate was first created.
         */
        private BlockPos lastKnownPos;
        /**
         * Stays null until the first SLEEP touch, and likewise storagePos until the first
         * block-storage touch; portable storage never sets a position.
         */
        private BlockPos bedPos;
        private BlockPos storagePos;
        private int sleepCount;
        private int blockStorageInteractions;
        private int portableStorageInteractions;
        private int visitCount;
        private int blockStorageMutations;
        private int portableStorageMutations;
        private int blockUseInteractions;
        private long presenceTicks;
        /**
         * -1 means no evidence yet; score skips the staleness penalty while this is negative.
         */
        private long lastEvidenceGameTime = -1L;
        /**
         * -1 guarantees that the first touch counts as a visit, whatever its game time.
         */
        private long lastVisitGameTime = -1L;

        private HomeCandidate(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // A null pos falls back to BlockPos.f_121853_, so lastKnownPos is never null, which
            // isNear depends on.
            this.lastKnownPos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        /**
         * Shared bookkeeping (position, visit, evidence time) runs on every call, then at most one
         * kind branch runs; a null kind updates only the shared fields.
         */
        private void touch(BlockPos pos, long gameTime, HomeEvidenceKind kind) {
            if (pos != null) {
                // With a null pos the previous position is kept, so a SLEEP or storage touch
                // without a position records the older lastKnownPos as bedPos or storagePos.
                this.lastKnownPos = pos.m_7949_();
            }
            // A new visit is counted only after 6000 ticks since the previous one.
            if (this.lastVisitGameTime < 0L || gameTime - this.lastVisitGameTime >= 6000L) {
                this.visitCount++;
                // Only counted visits move this mark, so gaps are measured from the last counted
                // visit: touches at 0, 5000 and 6000 give visitCount 2, because 6000 − 0 reaches
                // the threshold while 5000 does not.
                this.lastVisitGameTime = gameTime;
            }
            this.lastEvidenceGameTime = gameTime;
            if (kind == HomeEvidenceKind.SLEEP) {
                this.sleepCount++;
                // Reads lastKnownPos after the optional update above, so the bed is recorded at
                // this touch's position when one is given.
                this.bedPos = this.lastKnownPos;
            } else if (kind == HomeEvidenceKind.BLOCK_STORAGE) {
                this.blockStorageInteractions++;
                this.storagePos = this.lastKnownPos;
            } else if (kind == HomeEvidenceKind.BLOCK_STORAGE_CHANGED) {
                this.blockStorageInteractions++;
                this.blockStorageMutations++;
                this.storagePos = this.lastKnownPos;
            } else if (kind == HomeEvidenceKind.PORTABLE_STORAGE) {
                this.portableStorageInteractions++;
            } else if (kind == HomeEvidenceKind.PORTABLE_STORAGE_CHANGED) {
                this.portableStorageInteractions++;
                this.portableStorageMutations++;
            } else if (kind == HomeEvidenceKind.PREPARATION_BLOCK_USE) {
                this.blockUseInteractions++;
            } else if (kind == HomeEvidenceKind.BLOCK_USE) {
                this.blockUseInteractions++;
            } else if (kind == HomeEvidenceKind.PRESENCE) {
                // Each PRESENCE touch adds a fixed 200 ticks, however much time has passed, so 24
                // samples reach 4800 and the 72000 cap is hit after 360 samples.
                this.presenceTicks = Math.min(this.presenceTicks + 200L, 72000L);
            }
        }

        /**
         * Four independent routes, any one of which is enough; score adds a flat bonus when it
         * holds.
         */
        private boolean hasOwnershipProof() {
            // One sleep alone never counts; it also needs a second visit, two block-storage
            // interactions, one storage change, or 4800 presence ticks.
            boolean sleptWithHistory = this.sleepCount > 0
                    && (this.visitCount >= 2
                    || this.blockStorageInteractions >= 2
                    || this.blockStorageMutations >= 1
                    || this.presenceTicks >= 4800L);
            // && binds tighter than ||, so this is three alternatives: two storage changes; six
            // interactions over two visits; or three interactions with 7200 presence ticks.
            boolean storageHome = this.blockStorageMutations >= 2
                    || this.blockStorageInteractions >= 6 && this.visitCount >= 2
                    || this.blockStorageInteractions >= 3 && this.presenceTicks >= 7200L;
            // Portable storage and general block use each need revisits and sustained presence as
            // well, because neither records a fixed position.
            boolean portableHome = this.portableStorageMutations >= 2
                    && this.visitCount >= 2
                    && this.presenceTicks >= 4800L;
            boolean usedLikeHome = this.blockUseInteractions >= 8
                    && this.visitCount >= 2
                    && this.presenceTicks >= 4800L;
            return sleptWithHistory || storageHome || portableHome || usedLikeHome;
        }

        /**
         * Sums capped per-counter contributions, adds the ownership bonus, subtracts the staleness
         * penalty and clamps. Example: one sleep (18), two block-storage interactions (8), two
         * visits (12) and 4800 presence ticks (4) give 42, and sleeping with a second visit adds
         * 18 for a total of 60.
         */
        private int score(long gameTime) {
            int score = 0;
            score += Math.min(36, this.sleepCount * 18);
            score += Math.min(34, this.blockStorageInteractions * 4);
            score += Math.min(38, this.blockStorageMutations * 12);
            score += Math.min(18, this.portableStorageInteractions * 3);
            score += Math.min(24, this.portableStorageMutations * 8);
            score += Math.min(20, this.blockUseInteractions * 3);
            // Integer division gives one point per full 1200 ticks; the 24-point cap is reached at
            // 28800 ticks, well below the 72000 presence cap.
            score += Math.min(24, (int) (this.presenceTicks / 1_200L));
            score += Math.min(24, this.visitCount * 6);
            if (this.hasOwnershipProof()) {
                score += 18;
            }
            // The penalty applies only once more than 216000 ticks have passed since the last
            // evidence; a candidate that was never touched is exempt.
            if (this.lastEvidenceGameTime >= 0L && gameTime - this.lastEvidenceGameTime > 216_000L) {
                score -= 18;
            }
            // The raw sum can reach 236 (every cap plus the bonus), so the upper clamp is needed,
            // while the lower one covers the penalty on a sparse candidate.
            return Math.max(0, Math.min(100, score));
        }

        /**
         * A cylinder test around lastKnownPos: horizontal distance within radius 34 and vertical
         * distance within 18. Example: dx 30 and dz 16 give 900 + 256 = 1156, which equals 34² and
         * so still counts as near.
         */
        private boolean isNear(ResourceKey<Level> currentDimension, BlockPos pos) {
            // The comparison is called on this.dimension, so a candidate must be built with a
            // non-null dimension.
            if (currentDimension == null || pos == null || !this.dimension.equals(currentDimension)) {
                return false;
            }
            int dx = pos.m_123341_() - this.lastKnownPos.m_123341_();
            int dy = Math.abs(pos.m_123342_() - this.lastKnownPos.m_123342_());
            int dz = pos.m_123343_() - this.lastKnownPos.m_123343_();
            return dy <= 18 && dx * dx + dz * dz <= 34 * 34;
        }
    }

    // Identifies a home area by dimension and a 32x16x32 block bucket.
    private static final class HomeKey {
        private final ResourceKey<Level> dimension;
        private final int bucketX;
        private final int bucketY;
        private final int bucketZ;

        private HomeKey(ResourceKey<Level> dimension, int bucketX, int bucketY, int bucketZ) {
            this.dimension = dimension;
            this.bucketX = bucketX;
            this.bucketY = bucketY;
            this.bucketZ = bucketZ;
        }

        /**
         * floorDiv rounds negative coordinates downward: x = −1 goes to bucket −1, not bucket 0 as
         * plain division would give, so buckets never straddle the origin.
         */
        private static HomeKey of(ResourceKey<Level> dimension, BlockPos pos) {
            return new HomeKey(
                    dimension,
                    Math.floorDiv(pos.m_123341_(), 32),
                    Math.floorDiv(pos.m_123342_(), 16),
                    Math.floorDiv(pos.m_123343_(), 32));
        }

        /**
         * Buckets are compared before the dimension, so equal keys need all three buckets and an
         * equal, non-null dimension.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof HomeKey other)) {
                return false;
            }
            return this.bucketX == other.bucketX
                    && this.bucketY == other.bucketY
                    && this.bucketZ == other.bucketZ
                    && this.dimension.equals(other.dimension);
        }

        /**
         * Built from the same four fields as equals, so equal keys hash alike when used in
         * hash-based collections.
         */
        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.bucketX;
            result = 31 * result + this.bucketY;
            result = 31 * result + this.bucketZ;
            return result;
        }
    }

    /**
     * Immutable proposal for a checkpoint, compared against a rival with isBetterThan and dropped
     * once isFresh fails.
     */
    private static final class PendingCheckpointCandidate {
        private final CheckpointKind kind;
        private final String reason;
        private final int score;
        private final int tier;
        private final long gameTime;

        private PendingCheckpointCandidate(CheckpointKind kind, String reason, int score, int tier, long gameTime) {
            // A null kind becomes UNKNOWN, so isBetterThan can read kind.strength without a null
            // check.
            this.kind = kind == null ? CheckpointKind.UNKNOWN : kind;
            this.reason = reason == null || reason.isEmpty() ? "checkpoint_pending_candidate" : reason;
            this.score = score;
            this.tier = tier;
            this.gameTime = gameTime;
        }

        /**
         * The window is inclusive and looks only backwards: stamped at 1000, it is fresh from 1000
         * to 10600, and never fresh before 1000.
         */
        private boolean isFresh(long now) {
            return now >= this.gameTime && now - this.gameTime <= 9600L;
        }

        /**
         * Ranks by tier, then kind strength, then score; a full tie returns false, so the existing
         * candidate keeps its place, and any candidate beats null.
         */
        private boolean isBetterThan(PendingCheckpointCandidate other) {
            if (other == null) {
                return true;
            }
            if (this.tier != other.tier) {
                return this.tier > other.tier;
            }
            if (this.kind.strength != other.kind.strength) {
                return this.kind.strength > other.kind.strength;
            }
            return this.score > other.score;
        }
    }

    /**
     * strength runs from 0 to 5 and is the second ranking key after tier in
     * PendingCheckpointCandidate.isBetterThan.
     */
    private enum CheckpointKind {
        UNKNOWN(0, false),
        SAFE_CANDIDATE(1, false),
        GENERIC_SAFE(2, false),
        SAFE_STABLE(2, false),
        PAUSE_SAFE(2, false),
        LOGOUT_SAFE(2, false),
        MOVEMENT_SAFE(3, false),
        ESCAPE_SAFE(3, true),
        SECURED_PATH(4, false),
        SAFE_POCKET_INSIDE_PROBLEM(4, false),
        ADAPTIVE_AREA(4, false),
        SAFE_OUTSIDE_DANGER(4, true),
        LOOT_SECURED(4, true),
        SAFE_TELEPORT_ARRIVAL(4, true),
        DIMENSION_ARRIVAL_SECURED(4, true),
        HOME_RETURN(4, true),
        CAVE_ENTRY(5, false),
        STRUCTURE_ENTRY(5, false),
        STRUCTURE_THRESHOLD_ENTRY(5, false),
        STRUCTURE_UNLOCK_ENTRY(5, false),
        DANGER_ENTRY(5, false),
        DANGEROUS_STANDOFF(5, false),
        WOUNDED_DANGER(5, false),
        DIMENSION_ENTRY(5, false),
        PRE_DIMENSION(5, false),
        BEFORE_COMMITMENT(5, false),
        PREPARED_DEPARTURE(5, false),
        TEMPORARY_CAMP(5, false),
        HOME_BASE(5, false),
        HOME_TELEPORT(5, true),
        HOME_RETURN_AFTER_SURVIVAL(5, true),
        DESPERATE_ESCAPE(5, true),
        VALUABLE_LOOT_SECURED(5, true),
        DUNGEON_CLEARED(5, true),
        STRUCTURE_CLEARED(5, true),
        EVENT_SURVIVED(5, true),
        BASE_DEFENDED(5, true),
        BOSS_HUNT(5, false),
        BOSS_ENTRY(5, false),
        BOSS_RESOLVED(5, true),
        BOSS_EXIT(5, true);

        private final int strength;
        private final boolean resolutionCheckpoint;

        CheckpointKind(int strength, boolean resolutionCheckpoint) {
            this.strength = strength;
            this.resolutionCheckpoint = resolutionCheckpoint;
        }
    }

    /**
     * Per-player result of a checkpoint evaluation; several are folded into one with merge, and
     * finish must run last.
     */
    private static final class CheckpointContext {
        /**
         * merge ignores any context whose seenPlayer is false, so a context only takes part once
         * this is set.
         */
        private boolean seenPlayer;
        private int score;
        private boolean safeEnough;
        private boolean allPlayersSafeEnough;
        private boolean safeCandidate;
        private boolean safeStable;
        private boolean safeButDangerNear;
        private boolean dangerousStandoffSafe;
        private boolean woundedDangerSafe;
        private boolean playableDangerCheckpoint;
        private boolean safePocketInsideProblemSafe;
        private boolean dangerEntry;
        private boolean spawnerEntrySafe;
        private boolean dungeonEntrySafe;
        private boolean structureUnlockEntrySafe;
        private boolean structureThresholdEntrySafe;
        private boolean structureEntrySafe;
        private boolean caveEntrySafe;
        private boolean adaptiveNaturalAreaSafe;
        private boolean adaptiveStructureAreaSafe;
        private boolean bossBoundaryEntrySafe;
        private boolean dimensionEntry;
        private boolean preDimensionEntrySafe;
        private boolean teleportTransition;
        private boolean homeTeleportArrivalSafe;
        private boolean dimensionArrivalSecuredSafe;
        private boolean safeTeleportArrivalSafe;
        private boolean teleportLandingRisk;
        private boolean activeDanger;
        private boolean trappedDanger;
        private boolean suddenDeathRisk;
        private boolean rollbackTechnicalInstability;
        private boolean alwaysSafe;
        private boolean homeSafe;
        private boolean homeThreat;
        private boolean homeReturnSafe;
        private boolean homeReturnAfterSurvivalSafe;
        private boolean preparedDepartureSafe;
        private boolean beforeCommitmentSafe;
        private boolean securedPathSafe;
        private boolean temporaryCampSafe;
        private boolean temporaryHomeInsideProblemSafe;
        private boolean eventSurvivedSafe;
        private boolean baseDefendedSafe;
        private boolean dungeonClearedSafe;
        private boolean structureClearedSafe;
        private boolean valuableLootSecuredSafe;
        private boolean lootSecuredSafe;
        private boolean safeOutsideDangerSafe;
        private boolean desperateEscapeSafe;
        private boolean pauseSafe;
        private boolean logoutSafe;
        private boolean movementSafe;
        private boolean escapeSafe;
        private boolean bossHuntProgressSafe;
        private boolean bossEntrySafe;
        private boolean bossResolvedSafe;
        private boolean bossExitSafe;
        private String reason = "";

        /**
         * Starting point for merging: seenPlayer false lets the first merged context supply the
         * reason, and allPlayersSafeEnough true is the identity for the AND in merge. If nothing
         * is merged, safeEnough stays false.
         */
        private static CheckpointContext empty() {
            CheckpointContext context = new CheckpointContext();
            context.score = 0;
            context.safeEnough = false;
            context.allPlayersSafeEnough = true;
            context.safeCandidate = false;
            context.safeStable = false;
            return context;
        }

        /**
         * A standalone mid-range context already marked as seen, safe and a candidate, but not
         * stable.
         */
        private static CheckpointContext neutral() {
            CheckpointContext context = new CheckpointContext();
            context.seenPlayer = true;
            context.score = 50;
            context.safeEnough = true;
            context.allPlayersSafeEnough = true;
            context.safeCandidate = true;
            context.safeStable = false;
            context.reason = "checkpoint_neutral";
            return context;
        }

        /**
         * Score takes the maximum, nearly every flag is ORed in, and allPlayersSafeEnough is ANDed
         * with each player's own safeEnough, so one unsafe player is remembered even when another
         * player is safe.
         */
        private void merge(CheckpointContext other) {
            if (other == null || !other.seenPlayer) {
                return;
            }
            // Worked out before seenPlayer and score change below; ties go to the later context,
            // so merging score 40 "A" and then score 40 "B" leaves reason "B".
            boolean otherIsBestReason = !this.seenPlayer || other.score >= this.score;
            this.seenPlayer = true;
            this.score = Math.max(this.score, other.score);
            this.safeEnough |= other.safeEnough;
            this.allPlayersSafeEnough &= other.safeEnough;
            this.safeCandidate |= other.safeCandidate;
            this.safeStable |= other.safeStable;
            this.safeButDangerNear |= other.safeButDangerNear;
            this.dangerousStandoffSafe |= other.dangerousStandoffSafe;
            this.woundedDangerSafe |= other.woundedDangerSafe;
            this.playableDangerCheckpoint |= other.playableDangerCheckpoint;
            this.safePocketInsideProblemSafe |= other.safePocketInsideProblemSafe;
            this.dangerEntry |= other.dangerEntry;
            this.spawnerEntrySafe |= other.spawnerEntrySafe;
            this.dungeonEntrySafe |= other.dungeonEntrySafe;
            this.structureUnlockEntrySafe |= other.structureUnlockEntrySafe;
            this.structureThresholdEntrySafe |= other.structureThresholdEntrySafe;
            this.structureEntrySafe |= other.structureEntrySafe;
            this.caveEntrySafe |= other.caveEntrySafe;
            this.adaptiveNaturalAreaSafe |= other.adaptiveNaturalAreaSafe;
            this.adaptiveStructureAreaSafe |= other.adaptiveStructureAreaSafe;
            this.bossBoundaryEntrySafe |= other.bossBoundaryEntrySafe;
            this.dimensionEntry |= other.dimensionEntry;
            this.preDimensionEntrySafe |= other.preDimensionEntrySafe;
            this.teleportTransition |= other.teleportTransition;
            this.homeTeleportArrivalSafe |= other.homeTeleportArrivalSafe;
            this.dimensionArrivalSecuredSafe |= other.dimensionArrivalSecuredSafe;
            this.safeTeleportArrivalSafe |= other.safeTeleportArrivalSafe;
            this.teleportLandingRisk |= other.teleportLandingRisk;
            this.activeDanger |= other.activeDanger;
            this.trappedDanger |= other.trappedDanger;
            this.suddenDeathRisk |= other.suddenDeathRisk;
            this.rollbackTechnicalInstability |= other.rollbackTechnicalInstability;
            this.homeSafe |= other.homeSafe;
            this.homeThreat |= other.homeThreat;
            this.homeReturnSafe |= other.homeReturnSafe;
            this.homeReturnAfterSurvivalSafe |= other.homeReturnAfterSurvivalSafe;
            this.preparedDepartureSafe |= other.preparedDepartureSafe;
            this.beforeCommitmentSafe |= other.beforeCommitmentSafe;
            this.securedPathSafe |= other.securedPathSafe;
            this.temporaryCampSafe |= other.temporaryCampSafe;
            this.temporaryHomeInsideProblemSafe |= other.temporaryHomeInsideProblemSafe;
            this.eventSurvivedSafe |= other.eventSurvivedSafe;
            this.baseDefendedSafe |= other.baseDefendedSafe;
            this.dungeonClearedSafe |= other.dungeonClearedSafe;
            this.structureClearedSafe |= other.structureClearedSafe;
            this.valuableLootSecuredSafe |= other.valuableLootSecuredSafe;
            this.lootSecuredSafe |= other.lootSecuredSafe;
            this.safeOutsideDangerSafe |= other.safeOutsideDangerSafe;
            this.desperateEscapeSafe |= other.desperateEscapeSafe;
            this.pauseSafe |= other.pauseSafe;
            this.logoutSafe |= other.logoutSafe;
            this.movementSafe |= other.movementSafe;
            this.escapeSafe |= other.escapeSafe;
            this.bossHuntProgressSafe |= other.bossHuntProgressSafe;
            this.bossEntrySafe |= other.bossEntrySafe;
            this.bossResolvedSafe |= other.bossResolvedSafe;
            this.bossExitSafe |= other.bossExitSafe;
            this.alwaysSafe |= other.alwaysSafe;
            // An empty reason is also filled from a lower-scoring context, so the result carries
            // some reason whenever a merged context had one.
            if (otherIsBestReason || this.reason.isEmpty()) {
                this.reason = other.reason;
            }
        }

        /**
         * Only ever clears safeEnough, never sets it: any danger, threat or instability flag, or
         * one unsafe player, vetoes it, and the score is then clamped to 0–100.
         */
        private void finish() {
            if (this.trappedDanger
                    || this.suddenDeathRisk
                    || this.teleportLandingRisk
                    || this.activeDanger
                    || this.rollbackTechnicalInstability
                    || this.homeThreat
                    || !this.allPlayersSafeEnough) {
                this.safeEnough = false;
            }
            this.score = Math.max(0, Math.min(100, this.score));
        }
    }

    /**
     * Immutable area description; NONE stands for no adaptive area, with every flag false and
     * score 0.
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

    private static final class StructureThresholdEvidence {
        /**
         * NONE passes "none" directly; the constructor's "structure_threshold" default applies
         * only to a null or empty source.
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

    private static final class DangerStructureEvidence {
        /**
         * NONE has every entry flag false and a boss boundary score of 0.
         */
        private static final DangerStructureEvidence NONE = new DangerStructureEvidence(false, false, false, false, 0);

        private final boolean spawnerEntry;
        private final boolean dungeonEntry;
        private final boolean structureEntry;
        private final boolean bossBoundaryEntry;
        private final int bossBoundaryScore;

        private DangerStructureEvidence(
                boolean spawnerEntry,
                boolean dungeonEntry,
                boolean structureEntry,
                boolean bossBoundaryEntry,
                int bossBoundaryScore) {
            this.spawnerEntry = spawnerEntry;
            this.dungeonEntry = dungeonEntry;
            this.structureEntry = structureEntry;
            this.bossBoundaryEntry = bossBoundaryEntry;
            this.bossBoundaryScore = bossBoundaryScore;
        }
    }
}

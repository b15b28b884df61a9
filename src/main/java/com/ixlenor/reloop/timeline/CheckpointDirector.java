/*
 * Turns each player's per-tick movement, health and teleports, plus evidence reported by other
 * code, into time-limited signals and scores stored per player. tickPlayer compares the current
 * position, rotation and health with a snapshot from the previous tick, records sudden damage,
 * falls, movement and idle pauses, and calls markTeleportTransition when the player changes
 * dimension or jumps far. The public mark methods each find or create the player's
 * PlayerCheckpointState and set "until" game times, or add to capped scores tied to one dimension
 * and position. A score restarts whenever new evidence falls outside the current area.
 * PendingCheckpointCandidate holds one proposed checkpoint and decides whether it is still fresh
 * and whether it outranks another.
 */
package com.ixlenor.reloop.timeline;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class CheckpointDirector {
    private static final long SAFE_TELEPORT_ARRIVAL_MAX_TICKS = 72_000L;
    /**
     * Squared distances avoid square roots in comparisons; 324 is an 18-block radius squared.
     */
    private static final double TELEPORT_ARRIVAL_RADIUS_SQR = 324.0;
    private static final long ALWAYS_SAFE_MIN_TICKS = 54_000L;
    private static final long ALWAYS_SAFE_MAX_TICKS = 108_000L;
    /**
     * 4096, or 64 blocks squared, compared in tickPlayer against the squared distance moved since
     * the previous tick.
     */
    private static final double TELEPORT_DISTANCE_SQR = 64.0 * 64.0;
    private static final double HOSTILE_SCAN_RADIUS = 22.0;
    private static final double HOSTILE_NEAR_RADIUS = 10.0;
    private static final double HOSTILE_AHEAD_RADIUS = 5.0;
    private static final int SPAWNER_SCAN_RADIUS = 12;
    private static final int SAFE_CLAIM_SCAN_RADIUS = 14;
    private static final int TRANSITION_SCAN_RADIUS = 4;
    private static final int LOOK_AHEAD_STEPS = 12;
    private static final int HOME_BUCKET_SIZE = 32;
    private static final int HOME_VERTICAL_BUCKET_SIZE = 16;
    private static final int HOME_MAX_CANDIDATES_PER_PLAYER = 8;
    private static final long HOME_STRONG_HISTORY_TICKS = 14_400L;
    private static final long HOME_MIN_PRESENCE_FOR_SLEEP_PROOF_TICKS = 4_800L;
    private static final int HOME_CONFIRM_SCORE = 72;
    private static final int HOME_RADIUS = 34;
    private static final int HOME_VERTICAL_RADIUS = 18;

    /**
     * The mark methods and tickPlayer all create an entry with computeIfAbsent, so whichever runs
     * first for a player creates its state.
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
    private final LoopCaseTracker loopCaseTracker = new LoopCaseTracker();
    private boolean loopCaseTrackerLoadedFromWorldData;

    /**
     * Must run once per tick for each player, because every delta it computes is measured against
     * the snapshot the previous call stored.
     */
    public void tickPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Without a server or a ServerLevel nothing is recorded, not even the snapshot, so the
        // next valid tick compares against older data.
        if (player.m_20194_() != null && player.m_9236_() instanceof ServerLevel level) {
            long now = player.m_20194_().m_129783_().m_46467_();
            UUID playerId = player.m_20148_();
            PlayerCheckpointState state = playerStates.computeIfAbsent(playerId, ignored -> new PlayerCheckpointState());

            ResourceKey<Level> dimension = level.m_46472_();
            double x = player.m_20185_();
            double y = player.m_20186_();
            double z = player.m_20189_();
            float health = player.m_21223_();
            float yRot = player.m_146908_();
            float xRot = player.m_146909_();

            // On a player's first tick there is no snapshot to compare against, so only the idle
            // start time and the snapshot are set.
            if (state.initialized) {
                // A null stored dimension does not count as a change, so only a real switch
                // between two known dimensions triggers this.
                boolean dimensionChanged = state.dimension != null && !state.dimension.equals(dimension);
                double dx = x - state.x;
                double dy = y - state.y;
                double dz = z - state.z;
                double distanceSqr = dx * dx + dy * dy + dz * dz;

                // A dimension switch or a large jump between ticks counts as a teleport
                if (dimensionChanged || distanceSqr >= TELEPORT_DISTANCE_SQR) {
                    // This runs before the snapshot is overwritten, so the arrival position that
                    // markTeleportTransition records is the player's current, post-jump position.
                    markTeleportTransition(player, dimensionChanged ? "dimension_change" : "position_jump");
                }

                // Positive when health dropped since the previous tick and negative after healing,
                // so healing never counts as sudden damage.
                float damage = state.health - health;
                // If m_21233_ returns 20, a drop counts at 4.4 or more (max of 4 and 4.4), or at
                // 2.4 or more when health ends at 6 or below; going from 7 to 4.5 qualifies
                // through the second rule.
                float suddenDamageThreshold = Math.max(4.0f, player.m_21233_() * 0.22f);
                float lowHealthDamageThreshold = Math.max(2.0f, player.m_21233_() * 0.12f);
                boolean lowAfterDamage = health <= Math.max(4.0f, player.m_21233_() * 0.30f);
                if (damage >= suddenDamageThreshold || (lowAfterDamage && damage >= lowHealthDamageThreshold)) {
                    state.lastSuddenDamageGameTime = now;
                }

                double horizontalSpeedSqr = dx * dx + dz * dz;
                // A downward step of more than 0.75 in one tick, or f_19789_ of at least 4, marks
                // fall risk.
                boolean fallingHard = dy < -0.75d || player.f_19789_ >= 4.0f;
                if (fallingHard || player.f_19789_ >= 7.0f) {
                    state.lastFallRiskGameTime = now;
                }

                // 0.0009 is 0.03 squared, so a tiny drift, a half-degree turn, any health change
                // or any of the three player flags ends an idle stretch.
                boolean moved = distanceSqr > 0.0009d
                        || Math.abs(yRot - state.yRot) > 0.5f
                        || Math.abs(xRot - state.xRot) > 0.5f
                        || Math.abs(health - state.health) > 0.01f
                        || player.m_20142_()
                        || player.m_6069_()
                        || player.m_21255_();
                if (moved) {
                    // Restarting the idle start on every active tick means the pause branch only
                    // fires after 160 unbroken inactive ticks.
                    state.pauseLikeIdleSinceGameTime = now;
                    // A movement-safe check runs at most once per 100 ticks, and a signal is
                    // raised at most once per 3600 ticks; it then stays active for 900 ticks.
                    if (now - state.lastMovementSafeSampleGameTime >= 100L
                            && now - state.lastMovementSafeSignalGameTime >= 3600L
                            && !fallingHard
                            && player.m_20096_()
                            && horizontalSpeedSqr >= 0.01d
                            && isMovementSafeCandidate(level, player, player.m_20183_())) {
                        state.movementSafeSignalUntilGameTime = now + 900L;
                        state.lastMovementSafeSignalGameTime = now;
                        state.lastMovementSafeSampleGameTime = now;
                    } else if (now - state.lastMovementSafeSampleGameTime >= 100L) {
                        state.lastMovementSafeSampleGameTime = now;
                    }
                } else if (state.pauseLikeIdleSinceGameTime >= 0L
                        && now - state.pauseLikeIdleSinceGameTime >= 160L
                        && now - state.lastPauseSignalGameTime >= 4800L) {
                    state.pauseSignalUntilGameTime = now + 600L;
                    state.lastPauseSignalGameTime = now;
                }
            } else {
                state.pauseLikeIdleSinceGameTime = now;
            }

            // The snapshot is stored after all comparisons, so the next tick measures its changes
            // against this tick.
            state.initialized = true;
            state.dimension = dimension;
            state.x = x;
            state.y = y;
            state.z = z;
            state.health = health;
            state.yRot = yRot;
            state.xRot = xRot;

            // Home presence is updated on every valid tick, including the first one.
            updateHomePresence(player, level, player.m_20183_(), now);
        }
    }

    /**
     * Opens three windows from now: 160 ticks for the teleport signal, 240 for landing to settle
     * and 900 for judging the arrival. It also drops signals tied to where the player was before.
     */
    public void markTeleportTransition(ServerPlayer player, String source) {
        if (player == null) {
            return;
        }
        if (player.m_20194_() != null) {
            long now = player.m_20194_().m_129783_().m_46467_();
            PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
            state.teleportSignalUntilGameTime = now + 160L;
            state.teleportLandingStabilizeUntilGameTime = now + 240L;
            state.teleportArrivalEvaluationUntilGameTime = now + 900L;
            state.teleportSignalGameTime = now;
            // A null source becomes "teleport", and that stored value is what the dimension test
            // and the tracker receive.
            state.teleportSource = source == null ? "teleport" : source;
            state.teleportArrivalDimension = player.m_9236_().m_46472_();
            state.teleportArrivalPos = player.m_20183_().m_7949_();
            state.teleportArrivalFromDimensionChange = dimensionChangedSource(state.teleportSource);
            // -1 is the reset value for these until-times; any earlier arrival outcome is
            // discarded so the new arrival is judged fresh.
            state.homeTeleportArrivalSignalUntilGameTime = -1L;
            state.safeTeleportArrivalSignalUntilGameTime = -1L;
            state.dimensionArrivalSecuredSignalUntilGameTime = -1L;
            state.calmAreaSinceGameTime = -1L;
            // The tracker is told about every teleport, and also gets a dimension case when the
            // source stands for a dimension change.
            loopCaseTracker.markTeleportCase(player, state.teleportSource);
            if (dimensionChangedSource(state.teleportSource)) {
                loopCaseTracker.markDimensionCase(player);
            }
            state.pauseSignalUntilGameTime = -1L;
            state.logoutSignalUntilGameTime = -1L;
            state.homeReturnSignalUntilGameTime = -1L;
            state.returnedHomeAfterSurvivalSignalUntilGameTime = -1L;
            state.preparedDepartureSignalUntilGameTime = -1L;
            state.preDimensionEntrySignalUntilGameTime = -1L;
            // Intent, adaptive-area, dungeon and event-survival progress is cleared along with the
            // single signals, so none of it carries over to the arrival area.
            clearStructureEntryIntentState(state);
            state.commitmentActionSignalUntilGameTime = -1L;
            clearAdaptiveAreaState(state);
            clearDungeonClearState(state);
            clearEventSurvivalState(state);
            state.valuableLootSignalUntilGameTime = -1L;
            state.safePocketInsideProblemSignalUntilGameTime = -1L;
            state.securedPathSignalUntilGameTime = -1L;
            state.temporaryCampSignalUntilGameTime = -1L;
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
    }

    /**
     * Opens a short 160-tick logout window and changes no other state.
     */
    public void markLogoutCheckpointCandidate(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (player.m_20194_() != null) {
            long now = player.m_20194_().m_129783_().m_46467_();
            PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
            state.logoutSignalUntilGameTime = now + 160L;
        }
    }

    /**
     * Evidence scores below 8 are ignored. The position, dimension and source always follow the
     * newest accepted call.
     */
    public void markStructureUnlockCandidate(ServerPlayer player, BlockPos pos, int evidenceScore, String source) {
        if (player == null || pos == null) {
            return;
        }
        if (player.m_20194_() != null && player.m_9236_() instanceof ServerLevel level) {
            if (evidenceScore < 8) {
                return;
            }
            long now = player.m_20194_().m_129783_().m_46467_();
            PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
            state.structureUnlockSignalUntilGameTime = now + 3600L;
            state.structureUnlockDimension = level.m_46472_();
            state.structureUnlockPos = pos.m_7949_();
            // Keeps the largest score seen, capped at 64: with a stored 20, a new 12 leaves 20 and
            // a new 80 gives 64. The score is not reset when the position moves.
            state.structureUnlockScore = Math.min(64, Math.max(state.structureUnlockScore, evidenceScore));
            state.structureUnlockSource = source == null || source.isEmpty() ? "structure_unlock" : source;
        }
    }

    /**
     * Calls within 2400 ticks of the last accepted one are dropped without refreshing the window;
     * an accepted call opens a 900-tick signal.
     */
    public void markCommitmentActionCandidate(ServerPlayer player, String source) {
        if (player == null) {
            return;
        }
        if (player.m_20194_() != null) {
            long now = player.m_20194_().m_129783_().m_46467_();
            PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
            if (now - state.lastCommitmentActionSignalGameTime < 2400L) {
                return;
            }
            state.commitmentActionSignalUntilGameTime = now + 900L;
            state.lastCommitmentActionSignalGameTime = now;
            state.commitmentActionSource = source == null || source.isEmpty() ? "commitment_action" : source;
        }
    }

    /**
     * Adds positive evidence to one score per area; evidence of zero or less is ignored without
     * touching the state.
     */
    public void markSecuredPathEvidence(ServerPlayer player, BlockPos pos, int evidenceScore, String source) {
        if (player == null || pos == null) {
            return;
        }
        if (player.m_20194_() != null && player.m_9236_() instanceof ServerLevel level) {
            if (evidenceScore <= 0) {
                return;
            }
            long now = player.m_20194_().m_129783_().m_46467_();
            PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
            // Evidence outside the current area restarts the score, the anchor position and the
            // first-evidence time at this call.
            boolean sameArea = isSameSecuredPathArea(state, level.m_46472_(), pos, now);
            if (!sameArea) {
                state.securedPathEvidenceScore = 0;
                state.securedPathDimension = level.m_46472_();
                state.securedPathPos = pos.m_7949_();
                state.firstSecuredPathEvidenceGameTime = now;
            }
            // Covers state whose area matched but whose first-evidence time still holds the -1
            // reset value.
            if (state.firstSecuredPathEvidenceGameTime < 0L) {
                state.firstSecuredPathEvidenceGameTime = now;
            }
            // Scores add up and cap at 64, so 40 followed by 30 stores 64.
            state.securedPathEvidenceScore = Math.min(64, state.securedPathEvidenceScore + evidenceScore);
            state.lastSecuredPathEvidenceGameTime = now;
            state.securedPathSource = source == null || source.isEmpty() ? "secured_path" : source;
            // The 3600-tick signal is set or extended only once isMatureSecuredPath accepts the
            // accumulated state; until then evidence just accumulates.
            if (isMatureSecuredPath(state, now)) {
                state.securedPathSignalUntilGameTime = now + 3600L;
            }
        }
    }

    /**
     * Builds camp evidence for one area from three scores: the total, an anchor part and a
     * portable part. It also counts separate visits before deciding on a signal.
     */
    public void markTemporaryCampEvidence(ServerPlayer player, BlockPos pos, int evidenceScore, String source) {
        if (player == null || pos == null) {
            return;
        }
        if (player.m_20194_() != null && player.m_9236_() instanceof ServerLevel level) {
            if (evidenceScore <= 0) {
                return;
            }
            long now = player.m_20194_().m_129783_().m_46467_();
            PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
            boolean sameArea = isSameTemporaryCampArea(state, level.m_46472_(), pos, now);
            if (!sameArea) {
                state.temporaryCampEvidenceScore = 0;
                state.temporaryCampAnchorScore = 0;
                state.temporaryCampPortableScore = 0;
                state.temporaryCampDimension = level.m_46472_();
                state.temporaryCampPos = pos.m_7949_();
                state.firstTemporaryCampEvidenceGameTime = now;
                state.temporaryCampVisitCount = 0;
                state.lastTemporaryCampVisitGameTime = -1L;
            }
            if (state.firstTemporaryCampEvidenceGameTime < 0L) {
                state.firstTemporaryCampEvidenceGameTime = now;
            }
            // Evidence at least 1200 ticks after the previous report counts as a new visit, capped
            // at 32. Reports at ticks 0, 600 and 1900 give two visits, because the gap from 600 to
            // 1900 is 1300.
            boolean newVisit = state.lastTemporaryCampVisitGameTime < 0L
                    || now - state.lastTemporaryCampVisitGameTime >= 1200L;
            if (newVisit) {
                state.temporaryCampVisitCount = Math.min(32, state.temporaryCampVisitCount + 1);
            }
            // Updated on every call, so a steady stream of reports less than 1200 ticks apart
            // stays a single visit.
            state.lastTemporaryCampVisitGameTime = now;
            state.temporaryCampEvidenceScore = Math.min(64, state.temporaryCampEvidenceScore + evidenceScore);
            // The anchor test runs first, so evidence that matches both kinds only raises the
            // anchor score. The total score always grows either way.
            if (isTemporaryCampAnchorEvidence(source, evidenceScore)) {
                state.temporaryCampAnchorScore = Math.min(64, state.temporaryCampAnchorScore + evidenceScore);
            } else if (isTemporaryCampPortableEvidence(source)) {
                state.temporaryCampPortableScore = Math.min(64, state.temporaryCampPortableScore + evidenceScore);
            }
            state.lastTemporaryCampEvidenceGameTime = now;
            state.temporaryCampSource = source == null || source.isEmpty() ? "temporary_home" : source;
            // Evaluated after every accepted report so that a signal can follow right away.
            maybeSignalTemporaryCamp(state, now);
        }
    }

    /**
     * Records fights near one area, with a cap of 128 instead of 64, and also records the position
     * as the latest danger area.
     */
    public void markRaidOrEventSurvivalEvidence(
            ServerPlayer player,
            BlockPos pos,
            int evidenceScore,
            boolean baseDefenseEvidence,
            String source
    ) {
        if (player == null || pos == null) {
            return;
        }
        if (player.m_20194_() != null && player.m_9236_() instanceof ServerLevel level) {
            if (evidenceScore <= 0) {
                return;
            }
            long now = player.m_20194_().m_129783_().m_46467_();
            PlayerCheckpointState state = playerStates.computeIfAbsent(player.m_20148_(), ignored -> new PlayerCheckpointState());
            boolean sameArea = isSameEventSurvivalArea(state, level.m_46472_(), pos, now);
            if (!sameArea) {
                state.eventSurvivalEvidenceScore = 0;
                state.baseDefenseEvidenceScore = 0;
                state.eventSurvivalKillCount = 0;
                state.eventSurvivalDimension = level.m_46472_();
                state.eventSurvivalPos = pos.m_7949_();
                state.firstEventSurvivalEvidenceGameTime = now;
            }
            if (state.firstEventSurvivalEvidenceGameTime < 0L) {
                state.firstEventSurvivalEvidenceGameTime = now;
            }
            state.eventSurvivalEvidenceScore = Math.min(128, state.eventSurvivalEvidenceScore + evidenceScore);
            // Increments by exactly one per accepted call whatever the evidence score, so it
            // counts reports rather than score.
            state.eventSurvivalKillCount = Math.min(128, state.eventSurvivalKillCount + 1);
            if (baseDefenseEvidence) {
                state.baseDefenseEvidenceScore = Math.min(128, state.baseDefenseEvidenceScore + evidenceScore);
            }
            state.lastEventSurvivalEvidenceGameTime = now;
            state.eventSurvivalSource = source == null || source.isEmpty() ? "event_survival" : source;
            // Event evidence also refreshes the general danger and survival-pressure times and
            // moves the danger area to this position.
            state.lastDangerSeenGameTime = now;
            state.lastSurvivalPressureGameTime = now;
            state.lastDangerAreaDimension = level.m_46472_();
            state.lastDangerAreaPos = pos.m_7949_();
            // The 4800-tick survived signal is set only once isMatureEventSurvival accepts the
            // accumulated state.
            if (isMatureEventSurvival(state, now)) {
                state.eventSurvivedSignalUntilGameTime = now + 4800L;
            }
        }
    }

    /**
     * An immutable proposal of one checkpoint with its kind, reason, score, tier and creation game
     * time. A null kind or an empty reason is replaced by a default, so the comparisons never see
     * null.
     */
    private static final class PendingCheckpointCandidate {
        private final CheckpointKind kind;
        private final String reason;
        private final int score;
        private final int tier;
        private final long gameTime;

        private PendingCheckpointCandidate(CheckpointKind kind, String reason, int score, int tier, long gameTime) {
            this.kind = kind == null ? CheckpointKind.UNKNOWN : kind;
            this.reason = reason != null && !reason.isEmpty() ? reason : "checkpoint_pending_candidate";
            this.score = score;
            this.tier = tier;
            this.gameTime = gameTime;
        }

        /**
         * Fresh for 9600 ticks after creation: created at 1000, it is fresh through 10600. A
         * creation time later than now, for example after the game time moved backwards, is never
         * fresh.
         */
        private boolean isFresh(long now) {
            return now >= this.gameTime && now - this.gameTime <= 9600L;
        }

        // Compares by tier first, then by kind strength, then by score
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
            // Every comparison is strict, so a candidate equal in tier, strength and score is not
            // better and does not replace the other.
            return this.score > other.score;
        }
    }
}

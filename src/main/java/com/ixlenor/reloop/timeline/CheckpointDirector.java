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
 *
 * Collects per-player checkpoint evidence into PlayerCheckpointState objects keyed by player UUID,
 * each created lazily by the first mark call that needs it. Most marks either add capped scores
 * for an area, resetting them when the new position is not judged the same area, or push a "signal
 * until" tick deadline forward from the current tick. shouldRunUrgentCheckpointCheck later reads
 * all those deadlines, recent sudden damage and the LoopCaseTracker, and lets a positive answer
 * through at most once per 40 ticks per player. Loop-case death and logout marks load the tracker
 * from ReLoopWorldData before updating it and save it afterwards only when it is dirty.
 *
 * Decides, each time a trigger asks, whether the active checkpoint should be replaced, and returns
 * a Decision to renew, block or wait. evaluate builds a CheckpointContext for the trigger player
 * and party, and feeds a LoopCaseTracker. It then works out several "due" conditions from
 * checkpoint age, per-player schedules and context flags, and runs a fixed chain of blocking
 * checks. After the caller actually renews, markCheckpointRenewed must be called so the per-player
 * maps record the accepted score, tier and kind, the next scheduled tick and the high-value
 * timestamps that the next evaluate reads. All state is per player UUID and lives only in this
 * instance, except the tracker, which is loaded from and saved back to ReLoopWorldData.
 *
 * Keeps per-player checkpoint bookkeeping in maps keyed by UUID, and provides the helpers that
 * reset short-lived signals, translate a CheckpointContext into a LoopCaseTracker observation, and
 * decide whether a position falls inside the time and distance windows of remembered places. These
 * places are a home-preparation spot, a temporary camp, an adaptive area, a boss-resolved area and
 * a structure approach. Most windows are stored as an "until" game time, with -1L meaning no
 * active signal, so gameTime comparisons alone decide whether they still apply. The
 * LoopCaseTracker is loaded from world data at most once, until clear() resets that flag, and is
 * written back only when it reports itself dirty.
 *
 * Decides from the evidence stored in a shared PlayerCheckpointState whether a player's recorded
 * checkpoint evidence still applies at a given dimension, position and game time. Each kind of
 * evidence (event survival, dungeon clear, secured path, loot, valuable loot, boss hunt, teleport
 * arrival, danger area, temporary camp) keeps an anchor dimension, an anchor position and
 * timestamps. The "same area" checks gate on dimension, a time window and a squared-distance
 * radius; the "fresh evidence" checks add a minimum score; the "mature" and "settled" checks test
 * age or strength. The temporary-camp helpers also write state, and buildContext merges per-player
 * analysis across connected players into one CheckpointContext.
 *
 * Rates one server player, at one game time, as a checkpoint moment, and returns a
 * CheckpointContext with a score from 0 to 100, many situation flags and a reason. analyzePlayer
 * first reads the surroundings through helper checks: enclosure, escape directions, hostiles,
 * spawner-like blocks, claim blocks, transition blocks and danger ahead. It combines those with a
 * PlayerCheckpointState kept per player UUID, whose last-seen times and until-game-time windows
 * carry evidence between calls. Each call both reads and writes that state, so the result depends
 * on how often and in what order the same player is analyzed. Small immutable holder classes carry
 * the results of the helper scans into the main method.
 *
 * Decides, per player, what kind of checkpoint a situation deserves and whether it may overwrite
 * the current one. A CheckpointContext of boolean situation flags and a score is classified three
 * ways: reasonFor gives a label, checkpointKindFor gives a CheckpointKind, and tierFor gives a
 * rank from 1 to 5. Strong candidates can be parked per player and later become usable once the
 * current checkpoint's age reaches 54,000. canReplaceCurrentCheckpointKind gates replacement by
 * kind strength, due flags, age and score, and randomWindowAfterRenewal picks the next wait.
 *
 * Chooses randomized checkpoint wait windows in ticks, and gathers the world readings that feed
 * into them: block enclosure, horizontal escape routes, nearby hostile counts, spawner-like blocks
 * and a sampled profile of the surrounding cave or structure space. The scanning methods only read
 * the ServerLevel and return counts or small value objects. The two mark methods write timestamps,
 * positions and sample counters into a PlayerCheckpointState passed in by the caller.
 * markAdaptiveAreaSignal expects a profile from analyzeAdaptiveAreaProfile and builds evidence
 * about one area at a time, starting over when the player moves elsewhere or the samples go stale.
 *
 * Judges, from the blocks around a player, whether a position is a structure entrance or lies near
 * a dungeon, spawner or boss area, and looks along the player's view for danger or transition
 * blocks. Blocks are classed only by substring matches on the string that blockId returns, so one
 * id can fall into several categories, and the counts then overlap. The two analyze methods scan
 * boxes of blocks and pack what they find into immutable evidence objects. markBossBoundarySignal
 * writes a boss signal into a PlayerCheckpointState that the caller supplies. The two look-ahead
 * checks sample points along the player's view and stop at the first hit.
 *
 * Tracks each player's checkpoint situation and judges whether a checkpoint should be renewed,
 * keeping all per-player data in the playerStates map keyed by player UUID. Each
 * PlayerCheckpointState records a position, health, rotation, many game-time windows and a map of
 * home candidates. Blocks are classified by lowercasing their registry id and testing it for
 * substrings, and the area scanners apply those tests over a box around a position, skipping
 * positions the level check rejects. Home candidates are created or reused per dimension and
 * position and are pruned by age and then by score. evaluateHomeEvidence picks the strongest
 * nearby candidate and combines it with the caller's danger signals, and Decision is the value
 * returned to callers: renew with a reason, or hold with a block reason.
 *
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

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.ReLoopWorldData;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Centralized checkpoint decision layer.
 *
 * <p>Triggers decide that an alternate-branch checkpoint may be needed. This
 * director decides whether it should actually replace the current checkpoint.
 */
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
     * The mark methods and tickPlayer all create an entry with computeIfAbsent, so whichever runs
     * first for a player creates its state.
     *
     * One state per player UUID; no method here removes entries, so a player's state outlives
     * their deadlines and scores.
     *
     * Per-player signal state; the other per-player maps below use the same UUID keys and are
     * emptied together in clear().
     *
     * Per-player state keyed by the player's UUID. An entry is created the first time a player is
     * analyzed and reused after that, so every timestamp and window read below survives from one
     * call to the next for the same player.
     *
     * Only read here, never filled, so evaluateHomeEvidence returns no evidence for a player who
     * has no entry yet.
     */
    private final Map<UUID, PlayerCheckpointState> playerStates = new HashMap<>();
    /**
     * Tick at or after which timeDue holds for a player. It is seeded from the checkpoint tick on
     * first use, reset in evaluate when it falls before the current checkpoint tick, and moved
     * forward in markCheckpointRenewed.
     */
    private final Map<UUID, Long> nextRenewGameTimeByPlayer = new HashMap<>();
    /**
     * Tick of the last true answer from shouldRunUrgentCheckpointCheck per player; a missing entry
     * reads as -1, meaning no throttle yet.
     */
    private final Map<UUID, Long> lastUrgentCheckGameTimeByPlayer = new HashMap<>();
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
     *
     * Holds at most one pending candidate per player. Entries are not pruned on a timer: a stale
     * one is removed only when getFreshPendingCheckpointCandidate reads it, so an entry stays in
     * the map until that read.
     */
    private final Map<UUID, PendingCheckpointCandidate> pendingCheckpointCandidatesByPlayer = new HashMap<>();
    /**
     * Shared by the boss marks and the urgent check; the death and logout marks load it from world
     * data before use and save it afterwards.
     *
     * Loaded lazily from world data on each entry point and written back whenever it reports
     * itself dirty.
     *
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
     *
     * Immutable snapshot of a checkpoint opportunity: its kind, label, score, tier and the game
     * time it was seen, compared through isBetterThan.
     *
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
            // Null kind becomes UNKNOWN so isBetterThan can read kind.strength without a null
            // check.
            // The defaults keep kind and reason non-null, so isBetterThan can read kind.strength
            // without a null check.
            // A null kind becomes UNKNOWN, so isBetterThan can read kind.strength without a null
            // check.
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
         *
         * The window is inclusive and looks only backwards: stamped at 1000, it is fresh from 1000
         * to 10600, and never fresh before 1000.
         */
        // A remembered candidate stays usable for at most 9600 ticks after it was recorded.
        private boolean isFresh(long now) {
            // Fresh only if not recorded in the future and at most 9,600 ticks old, e.g. a
            // candidate recorded at 1,000 is fresh through 10,600 and stale at 10,601.
            // A recorded time later than now counts as stale, so a clock that moves backwards
            // discards the candidate. At exactly 9600 ticks after recording the candidate is still
            // fresh.
            return now >= this.gameTime && now - this.gameTime <= 9600L;
        }

        /**
         * Compares tier first, then kind strength, then score. A full tie returns false, so an
         * equal candidate does not count as better.
         *
         * Compares tier first, then kind strength, then score. A tie on all three returns false,
         * so an equal newcomer never displaces the stored one. Example: tier 5 with strength 2
         * beats tier 4 with strength 5.
         *
         * Ranks by tier, then kind strength, then score; a full tie returns false, so the existing
         * candidate keeps its place, and any candidate beats null.
         */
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

    /**
     * isPreparationEvidence groups the four storage kinds and PREPARATION_BLOCK_USE, leaving out
     * SLEEP, BLOCK_USE and PRESENCE.
     *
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
         * Storage access, storage changes and preparation block use count as preparation, while
         * SLEEP, BLOCK_USE and PRESENCE do not, so only the former clear the prepared-departure
         * signal in recordHomeEvidence.
         *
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
        return level.m_45527_(pos) || level.m_46803_(pos) >= 8 || hasSafeClaimBlockNear(level, pos, SAFE_CLAIM_SCAN_RADIUS);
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
            || hasSafeClaimBlockNear(level, pos, SAFE_CLAIM_SCAN_RADIUS)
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

    /**
     * Result of evaluate. Both blocked and waiting build the same shape (renew false, reason in
     * blockReason), so callers can tell them apart only by the reason text; waiting calls in
     * evaluate pass an empty reason.
     *
     * Immutable outcome whose reason strings are never null, because the constructor turns null
     * into "".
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

        /**
         * Builds exactly what blocked builds, with no renew and the reason stored as blockReason,
         * so callers can only tell the two apart by the reason text.
         */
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
        // Unlike the windows around it, this field uses Long.MIN_VALUE / 4 rather than -1L as its
        // empty marker, so gameTime minus it does not wrap.
        state.lastSuddenDamageGameTime = Long.MIN_VALUE / 4L;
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

    /**
     * Returns false for a null state or once the adaptive-area signal has expired, and otherwise
     * leaves the position test to isSameAdaptiveAreaPosition. The deadline is inclusive: with the
     * deadline at 1000, a gameTime of 1000 still passes and 1001 fails.
     */
    private boolean isSameAdaptiveArea(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        if (state == null) {
            return false;
        }
        if (state.adaptiveAreaSignalUntilGameTime < gameTime) {
            return false;
        }

        return isSameAdaptiveAreaPosition(state, dimension, pos);
    }

    /**
     * True while gameTime has not passed the unlock deadline, the dimension matches and the
     * position lies within 64 blocks of the unlock position, since 4096 is 64 squared. Squared
     * distances are compared so no square root is needed. For example, an offset of (40, 0, 48)
     * gives 1600 + 2304 = 3904, which is at most 4096, so the result is true.
     */
    private boolean hasFreshStructureUnlockSignal(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        if (state == null || dimension == null || pos == null || state.structureUnlockDimension == null || state.structureUnlockPos == null) {
            return false;
        }
        if (!state.structureUnlockDimension.equals(dimension)) {
            return false;
        }
        if (state.structureUnlockSignalUntilGameTime < gameTime) {
            return false;
        }

        double dx = pos.m_123341_() - state.structureUnlockPos.m_123341_();
        double dy = pos.m_123342_() - state.structureUnlockPos.m_123342_();
        double dz = pos.m_123343_() - state.structureUnlockPos.m_123343_();
        return dx * dx + dy * dy + dz * dz <= 4096.0D;
    }

    /**
     * Resets every event-survival field to the same values the checks read as "nothing recorded":
     * -1 timestamps, a null anchor, zero scores and an empty source. After this call the area,
     * fresh and mature checks all return false, because the dimension is null and the
     * first-evidence time is negative.
     */
    private void clearEventSurvivalState(PlayerCheckpointState state) {
        if (state == null) {
            return;
        }

        state.eventSurvivedSignalUntilGameTime = -1L;
        state.lastEventSurvivalEvidenceGameTime = -1L;
        state.firstEventSurvivalEvidenceGameTime = -1L;
        state.eventSurvivalDimension = null;
        state.eventSurvivalPos = null;
        state.eventSurvivalEvidenceScore = 0;
        state.baseDefenseEvidenceScore = 0;
        state.eventSurvivalKillCount = 0;
        state.eventSurvivalSource = "";
    }

    /**
     * Unlike the deadline-based signals, freshness here runs from the last evidence time. A
     * negative time means none was recorded, and evidence older than 12000 ticks fails. The radius
     * is 56 blocks, since 3136 is 56 squared.
     */
    private boolean isSameEventSurvivalArea(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        if (state == null || dimension == null || pos == null || state.eventSurvivalDimension == null || state.eventSurvivalPos == null) {
            return false;
        }
        if (!state.eventSurvivalDimension.equals(dimension)) {
            return false;
        }
        if (state.lastEventSurvivalEvidenceGameTime < 0L || gameTime - state.lastEventSurvivalEvidenceGameTime > 12000L) {
            return false;
        }

        double dx = pos.m_123341_() - state.eventSurvivalPos.m_123341_();
        double dy = pos.m_123342_() - state.eventSurvivalPos.m_123342_();
        double dz = pos.m_123343_() - state.eventSurvivalPos.m_123343_();
        return dx * dx + dy * dy + dz * dz <= 3136.0D;
    }

    /**
     * Repeats the dimension and window gates that isSameEventSurvivalArea also applies, then adds
     * the distance test and requires an evidence score of at least 22. The && chain
     * short-circuits, so the null checks protect the later field reads.
     */
    private boolean hasFreshEventSurvivalEvidence(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        return state != null
                && dimension != null
                && pos != null
                && state.eventSurvivalDimension != null
                && state.eventSurvivalDimension.equals(dimension)
                && state.lastEventSurvivalEvidenceGameTime >= 0L
                && gameTime - state.lastEventSurvivalEvidenceGameTime <= 12000L
                && isSameEventSurvivalArea(state, dimension, pos, gameTime)
                && state.eventSurvivalEvidenceScore >= 22;
    }

    /**
     * Takes no position into account. It requires a score of at least 22, plus either 500 ticks
     * since the first evidence or strong evidence. For example, a score of 25 with 5 kills and the
     * first evidence 200 ticks ago counts as strong and passes; with 4 kills and a base-defense
     * score of 10 it fails until 500 ticks have passed.
     */
    private boolean isMatureEventSurvival(PlayerCheckpointState state, long gameTime) {
        if (state == null || state.firstEventSurvivalEvidenceGameTime < 0L) {
            return false;
        }

        boolean settled = gameTime - state.firstEventSurvivalEvidenceGameTime >= 500L;
        boolean strongEnough = state.eventSurvivalEvidenceScore >= 36
                || state.baseDefenseEvidenceScore >= 18
                || state.eventSurvivalKillCount >= 5;
        return state.eventSurvivalEvidenceScore >= 22 && (settled || strongEnough);
    }

    /**
     * Same reset pattern as clearEventSurvivalState, here zeroing all three dungeon sub-scores, so
     * every dungeon-clear check returns false afterwards.
     */
    private void clearDungeonClearState(PlayerCheckpointState state) {
        if (state == null) {
            return;
        }

        state.dungeonClearSignalUntilGameTime = -1L;
        state.lastDungeonClearEvidenceGameTime = -1L;
        state.firstDungeonClearEvidenceGameTime = -1L;
        state.dungeonClearDimension = null;
        state.dungeonClearPos = null;
        state.dungeonClearEvidenceScore = 0;
        state.structureClearEvidenceScore = 0;
        state.spawnerClearEvidenceScore = 0;
        state.dungeonClearSource = "";
    }

    /**
     * The window is 14400 ticks from the last evidence, and the radius is 42 blocks, since 1764 is
     * 42 squared.
     */
    private boolean isSameDungeonClearArea(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        if (state == null || dimension == null || pos == null || state.dungeonClearDimension == null || state.dungeonClearPos == null) {
            return false;
        }
        if (!state.dungeonClearDimension.equals(dimension)) {
            return false;
        }
        if (state.lastDungeonClearEvidenceGameTime < 0L || gameTime - state.lastDungeonClearEvidenceGameTime > 14400L) {
            return false;
        }

        double dx = pos.m_123341_() - state.dungeonClearPos.m_123341_();
        double dy = pos.m_123342_() - state.dungeonClearPos.m_123342_();
        double dz = pos.m_123343_() - state.dungeonClearPos.m_123343_();
        return dx * dx + dy * dy + dz * dz <= 1764.0D;
    }

    /**
     * Any single one of the three sub-scores reaching 18 is enough here; their sum is used only by
     * isMatureDungeonClear.
     */
    private boolean hasFreshDungeonClearEvidence(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        return state != null
                && dimension != null
                && pos != null
                && state.dungeonClearDimension != null
                && state.dungeonClearDimension.equals(dimension)
                && state.lastDungeonClearEvidenceGameTime >= 0L
                && gameTime - state.lastDungeonClearEvidenceGameTime <= 14400L
                && isSameDungeonClearArea(state, dimension, pos, gameTime)
                && (state.dungeonClearEvidenceScore >= 18
                || state.structureClearEvidenceScore >= 18
                || state.spawnerClearEvidenceScore >= 18);
    }

    /**
     * Works on the sum of the three sub-scores. For example, dungeon 10, structure 8 and spawner 0
     * give a total of 18, which meets the floor but is not strong (below 30 and spawner below 18),
     * so it becomes mature only once 500 ticks have passed since the first evidence. A spawner
     * score of 18 alone is strong at once. Any state that passed the fresh check also meets the
     * floor of 18.
     */
    private boolean isMatureDungeonClear(PlayerCheckpointState state, long gameTime) {
        if (state == null || state.firstDungeonClearEvidenceGameTime < 0L) {
            return false;
        }

        int totalScore = state.dungeonClearEvidenceScore
                + state.structureClearEvidenceScore
                + state.spawnerClearEvidenceScore;
        boolean settled = gameTime - state.firstDungeonClearEvidenceGameTime >= 500L;
        boolean strongEnough = totalScore >= 30 || state.spawnerClearEvidenceScore >= 18;
        return totalScore >= 18 && (settled || strongEnough);
    }

    /**
     * The window is 14400 ticks from the last evidence, and the radius is 28 blocks, since 784 is
     * 28 squared.
     */
    private boolean isSameSecuredPathArea(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        if (state == null || dimension == null || pos == null || state.securedPathDimension == null || state.securedPathPos == null) {
            return false;
        }
        if (!state.securedPathDimension.equals(dimension)) {
            return false;
        }
        if (state.lastSecuredPathEvidenceGameTime < 0L || gameTime - state.lastSecuredPathEvidenceGameTime > 14400L) {
            return false;
        }

        double dx = pos.m_123341_() - state.securedPathPos.m_123341_();
        double dy = pos.m_123342_() - state.securedPathPos.m_123342_();
        double dz = pos.m_123343_() - state.securedPathPos.m_123343_();
        return dx * dx + dy * dy + dz * dz <= 784.0D;
    }

    /**
     * Same gates as isSameSecuredPathArea, plus a secured-path score of at least 14.
     */
    private boolean hasFreshSecuredPathEvidence(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        return state != null
                && dimension != null
                && pos != null
                && state.securedPathDimension != null
                && state.securedPathDimension.equals(dimension)
                && state.lastSecuredPathEvidenceGameTime >= 0L
                && gameTime - state.lastSecuredPathEvidenceGameTime <= 14400L
                && isSameSecuredPathArea(state, dimension, pos, gameTime)
                && state.securedPathEvidenceScore >= 14;
    }

    /**
     * Requires a score of at least 14, then either 400 ticks since the first evidence or a score
     * of 24 or more to mature straight away.
     */
    private boolean isMatureSecuredPath(PlayerCheckpointState state, long gameTime) {
        if (state == null || state.firstSecuredPathEvidenceGameTime < 0L) {
            return false;
        }

        boolean settled = gameTime - state.firstSecuredPathEvidenceGameTime >= 400L;
        boolean strongEnough = state.securedPathEvidenceScore >= 24;
        return state.securedPathEvidenceScore >= 14 && (settled || strongEnough);
    }

    /**
     * Uses an inclusive evaluation deadline rather than a window from the last event. The radius
     * is 18 blocks, since 324 is 18 squared.
     */
    private boolean isNearTeleportArrival(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        if (state == null || dimension == null || pos == null || state.teleportArrivalDimension == null || state.teleportArrivalPos == null) {
            return false;
        }
        if (!state.teleportArrivalDimension.equals(dimension)) {
            return false;
        }
        if (state.teleportArrivalEvaluationUntilGameTime < gameTime) {
            return false;
        }

        double dx = pos.m_123341_() - state.teleportArrivalPos.m_123341_();
        double dy = pos.m_123342_() - state.teleportArrivalPos.m_123342_();
        double dz = pos.m_123343_() - state.teleportArrivalPos.m_123343_();
        return dx * dx + dy * dy + dz * dz <= TELEPORT_ARRIVAL_RADIUS_SQR;
    }

    /**
     * The window is 9600 ticks from the last loot activity, and the radius is 24 blocks, since 576
     * is 24 squared.
     */
    private boolean isSameLootSecuredArea(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        if (state == null || dimension == null || pos == null || state.lootSecuredDimension == null || state.lootSecuredPos == null) {
            return false;
        }
        if (!state.lootSecuredDimension.equals(dimension)) {
            return false;
        }
        if (state.lastLootSecuredActivityGameTime < 0L || gameTime - state.lastLootSecuredActivityGameTime > 9600L) {
            return false;
        }

        double dx = pos.m_123341_() - state.lootSecuredPos.m_123341_();
        double dy = pos.m_123342_() - state.lootSecuredPos.m_123342_();
        double dz = pos.m_123343_() - state.lootSecuredPos.m_123343_();
        return dx * dx + dy * dy + dz * dz <= 576.0D;
    }

    /**
     * Same 24-block radius as the secured-loot area, but with a longer window of 12000 ticks from
     * the last valuable loot.
     */
    private boolean isSameValuableLootArea(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        if (state == null || dimension == null || pos == null || state.valuableLootDimension == null || state.valuableLootPos == null) {
            return false;
        }
        if (!state.valuableLootDimension.equals(dimension)) {
            return false;
        }
        if (state.lastValuableLootGameTime < 0L || gameTime - state.lastValuableLootGameTime > 12000L) {
            return false;
        }

        double dx = pos.m_123341_() - state.valuableLootPos.m_123341_();
        double dy = pos.m_123342_() - state.valuableLootPos.m_123342_();
        double dz = pos.m_123343_() - state.valuableLootPos.m_123343_();
        return dx * dx + dy * dy + dz * dz <= 576.0D;
    }

    /**
     * Same gates as isSameValuableLootArea, plus a valuable-loot score of at least 18.
     */
    private boolean hasFreshValuableLootEvidence(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        return state != null
                && dimension != null
                && pos != null
                && state.valuableLootDimension != null
                && state.valuableLootDimension.equals(dimension)
                && state.lastValuableLootGameTime >= 0L
                && gameTime - state.lastValuableLootGameTime <= 12000L
                && isSameValuableLootArea(state, dimension, pos, gameTime)
                && state.valuableLootEvidenceScore >= 18;
    }

    /**
     * Checks only age: at least 300 ticks since the first valuable loot, with no score or position
     * condition.
     */
    private boolean isValuableLootSettled(PlayerCheckpointState state, long gameTime) {
        return state != null
                && state.firstValuableLootGameTime >= 0L
                && gameTime - state.firstValuableLootGameTime >= 300L;
    }

    /**
     * Reverses the usual radius test: it is true only when the player is at least 160 blocks from
     * the hunt's start point, in the same dimension and before the signal deadline. For example,
     * an offset of (100, 0, 130) gives 10000 + 16900 = 26900, which is at least 25600, so the
     * result is true.
     */
    private boolean isBossHuntProgressDistanceReached(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        if (state == null || dimension == null || pos == null || state.bossHuntStartDimension == null || state.bossHuntStartPos == null) {
            return false;
        }
        if (!state.bossHuntStartDimension.equals(dimension)) {
            return false;
        }
        if (state.bossHuntSignalUntilGameTime < gameTime) {
            return false;
        }

        double dx = pos.m_123341_() - state.bossHuntStartPos.m_123341_();
        double dy = pos.m_123342_() - state.bossHuntStartPos.m_123342_();
        double dz = pos.m_123343_() - state.bossHuntStartPos.m_123343_();
        return dx * dx + dy * dy + dz * dz >= 160.0D * 160.0D;
    }

    /**
     * Same gates as isSameLootSecuredArea, plus a loot-secured score of at least 14.
     */
    private boolean hasFreshLootSecuredEvidence(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        return state != null
                && dimension != null
                && pos != null
                && state.lootSecuredDimension != null
                && state.lootSecuredDimension.equals(dimension)
                && state.lastLootSecuredActivityGameTime >= 0L
                && gameTime - state.lastLootSecuredActivityGameTime <= 9600L
                && isSameLootSecuredArea(state, dimension, pos, gameTime)
                && state.lootSecuredEvidenceScore >= 14;
    }

    /**
     * Requires a quiet spell of at least 240 ticks since the last activity, a score of at least
     * 14, and then either a storage score of 8 or more or a run of at least 480 ticks since the
     * first activity. For example, with the first activity at 1000, the last at 1300 and now at
     * 1540, the quiet spell is 240 and the run is 540, so the result is true whatever the storage
     * score.
     */
    private boolean isLootSecuredSettled(PlayerCheckpointState state, long gameTime) {
        if (state == null || state.lastLootSecuredActivityGameTime < 0L) {
            return false;
        }
        if (gameTime - state.lastLootSecuredActivityGameTime < 240L) {
            return false;
        }
        if (state.lootSecuredEvidenceScore < 14) {
            return false;
        }

        boolean largeHaul = state.lootSecuredStorageScore >= 8;
        boolean longRun = gameTime - state.firstLootSecuredActivityGameTime >= 480L;
        return largeHaul || longRun;
    }

    /**
     * Being in a different dimension counts as outside with no time check at all. In the same
     * dimension, a danger record older than 2100 ticks returns false; otherwise the result is true
     * at 32 blocks or more from the danger position. A missing anchor returns false.
     */
    private boolean isOutsideLastDangerArea(
            PlayerCheckpointState state,
            ResourceKey<Level> dimension,
            BlockPos pos,
            long gameTime) {
        if (state == null || dimension == null || pos == null || state.lastDangerAreaDimension == null || state.lastDangerAreaPos == null) {
            return false;
        }
        if (!state.lastDangerAreaDimension.equals(dimension)) {
            return true;
        }
        if (gameTime - state.lastDangerSeenGameTime > 2100L) {
            return false;
        }

        double dx = pos.m_123341_() - state.lastDangerAreaPos.m_123341_();
        double dy = pos.m_123342_() - state.lastDangerAreaPos.m_123342_();
        double dz = pos.m_123343_() - state.lastDangerAreaPos.m_123343_();
        return dx * dx + dy * dy + dz * dz >= 32.0D * 32.0D;
    }

    /**
     * A local anchor with an anchor score of at least 10 and an evidence score of at least 26 are
     * both required, plus any one of age, reuse, strong evidence or a strong anchor. For example,
     * evidence 28, anchor 12, one visit and the first evidence 1000 ticks ago meet none of the
     * extras and fail; a second counted visit makes it pass.
     */
    private boolean isMatureTemporaryCamp(PlayerCheckpointState state, long gameTime) {
        if (state == null || state.firstTemporaryCampEvidenceGameTime < 0L) {
            return false;
        }
        if (!hasTemporaryCampLocalAnchor(state)) {
            return false;
        }

        boolean oldEnough = gameTime - state.firstTemporaryCampEvidenceGameTime >= 2_400L;
        boolean reused = state.temporaryCampVisitCount >= 2;
        boolean strongEnough = state.temporaryCampEvidenceScore >= 34;
        boolean strongAnchor = state.temporaryCampAnchorScore >= 18;
        return state.temporaryCampEvidenceScore >= 26
                && (oldEnough || reused || strongEnough || strongAnchor);
    }

    private boolean hasTemporaryCampLocalAnchor(PlayerCheckpointState state) {
        return state != null && state.temporaryCampAnchorScore >= 10;
    }

    /**
     * The checks run in a fixed order, so the portable exclusion wins over fixture names:
     * "portable_chest" contains "chest" but still returns false. Matching is by substring on the
     * lower-cased id, and a null source is treated as empty, so it falls through to the score
     * threshold.
     */
    private boolean isTemporaryCampAnchorEvidence(String source, int evidenceScore) {
        String id = source == null ? "" : source.toLowerCase(Locale.ROOT);
        // Portable storage moves with the player, so it never anchors a camp.
        if (id.contains("portable") || id.contains("backpack")) {
            return false;
        }
        if (id.contains("chest")
                || id.contains("barrel")
                || id.contains("crate")
                || id.contains("storage")
                || id.contains("crafting_table")
                || id.contains("crafting_station")
                || id.contains("workbench")
                || id.contains("work_table")
                || id.contains("worktable")
                || id.contains("furnace")
                || id.contains("smoker")
                || id.contains("blast_furnace")
                || id.contains("brewing_stand")
                || id.contains("campfire")
                || id.contains("bed")
                || id.contains("respawn_anchor")
                || id.contains("anvil")
                || id.contains("smithing")
                || id.contains("grindstone")
                || id.contains("enchanting_table")
                || id.contains("enchantment_table")
                || id.contains("enchanter")) {
            return true;
        }
        // Lighting is rejected only when no fixture name matched earlier.
        if (id.contains("torch") || id.contains("lantern")) {
            return false;
        }
        // Any other source anchors a camp only when its evidence score is at least 10.
        return evidenceScore >= 10;
    }

    /**
     * Null or empty sources are never portable; otherwise the lower-cased id is matched by
     * substring.
     */
    private boolean isTemporaryCampPortableEvidence(String source) {
        if (source == null || source.isEmpty()) {
            return false;
        }
        String id = source.toLowerCase(Locale.ROOT);
        return id.contains("portable")
                || id.contains("backpack")
                || id.contains("temporary_home_portable_storage");
    }

    /**
     * A visit counts as new when none has been recorded or the last one was at least 1200 ticks
     * ago, and the count is capped at 32. The last-visit time is refreshed on every call, so calls
     * less than 1200 ticks apart never add visits. Each call then gives the camp a chance to
     * signal.
     */
    private void noteTemporaryCampPresence(PlayerCheckpointState state, long gameTime) {
        if (state == null) {
            return;
        }

        boolean newVisit = state.lastTemporaryCampVisitGameTime < 0L
                || gameTime - state.lastTemporaryCampVisitGameTime >= 1_200L;
        if (newVisit) {
            state.temporaryCampVisitCount = Math.min(32, state.temporaryCampVisitCount + 1);
        }
        state.lastTemporaryCampVisitGameTime = gameTime;
        maybeSignalTemporaryCamp(state, gameTime);
    }

    /**
     * Signals at most once every 3600 ticks and opens a window of 4800 ticks. For example, a
     * signal at 10000 sets the deadline to 14800, and the next signal is possible from 13600
     * onward.
     */
    private void maybeSignalTemporaryCamp(PlayerCheckpointState state, long gameTime) {
        if (state == null) {
            return;
        }
        if (!isMatureTemporaryCamp(state, gameTime)) {
            return;
        }
        if (gameTime - state.lastTemporaryCampSignalGameTime < 3_600L) {
            return;
        }

        state.temporaryCampSignalUntilGameTime = gameTime + 4_800L;
        state.lastTemporaryCampSignalGameTime = gameTime;
    }

    /**
     * With a null or empty player list, only the triggering player is analyzed. Otherwise each
     * eligible player's context is merged into one result. finish is called exactly once, on
     * whichever context is returned.
     */
    private CheckpointContext buildContext(
            ServerPlayer triggerPlayer,
            List<ServerPlayer> connectedPlayers,
            long gameTime) {
        CheckpointContext merged = CheckpointContext.empty();
        if (connectedPlayers == null || connectedPlayers.isEmpty()) {
            CheckpointContext single = analyzePlayer(triggerPlayer, gameTime);
            single.finish();
            return single;
        }

        for (ServerPlayer player : connectedPlayers) {
            // Players that are null, that fail any of these status checks, or whose m_21223_ value
            // is at or below zero contribute nothing to the merge.
            if (player == null || player.m_213877_() || player.m_5833_() || player.m_21224_() || player.m_21223_() <= 0.0F) {
                continue;
            }
            CheckpointContext context = analyzePlayer(player, gameTime);
            merged.merge(context);
        }

        // No eligible player contributed, so fall back to the player that triggered the check.
        if (!merged.seenPlayer) {
            CheckpointContext fallback = analyzePlayer(triggerPlayer, gameTime);
            fallback.finish();
            return fallback;
        }

        merged.finish();
        return merged;
    }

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
        int spawnerCount = countSpawnerLikeBlocks(level, pos, SPAWNER_SCAN_RADIUS);
        boolean safeClaimBlockNear = hasSafeClaimBlockNear(level, pos, SAFE_CLAIM_SCAN_RADIUS);
        boolean dangerAhead = hasDangerAhead(level, player);
        // A transition block counts if it lies within radius 4 or ahead of the player. Either
        // check alone is enough.
        boolean transitionBlockNear = hasTransitionBlockNear(level, pos, TRANSITION_SCAN_RADIUS) || hasTransitionBlockAhead(level, player);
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
        boolean voidRisk = player.m_20186_() <= level.m_141937_() + 8;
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
     *
     * Result type of evaluateHomeEvidence; NONE is one shared instance with every flag false and a
     * score of 0, returned for every "no home" case.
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
            // Score is kept within 0..100.
            this.score = Math.max(0, Math.min(100, score));
        }
    }

    /**
     * Immutable profile of the surrounding area. Its score is stored unclamped and compared
     * against 18 and 30 in analyzePlayer.
     *
     * Holds the immutable result of analyzeAdaptiveAreaProfile; NONE scores 0, below the 18 that
     * markAdaptiveAreaSignal requires.
     *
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

    /**
     * Immutable threshold result. A null or empty source is replaced with "structure_threshold",
     * so the source label passed on to the approach record always has text.
     *
     * Result of analyzeStructureThresholdEvidence. NONE is shared for null input and keeps the
     * source "none", because only a null or empty source is replaced in the constructor.
     */
    private static final class StructureThresholdEvidence {
        /**
         * Shared default used when no structure evidence exists; it reports no threshold and
         * approach score 0.
         *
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
            // A null or empty source falls back to "structure_threshold", so source is never null
            // or empty.
            this.source = source == null || source.isEmpty() ? "structure_threshold" : source;
        }
    }

    /**
     * Immutable scan result of nearby danger structures. Its flags drive entry classification, and
     * its boss boundary score also feeds the structure approach evidence.
     *
     * Result of analyzeDangerStructureEvidence. NONE, with every flag false and a score of 0, is
     * returned when the level or center is null.
     */
    private static final class DangerStructureEvidence {
        /**
         * Shared all-false instance used when the structure scan is skipped.
         *
         * NONE has every entry flag false and a boss boundary score of 0.
         */
        private static final DangerStructureEvidence NONE = new DangerStructureEvidence(false, false, false, false, 0);
        private final boolean spawnerEntry;
        private final boolean dungeonEntry;
        private final boolean structureEntry;
        private final boolean bossBoundaryEntry;
        /**
         * Raw score summed during the scan, with no clamp, so it can be far above the thresholds
         * that the flags use.
         */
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
     *
     * Holds the pair of counts from scanHostiles, with negatives raised to 0; near never exceeds
     * total because it counts a subset of the same entities.
     *
     * Pair of hostile counts whose constructor floors both at zero, so HostileScan(-1, 2) stores
     * total 0 and near 2.
     */
    private static final class HostileScan {
        private final int total;
        private final int near;

        private HostileScan(int total, int near) {
            this.total = Math.max(0, total);
            this.near = Math.max(0, near);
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

    /**
     * 根据检查点上下文挑选一个随机的等待窗口（tick）。
     */
    private long randomWindowFor(CheckpointContext context) {
        // A null context falls back to the configured safe delay and draws between that value and
        // twice it; randomBetween raises a configured value below 20 to 20.
        if (context == null) {
            return randomBetween(
                    ReLoopConfig.checkpointSafeDelayTicks(),
                    ReLoopConfig.checkpointSafeDelayTicks() * 2L
            );
        }

        // The flags are tested in a fixed order and the first true one decides the range, so an
        // earlier check wins when a context carries several flags. For example, teleportTransition
        // together with dangerEntry yields 24000 to 60000, never dangerEntry's 48000 to 96000, and
        // reordering these checks changes results. At 20 ticks per second, 54000 to 108000 ticks
        // is 45 to 90 minutes.
        if (context.homeTeleportArrivalSafe) {
            return randomBetween(54000L, 108000L);
        }

        if (context.dimensionArrivalSecuredSafe) {
            return randomBetween(36000L, 84000L);
        }

        if (context.safeTeleportArrivalSafe) {
            return randomBetween(30000L, 72000L);
        }

        if (context.preDimensionEntrySafe) {
            return randomBetween(54000L, 108000L);
        }

        if (context.teleportTransition) {
            return randomBetween(24000L, 60000L);
        }

        if (context.dimensionEntry) {
            return randomBetween(24000L, 60000L);
        }

        if (context.bossHuntProgressSafe) {
            return randomBetween(42000L, 102000L);
        }

        if (context.bossBoundaryEntrySafe) {
            return randomBetween(48000L, 102000L);
        }

        if (context.spawnerEntrySafe) {
            return randomBetween(48000L, 96000L);
        }

        if (context.dungeonEntrySafe) {
            return randomBetween(48000L, 102000L);
        }

        if (context.structureUnlockEntrySafe) {
            return randomBetween(48000L, 102000L);
        }

        if (context.structureThresholdEntrySafe) {
            return randomBetween(48000L, 102000L);
        }

        if (context.structureEntrySafe) {
            return randomBetween(42000L, 90000L);
        }

        if (context.caveEntrySafe) {
            return randomBetween(42000L, 90000L);
        }

        if (context.adaptiveNaturalAreaSafe || context.adaptiveStructureAreaSafe) {
            return randomBetween(36000L, 90000L);
        }

        if (context.woundedDangerSafe) {
            return randomBetween(42000L, 102000L);
        }

        if (context.dangerousStandoffSafe) {
            return randomBetween(30000L, 84000L);
        }

        if (context.dangerEntry) {
            return randomBetween(48000L, 96000L);
        }

        if (context.safePocketInsideProblemSafe) {
            return randomBetween(36000L, 90000L);
        }

        if (context.safeButDangerNear) {
            return randomBetween(42000L, 90000L);
        }

        if (context.logoutSafe) {
            return randomBetween(42000L, 96000L);
        }

        if (context.preparedDepartureSafe) {
            return randomBetween(54000L, 102000L);
        }

        if (context.beforeCommitmentSafe) {
            return randomBetween(48000L, 96000L);
        }

        if (context.securedPathSafe) {
            return randomBetween(36000L, 84000L);
        }

        if (context.temporaryCampSafe) {
            return randomBetween(48000L, 102000L);
        }

        if (context.baseDefendedSafe) {
            return randomBetween(48000L, 108000L);
        }

        if (context.eventSurvivedSafe) {
            return randomBetween(36000L, 90000L);
        }

        if (context.structureClearedSafe) {
            return randomBetween(42000L, 96000L);
        }

        if (context.dungeonClearedSafe) {
            return randomBetween(42000L, 96000L);
        }

        if (context.valuableLootSecuredSafe) {
            return randomBetween(48000L, 102000L);
        }

        if (context.lootSecuredSafe) {
            return randomBetween(42000L, 90000L);
        }

        if (context.desperateEscapeSafe) {
            return randomBetween(36000L, 90000L);
        }

        if (context.safeOutsideDangerSafe) {
            return randomBetween(42000L, 90000L);
        }

        if (context.homeReturnAfterSurvivalSafe) {
            return randomBetween(54000L, 108000L);
        }

        if (context.homeReturnSafe) {
            return randomBetween(42000L, 90000L);
        }

        if (context.pauseSafe) {
            return randomBetween(36000L, 84000L);
        }

        if (context.escapeSafe) {
            return randomBetween(30000L, 72000L);
        }

        if (context.bossExitSafe) {
            return randomBetween(54000L, 108000L);
        }

        if (context.bossResolvedSafe) {
            return randomBetween(54000L, 108000L);
        }

        if (context.bossEntrySafe) {
            return randomBetween(42000L, 96000L);
        }

        if (context.movementSafe) {
            return randomBetween(36000L, 78000L);
        }

        if (context.homeSafe) {
            return randomBetween(54000L, 108000L);
        }

        if (context.alwaysSafe) {
            return randomBetween(54000L, 108000L);
        }

        // Reached only when a non-null context has none of the tested flags set.
        return randomBetween(42000L, 84000L);
    }

    /**
     * Returns a uniformly drawn value from the inclusive range, accepts bounds in either order and
     * never returns less than 20.
     */
    private long randomBetween(long min, long max) {
        // Example: (10, 5) gives safeMin 20 and safeMax 20, so 20 is returned without drawing;
        // (100, 40) gives a draw from 40 to 100.
        long safeMin = Math.max(20L, Math.min(min, max));
        long safeMax = Math.max(safeMin, Math.max(min, max));

        if (safeMin == safeMax) {
            return safeMin;
        }

        // nextLong excludes its upper bound, so the plus one makes max itself reachable.
        return ThreadLocalRandom.current().nextLong(safeMin, safeMax + 1L);
    }

    /**
     * Looks at the 5 by 4 by 5 box reaching from one below to two above center, 99 positions once
     * center is skipped. The area counts as enclosed when at least 20 of them are solid, meaning
     * m_60795_ is false and m_280555_ is true.
     */
    private boolean isEnclosed(ServerLevel level, BlockPos center) {
        int solid = 0;
        int checked = 0;

        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-2, -1, -2), center.m_7918_(2, 2, 2))) {
            if (pos.equals(center)) {
                continue;
            }

            checked++;
            BlockState state = level.m_8055_(pos);

            if (!state.m_60795_() && state.m_280555_()) {
                solid++;
            }
        }

        return checked > 0 && solid >= 20;
    }

    /**
     * For each of the four horizontal directions, an exit needs two steps of passable feet and
     * head space plus a floor under the first step that isDangerousBlock does not flag. A result
     * of 0 means no open direction and 4 means open on every side.
     */
    private int countEscapeDirections(ServerLevel level, BlockPos center) {
        int exits = 0;

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos feet = center.m_121945_(direction);
            BlockPos head = feet.m_7494_();
            BlockPos secondFeet = feet.m_121945_(direction);
            BlockPos secondHead = secondFeet.m_7494_();
            BlockPos floor = feet.m_7495_();

            // If any of the five positions fails m_46805_, that direction is skipped and never
            // counts as an exit.
            if (!level.m_46805_(feet) || !level.m_46805_(head) || !level.m_46805_(secondFeet) || !level.m_46805_(secondHead) || !level.m_46805_(floor)) {
                continue;
            }

            if (canMoveThrough(level.m_8055_(feet))
                    && canMoveThrough(level.m_8055_(head))
                    && canMoveThrough(level.m_8055_(secondFeet))
                    && canMoveThrough(level.m_8055_(secondHead))
                    && !isDangerousBlock(level.m_8055_(floor))) {
                exits++;
            }
        }

        return exits;
    }

    private boolean canMoveThrough(BlockState state) {
        // A null state counts as passable, as does any state that is m_60795_ or not m_280555_;
        // this is the opposite of the solid test in isEnclosed.
        return state == null || state.m_60795_() || !state.m_280555_();
    }

    /**
     * Counts hostile-like entities in the player's bounding box grown by 22 on every side, and
     * separately counts those within 10 blocks of the player's position.
     */
    private HostileScan scanHostiles(ServerLevel level, ServerPlayer player) {
        AABB area = player.m_20191_().m_82400_(HOSTILE_SCAN_RADIUS);
        int total = 0;
        int near = 0;
        // This is the squared radius, 10 times 10, so distances can be compared without a square
        // root.
        double nearRadiusSqr = 100.0D;

        for (LivingEntity entity : level.m_6443_(LivingEntity.class, area, this::isHostileLikeEntity)) {
            total++;

            double dx = entity.m_20185_() - player.m_20185_();
            double dy = entity.m_20186_() - player.m_20186_();
            double dz = entity.m_20189_() - player.m_20189_();
            // The corners of the box lie farther than 22 away, so total can include entities
            // outside a sphere of that radius, while near uses true distance.
            double distanceSqr = dx * dx + dy * dy + dz * dz;

            if (distanceSqr <= nearRadiusSqr) {
                near++;
            }
        }

        return new HostileScan(total, near);
    }

    private int countHostiles(ServerLevel level, ServerPlayer player, double radius) {
        AABB area = player.m_20191_().m_82400_(radius);
        return level.m_6443_(LivingEntity.class, area, this::isHostileLikeEntity).size();
    }

    private int countHostilesAround(ServerLevel level, BlockPos center, double radius) {
        // The vertical half-height is half the radius but at least 3: radius 4 gives 3 and radius
        // 16 gives 8, so the box is flatter than it is wide.
        AABB area = new AABB(center).m_82377_(radius, Math.max(3.0D, radius * 0.5D), radius);
        return level.m_6443_(LivingEntity.class, area, this::isHostileLikeEntity).size();
    }

    private boolean isHostileLikeEntity(LivingEntity entity) {
        // Dead entities and those for which m_213877_ is true are rejected first, so they never
        // add to any count.
        if (entity == null || entity.m_213877_() || !entity.m_6084_()) {
            return false;
        }

        if (entity instanceof Enemy || entity instanceof Monster) {
            return true;
        }

        // Entities that are neither Enemy nor Monster fall back to a substring match on their
        // lowercased registry id. Any id containing one of these words counts, such as a zombie
        // variant or a modded id with boss in it.
        String id = String.valueOf(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_())).toLowerCase(Locale.ROOT);

        return id.contains("zombie")
                || id.contains("skeleton")
                || id.contains("creeper")
                || id.contains("spider")
                || id.contains("slime")
                || id.contains("witch")
                || id.contains("pillager")
                || id.contains("vindicator")
                || id.contains("evoker")
                || id.contains("ravager")
                || id.contains("phantom")
                || id.contains("warden")
                || id.contains("boss")
                || id.contains("hostile")
                || id.contains("monster");
    }

    /**
     * Scans a box reaching radius blocks out horizontally and 4 blocks up and down, skipping
     * positions that fail m_46805_.
     */
    private int countSpawnerLikeBlocks(ServerLevel level, BlockPos center, int radius) {
        int found = 0;

        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-radius, -4, -radius),
                center.m_7918_(radius, 4, radius)
        )) {
            if (!level.m_46805_(pos)) {
                continue;
            }

            BlockState state = level.m_8055_(pos);

            if (isSpawnerLikeBlock(state)) {
                found++;

                // Stops at the fourth match, so the result is capped at 4 and callers cannot tell
                // four matches from forty.
                if (found >= 4) {
                    return found;
                }
            }
        }

        return found;
    }

    /**
     * Samples every second column from -9 to 9 on both horizontal axes, 10 by 10 columns, each
     * from 5 below to 7 above center, up to 1300 blocks in all. The counts are condensed into
     * three area flags and a score.
     */
    private AdaptiveAreaProfile analyzeAdaptiveAreaProfile(ServerLevel level, BlockPos center) {
        if (level == null || center == null) {
            return AdaptiveAreaProfile.NONE;
        }

        int airBlocks = 0;
        int naturalBlocks = 0;
        int structureBlocks = 0;
        int protectedBlocks = 0;
        int lightBlocks = 0;
        int dangerousBlocks = 0;
        int wideAirColumns = 0;
        int totalChecked = 0;

        int radius = 9;
        int verticalDown = 5;
        int verticalUp = 7;

        for (int dx = -radius; dx <= radius; dx += 2) {
            for (int dz = -radius; dz <= radius; dz += 2) {
                int columnAir = 0;

                for (int dy = -verticalDown; dy <= verticalUp; dy++) {
                    BlockPos scanPos = center.m_7918_(dx, dy, dz);

                    // Positions failing m_46805_ are left out of totalChecked, so the thresholds
                    // below apply to however much of the area was readable.
                    if (!level.m_46805_(scanPos)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(scanPos);
                    String id = blockId(state);
                    // Air is tallied separately from the id checks, and a non-air block may count
                    // toward several categories at once.
                    totalChecked++;

                    if (state.m_60795_()) {
                        airBlocks++;
                        columnAir++;
                    } else {
                        if (isDangerousBlock(state)) {
                            dangerousBlocks++;
                        }

                        if (isAdaptiveNaturalCaveBlockId(id)) {
                            naturalBlocks++;
                        }

                        if (isAdaptiveStructureBlockId(id)) {
                            structureBlocks++;
                        }

                        if (isProtectedOrBossArenaBlockId(id)) {
                            protectedBlocks++;
                        }

                        if (isAdaptiveLightBlockId(id)) {
                            lightBlocks++;
                        }
                    }
                }

                // A column with at least 6 of its 13 blocks as air counts as open headroom.
                if (columnAir >= 6) {
                    wideAirColumns++;
                }
            }
        }

        // When nothing was readable, NONE is returned instead of a profile built from zero counts.
        if (totalChecked <= 0) {
            return AdaptiveAreaProfile.NONE;
        }

        boolean wideStablePocket = airBlocks >= 120 && wideAirColumns >= 8 && dangerousBlocks <= 2;
        // With structureBlocks from 22 to 25, one area can be both a large natural cave and a
        // large structure area.
        boolean largeNaturalCave = airBlocks >= 150 && naturalBlocks >= 80 && structureBlocks < 26 && protectedBlocks < 4 && dangerousBlocks <= 3 && wideAirColumns >= 6;
        boolean largeStructureArea = (airBlocks >= 120 && structureBlocks >= 22 && dangerousBlocks <= 3) || (airBlocks >= 140 && protectedBlocks >= 4 && dangerousBlocks <= 3);

        int score = 0;

        if (wideStablePocket) {
            score += 10;
        }

        if (largeNaturalCave) {
            score += 14;
        }

        if (largeStructureArea) {
            score += 16;
        }

        // Example: a wide pocket (10) that is also a natural cave (14), with 20 wide columns
        // (+10), 3 light blocks (+6) and 1 dangerous block (-3), scores 37. The raw score ranges
        // from -12 to 58 before clamp is applied with 0 and 64.
        score += Math.min(10, wideAirColumns / 2);
        score += Math.min(8, lightBlocks * 2);
        score -= Math.min(12, dangerousBlocks * 3);

        return new AdaptiveAreaProfile(largeNaturalCave, largeStructureArea, wideStablePocket, clamp(score, 0, 64));
    }

    /**
     * Records the danger sighting and the survival pressure with the same game time, position and
     * dimension.
     */
    private void markAdaptiveAreaSurvivalPressure(PlayerCheckpointState state, ResourceKey<Level> dimension, BlockPos pos, long gameTime, String reason) {
        if (state == null || dimension == null || pos == null) {
            return;
        }

        state.lastDangerSeenGameTime = gameTime;
        state.lastSurvivalPressureGameTime = gameTime;
        state.lastDangerAreaDimension = dimension;
        state.lastDangerAreaPos = pos.m_7949_();

        // A null or empty reason leaves the previous reason in place instead of clearing it.
        if (reason != null && !reason.isEmpty()) {
            state.lastAdaptiveAreaPressureReason = reason;
        }
    }

    /**
     * Builds evidence that the player keeps spending time in one scored area and, once
     * isMatureAdaptiveArea agrees, opens a signal window.
     */
    private void markAdaptiveAreaSignal(PlayerCheckpointState state, ResourceKey<Level> dimension, BlockPos pos, AdaptiveAreaProfile profile, String kind, long gameTime) {
        if (state == null || dimension == null || pos == null || profile == null) {
            return;
        }

        // Profiles scoring under 18, including NONE, leave the state untouched.
        if (profile.score < 18) {
            return;
        }

        String normalizedKind = kind == null || kind.isEmpty() ? "area" : kind;
        boolean sameArea = state.adaptiveAreaDimension != null
                && state.adaptiveAreaDimension.equals(dimension)
                && state.adaptiveAreaPos != null
                && isSameAdaptiveAreaPosition(state, dimension, pos);
        // A negative last sample time means no sample has been taken yet, so expiry applies only
        // after the first sample. More than 7200 ticks since the last sample counts as stale.
        boolean expired = state.lastAdaptiveAreaSampleGameTime >= 0L
                && gameTime - state.lastAdaptiveAreaSampleGameTime > 7200L;

        // 换了区域或样本过期时重新累计
        if (!sameArea || expired) {
            resetAdaptiveAreaSamples(state);
        }

        state.adaptiveAreaDimension = dimension;
        state.adaptiveAreaPos = pos.m_7949_();
        state.adaptiveAreaKind = normalizedKind;
        // Keeps the highest score seen while the state stays on this area.
        state.adaptiveAreaScore = Math.max(state.adaptiveAreaScore, profile.score);

        // Samples are spaced at least 80 ticks apart. With a sample at 1000, a call at 1050
        // refreshes position and kind but adds no sample, and a call at 1080 adds one.
        boolean canSample = state.lastAdaptiveAreaSampleGameTime < 0L
                || gameTime - state.lastAdaptiveAreaSampleGameTime >= 80L;

        if (canSample) {
            if (state.firstAdaptiveAreaSampleGameTime < 0L) {
                state.firstAdaptiveAreaSampleGameTime = gameTime;
            }

            state.lastAdaptiveAreaSampleGameTime = gameTime;
            // Counts stop rising at 64, and kinds other than natural and structure raise only the
            // general count.
            state.adaptiveAreaSampleCount = Math.min(64, state.adaptiveAreaSampleCount + 1);

            if ("natural".equals(normalizedKind)) {
                state.adaptiveNaturalAreaSampleCount = Math.min(64, state.adaptiveNaturalAreaSampleCount + 1);
            } else if ("structure".equals(normalizedKind)) {
                state.adaptiveStructureAreaSampleCount = Math.min(64, state.adaptiveStructureAreaSampleCount + 1);
            }
        }

        if (isMatureAdaptiveArea(state, normalizedKind, gameTime)) {
            // Every call that finds the area mature moves the window end to 3600 ticks past the
            // current time, so the window stays open while such calls keep arriving.
            state.adaptiveAreaSignalUntilGameTime = gameTime + 3600L;
        }
    }

    /**
     * Compares how many structure blocks lie ahead of the player with how many lie behind and
     * above or below, then combines that with walkability and entrance cues into two flags and a
     * score from 0 to 48.
     */
    private StructureThresholdEvidence analyzeStructureThresholdEvidence(ServerLevel level, ServerPlayer player, BlockPos center) {
        if (level == null || player == null || center == null) {
            return StructureThresholdEvidence.NONE;
        }

        // The front, frontTwo and back positions are taken along the direction that m_6350_
        // returns. back uses forward.m_122424_(), and left and right are quarter turns from the
        // helpers below.
        Direction forward = player.m_6350_();
        Direction left = horizontalLeft(forward);
        Direction right = horizontalRight(forward);
        BlockPos front = center.m_121945_(forward);
        BlockPos frontTwo = center.m_5484_(forward, 2);
        BlockPos back = center.m_121945_(forward.m_122424_());
        // The match cap is stepLimit * 8: 32 ahead, 24 behind and 16 for each vertical box. The
        // ahead box has 9*7*9 = 567 positions, so the 512-position scan budget can end it before
        // the whole box is read.
        int aheadStructure = countStructureSignatureBlocks(level, frontTwo, 4, 3, 4);
        int behindStructure = countStructureSignatureBlocks(level, back, 3, 2, 3);
        // The two 5x5x5 boxes are offset 4 blocks by m_6630_ and m_6625_. They detect structure
        // that touches the player only from those two sides.
        int verticalContact = countStructureSignatureBlocks(level, center.m_6630_(4), 2, 2, 2)
                + countStructureSignatureBlocks(level, center.m_6625_(4), 2, 2, 2);
        boolean currentWalkable = isWalkableThreshold(level, center);
        boolean frontWalkable = isWalkableThreshold(level, front);
        boolean frontTwoWalkable = isWalkableThreshold(level, frontTwo);
        boolean entranceBlockNear = hasStructureEntranceBlockNear(level, center, 2) || hasStructureEntranceBlockNear(level, front, 2);
        // frameLike needs just one structure-category block beside, or in the two positions
        // stacked on, the block in front.
        boolean frameLike = isStructureFrameBlock(level, front.m_121945_(left)) || isStructureFrameBlock(level, front.m_121945_(right))
                || isStructureFrameBlock(level, front.m_7494_()) || isStructureFrameBlock(level, front.m_6630_(2));
        // Ahead must be denser than behind by at least 2. For example, ahead 7 and behind 5
        // passes, but ahead 7 and behind 6 fails.
        boolean corridorLike = currentWalkable && frontWalkable && frontTwoWalkable && aheadStructure >= 6 && aheadStructure >= behindStructure + 2;
        // When structure is found only above or below (both horizontal counts under 4 and vertical
        // at 8 or more), both flags below are forced false.
        boolean verticalOnlyContact = aheadStructure < 4 && behindStructure < 4 && verticalContact >= 8;
        // entryThreshold needs a cue plus at least 4 blocks ahead. looseEntrance accepts any cue
        // with no minimum, or 8 blocks ahead with no cue at all.
        boolean entryThreshold = !verticalOnlyContact && currentWalkable && (entranceBlockNear || frameLike || corridorLike) && aheadStructure >= 4;
        boolean looseEntrance = !verticalOnlyContact && currentWalkable && (entranceBlockNear || frameLike || corridorLike || aheadStructure >= 8);
        // Worked score: entryThreshold, an entrance block, 12 blocks ahead and 3 behind give 10 +
        // 8 + 6 - 1 = 23. The highest possible sum is 10+8+6+6+10 = 40, so the clamp in effect
        // only stops it going below 0.
        int score = 0;
        if (entryThreshold) {
            score += 10;
        }
        if (entranceBlockNear) {
            score += 8;
        }
        if (frameLike) {
            score += 6;
        }
        if (corridorLike) {
            score += 6;
        }
        // Integer division, so 7 blocks ahead add 3 and 1 block adds 0.
        score += Math.min(10, aheadStructure / 2);
        score -= Math.min(8, behindStructure / 2);
        // When several cues hold, the entrance block wins, then the frame, then the corridor.
        String source = entranceBlockNear ? "structure_entrance_block"
                : frameLike ? "structure_frame_threshold"
                : corridorLike ? "structure_corridor_threshold"
                : "structure_approach";
        return new StructureThresholdEvidence(entryThreshold, looseEntrance, clamp(score, 0, 48), source);
    }

    /**
     * Counts blocks that match any structure category in a box around the center.
     * isAdaptiveStructureBlockId already covers the dungeon, loot and protected categories, so the
     * other checks add only the entrance ids. It stops early at stepLimit * 8 matches or after 512
     * positions that pass m_46805_.
     */
    private int countStructureSignatureBlocks(ServerLevel level, BlockPos center, int horizontalRadius, int verticalRadius, int stepLimit) {
        if (level == null || center == null) {
            return 0;
        }
        int count = 0;
        int scanned = 0;
        for (BlockPos scanPos : BlockPos.m_121940_(
                center.m_7918_(-horizontalRadius, -verticalRadius, -horizontalRadius),
                center.m_7918_(horizontalRadius, verticalRadius, horizontalRadius))) {
            if (!level.m_46805_(scanPos)) {
                continue;
            }
            // Positions that fail m_46805_ are skipped before this increment, so they do not use
            // up the 512 budget.
            scanned++;
            String id = blockId(level.m_8055_(scanPos));
            if (isAdaptiveStructureBlockId(id) || isDungeonStructureBlockId(id) || isStructureEntranceBlockId(id) || isProtectedOrBossArenaBlockId(id)) {
                count++;
            }
            // Because of this early exit, the result is a capped count and not the full count for
            // a large box.
            if (count >= stepLimit * 8 || scanned >= 512) {
                break;
            }
        }
        return count;
    }

    /**
     * Requires the m_60812_ shape at pos and at pos.m_7494_() to satisfy m_83281_, requires the
     * one at pos.m_7495_() not to, and rejects dangerous blocks at the feet or floor. It returns
     * false for a null or failing m_46805_ position.
     */
    private boolean isWalkableThreshold(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos)) {
            return false;
        }
        BlockState feet = level.m_8055_(pos);
        BlockState head = level.m_8055_(pos.m_7494_());
        BlockState floor = level.m_8055_(pos.m_7495_());
        return feet.m_60812_(level, pos).m_83281_()
                && head.m_60812_(level, pos.m_7494_()).m_83281_()
                && !floor.m_60812_(level, pos.m_7495_()).m_83281_()
                && !isDangerousBlock(feet)
                && !isDangerousBlock(floor);
    }

    /**
     * Scans from one block below to two above, out to radius horizontally; radius 2 means 5*4*5 =
     * 100 positions. It returns true at the first entrance-category id.
     */
    private boolean hasStructureEntranceBlockNear(ServerLevel level, BlockPos center, int radius) {
        if (level == null || center == null) {
            return false;
        }
        for (BlockPos scanPos : BlockPos.m_121940_(
                center.m_7918_(-radius, -1, -radius),
                center.m_7918_(radius, 2, radius))) {
            if (!level.m_46805_(scanPos)) {
                continue;
            }
            if (isStructureEntranceBlockId(blockId(level.m_8055_(scanPos)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same four-category test as countStructureSignatureBlocks to one block. A null or
     * failing m_46805_ position gives false.
     */
    private boolean isStructureFrameBlock(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos)) {
            return false;
        }
        String id = blockId(level.m_8055_(pos));
        return isAdaptiveStructureBlockId(id) || isDungeonStructureBlockId(id) || isStructureEntranceBlockId(id) || isProtectedOrBossArenaBlockId(id);
    }

    /**
     * A quarter turn to the left on the horizontal plane. Any other direction gets WEST, the same
     * result as NORTH.
     */
    private Direction horizontalLeft(Direction direction) {
        return switch (direction) {
            case NORTH -> Direction.WEST;
            case SOUTH -> Direction.EAST;
            case EAST -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
            default -> Direction.WEST;
        };
    }

    /**
     * A quarter turn to the right. Any other direction gets EAST, the same result as NORTH.
     */
    private Direction horizontalRight(Direction direction) {
        return switch (direction) {
            case NORTH -> Direction.EAST;
            case SOUTH -> Direction.WEST;
            case EAST -> Direction.SOUTH;
            case WEST -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /**
     * Scans a 15x8x15 box (1800 positions) around the center and counts dungeon, loot, protected
     * and boss-boundary blocks. spawnerCount comes from the caller and is not counted here.
     */
    private DangerStructureEvidence analyzeDangerStructureEvidence(ServerLevel level, BlockPos center, int spawnerCount) {
        if (level == null || center == null) {
            return DangerStructureEvidence.NONE;
        }
        int dungeonBlocks = 0;
        int lootContainers = 0;
        int protectedBlocks = 0;
        int bossBoundaryBlocks = 0;
        int bossBoundaryScore = 0;
        int radius = 7;
        for (BlockPos scanPos : BlockPos.m_121940_(
                center.m_7918_(-radius, -3, -radius),
                center.m_7918_(radius, 4, radius))) {
            if (!level.m_46805_(scanPos)) {
                continue;
            }
            String id = blockId(level.m_8055_(scanPos));
            if (isDungeonStructureBlockId(id)) {
                dungeonBlocks++;
            }
            if (isLootContainerLikeBlockId(id)) {
                lootContainers++;
            }
            if (isProtectedOrBossArenaBlockId(id)) {
                protectedBlocks++;
                // One id can match both categories. An "altar" block adds 2 here and 3 below, so 5
                // in all, and raises both counts.
                bossBoundaryScore += 2;
            }
            if (isBossBoundaryBlockId(id)) {
                bossBoundaryBlocks++;
                bossBoundaryScore += 3;
            }
            // Once all three are this high, dungeonEntry and bossBoundaryEntry are already true
            // and structureEntry can only be false. Stopping here changes only how high the
            // reported score goes.
            if (bossBoundaryScore >= 12 && dungeonBlocks >= 8 && lootContainers >= 2) {
                break;
            }
        }
        boolean spawnerEntry = spawnerCount > 0;
        // One altar-like block gives a score of 5 and one boundary block, which is not enough. Two
        // such blocks give a score of 10 and 2 boundary blocks, so the flag is set.
        boolean bossBoundaryEntry = bossBoundaryScore >= 7 || bossBoundaryBlocks >= 2 || protectedBlocks >= 4;
        boolean dungeonEntry = spawnerEntry
                || dungeonBlocks >= 8
                || (lootContainers >= 2 && dungeonBlocks >= 4)
                || protectedBlocks >= 2
                || (bossBoundaryEntry && dungeonBlocks >= 4);
        // Because of the !dungeonEntry term, dungeonEntry and structureEntry are never both true.
        boolean structureEntry = !dungeonEntry && (dungeonBlocks >= 4 || lootContainers >= 1 || protectedBlocks >= 1 || bossBoundaryBlocks >= 1);
        return new DangerStructureEvidence(spawnerEntry, dungeonEntry, structureEntry, bossBoundaryEntry, bossBoundaryScore);
    }

    /**
     * True when the id contains a natural rock or cave word. Because this is a substring match,
     * "stone" alone already covers ids such as blackstone, sandstone, dripstone and end_stone.
     */
    private boolean isAdaptiveNaturalCaveBlockId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        return id.contains("stone")
                || id.contains("deepslate")
                || id.contains("tuff")
                || id.contains("calcite")
                || id.contains("granite")
                || id.contains("diorite")
                || id.contains("andesite")
                || id.contains("dripstone")
                || id.contains("basalt")
                || id.contains("blackstone")
                || id.contains("netherrack")
                || id.contains("end_stone")
                || id.contains("sandstone")
                || id.contains("terracotta")
                || id.contains("limestone")
                || id.contains("slate")
                || id.contains("marble")
                || id.contains("cave")
                || id.contains("rock")
                || id.contains("ore");
    }

    /**
     * True for ids that suggest a door, gate, switch or portal. Substring matching means
     * "trapdoor" also matches "door" and "locked" also matches "lock".
     */
    private boolean isStructureEntranceBlockId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        return id.contains("door")
                || id.contains("gate")
                || id.contains("bars")
                || id.contains("grate")
                || id.contains("hatch")
                || id.contains("trapdoor")
                || id.contains("arch")
                || id.contains("entrance")
                || id.contains("entry")
                || id.contains("threshold")
                || id.contains("keyhole")
                || id.contains("lock")
                || id.contains("locked")
                || id.contains("seal")
                || id.contains("sealed")
                || id.contains("ward")
                || id.contains("lever")
                || id.contains("button")
                || id.contains("pressure_plate")
                || id.contains("pedestal")
                || id.contains("altar")
                || id.contains("ritual")
                || id.contains("portal")
                || id.contains("gateway");
    }

    /**
     * A wider category that includes the dungeon, loot and protected tests, plus building-material
     * words such as brick, wall and floor.
     */
    private boolean isAdaptiveStructureBlockId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        return isDungeonStructureBlockId(id)
                || isLootContainerLikeBlockId(id)
                || isProtectedOrBossArenaBlockId(id)
                || id.contains("brick")
                || id.contains("tile")
                || id.contains("pillar")
                || id.contains("column")
                || id.contains("chiseled")
                || id.contains("polished")
                || id.contains("carved")
                || id.contains("panel")
                || id.contains("chain")
                || id.contains("bars")
                || id.contains("door")
                || id.contains("gate")
                || id.contains("floor")
                || id.contains("wall")
                || id.contains("roof")
                || id.contains("ruin");
    }

    /**
     * True when the id contains a light-source word. The "light" term alone already covers
     * shroomlight.
     */
    private boolean isAdaptiveLightBlockId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        return id.contains("torch")
                || id.contains("lantern")
                || id.contains("glow")
                || id.contains("lamp")
                || id.contains("light")
                || id.contains("shroomlight")
                || id.contains("sea_lantern");
    }

    /**
     * Along with dungeon and spawner words, this list has common terms such as door, gate, bars,
     * chain and trap. Any ordinary door or gate therefore counts as a dungeon block in the danger
     * scan.
     */
    private boolean isDungeonStructureBlockId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        return id.contains("dungeon")
                || id.contains("stronghold")
                || id.contains("fortress")
                || id.contains("citadel")
                || id.contains("tower")
                || id.contains("temple")
                || id.contains("crypt")
                || id.contains("catacomb")
                || id.contains("labyrinth")
                || id.contains("ruin")
                || id.contains("castle")
                || id.contains("prison")
                || id.contains("maze")
                || id.contains("arena")
                || id.contains("boss")
                || id.contains("altar")
                || id.contains("pedestal")
                || id.contains("ritual")
                || id.contains("spawner")
                || id.contains("spawn_cage")
                || id.contains("monster_box")
                || id.contains("locked")
                || id.contains("sealed")
                || id.contains("keyhole")
                || id.contains("gate")
                || id.contains("door")
                || id.contains("bars")
                || id.contains("chain")
                || id.contains("cage")
                || id.contains("trap")
                || id.contains("spike");
    }

    /**
     * True for container words; a single match is enough for structureEntry in
     * analyzeDangerStructureEvidence.
     */
    private boolean isLootContainerLikeBlockId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        return id.contains("chest")
                || id.contains("barrel")
                || id.contains("crate")
                || id.contains("urn")
                || id.contains("vase")
                || id.contains("treasure")
                || id.contains("loot")
                || id.contains("cache")
                || id.contains("sarcophagus")
                || id.contains("coffin");
    }

    /**
     * Every match here adds 2 to the boss boundary score in analyzeDangerStructureEvidence.
     */
    private boolean isProtectedOrBossArenaBlockId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        return id.contains("unbreakable")
                || id.contains("indestructible")
                || id.contains("barrier")
                || id.contains("warded")
                || id.contains("protected")
                || id.contains("sealed")
                || id.contains("boss")
                || id.contains("arena")
                || id.contains("ritual")
                || id.contains("altar")
                || id.contains("summon")
                || id.contains("pedestal");
    }

    /**
     * Every match here adds 3 to the boss boundary score. The list overlaps the protected list on
     * words such as boss, arena, altar and sealed.
     */
    private boolean isBossBoundaryBlockId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        return id.contains("boss")
                || id.contains("arena")
                || id.contains("summon")
                || id.contains("summoner")
                || id.contains("ritual")
                || id.contains("altar")
                || id.contains("pedestal")
                || id.contains("offering")
                || id.contains("sacrifice")
                || id.contains("seal")
                || id.contains("sealed")
                || id.contains("ward")
                || id.contains("warded")
                || id.contains("protected")
                || id.contains("barrier")
                || id.contains("gateway")
                || id.contains("gate")
                || id.contains("keyhole")
                || id.contains("lock")
                || id.contains("obelisk")
                || id.contains("totem")
                || id.contains("sigil")
                || id.contains("shrine")
                || id.contains("core");
    }

    /**
     * Records a boss boundary only for a score of at least 7, the same score that sets
     * bossBoundaryEntry. The stored score keeps the highest value seen, while the position,
     * dimension and source are overwritten by each qualifying call. The kept score can therefore
     * come from an earlier position.
     */
    private void markBossBoundarySignal(PlayerCheckpointState state, ResourceKey<Level> dimension, BlockPos pos, int score, long gameTime, String source) {
        if (state == null || dimension == null || pos == null) {
            return;
        }
        if (score < 7) {
            return;
        }
        // The signal stays active for 2400 ticks after the latest qualifying observation.
        state.bossBoundarySignalUntilGameTime = gameTime + 2400L;
        state.bossBoundaryDimension = dimension;
        state.bossBoundaryPos = pos.m_7949_();
        state.bossBoundaryScore = Math.max(state.bossBoundaryScore, score);
        state.bossBoundarySource = source == null || source.isEmpty() ? "boss_boundary" : source;
    }

    /**
     * Has no null checks, so the level and center must not be null. It returns at the first
     * spawner-like block in the box.
     */
    private boolean hasSpawnerLikeBlockNear(ServerLevel level, BlockPos center, int horizontalRadius, int verticalRadius) {
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-horizontalRadius, -verticalRadius, -horizontalRadius),
                center.m_7918_(horizontalRadius, verticalRadius, horizontalRadius))) {
            if (!level.m_46805_(pos)) {
                continue;
            }
            if (isSpawnerLikeBlock(level.m_8055_(pos))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same three substrings as the spawner terms in isDungeonStructureBlockId.
     */
    private boolean isSpawnerLikeBlock(BlockState state) {
        String id = blockId(state);
        return id.contains("spawner") || id.contains("spawn_cage") || id.contains("monster_box");
    }

    /**
     * Samples ten points at distances 3 to 12 along the m_20154_ vector from m_20182_ and rounds
     * each with m_274446_. It returns true at the first sample that has a spawner, a hostile, a
     * dangerous block, or the second dark pocket. Samples that fail m_46805_ are skipped.
     */
    private boolean hasDangerAhead(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.m_20154_();
        int darkAirPathHits = 0;
        for (int i = 3; i <= LOOK_AHEAD_STEPS; i++) {
            Vec3 sample = player.m_20182_().m_82549_(look.m_82490_(i));
            BlockPos pos = BlockPos.m_274446_(sample);
            if (!level.m_46805_(pos)) {
                continue;
            }
            boolean walkablePocket = canMoveThrough(level.m_8055_(pos)) && canMoveThrough(level.m_8055_(pos.m_7494_())) && hasOpenPocketAround(level, pos);
            // A dark pocket is an open space for which m_45527_ is false and m_46803_ is below 8.
            boolean darkPocket = walkablePocket && !level.m_45527_(pos) && level.m_46803_(pos) < 8;
            // Spawners count within 3 blocks horizontally and 1 vertically of the sample, and
            // hostiles within a 5.0 radius.
            boolean spawner = hasSpawnerLikeBlockNear(level, pos, 3, 1);
            boolean hostileAhead = countHostilesAround(level, pos, HOSTILE_AHEAD_RADIUS) > 0;
            boolean dangerousBlock = isDangerousBlock(level.m_8055_(pos)) || isDangerousBlock(level.m_8055_(pos.m_7495_()));
            if (darkPocket) {
                // Dark pockets add up across all samples and need not be next to each other. One
                // at distance 4 and one at 9 return true at distance 9.
                darkAirPathHits++;
            }
            if (spawner || hostileAhead || dangerousBlock || darkAirPathHits >= 2) {
                return true;
            }
        }
        return false;
    }

    // True once at least 6 passable blocks are found in the 3x2x3 box around the position.
    private boolean hasOpenPocketAround(ServerLevel level, BlockPos center) {
        int open = 0;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-1, 0, -1), center.m_7918_(1, 1, 1))) {
            // Thanks to short-circuiting, open is incremented only for positions that pass
            // m_46805_ and canMoveThrough.
            if (level.m_46805_(pos) && canMoveThrough(level.m_8055_(pos)) && ++open >= 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Samples distances 2 to 8 along the view and checks each sampled block and the ones from
     * m_7494_ and m_7495_. It returns true at the first transition block and skips samples that
     * fail m_46805_.
     */
    private boolean hasTransitionBlockAhead(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.m_20154_();
        for (int i = 2; i <= 8; i++) {
            Vec3 sample = player.m_20182_().m_82549_(look.m_82490_(i));
            BlockPos pos = BlockPos.m_274446_(sample);
            if (level.m_46805_(pos)) {
                if (isTransitionBlock(level.m_8055_(pos))
                        || isTransitionBlock(level.m_8055_(pos.m_7494_()))
                        || isTransitionBlock(level.m_8055_(pos.m_7495_()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mutable per-player record whose strings start as "" rather than null. The -1, Long.MIN_VALUE / 4
     * and large negative defaults all sit below any game time of zero or more.
     */
    private static final class PlayerCheckpointState {
        private boolean initialized;
        private ResourceKey<Level> dimension;
        private double x;
        private double y;
        private double z;
        private float health;
        private float yRot;
        private float xRot;
        private long teleportSignalGameTime = -1L;
        private long teleportSignalUntilGameTime = -1L;
        private long teleportLandingStabilizeUntilGameTime = -1L;
        private long teleportArrivalEvaluationUntilGameTime = -1L;
        private long homeTeleportArrivalSignalUntilGameTime = -1L;
        private long safeTeleportArrivalSignalUntilGameTime = -1L;
        private long dimensionArrivalSecuredSignalUntilGameTime = -1L;
        private ResourceKey<Level> teleportArrivalDimension;
        private BlockPos teleportArrivalPos;
        private boolean teleportArrivalFromDimensionChange;
        private String teleportSource = "";
        private long lastSuddenDamageGameTime = Long.MIN_VALUE / 4L;
        /**
         * Starts at a large negative constant, the same as lastSuddenDamageGameTime's
         * Long.MIN_VALUE / 4, so gameTime minus either does not wrap.
         */
        private long lastDangerSeenGameTime = -2305843009213693952L;
        private long lastSurvivalPressureGameTime = -1L;
        private ResourceKey<Level> lastDangerAreaDimension;
        private BlockPos lastDangerAreaPos;
        private long calmAreaSinceGameTime = -1L;
        private long safeOutsideDangerSignalUntilGameTime = -1L;
        private long returnedHomeAfterSurvivalSignalUntilGameTime = -1L;
        private long pauseLikeIdleSinceGameTime = -1L;
        private long pauseSignalUntilGameTime = -1L;
        private long lastPauseSignalGameTime = -2305843009213693952L;
        private long logoutSignalUntilGameTime = -1L;
        private long homeReturnSignalUntilGameTime = -1L;
        private long preparedDepartureSignalUntilGameTime = -1L;
        private long preDimensionEntrySignalUntilGameTime = -1L;
        private long structureApproachSignalUntilGameTime = -1L;
        private long firstStructureApproachGameTime = -1L;
        private long lastStructureApproachGameTime = -1L;
        private ResourceKey<Level> structureApproachDimension;
        private BlockPos structureApproachPos;
        private int structureApproachScore;
        private int structureApproachSampleCount;
        private String structureApproachSource = "";
        private long structureThresholdEntrySignalUntilGameTime = -1L;
        private long structureUnlockSignalUntilGameTime = -1L;
        private ResourceKey<Level> structureUnlockDimension;
        private BlockPos structureUnlockPos;
        private int structureUnlockScore;
        private String structureUnlockSource = "";
        private long commitmentActionSignalUntilGameTime = -1L;
        private long lastCommitmentActionSignalGameTime = -2305843009213693952L;
        private String commitmentActionSource = "";
        private long adaptiveAreaSignalUntilGameTime = -1L;
        private ResourceKey<Level> adaptiveAreaDimension;
        private BlockPos adaptiveAreaPos;
        private int adaptiveAreaScore;
        private long firstAdaptiveAreaSampleGameTime = -1L;
        private long lastAdaptiveAreaSampleGameTime = -1L;
        private int adaptiveAreaSampleCount;
        private int adaptiveNaturalAreaSampleCount;
        private int adaptiveStructureAreaSampleCount;
        private String adaptiveAreaKind = "";
        private String lastAdaptiveAreaPressureReason = "";
        private long dangerousStandoffSignalUntilGameTime = -1L;
        private long woundedDangerSignalUntilGameTime = -1L;
        private long safePocketInsideProblemSignalUntilGameTime = -1L;
        private long securedPathSignalUntilGameTime = -1L;
        private long lastSecuredPathEvidenceGameTime = -1L;
        private long firstSecuredPathEvidenceGameTime = -1L;
        private ResourceKey<Level> securedPathDimension;
        private BlockPos securedPathPos;
        private int securedPathEvidenceScore;
        private String securedPathSource = "";
        private long temporaryCampSignalUntilGameTime = -1L;
        private long lastTemporaryCampSignalGameTime = -2305843009213693952L;
        private long lastTemporaryCampEvidenceGameTime = -1L;
        private long firstTemporaryCampEvidenceGameTime = -1L;
        private long lastTemporaryCampVisitGameTime = -1L;
        private ResourceKey<Level> temporaryCampDimension;
        private BlockPos temporaryCampPos;
        private int temporaryCampEvidenceScore;
        private int temporaryCampAnchorScore;
        private int temporaryCampPortableScore;
        private int temporaryCampVisitCount;
        private String temporaryCampSource = "";
        private long eventSurvivedSignalUntilGameTime = -1L;
        private long lastEventSurvivalEvidenceGameTime = -1L;
        private long firstEventSurvivalEvidenceGameTime = -1L;
        private ResourceKey<Level> eventSurvivalDimension;
        private BlockPos eventSurvivalPos;
        private int eventSurvivalEvidenceScore;
        private int baseDefenseEvidenceScore;
        private int eventSurvivalKillCount;
        private String eventSurvivalSource = "";
        private long dungeonClearSignalUntilGameTime = -1L;
        private long lastDungeonClearEvidenceGameTime = -1L;
        private long firstDungeonClearEvidenceGameTime = -1L;
        private ResourceKey<Level> dungeonClearDimension;
        private BlockPos dungeonClearPos;
        private int dungeonClearEvidenceScore;
        private int structureClearEvidenceScore;
        private int spawnerClearEvidenceScore;
        private String dungeonClearSource = "";
        private long valuableLootSignalUntilGameTime = -1L;
        private long lastValuableLootGameTime = -1L;
        private long firstValuableLootGameTime = -1L;
        private ResourceKey<Level> valuableLootDimension;
        private BlockPos valuableLootPos;
        private int valuableLootEvidenceScore;
        private int valuableLootStorageScore;
        private String valuableLootSource = "";
        private long lootSecuredEvaluationUntilGameTime = -1L;
        private long lastLootSecuredActivityGameTime = -1L;
        private long firstLootSecuredActivityGameTime = -1L;
        private ResourceKey<Level> lootSecuredDimension;
        private BlockPos lootSecuredPos;
        private int lootSecuredEvidenceScore;
        private int lootSecuredStorageScore;
        private String lootSecuredSource = "";
        private long lastHomeSafeGameTime = -1L;
        private long lastHomePreparationGameTime = -1L;
        private ResourceKey<Level> lastHomePreparationDimension;
        private BlockPos lastHomePreparationPos;
        private long movementSafeSignalUntilGameTime = -1L;
        private long lastMovementSafeSignalGameTime = -2305843009213693952L;
        private long lastMovementSafeSampleGameTime = -2305843009213693952L;
        private long escapeSafeSignalUntilGameTime = -1L;
        private long desperateEscapeSignalUntilGameTime = -1L;
        private long bossHuntSignalUntilGameTime = -1L;
        private long lastBossHuntLocatorUseGameTime = -1L;
        private ResourceKey<Level> bossHuntStartDimension;
        private BlockPos bossHuntStartPos;
        private int bossHuntUseCount;
        private int bossHuntScore;
        private String bossHuntSource = "";
        private long bossBoundarySignalUntilGameTime = -1L;
        private ResourceKey<Level> bossBoundaryDimension;
        private BlockPos bossBoundaryPos;
        private int bossBoundaryScore;
        private String bossBoundarySource = "";
        private long bossEntrySignalUntilGameTime = -1L;
        private long bossResolvedSignalUntilGameTime = -1L;
        private long bossExitSignalUntilGameTime = -1L;
        private ResourceKey<Level> bossResolvedDimension;
        private BlockPos bossResolvedPos;
        private long lastFallRiskGameTime = -2305843009213693952L;
        private long rollbackTechnicalInstabilityUntilGameTime = -1L;
        private int rollbackTechnicalInstabilityScore;
        private String rollbackTechnicalInstabilityReason = "";
        private long lastHomePresenceSampleGameTime = -1L;
        /**
         * Entries are keyed by HomeKey.of(dimension, pos) through getOrCreateHomeCandidate, and
         * pruneHomeCandidates keeps the map at eight entries or fewer.
         */
        private final Map<HomeKey, HomeCandidate> homeCandidates = new HashMap<>();
    }

    /**
     * Returns on the first match, so the full box is scanned only when no transition block is
     * present; positions that fail the level check are skipped, not counted as a hit.
     */
    private boolean hasTransitionBlockNear(ServerLevel level, BlockPos center, int radius) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -2, -radius), center.m_7918_(radius, 2, radius))) {
            if (!level.m_46805_(pos)) {
                continue;
            }

            if (isTransitionBlock(level.m_8055_(pos))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Plain substring test on the full lowercased id, namespace included, so an id such as
     * x:stone_portal_frame matches through "portal".
     */
    private boolean isTransitionBlock(BlockState state) {
        String id = blockId(state);

        return id.contains("portal")
                || id.contains("gateway")
                || id.contains("teleport")
                || id.contains("waystone")
                || id.contains("dimensional")
                || id.contains("dimension")
                || id.contains("rift");
    }

    /**
     * Same early-exit scan as hasTransitionBlockNear, but with vertical offsets of 3 instead of 2.
     */
    private boolean hasSafeClaimBlockNear(ServerLevel level, BlockPos center, int radius) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -3, -radius), center.m_7918_(radius, 3, radius))) {
            if (!level.m_46805_(pos)) {
                continue;
            }

            if (isSafeClaimBlock(level.m_8055_(pos))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Because the bare "repellent" and "peaceful" are listed, any id containing either word
     * anywhere matches, with or without a prefix.
     */
    private boolean isSafeClaimBlock(BlockState state) {
        String id = blockId(state);

        return id.contains("mega_torch")
                || id.contains("dread_lamp")
                || id.contains("feral_flare")
                || id.contains("peace_candle")
                || id.contains("peaceful")
                || id.contains("torchmaster")
                || id.contains("no_spawn")
                || id.contains("nospawn")
                || id.contains("anti_spawn")
                || id.contains("antispawn")
                || id.contains("spawn_lantern")
                || id.contains("mob_repellent")
                || id.contains("repellent")
                || id.contains("warding");
    }

    /**
     * Reuses the object stored under the key or stores a new one, so repeated evidence at the same
     * dimension and position builds up on a single candidate; the map is bounded later by
     * pruneHomeCandidates.
     */
    private HomeCandidate getOrCreateHomeCandidate(PlayerCheckpointState state, ResourceKey<Level> dimension, BlockPos pos) {
        HomeKey key = HomeKey.of(dimension, pos);
        HomeCandidate candidate = state.homeCandidates.get(key);
        if (candidate == null) {
            candidate = new HomeCandidate(dimension, pos);
            state.homeCandidates.put(key, candidate);
        }
        return candidate;
    }

    /**
     * Changes state.homeCandidates in place; a null state or an empty map makes it do nothing.
     */
    private void pruneHomeCandidates(PlayerCheckpointState state, long gameTime) {
        if (state == null || state.homeCandidates.isEmpty()) {
            return;
        }

        // Drop candidates without fresh evidence, then keep only the strongest eight.
        state.homeCandidates.entrySet().removeIf(entry -> {
            HomeCandidate candidate = entry.getValue();
            // Null values are removed, and so is any candidate whose last evidence is more than
            // 432000 older than gameTime; a gap of exactly 432000 is kept.
            return candidate == null || gameTime - candidate.lastEvidenceGameTime > 432000L;
        });

        // Each pass removes one lowest scorer, so 11 survivors take three passes. On a tie the
        // entry met first in HashMap order goes, since only a strictly lower score replaces the
        // current weakest.
        while (state.homeCandidates.size() > 8) {
            HomeKey weakestKey = null;
            int weakestScore = Integer.MAX_VALUE;
            for (Map.Entry<HomeKey, HomeCandidate> entry : state.homeCandidates.entrySet()) {
                int score = entry.getValue().score(gameTime);
                if (score < weakestScore) {
                    weakestScore = score;
                    weakestKey = entry.getKey();
                }
            }
            // weakestKey stays null only when every score equals Integer.MAX_VALUE; returning here
            // keeps the loop from running forever.
            if (weakestKey == null) {
                return;
            }
            state.homeCandidates.remove(weakestKey);
        }
    }

    /**
     * Gives NONE for null inputs, an unknown player or an empty candidate map. Otherwise it picks
     * the highest-scoring candidate near pos in the level's dimension and adds the caller's danger
     * signals to the result.
     */
    private HomeEvidence evaluateHomeEvidence(
            ServerPlayer player,
            ServerLevel level,
            BlockPos pos,
            long gameTime,
            boolean directDangerNow,
            boolean trappedDanger,
            int nearHostiles,
            int hostileCount,
            int spawnerCount,
            boolean environmentalRisk
    ) {
        if (player == null || level == null || pos == null) {
            return HomeEvidence.NONE;
        }

        PlayerCheckpointState state = playerStates.get(player.m_20148_());
        if (state == null || state.homeCandidates.isEmpty()) {
            return HomeEvidence.NONE;
        }

        HomeCandidate best = null;
        // Starting at 0 means a candidate scoring 0 or below is never chosen, even if it is the
        // only one nearby.
        int bestScore = 0;
        for (HomeCandidate candidate : state.homeCandidates.values()) {
            if (candidate == null || !candidate.isNear(level.m_46472_(), pos)) {
                continue;
            }

            int score = candidate.score(gameTime);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        // Confirmation needs a score of at least 72 and ownership proof, so a best score of 80
        // without proof still gives NONE, as does 71 with proof.
        if (best == null || bestScore < 72 || !best.hasOwnershipProof()) {
            return HomeEvidence.NONE;
        }

        // Damage is judged from the candidate's recorded blocks, and danger from the player's
        // surroundings within radius 6; the two results are reported separately.
        boolean destroyed = isHomeCandidateDamaged(level, best);
        int trapBlocks = countTrapLikeBlocksNear(level, pos, 6);
        int dangerousBlocks = countDangerousBlocksNear(level, pos, 6);
        // The block counters stop at 3 and are compared against 2, so only "none or one" versus
        // "two or more" matters. One near hostile or any spawner is enough, while far hostiles
        // count only from four upward.
        boolean dangerous = directDangerNow
                || trappedDanger
                || environmentalRisk
                || nearHostiles > 0
                || hostileCount >= 4
                || spawnerCount > 0
                || trapBlocks >= 2
                || dangerousBlocks >= 2;
        // An intact home with one trap block and three hostiles that are not near is safe; a
        // fourth hostile brings hostileCount to 4 and marks it dangerous.
        boolean safeNow = !destroyed && !dangerous;

        // A bestScore of 130 would come out as 100 in the returned evidence.
        return new HomeEvidence(true, safeNow, destroyed, dangerous, bestScore);
    }

    /**
     * Looks only at positions that were recorded and that pass the level check, so a missing bed
     * or storage position, or one that fails the check, counts as intact.
     */
    private boolean isHomeCandidateDamaged(ServerLevel level, HomeCandidate candidate) {
        if (level == null || candidate == null) {
            return false;
        }

        if (candidate.bedPos != null && level.m_46805_(candidate.bedPos)) {
            BlockState bedState = level.m_8055_(candidate.bedPos);
            String bedId = blockId(bedState);
            // The bed counts as damaged if its state passes the m_60795_ check, if the block is
            // dangerous, or if its id no longer contains bed, sleep or bunk, so replacing the bed
            // with any other block marks the home destroyed.
            if (bedState.m_60795_() || isDangerousBlock(bedState) || !(bedId.contains("bed") || bedId.contains("sleep") || bedId.contains("bunk"))) {
                return true;
            }
        }

        if (candidate.storagePos != null && level.m_46805_(candidate.storagePos)) {
            BlockState storageState = level.m_8055_(candidate.storagePos);
            // Storage is checked less strictly than the bed: any replacement that fails the
            // m_60795_ check and isn't dangerous still counts as intact.
            if (storageState.m_60795_() || isDangerousBlock(storageState)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stops counting at 3, so the result is always 0 to 3; evaluateHomeEvidence only asks whether
     * it reached 2.
     */
    private int countDangerousBlocksNear(ServerLevel level, BlockPos center, int radius) {
        int found = 0;
        // The vertical offsets here run -2 to 3, unlike the symmetric 2 used by the transition
        // scan.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -2, -radius), center.m_7918_(radius, 3, radius))) {
            if (!level.m_46805_(pos)) {
                continue;
            }
            if (isDangerousBlock(level.m_8055_(pos))) {
                found++;
                if (found >= 3) {
                    return found;
                }
            }
        }

        return found;
    }

    /**
     * Same capped count as countDangerousBlocksNear, but using the trap-like test.
     */
    private int countTrapLikeBlocksNear(ServerLevel level, BlockPos center, int radius) {
        int found = 0;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -2, -radius), center.m_7918_(radius, 3, radius))) {
            if (!level.m_46805_(pos)) {
                continue;
            }
            if (isTrapLikeBlock(level.m_8055_(pos))) {
                found++;
                if (found >= 3) {
                    return found;
                }
            }
        }

        return found;
    }

    /**
     * Broad substrings such as "mine" and "trap" match anywhere in the id. "spike" is also in the
     * dangerous list, so one spike block adds to both trapBlocks and dangerousBlocks in
     * evaluateHomeEvidence.
     */
    private boolean isTrapLikeBlock(BlockState state) {
        String id = blockId(state);

        return id.contains("tnt")
                || id.contains("tripwire")
                || id.contains("trap")
                || id.contains("landmine")
                || id.contains("mine")
                || id.contains("explosive")
                || id.contains("detonator")
                || id.contains("pressure_plate")
                || id.contains("spike")
                || id.contains("caltrop");
    }

    /**
     * Shared by the capped area count, nearDanger and both home damage checks, so changing this
     * list changes all of them.
     */
    private boolean isDangerousBlock(BlockState state) {
        String id = blockId(state);

        return id.contains("lava")
                || id.contains("fire")
                || id.contains("magma")
                || id.contains("cactus")
                || id.contains("spike")
                || id.contains("thorn")
                || id.contains("acid")
                || id.contains("poison");
    }

    /**
     * Checks run left to right and stop at the first true: any hostile reported by countHostiles
     * within 10.0, either of the player's two flag checks, then the block at the player's position
     * or its m_7495_ neighbour being dangerous.
     */
    private boolean nearDanger(ServerLevel level, ServerPlayer player) {
        return countHostiles(level, player, HOSTILE_NEAR_RADIUS) > 0
                || player.m_6060_()
                || player.m_20077_()
                || isDangerousBlock(level.m_8055_(player.m_20183_()))
                || isDangerousBlock(level.m_8055_(player.m_20183_().m_7495_()));
    }

    /**
     * A null state gives "", which matches none of the substring tests. Lowercasing with
     * Locale.ROOT keeps the matching the same whatever the default locale is.
     */
    private String blockId(BlockState state) {
        if (state == null) {
            return "";
        }

        return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())).toLowerCase(Locale.ROOT);
    }

    /**
     * When min is greater than max the result is always min, because the inner min already returns
     * at most max.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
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
}

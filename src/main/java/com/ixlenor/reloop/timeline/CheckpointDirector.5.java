/*
 * Decides from the evidence stored in a shared PlayerCheckpointState whether a player's recorded
 * checkpoint evidence still applies at a given dimension, position and game time. Each kind of
 * evidence (event survival, dungeon clear, secured path, loot, valuable loot, boss hunt, teleport
 * arrival, danger area, temporary camp) keeps an anchor dimension, an anchor position and
 * timestamps. The "same area" checks gate on dimension, a time window and a squared-distance
 * radius; the "fresh evidence" checks add a minimum score; the "mature" and "settled" checks test
 * age or strength. The temporary-camp helpers also write state, and buildContext merges per-player
 * analysis across connected players into one CheckpointContext.
 */
package com.ixlenor.reloop.timeline;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class CheckpointDirector {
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
        return dx * dx + dy * dy + dz * dz <= 324.0D;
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
}

/*
 * Tracks each player's checkpoint situation and judges whether a checkpoint should be renewed,
 * keeping all per-player data in the playerStates map keyed by player UUID. Each
 * PlayerCheckpointState records a position, health, rotation, many game-time windows and a map of
 * home candidates. Blocks are classified by lowercasing their registry id and testing it for
 * substrings, and the area scanners apply those tests over a box around a position, skipping
 * positions the level check rejects. Home candidates are created or reused per dimension and
 * position and are pruned by age and then by score. evaluateHomeEvidence picks the strongest
 * nearby candidate and combines it with the caller's danger signals, and Decision is the value
 * returned to callers: renew with a reason, or hold with a block reason.
 */
package com.ixlenor.reloop.timeline;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class CheckpointDirector {
    /**
     * Only read here, never filled, so evaluateHomeEvidence returns no evidence for a player who
     * has no entry yet.
     */
    private final Map<UUID, PlayerCheckpointState> playerStates = new HashMap<>();

    /**
     * Mutable per-player record whose strings start as "" rather than null. The -1, Long.MIN_VALUE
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
        private long lastSuddenDamageGameTime = Long.MIN_VALUE;
        /**
         * Starts at a large negative constant, while lastSuddenDamageGameTime starts at
         * Long.MIN_VALUE; the two differ when a later value is subtracted from gameTime.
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
        return countHostiles(level, player, 10.0) > 0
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
     * Immutable outcome whose reason strings are never null, because the constructor turns null
     * into "".
     */
    public static final class Decision {
        private final boolean renew;
        private final String blockReason;
        private final String renewReason;

        private Decision(boolean renew, String blockReason, String renewReason) {
            this.renew = renew;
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

    /**
     * isPreparationEvidence groups the four storage kinds and PREPARATION_BLOCK_USE, leaving out
     * SLEEP, BLOCK_USE and PRESENCE.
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

        private boolean isPreparationEvidence() {
            return this == BLOCK_STORAGE
                    || this == BLOCK_STORAGE_CHANGED
                    || this == PORTABLE_STORAGE
                    || this == PORTABLE_STORAGE_CHANGED
                    || this == PREPARATION_BLOCK_USE;
        }
    }

    /**
     * Result type of evaluateHomeEvidence; NONE is one shared instance with every flag false and a
     * score of 0, returned for every "no home" case.
     */
    private static final class HomeEvidence {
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

}

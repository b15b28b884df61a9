/*
 * Chooses randomized checkpoint wait windows in ticks, and gathers the world readings that feed
 * into them: block enclosure, horizontal escape routes, nearby hostile counts, spawner-like blocks
 * and a sampled profile of the surrounding cave or structure space. The scanning methods only read
 * the ServerLevel and return counts or small value objects. The two mark methods write timestamps,
 * positions and sample counters into a PlayerCheckpointState passed in by the caller.
 * markAdaptiveAreaSignal expects a profile from analyzeAdaptiveAreaProfile and builds evidence
 * about one area at a time, starting over when the player moves elsewhere or the samples go stale.
 */
package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.config.ReLoopConfig;
import java.util.Locale;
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

public final class CheckpointDirector {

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
        AABB area = player.m_20191_().m_82400_(22.0D);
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
     * Holds the immutable result of analyzeAdaptiveAreaProfile; NONE scores 0, below the 18 that
     * markAdaptiveAreaSignal requires.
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
     * Holds the pair of counts from scanHostiles, with negatives raised to 0; near never exceeds
     * total because it counts a subset of the same entities.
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

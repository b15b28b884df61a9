/*
 * Judges, from the blocks around a player, whether a position is a structure entrance or lies near
 * a dungeon, spawner or boss area, and looks along the player's view for danger or transition
 * blocks. Blocks are classed only by substring matches on the string that blockId returns, so one
 * id can fall into several categories, and the counts then overlap. The two analyze methods scan
 * boxes of blocks and pack what they find into immutable evidence objects. markBossBoundarySignal
 * writes a boss signal into a PlayerCheckpointState that the caller supplies. The two look-ahead
 * checks sample points along the player's view and stop at the first hit.
 */
package com.ixlenor.reloop.timeline;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class CheckpointDirector {

    /**
     * Result of analyzeStructureThresholdEvidence. NONE is shared for null input and keeps the
     * source "none", because only a null or empty source is replaced in the constructor.
     */
    private static final class StructureThresholdEvidence {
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
     * Result of analyzeDangerStructureEvidence. NONE, with every flag false and a score of 0, is
     * returned when the level or center is null.
     */
    private static final class DangerStructureEvidence {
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
        for (int i = 3; i <= 12; i++) {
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
            boolean hostileAhead = countHostilesAround(level, pos, 5.0D) > 0;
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

}

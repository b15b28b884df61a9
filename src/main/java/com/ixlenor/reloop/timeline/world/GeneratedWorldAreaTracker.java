/*
 * Finds blocks that appeared near world events after a checkpoint and writes the earlier state
 * back when a return happens. The schedule methods build a PendingGeneratedAreaScan with clamped
 * radii and a due time, and queue it at most once per GeneratedAreaScanKey. tick then walks each
 * due scan's cube one slice at a time through the scan's cursor, so a single scan can span several
 * calls. Eligible positions become GeneratedBlockRecord entries keyed by dimension and position.
 * cleanupForReturn replays those records in priority order and then clears every queue and record.
 * The queue, the key set and the record map are unsynchronized collections shared by all methods.
 */
package com.ixlenor.reloop.timeline.world;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.ReLoopWorldData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Generated-area scanner.
 *
 * Schedules bounded cube scans around world events, runs them with a per-tick position budget
 * spread across multiple ticks, records blocks that appeared there and removes them again on return.
 * A block is only removed if it still matches the recorded created state or block type.
 */
public final class GeneratedWorldAreaTracker {

    /**
     * At most two queue entries are taken per tick call, and an entry that is deferred or dropped
     * still uses one of those slots.
     */
    private static final int MAX_SCAN_JOBS_PER_TICK = 2;
    /**
     * The positions are shared by all jobs in one call, so a first scan that uses all 192 leaves
     * none for the second. A radius-5 cube of 11*11*11 = 1331 positions needs seven calls on its
     * own.
     */
    private static final int MAX_SCAN_POSITIONS_PER_TICK = 192;
    /**
     * Once 48 scans are waiting, new requests are dropped rather than queued.
     */
    private static final int MAX_SCAN_QUEUE = 48;
    /**
     * Cap on stored records. Reaching it ends the current scan early and stops it from being
     * requeued.
     */
    private static final int MAX_RECORDS = 1024;
    /**
     * A scan is discarded once more than 160 has passed since its creation, whether or not it has
     * started. A full radius-8 cube of 4913 positions at 192 per call needs 26 calls, so it only
     * finishes if those fit within this limit.
     */
    private static final int MAX_SCAN_AGE_TICKS = 160;

    /**
     * FIFO of scans still to run. tick polls from the front and puts unfinished or not-yet-due
     * scans back at the end.
     */
    private final Deque<PendingGeneratedAreaScan> pendingScans = new ArrayDeque<>();
    /**
     * Mirrors the keys of queued scans so duplicates are rejected without walking the queue. Every
     * path in tick that drops a scan also removes its key.
     */
    private final Set<GeneratedAreaScanKey> pendingScanKeys = new HashSet<>();
    /**
     * Insertion-ordered so cleanup keeps discovery order within a priority. A second capture at
     * the same position replaces the record but keeps its original place.
     */
    private final Map<WorldBlockKey, GeneratedBlockRecord> records = new LinkedHashMap<>();
    /**
     * The last "now" value a tick ran on, with -1 meaning none, so repeated calls within one value
     * do no extra work.
     */
    private long lastScanTick = -1L;

    /**
     * Radius 5 in every direction, due 5 after the request.
     */
    public void scheduleNetherPortalScan(LevelAccessor levelAccessor, BlockPos center) {
        scheduleGeneratedAreaScan(levelAccessor, center, 5, 5, 5, GeneratedAreaRule.NETHER_PORTAL);
    }

    /**
     * A smaller 4-radius cube, due 10 after the request.
     */
    public void scheduleDimensionEntryScan(LevelAccessor levelAccessor, BlockPos center) {
        scheduleGeneratedAreaScan(levelAccessor, center, 4, 4, 10, GeneratedAreaRule.DIMENSION_ENTRY_GENERATED_BLOCKS);
    }

    /**
     * The caller picks the size and delay. This rule records only positions whose ledger before
     * state passes the m_60795_ test.
     */
    public void scheduleRecordedCreatedAreaScan(LevelAccessor levelAccessor,
                                                BlockPos center,
                                                int horizontalRadius,
                                                int verticalRadius,
                                                int delayTicks) {
        scheduleGeneratedAreaScan(levelAccessor, center, horizontalRadius, verticalRadius, delayTicks, GeneratedAreaRule.RECORDED_CREATED_BLOCKS);
    }

    /**
     * A request is ignored unless all of these hold: the level is a ServerLevel, the config
     * switches are on, the checkpoint is active and not restoring, the same key is not already
     * queued, and the queue has room.
     */
    public void scheduleGeneratedAreaScan(LevelAccessor levelAccessor,
                                          BlockPos center,
                                          int horizontalRadius,
                                          int verticalRadius,
                                          int delayTicks,
                                          GeneratedAreaRule rule) {
        if (!(levelAccessor instanceof ServerLevel level) || center == null || rule == null) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableLoopImpactTracking() || !worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }
        // The due time is at least 1 after now, so a zero or negative delay still waits for a
        // later value.
        long now = server.m_129783_().m_46467_();
        // Radii are clamped to 1..8 before the scan key is built.
        PendingGeneratedAreaScan scan = new PendingGeneratedAreaScan(level.m_46472_(), center,
            Math.max(1, Math.min(horizontalRadius, 8)), Math.max(1, Math.min(verticalRadius, 8)),
            now, now + Math.max(1, delayTicks), rule);
        // The dedup check uses the clamped radii, so requests of radius 8 and radius 20 at the
        // same center and rule count as the same scan.
        if (pendingScanKeys.contains(scan.key) || pendingScans.size() >= MAX_SCAN_QUEUE) {
            return;
        }
        pendingScanKeys.add(scan.key);
        pendingScans.addLast(scan);
    }

    public void tick(MinecraftServer server) {
        if (server == null || pendingScans.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // Stops a second call with the same time value from scanning twice.
        if (now == lastScanTick) {
            return;
        }
        lastScanTick = now;
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // Without an active checkpoint, or during a restore, pending scans are dropped, but
        // records already captured stay for cleanupForReturn.
        if (worldData == null || !worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            pendingScans.clear();
            pendingScanKeys.clear();
            return;
        }

        int positionBudget = MAX_SCAN_POSITIONS_PER_TICK;
        // Limited by the queue size at the start, so each scan is polled at most once per call,
        // even one that is requeued during the loop.
        int jobs = Math.min(MAX_SCAN_JOBS_PER_TICK, pendingScans.size());
        while (jobs-- > 0 && positionBudget > 0 && !pendingScans.isEmpty()) {
            PendingGeneratedAreaScan scan = pendingScans.pollFirst();
            if (scan == null) {
                continue;
            }
            // Age is measured from creation, not from the due time, so an expired scan is dropped
            // even partway through its cube.
            if (now - scan.createdGameTime > MAX_SCAN_AGE_TICKS) {
                pendingScanKeys.remove(scan.key);
                continue;
            }
            // Not due yet: the scan moves to the back and still costs one job slot in this call.
            if (now < scan.scanGameTime) {
                pendingScans.addLast(scan);
                continue;
            }
            ServerLevel level = server.m_129880_(scan.dimension);
            if (level == null) {
                pendingScanKeys.remove(scan.key);
                continue;
            }
            int processed = captureGeneratedBlocks(level, worldData, scan, positionBudget);
            positionBudget -= processed;
            // An unfinished scan is requeued with its cursor kept, so the next call resumes where
            // this one stopped. Once records reach the cap, the scan is retired instead.
            if (!scan.isComplete() && records.size() < MAX_RECORDS) {
                pendingScans.addLast(scan);
            } else {
                pendingScanKeys.remove(scan.key);
            }
        }
    }

    /**
     * Removes the recorded blocks in cleanupPriority order, then resets all state, including
     * records whose block could not be removed.
     */
    public void cleanupForReturn(MinecraftServer server) {
        if (server == null || records.isEmpty()) {
            return;
        }
        List<GeneratedBlockRecord> ordered = new ArrayList<>(records.values());
        // List.sort is stable, so records with equal priority keep the map's insertion order.
        ordered.sort((first, second) -> Integer.compare(cleanupPriority(first), cleanupPriority(second)));
        for (GeneratedBlockRecord record : ordered) {
            removeGeneratedBlock(server, record);
        }
        clear();
    }

    public void clear() {
        pendingScans.clear();
        pendingScanKeys.clear();
        records.clear();
        lastScanTick = -1L;
    }

    /**
     * Visits positions from the scan's cursor onward, at most maxPositions of them. It returns the
     * number visited, including skipped ones, so tick can charge them all to its budget.
     */
    private int captureGeneratedBlocks(ServerLevel level,
                                       ReLoopWorldData worldData,
                                       PendingGeneratedAreaScan scan,
                                       int maxPositions) {
        if (level == null || worldData == null || scan == null || maxPositions <= 0) {
            return 0;
        }
        // Uses the same 1..8 clamp as scheduling, so this count matches the scan's own
        // totalPositions.
        int hr = Math.max(1, Math.min(scan.horizontalRadius, 8));
        int vr = Math.max(1, Math.min(scan.verticalRadius, 8));
        int sizeX = hr * 2 + 1;
        int sizeY = vr * 2 + 1;
        int sizeZ = hr * 2 + 1;
        int totalPositions = sizeX * sizeY * sizeZ;
        int processed = 0;

        while (scan.cursor < totalPositions && processed < maxPositions) {
            if (records.size() >= MAX_RECORDS) {
                // Marks the scan complete so tick does not requeue it.
                scan.cursor = totalPositions;
                break;
            }
            // The cursor is a flat index with x varying fastest, then y, then z. For radius 1 on
            // both axes (3*3*3 = 27), cursor 5 gives xIndex 2, yIndex 1 and zIndex 0, which is an
            // offset of (1, 0, -1) from the center.
            int encoded = scan.cursor++;
            int xIndex = encoded % sizeX;
            encoded /= sizeX;
            int yIndex = encoded % sizeY;
            encoded /= sizeY;
            int zIndex = encoded % sizeZ;

            int x = xIndex - hr;
            int y = yIndex - vr;
            int z = zIndex - hr;
            BlockPos pos = scan.center.m_7918_(x, y, z).m_7949_();
            // Counted before the bounds test, so skipped positions still use up budget.
            processed++;
            // Positions outside the level's height limits, or that fail m_46805_, are skipped
            // without reading their state.
            if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_() || !level.m_46805_(pos)) {
                continue;
            }
            BlockState current = level.m_8055_(pos);
            GeneratedBlockRecord record = createRecordIfEligible(level, worldData, pos, current, scan.rule);
            if (record != null) {
                // All scans share one map, so overlapping scans overwrite a position rather than
                // duplicate it.
                records.put(new WorldBlockKey(level.m_46472_(), pos), record);
            }
        }
        return processed;
    }

    /**
     * Returns a record for a block that does not pass m_60795_, or null when the block should not
     * be tracked. The ledger check applies under every rule; the rule-specific checks that follow
     * use the default state of Blocks.f_50016_ as the before state.
     */
    private GeneratedBlockRecord createRecordIfEligible(ServerLevel level,
                                                        ReLoopWorldData worldData,
                                                        BlockPos pos,
                                                        BlockState current,
                                                        GeneratedAreaRule rule) {
        if (level == null || worldData == null || pos == null || current == null || current.m_60795_()) {
            return null;
        }
        BlockImpactRecord ledgerRecord = worldData.findBlockImpactRecord(level.m_46472_(), pos);
        BlockState before = ledgerRecord == null ? null : ledgerRecord.getBeforeState();
        // Any rule can take this path, and it is the only path for RECORDED_CREATED_BLOCKS. The
        // ledger's before state is what cleanup later writes back.
        if (before != null && before.m_60795_() && !current.m_60795_()) {
            return new GeneratedBlockRecord(level.m_46472_(), pos, before, current, rule);
        }
        // Under NETHER_PORTAL, a Blocks.f_50142_ block is recorded even when there is no ledger
        // entry.
        if (rule == GeneratedAreaRule.NETHER_PORTAL && current.m_60713_(Blocks.f_50142_)) {
            return new GeneratedBlockRecord(level.m_46472_(), pos, Blocks.f_50016_.m_49966_(), current, rule);
        }
        // Only where the ledger saw a change since the checkpoint, so a portal that stood before stays.
        if (rule == GeneratedAreaRule.DIMENSION_ENTRY_GENERATED_BLOCKS && ledgerRecord != null && isDimensionEntryGeneratedCandidate(current)) {
            return new GeneratedBlockRecord(level.m_46472_(), pos, Blocks.f_50016_.m_49966_(), current, rule);
        }
        return null;
    }

    /**
     * True only for the four block types listed.
     */
    private boolean isDimensionEntryGeneratedCandidate(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        return state.m_60713_(Blocks.f_50142_)
            || state.m_60713_(Blocks.f_50080_)
            || state.m_60713_(Blocks.f_50257_)
            || state.m_60713_(Blocks.f_50446_);
    }

    /**
     * Lower values are removed first. Created states of Blocks.f_50142_ get 0, other records get
     * 10, and records with no created state get 100.
     */
    private int cleanupPriority(GeneratedBlockRecord record) {
        if (record == null || record.createdState == null) {
            return 100;
        }
        if (record.createdState.m_60713_(Blocks.f_50142_)) {
            return 0;
        }
        return 10;
    }

    /**
     * Writes the before state back only if the level exists, m_46805_ holds for the position and
     * the current block still matches the record. A null before state falls back to the default
     * state of Blocks.f_50016_.
     */
    private void removeGeneratedBlock(MinecraftServer server, GeneratedBlockRecord record) {
        if (server == null || record == null) {
            return;
        }
        ServerLevel level = server.m_129880_(record.dimension);
        if (level == null || !level.m_46805_(record.pos)) {
            return;
        }
        BlockState current = level.m_8055_(record.pos);
        if (!canRemoveGeneratedBlock(current, record)) {
            return;
        }
        BlockState restoreState = record.beforeState == null ? Blocks.f_50016_.m_49966_() : record.beforeState;
        boolean changed = level.m_7731_(record.pos, restoreState, 50);
        // The follow-up call on level.m_5518_() runs only when m_7731_ reports a change.
        if (changed) {
            level.m_5518_().m_7174_(record.pos);
        }
    }

    /**
     * Three matches are tried in order: an identical state, any Blocks.f_50142_ block for a
     * NETHER_PORTAL record, or the same block according to m_60734_.
     */
    private boolean canRemoveGeneratedBlock(BlockState current, GeneratedBlockRecord record) {
        if (current == null || record == null || record.createdState == null) {
            return false;
        }
        if (current.equals(record.createdState)) {
            return true;
        }
        if (record.rule == GeneratedAreaRule.NETHER_PORTAL && current.m_60713_(Blocks.f_50142_)) {
            return true;
        }
        // Otherwise only a block of the same type as the created one is removed.
        return current.m_60734_() == record.createdState.m_60734_();
    }

    /**
     * The rule carried by each scan and record. It decides which blocks createRecordIfEligible
     * accepts, and it loosens canRemoveGeneratedBlock for NETHER_PORTAL.
     */
    public enum GeneratedAreaRule {
        NETHER_PORTAL,
        DIMENSION_ENTRY_GENERATED_BLOCKS,
        RECORDED_CREATED_BLOCKS
    }

    /**
     * Queue entry holding a scan's area, timing, rule and progress. cursor is its only mutable
     * field, and it advances as captureGeneratedBlocks visits positions.
     */
    private static final class PendingGeneratedAreaScan {
        private final ResourceKey<Level> dimension;
        private final BlockPos center;
        private final int horizontalRadius;
        private final int verticalRadius;
        private final long createdGameTime;
        private final long scanGameTime;
        private final GeneratedAreaRule rule;
        private final GeneratedAreaScanKey key;
        private int cursor;

        private PendingGeneratedAreaScan(ResourceKey<Level> dimension,
                                         BlockPos center,
                                         int horizontalRadius,
                                         int verticalRadius,
                                         long createdGameTime,
                                         long scanGameTime,
                                         GeneratedAreaRule rule) {
            this.dimension = dimension;
            // The key is built from these normalized values, so the defaults for a null center or
            // rule also apply to dedup.
            this.center = center == null ? BlockPos.f_121853_ : center.m_7949_();
            this.horizontalRadius = Math.max(1, horizontalRadius);
            this.verticalRadius = Math.max(1, verticalRadius);
            this.createdGameTime = Math.max(0L, createdGameTime);
            // The due time never comes before the creation time.
            this.scanGameTime = Math.max(this.createdGameTime, scanGameTime);
            this.rule = rule == null ? GeneratedAreaRule.RECORDED_CREATED_BLOCKS : rule;
            this.key = new GeneratedAreaScanKey(this.dimension, this.center, this.horizontalRadius, this.verticalRadius, this.rule);
            this.cursor = 0;
        }

        /**
         * The same x*y*z product as captureGeneratedBlocks, given the 1..8 radii set at
         * scheduling.
         */
        private int totalPositions() {
            int sizeX = horizontalRadius * 2 + 1;
            int sizeY = verticalRadius * 2 + 1;
            return sizeX * sizeY * sizeX;
        }

        private boolean isComplete() {
            return cursor >= totalPositions();
        }
    }

    /**
     * Identity used for dedup. It leaves out the times and the cursor, so a repeat request matches
     * a pending scan whatever its delay.
     */
    private static final class GeneratedAreaScanKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos center;
        private final int horizontalRadius;
        private final int verticalRadius;
        private final GeneratedAreaRule rule;

        private GeneratedAreaScanKey(ResourceKey<Level> dimension, BlockPos center, int horizontalRadius, int verticalRadius, GeneratedAreaRule rule) {
            this.dimension = dimension;
            this.center = center == null ? BlockPos.f_121853_ : center.m_7949_();
            this.horizontalRadius = Math.max(1, horizontalRadius);
            this.verticalRadius = Math.max(1, verticalRadius);
            this.rule = rule == null ? GeneratedAreaRule.RECORDED_CREATED_BLOCKS : rule;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof GeneratedAreaScanKey other)) {
                return false;
            }
            return horizontalRadius == other.horizontalRadius
                && verticalRadius == other.verticalRadius
                && dimension.equals(other.dimension)
                && center.equals(other.center)
                && rule == other.rule;
        }

        /**
         * Uses the same fields as equals, so equal keys hash alike in pendingScanKeys.
         */
        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            result = 31 * result + center.hashCode();
            result = 31 * result + horizontalRadius;
            result = 31 * result + verticalRadius;
            result = 31 * result + rule.hashCode();
            return result;
        }
    }

    /**
     * One tracked position. beforeState is what cleanup writes back, and createdState is what must
     * still be there for cleanup to do so.
     */
    private static final class GeneratedBlockRecord {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final BlockState beforeState;
        private final BlockState createdState;
        private final GeneratedAreaRule rule;

        private GeneratedBlockRecord(ResourceKey<Level> dimension, BlockPos pos, BlockState beforeState, BlockState createdState, GeneratedAreaRule rule) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.beforeState = beforeState;
            this.createdState = createdState;
            this.rule = rule == null ? GeneratedAreaRule.RECORDED_CREATED_BLOCKS : rule;
        }
    }

    /**
     * Map key for records, giving one entry per dimension and position.
     */
    private static final class WorldBlockKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private WorldBlockKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof WorldBlockKey other)) {
                return false;
            }
            return dimension.equals(other.dimension) && pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            result = 31 * result + pos.hashCode();
            return result;
        }
    }
}

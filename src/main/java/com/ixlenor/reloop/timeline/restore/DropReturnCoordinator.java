/*
 * Tracks item entities that appear around recently broken blocks and explosions so they can be
 * removed when a return runs. Block-break calls store short-lived origins and 8-block cleanup
 * zones. recordBlockDropCandidate then ties a newly spawned item, keyed by its UUID, either to the
 * nearest origin within four blocks or to its own position when it lies inside a zone. tick and
 * cleanupForReturn drain the item records and the two zone lists under per-call budgets, and each
 * removal is gated by the ReturnCleanupCoordinator. Each of the three lists has a matching key set
 * that must change in step with it, and nextDropZoneTicketGameTime holds ticket backoff shared by
 * both zone lists.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class DropReturnCoordinator {
    /**
     * Origins older than this many ticks are dropped. An origin stored at tick 100 still matches
     * at tick 140 but is expired at 141, because the test is now - gameTime > 40.
     */
    private static final long RECENT_BLOCK_BREAK_DROP_TTL_TICKS = 40L;
    /**
     * Cap on stored origins. Once the list holds this many, the player overload stops adding
     * origins and only remembers a cleanup zone.
     */
    private static final int RECENT_BLOCK_BREAK_ORIGIN_MAX_SIZE = 512;
    /**
     * Upper bound on origins visited in one cleanup pass, so one call does bounded work even when
     * the list is large.
     */
    private static final int RECENT_BLOCK_BREAK_ORIGIN_CLEANUP_MAX_PER_TICK = 128;
    /**
     * Squared match distance for origins: an item must be within 4 blocks of the broken block's
     * center.
     */
    private static final double BLOCK_DROP_TRACK_RADIUS_SQR = 16.0;
    /**
     * Used both to decide that an item is inside a block-drop zone (squared, 36) and as the
     * half-width of the box scanned around each block-drop zone.
     */
    private static final double BLOCK_DROP_RETURN_SCAN_RADIUS = 6.0;
    private static final double BLOCK_DROP_RETURN_SCAN_RADIUS_SQR = BLOCK_DROP_RETURN_SCAN_RADIUS * BLOCK_DROP_RETURN_SCAN_RADIUS;
    /**
     * Used twice: as the starting scan count of each post-explosion zone, and as the minimum tick
     * counter set when explosion cleanup is armed.
     */
    private static final int POST_EXPLOSION_DROP_CLEANUP_TICKS = 8;
    /**
     * Number of zones visited per call by the normal tick pass versus the forced return pass. The
     * block-drop zone budgets below follow the same split.
     */
    private static final int POST_EXPLOSION_DROP_ZONE_SCAN_MAX_PER_TICK = 8;
    private static final int POST_EXPLOSION_DROP_ZONE_FORCE_SCAN_MAX_PER_TICK = 24;
    private static final int BLOCK_DROP_ZONE_RETURN_SCAN_MAX_PER_TICK = 12;
    private static final int BLOCK_DROP_ZONE_RETURN_FORCE_SCAN_MAX_PER_TICK = 32;
    /**
     * Number of records visited per call when draining blockDropItemRecords, in both tick and
     * cleanupForReturn.
     */
    private static final int BLOCK_DROP_TRACKED_ITEM_RETURN_MAX_PER_TICK = 64;
    /**
     * 120 ticks. This is the floor applied to postReturnBlockDropCleanupTicks when a return ends
     * with records or zones still pending.
     */
    private static final int POST_RETURN_BLOCK_DROP_CLEANUP_MIN_TICKS = 6 * 20;
    private static final double POST_EXPLOSION_DROP_SCAN_RADIUS = 5.0;
    /**
     * After a zone's chunk ticket is requested, no new ticket is asked for that zone for 120
     * ticks. For example, a request at tick 500 blocks the next one until tick 620.
     */
    private static final int DROP_ZONE_TICKET_BACKOFF_TICKS = 6 * 20;
    /**
     * Per requestChunkTickets call, at most 32 entries are inspected per counter, and at most 8
     * tickets are requested across all three loops.
     */
    private static final int DROP_ZONE_TICKET_SCAN_BUDGET_PER_TICK = 32;
    private static final int DROP_ZONE_TICKET_REQUEST_BUDGET_PER_TICK = 8;
    /**
     * Zones are grouped into 8-block cubes (1 << 3), so many breaks in one area share one zone and
     * one key.
     */
    private static final int DROP_ZONE_BUCKET_SHIFT = 3;
    private static final int DROP_ZONE_BUCKET_SIZE = 1 << DROP_ZONE_BUCKET_SHIFT;

    /**
     * Tracked drops keyed by item UUID. putIfAbsent keeps the first origin seen for an item.
     */
    private final Map<UUID, BlockDropItemRecord> blockDropItemRecords = new HashMap<>();
    /**
     * Recent origins in insertion order, paired with recentBlockBreakOriginKeys to reject
     * duplicate positions. The two must always be changed together.
     */
    private final List<RecentBlockBreakOrigin> recentBlockBreakOrigins = new ArrayList<>();
    private final Set<RecentBlockBreakOriginKey> recentBlockBreakOriginKeys = new HashSet<>();
    /**
     * Zones from block breaks. The list gives scan order and trimming order (oldest first); the
     * key set gives constant-time duplicate checks.
     */
    private final List<BlockDropCleanupZone> blockDropCleanupZones = new ArrayList<>();
    private final Set<BlockDropCleanupZoneKey> blockDropCleanupZoneKeys = new HashSet<>();
    /**
     * Zones from explosions, kept apart from block-break zones because they use a larger scan
     * radius, a higher discard cap and their own scan counts and budgets.
     */
    private final List<BlockDropCleanupZone> postExplosionDropCleanupZones = new ArrayList<>();
    private final Set<BlockDropCleanupZoneKey> postExplosionDropCleanupZoneKeys = new HashSet<>();
    /**
     * Earliest tick at which each zone may receive another chunk ticket. Entries are removed
     * whenever the zone itself is removed.
     */
    private final Map<BlockDropCleanupZoneKey, Long> nextDropZoneTicketGameTime = new HashMap<>();
    private final ReturnCleanupCoordinator returnCleanupCoordinator;
    private final Predicate<ItemEntity> tossedItemPredicate;
    private final Predicate<ItemEntity> protectedPlayerItemPredicate;
    /**
     * Tick of the last origin cleanup pass. -1 means none yet, so the first call always runs.
     */
    private long lastRecentBlockBreakOriginCleanupTick = -1L;
    /**
     * Kept at least 1 while block-drop zones exist after a pass, and set to 0 once they are gone.
     * Positive values switch on isProtectedPostReturnBlockDrop and isInsideActiveDropCleanupZone.
     */
    private int postReturnBlockDropCleanupTicks = 0;
    /**
     * Post-explosion counterpart, reported through postExplosionDropCleanupTicks and
     * pendingSoftDebtCount.
     */
    private int postExplosionDropCleanupTicks = 0;

    public DropReturnCoordinator(ReturnCleanupCoordinator returnCleanupCoordinator,
                                 Predicate<ItemEntity> tossedItemPredicate,
                                 Predicate<ItemEntity> protectedPlayerItemPredicate) {
        this.returnCleanupCoordinator = returnCleanupCoordinator;
        this.tossedItemPredicate = tossedItemPredicate;
        this.protectedPlayerItemPredicate = protectedPlayerItemPredicate;
    }

    /**
     * Records the position of a block broken by a player so drops spawning nearby can be tied to
     * it. Does nothing without an active checkpoint or during a restore; past those checks, a zone
     * is remembered on every path, even when the origin itself is not stored.
     */
    public void rememberRecentBlockBreakOrigin(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || player.m_20194_() == null) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }

        // Prunes expired origins first, so the size check below sees only live ones, up to the
        // per-pass limit.
        cleanupRecentBlockBreakOrigins(player);

        // List is full: fall back to the coarser zone, so the drop can still be found by area.
        if (recentBlockBreakOrigins.size() >= RECENT_BLOCK_BREAK_ORIGIN_MAX_SIZE) {
            rememberBlockDropCleanupZone(player, pos);
            return;
        }

        RecentBlockBreakOriginKey key = new RecentBlockBreakOriginKey(player.m_9236_().m_46472_(), pos);
        // Same dimension and position are already stored, so the older origin stays with its
        // original time.
        if (!recentBlockBreakOriginKeys.add(key)) {
            rememberBlockDropCleanupZone(player, pos);
            return;
        }

        recentBlockBreakOrigins.add(new RecentBlockBreakOrigin(
            player.m_9236_().m_46472_(),
            pos.m_7949_(),
            player.m_20194_().m_129783_().m_46467_()
        ));
        rememberBlockDropCleanupZone(player, pos);
    }

    /**
     * Level-side variant with an explicit event time, clamped to zero or more. Unlike the player
     * overload, it does not prune old origins or apply the size cap, and it returns early while
     * return cleanup is active.
     */
    public void rememberRecentBlockBreakOrigin(ServerLevel level, BlockPos pos, long gameTime) {
        if (level == null || pos == null || level.m_7654_() == null || isReturnCleanupActive()) {
            return;
        }

        MinecraftServer server = level.m_7654_();
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }

        RecentBlockBreakOriginKey key = new RecentBlockBreakOriginKey(level.m_46472_(), pos);
        // A duplicate key keeps the existing origin, but the zone below is still remembered.
        if (recentBlockBreakOriginKeys.add(key)) {
            recentBlockBreakOrigins.add(new RecentBlockBreakOrigin(level.m_46472_(), pos, Math.max(0L, gameTime)));
        }
        rememberBlockDropCleanupZone(level, pos);
    }

    /**
     * Records a newly appearing item as a tracked block drop when it matches a recent origin or
     * lies in a block-drop zone. Ignores items loaded from disk, tossed or protected player items,
     * and every item during active return cleanup or without an active checkpoint.
     */
    public void recordBlockDropCandidate(ItemEntity item, boolean loadedFromDisk) {
        if (item == null || loadedFromDisk || item.m_213877_() || item.m_32055_().m_41619_()) {
            return;
        }

        if (!(item.m_9236_() instanceof ServerLevel level) || level.m_7654_() == null || isReturnCleanupActive()) {
            return;
        }

        if (isTossed(item) || isProtectedPlayerItem(item)) {
            return;
        }

        MinecraftServer server = level.m_7654_();
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }

        // findRecentBlockBreakOrigin also removes expired origins, so origin state changes even
        // when no match is found.
        RecentBlockBreakOrigin origin = findRecentBlockBreakOrigin(server, item);
        if (origin == null && !isInsideAnyBlockDropCleanupZone(item)) {
            return;
        }

        // Without an origin, the item's own block position and the current server time are stored
        // instead.
        BlockPos originPos = origin == null ? item.m_20183_().m_7949_() : origin.pos;
        long gameTime = origin == null ? server.m_129783_().m_46467_() : origin.gameTime;
        blockDropItemRecords.putIfAbsent(item.m_20148_(), new BlockDropItemRecord(
            level.m_46472_(),
            item.m_20148_(),
            originPos,
            gameTime
        ));
    }

    /**
     * Forgets a tracked drop once it is picked up, so later cleanup does not try to remove it.
     * Unknown UUIDs are ignored.
     */
    public void consumeTrackedBlockDropPickup(ItemEntity item) {
        if (item == null) {
            return;
        }

        blockDropItemRecords.remove(item.m_20148_());
    }

    /**
     * Player overload. Only players in a ServerLevel reach the level variant.
     */
    public void rememberBlockDropCleanupZone(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        rememberBlockDropCleanupZone(level, pos);
    }

    /**
     * Adds a block-drop zone for the 8-block bucket containing pos, stamped with the current
     * server time. A second break in the same bucket returns at the key check, so the first zone's
     * time is kept.
     */
    public void rememberBlockDropCleanupZone(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || level.m_7654_() == null || isReturnCleanupActive()) {
            return;
        }

        MinecraftServer server = level.m_7654_();
        BlockPos bucketPos = BlockDropCleanupZoneKey.bucketPos(pos);
        BlockDropCleanupZoneKey key = new BlockDropCleanupZoneKey(level.m_46472_(), bucketPos);
        if (!blockDropCleanupZoneKeys.add(key)) {
            return;
        }

        blockDropCleanupZones.add(new BlockDropCleanupZone(
            level.m_46472_(),
            bucketPos,
            server.m_129783_().m_46467_(),
            80
        ));
    }

    /**
     * Explosion counterpart. It uses the caller's event time and a starting scan count of
     * POST_EXPLOSION_DROP_CLEANUP_TICKS. Its keys are kept separately, so one bucket can hold a
     * zone in each list.
     */
    public void rememberPostExplosionDropCleanupZone(ServerLevel level, BlockPos pos, long eventGameTime) {
        if (level == null || pos == null || level.m_7654_() == null || isReturnCleanupActive()) {
            return;
        }

        BlockPos bucketPos = BlockDropCleanupZoneKey.bucketPos(pos);
        BlockDropCleanupZoneKey key = new BlockDropCleanupZoneKey(level.m_46472_(), bucketPos);
        if (!postExplosionDropCleanupZoneKeys.add(key)) {
            return;
        }

        postExplosionDropCleanupZones.add(new BlockDropCleanupZone(
            level.m_46472_(),
            bucketPos,
            Math.max(0L, eventGameTime),
            POST_EXPLOSION_DROP_CLEANUP_TICKS
        ));
    }

    /**
     * Normal per-tick pass: drains item records, then runs unforced scans in which a zone is
     * removed only once its scan count runs out.
     */
    public void tick(MinecraftServer server) {
        cleanupTrackedBlockDropItemsForReturn(server, BLOCK_DROP_TRACKED_ITEM_RETURN_MAX_PER_TICK);
        cleanupBlockDropZonesForReturn(server, false);
        cleanupPostExplosionDropsForReturn(server, false);
    }

    /**
     * Return pass. It does the same record drain, but its forced zone scans remove every loaded
     * zone they reach and skip the age window for explosion zones.
     */
    public void cleanupForReturn(MinecraftServer server) {
        cleanupTrackedBlockDropItemsForReturn(server, BLOCK_DROP_TRACKED_ITEM_RETURN_MAX_PER_TICK);
        cleanupBlockDropZonesForReturn(server, true);
        cleanupPostExplosionDropsForReturn(server, true);
    }

    /**
     * Asks ticketScope to keep the areas of pending work loaded. Item records are requested
     * without backoff. A zone is requested only once its backoff tick has passed, and is then
     * pushed back by 120 ticks.
     */
    public void requestChunkTickets(MinecraftServer server, ReturnChunkTicketScope ticketScope) {
        if (server == null || ticketScope == null) {
            return;
        }

        int requested = 0;
        int inspected = 0;
        int exactInspected = 0;
        long now = server.m_129783_().m_46467_();
        // exactInspected counts only record entries. The two zone loops share inspected, so
        // explosion zones get whatever part of the 32 inspections block-drop zones left.
        for (BlockDropItemRecord record : blockDropItemRecords.values()) {
            if (record == null || record.dimension == null || record.originPos == null) {
                continue;
            }
            // The post-increment counts the entry being tested, so 32 entries can pass before the
            // break. Entries skipped above for null fields are not counted.
            if (requested >= DROP_ZONE_TICKET_REQUEST_BUDGET_PER_TICK
                || exactInspected++ >= DROP_ZONE_TICKET_SCAN_BUDGET_PER_TICK) {
                break;
            }
            ticketScope.request(server, record.dimension, record.originPos, "tracked_block_drop", 8 * 20, 1);
            requested++;
        }

        for (BlockDropCleanupZone zone : blockDropCleanupZones) {
            if (zone == null || zone.dimension == null || zone.pos == null) {
                continue;
            }
            if (requested >= DROP_ZONE_TICKET_REQUEST_BUDGET_PER_TICK
                || inspected++ >= DROP_ZONE_TICKET_SCAN_BUDGET_PER_TICK) {
                break;
            }
            BlockDropCleanupZoneKey key = zone.key();
            Long nextTicket = nextDropZoneTicketGameTime.get(key);
            // Zones still in backoff are skipped, but they have already been counted against the
            // inspection budget.
            if (nextTicket != null && now < nextTicket) {
                continue;
            }
            ticketScope.request(server, zone.dimension, zone.pos, "block_drop_cleanup_zone", 8 * 20, 1);
            nextDropZoneTicketGameTime.put(key, now + DROP_ZONE_TICKET_BACKOFF_TICKS);
            requested++;
        }

        for (BlockDropCleanupZone zone : postExplosionDropCleanupZones) {
            if (zone == null || zone.dimension == null || zone.pos == null) {
                continue;
            }
            if (requested >= DROP_ZONE_TICKET_REQUEST_BUDGET_PER_TICK
                || inspected++ >= DROP_ZONE_TICKET_SCAN_BUDGET_PER_TICK) {
                break;
            }
            BlockDropCleanupZoneKey key = zone.key();
            Long nextTicket = nextDropZoneTicketGameTime.get(key);
            if (nextTicket != null && now < nextTicket) {
                continue;
            }
            ticketScope.request(server, zone.dimension, zone.pos, "post_explosion_drop_cleanup_zone", 8 * 20, 1);
            nextDropZoneTicketGameTime.put(key, now + DROP_ZONE_TICKET_BACKOFF_TICKS);
            requested++;
        }
    }

    /**
     * Passes each zone to consumer when its level is present and its position passes the level
     * check, block-drop zones before explosion zones.
     */
    public void forEachLoadedCleanupZone(MinecraftServer server, BiConsumer<ServerLevel, BlockPos> consumer) {
        if (server == null || consumer == null) {
            return;
        }

        forEachLoadedCleanupZone(server, consumer, blockDropCleanupZones);
        forEachLoadedCleanupZone(server, consumer, postExplosionDropCleanupZones);
    }

    /**
     * True only while the post-return counter is positive and the item is still a tracked drop.
     */
    public boolean isProtectedPostReturnBlockDrop(ItemEntity item) {
        return postReturnBlockDropCleanupTicks > 0
            && item != null
            && blockDropItemRecords.containsKey(item.m_20148_());
    }

    public boolean isTrackedBlockDrop(ItemEntity item) {
        return item != null && blockDropItemRecords.containsKey(item.m_20148_());
    }

    public boolean isInsideActiveDropCleanupZone(ItemEntity item) {
        return postReturnBlockDropCleanupTicks > 0
            && isInsideAnyBlockDropCleanupZone(item);
    }

    /**
     * Any record or zone counts as pending work; only item records count as critical.
     */
    public boolean hasPendingWork() {
        return !blockDropItemRecords.isEmpty()
            || !blockDropCleanupZones.isEmpty()
            || !postExplosionDropCleanupZones.isEmpty();
    }

    public boolean hasCriticalPendingWork() {
        return !blockDropItemRecords.isEmpty();
    }

    public boolean hasPostExplosionDropCleanupZones() {
        return !postExplosionDropCleanupZones.isEmpty();
    }

    public int postExplosionDropZoneCount() {
        return postExplosionDropCleanupZones.size();
    }

    public int postExplosionDropCleanupTicks() {
        return postExplosionDropCleanupTicks;
    }

    public int pendingCriticalDebtCount() {
        return blockDropItemRecords.size();
    }

    public int pendingZoneDebtCount() {
        return blockDropCleanupZones.size() + postExplosionDropCleanupZones.size();
    }

    /**
     * Drops the oldest zones when the total exceeds maxZones, treating a negative maxZones as 0.
     * Each list is trimmed to maxZones on its own, so lists of 15 and 3 with a max of 10 end at 10
     * and 3, a total of 13.
     */
    public void trimAdvisoryZones(int maxZones) {
        int safeMax = Math.max(0, maxZones);
        if (pendingZoneDebtCount() <= safeMax) {
            return;
        }
        trimZoneList(blockDropCleanupZones, blockDropCleanupZoneKeys, safeMax);
        trimZoneList(postExplosionDropCleanupZones, postExplosionDropCleanupZoneKeys, safeMax);
        // An emptied list also resets its key set and counter, matching the state the cleanup
        // passes leave.
        if (blockDropCleanupZones.isEmpty()) {
            blockDropCleanupZoneKeys.clear();
            postReturnBlockDropCleanupTicks = 0;
        }
        if (postExplosionDropCleanupZones.isEmpty()) {
            postExplosionDropCleanupZoneKeys.clear();
            postExplosionDropCleanupTicks = 0;
        }
    }

    /**
     * Removes zones from both lists whose bucket center lies in the given chunk and returns how
     * many were removed. Their ticket backoff entries are dropped too.
     */
    public int removeAdvisoryZonesInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension == null || pendingZoneDebtCount() <= 0) {
            return 0;
        }
        int removed = 0;
        removed += removeAdvisoryZonesInChunk(blockDropCleanupZones, blockDropCleanupZoneKeys, dimension, chunkX, chunkZ);
        removed += removeAdvisoryZonesInChunk(postExplosionDropCleanupZones, postExplosionDropCleanupZoneKeys, dimension, chunkX, chunkZ);
        if (blockDropCleanupZones.isEmpty()) {
            blockDropCleanupZoneKeys.clear();
            postReturnBlockDropCleanupTicks = 0;
        }
        if (postExplosionDropCleanupZones.isEmpty()) {
            postExplosionDropCleanupZoneKeys.clear();
            postExplosionDropCleanupTicks = 0;
        }
        return removed;
    }

    /**
     * Sum of the two tick counters, with negatives read as zero; for example, 120 and 8 give 128.
     */
    public int pendingSoftDebtCount() {
        return Math.max(0, postReturnBlockDropCleanupTicks)
            + Math.max(0, postExplosionDropCleanupTicks);
    }

    /**
     * Called as a return finishes. Raises the post-return counter to at least 120 when tracked
     * records remain, and sets the explosion counter to 8 or more when explosion zones remain,
     * otherwise to 0.
     */
    public void beginPostReturnCleanup() {
        if (blockDropItemRecords.isEmpty()) {
            blockDropItemRecords.clear();
        } else {
            postReturnBlockDropCleanupTicks = Math.max(postReturnBlockDropCleanupTicks, POST_RETURN_BLOCK_DROP_CLEANUP_MIN_TICKS);
        }

        if (postExplosionDropCleanupZones.isEmpty()) {
            postExplosionDropCleanupTicks = 0;
        } else {
            postExplosionDropCleanupTicks = Math.max(postExplosionDropCleanupTicks, POST_EXPLOSION_DROP_CLEANUP_TICKS);
        }
    }

    /**
     * Raises the explosion counter to at least 8 when explosion zones exist; it never lowers the
     * counter.
     */
    public void armPostExplosionCleanup() {
        if (!postExplosionDropCleanupZones.isEmpty()) {
            postExplosionDropCleanupTicks = Math.max(
                postExplosionDropCleanupTicks,
                POST_EXPLOSION_DROP_CLEANUP_TICKS
            );
        }
    }

    /**
     * Drops all explosion zones. Ticket backoff is cleared for every zone, block-drop zones
     * included.
     */
    public void clearPostExplosionCleanup() {
        postExplosionDropCleanupZones.clear();
        postExplosionDropCleanupZoneKeys.clear();
        nextDropZoneTicketGameTime.clear();
        postExplosionDropCleanupTicks = 0;
    }

    /**
     * Clears origin state but leaves item records and explosion zones untouched. Remaining
     * block-drop zones hold the post-return counter at 120 or more.
     */
    public void clearRuntimeIfResolved() {
        recentBlockBreakOrigins.clear();
        recentBlockBreakOriginKeys.clear();
        lastRecentBlockBreakOriginCleanupTick = -1L;

        if (blockDropCleanupZones.isEmpty()) {
            blockDropCleanupZoneKeys.clear();
            postReturnBlockDropCleanupTicks = 0;
        } else {
            postReturnBlockDropCleanupTicks = Math.max(postReturnBlockDropCleanupTicks, POST_RETURN_BLOCK_DROP_CLEANUP_MIN_TICKS);
        }
    }

    /**
     * Full reset of every collection and counter.
     */
    public void clearAll() {
        blockDropItemRecords.clear();
        recentBlockBreakOrigins.clear();
        recentBlockBreakOriginKeys.clear();
        lastRecentBlockBreakOriginCleanupTick = -1L;
        blockDropCleanupZones.clear();
        blockDropCleanupZoneKeys.clear();
        postExplosionDropCleanupZones.clear();
        postExplosionDropCleanupZoneKeys.clear();
        nextDropZoneTicketGameTime.clear();
        postExplosionDropCleanupTicks = 0;
        postReturnBlockDropCleanupTicks = 0;
    }

    /**
     * Removes up to 24 items in a box of half-width 2.75 around the block center that pass the
     * tossed, protected and coordinator checks. Unless forceAge is set, an item must also fall in
     * the age window built from eventGameTime. Returns the number removed.
     */
    public int discardRollbackDropsNearBlock(ServerLevel level, BlockPos pos, long eventGameTime, boolean forceAge) {
        if (level == null || pos == null || level.m_7654_() == null) {
            return 0;
        }

        double radius = 2.75;
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_() + 0.5;
        double cz = pos.m_123343_() + 0.5;
        List<ItemEntity> items = level.m_45976_(
            ItemEntity.class,
            new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius)
        );

        int cleaned = 0;
        for (ItemEntity item : items) {
            if (cleaned >= 24) {
                break;
            }
            if (item == null
                || item.m_213877_()
                || item.m_32055_().m_41619_()
                || isTossed(item)
                || isProtectedPlayerItem(item)
                || !canCleanupItem(item, eventGameTime)) {
                continue;
            }
            // allowOlderItems is false here, so items older than the window's upper end are also
            // kept.
            if (!forceAge && !isTimelineItemAgeCompatibleForCleanup(level.m_7654_(), eventGameTime, item, false)) {
                continue;
            }
            item.m_146870_();
            cleaned++;
        }
        return cleaned;
    }

    /**
     * Removes matching zones from one list together with their keys and backoff entries. Null
     * entries are skipped, not removed.
     */
    private int removeAdvisoryZonesInChunk(List<BlockDropCleanupZone> zones,
                                           Set<BlockDropCleanupZoneKey> keys,
                                           ResourceKey<Level> dimension,
                                           int chunkX,
                                           int chunkZ) {
        if (zones == null || zones.isEmpty() || keys == null || dimension == null) {
            return 0;
        }
        int removed = 0;
        Iterator<BlockDropCleanupZone> iterator = zones.iterator();
        while (iterator.hasNext()) {
            BlockDropCleanupZone zone = iterator.next();
            if (zone == null || zone.pos == null || zone.dimension == null) {
                continue;
            }
            if (!zone.dimension.equals(dimension)) {
                continue;
            }
            // The chunk comes from the bucket center shifted right by 4. For example, x=12 gives
            // chunk 0, and x=-4 gives chunk -1 because the arithmetic shift floors negatives.
            if ((zone.pos.m_123341_() >> 4) != chunkX || (zone.pos.m_123343_() >> 4) != chunkZ) {
                continue;
            }
            // The key is built before removal, so the key set and the backoff map lose the same
            // entry as the list.
            BlockDropCleanupZoneKey key = zone.key();
            iterator.remove();
            keys.remove(key);
            nextDropZoneTicketGameTime.remove(key);
            removed++;
        }
        return removed;
    }

    /**
     * Removes from index 0, the earliest inserted zone, until the list is no larger than maxZones.
     */
    private void trimZoneList(List<BlockDropCleanupZone> zones, Set<BlockDropCleanupZoneKey> keys, int maxZones) {
        if (zones == null || keys == null) {
            return;
        }
        while (zones.size() > maxZones) {
            BlockDropCleanupZone removed = zones.remove(0);
            if (removed != null) {
                BlockDropCleanupZoneKey key = removed.key();
                keys.remove(key);
                nextDropZoneTicketGameTime.remove(key);
            }
        }
    }

    /**
     * Runs at most once per tick unless the list is over its cap. It then visits up to 128 origins
     * from the front, removing nulls, expired entries, and any entry while the list is still over
     * the cap.
     */
    private void cleanupRecentBlockBreakOrigins(ServerPlayer player) {
        if (player == null || player.m_20194_() == null || recentBlockBreakOrigins.isEmpty()) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        long now = server.m_129783_().m_46467_();
        boolean hardLimit = recentBlockBreakOrigins.size() > RECENT_BLOCK_BREAK_ORIGIN_MAX_SIZE;
        if (!hardLimit && lastRecentBlockBreakOriginCleanupTick == now) {
            return;
        }
        lastRecentBlockBreakOriginCleanupTick = now;
        int processed = 0;
        Iterator<RecentBlockBreakOrigin> iterator = recentBlockBreakOrigins.iterator();
        while (iterator.hasNext() && processed < RECENT_BLOCK_BREAK_ORIGIN_CLEANUP_MAX_PER_TICK) {
            RecentBlockBreakOrigin origin = iterator.next();
            processed++;
            if (origin == null) {
                iterator.remove();
                continue;
            }
            // overLimit is recomputed after each removal, so cap trimming stops as soon as the
            // size falls back to 512.
            boolean expired = now - origin.gameTime > RECENT_BLOCK_BREAK_DROP_TTL_TICKS;
            boolean overLimit = recentBlockBreakOrigins.size() > RECENT_BLOCK_BREAK_ORIGIN_MAX_SIZE;
            if (!expired && !overLimit) {
                continue;
            }
            recentBlockBreakOriginKeys.remove(origin.key());
            iterator.remove();
        }
        // An empty list also empties the key set, so the two cannot drift apart.
        if (recentBlockBreakOrigins.isEmpty()) {
            recentBlockBreakOriginKeys.clear();
        }
    }

    /**
     * Scans every origin with no budget, pruning expired ones. Returns the closest origin in the
     * item's dimension within 4 blocks; ties keep the earlier origin because the comparison is
     * strict.
     */
    private RecentBlockBreakOrigin findRecentBlockBreakOrigin(MinecraftServer server, ItemEntity item) {
        if (server == null || item == null || recentBlockBreakOrigins.isEmpty()) {
            return null;
        }

        long now = server.m_129783_().m_46467_();
        Iterator<RecentBlockBreakOrigin> iterator = recentBlockBreakOrigins.iterator();
        RecentBlockBreakOrigin match = null;
        double bestDistanceSqr = Double.MAX_VALUE;
        while (iterator.hasNext()) {
            RecentBlockBreakOrigin origin = iterator.next();
            if (origin == null) {
                iterator.remove();
                continue;
            }
            if (now - origin.gameTime > RECENT_BLOCK_BREAK_DROP_TTL_TICKS) {
                recentBlockBreakOriginKeys.remove(origin.key());
                iterator.remove();
                continue;
            }
            if (!origin.dimension.equals(item.m_9236_().m_46472_())) {
                continue;
            }

            // Distance is measured to the block center. For example, an item at (10.5, 64.0, 12.5)
            // and an origin at (10, 64, 12) give dy = -0.5 and distanceSqr 0.25.
            double dx = item.m_20185_() - (origin.pos.m_123341_() + 0.5);
            double dy = item.m_20186_() - (origin.pos.m_123342_() + 0.5);
            double dz = item.m_20189_() - (origin.pos.m_123343_() + 0.5);
            double distanceSqr = dx * dx + dy * dy + dz * dz;
            if (distanceSqr <= BLOCK_DROP_TRACK_RADIUS_SQR && distanceSqr < bestDistanceSqr) {
                bestDistanceSqr = distanceSqr;
                match = origin;
            }
        }
        return match;
    }

    /**
     * Membership test against block-drop zones only; explosion zones are not consulted. It uses a
     * sphere of radius 6 around each bucket center.
     */
    private boolean isInsideAnyBlockDropCleanupZone(ItemEntity item) {
        if (item == null || blockDropCleanupZones.isEmpty()) {
            return false;
        }
        for (BlockDropCleanupZone zone : blockDropCleanupZones) {
            if (!zone.dimension.equals(item.m_9236_().m_46472_())) {
                continue;
            }
            double cx = zone.pos.m_123341_() + 0.5;
            double cy = zone.pos.m_123342_() + 0.5;
            double cz = zone.pos.m_123343_() + 0.5;
            double dx = item.m_20185_() - cx;
            double dy = item.m_20186_() - cy;
            double dz = item.m_20189_() - cz;
            if (dx * dx + dy * dy + dz * dz <= BLOCK_DROP_RETURN_SCAN_RADIUS_SQR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Visits up to maxRecords records, at least 1. Records the coordinator will not clean, and
     * records whose entity is gone, are dropped. An item is removed and forgotten only when
     * canCleanupItem agrees; otherwise its record waits for a later call.
     */
    private void cleanupTrackedBlockDropItemsForReturn(MinecraftServer server, int maxRecords) {
        if (server == null || blockDropItemRecords.isEmpty()) {
            return;
        }

        int budget = Math.max(1, maxRecords);
        int processed = 0;
        Iterator<Map.Entry<UUID, BlockDropItemRecord>> iterator = blockDropItemRecords.entrySet().iterator();
        while (iterator.hasNext() && processed < budget) {
            Map.Entry<UUID, BlockDropItemRecord> entry = iterator.next();
            BlockDropItemRecord record = entry.getValue();
            processed++;
            if (record == null) {
                iterator.remove();
                continue;
            }
            if (!canCleanupRecord(record.gameTime)) {
                iterator.remove();
                continue;
            }

            // Records in unloaded chunks are kept until the chunk is loaded again.
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null || !level.m_46805_(record.originPos)) {
                continue;
            }

            // Looks the item up by its stored UUID in the record's level.
            Entity entity = level.m_8791_(record.itemEntityId);
            if (!(entity instanceof ItemEntity item) || item.m_213877_()) {
                iterator.remove();
                continue;
            }

            if (canCleanupItem(item, record.gameTime)) {
                item.m_146870_();
                iterator.remove();
            }
        }
    }

    /**
     * Visits up to 12 block-drop zones, or 32 when forced. Every visited zone counts toward the
     * budget, including skipped and removed ones.
     */
    private void cleanupBlockDropZonesForReturn(MinecraftServer server, boolean forceAll) {
        if (server == null || blockDropCleanupZones.isEmpty()) {
            if (blockDropCleanupZones.isEmpty()) {
                blockDropCleanupZoneKeys.clear();
                postReturnBlockDropCleanupTicks = 0;
            }
            return;
        }

        int budget = forceAll ? BLOCK_DROP_ZONE_RETURN_FORCE_SCAN_MAX_PER_TICK : BLOCK_DROP_ZONE_RETURN_SCAN_MAX_PER_TICK;
        int processed = 0;
        Iterator<BlockDropCleanupZone> iterator = blockDropCleanupZones.iterator();
        while (iterator.hasNext() && processed < budget) {
            BlockDropCleanupZone zone = iterator.next();
            if (zone == null || zone.dimension == null || zone.pos == null) {
                iterator.remove();
                processed++;
                continue;
            }
            // A zone the coordinator will not clean is discarded together with its key and backoff
            // entry.
            if (!canCleanupRecord(zone.gameTime)) {
                BlockDropCleanupZoneKey key = zone.key();
                blockDropCleanupZoneKeys.remove(key);
                nextDropZoneTicketGameTime.remove(key);
                iterator.remove();
                processed++;
                continue;
            }
            ServerLevel level = server.m_129880_(zone.dimension);
            // Zones whose level is missing or whose position fails the check stay in the list and
            // use up budget, and their scan count is not reduced.
            if (level == null || !level.m_46805_(zone.pos)) {
                processed++;
                continue;
            }
            scanAndDiscardBlockDropsInZone(server, level, zone);
            // Each scan uses up one of the zone's remaining scans. A forced pass removes the zone
            // after one scan regardless of the count.
            zone.remainingScans--;
            if (forceAll || zone.remainingScans <= 0) {
                BlockDropCleanupZoneKey key = zone.key();
                blockDropCleanupZoneKeys.remove(key);
                nextDropZoneTicketGameTime.remove(key);
                iterator.remove();
            }
            processed++;
        }

        // Keeps the counter at least 1 while zones remain, so the post-return checks stay on. Once
        // none are left, it is reset to 0 along with the keys.
        if (blockDropCleanupZones.isEmpty()) {
            blockDropCleanupZoneKeys.clear();
            postReturnBlockDropCleanupTicks = 0;
        } else {
            postReturnBlockDropCleanupTicks = Math.max(postReturnBlockDropCleanupTicks, 1);
        }
    }

    /**
     * Same structure as the block-drop pass, with budgets of 8 and 24. When forced, age checks are
     * skipped, and zones are removed after one scan.
     */
    private void cleanupPostExplosionDropsForReturn(MinecraftServer server, boolean forceAllAges) {
        if (server == null || postExplosionDropCleanupZones.isEmpty()) {
            if (postExplosionDropCleanupZones.isEmpty()) {
                postExplosionDropCleanupZoneKeys.clear();
                postExplosionDropCleanupTicks = 0;
            }
            return;
        }

        int budget = forceAllAges
            ? POST_EXPLOSION_DROP_ZONE_FORCE_SCAN_MAX_PER_TICK
            : POST_EXPLOSION_DROP_ZONE_SCAN_MAX_PER_TICK;
        int processed = 0;
        Iterator<BlockDropCleanupZone> iterator = postExplosionDropCleanupZones.iterator();
        while (iterator.hasNext() && processed < budget) {
            BlockDropCleanupZone zone = iterator.next();
            if (zone == null || zone.dimension == null || zone.pos == null) {
                iterator.remove();
                processed++;
                continue;
            }
            if (!canCleanupRecord(zone.gameTime)) {
                BlockDropCleanupZoneKey key = zone.key();
                postExplosionDropCleanupZoneKeys.remove(key);
                nextDropZoneTicketGameTime.remove(key);
                iterator.remove();
                processed++;
                continue;
            }
            ServerLevel level = server.m_129880_(zone.dimension);
            if (level == null || !level.m_46805_(zone.pos)) {
                processed++;
                continue;
            }
            scanAndDiscardPostExplosionDropsInZone(server, level, zone, forceAllAges);
            zone.remainingScans--;
            if (forceAllAges || zone.remainingScans <= 0) {
                BlockDropCleanupZoneKey key = zone.key();
                postExplosionDropCleanupZoneKeys.remove(key);
                nextDropZoneTicketGameTime.remove(key);
                iterator.remove();
            }
            processed++;
        }

        if (postExplosionDropCleanupZones.isEmpty()) {
            postExplosionDropCleanupZoneKeys.clear();
            postExplosionDropCleanupTicks = 0;
        } else {
            postExplosionDropCleanupTicks = Math.max(postExplosionDropCleanupTicks, 1);
        }
    }

    /**
     * Block-drop scans use radius 6, remove at most 32 items per zone, and always apply the age
     * window.
     */
    private void scanAndDiscardBlockDropsInZone(MinecraftServer server, ServerLevel level, BlockDropCleanupZone zone) {
        scanAndDiscardDropsInZone(
            server,
            level,
            zone,
            Math.max(BLOCK_DROP_RETURN_SCAN_RADIUS, BLOCK_DROP_RETURN_SCAN_RADIUS),
            32,
            false
        );
    }

    /**
     * Explosion scans use radius 8, the larger of 5 and 8, and remove up to 48 items per zone.
     */
    private void scanAndDiscardPostExplosionDropsInZone(MinecraftServer server, ServerLevel level, BlockDropCleanupZone zone, boolean forceAllAges) {
        scanAndDiscardDropsInZone(
            server,
            level,
            zone,
            Math.max(POST_EXPLOSION_DROP_SCAN_RADIUS, 8.0),
            48,
            forceAllAges
        );
    }

    /**
     * Gathers items in a cube of half-width radius around the zone's bucket center and removes
     * those passing every check until maxCleaned is reached. The zone's stored time drives both
     * the coordinator check and the age check.
     */
    private void scanAndDiscardDropsInZone(MinecraftServer server,
                                           ServerLevel level,
                                           BlockDropCleanupZone zone,
                                           double radius,
                                           int maxCleaned,
                                           boolean forceAllAges) {
        if (server == null || level == null || zone == null || zone.pos == null) {
            return;
        }
        double cx = zone.pos.m_123341_() + 0.5;
        double cy = zone.pos.m_123342_() + 0.5;
        double cz = zone.pos.m_123343_() + 0.5;

        List<ItemEntity> items = level.m_45976_(
            ItemEntity.class,
            new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius)
        );

        int cleaned = 0;
        for (ItemEntity item : items) {
            if (cleaned >= maxCleaned) {
                break;
            }
            if (item == null || item.m_213877_() || item.m_32055_().m_41619_()) {
                continue;
            }
            if (isTossed(item) || isProtectedPlayerItem(item) || !canCleanupItem(item, zone.gameTime)) {
                continue;
            }
            if (!forceAllAges && !isTimelineItemAgeCompatibleForCleanup(server, zone.gameTime, item, false)) {
                continue;
            }
            item.m_146870_();
            cleaned++;
        }
    }

    /**
     * Accepts an item whose age fits the time since the event minus 10 ticks of slack, up to 1200
     * ticks beyond that. With now at 1000 and the event at 900, expectedAge is 90, so ages 90
     * through 1290 pass. allowOlderItems removes the upper bound.
     */
    private boolean isTimelineItemAgeCompatibleForCleanup(MinecraftServer server,
                                                           long eventGameTime,
                                                           ItemEntity item,
                                                           boolean allowOlderItems) {
        if (server == null || item == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        // Both the event time and the result are clamped at zero, so a future event time gives
        // expectedAge 0.
        long expectedAge = Math.max(0L, now - Math.max(0L, eventGameTime) - 10L);
        int itemAge = readTimelineItemEntityAge(item);
        // Math.min caps the long bound to the int range before it is compared with the int age.
        if (itemAge < Math.min(Integer.MAX_VALUE, expectedAge)) {
            return false;
        }
        if (allowOlderItems) {
            return true;
        }

        long maxExpectedAge = expectedAge + 1200L;
        return itemAge <= Math.min(Integer.MAX_VALUE, maxExpectedAge);
    }

    /**
     * Returns a non-negative age; a null item reads as Integer.MAX_VALUE.
     */
    private int readTimelineItemEntityAge(ItemEntity item) {
        if (item == null) {
            return Integer.MAX_VALUE;
        }

        // Prefer the saved "Age" value; fall back to the tick counter.
        CompoundTag tag = new CompoundTag();
        // The entity is written into a fresh tag. Only when that call returns true is the saved
        // Age read, clamped at zero.
        if (item.m_20223_(tag)) {
            if (tag.m_128441_("Age")) {
                return Math.max(0, tag.m_128448_("Age"));
            }
        }
        return Math.max(0, item.f_19797_);
    }

    /**
     * Without a coordinator, cleanup is never considered active, and the two permission checks
     * below always refuse.
     */
    private boolean isReturnCleanupActive() {
        return returnCleanupCoordinator != null && returnCleanupCoordinator.isActive();
    }

    private boolean canCleanupRecord(long gameTime) {
        return returnCleanupCoordinator != null && returnCleanupCoordinator.canCleanupRecord(gameTime);
    }

    private boolean canCleanupItem(ItemEntity item, long gameTime) {
        return returnCleanupCoordinator != null && returnCleanupCoordinator.canCleanupItem(item, gameTime);
    }

    /**
     * A missing predicate means no item is treated as tossed; the protected-item check below
     * follows the same rule.
     */
    private boolean isTossed(ItemEntity item) {
        return tossedItemPredicate != null && tossedItemPredicate.test(item);
    }

    private boolean isProtectedPlayerItem(ItemEntity item) {
        return protectedPlayerItemPredicate != null && protectedPlayerItemPredicate.test(item);
    }

    /**
     * Skips zones with null fields and zones whose level is absent or whose position fails the
     * level check.
     */
    private void forEachLoadedCleanupZone(MinecraftServer server,
                                          BiConsumer<ServerLevel, BlockPos> consumer,
                                          List<BlockDropCleanupZone> zones) {
        if (server == null || consumer == null || zones == null || zones.isEmpty()) {
            return;
        }
        for (BlockDropCleanupZone zone : zones) {
            if (zone == null || zone.dimension == null || zone.pos == null) {
                continue;
            }
            ServerLevel level = server.m_129880_(zone.dimension);
            if (level == null || !level.m_46805_(zone.pos)) {
                continue;
            }
            consumer.accept(level, zone.pos);
        }
    }

    /**
     * One tracked drop: its level, entity UUID, origin block and time clamped to zero or more. A
     * null position is replaced by BlockPos.f_121853_.
     */
    private static final class BlockDropItemRecord {
        private final ResourceKey<Level> dimension;
        private final UUID itemEntityId;
        private final BlockPos originPos;
        private final long gameTime;

        private BlockDropItemRecord(ResourceKey<Level> dimension, UUID itemEntityId, BlockPos originPos, long gameTime) {
            this.dimension = dimension;
            this.itemEntityId = itemEntityId;
            this.originPos = originPos == null ? BlockPos.f_121853_ : originPos.m_7949_();
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    /**
     * Value key for detecting duplicate origins. Equality uses dimension and position, matching
     * hashCode, and dimension must be non-null because both methods call it directly.
     */
    private static final class RecentBlockBreakOriginKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private RecentBlockBreakOriginKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof RecentBlockBreakOriginKey other)) {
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

    /**
     * Immutable origin entry. key() rebuilds the key used in recentBlockBreakOriginKeys, so
     * removals match additions.
     */
    private static final class RecentBlockBreakOrigin {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final long gameTime;

        private RecentBlockBreakOrigin(ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.gameTime = Math.max(0L, gameTime);
        }

        private RecentBlockBreakOriginKey key() {
            return new RecentBlockBreakOriginKey(dimension, pos);
        }
    }

    /**
     * Key for both zone sets and the backoff map, with the same equality rule as the origin key.
     */
    private static final class BlockDropCleanupZoneKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private BlockDropCleanupZoneKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        // Snaps a position to the center of its 8x8x8 bucket.
        private static BlockPos bucketPos(BlockPos pos) {
            if (pos == null) {
                return BlockPos.f_121853_;
            }
            // Shifting right then left clears the low 3 bits, flooring to a multiple of 8, and
            // then 4 is added. For example, x=13 becomes 12, and x=-1 becomes -8 + 4 = -4.
            int x = ((pos.m_123341_() >> DROP_ZONE_BUCKET_SHIFT) << DROP_ZONE_BUCKET_SHIFT) + DROP_ZONE_BUCKET_SIZE / 2;
            int y = ((pos.m_123342_() >> DROP_ZONE_BUCKET_SHIFT) << DROP_ZONE_BUCKET_SHIFT) + DROP_ZONE_BUCKET_SIZE / 2;
            int z = ((pos.m_123343_() >> DROP_ZONE_BUCKET_SHIFT) << DROP_ZONE_BUCKET_SHIFT) + DROP_ZONE_BUCKET_SIZE / 2;
            return new BlockPos(x, y, z).m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof BlockDropCleanupZoneKey other)) {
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

    /**
     * Zone entry. remainingScans is its only mutable field and is at least 1 at creation, so an
     * unforced pass removes a zone by count only after at least one scan.
     */
    private static final class BlockDropCleanupZone {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final long gameTime;
        private int remainingScans;

        private BlockDropCleanupZone(ResourceKey<Level> dimension, BlockPos pos, long gameTime, int remainingScans) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.gameTime = Math.max(0L, gameTime);
            this.remainingScans = Math.max(1, remainingScans);
        }

        private BlockDropCleanupZoneKey key() {
            return new BlockDropCleanupZoneKey(dimension, pos);
        }
    }
}

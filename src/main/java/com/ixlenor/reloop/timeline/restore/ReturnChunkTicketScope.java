/*
 * Keeps a ledger of short-lived chunk tickets that it added itself, keyed by dimension and chunk
 * coordinates, and removes each ticket after its expiry. A request turns a block position into
 * chunk coordinates and passes several gates in order: an active suppression entry, an existing
 * ledger entry (which is only refreshed), a reopen cooldown, a cap on new tickets per game time,
 * and a cap on ledger size with eviction. Only after all of these is the ticket added and
 * recorded. tick releases expired entries in bounded batches, and every release starts a cooldown
 * for that chunk. The three maps and the timing fields are per-instance state that the methods
 * share and update.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * 只负责生命周期的 return chunk ticket 托管器。
 *
 * <p>这里不负责维护任何区块数据、不回写任何方块/实体、也不保存世界状态。
 * 它只是把“返回链路要访问的 chunk”在一段短时间内用普通 ticket 托住，
 * 避免返回期间因为目标区块未加载而遗漏或推迟处理。
 */
public final class ReturnChunkTicketScope {
    /**
     * 添加/移除 ticket 时使用的 ticket 等级。
     */
    private static final int TICKET_LEVEL = 2;

    /**
     * 本类专用的 ticket 类型，与其他来源（如强加载）的 ticket 互不相等。
     */
    private static final TicketType<ChunkPos> RETURN_TICKET_TYPE =
            TicketType.m_9462_("reloop_return", Comparator.comparingLong(ChunkPos::m_45588_));

    /**
     * 默认 ticket 只覆盖短期返回链路，不延长为长期挂载。
     */
    private static final int DEFAULT_TICKET_TICKS = 160;
    /**
     * Lifetime used by requestHot, which also passes priority 0, the most important value, so hot
     * tickets last longer and are evicted last.
     */
    private static final int HOT_TICKET_TICKS = 260;
    /**
     * Ledger size at which a new request first evicts one entry; if the ledger is still full after
     * that, the request is skipped.
     */
    private static final int MAX_ACTIVE_TICKETS = 384;
    /**
     * Upper bound on releases in one tick pass; expired entries beyond it wait for a later game
     * time.
     */
    private static final int MAX_TICKET_OPS_PER_TICK = 48;

    /**
     * 新 ticket 每 tick 的创建上限，防止突发返回链路一帧内创建过多 ticket。
     */
    private static final int MAX_NEW_TICKET_OPS_PER_TICK = 8;

    /**
     * ticket 释放后的短期冷却（160 tick，约 8 秒），期间不再重新添加同一 chunk 的 ticket。
     */
    private static final int TICKET_REOPEN_BACKOFF_TICKS = 160;

    /**
     * debug 日志节流：游戏 tick 间隔或真实时间间隔任一达到上限，才会再次输出。
     */
    private static final int DEBUG_LOG_INTERVAL_TICKS = 100;
    /**
     * Five seconds in nanoseconds, the real-time half of the log throttle.
     */
    private static final long DEBUG_LOG_INTERVAL_NANOS = 5_000_000_000L;
    /**
     * Minimum gap between two warnings for the same suppressed chunk, tracked in that record's
     * lastLogGameTime.
     */
    private static final int SUPPRESSED_TICKET_LOG_INTERVAL_TICKS = 100;

    /**
     * key: dimension + chunk pos。
     * 只记录由本类在返回链路中挂上的 ticket。
     */
    private final Map<ReturnChunkTicketKey, ReturnChunkTicketRecord> activeTickets = new HashMap<>();

    /**
     * 正常 ticket 的短期冷却时间表。删除 ticket 后最多 8 秒内不再重新添加；
     * 既不会长期挂载，也不会因为高频 addTicket 导致区块状态抖动。
     */
    private final Map<ReturnChunkTicketKey, Long> ticketCooldownUntil = new HashMap<>();

    /**
     * 疑似毒 chunk 的短期抑制表：不是长期 blacklist/mask。过期自动恢复，不回写世界。
     */
    private final Map<ReturnChunkTicketKey, SuppressedChunkTicketRecord> suppressedChunkTickets = new HashMap<>();

    /**
     * Game time of the last full tick pass; a second tick call at the same value only runs the
     * cleanups. -1 means no pass has run yet.
     */
    private long lastTickGameTime = -1L;

    /**
     * newTicketOpsThisTick resets whenever a request sees a game time different from this one, so
     * the new-ticket cap is counted per game time seen by requests, apart from tick.
     */
    private long lastRequestGameTime = -1L;
    private int newTicketOpsThisTick;
    /**
     * -1 in either stamp means nothing has been logged yet, so the first maybeLog call with active
     * tickets always logs.
     */
    private long lastDebugLogGameTime = -1L;
    private long lastDebugLogNanoTime = -1L;
    /**
     * Set by beginReturn and by each added ticket, and cleared whenever the ledger becomes empty;
     * in the shown code it is only read for the debug log line.
     */
    private boolean returnScopeActive;

    public void beginReturn(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // If the ledger is empty and this game time has not been ticked yet, the tick call below
        // clears the flag again.
        returnScopeActive = true;
        tick(server);
    }

    public void request(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos, String reason) {
        // Default request: 160 ticks and priority 1, one step less important than a hot request.
        request(server, dimension, pos, reason, DEFAULT_TICKET_TICKS, 1);
    }

    public void requestHot(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos, String reason) {
        request(server, dimension, pos, reason, HOT_TICKET_TICKS, 0);
    }

    /**
     * 为方块所在的 chunk 请求一个短期 return chunk ticket，并记入账本，到期后由 tick() 释放。
     */
    public void request(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos, String reason, int ticks, int priority) {
        if (server == null || dimension == null || pos == null) {
            return;
        }
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            return;
        }
        // The arithmetic shift is floor division by 16, so negative coordinates land in the right
        // chunk: x = 17 gives 1, x = -1 gives -1, x = -17 gives -2.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        request(server, level, chunkX, chunkZ, reason, ticks, priority);
    }

    public void request(ServerLevel level, BlockPos pos, String reason) {
        // The server is taken from the level itself; the default lifetime and priority apply, as
        // in the request that takes a dimension key.
        if (level == null || pos == null || level.m_7654_() == null) {
            return;
        }
        request(level.m_7654_(), level, pos.m_123341_() >> 4, pos.m_123343_() >> 4, reason, DEFAULT_TICKET_TICKS, 1);
    }

    /**
     * Takes chunk coordinates directly, with no block-to-chunk shift.
     */
    public void request(ServerLevel level, int chunkX, int chunkZ, String reason, int ticks, int priority) {
        if (level == null || level.m_7654_() == null) {
            return;
        }
        request(level.m_7654_(), level, chunkX, chunkZ, reason, ticks, priority);
    }

    private void request(MinecraftServer server, ServerLevel level, int chunkX, int chunkZ, String reason, int ticks, int priority) {
        if (server == null || level == null) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        // The first request at a new game time starts a fresh budget of
        // MAX_NEW_TICKET_OPS_PER_TICK new tickets.
        if (now != lastRequestGameTime) {
            lastRequestGameTime = now;
            newTicketOpsThisTick = 0;
        }

        ReturnChunkTicketKey key = new ReturnChunkTicketKey(level.m_46472_(), chunkX, chunkZ);
        // Suppression is checked before the ledger, so a suppressed chunk's existing entry is not
        // refreshed either.
        if (isChunkTicketSuppressed(server, key, reason, now)) {
            return;
        }
        ReturnChunkTicketRecord existing = activeTickets.get(key);
        // Lifetime is at least 20 and priority at least 0: ticks 5 becomes 20, and priority -3
        // becomes 0. With now 1000 and the default 160, until is 1160.
        int safeTicks = Math.max(20, ticks);
        int safePriority = Math.max(0, priority);
        long until = now + safeTicks;
        if (existing != null) {
            // 已存在的 ticket 只刷新 reason 与 priority，不延长到期时间。
            existing.refreshReason(reason, safePriority);
            return;
        }

        // A chunk released within the last TICKET_REOPEN_BACKOFF_TICKS is refused; the request is
        // dropped, not deferred.
        Long cooldown = ticketCooldownUntil.get(key);
        if (cooldown != null && now < cooldown) {
            return;
        }
        // Over the per-time budget the request is also dropped; only a later request at another
        // game time can add it.
        if (newTicketOpsThisTick >= MAX_NEW_TICKET_OPS_PER_TICK) {
            return;
        }
        if (activeTickets.size() >= MAX_ACTIVE_TICKETS) {
            // Frees at most one slot, which is why the size is checked again right after.
            evictLowestPriorityExpiredOrOldest(server, now);
            if (activeTickets.size() >= MAX_ACTIVE_TICKETS) {
                if (ReLoopConfig.enableDebugLog()) {
                    ReLoop.LOGGER.warn("[Re:Loop] Return chunk ticket scope full. skipped dim={}, chunkX={}, chunkZ={}, reason={}",
                            level.m_46472_().m_135782_(), chunkX, chunkZ, reason);
                }
                return;
            }
        }

        ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
        try {
            // release passes the same ticket type, level and chunk position, so its removal
            // matches this add.
            level.m_7726_().m_8387_(RETURN_TICKET_TYPE, chunkPos, TICKET_LEVEL, chunkPos);
            // Recorded only after the add returned, so an add that throws leaves the ledger and
            // the budget unchanged.
            activeTickets.put(key, new ReturnChunkTicketRecord(level.m_46472_(), chunkX, chunkZ, until, reason, safePriority, now));
            newTicketOpsThisTick++;
            returnScopeActive = true;
        } catch (RuntimeException exception) {
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Failed to add return chunk ticket dim={}, chunkX={}, chunkZ={}, reason={}",
                        level.m_46472_().m_135782_(), chunkX, chunkZ, reason, exception);
            }
        }
    }

    public void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // The cleanups run on every call, even a repeated one at the same game time.
        cleanupExpiredTicketCooldowns(now);
        cleanupExpiredSuppressedChunkTickets(now);
        if (now == lastTickGameTime) {
            return;
        }
        lastTickGameTime = now;

        if (activeTickets.isEmpty()) {
            returnScopeActive = false;
            return;
        }

        int operations = 0;
        Iterator<Map.Entry<ReturnChunkTicketKey, ReturnChunkTicketRecord>> iterator = activeTickets.entrySet().iterator();
        // The ledger is a HashMap, so when more than 48 entries are due, which ones go first is
        // unspecified.
        while (iterator.hasNext() && operations < MAX_TICKET_OPS_PER_TICK) {
            Map.Entry<ReturnChunkTicketKey, ReturnChunkTicketRecord> entry = iterator.next();
            ReturnChunkTicketRecord record = entry.getValue();
            // An entry stays while now <= until: with until 1160 it is released on the first pass
            // at 1161 or later. A null record counts as expired.
            if (record != null && now <= record.untilGameTime) {
                continue;
            }
            // Released before it is removed from the ledger; release also starts the reopen
            // cooldown.
            release(server, entry.getKey(), record);
            iterator.remove();
            operations++;
        }

        if (activeTickets.isEmpty()) {
            returnScopeActive = false;
        }
        maybeLog(server, now);
    }

    public boolean hasActiveTickets() {
        return !activeTickets.isEmpty();
    }

    public int activeTicketCount() {
        return activeTickets.size();
    }

    public void releaseAll(MinecraftServer server) {
        if (server != null && !activeTickets.isEmpty()) {
            // Iterates over a copy of the entries; the ledger is then cleared in one step.
            List<Map.Entry<ReturnChunkTicketKey, ReturnChunkTicketRecord>> entries = new ArrayList<>(activeTickets.entrySet());
            for (Map.Entry<ReturnChunkTicketKey, ReturnChunkTicketRecord> entry : entries) {
                release(server, entry.getKey(), entry.getValue());
            }
        }
        // Only the ledger and the timing fields are reset; cooldowns and suppressions stay in
        // their maps until they expire.
        activeTickets.clear();
        newTicketOpsThisTick = 0;
        lastRequestGameTime = -1L;
        returnScopeActive = false;
        lastTickGameTime = -1L;
        lastDebugLogGameTime = -1L;
        lastDebugLogNanoTime = -1L;
    }

    /**
     * Returns the number of tickets released for that chunk, 0 or 1; after a release the chunk
     * sits in cooldown for TICKET_REOPEN_BACKOFF_TICKS.
     */
    public int releaseChunkTickets(MinecraftServer server, ResourceKey<Level> dimension, int chunkX, int chunkZ, String reason) {
        if (server == null || dimension == null || activeTickets.isEmpty()) {
            return 0;
        }
        ReturnChunkTicketKey key = new ReturnChunkTicketKey(dimension, chunkX, chunkZ);
        // Removed before the release, so the entry is gone even if the level lookup inside release
        // fails.
        ReturnChunkTicketRecord record = activeTickets.remove(key);
        if (record == null) {
            return 0;
        }
        release(server, key, record);
        if (activeTickets.isEmpty()) {
            returnScopeActive = false;
        }
        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.warn("[Re:Loop] Released active return chunk ticket for sanitized chunk: dim={}, chunkX={}, chunkZ={}, reason={}",
                    dimension.m_135782_(), chunkX, chunkZ, reason == null || reason.isEmpty() ? "unknown" : reason);
        }
        return 1;
    }

    /**
     * untilGameTime is an absolute game time, not a duration. Suppression only blocks later
     * requests; an active ticket for the same chunk stays until it expires or releaseChunkTickets
     * removes it.
     */
    public void suppressChunkTickets(ResourceKey<Level> dimension, int chunkX, int chunkZ, long untilGameTime, String reason) {
        if (dimension == null) {
            return;
        }
        ReturnChunkTicketKey key = new ReturnChunkTicketKey(dimension, chunkX, chunkZ);
        SuppressedChunkTicketRecord existing = suppressedChunkTickets.get(key);
        long safeUntil = Math.max(0L, untilGameTime);
        String safeReason = reason == null || reason.isEmpty() ? "suspect_chunk" : reason;
        if (existing == null) {
            suppressedChunkTickets.put(key, new SuppressedChunkTicketRecord(safeUntil, safeReason));
        } else {
            // Merging keeps the later expiry: an existing 500 merged with a new 400 stays 500, and
            // a new 700 extends it to 700. safeReason is never empty here, so the reason is always
            // replaced.
            existing.untilGameTime = Math.max(existing.untilGameTime, safeUntil);
            if (!safeReason.isEmpty()) {
                existing.reason = safeReason;
            }
        }
    }

    /**
     * As a side effect this also purges an expired suppression entry for that chunk, and any
     * warning it logs uses the request reason query.
     */
    public boolean isChunkTicketSuppressed(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos) {
        if (server == null || dimension == null || pos == null) {
            return false;
        }
        return isChunkTicketSuppressed(server,
                new ReturnChunkTicketKey(dimension, pos.m_123341_() >> 4, pos.m_123343_() >> 4),
                "query",
                server.m_129783_().m_46467_());
    }

    public boolean isChunkTicketSuppressed(MinecraftServer server, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (server == null || dimension == null) {
            return false;
        }
        return isChunkTicketSuppressed(server, new ReturnChunkTicketKey(dimension, chunkX, chunkZ), "query", server.m_129783_().m_46467_());
    }

    /**
     * If the dimension gives no level, the ticket is neither removed nor put in cooldown.
     */
    private void release(MinecraftServer server, ReturnChunkTicketKey key, ReturnChunkTicketRecord record) {
        if (server == null || key == null) {
            return;
        }
        ServerLevel level = server.m_129880_(key.dimension);
        if (level == null) {
            return;
        }
        ChunkPos chunkPos = new ChunkPos(key.chunkX, key.chunkZ);
        try {
            // A removal that throws is only logged; the cooldown below is still written.
            level.m_7726_().m_8438_(RETURN_TICKET_TYPE, chunkPos, TICKET_LEVEL, chunkPos);
        } catch (RuntimeException exception) {
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Failed to release return chunk ticket dim={}, chunkX={}, chunkZ={}, reason={}",
                        key.dimension.m_135782_(), key.chunkX, key.chunkZ, record == null ? "unknown" : record.reason, exception);
            }
        }
        // 移除 ticket 后给一个短 cooldown，让这些 chunk 在最多 8 秒内不再被同一流程抖动添加。
        // 8 秒后可能重新挂载，但它不是长期强加载，也不要求“定住 chunk”。
        try {
            long now = server.m_129783_().m_46467_();
            // A release at 2000 blocks new tickets for that chunk until 2160.
            ticketCooldownUntil.put(key, now + TICKET_REOPEN_BACKOFF_TICKS);
        } catch (RuntimeException ignored) {
            // 为了不影响释放逻辑，忽略冷却账本写入失败
        }
    }

    /**
     * 上限时不创建无限 ticket：优先淘汰“过期 ticket”→“最不重要（priority 数值最大）”→“最旧 createdGameTime”。
     */
    private void evictLowestPriorityExpiredOrOldest(MinecraftServer server, long now) {
        ReturnChunkTicketKey bestKey = null;
        ReturnChunkTicketRecord bestRecord = null;
        for (Map.Entry<ReturnChunkTicketKey, ReturnChunkTicketRecord> entry : activeTickets.entrySet()) {
            ReturnChunkTicketRecord record = entry.getValue();
            // A null record, or the first expired record found, is taken at once and the scan
            // stops.
            if (record == null) {
                bestKey = entry.getKey();
                bestRecord = null;
                break;
            }
            if (now > record.untilGameTime) {
                bestKey = entry.getKey();
                bestRecord = record;
                break;
            }
            // Otherwise the scan keeps the largest priority number, and among equal priorities the
            // smallest createdGameTime. With A(priority 1, created 100), B(0, 50) and C(1, 80),
            // the victim is C.
            if (bestRecord == null) {
                bestKey = entry.getKey();
                bestRecord = record;
                continue;
            }
            // 数字越大越不重要，优先淘汰
            if (record.priority > bestRecord.priority) {
                bestKey = entry.getKey();
                bestRecord = record;
                continue;
            }
            if (record.priority == bestRecord.priority && record.createdGameTime < bestRecord.createdGameTime) {
                bestKey = entry.getKey();
                bestRecord = record;
            }
        }
        // Only one entry is evicted per call, and release puts it in cooldown.
        if (bestKey != null) {
            release(server, bestKey, bestRecord);
            activeTickets.remove(bestKey);
        }
    }

    /**
     * Expiry takes effect at until itself: at now == until the entry is removed and the request
     * goes ahead.
     */
    private boolean isChunkTicketSuppressed(MinecraftServer server, ReturnChunkTicketKey key, String requestReason, long now) {
        if (server == null || key == null || suppressedChunkTickets.isEmpty()) {
            return false;
        }
        SuppressedChunkTicketRecord record = suppressedChunkTickets.get(key);
        if (record == null) {
            return false;
        }
        if (now >= record.untilGameTime) {
            suppressedChunkTickets.remove(key);
            return false;
        }
        // Warnings are throttled per chunk: the first always logs, then at most one every 100
        // ticks while the suppression lasts.
        if (ReLoopConfig.enableDebugLog()
                && (record.lastLogGameTime < 0L || now - record.lastLogGameTime >= SUPPRESSED_TICKET_LOG_INTERVAL_TICKS)) {
            record.lastLogGameTime = now;
            ReLoop.LOGGER.warn("[Re:Loop] Return chunk ticket suppressed for suspect chunk: dim={}, chunkX={}, chunkZ={}, requestReason={}, suppressReason={}",
                    key.dimension.m_135782_(), key.chunkX, key.chunkZ, requestReason, record.reason);
        }
        return true;
    }

    private void cleanupExpiredSuppressedChunkTickets(long now) {
        if (suppressedChunkTickets.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<ReturnChunkTicketKey, SuppressedChunkTicketRecord>> iterator = suppressedChunkTickets.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ReturnChunkTicketKey, SuppressedChunkTicketRecord> entry = iterator.next();
            SuppressedChunkTicketRecord record = entry.getValue();
            // Expired suppressions are removed by the same now >= until rule as the lookup.
            if (record == null || now >= record.untilGameTime) {
                iterator.remove();
            }
        }
    }

    private void cleanupExpiredTicketCooldowns(long now) {
        if (ticketCooldownUntil.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<ReturnChunkTicketKey, Long>> iterator = ticketCooldownUntil.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ReturnChunkTicketKey, Long> entry = iterator.next();
            // A cooldown ending at 2160 is removed at 2160, which matches the now < cooldown check
            // in request.
            if (entry.getValue() == null || now >= entry.getValue()) {
                iterator.remove();
            }
        }
    }

    private void maybeLog(MinecraftServer server, long now) {
        if (!ReLoopConfig.enableDebugLog() || server == null || activeTickets.isEmpty()) {
            return;
        }
        long nanoNow = System.nanoTime();
        // Skips only while both intervals are short: with the last log at 1000, a call at 1050
        // after six seconds of real time still logs.
        if (lastDebugLogGameTime >= 0L && now - lastDebugLogGameTime < DEBUG_LOG_INTERVAL_TICKS
                && lastDebugLogNanoTime >= 0L && nanoNow - lastDebugLogNanoTime < DEBUG_LOG_INTERVAL_NANOS) {
            return;
        }
        lastDebugLogGameTime = now;
        lastDebugLogNanoTime = nanoNow;
        ReLoop.LOGGER.info("[Re:Loop] Return chunk tickets active: count={}, scopeActive={}",
                activeTickets.size(), returnScopeActive);
    }

    /**
     * Equality and hash use the dimension and both coordinates, so the same chunk coordinates in
     * two dimensions get separate entries in all three maps.
     */
    private static final class ReturnChunkTicketKey {
        private final ResourceKey<Level> dimension;
        private final int chunkX;
        private final int chunkZ;

        private ReturnChunkTicketKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof ReturnChunkTicketKey other)) {
                return false;
            }
            return chunkX == other.chunkX
                    && chunkZ == other.chunkZ
                    && Objects.equals(dimension, other.dimension);
        }

        @Override
        public int hashCode() {
            int result = dimension == null ? 0 : dimension.hashCode();
            result = 31 * result + chunkX;
            result = 31 * result + chunkZ;
            return result;
        }
    }

    /**
     * createdGameTime and priority drive eviction, and untilGameTime drives release in tick.
     */
    private static final class ReturnChunkTicketRecord {
        private final ResourceKey<Level> dimension;
        private final int chunkX;
        private final int chunkZ;
        private final long createdGameTime;
        private long untilGameTime;
        private String reason;
        private int priority;

        private ReturnChunkTicketRecord(ResourceKey<Level> dimension, int chunkX, int chunkZ, long untilGameTime, String reason, int priority, long createdGameTime) {
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.untilGameTime = untilGameTime;
            this.reason = reason == null ? "unknown" : reason;
            this.priority = Math.max(0, priority);
            this.createdGameTime = Math.max(0L, createdGameTime);
        }

        private void extend(long untilGameTime, String reason, int priority) {
            this.untilGameTime = Math.max(this.untilGameTime, untilGameTime);
            if (reason != null && !reason.isEmpty()) {
                this.reason = reason;
            }
            // priority 越小越重要；保留更高优先级
            this.priority = Math.min(this.priority, Math.max(0, priority));
        }

        /**
         * A lower number means more important, and the smaller value is kept. An entry made at 1
         * and refreshed by requestHot drops to 0, and a later default request leaves it at 0. An
         * empty or null reason keeps the old one.
         */
        private void refreshReason(String reason, int priority) {
            if (reason != null && !reason.isEmpty()) {
                this.reason = reason;
            }
            this.priority = Math.min(this.priority, Math.max(0, priority));
        }
    }

    private static final class SuppressedChunkTicketRecord {
        private long untilGameTime;
        private String reason;
        /**
         * -1 means this suppression has not logged a warning yet.
         */
        private long lastLogGameTime = -1L;

        private SuppressedChunkTicketRecord(long untilGameTime, String reason) {
            this.untilGameTime = Math.max(0L, untilGameTime);
            this.reason = reason == null || reason.isEmpty() ? "suspect_chunk" : reason;
        }
    }
}

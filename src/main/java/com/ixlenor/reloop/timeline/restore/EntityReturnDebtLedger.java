/*
 * Keeps one record per scope, dimension and entity for entities that still need returning, and
 * uses those records to request chunk tickets at their positions with exponential backoff. Records
 * in the checkpoint_living scope are critical: they can be dropped by chunk or by age, and
 * dropping one stores a deadline that refuses the same key until that deadline passes.
 * Post-checkpoint cleanup records are advisory and leave only through resolve or clear.
 */
package com.ixlenor.reloop.timeline.restore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class EntityReturnDebtLedger {
    /**
     * Caps the tickets issued per request call. Due records past the cap keep their next-ticket
     * time and are picked up by a later call.
     */
    private static final int MAX_ENTITY_DEBT_TICKET_REQUESTS_PER_TICK = 24;
    private static final int ENTITY_DEBT_TICKET_LIFETIME_TICKS = 120;
    /**
     * Backoff starts at 100 ticks and is clamped to 1200, so while a record exists it asks for a
     * ticket at most once per 100 ticks and at least once per 1200.
     */
    private static final int ENTITY_DEBT_TICKET_MIN_BACKOFF_TICKS = 100;
    private static final int ENTITY_DEBT_TICKET_MAX_BACKOFF_TICKS = 1200;
    /**
     * After a stale critical record is downgraded, the same key is refused for 20 * 60 = 1200
     * ticks.
     */
    private static final int DOWNGRADED_CRITICAL_DEBT_REINSERT_SUPPRESS_TICKS = 20 * 60;

    private final Map<EntityDebtKey, EntityDebtRecord> debts = new HashMap<>();
    /**
     * Suppression deadlines share the debt keys. An entry is removed when a later remember call
     * finds it expired, or by clear.
     */
    private final Map<EntityDebtKey, Long> downgradedCriticalDebtSuppressUntil = new HashMap<>();

    public void rememberCheckpointLivingDebt(
        ResourceKey<Level> dimension,
        UUID entityId,
        String typeId,
        BlockPos pos,
        String reason,
        long gameTime
    ) {
        remember("checkpoint_living", dimension, entityId, typeId, pos, reason, gameTime);
    }

    public void rememberPostCheckpointLivingCleanupDebt(
        ResourceKey<Level> dimension,
        UUID entityId,
        String typeId,
        BlockPos pos,
        String reason,
        long gameTime
    ) {
        remember("post_checkpoint_living_cleanup", dimension, entityId, typeId, pos, reason, gameTime);
    }

    /**
     * Removes the entity's records in every scope and dimension. The whole map is scanned because
     * the entity id is only part of the key, and suppression deadlines are left in place.
     */
    public void resolve(UUID entityId) {
        if (entityId == null || this.debts.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<EntityDebtKey, EntityDebtRecord>> iterator = this.debts.entrySet().iterator();
        while (iterator.hasNext()) {
            EntityDebtRecord record = iterator.next().getValue();
            if (record == null || !entityId.equals(record.entityId)) {
                continue;
            }
            iterator.remove();
        }
    }

    public boolean hasDebt() {
        return !this.debts.isEmpty();
    }

    public int debtCount() {
        return this.debts.size();
    }

    public boolean hasCriticalDebt() {
        return criticalDebtCount() > 0;
    }

    public int criticalDebtCount() {
        int count = 0;
        for (EntityDebtRecord record : snapshotDebtRecords()) {
            if (record != null && record.isCritical()) {
                count++;
            }
        }
        return count;
    }

    public int advisoryDebtCount() {
        int count = 0;
        for (EntityDebtRecord record : snapshotDebtRecords()) {
            if (record != null && !record.isCritical()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Drops critical records whose position lies in the given chunk and suppresses their keys
     * until now plus at least 20 ticks, with a negative now treated as 0. Example: now 1000 and
     * suppressTicks 5 gives suppressUntil 1020.
     */
    public int removeCheckpointLivingDebtInChunk(
        ResourceKey<Level> dimension,
        int chunkX,
        int chunkZ,
        long now,
        int suppressTicks
    ) {
        if (dimension == null || this.debts.isEmpty()) {
            return 0;
        }
        long safeNow = Math.max(0L, now);
        long suppressUntil = safeNow + Math.max(20, suppressTicks);
        int removed = 0;
        Iterator<Map.Entry<EntityDebtKey, EntityDebtRecord>> iterator = this.debts.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<EntityDebtKey, EntityDebtRecord> entry = iterator.next();
            EntityDebtKey key = entry.getKey();
            EntityDebtRecord record = entry.getValue();
            // Advisory records are never removed here, even when they lie in the chunk.
            if (record == null || !record.isCritical() || !isDebtRecordInChunk(record, dimension, chunkX, chunkZ)) {
                continue;
            }
            this.downgradedCriticalDebtSuppressUntil.put(key, suppressUntil);
            iterator.remove();
            removed++;
        }
        return removed;
    }

    /**
     * Downgrades critical records first seen at least maxAgeTicks ago (minimum 20), removing at
     * most maxPerTick of them (minimum 1) per call, in map iteration order. Example: first seen at
     * 100, now 1300 and maxAge 1200 give an age of 1200, which is not below 1200, so the record is
     * dropped and its key is suppressed until 2500.
     */
    public int downgradeStaleCriticalDebt(long now, int maxAgeTicks, int maxPerTick) {
        if (this.debts.isEmpty()) {
            return 0;
        }
        int safeMaxAge = Math.max(20, maxAgeTicks);
        int safeMaxPerTick = Math.max(1, maxPerTick);
        int downgraded = 0;
        Iterator<Map.Entry<EntityDebtKey, EntityDebtRecord>> iterator = this.debts.entrySet().iterator();
        while (iterator.hasNext() && downgraded < safeMaxPerTick) {
            Map.Entry<EntityDebtKey, EntityDebtRecord> entry = iterator.next();
            EntityDebtKey key = entry.getKey();
            EntityDebtRecord record = entry.getValue();
            if (record == null || !record.isCritical()) {
                continue;
            }
            // Clamping at zero stops a time earlier than first-seen from giving a negative age.
            long age = Math.max(0L, now - record.firstSeenGameTime);
            if (age < safeMaxAge) {
                continue;
            }
            record.markDowngraded(now);
            this.downgradedCriticalDebtSuppressUntil.put(key, now + DOWNGRADED_CRITICAL_DEBT_REINSERT_SUPPRESS_TICKS);
            iterator.remove();
            downgraded++;
        }
        return downgraded;
    }

    /**
     * Requests a ticket at each due record's position in both scopes, up to 24 per call, and
     * pushes that record's next request back by its backoff. requestCriticalChunkTickets runs the
     * same loop limited to critical records.
     */
    public void requestChunkTickets(MinecraftServer server, ReturnChunkTicketScope ticketScope) {
        if (server == null || ticketScope == null || this.debts.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        List<EntityDebtRecord> snapshot = snapshotDebtRecords();
        int requested = 0;
        for (EntityDebtRecord record : snapshot) {
            if (requested >= MAX_ENTITY_DEBT_TICKET_REQUESTS_PER_TICK) {
                break;
            }
            if (record == null || !record.shouldRequestTicket(now)) {
                continue;
            }
            ticketScope.request(
                server,
                record.dimension,
                record.pos,
                "entity_return_debt:" + record.scope,
                ENTITY_DEBT_TICKET_LIFETIME_TICKS,
                0
            );
            record.markTicketRequested(now);
            requested++;
        }
    }

    public void requestCriticalChunkTickets(MinecraftServer server, ReturnChunkTicketScope ticketScope) {
        if (server == null || ticketScope == null || this.debts.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        List<EntityDebtRecord> snapshot = snapshotDebtRecords();
        int requested = 0;
        for (EntityDebtRecord record : snapshot) {
            if (requested >= MAX_ENTITY_DEBT_TICKET_REQUESTS_PER_TICK) {
                break;
            }
            if (record == null || !record.isCritical() || !record.shouldRequestTicket(now)) {
                continue;
            }
            ticketScope.request(
                server,
                record.dimension,
                record.pos,
                "entity_return_debt:" + record.scope,
                ENTITY_DEBT_TICKET_LIFETIME_TICKS,
                0
            );
            record.markTicketRequested(now);
            requested++;
        }
    }

    public void clear() {
        this.debts.clear();
        this.downgradedCriticalDebtSuppressUntil.clear();
    }

    /**
     * Only checkpoint_living keys are ever refused. An expired deadline is removed at its first
     * lookup; for example, a deadline of 2500 refuses a call at 2499 and clears itself at 2500.
     */
    private boolean isDowngradedCriticalDebtSuppressed(EntityDebtKey key, String scope, long gameTime) {
        if (key == null || !"checkpoint_living".equals(scope)) {
            return false;
        }
        if (this.downgradedCriticalDebtSuppressUntil.isEmpty()) {
            return false;
        }
        long now = Math.max(0L, gameTime);
        Long suppressUntil = this.downgradedCriticalDebtSuppressUntil.get(key);
        if (suppressUntil == null) {
            return false;
        }
        if (now >= suppressUntil) {
            this.downgradedCriticalDebtSuppressUntil.remove(key);
            return false;
        }
        return true;
    }

    /**
     * Shifting a block coordinate right by 4 gives its 16-block chunk index, rounding toward
     * negative infinity: x 37 gives chunk 2, and x -1 gives chunk -1.
     */
    private boolean isDebtRecordInChunk(EntityDebtRecord record, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (record == null || record.dimension == null || record.pos == null || dimension == null) {
            return false;
        }
        return record.dimension.equals(dimension)
            && (record.pos.m_123341_() >> 4) == chunkX
            && (record.pos.m_123343_() >> 4) == chunkZ;
    }

    /**
     * Copies the non-null records into a new list whose starting capacity is capped at 128, though
     * the list still grows past that. A RuntimeException during the copy returns the records
     * gathered so far.
     */
    private List<EntityDebtRecord> snapshotDebtRecords() {
        if (this.debts.isEmpty()) {
            return List.of();
        }
        List<EntityDebtRecord> snapshot = new ArrayList<>(Math.min(Math.max(1, this.debts.size()), 128));
        try {
            for (EntityDebtRecord record : this.debts.values()) {
                if (record != null) {
                    snapshot.add(record);
                }
            }
        } catch (RuntimeException ignored) {
            // keep the records gathered so far
        }
        return snapshot;
    }

    /**
     * A null dimension or entity id records nothing, and a refused key is ignored. An existing
     * record only updates its reason, last-seen time and attempt count, so its first-seen time and
     * position stay from the first call.
     */
    private void remember(
        String scope,
        ResourceKey<Level> dimension,
        UUID entityId,
        String typeId,
        BlockPos pos,
        String reason,
        long gameTime
    ) {
        if (dimension == null || entityId == null) {
            return;
        }
        EntityDebtKey key = new EntityDebtKey(scope, dimension, entityId);
        if (isDowngradedCriticalDebtSuppressed(key, scope, gameTime)) {
            return;
        }
        EntityDebtRecord existing = this.debts.get(key);
        if (existing != null) {
            existing.touch(reason, gameTime);
            return;
        }
        this.debts.put(key, new EntityDebtRecord(scope, dimension, entityId, typeId, pos, reason, gameTime));
    }

    /**
     * The same entity in another scope or dimension is a separate debt. Scope is turned into an
     * empty string when null, and remember rejects a null dimension or entity id, so equals and
     * hashCode never meet null.
     */
    private static final class EntityDebtKey {
        private final String scope;
        private final ResourceKey<Level> dimension;
        private final UUID entityId;

        private EntityDebtKey(String scope, ResourceKey<Level> dimension, UUID entityId) {
            this.scope = scope == null ? "" : scope;
            this.dimension = dimension;
            this.entityId = entityId;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof EntityDebtKey other)) {
                return false;
            }
            return this.scope.equals(other.scope)
                && this.dimension.equals(other.dimension)
                && this.entityId.equals(other.entityId);
        }

        @Override
        public int hashCode() {
            int result = this.scope.hashCode();
            result = 31 * result + this.dimension.hashCode();
            result = 31 * result + this.entityId.hashCode();
            return result;
        }
    }

    /**
     * Mutable state of one debt; every time it receives is clamped to at least 0.
     */
    private static final class EntityDebtRecord {
        private final String scope;
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final String typeId;
        private final BlockPos pos;
        private String lastReason;
        private long firstSeenGameTime;
        private long lastSeenGameTime;
        private int attempts;
        private int ticketRequests;
        private long nextTicketGameTime;

        private EntityDebtRecord(
            String scope,
            ResourceKey<Level> dimension,
            UUID entityId,
            String typeId,
            BlockPos pos,
            String reason,
            long gameTime
        ) {
            this.scope = scope == null ? "" : scope;
            this.dimension = dimension;
            this.entityId = entityId;
            this.typeId = typeId == null ? "" : typeId;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.lastReason = reason == null ? "unknown" : reason;
            this.firstSeenGameTime = Math.max(0L, gameTime);
            this.lastSeenGameTime = Math.max(0L, gameTime);
            this.attempts = 1;
            this.ticketRequests = 0;
            // The first ticket is due at once, at the record's creation time.
            this.nextTicketGameTime = Math.max(0L, gameTime);
        }

        private void touch(String reason, long gameTime) {
            this.lastReason = reason == null ? this.lastReason : reason;
            // Last-seen only moves forward, so an older time given out of order is ignored.
            this.lastSeenGameTime = Math.max(this.lastSeenGameTime, Math.max(0L, gameTime));
            this.attempts++;
        }

        private boolean isCritical() {
            return "checkpoint_living".equals(this.scope);
        }

        private boolean shouldRequestTicket(long now) {
            return now >= this.nextTicketGameTime;
        }

        /**
         * Backoff is 100 shifted left by ticketRequests - 1, with at most 5 steps and a cap of
         * 1200 ticks. Requests 1 to 5 wait 100, 200, 400, 800 and then 1200 (1600 clamped), and
         * every later request waits 1200.
         */
        private void markTicketRequested(long now) {
            this.ticketRequests++;
            int exponentialStep = Math.min(5, Math.max(0, this.ticketRequests - 1));
            int backoff = ENTITY_DEBT_TICKET_MIN_BACKOFF_TICKS << exponentialStep;
            backoff = Math.min(ENTITY_DEBT_TICKET_MAX_BACKOFF_TICKS, Math.max(ENTITY_DEBT_TICKET_MIN_BACKOFF_TICKS, backoff));
            this.nextTicketGameTime = now + backoff;
        }

        private void markDowngraded(long now) {
            this.lastSeenGameTime = Math.max(this.lastSeenGameTime, Math.max(0L, now));
            // Long.MAX_VALUE makes shouldRequestTicket false for every time below that value.
            this.nextTicketGameTime = Long.MAX_VALUE;
        }
    }
}

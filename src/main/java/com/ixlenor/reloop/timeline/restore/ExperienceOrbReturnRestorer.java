/*
 * Tracks experience orbs that appear while a checkpoint is active, then clears them in capped
 * batches while a return cleanup runs. record keeps only the orb's dimension, UUID, position, game
 * time and the current cleanup ID, in an insertion-ordered map. tickReturnOrbWork walks that map
 * and calls m_146870_ on the orb found by UUID; failing that, it calls it on matching orbs near
 * the stored position, then drops the record. Records whose level or chunk is unavailable also go
 * into a debt set of UUIDs that point back into the same map; tickDeferredReturnOrbDebt drains
 * that set and requestDeferredChunkTickets asks chunk tickets for it. The count and has-work
 * methods read both collections, and clearRuntime empties them.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * 経験値オーブ返却時clearerの記録・予算管理を担当するhelper。
 *
 * 注意:
 * - record時にResourceKey、entity UUID、position、server tick、return cleanup IDのみ保存する。
 * - entity実体は保持せず、cleanup時にserver/Level/UUID再検索で対象を見つける。
 * - bornDuringReturnCleanupIdは、記録時に返却cleanupが動いていればそのID、そうでなければ-1を保持する。
 */
public final class ExperienceOrbReturnRestorer {
    /**
     * Batch size for the first pass in cleanupForReturn, twice the per-tick batch of 8 used by the
     * two-argument tickReturnOrbWork and by tickDeferredReturnOrbDebt.
     */
    private static final int EXPERIENCE_ORB_RETURN_INITIAL_BUDGET = 16;
    private static final int EXPERIENCE_ORB_RETURN_TICK_BUDGET = 8;
    /**
     * Cap on how many nearby orbs one record may clear when its own orb is not resolved by UUID.
     */
    private static final int EXPERIENCE_ORB_NEARBY_CLEANUP_MAX_PER_RECORD = 8;
    /**
     * Records older than this many game ticks are dropped unprocessed by tickReturnOrbWork; see
     * isRuntimeRecordExpired.
     */
    private static final int EXPERIENCE_ORB_TRACK_MAX_AGE_TICKS = 72000;
    /**
     * Nearby orbs are first gathered from a cube of half-width 3 around the stored position, then
     * filtered by squared distance so only those inside the sphere of radius 3 remain.
     */
    private static final double EXPERIENCE_ORB_CLEANUP_RADIUS = 3.0D;
    private static final double EXPERIENCE_ORB_CLEANUP_RADIUS_SQR = EXPERIENCE_ORB_CLEANUP_RADIUS * EXPERIENCE_ORB_CLEANUP_RADIUS;
    private static final int FRESH_ORB_RECORD_MAX_AGE_TICKS = 5;

    /**
     * Keyed by orb UUID; insertion order sets the processing order, and putting an existing key
     * again keeps its place.
     */
    private final Map<UUID, TrackedExperienceOrbRecord> trackedExperienceOrbRecords = new LinkedHashMap<>();
    /**
     * UUIDs whose level or chunk was unavailable; ids whose record is missing from the map are
     * dropped when met.
     */
    private final Set<UUID> deferredReturnOrbDebt = new HashSet<>();

    /**
     * Nothing is stored unless the orb is in a ServerLevel, the return system and loop impact
     * tracking are enabled, a checkpoint is active and no restore is running.
     */
    public void record(ExperienceOrb experienceOrb, ReturnCleanupCoordinator cleanupCoordinator) {
        if (experienceOrb == null || !(experienceOrb.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()) {
            return;
        }

        // 出現直後のfreshなorbだけを記録する。
        if (Math.max(0, experienceOrb.f_19797_) > FRESH_ORB_RECORD_MAX_AGE_TICKS) {
            return;
        }
        // Reached only for f_19797_ values 0 to 5, with a negative value counted as 0; a repeat
        // call for the same UUID replaces the record but keeps its place in the map, and the
        // cleanup ID is -1 when no return cleanup is active.
        trackedExperienceOrbRecords.put(experienceOrb.m_20148_(), new TrackedExperienceOrbRecord(
                level.m_46472_(),
                experienceOrb.m_20148_(),
                experienceOrb.m_20185_(),
                experienceOrb.m_20186_(),
                experienceOrb.m_20189_(),
                server.m_129783_().m_46467_(),
                currentReturnCleanupId(cleanupCoordinator)
        ));
    }

    /**
     * Starts a return cleanup with the larger batch of 16; later batches come from the per-tick
     * overload.
     */
    public void cleanupForReturn(MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator) {
        if (server == null || cleanupCoordinator == null || !cleanupCoordinator.isActive()) {
            return;
        }
        tickReturnOrbWork(server, cleanupCoordinator, EXPERIENCE_ORB_RETURN_INITIAL_BUDGET);
    }

    public void tickReturnOrbWork(MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator) {
        tickReturnOrbWork(server, cleanupCoordinator, EXPERIENCE_ORB_RETURN_TICK_BUDGET);
    }

    /**
     * Processes up to maxRecords entries from the front of the map, and every branch counts toward
     * that budget, skips and moves included. Iterating a snapshot of the keys lets the loop remove
     * and re-insert entries freely, and a record moved to the back in this call is not visited
     * again until the next call.
     */
    public void tickReturnOrbWork(MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator, int maxRecords) {
        if (server == null || cleanupCoordinator == null || !cleanupCoordinator.isActive() || trackedExperienceOrbRecords.isEmpty()) {
            return;
        }
        // A zero or negative maxRecords still processes one record.
        int budget = Math.max(1, maxRecords);
        int processed = 0;
        List<UUID> ids = new ArrayList<>(trackedExperienceOrbRecords.keySet());
        for (UUID orbId : ids) {
            if (processed >= budget) {
                break;
            }
            TrackedExperienceOrbRecord record = trackedExperienceOrbRecords.get(orbId);
            // A missing record is purged from both collections and still uses one unit of budget.
            if (record == null) {
                trackedExperienceOrbRecords.remove(orbId);
                deferredReturnOrbDebt.remove(orbId);
                processed++;
                continue;
            }
            // 現在の返却cleanupで扱えないrecordは残したまま次へ進む。
            if (!cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                // Moved to the back, so later calls reach the records behind it.
                trackedExperienceOrbRecords.remove(orbId);
                trackedExperienceOrbRecords.put(orbId, record);
                processed++;
                continue;
            }
            // Expiry is checked only after the coordinator accepts the record, so a record it
            // keeps rejecting is moved to the back rather than aged out here. Example: recorded at
            // 1000 and now 73001 gives 72001 > 72000, so the record is dropped without touching
            // any orb.
            if (isRuntimeRecordExpired(server, record.gameTime)) {
                trackedExperienceOrbRecords.remove(orbId, record);
                deferredReturnOrbDebt.remove(orbId);
                processed++;
                continue;
            }
            // A record sent to debt stays in the map, so later calls of this method may reach it
            // again; the set holds one entry per UUID.
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null || !level.m_46805_(BlockPos.m_274561_(record.x, record.y, record.z))) {
                // Levelが無いかchunk未読み込みの間はdiscardせずdebtへ回す。
                deferredReturnOrbDebt.add(orbId);
                processed++;
                continue;
            }

            // If the UUID lookup gives an orb the coordinator accepts, only that orb gets
            // m_146870_; otherwise a nearby search runs that may reach up to 8 other orbs.
            Entity entity = level.m_8791_(record.entityId);
            if (entity instanceof ExperienceOrb orb && cleanupCoordinator.canCleanupEntity(orb, record.gameTime, record.bornDuringReturnCleanupId)) {
                orb.m_146870_();
            } else {
                discardNearbyTrackedExperienceOrbs(server, level, record, cleanupCoordinator);
            }
            // The two-argument remove deletes only while the key still maps to this same record
            // object, so a newer record stored under the UUID is kept.
            trackedExperienceOrbRecords.remove(orbId, record);
            deferredReturnOrbDebt.remove(orbId);
            processed++;
        }
    }

    /**
     * Drains debt with the fixed budget of 8 without consulting a coordinator, so it runs even
     * when no return cleanup is active, and its nearby fallback skips the coordinator's entity
     * check.
     */
    public void tickDeferredReturnOrbDebt(MinecraftServer server) {
        if (server == null || deferredReturnOrbDebt.isEmpty()) {
            return;
        }

        int processed = 0;
        List<UUID> ids = new ArrayList<>(deferredReturnOrbDebt);
        for (UUID orbId : ids) {
            if (processed >= EXPERIENCE_ORB_RETURN_TICK_BUDGET) {
                break;
            }
            TrackedExperienceOrbRecord record = trackedExperienceOrbRecords.get(orbId);
            if (record == null) {
                deferredReturnOrbDebt.remove(orbId);
                processed++;
                continue;
            }
            ServerLevel level = server.m_129880_(record.dimension);
            // Level or chunk still unavailable: the id stays in debt, but the attempt still uses
            // one unit of budget.
            if (level == null || !level.m_46805_(BlockPos.m_274561_(record.x, record.y, record.z))) {
                processed++;
                continue;
            }

            Entity entity = level.m_8791_(record.entityId);
            // m_146870_ is applied to the found orb unless m_213877_ is true for it; otherwise
            // nearby orbs are searched.
            if (entity instanceof ExperienceOrb orb && !orb.m_213877_()) {
                orb.m_146870_();
            } else {
                discardNearbyTrackedExperienceOrbsDeferred(server, level, record);
            }
            trackedExperienceOrbRecords.remove(orbId, record);
            deferredReturnOrbDebt.remove(orbId);
            processed++;
        }
    }

    /**
     * Passes a null coordinator, and the three-argument form returns on a null coordinator before
     * making any request.
     */
    public void requestDeferredChunkTickets(MinecraftServer server, ReturnChunkTicketScope ticketScope) {
        requestDeferredChunkTickets(server, ticketScope, null);
    }

    /**
     * Requests at most 4 tickets per call, each for 80 ticks (20 * 4) at the record's block
     * position under the label experience_orb_return_debt. Only actual requests count toward the
     * limit: ids without a record are purged and rejected records are skipped, so one call may
     * scan the whole debt set. Nothing here marks an id as requested, so the same ids get tickets
     * again on later calls.
     */
    public void requestDeferredChunkTickets(MinecraftServer server,
                                                     ReturnChunkTicketScope ticketScope,
                                                     ReturnCleanupCoordinator cleanupCoordinator) {
        if (server == null || ticketScope == null || deferredReturnOrbDebt.isEmpty()) {
            return;
        }
        if (cleanupCoordinator == null || !cleanupCoordinator.isActive()) {
            return;
        }

        int requested = 0;
        List<UUID> ids = new ArrayList<>(deferredReturnOrbDebt);
        for (UUID orbId : ids) {
            if (requested >= 4) {
                break;
            }
            TrackedExperienceOrbRecord record = trackedExperienceOrbRecords.get(orbId);
            if (record == null) {
                deferredReturnOrbDebt.remove(orbId);
                continue;
            }
            // chunk ticketは現在の返却cleanupで扱えるrecordにだけ要求する。
            if (!cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                continue;
            }
            ticketScope.request(server,
                    record.dimension,
                    BlockPos.m_274561_(record.x, record.y, record.z),
                    "experience_orb_return_debt",
                    20 * 4,
                    1);
            requested++;
        }
    }

    public boolean hasDeferredReturnOrbDebt() {
        return !deferredReturnOrbDebt.isEmpty();
    }

    public int deferredReturnOrbDebtCount() {
        return deferredReturnOrbDebt.size();
    }

    public int trackedExperienceOrbRecordCount() {
        return trackedExperienceOrbRecords.size();
    }

    public int pendingCriticalReturnOrbRecordCount(ReturnCleanupCoordinator cleanupCoordinator) {
        // 現在の返却cleanupで処理できるtracked recordの数。
        if (cleanupCoordinator == null || !cleanupCoordinator.isActive()) {
            return 0;
        }
        int count = 0;
        for (TrackedExperienceOrbRecord record : trackedExperienceOrbRecords.values()) {
            if (record != null && cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Debt counterpart of the count above: debt ids whose record the active coordinator accepts,
     * or 0 when there is no active coordinator.
     */
    public int pendingCriticalDeferredReturnOrbDebtCount(ReturnCleanupCoordinator cleanupCoordinator) {
        if (cleanupCoordinator == null || !cleanupCoordinator.isActive()) {
            return 0;
        }
        int count = 0;
        for (UUID orbId : deferredReturnOrbDebt) {
            TrackedExperienceOrbRecord record = trackedExperienceOrbRecords.get(orbId);
            if (record != null && cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Records the coordinator would not accept now; with no active coordinator the critical count
     * is 0, so this equals the whole map size.
     */
    public int pendingAdvisoryReturnOrbRecordCount(ReturnCleanupCoordinator cleanupCoordinator) {
        return Math.max(0, trackedExperienceOrbRecords.size() - pendingCriticalReturnOrbRecordCount(cleanupCoordinator));
    }

    public int pendingAdvisoryDeferredReturnOrbDebtCount(ReturnCleanupCoordinator cleanupCoordinator) {
        // critical以外のdebt数。
        return Math.max(0, deferredReturnOrbDebt.size() - pendingCriticalDeferredReturnOrbDebtCount(cleanupCoordinator));
    }

    /**
     * True if any tracked record, in debt or not, is accepted by the active coordinator; debt is
     * checked first.
     */
    public boolean hasPendingCurrentReturnOrbWork(ReturnCleanupCoordinator cleanupCoordinator) {
        if (cleanupCoordinator == null || !cleanupCoordinator.isActive()) {
            return false;
        }
        if (pendingCriticalDeferredReturnOrbDebtCount(cleanupCoordinator) > 0) {
            return true;
        }
        for (TrackedExperienceOrbRecord record : trackedExperienceOrbRecords.values()) {
            if (record != null && cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops all records and debt without touching any orb.
     */
    public void clearRuntime() {
        trackedExperienceOrbRecords.clear();
        deferredReturnOrbDebt.clear();
    }

    /**
     * Fallback when the stored UUID does not give an acceptable orb. It returns at once if the
     * coordinator rejects the record. Otherwise it walks the orbs in the cube in the order
     * m_45976_ returns them and clears up to 8 that pass canDiscardNearbyTrackedOrb.
     */
    private void discardNearbyTrackedExperienceOrbs(MinecraftServer server,
                                                    ServerLevel level,
                                                    TrackedExperienceOrbRecord record,
                                                    ReturnCleanupCoordinator cleanupCoordinator) {
        if (server == null || level == null || record == null || cleanupCoordinator == null) {
            return;
        }
        if (!cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
            return;
        }

        List<ExperienceOrb> orbs = level.m_45976_(
                ExperienceOrb.class,
                new AABB(record.x - EXPERIENCE_ORB_CLEANUP_RADIUS, record.y - EXPERIENCE_ORB_CLEANUP_RADIUS, record.z - EXPERIENCE_ORB_CLEANUP_RADIUS,
                        record.x + EXPERIENCE_ORB_CLEANUP_RADIUS, record.y + EXPERIENCE_ORB_CLEANUP_RADIUS, record.z + EXPERIENCE_ORB_CLEANUP_RADIUS));
        int cleaned = 0;
        for (ExperienceOrb orb : orbs) {
            // 1 recordあたりの近傍cleanup件数に上限を設ける。
            if (cleaned >= EXPERIENCE_ORB_NEARBY_CLEANUP_MAX_PER_RECORD) {
                break;
            }
            if (!canDiscardNearbyTrackedOrb(server, orb, record, cleanupCoordinator)) {
                continue;
            }
            orb.m_146870_();
            cleaned++;
        }
    }

    /**
     * An orb qualifies only if m_213877_ is false for it, the coordinator accepts it for this
     * record, it lies within radius 3 of the stored position, and it is old enough for the record.
     * Example: offsets 2, 2, 1 give 9, which is not above 9 and passes; offsets 2, 2, 2 give 12
     * and fail, though they lie inside the cube.
     */
    private boolean canDiscardNearbyTrackedOrb(MinecraftServer server,
                                               ExperienceOrb orb,
                                               TrackedExperienceOrbRecord record,
                                               ReturnCleanupCoordinator cleanupCoordinator) {
        if (server == null || orb == null || orb.m_213877_() || record == null) {
            return false;
        }
        if (!cleanupCoordinator.canCleanupEntity(orb, record.gameTime, record.bornDuringReturnCleanupId)) {
            return false;
        }
        double dx = orb.m_20185_() - record.x;
        double dy = orb.m_20186_() - record.y;
        double dz = orb.m_20189_() - record.z;
        if (dx * dx + dy * dy + dz * dz > EXPERIENCE_ORB_CLEANUP_RADIUS_SQR) {
            return false;
        }
        return isRuntimeEntityOldEnoughForTrackedCleanup(server, record.gameTime, orb.f_19797_);
    }

    /**
     * Same search as discardNearbyTrackedExperienceOrbs, but with no coordinator checks; orbs are
     * filtered only by m_213877_, distance and age, up to 8 per record.
     */
    private void discardNearbyTrackedExperienceOrbsDeferred(MinecraftServer server,
                                                            ServerLevel level,
                                                            TrackedExperienceOrbRecord record) {
        if (server == null || level == null || record == null) {
            return;
        }

        List<ExperienceOrb> orbs = level.m_45976_(
                ExperienceOrb.class,
                new AABB(record.x - EXPERIENCE_ORB_CLEANUP_RADIUS, record.y - EXPERIENCE_ORB_CLEANUP_RADIUS, record.z - EXPERIENCE_ORB_CLEANUP_RADIUS,
                        record.x + EXPERIENCE_ORB_CLEANUP_RADIUS, record.y + EXPERIENCE_ORB_CLEANUP_RADIUS, record.z + EXPERIENCE_ORB_CLEANUP_RADIUS));
        int cleaned = 0;
        for (ExperienceOrb orb : orbs) {
            // deferred側でも1 recordあたりの近傍cleanup件数に同じ上限を設ける。
            if (cleaned >= EXPERIENCE_ORB_NEARBY_CLEANUP_MAX_PER_RECORD) {
                break;
            }
            if (orb == null || orb.m_213877_()) {
                continue;
            }
            double dx = orb.m_20185_() - record.x;
            double dy = orb.m_20186_() - record.y;
            double dz = orb.m_20189_() - record.z;
            if (dx * dx + dy * dy + dz * dz > EXPERIENCE_ORB_CLEANUP_RADIUS_SQR) {
                continue;
            }
            if (!isRuntimeEntityOldEnoughForTrackedCleanup(server, record.gameTime, orb.f_19797_)) {
                continue;
            }
            orb.m_146870_();
            cleaned++;
        }
    }

    /**
     * A missing server counts as expired, and a negative stored time is treated as 0.
     */
    private boolean isRuntimeRecordExpired(MinecraftServer server, long gameTime) {
        if (server == null) {
            return true;
        }
        // 記録時点からのゲーム内tick差が上限を超えたrecordは期限切れとする。
        long now = server.m_129783_().m_46467_();
        return (now - Math.max(0L, gameTime)) > EXPERIENCE_ORB_TRACK_MAX_AGE_TICKS;
    }

    /**
     * Example: event at 1000 and now 1100 gives expected = 100 - 10 = 90, so an orb aged 95
     * qualifies and one aged 50 does not. Within the first 10 ticks expected clamps to 0 and any
     * age passes; a large gap is capped at Integer.MAX_VALUE before the int comparison.
     */
    private boolean isRuntimeEntityOldEnoughForTrackedCleanup(MinecraftServer server, long eventGameTime, int entityAgeTicks) {
        if (server == null) {
            return false;
        }
        // 記録時点以降に生まれたorbを巻き込まないよう、経過tickから10tickの余裕を引いた年齢以上のorbだけを対象にする。
        long now = server.m_129783_().m_46467_();
        long expected = Math.max(0L, now - Math.max(0L, eventGameTime) - 10L);
        return Math.max(0, entityAgeTicks) >= (int) Math.min(Integer.MAX_VALUE, expected);
    }

    /**
     * -1 marks a record made while no return cleanup was active; the coordinator's canCleanup
     * checks receive it unchanged.
     */
    private long currentReturnCleanupId(ReturnCleanupCoordinator cleanupCoordinator) {
        if (cleanupCoordinator == null || !cleanupCoordinator.isActive()) {
            return -1L;
        }
        return cleanupCoordinator.returnCleanupId();
    }

    /**
     * The constructor clamps gameTime to 0 or above; every other field is stored as given.
     */
    private static final class TrackedExperienceOrbRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final double x;
        private final double y;
        private final double z;
        private final long gameTime;
        private final long bornDuringReturnCleanupId;

        private TrackedExperienceOrbRecord(ResourceKey<Level> dimension, UUID entityId, double x, double y, double z, long gameTime, long bornDuringReturnCleanupId) {
            this.dimension = dimension;
            this.entityId = entityId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.gameTime = Math.max(0L, gameTime);
            this.bornDuringReturnCleanupId = bornDuringReturnCleanupId;
        }
    }
}

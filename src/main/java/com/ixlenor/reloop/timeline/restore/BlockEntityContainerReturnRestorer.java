/*
 * recordSnapshot keeps the first snapshot per dimension and position, stamped with the cleanup id
 * active at the time. restoreForReturn walks the records while the coordinator is active and
 * writes eligible snapshots back; it uses a larger budget on the first call and the smaller tick
 * budget through tickReturnWork. Records that cannot be restored yet go into
 * deferredReturnDebtKeys. tickDeferredReturnWork retries those whose chunks are loaded, and
 * requestDeferredChunkTickets asks a ticket scope to load the rest. A record leaves the map only
 * when restoreOne reports it finished, or through clearRuntime.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Restores opened normal BlockEntity containers by their block-entity NBT snapshot.
 *
 * <p>This restorer stores the pre-open BlockEntity NBT and writes it back during return
 * cleanup. Records are in-memory only.</p>
 */
public final class BlockEntityContainerReturnRestorer {

    /** Records visited by the initial return pass. */
    private static final int BLOCK_ENTITY_CONTAINER_RETURN_INITIAL_BUDGET = 64;

    /** Records visited by each return tick. */
    private static final int BLOCK_ENTITY_CONTAINER_RETURN_TICK_BUDGET = 24;
    /**
     * Once this many records exist, recordSnapshot adds nothing. New positions return early, and
     * known positions already hold their first snapshot.
     */
    private static final int MAX_TRACKED_CONTAINER_SNAPSHOTS = 32768;
    /**
     * A squared distance of 192 blocks, compared with each player's squared distance to the
     * block's centre.
     */
    private static final double BLOCK_ENTITY_SYNC_RADIUS_SQR = 192.0D * 192.0D;

    /**
     * Access-ordered, so every record looked up moves to the end and the next return pass starts
     * with the records that were not visited.
     */
    private final Map<BlockEntityContainerKey, BlockEntityContainerRecord> records =
            new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keys of records whose restore could not be completed yet, e.g. because the chunk
     * was not loaded or the block entity did not match.
     */
    private final Set<BlockEntityContainerKey> deferredReturnDebtKeys = new HashSet<>();

    public void recordSnapshot(ServerLevel level,
                               BlockPos pos,
                               BlockState state,
                               CompoundTag tag,
                               long gameTime,
                               ReturnCleanupCoordinator cleanupCoordinator) {
        // Empty tags are rejected, matching restoreOne, which treats an empty tag as nothing to
        // restore.
        if (level == null || pos == null || state == null || tag == null || tag.m_128456_()) {
            return;
        }

        // A block entity must exist now, because its type id is stored and later matched before
        // restoring.
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) {
            return;
        }

        // LootR-managed containers are not tracked here.
        if (ContainerReturnPolicy.isLootrManagedBlockEntity(blockEntity, state)) {
            return;
        }

        ResourceLocation blockEntityTypeId = BuiltInRegistries.f_257049_.m_7981_(blockEntity.m_58903_());
        if (blockEntityTypeId == null) {
            return;
        }
        if (records.size() >= MAX_TRACKED_CONTAINER_SNAPSHOTS) {
            BlockEntityContainerKey key = new BlockEntityContainerKey(level.m_46472_(), pos);
            if (!records.containsKey(key)) {
                return;
            }
        }
        // currentReturnCleanupId stamps the record with the active window's id, or -1 when no
        // window is active. A container first opened during a cleanup is therefore skipped by that
        // cleanup.
        BlockEntityContainerKey key = new BlockEntityContainerKey(level.m_46472_(), pos);

        /*
         * A container can be opened repeatedly. The first snapshot is the baseline to return
         * to; later snapshots must not overwrite it.
         */
        records.putIfAbsent(
                key,
                new BlockEntityContainerRecord(
                        level.m_46472_(),
                        pos,
                        state,
                        blockEntityTypeId,
                        tag,
                        gameTime,
                        currentReturnCleanupId(cleanupCoordinator)
                )
        );
    }

    public void restoreForReturn(MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator) {
        restoreForReturn(server, cleanupCoordinator, BLOCK_ENTITY_CONTAINER_RETURN_INITIAL_BUDGET);
    }

    public void tickReturnWork(MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator) {
        restoreForReturn(server, cleanupCoordinator, BLOCK_ENTITY_CONTAINER_RETURN_TICK_BUDGET);
    }

    public void restoreForReturn(MinecraftServer server,
                                 ReturnCleanupCoordinator cleanupCoordinator,
                                 int maxRecords) {
        // Nothing runs outside an active window. Records stay until a later window or
        // clearRuntime.
        if (server == null || cleanupCoordinator == null || !cleanupCoordinator.isActive() || records.isEmpty()) {
            return;
        }
        // A maxRecords of zero or below still visits one record.
        int budget = Math.max(1, maxRecords);
        int processed = 0;
        // Keys are copied first because get on the access-ordered map reorders it and the loop
        // removes entries. Iterating keySet directly would throw ConcurrentModificationException.
        List<BlockEntityContainerKey> keys = new ArrayList<>(records.keySet());
        for (BlockEntityContainerKey key : keys) {
            // Every visited key costs one unit whatever the outcome. With budget 24 and 100
            // records, one call touches 24, and because get moves them to the end, the next call
            // starts with the other 76.
            if (processed >= budget) {
                break;
            }
            BlockEntityContainerRecord record = records.get(key);
            if (record == null) {
                records.remove(key);
                deferredReturnDebtKeys.remove(key);
                processed++;
                continue;
            }
            // Records stamped after the window start, or born in this window, stay in place and
            // are not marked as debt.
            if (!cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                processed++;
                continue;
            }
            ServerLevel level = server.m_129880_(record.dimension);
            // An unloaded chunk turns the record into debt; nothing here loads it.
            if (level == null || !level.m_46805_(record.pos)) {
                deferredReturnDebtKeys.add(key);
                processed++;
                continue;
            }
            // On success the entry is removed only if it still maps to this record. On failure the
            // record stays and is retried both here and by the deferred pass.
            if (restoreOne(level, record)) {
                records.remove(key, record);
                deferredReturnDebtKeys.remove(key);
            } else {
                deferredReturnDebtKeys.add(key);
            }
            processed++;
        }
    }

    /**
     * Retries deferred records whose chunks are loaded. This pass requests no chunk tickets.
     */
    public void tickDeferredReturnWork(MinecraftServer server) {
        if (server == null || deferredReturnDebtKeys.isEmpty()) {
            return;
        }
        int processed = 0;
        // Copied because keys are removed during the loop. HashSet order gives no fixed retry
        // order.
        List<BlockEntityContainerKey> keys = new ArrayList<>(deferredReturnDebtKeys);
        for (BlockEntityContainerKey key : keys) {
            // Unlike restoreForReturn, this pass checks neither the coordinator nor record
            // eligibility, so it keeps running after the window closes.
            if (processed >= BLOCK_ENTITY_CONTAINER_RETURN_TICK_BUDGET) {
                break;
            }
            BlockEntityContainerRecord record = records.get(key);
            if (record == null) {
                deferredReturnDebtKeys.remove(key);
                processed++;
                continue;
            }
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null || !level.m_46805_(record.pos)) {
                processed++;
                continue;
            }
            // A failure leaves the key deferred for the next call.
            if (restoreOne(level, record)) {
                records.remove(key, record);
                deferredReturnDebtKeys.remove(key);
            }
            processed++;
        }
    }

    /**
     * Requests tickets for up to 64 deferred records per call, passing 180 and 0 through as given.
     * Stale keys are dropped and do not count toward the 64.
     */
    public void requestDeferredChunkTickets(MinecraftServer server, ReturnChunkTicketScope ticketScope) {
        if (server == null || ticketScope == null || deferredReturnDebtKeys.isEmpty()) {
            return;
        }
        int requested = 0;
        List<BlockEntityContainerKey> keys = new ArrayList<>(deferredReturnDebtKeys);
        for (BlockEntityContainerKey key : keys) {
            if (requested >= 64) {
                break;
            }
            BlockEntityContainerRecord record = records.get(key);
            if (record == null) {
                deferredReturnDebtKeys.remove(key);
                continue;
            }
            ticketScope.request(server, record.dimension, record.pos, "block_entity_container_return", 180, 0);
            requested++;
        }
    }

    public boolean hasDeferredReturnWork() {
        return !deferredReturnDebtKeys.isEmpty();
    }

    public int deferredReturnWorkCount() {
        return deferredReturnDebtKeys.size();
    }

    /**
     * Total tracked snapshot records, including budgeted records that have not yet been
     * visited by the current return pass.
     */
    public int trackedReturnRecordCount() {
        return records.size();
    }

    /**
     * True even when every remaining record is ineligible for the current window, unlike
     * hasPendingCurrentReturnWork.
     */
    public boolean hasAnyReturnWork() {
        return !records.isEmpty() || !deferredReturnDebtKeys.isEmpty();
    }

    /**
     * Scans every record, so the cost grows with map size up to the cap. A true result means
     * restoreForReturn still has eligible work.
     */
    public boolean hasPendingCurrentReturnWork(ReturnCleanupCoordinator cleanupCoordinator) {
        if (cleanupCoordinator == null || !cleanupCoordinator.isActive()) {
            return false;
        }
        for (BlockEntityContainerRecord record : records.values()) {
            if (record != null
                    && cleanupCoordinator.canCleanupRecord(record.gameTime, record.bornDuringReturnCleanupId)) {
                return true;
            }
        }
        return false;
    }

    public void clearRuntime() {
        records.clear();
        deferredReturnDebtKeys.clear();
    }

    /**
     * Returns true when the record is finished, whether restored or judged not restorable, and
     * false when it should be kept and retried.
     */
    private boolean restoreOne(ServerLevel level, BlockEntityContainerRecord record) {
        // Missing or empty snapshots count as done, so they are dropped rather than retried on
        // every pass.
        if (level == null || record == null || record.tag == null || record.tag.m_128456_()) {
            return true;
        }

        BlockState currentState = level.m_8055_(record.pos);
        BlockEntity blockEntity = level.m_7702_(record.pos);
        if (ContainerReturnPolicy.isLootrManagedBlockEntity(blockEntity, currentState)
                || ContainerReturnPolicy.isLootrManagedBlockEntity(null, record.state)) {
            // LootR-managed containers are not restored here; the record counts as settled.
            return true;
        }
        // A different block or a missing block entity means this is not the snapshotted container.
        // The record is kept as debt rather than written into the wrong block.
        if (currentState == null
                || currentState.m_60734_() != record.state.m_60734_()
                || blockEntity == null) {
            return false;
        }

        ResourceLocation currentTypeId = BuiltInRegistries.f_257049_.m_7981_(blockEntity.m_58903_());
        // Same guard for the block entity type, using the id stored by recordSnapshot.
        if (currentTypeId == null || !currentTypeId.equals(record.blockEntityTypeId)) {
            return false;
        }

        /*
         * Load the snapshot into the BlockEntity, mark it changed and send the data packet
         * to nearby players.
         */
        try {
            // Sets the record's coordinates on the tag returned by m_6426_ before loading, so the
            // loaded data carries the current position.
            CompoundTag tag = record.tag.m_6426_();
            tag.m_128405_("x", record.pos.m_123341_());
            tag.m_128405_("y", record.pos.m_123342_());
            tag.m_128405_("z", record.pos.m_123343_());
            blockEntity.m_142466_(tag);
            blockEntity.m_6596_();
            if (blockEntity instanceof Container container) {
                container.m_6596_();
            }
            BlockState restoredState = level.m_8055_(record.pos);
            level.m_7260_(record.pos, restoredState, restoredState, 3);
            sendBlockEntitySync(level, record.pos, blockEntity);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void sendBlockEntitySync(ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        if (level == null || pos == null || blockEntity == null) {
            return;
        }
        ClientboundBlockEntityDataPacket packet = ClientboundBlockEntityDataPacket.m_195640_(blockEntity);
        for (ServerPlayer player : level.m_6907_()) {
            if (player == null) {
                continue;
            }
            // Players beyond the sync radius are skipped and get no packet.
            if (player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) > BLOCK_ENTITY_SYNC_RADIUS_SQR) {
                continue;
            }
            player.f_8906_.m_9829_(packet);
        }
    }

    /**
     * -1 never equals a real id, since ids start at 1 after the first beginReturnCleanup. Records
     * made outside a window are therefore never treated as born during one.
     */
    private long currentReturnCleanupId(ReturnCleanupCoordinator cleanupCoordinator) {
        return cleanupCoordinator != null && cleanupCoordinator.isActive()
                ? cleanupCoordinator.returnCleanupId()
                : -1L;
    }

    /**
     * Identifies a container by dimension and position. equals and hashCode use both, so repeated
     * opens of one container share a single record.
     */
    private static final class BlockEntityContainerKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private BlockEntityContainerKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // A null position becomes the f_121853_ constant, so equals and hashCode do not fail
            // on it.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof BlockEntityContainerKey other)) {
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
     * Snapshot of a container at its first open: what to restore, where, and which block and type
     * it must still match.
     */
    private static final class BlockEntityContainerRecord {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final BlockState state;
        private final ResourceLocation blockEntityTypeId;
        private final CompoundTag tag;
        private final long gameTime;
        private final long bornDuringReturnCleanupId;

        private BlockEntityContainerRecord(ResourceKey<Level> dimension,
                                           BlockPos pos,
                                           BlockState state,
                                           ResourceLocation blockEntityTypeId,
                                           CompoundTag tag,
                                           long gameTime,
                                           long bornDuringReturnCleanupId) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.state = state;
            this.blockEntityTypeId = blockEntityTypeId;
            this.tag = tag == null ? null : tag.m_6426_();
            // Negative times are clamped to 0, so such records stay eligible for any window
            // starting at or after 0.
            this.gameTime = Math.max(0L, gameTime);
            this.bornDuringReturnCleanupId = bornDuringReturnCleanupId;
        }
    }
}

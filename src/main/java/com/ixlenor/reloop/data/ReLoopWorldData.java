/*
 * Stores one loop checkpoint for the server and the block changes needed to roll back to it. It
 * persists the checkpoint id, tick, day time and weather, a state string, last restore and block
 * reasons, per-player loop data, an opaque tracker tag, a ledger of block impact records and a
 * separate backlog of rollback debt for unloaded chunks. The ledger is two structures used
 * together: a deque giving the order records arrived in, and an index map holding the one live
 * record per dimension and position. Superseded records stay in the deque as stale entries, and
 * readers skip them with an identity check against the index. Mutating methods call m_77762_ after
 * they change stored state, and load repairs a save that was written mid-restore.
 */
package com.ixlenor.reloop.data;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.ServerLevelData;

public final class ReLoopWorldData extends SavedData {
    private static final String DATA_NAME = "reloop_world";
    /**
     * checkpointState holds one of these four values; setRestoring switches between RESTORING and
     * READY or NO_CHECKPOINT, and markCheckpointWaiting sets WAITING_SAFE_PLAYERS.
     */
    public static final String STATE_NO_CHECKPOINT = "NO_CHECKPOINT";
    public static final String STATE_READY = "READY";
    public static final String STATE_WAITING_SAFE_PLAYERS = "WAITING_SAFE_PLAYERS";
    public static final String STATE_RESTORING = "RESTORING";
    /**
     * Applied by sanitizeBlockReason to block reasons, restore results and failure reasons alike,
     * after trimming.
     */
    private static final int MAX_BLOCK_REASON_LENGTH = 96;
    /**
     * Failure reason recorded by load when the save still had the Restoring flag set.
     */
    private static final String RESTORE_FAILED_STALE_RESTORING = "stale_restoring_recovered";

    private long checkpointId;
    private long checkpointTick;
    private long checkpointDayTime;
    private boolean checkpointRaining;
    private boolean checkpointThundering;
    private int checkpointRainTime;
    private int checkpointThunderTime;
    private int checkpointClearWeatherTime;
    /**
     * Set true by renewCheckpoint or read from the save; no method here sets it back to false.
     */
    private boolean activeCheckpoint;
    /**
     * Never taken from a save: load always resets it to false, so a restart cannot resume in the
     * restoring state.
     */
    private boolean restoring;
    private String checkpointState = STATE_NO_CHECKPOINT;
    private String lastCheckpointBlockReason = "";
    private String lastRestoreResult = "NONE";
    private String lastRestoreFailureReason = "";

    /**
     * Opaque to this class; the getter and setter pass it through m_6426_ rather than exposing the
     * field itself.
     */
    private CompoundTag loopCaseTrackerData = new CompoundTag();
    /**
     * Insertion order matters: normalizeReturnHolderInvariant keeps the first holder it meets in
     * this order.
     */
    private final Map<UUID, PlayerLoopData> players = new LinkedHashMap<>();
    /**
     * Arrival order of ledger records, oldest first; may also hold stale records that the index no
     * longer points to.
     */
    private final Deque<BlockImpactRecord> blockImpactLedger = new ArrayDeque<>();
    /**
     * Authoritative set of ledger records, one per dimension and position; its size, not the
     * deque's, is the ledger size.
     */
    private final Map<BlockLedgerKey, BlockImpactRecord> blockImpactLedgerIndex = new LinkedHashMap<>();
    /**
     * Oldest first; unlike the ledger it can hold several records for one position until it is
     * compacted.
     */
    private final Deque<BlockImpactRecord> unloadedBlockRollbackDebt = new ArrayDeque<>();
    /**
     * Statistics counters; load clamps them to zero or more and clearBlockImpactLedger resets them
     * all.
     */
    private long blockImpactLedgerCompactions;
    private long blockImpactLedgerAccepted;
    private long blockImpactLedgerNoop;
    private long blockImpactLedgerRejectedBlockEntity;
    private long blockImpactLedgerRejectedFluid;
    private long blockImpactLedgerRejectedGravity;
    private long blockImpactLedgerRejectedComplex;
    private long blockImpactLedgerRejectedUnsafe;

    /**
     * Looks the data up under DATA_NAME through m_8895_ of the m_129783_ level, using load for an
     * existing save and the constructor otherwise.
     */
    public static ReLoopWorldData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(ReLoopWorldData::load, ReLoopWorldData::new, DATA_NAME);
    }

    /**
     * Rebuilds an instance from a save, reading the same keys the write method stores. Missing
     * string keys fall back to defaults, and every read string is sanitized.
     */
    public static ReLoopWorldData load(CompoundTag tag) {
        ReLoopWorldData data = new ReLoopWorldData();
        data.checkpointId = tag.m_128454_("CheckpointId");
        data.checkpointTick = tag.m_128454_("CheckpointTick");
        data.checkpointDayTime = tag.m_128454_("CheckpointDayTime");
        data.checkpointRaining = tag.m_128471_("CheckpointRaining");
        data.checkpointThundering = tag.m_128471_("CheckpointThundering");
        data.checkpointRainTime = tag.m_128451_("CheckpointRainTime");
        data.checkpointThunderTime = tag.m_128451_("CheckpointThunderTime");
        data.checkpointClearWeatherTime = tag.m_128451_("CheckpointClearWeatherTime");
        data.activeCheckpoint = tag.m_128471_("ActiveCheckpoint");
        boolean loadedRestoring = tag.m_128471_("Restoring");
        // Forcing false here means normalizeCheckpointState cannot return RESTORING, so a saved
        // RESTORING state becomes READY with an active checkpoint or NO_CHECKPOINT without one.
        data.restoring = false;
        String loadedState = tag.m_128425_("CheckpointState", 8)
                ? tag.m_128461_("CheckpointState") : "";
        data.checkpointState = normalizeCheckpointState(loadedState, data.activeCheckpoint, data.restoring);
        String loadedReason = tag.m_128425_("LastCheckpointBlockReason", 8)
                ? tag.m_128461_("LastCheckpointBlockReason") : "";
        data.lastCheckpointBlockReason = sanitizeBlockReason(loadedReason);
        data.lastRestoreResult = tag.m_128425_("LastRestoreResult", 8)
                ? sanitizeBlockReason(tag.m_128461_("LastRestoreResult")) : "NONE";
        data.lastRestoreFailureReason = tag.m_128425_("LastRestoreFailureReason", 8)
                ? sanitizeBlockReason(tag.m_128461_("LastRestoreFailureReason")) : "";
        data.loopCaseTrackerData = tag.m_128425_("LoopCaseTracker", 10)
                ? tag.m_128469_("LoopCaseTracker").m_6426_() : new CompoundTag();
        // A save written mid-restore means the restore never finished
        if (loadedRestoring) {
            data.lastRestoreResult = "FAILED";
            data.lastRestoreFailureReason = RESTORE_FAILED_STALE_RESTORING;
        }
        // Players are keyed by their id, so a later entry with the same id replaces an earlier
        // one; entries that PlayerLoopData.load returns as null are skipped.
        ListTag playerTags = tag.m_128437_("Players", 10);
        for (int i = 0; i < playerTags.size(); i++) {
            PlayerLoopData playerData = PlayerLoopData.load(playerTags.m_128728_(i));
            if (playerData != null) {
                data.players.put(playerData.getPlayerId(), playerData);
            }
        }
        ListTag blockLedgerTags = tag.m_128437_("BlockImpactLedger", 10);
        // Only the newest 500000 entries are kept; with 500010 saved tags startIndex is 10 and the
        // first ten are dropped. Two records for one position both enter the deque, but only the
        // later stays in the index, so the earlier becomes stale.
        int maxLedgerEntries = 500000;
        int startIndex = Math.max(0, blockLedgerTags.size() - maxLedgerEntries);
        for (int i = startIndex; i < blockLedgerTags.size(); i++) {
            BlockImpactRecord record = BlockImpactRecord.load(blockLedgerTags.m_128728_(i));
            if (record != null) {
                data.blockImpactLedger.addLast(record);
                data.blockImpactLedgerIndex.put(BlockLedgerKey.from(record), record);
            }
        }
        ListTag unloadedDebtTags = tag.m_128437_("UnloadedBlockRollbackDebt", 10);
        int maxUnloadedDebtEntries = 500000;
        int unloadedStartIndex = Math.max(0, unloadedDebtTags.size() - maxUnloadedDebtEntries);
        // Debt is merged per position while loading, so changes that cancel out vanish and
        // repeated positions collapse into one record.
        LinkedHashMap<BlockLedgerKey, BlockImpactRecord> compactedUnloadedDebt = new LinkedHashMap<>();
        for (int i = unloadedStartIndex; i < unloadedDebtTags.size(); i++) {
            BlockImpactRecord record = BlockImpactRecord.load(unloadedDebtTags.m_128728_(i));
            if (record != null) {
                mergeCompactedBlockImpactRecord(compactedUnloadedDebt, record);
            }
        }
        data.unloadedBlockRollbackDebt.addAll(compactedUnloadedDebt.values());
        // A size mismatch means truncation or merging changed the debt, so the instance is marked
        // to write the compact form; for example three tags, two of them for one position, leave
        // two entries and trigger the mark.
        if (unloadedDebtTags.size() != data.unloadedBlockRollbackDebt.size()) {
            data.m_77762_();
        }
        // Clamped so a negative saved value reads back as zero.
        data.blockImpactLedgerCompactions = Math.max(0L, tag.m_128454_("BlockImpactLedgerCompactions"));
        data.blockImpactLedgerAccepted = Math.max(0L, tag.m_128454_("BlockImpactLedgerAccepted"));
        data.blockImpactLedgerNoop = Math.max(0L, tag.m_128454_("BlockImpactLedgerNoop"));
        data.blockImpactLedgerRejectedBlockEntity = Math.max(0L, tag.m_128454_("BlockImpactLedgerRejectedBlockEntity"));
        data.blockImpactLedgerRejectedFluid = Math.max(0L, tag.m_128454_("BlockImpactLedgerRejectedFluid"));
        data.blockImpactLedgerRejectedGravity = Math.max(0L, tag.m_128454_("BlockImpactLedgerRejectedGravity"));
        data.blockImpactLedgerRejectedComplex = Math.max(0L, tag.m_128454_("BlockImpactLedgerRejectedComplex"));
        data.blockImpactLedgerRejectedUnsafe = Math.max(0L, tag.m_128454_("BlockImpactLedgerRejectedUnsafe"));
        // Runs after players are loaded so it can clear duplicate return holders read from the
        // save.
        data.normalizeReturnHolderInvariant();
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("CheckpointId", this.checkpointId);
        tag.m_128356_("CheckpointTick", this.checkpointTick);
        tag.m_128356_("CheckpointDayTime", this.checkpointDayTime);
        tag.m_128379_("CheckpointRaining", this.checkpointRaining);
        tag.m_128379_("CheckpointThundering", this.checkpointThundering);
        tag.m_128405_("CheckpointRainTime", this.checkpointRainTime);
        tag.m_128405_("CheckpointThunderTime", this.checkpointThunderTime);
        tag.m_128405_("CheckpointClearWeatherTime", this.checkpointClearWeatherTime);
        tag.m_128379_("ActiveCheckpoint", this.activeCheckpoint);
        // Written from the live flag, while checkpointState may still be saved as RESTORING and is
        // normalized again on load.
        tag.m_128379_("Restoring", this.restoring);
        tag.m_128359_("CheckpointState", this.checkpointState);
        tag.m_128359_("LastCheckpointBlockReason", this.lastCheckpointBlockReason);
        tag.m_128359_("LastRestoreResult", this.lastRestoreResult);
        tag.m_128359_("LastRestoreFailureReason", this.lastRestoreFailureReason);
        tag.m_128365_("LoopCaseTracker", this.loopCaseTrackerData.m_6426_());
        ListTag playerTags = new ListTag();
        for (PlayerLoopData playerData : this.players.values()) {
            playerTags.add(playerData.save(new CompoundTag()));
        }
        tag.m_128365_("Players", playerTags);
        ListTag blockLedgerTags = new ListTag();
        for (BlockImpactRecord record : this.blockImpactLedger) {
            // Only live records are written, so stale deque entries are dropped and the next load
            // starts with a deque free of them.
            if (isLiveBlockImpactRecord(record)) {
                blockLedgerTags.add(record.save());
            }
        }
        tag.m_128365_("BlockImpactLedger", blockLedgerTags);
        ListTag unloadedDebtTags = new ListTag();
        // Debt is merged per position and capped at 500000 positions when saving, keeping the most
        // recently added positions.
        for (BlockImpactRecord record : compactBlockImpactRecords(this.unloadedBlockRollbackDebt, 500000)) {
            unloadedDebtTags.add(record.save());
        }
        tag.m_128365_("UnloadedBlockRollbackDebt", unloadedDebtTags);
        tag.m_128356_("BlockImpactLedgerCompactions", this.blockImpactLedgerCompactions);
        tag.m_128356_("BlockImpactLedgerAccepted", this.blockImpactLedgerAccepted);
        tag.m_128356_("BlockImpactLedgerNoop", this.blockImpactLedgerNoop);
        tag.m_128356_("BlockImpactLedgerRejectedBlockEntity", this.blockImpactLedgerRejectedBlockEntity);
        tag.m_128356_("BlockImpactLedgerRejectedFluid", this.blockImpactLedgerRejectedFluid);
        tag.m_128356_("BlockImpactLedgerRejectedGravity", this.blockImpactLedgerRejectedGravity);
        tag.m_128356_("BlockImpactLedgerRejectedComplex", this.blockImpactLedgerRejectedComplex);
        tag.m_128356_("BlockImpactLedgerRejectedUnsafe", this.blockImpactLedgerRejectedUnsafe);
        return tag;
    }

    /**
     * Creates and registers an entry on first use, marking the data changed only when a new player
     * is added.
     */
    public PlayerLoopData getOrCreatePlayer(UUID playerId) {
        PlayerLoopData playerData = this.players.get(playerId);
        if (playerData == null) {
            playerData = new PlayerLoopData(playerId);
            this.players.put(playerId, playerData);
            this.m_77762_();
        }
        return playerData;
    }

    /**
     * Keeps an existing checkpoint; only starts a new one when none is active.
     */
    public void ensureActiveCheckpoint(long gameTime) {
        if (this.activeCheckpoint) {
            return;
        }
        this.renewCheckpoint(gameTime);
    }

    /**
     * Increments the id and sets the tick but leaves day time and weather alone;
     * captureTimelineState records those and overwrites checkpointTick from the server again.
     */
    public void renewCheckpoint(long gameTime) {
        this.checkpointId++;
        this.checkpointTick = gameTime;
        this.activeCheckpoint = true;
        this.restoring = false;
        this.checkpointState = STATE_READY;
        this.lastCheckpointBlockReason = "";
        this.m_77762_();
    }

    /**
     * Takes game time and day time from the m_129783_ level and weather from
     * m_129910_().m_5996_(), clamping the three weather durations to zero or more.
     */
    public void captureTimelineState(MinecraftServer server) {
        if (server == null) {
            return;
        }
        this.checkpointTick = server.m_129783_().m_46467_();
        this.checkpointDayTime = server.m_129783_().m_46468_();
        ServerLevelData levelData = server.m_129910_().m_5996_();
        this.checkpointRaining = levelData.m_6533_();
        this.checkpointThundering = levelData.m_6534_();
        this.checkpointRainTime = Math.max(0, levelData.m_6531_());
        this.checkpointThunderTime = Math.max(0, levelData.m_6558_());
        this.checkpointClearWeatherTime = Math.max(0, levelData.m_6537_());
        this.m_77762_();
    }

    /**
     * Does nothing without an active checkpoint. It writes the saved time and weather to the
     * m_129910_ level data and to each level's own data, then calls m_8606_ on the m_129783_
     * level.
     */
    public void restoreTimelineState(MinecraftServer server) {
        if (server == null || !this.activeCheckpoint) {
            return;
        }
        // Negative saved times are clamped to zero before they are applied.
        long restoredGameTime = Math.max(0L, this.checkpointTick);
        long restoredDayTime = Math.max(0L, this.checkpointDayTime);
        ServerLevelData overworldData = server.m_129910_().m_5996_();
        overworldData.m_6253_(restoredGameTime);
        overworldData.m_6247_(restoredDayTime);
        overworldData.m_5565_(this.checkpointRaining);
        overworldData.m_5557_(this.checkpointThundering);
        overworldData.m_6399_(Math.max(0, this.checkpointRainTime));
        overworldData.m_6398_(Math.max(0, this.checkpointThunderTime));
        overworldData.m_6393_(Math.max(0, this.checkpointClearWeatherTime));
        for (ServerLevel level : server.m_129785_()) {
            if (level == null) {
                continue;
            }
            level.m_8615_(restoredDayTime);
            if (level.m_6106_() instanceof ServerLevelData levelData) {
                levelData.m_6253_(restoredGameTime);
                levelData.m_6247_(restoredDayTime);
                levelData.m_5565_(this.checkpointRaining);
                levelData.m_5557_(this.checkpointThundering);
                levelData.m_6399_(Math.max(0, this.checkpointRainTime));
                levelData.m_6398_(Math.max(0, this.checkpointThunderTime));
                levelData.m_6393_(Math.max(0, this.checkpointClearWeatherTime));
            }
        }
        // The argument order is clear-weather time, then rain time, then the raining and
        // thundering flags; swapping the two durations would apply them to the wrong weather.
        server.m_129783_().m_8606_(Math.max(0, this.checkpointClearWeatherTime),
                Math.max(0, this.checkpointRainTime),
                this.checkpointRaining,
                this.checkpointThundering);
        this.m_77762_();
    }

    /**
     * Linear scan over all players; true as soon as any one is a holder.
     */
    public boolean hasReturnHolder() {
        for (PlayerLoopData playerData : this.players.values()) {
            if (playerData.isReturnHolder()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grants the holder flag only when nobody holds it, so this path never creates a second
     * holder. It returns the player's data whether or not they became holder.
     */
    public PlayerLoopData ensureReturnHolder(UUID playerId) {
        PlayerLoopData playerData = this.getOrCreatePlayer(playerId);
        if (!this.hasReturnHolder()) {
            playerData.setReturnHolder(true);
            this.m_77762_();
        }
        return playerData;
    }

    /**
     * Returns the map's values view, so later changes to the players show through it.
     */
    public Collection<PlayerLoopData> players() {
        return this.players.values();
    }

    public long getCheckpointId() {
        return this.checkpointId;
    }

    public long getCheckpointTick() {
        return this.checkpointTick;
    }

    public boolean hasActiveCheckpoint() {
        return this.activeCheckpoint;
    }

    /**
     * Stricter than isCheckpointUsableForReturn: a checkpoint waiting for safe players is not
     * ready, but it is still usable for a return.
     */
    public boolean isCheckpointReady() {
        return this.activeCheckpoint && !this.restoring && STATE_READY.equals(this.checkpointState);
    }

    public boolean isCheckpointUsableForReturn() {
        return this.activeCheckpoint && !this.restoring
                && (STATE_READY.equals(this.checkpointState) || STATE_WAITING_SAFE_PLAYERS.equals(this.checkpointState));
    }

    public String getCheckpointState() {
        return this.checkpointState;
    }

    public String getLastCheckpointBlockReason() {
        return this.lastCheckpointBlockReason;
    }

    public String getLastRestoreResult() {
        return this.lastRestoreResult;
    }

    public String getLastRestoreFailureReason() {
        return this.lastRestoreFailureReason;
    }

    /**
     * Returns the m_6426_ result of the stored tag rather than the field itself.
     */
    public CompoundTag getLoopCaseTrackerData() {
        return this.loopCaseTrackerData.m_6426_();
    }

    public void setLoopCaseTrackerData(CompoundTag tag) {
        this.loopCaseTrackerData = tag == null ? new CompoundTag() : tag.m_6426_();
        this.m_77762_();
    }

    /**
     * Counts index entries because the order deque may contain stale records.
     */
    public int getBlockImpactLedgerSize() {
        return this.blockImpactLedgerIndex.size();
    }

    public boolean hasBlockImpactLedgerRecords() {
        return !this.blockImpactLedgerIndex.isEmpty();
    }

    /**
     * Full scan of live records; cost grows with the ledger size on every call.
     */
    public int countBlockImpactRecordsInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension == null || this.blockImpactLedgerIndex.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (BlockImpactRecord record : this.blockImpactLedgerIndex.values()) {
            if (isRecordInChunk(record, dimension, chunkX, chunkZ)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts every debt entry in the chunk, including several entries for the same position.
     */
    public int countUnloadedBlockRollbackDebtInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension == null || this.unloadedBlockRollbackDebt.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (BlockImpactRecord record : this.unloadedBlockRollbackDebt) {
            if (isRecordInChunk(record, dimension, chunkX, chunkZ)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes up to maxRecords live records in the chunk, in the index's iteration order. A key
     * that was replaced in place keeps its first-insertion position in that order.
     */
    public int removeBlockImpactRecordsInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ, int maxRecords) {
        if (dimension == null || this.blockImpactLedgerIndex.isEmpty() || maxRecords <= 0) {
            return 0;
        }
        int removed = 0;
        Iterator<Map.Entry<BlockLedgerKey, BlockImpactRecord>> iterator = this.blockImpactLedgerIndex.entrySet().iterator();
        while (iterator.hasNext() && removed < maxRecords) {
            Map.Entry<BlockLedgerKey, BlockImpactRecord> entry = iterator.next();
            BlockImpactRecord record = entry.getValue();
            if (!isRecordInChunk(record, dimension, chunkX, chunkZ)) {
                continue;
            }
            iterator.remove();
            removed++;
        }
        if (removed > 0) {
            // Removed records are still in the order deque, so it is rebuilt at once to drop them.
            this.compactBlockImpactLedgerOrder();
            this.m_77762_();
        }
        return removed;
    }

    /**
     * Drains and rebuilds the deque so order is kept; only the first maxRecords matching entries
     * are removed and any later matches stay.
     */
    public int removeUnloadedBlockRollbackDebtInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ, int maxRecords) {
        if (dimension == null || this.unloadedBlockRollbackDebt.isEmpty() || maxRecords <= 0) {
            return 0;
        }
        int removed = 0;
        Deque<BlockImpactRecord> kept = new ArrayDeque<>();
        while (!this.unloadedBlockRollbackDebt.isEmpty()) {
            BlockImpactRecord record = this.unloadedBlockRollbackDebt.pollFirst();
            if (removed < maxRecords && isRecordInChunk(record, dimension, chunkX, chunkZ)) {
                removed++;
                continue;
            }
            kept.addLast(record);
        }
        this.unloadedBlockRollbackDebt.addAll(kept);
        if (removed > 0) {
            this.m_77762_();
        }
        return removed;
    }

    /**
     * Looks up the live record by building a key from the dimension and position; a stale record
     * for the same spot is never returned.
     */
    public BlockImpactRecord findBlockImpactRecord(ResourceKey<Level> dimension, BlockPos pos) {
        if (dimension == null || pos == null) {
            return null;
        }
        return this.blockImpactLedgerIndex.get(new BlockLedgerKey(dimension, pos));
    }

    /**
     * Takes records from the newest end, skipping stale or keyless ones. When a deque entry's
     * position has a different live record, that live record is removed and returned instead, and
     * its own deque entry becomes stale. Returns null once the deque is exhausted.
     */
    public BlockImpactRecord pollLastBlockImpactRecord() {
        while (!this.blockImpactLedger.isEmpty()) {
            BlockImpactRecord record = this.blockImpactLedger.pollLast();
            BlockLedgerKey key = BlockLedgerKey.from(record);
            if (key == null) {
                continue;
            }
            BlockImpactRecord liveRecord = this.blockImpactLedgerIndex.get(key);
            if (liveRecord == record) {
                this.blockImpactLedgerIndex.remove(key);
                this.m_77762_();
                return record;
            }
            if (liveRecord != null) {
                this.blockImpactLedgerIndex.remove(key);
                this.m_77762_();
                return liveRecord;
            }
        }
        return null;
    }

    /**
     * Batch form of pollLastBlockImpactRecord, newest first. Stale entries do not count against
     * the limit, and a maxEntries of zero or less returns an empty list without changing anything.
     */
    public List<BlockImpactRecord> pollLastBlockImpactRecords(int maxEntries) {
        List<BlockImpactRecord> records = new ArrayList<>();
        int limit = Math.max(0, maxEntries);
        boolean changed = false;
        while (limit > 0 && !this.blockImpactLedger.isEmpty()) {
            BlockImpactRecord record = this.blockImpactLedger.pollLast();
            BlockLedgerKey key = BlockLedgerKey.from(record);
            if (key == null) {
                continue;
            }
            BlockImpactRecord liveRecord = this.blockImpactLedgerIndex.get(key);
            if (liveRecord == record) {
                this.blockImpactLedgerIndex.remove(key);
                records.add(record);
                changed = true;
                limit--;
                continue;
            }
            if (liveRecord != null) {
                this.blockImpactLedgerIndex.remove(key);
                records.add(liveRecord);
                changed = true;
                limit--;
            }
        }
        if (changed) {
            this.m_77762_();
        }
        return records;
    }

    public List<BlockImpactRecord> getUnloadedBlockRollbackDebtSnapshot() {
        return new ArrayList<>(this.unloadedBlockRollbackDebt);
    }

    /**
     * Pops up to maxEntries entries from the oldest end and merges them per position, dropping
     * positions whose net change is none. Every popped entry counts against the limit, including
     * null and keyless ones. Example: maxEntries 3 over A1, B1, A2, where A2 returns A to its
     * original state, gives just B1; the rest of the debt stays queued.
     */
    public List<BlockImpactRecord> pollUnloadedBlockRollbackDebt(int maxEntries) {
        LinkedHashMap<BlockLedgerKey, BlockImpactRecord> compacted = new LinkedHashMap<>();
        int limit = Math.max(0, maxEntries);
        boolean changed = false;
        while (limit > 0 && !this.unloadedBlockRollbackDebt.isEmpty()) {
            BlockImpactRecord record = this.unloadedBlockRollbackDebt.pollFirst();
            limit--;
            changed = true;
            if (record == null) {
                continue;
            }
            BlockLedgerKey key = BlockLedgerKey.from(record);
            if (key == null) {
                continue;
            }
            BlockImpactRecord existing = compacted.get(key);
            BlockImpactRecord merged;
            if (existing == null) {
                // A first record that already ends in its original state contributes nothing, so
                // no entry is kept for it.
                merged = record.hasSameFinalStateAsOriginal() ? null : record;
            } else {
                // Combines the earlier record with the newer record's after state, block entity
                // tag and game time through withAfterState.
                merged = existing.withAfterState(
                        record.getAfterState(),
                        record.getAfterBlockEntityTag(),
                        record.getGameTime()
                );
                if (merged.hasSameFinalStateAsOriginal()) {
                    merged = null;
                }
            }
            if (merged == null) {
                compacted.remove(key);
                continue;
            }
            compacted.put(key, merged);
        }
        if (changed) {
            this.m_77762_();
        }
        return new ArrayList<>(compacted.values());
    }

    public int getUnloadedBlockRollbackDebtSize() {
        return this.unloadedBlockRollbackDebt.size();
    }

    public boolean hasUnloadedBlockRollbackDebt() {
        return !this.unloadedBlockRollbackDebt.isEmpty();
    }

    /**
     * Replaces the whole backlog with the merged and capped form of records.
     */
    public void setUnloadedBlockRollbackDebt(Collection<BlockImpactRecord> records, int maxEntries) {
        this.unloadedBlockRollbackDebt.clear();
        for (BlockImpactRecord record : compactBlockImpactRecords(records, maxEntries)) {
            this.unloadedBlockRollbackDebt.addLast(record);
        }
        this.m_77762_();
    }

    /**
     * Merges records per position and keeps the last maxEntries positions. A null collection or a
     * non-positive maxEntries gives an empty list.
     */
    private static List<BlockImpactRecord> compactBlockImpactRecords(Collection<BlockImpactRecord> records, int maxEntries) {
        LinkedHashMap<BlockLedgerKey, BlockImpactRecord> compacted = new LinkedHashMap<>();
        if (records == null || maxEntries <= 0) {
            return new ArrayList<>();
        }
        for (BlockImpactRecord record : records) {
            if (record == null) {
                continue;
            }
            mergeCompactedBlockImpactRecord(compacted, record);
        }
        // Keep only the newest maxEntries positions
        int skipped = Math.max(0, compacted.size() - Math.max(0, maxEntries));
        // Order here is each key's first insertion; a position removed and then re-added moves to
        // the end. Example: maxEntries 2 over distinct positions P, Q, R skips one and keeps Q and
        // R.
        int index = 0;
        List<BlockImpactRecord> result = new ArrayList<>();
        for (BlockImpactRecord record : compacted.values()) {
            if (index++ < skipped) {
                continue;
            }
            result.add(record);
        }
        return result;
    }

    /**
     * Folds one record into the map by position, using the same rules as
     * pollUnloadedBlockRollbackDebt: a net-zero change removes the position, otherwise the merged
     * record replaces it.
     */
    private static void mergeCompactedBlockImpactRecord(LinkedHashMap<BlockLedgerKey, BlockImpactRecord> compacted,
                                                       BlockImpactRecord record) {
        if (compacted == null || record == null) {
            return;
        }
        BlockLedgerKey key = BlockLedgerKey.from(record);
        if (key == null) {
            return;
        }
        BlockImpactRecord existing = compacted.get(key);
        BlockImpactRecord merged;
        if (existing == null) {
            merged = record.hasSameFinalStateAsOriginal() ? null : record;
        } else {
            merged = existing.withAfterState(
                    record.getAfterState(),
                    record.getAfterBlockEntityTag(),
                    record.getGameTime()
            );
            if (merged.hasSameFinalStateAsOriginal()) {
                merged = null;
            }
        }
        if (merged == null) {
            compacted.remove(key);
        } else {
            compacted.put(key, merged);
        }
    }

    /**
     * Skips the change mark when there is nothing to clear.
     */
    public void clearUnloadedBlockRollbackDebt() {
        if (this.unloadedBlockRollbackDebt.isEmpty()) {
            return;
        }
        this.unloadedBlockRollbackDebt.clear();
        this.m_77762_();
    }

    public long getBlockImpactLedgerCompactions() {
        return this.blockImpactLedgerCompactions;
    }

    public long getBlockImpactLedgerAccepted() {
        return this.blockImpactLedgerAccepted;
    }

    public long getBlockImpactLedgerNoop() {
        return this.blockImpactLedgerNoop;
    }

    public long getBlockImpactLedgerRejectedBlockEntity() {
        return this.blockImpactLedgerRejectedBlockEntity;
    }

    public long getBlockImpactLedgerRejectedFluid() {
        return this.blockImpactLedgerRejectedFluid;
    }

    public long getBlockImpactLedgerRejectedGravity() {
        return this.blockImpactLedgerRejectedGravity;
    }

    public long getBlockImpactLedgerRejectedComplex() {
        return this.blockImpactLedgerRejectedComplex;
    }

    public long getBlockImpactLedgerRejectedUnsafe() {
        return this.blockImpactLedgerRejectedUnsafe;
    }

    /**
     * Each counter method adds one and marks the data changed.
     */
    public void recordBlockLedgerAccepted() {
        this.blockImpactLedgerAccepted++;
        this.m_77762_();
    }

    public void recordBlockLedgerNoop() {
        this.blockImpactLedgerNoop++;
        this.m_77762_();
    }

    public void recordBlockLedgerRejectedBlockEntity() {
        this.blockImpactLedgerRejectedBlockEntity++;
        this.m_77762_();
    }

    public void recordBlockLedgerRejectedFluid() {
        this.blockImpactLedgerRejectedFluid++;
        this.m_77762_();
    }

    public void recordBlockLedgerRejectedGravity() {
        this.blockImpactLedgerRejectedGravity++;
        this.m_77762_();
    }

    public void recordBlockLedgerRejectedComplex() {
        this.blockImpactLedgerRejectedComplex++;
        this.m_77762_();
    }

    public void recordBlockLedgerRejectedUnsafe() {
        this.blockImpactLedgerRejectedUnsafe++;
        this.m_77762_();
    }

    /**
     * Returns true only when the index changed. A repeat of the current after state changes
     * nothing. A new position whose change is net zero is ignored. An existing position brought
     * back to its original state is removed. Otherwise the merged or new record becomes live and
     * is appended to the deque, leaving any older entry for that position stale.
     */
    public boolean addBlockImpactRecord(BlockImpactRecord record, int maxEntries) {
        if (record == null || maxEntries <= 0) {
            return false;
        }
        BlockLedgerKey key = BlockLedgerKey.from(record);
        if (key == null) {
            return false;
        }
        BlockImpactRecord existing = this.blockImpactLedgerIndex.get(key);
        if (existing != null && existing.hasSameAfterState(record.getAfterState(), record.getAfterBlockEntityTag())) {
            return false;
        }
        BlockImpactRecord compacted;
        if (existing == null) {
            compacted = record.hasSameFinalStateAsOriginal() ? null : record;
        } else {
            // Counted for every merge with an existing record, even when the merge cancels out and
            // the position is removed.
            this.blockImpactLedgerCompactions++;
            compacted = existing.withAfterState(
                    record.getAfterState(),
                    record.getAfterBlockEntityTag(),
                    record.getGameTime()
            );
            if (compacted.hasSameFinalStateAsOriginal()) {
                compacted = null;
            }
        }
        if (compacted == null) {
            if (existing != null) {
                this.blockImpactLedgerIndex.remove(key);
                this.m_77762_();
                return true;
            }
            return false;
        }
        if (existing == null) {
            // Eviction happens only when a new position is added, and removes the oldest live
            // records until there is room. This relies on every indexed record also being in the
            // deque, so each call finds one to remove.
            while (this.blockImpactLedgerIndex.size() >= maxEntries) {
                this.removeOldestLiveBlockImpactRecord();
            }
        }
        this.blockImpactLedgerIndex.put(key, compacted);
        this.blockImpactLedger.addLast(compacted);
        // The order deque keeps stale entries; compact it once it grows too far past the live count
        int maxOrderSize = Math.max(maxEntries + 1024, maxEntries * 3);
        if (this.blockImpactLedger.size() > maxOrderSize) {
            this.compactBlockImpactLedgerOrder();
        }
        this.m_77762_();
        return true;
    }

    /**
     * Pops from the oldest end and discards stale entries until it removes exactly one live record
     * from both structures, or the deque runs out.
     */
    private void removeOldestLiveBlockImpactRecord() {
        while (!this.blockImpactLedger.isEmpty()) {
            BlockImpactRecord record = this.blockImpactLedger.pollFirst();
            BlockLedgerKey key = BlockLedgerKey.from(record);
            if (key != null && this.blockImpactLedgerIndex.get(key) == record) {
                this.blockImpactLedgerIndex.remove(key);
                return;
            }
        }
    }

    /**
     * Keeps only the live entries in their current order, so afterwards the deque and the index
     * hold the same records.
     */
    private void compactBlockImpactLedgerOrder() {
        Deque<BlockImpactRecord> compactedOrder = new ArrayDeque<>();
        for (BlockImpactRecord record : this.blockImpactLedger) {
            if (this.isLiveBlockImpactRecord(record)) {
                compactedOrder.addLast(record);
            }
        }
        this.blockImpactLedger.clear();
        this.blockImpactLedger.addAll(compactedOrder);
    }

    /**
     * Liveness is identity with the index entry, not equality, so a superseded record for the same
     * position counts as stale.
     */
    private boolean isLiveBlockImpactRecord(BlockImpactRecord record) {
        BlockLedgerKey key = BlockLedgerKey.from(record);
        return key != null && this.blockImpactLedgerIndex.get(key) == record;
    }

    /**
     * Resets the ledger and all counters but leaves unloaded rollback debt untouched; the change
     * is marked only if something was non-empty or non-zero.
     */
    public void clearBlockImpactLedger() {
        boolean changed = !this.blockImpactLedger.isEmpty()
                || !this.blockImpactLedgerIndex.isEmpty()
                || this.blockImpactLedgerCompactions != 0L
                || this.blockImpactLedgerAccepted != 0L
                || this.blockImpactLedgerNoop != 0L
                || this.blockImpactLedgerRejectedBlockEntity != 0L
                || this.blockImpactLedgerRejectedFluid != 0L
                || this.blockImpactLedgerRejectedGravity != 0L
                || this.blockImpactLedgerRejectedComplex != 0L
                || this.blockImpactLedgerRejectedUnsafe != 0L;
        this.blockImpactLedger.clear();
        this.blockImpactLedgerIndex.clear();
        this.blockImpactLedgerCompactions = 0L;
        this.blockImpactLedgerAccepted = 0L;
        this.blockImpactLedgerNoop = 0L;
        this.blockImpactLedgerRejectedBlockEntity = 0L;
        this.blockImpactLedgerRejectedFluid = 0L;
        this.blockImpactLedgerRejectedGravity = 0L;
        this.blockImpactLedgerRejectedComplex = 0L;
        this.blockImpactLedgerRejectedUnsafe = 0L;
        if (changed) {
            this.m_77762_();
        }
    }

    public void markRestoreSuccess() {
        this.lastRestoreResult = "SUCCESS";
        this.lastRestoreFailureReason = "";
        this.m_77762_();
    }

    /**
     * The reason is sanitized, so a null reason is stored as an empty string.
     */
    public void markRestoreFailure(String reason) {
        this.lastRestoreResult = "FAILED";
        this.lastRestoreFailureReason = sanitizeBlockReason(reason);
        this.m_77762_();
    }

    /**
     * Returns early when already waiting with the same reason, so repeated calls do not mark the
     * data changed.
     */
    public void markCheckpointWaiting(String reason) {
        String safeReason = sanitizeBlockReason(reason);
        if (STATE_WAITING_SAFE_PLAYERS.equals(this.checkpointState) && safeReason.equals(this.lastCheckpointBlockReason)) {
            return;
        }
        this.checkpointState = STATE_WAITING_SAFE_PLAYERS;
        this.lastCheckpointBlockReason = safeReason;
        this.m_77762_();
    }

    public boolean isRestoring() {
        return this.restoring;
    }

    /**
     * Leaving the restoring state sets READY or NO_CHECKPOINT, so a previous WAITING_SAFE_PLAYERS
     * state is not brought back.
     */
    public void setRestoring(boolean restoring) {
        if (this.restoring == restoring) {
            return;
        }
        this.restoring = restoring;
        this.checkpointState = restoring ? STATE_RESTORING : (this.activeCheckpoint ? STATE_READY : STATE_NO_CHECKPOINT);
        this.m_77762_();
    }

    /**
     * Only READY and WAITING_SAFE_PLAYERS are kept from a save; any other text, including an empty
     * string, becomes READY while a checkpoint is active.
     */
    private static String normalizeCheckpointState(String state, boolean activeCheckpoint, boolean restoring) {
        if (restoring) {
            return STATE_RESTORING;
        }
        if (!activeCheckpoint) {
            return STATE_NO_CHECKPOINT;
        }
        if (STATE_READY.equals(state) || STATE_WAITING_SAFE_PLAYERS.equals(state)) {
            return state;
        }
        return STATE_READY;
    }

    /**
     * Trims surrounding whitespace and cuts the result to 96 characters; a reason that is 100
     * characters after trimming keeps its first 96.
     */
    private static String sanitizeBlockReason(String reason) {
        if (reason == null || reason.isEmpty()) {
            return "";
        }
        String trimmed = reason.trim();
        if (trimmed.length() <= MAX_BLOCK_REASON_LENGTH) {
            return trimmed;
        }
        return trimmed.substring(0, MAX_BLOCK_REASON_LENGTH);
    }

    // Only the first return holder survives; any further ones are cleared
    private void normalizeReturnHolderInvariant() {
        // "First" follows the players map order, which for loaded data is the order of the saved
        // list.
        boolean holderAlreadySeen = false;
        for (PlayerLoopData playerData : this.players.values()) {
            if (!playerData.isReturnHolder()) {
                continue;
            }
            if (!holderAlreadySeen) {
                holderAlreadySeen = true;
                continue;
            }
            playerData.setReturnHolder(false);
        }
    }

    /**
     * Shifting a coordinate right by 4 floors it to the chunk index, negatives included: x 15
     * gives 0, x -1 and x -16 give -1, and x -17 gives -2.
     */
    private static boolean isRecordInChunk(BlockImpactRecord record, ResourceKey<Level> dimension,
                                           int chunkX, int chunkZ) {
        if (record == null || record.getDimension() == null || record.getPos() == null || dimension == null) {
            return false;
        }
        BlockPos pos = record.getPos();
        return record.getDimension().equals(dimension)
                && (pos.m_123341_() >> 4) == chunkX
                && (pos.m_123343_() >> 4) == chunkZ;
    }

    /**
     * Identifies a ledger slot by dimension and block position; two records for the same spot
     * share one key.
     */
    private static final class BlockLedgerKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private BlockLedgerKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        private static BlockLedgerKey from(BlockImpactRecord record) {
            if (record == null || record.getDimension() == null || record.getPos() == null) {
                return null;
            }
            return new BlockLedgerKey(record.getDimension(), record.getPos());
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object instanceof BlockLedgerKey other) {
                // Assumes a non-null dimension, which from and findBlockImpactRecord both check
                // before building a key.
                return this.dimension.equals(other.dimension) && this.pos.equals(other.pos);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields equals compares, so equal keys always hash alike.
            int result = this.dimension.hashCode();
            result = 31 * result + this.pos.hashCode();
            return result;
        }
    }
}

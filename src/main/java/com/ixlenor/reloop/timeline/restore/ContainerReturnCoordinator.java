/*
 * Records what players change in non-player containers while a checkpoint is active, so those
 * changes can be written back on return. When a menu opens, the menu and each slot are classified
 * through ContainerReturnAdapterRegistry into one of three outcomes: block-entity NBT snapshots
 * (also passed to BlockEntityContainerReturnRestorer), per-slot stack copies, or adapter-debt
 * entries. On close, the snapshot moves into pendingContainerCloseScans, and tick diffs a few
 * players per call under an NBT capture budget. Changed slots become restore, deposit and
 * withdrawal records. tick and flushForReturn then write the original stacks back in bounded
 * batches, newest first, once the cleanup coordinator accepts each record's game time.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.timeline.CheckpointDirector;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.SlotItemHandler;

public final class ContainerReturnCoordinator {
    /**
     * Number of pending close scans tickContainerCloseScans diffs per call; entries still waiting
     * out their delay do not count against it.
     */
    private static final int CONTAINER_CLOSE_SCAN_MAX_PLAYERS_PER_TICK = 2;
    /**
     * Total snapshots forceFlushOpenContainerSnapshotsForReturn diffs per call, shared between
     * pending scans and still-open snapshots.
     */
    private static final int CONTAINER_RETURN_FLUSH_MAX_SNAPSHOTS_PER_CALL = 8;
    /**
     * Block-entity tag captures allowed per snapshot in one regular scan pass.
     */
    private static final int CONTAINER_CLOSE_BLOCK_ENTITY_NBT_BUDGET_PER_TICK = 18;
    /**
     * Larger capture budget used for forced scans: when flushing for return, when a previous close
     * scan is superseded, and after CONTAINER_CLOSE_SCAN_FORCE_AFTER_TICKS incomplete passes.
     */
    private static final int CONTAINER_CLOSE_BLOCK_ENTITY_NBT_FORCE_BUDGET = 96;
    /**
     * Number of incomplete regular passes after which the same pass retries with the forced
     * budget.
     */
    private static final int CONTAINER_CLOSE_SCAN_FORCE_AFTER_TICKS = 20;
    /**
     * Separate cap on each of the restore, deposit and withdrawal lists; slot changes found after
     * a list is full are not added to that list.
     */
    private static final int CONTAINER_SLOT_DELTA_HARD_LIMIT = 8192;
    /**
     * Restore budget for one flushForReturn call, compared with
     * CONTAINER_SLOT_RESTORE_MAX_PER_TICK for each tick.
     */
    private static final int CONTAINER_SLOT_RESTORE_MAX_PER_RETURN = 4096;
    private static final int CONTAINER_SLOT_RESTORE_MAX_PER_TICK = 256;
    /**
     * Cap on distinct adapter-debt keys; past it, new keys only raise technical instability and
     * are not stored.
     */
    private static final int CONTAINER_ADAPTER_DEBT_HARD_LIMIT = 4096;

    /**
     * At most one open snapshot per player id; a new open replaces the stored one without diffing
     * it.
     */
    private final Map<UUID, OpenContainerSnapshot> openContainerSnapshots = new HashMap<>();
    /**
     * Closed snapshots waiting to be diffed, keyed by player id, each with its own delay and pass
     * counter.
     */
    private final Map<UUID, PendingContainerCloseScan> pendingContainerCloseScans = new HashMap<>();
    /**
     * Deposit and withdrawal lists are filled during slot diffs and cleared together with the
     * restore queue once it is empty.
     */
    private final List<ContainerDepositRecord> containerDepositRecords = new ArrayList<>();
    private final List<ContainerWithdrawalRecord> containerWithdrawalRecords = new ArrayList<>();
    /**
     * Kept in the order diffs were recorded; restoreContainerSlotSnapshotsForReturn walks it from
     * the end.
     */
    private final List<ContainerSlotRestoreRecord> containerSlotRestoreRecords = new ArrayList<>();
    /**
     * Keyed by player, dimension, position, source and reason, so repeated opens of the same debt
     * collapse into one entry.
     */
    private final Map<ContainerAdapterDebtKey, ContainerAdapterDebtRecord> containerAdapterDebtRecords = new HashMap<>();

    private final CheckpointDirector checkpointDirector;
    private final BlockEntityContainerReturnRestorer blockEntityContainerReturnRestorer;
    private final ReturnCleanupCoordinator returnCleanupCoordinator;
    private final BlockEntityTagCapturer blockEntityTagCapturer;
    private final BlockEntityTagComparator blockEntityTagComparator;
    private final WorldBlockImpactRecorder worldBlockImpactRecorder;
    /**
     * Passed to every markRollbackTechnicalInstability call; the constructor clamps it so it is at
     * least 1.
     */
    private final long shortTechnicalInstabilityTicks;

    public ContainerReturnCoordinator(CheckpointDirector checkpointDirector,
                                      BlockEntityContainerReturnRestorer blockEntityContainerReturnRestorer,
                                      ReturnCleanupCoordinator returnCleanupCoordinator,
                                      BlockEntityTagCapturer blockEntityTagCapturer,
                                      BlockEntityTagComparator blockEntityTagComparator,
                                      WorldBlockImpactRecorder worldBlockImpactRecorder,
                                      long shortTechnicalInstabilityTicks) {
        this.checkpointDirector = checkpointDirector;
        this.blockEntityContainerReturnRestorer = blockEntityContainerReturnRestorer;
        this.returnCleanupCoordinator = returnCleanupCoordinator;
        this.blockEntityTagCapturer = blockEntityTagCapturer;
        this.blockEntityTagComparator = blockEntityTagComparator;
        this.worldBlockImpactRecorder = worldBlockImpactRecorder;
        this.shortTechnicalInstabilityTicks = Math.max(1L, shortTechnicalInstabilityTicks);
    }

    public void onPlayerContainerOpen(ServerPlayer player, AbstractContainerMenu menu, ReLoopWorldData worldData) {
        // Tracking needs the three config switches, a player that passes shouldTrackLoopImpact,
        // and world data with an active checkpoint, not restoring, whose player entry has a
        // last-known snapshot.
        if (!shouldTrackContainerDeposits(player, worldData) || player == null || player.m_20194_() == null) {
            return;
        }
        if (menu == null || menu == player.f_36095_) {
            // A null menu, or the player's own f_36095_ menu, is not a container this class
            // tracks.
            return;
        }

        if (ContainerReturnPolicy.isLootrManagedContainerMenu(menu)) {
            // Lootr-managed menus are never snapshotted or mutated; they only mark technical debt.
            suppressPlayerContainerTracking(player);
            markContainerAdapterTechnicalDebt(player, player.m_20183_(), "lootr_no_touch_runtime_open");
            return;
        }

        OpenContainerSnapshot snapshot = new OpenContainerSnapshot();
        snapshot.playerId = player.m_20148_();
        boolean processingContainer = isProcessingContainerMenu(menu);
        // The menu-level decision is claimed first. If its source is NONE, the claim changes
        // nothing, and later put calls are refused because put requires SLOT_DELTA. Slot copies
        // are therefore stored only when the menu claims SLOT_DELTA.
        ContainerAdapterDecision menuDecision = ContainerReturnAdapterRegistry.resolveMenu(menu, processingContainer);
        snapshot.claimRollbackSource(menuDecision.source(), menuDecision.reason());
        snapshot.portablePlayerOwnedContainer = menuDecision.usesPlayerSnapshotAsSourceOfTruth();
        snapshot.slotDeltaTrackingAllowed = menuDecision.allowsSlotDeltas();
        // No block position is known yet, so the debt is keyed at the player's position.
        // markUnresolvedAdapterDebt also turns off slot tracking for this snapshot.
        if (menuDecision.createsAdapterDebt()) {
            snapshot.markUnresolvedAdapterDebt(menuDecision.reason());
            recordContainerAdapterDebt(player, player.m_9236_().m_46472_(), player.m_20183_(), menuDecision);
        }

        // Each slot first tries a block-entity snapshot. A chest with many slots is captured once,
        // because captureBlockEntityContainerSnapshot skips positions it already holds. Once any
        // block entity is captured, later slots are not copied, and copies made earlier are
        // dropped by clearSlotDeltaTracking.
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            Slot slot = menu.f_38839_.get(i);
            captureBlockEntityContainerSnapshot(snapshot, player, menu, slot);

            // Block-entity adapters own rollback for their container; slot deltas are only taken without them.
            if (snapshot.slotDeltaTrackingAllowed && !snapshot.hasBlockEntitySnapshots() && isExternalContainerSlot(player, slot)) {
                SlotAccess access = createSlotAccess(slot);
                if (access != null && access.isValid()) {
                    // put copies the current stack under the menu slot index, which later diffs
                    // use as the key.
                    snapshot.put(i, access, access.get());
                }
            }
        }

        // With neither slot copies nor block-entity snapshots, nothing is queued. Any earlier open
        // snapshot for this player is removed, and only director markers are set: portable storage
        // evidence and/or technical instability with the debt reason.
        if (!snapshot.hasAnyTracking()) {
            openContainerSnapshots.remove(player.m_20148_());
            if (snapshot.portablePlayerOwnedContainer && checkpointDirector != null) {
                checkpointDirector.markHomePortableStorageInteraction(player);
                checkpointDirector.markTemporaryCampEvidence(player, player.m_20183_(), 4, "portable_container_snapshot_source_of_truth");
                if (player.m_9236_() instanceof ServerLevel level) {
                    checkpointDirector.markRollbackTechnicalInstability(level, player.m_20183_(), 12, 30, shortTechnicalInstabilityTicks, "portable_container_menu_open");
                }
            }
            // Debt from a menu with no tracking still raises instability here. The radius-like
            // arguments 12 and 40 differ from the 12 and 30 used for portable menus.
            if (snapshot.hasUnresolvedAdapterDebt() && checkpointDirector != null && player.m_9236_() instanceof ServerLevel level) {
                checkpointDirector.markRollbackTechnicalInstability(level, player.m_20183_(), 12, 40, shortTechnicalInstabilityTicks, snapshot.adapterDebtReason());
            }
            return;
        }

        if (checkpointDirector != null) {
            // Each captured block-entity position is reported as a home storage interaction. A
            // portable menu with slot copies is instead reported at the player's position.
            if (snapshot.hasBlockEntitySnapshots()) {
                for (BlockEntityContainerSnapshot blockSnapshot : snapshot.blockEntitySnapshots()) {
                    if (blockSnapshot == null) {
                        continue;
                    }
                    checkpointDirector.markHomeStorageInteraction(player, blockSnapshot.pos);
                    checkpointDirector.markTemporaryCampEvidence(player, blockSnapshot.pos, 5, "temporary_home_storage_interaction");
                }
            } else if (snapshot.portablePlayerOwnedContainer) {
                checkpointDirector.markHomePortableStorageInteraction(player);
                checkpointDirector.markTemporaryCampEvidence(player, player.m_20183_(), 4, "temporary_home_portable_storage_interaction");
            }
        }
        // Replaces any previous open snapshot for the player; that earlier snapshot is discarded
        // without a diff.
        openContainerSnapshots.put(player.m_20148_(), snapshot);
    }

    public void onPlayerContainerClose(ServerPlayer player,
                                       AbstractContainerMenu menu,
                                       ReLoopWorldData worldData) {
        // The isLootrManagedContainerMenu check comes before the tracking check, so those menus
        // clear the player's state even when tracking is off.
        if (player != null && ContainerReturnPolicy.isLootrManagedContainerMenu(menu)) {
            // Lootr-managed menus stay outside tracking on close as well.
            suppressPlayerContainerTracking(player);
            markContainerAdapterTechnicalDebt(player, player.m_20183_(), "lootr_no_touch_runtime_close");
            return;
        }
        // When tracking is no longer allowed, both the open snapshot and any queued close scan are
        // discarded rather than diffed.
        if (!shouldTrackContainerDeposits(player, worldData)) {
            if (player != null) {
                openContainerSnapshots.remove(player.m_20148_());
                pendingContainerCloseScans.remove(player.m_20148_());
            }
            return;
        }
        // A close with no stored open snapshot means the open was untracked, so there is nothing
        // to diff.
        OpenContainerSnapshot snapshot = openContainerSnapshots.remove(player.m_20148_());
        if (snapshot == null) {
            return;
        }

        // An earlier scan still waiting for this player is diffed now, so the newer one does not
        // replace it unrecorded.
        PendingContainerCloseScan previous = pendingContainerCloseScans.get(player.m_20148_());
        net.minecraft.server.MinecraftServer server = player.m_20194_();
        if (previous != null && server != null) {
            // The older scan gets one forced pass; its return value is not checked, and the put
            // below replaces the map entry either way.
            recordContainerDeltasFromSnapshot(server, previous.snapshot, server.m_129783_().m_46467_(),
                    CONTAINER_CLOSE_BLOCK_ENTITY_NBT_FORCE_BUDGET);
        }
        // The close diff compares against the snapshot taken on open, after a one-tick delay.
        pendingContainerCloseScans.put(player.m_20148_(), new PendingContainerCloseScan(snapshot, 1));
    }


    public void tick(net.minecraft.server.MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator) {
        // Scans run before restores, so slot changes found in this tick can be written back in the
        // same call if the cleanup coordinator accepts their game time.
        tickContainerCloseScans(server);
        // Drain slot restores continuously under a small per-tick budget.
        restoreContainerSlotSnapshotsForReturn(CONTAINER_SLOT_RESTORE_MAX_PER_TICK, cleanupCoordinator);
        clearRuntimeIfResolved();
    }

    public void flushForReturn(net.minecraft.server.MinecraftServer server, ReturnCleanupCoordinator cleanupCoordinator) {
        // Bounded flush of open/pending snapshots with the forced NBT budget.
        forceFlushOpenContainerSnapshotsForReturn(server);
        restoreContainerSlotSnapshotsForReturn(CONTAINER_SLOT_RESTORE_MAX_PER_RETURN, cleanupCoordinator);
        clearRuntimeIfResolved();
    }

    /**
     * Counts open snapshots, pending scans and queued slot restores; adapter-debt entries are not
     * included.
     */
    public int pendingCriticalDebtCount() {
        return pendingContainerCloseScanDebtCount() + pendingSlotRestoreDebtCount();
    }

    public boolean blocksCheckpointSnapshot(AbstractContainerMenu menu) {
        return ContainerReturnPolicy.blocksCheckpointSnapshot(menu);
    }

    /**
     * Open snapshots count as debt, so any player holding a tracked container open keeps
     * clearRuntimeIfResolved from clearing.
     */
    public int pendingContainerCloseScanDebtCount() {
        return pendingContainerCloseScans.size() + openContainerSnapshots.size();
    }

    public int pendingSlotRestoreDebtCount() {
        return containerSlotRestoreRecords.size();
    }

    public int pendingAdapterDebtCount() {
        return containerAdapterDebtRecords.size();
    }

    /**
     * Clears only the deposit and withdrawal lists, and only when no scan or restore is
     * outstanding; adapter debt stays until clearAll.
     */
    public void clearRuntimeIfResolved() {
        if (pendingContainerCloseScanDebtCount() > 0 || pendingSlotRestoreDebtCount() > 0) {
            return;
        }
        containerDepositRecords.clear();
        containerWithdrawalRecords.clear();
    }

    /**
     * Drops every queue, including adapter debt, without diffing or restoring anything.
     */
    public void clearAll() {
        openContainerSnapshots.clear();
        pendingContainerCloseScans.clear();
        containerDepositRecords.clear();
        containerWithdrawalRecords.clear();
        containerSlotRestoreRecords.clear();
        containerAdapterDebtRecords.clear();
    }

    /**
     * Both the open snapshot and any queued close scan for the player are dropped undiffed.
     */
    public void suppressPlayerContainerTracking(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.m_20148_();
        openContainerSnapshots.remove(playerId);
        pendingContainerCloseScans.remove(playerId);
    }

    /**
     * One processed counter covers both loops. Example: with 6 pending scans and 5 open snapshots,
     * all 6 pending scans and 2 open snapshots are diffed, and the other 3 stay open.
     */
    private void forceFlushOpenContainerSnapshotsForReturn(net.minecraft.server.MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        int processed = 0;

        if (!pendingContainerCloseScans.isEmpty()) {
            // Iterates over a copy of the keys so entries can be removed during the loop.
            List<UUID> ids = new ArrayList<>(pendingContainerCloseScans.keySet());
            for (UUID playerId : ids) {
                if (processed >= CONTAINER_RETURN_FLUSH_MAX_SNAPSHOTS_PER_CALL) {
                    break;
                }
                PendingContainerCloseScan pending = pendingContainerCloseScans.get(playerId);
                if (pending == null) {
                    pendingContainerCloseScans.remove(playerId);
                    continue;
                }
                boolean complete = recordContainerDeltasFromSnapshot(server, pending.snapshot, now, CONTAINER_CLOSE_BLOCK_ENTITY_NBT_FORCE_BUDGET);
                // Raising the counter to the force threshold makes the next regular pass that
                // stays incomplete retry with the forced budget at once.
                pending.ticksScanned = Math.max(pending.ticksScanned, CONTAINER_CLOSE_SCAN_FORCE_AFTER_TICKS);
                if (complete) {
                    // The two-argument remove deletes the entry only if it still maps to this same
                    // pending object.
                    pendingContainerCloseScans.remove(playerId, pending);
                }
                processed++;
            }
        }

        if (!openContainerSnapshots.isEmpty()) {
            List<UUID> ids = new ArrayList<>(openContainerSnapshots.keySet());
            for (UUID playerId : ids) {
                if (processed >= CONTAINER_RETURN_FLUSH_MAX_SNAPSHOTS_PER_CALL) {
                    break;
                }
                // Open snapshots are taken out and diffed now, even if the menu is still open;
                // snapshots still incomplete move to pending with no delay and an already-forced
                // counter.
                OpenContainerSnapshot snapshot = openContainerSnapshots.remove(playerId);
                if (snapshot == null) {
                    continue;
                }
                boolean complete = recordContainerDeltasFromSnapshot(server, snapshot, now, CONTAINER_CLOSE_BLOCK_ENTITY_NBT_FORCE_BUDGET);
                if (!complete) {
                    PendingContainerCloseScan pending = new PendingContainerCloseScan(snapshot, 0);
                    pending.ticksScanned = CONTAINER_CLOSE_SCAN_FORCE_AFTER_TICKS;
                    pendingContainerCloseScans.put(playerId, pending);
                }
                processed++;
            }
        }

        // Whatever did not fit in this budget continues through the regular close-scan pass.
        if (!openContainerSnapshots.isEmpty() || !pendingContainerCloseScans.isEmpty()) {
            // tickContainerCloseScans only works on pendingContainerCloseScans. Open snapshots
            // left over after the budget stay where they are until a later flush or a close.
            tickContainerCloseScans(server);
        }
    }

    /**
     * Handles at most two players per call, in HashMap key order, so which players go first is not
     * fixed. Incomplete scans stay queued for later calls.
     */
    private void tickContainerCloseScans(net.minecraft.server.MinecraftServer server) {
        if (server == null || pendingContainerCloseScans.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        int processed = 0;
        List<UUID> playerIds = new ArrayList<>(pendingContainerCloseScans.keySet());
        for (UUID playerId : playerIds) {
            if (processed >= CONTAINER_CLOSE_SCAN_MAX_PLAYERS_PER_TICK) {
                break;
            }
            PendingContainerCloseScan pending = pendingContainerCloseScans.get(playerId);
            if (pending == null) {
                pendingContainerCloseScans.remove(playerId);
                continue;
            }
            // An entry created with delay 1 reaches 0 here and is scanned in the same pass;
            // entries still delayed do not use the per-call count.
            if (pending.delayTicks > 0) {
                pending.delayTicks--;
                if (pending.delayTicks > 0) {
                    continue;
                }
            }

            // Example: 50 unscanned block entities at 18 captures per pass finish on the third
            // pass (18, 18, 14). A block entity in an unloaded position is neither counted nor
            // marked, so its scan stays pending until the position loads.
            boolean complete = recordContainerDeltasFromSnapshot(server, pending.snapshot, now, CONTAINER_CLOSE_BLOCK_ENTITY_NBT_BUDGET_PER_TICK);
            pending.ticksScanned++;
            if (!complete && pending.ticksScanned >= CONTAINER_CLOSE_SCAN_FORCE_AFTER_TICKS) {
                // After enough scan ticks, retry with the larger forced budget.
                complete = recordContainerDeltasFromSnapshot(server, pending.snapshot, now, CONTAINER_CLOSE_BLOCK_ENTITY_NBT_FORCE_BUDGET);
            }
            if (complete) {
                pendingContainerCloseScans.remove(playerId, pending);
            }
            processed++;
        }
    }

    /**
     * Records block-entity and slot deltas for a snapshot. Block-entity NBT captures are limited by
     * the given budget; returns false while block-entity snapshots remain unscanned.
     */
    private boolean recordContainerDeltasFromSnapshot(net.minecraft.server.MinecraftServer server,
                                                      OpenContainerSnapshot snapshot,
                                                      long gameTime,
                                                      int blockEntityNbtBudget) {
        // A null snapshot counts as complete, so its pending entry is removed.
        if (snapshot == null) {
            return true;
        }
        // Block entities are diffed on every call until done, but slot deltas are diffed only
        // once, on the first call, whatever the block-entity result.
        boolean blockEntitiesComplete = recordBlockEntityDeltasFromContainerSnapshot(server, snapshot, gameTime, blockEntityNbtBudget);
        if (!snapshot.areSlotDeltasRecorded()) {
            recordSlotDeltasFromContainerSnapshot(server, snapshot, gameTime);
        }
        return blockEntitiesComplete;
    }

    private void recordSlotDeltasFromContainerSnapshot(net.minecraft.server.MinecraftServer server,
                                                       OpenContainerSnapshot snapshot,
                                                       long gameTime) {
        // Slot diffing runs once per snapshot; the recorded flag prevents duplicate restore
        // records on later passes.
        if (server == null || snapshot == null || snapshot.areSlotDeltasRecorded()) {
            return;
        }
        // Any of these conditions means rollback does not come from slot copies; the flag is set
        // so the snapshot is not checked again.
        if (!snapshot.slotDeltaTrackingAllowed
                || snapshot.portablePlayerOwnedContainer
                || snapshot.rollbackSource != ContainerRollbackSource.SLOT_DELTA
                || snapshot.hasBlockEntitySnapshots()
                || snapshot.hasUnresolvedAdapterDebt()) {
            snapshot.markSlotDeltasRecorded();
            return;
        }

        int recorded = 0;
        for (Integer slotIndex : snapshot.indices()) {
            if (slotIndex == null) {
                continue;
            }
            SlotAccess access = snapshot.getAccess(slotIndex);
            if (access == null || !access.isValid()) {
                continue;
            }
            // Both sides are copied so later container changes cannot alter the stacks compared
            // here or the original kept in the restore record.
            ItemStack before = safeStackCopy(snapshot.getStack(slotIndex));
            ItemStack after = safeStackCopy(access.get());
            if (areStacksExactlyEqual(before, after)) {
                continue;
            }

            // Each list checks its own cap, so a full restore list can still accept deposits.
            // recorded counts every changed slot, including ones not stored.
            if (containerSlotRestoreRecords.size() < CONTAINER_SLOT_DELTA_HARD_LIMIT) {
                containerSlotRestoreRecords.add(new ContainerSlotRestoreRecord(access, before, gameTime));
            }
            // Example: before 10 and after 16 of stacks that pass ItemStack.m_150942_ gives a
            // deposit of 6 and no withdrawal. If that check fails, the whole after stack is a
            // deposit and the whole before stack a withdrawal.
            ItemStack deposited = getDepositedStackDelta(before, after);
            if (!deposited.m_41619_() && containerDepositRecords.size() < CONTAINER_SLOT_DELTA_HARD_LIMIT) {
                containerDepositRecords.add(new ContainerDepositRecord(access, deposited, gameTime));
            }
            ItemStack withdrawn = getWithdrawnStackDelta(before, after);
            if (!withdrawn.m_41619_() && containerWithdrawalRecords.size() < CONTAINER_SLOT_DELTA_HARD_LIMIT) {
                containerWithdrawalRecords.add(new ContainerWithdrawalRecord(access, withdrawn, gameTime));
            }
            recorded++;
        }

        // Set even when some slots were skipped as invalid, so those slots are not diffed on a
        // later pass.
        snapshot.markSlotDeltasRecorded();
        if (recorded > 0 && ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info("[Re:Loop] Recorded external container slot deltas. player={}, changedSlots={}, restoreRecords={}",
                    snapshot.playerId, recorded, containerSlotRestoreRecords.size());
        }
    }

    /**
     * Returns true only when every stored block-entity key is marked recorded. Any position that
     * was skipped keeps the result false.
     */
    private boolean recordBlockEntityDeltasFromContainerSnapshot(net.minecraft.server.MinecraftServer server,
                                                                 OpenContainerSnapshot snapshot,
                                                                 long gameTime,
                                                                 int blockEntityNbtBudget) {
        if (server == null || snapshot == null || !snapshot.hasBlockEntitySnapshots()) {
            return true;
        }
        // A zero or negative budget still allows one capture, so every pass makes progress on a
        // loaded position.
        int budget = Math.max(1, blockEntityNbtBudget);
        int processed = 0;
        for (BlockEntityContainerSnapshot blockSnapshot : snapshot.blockEntitySnapshots()) {
            if (blockSnapshot == null) {
                continue;
            }
            BlockEntitySnapshotKey key = blockSnapshot.key();
            if (snapshot.isBlockEntityDeltaRecorded(key)) {
                continue;
            }
            // The budget check follows the recorded check, so already-diffed positions cost
            // nothing; the first unrecorded position past the budget ends the pass as incomplete.
            if (processed >= budget) {
                return false;
            }
            ServerLevel level = server.m_129880_(blockSnapshot.dimension);
            if (level == null || !level.m_46805_(blockSnapshot.pos)) {
                continue;
            }
            BlockState currentState = level.m_8055_(blockSnapshot.pos);
            // When currentState.m_155947_() is false, the position is marked done without a
            // capture and no impact is recorded.
            if (!currentState.m_155947_()) {
                snapshot.markBlockEntityDeltaRecorded(key);
                processed++;
                continue;
            }
            // A null capture is still marked recorded, so a failed capture is not retried and
            // records no impact.
            CompoundTag currentTag = captureBlockEntityTag(level, blockSnapshot.pos);
            processed++;
            if (currentTag != null && !areBlockEntityTagsEqual(blockSnapshot.tag, currentTag)) {
                // The impact recorder receives the state and tag from open time together with the
                // current state and tag.
                recordWorldBlockImpact(level, blockSnapshot.pos, blockSnapshot.state, currentState, blockSnapshot.tag, currentTag);
            }
            snapshot.markBlockEntityDeltaRecorded(key);
        }
        return snapshot.areBlockEntityDeltasRecorded();
    }

    private boolean restoreContainerSlotSnapshotsForReturn(int maxRecords, ReturnCleanupCoordinator cleanupCoordinator) {
        if (containerSlotRestoreRecords.isEmpty()) {
            containerDepositRecords.clear();
            containerWithdrawalRecords.clear();
            return true;
        }
        int budget = Math.max(1, maxRecords);
        int processed = 0;

        // Newest records are applied first so the oldest original stack is written to a slot last.
        ListIterator<ContainerSlotRestoreRecord> iterator = containerSlotRestoreRecords.listIterator(containerSlotRestoreRecords.size());
        while (iterator.hasPrevious() && processed < budget) {
            ContainerSlotRestoreRecord record = iterator.previous();
            // Records whose slot access has become invalid are dropped and still count against the
            // budget.
            if (record == null || record.access == null || !record.access.isValid()) {
                iterator.remove();
                processed++;
                continue;
            }

            // Records that cannot be cleaned up yet stay queued in list order but still use up
            // budget. With a budget of 256 and 300 such records at the back, the records before
            // them are not reached in that call.
            if (cleanupCoordinator == null || !cleanupCoordinator.canCleanupRecord(record.gameTime)) {
                processed++;
                continue;
            }

            ItemStack current = safeStackCopy(record.access.get());
            // Writes only when the slot differs from the original; set stores a copy, so the
            // record's stack is never placed in the container.
            if (!areStacksExactlyEqual(current, record.originalStack)) {
                record.access.set(record.originalStack);
            }
            // The record is removed whether or not a write was needed.
            iterator.remove();
            processed++;
        }

        // Returns true and clears the deposit and withdrawal lists only once the whole restore
        // queue is empty.
        if (containerSlotRestoreRecords.isEmpty()) {
            containerDepositRecords.clear();
            containerWithdrawalRecords.clear();
            return true;
        }
        return false;
    }

    private boolean shouldTrackContainerDeposits(ServerPlayer player, ReLoopWorldData worldData) {
        // All three config switches must be on before any other check.
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableDeathPressure() || !ReLoopConfig.enableLoopImpactTracking()) {
            return false;
        }
        if (!shouldTrackLoopImpact(player)) {
            return false;
        }
        // Nothing is tracked without an active checkpoint, or while world data reports a restore
        // in progress.
        if (worldData == null || !worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return false;
        }
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        return playerData.hasLastKnownSnapshot();
    }

    private boolean shouldTrackLoopImpact(ServerPlayer player) {
        // Rejects a null player and any player for whom m_213877_, m_5833_ or m_7500_ is true, or
        // m_21224_ is true, or m_21223_ is not above zero.
        if (player == null || player.m_213877_()) {
            return false;
        }
        if (player.m_5833_() || player.m_7500_()) {
            return false;
        }
        return !player.m_21224_() && player.m_21223_() > 0.0F;
    }

    private boolean isExternalContainerSlot(ServerPlayer player, Slot slot) {
        if (slot == null) {
            return false;
        }
        // Slots backed by the player's m_150109_ container are never tracked as external.
        if (slot.f_40218_ == player.m_150109_()) {
            return false;
        }
        if (slot.f_40218_ instanceof BlockEntity) {
            // Block-entity containers use their own NBT snapshot/restore path.
            return false;
        }
        // Class-name check: a slot class whose lower-cased name contains both "player" and "slot",
        // such as a class named PlayerInventorySlot, is treated as the player's own slot.
        String className = slot.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        if (className.contains("player") && className.contains("slot")) {
            return false;
        }
        return true;
    }

    /**
     * The result is passed to ContainerReturnAdapterRegistry.resolveMenu and comes only from
     * substring checks on lower-cased class names.
     */
    private boolean isProcessingContainerMenu(AbstractContainerMenu menu) {
        if (menu == null) {
            return false;
        }
        String menuName = menu.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        // Plain substring matching: a menu class named CompressorMenu contains "press" and counts
        // as processing.
        if (menuName.contains("furnace")
                || menuName.contains("smoker")
                || menuName.contains("blast")
                || menuName.contains("cooking")
                || menuName.contains("crusher")
                || menuName.contains("mixer")
                || menuName.contains("press")
                || menuName.contains("millstone")
                || menuName.contains("basin")
                || menuName.contains("generator")
                || menuName.contains("machine")
                || menuName.contains("processor")
                || menuName.contains("smelter")
                || menuName.contains("assembler")) {
            return true;
        }
        // Otherwise any slot whose class name has "result", "fuel" or "furnace", or whose
        // container class matches the cooking words, marks the menu as processing.
        for (Slot slot : menu.f_38839_) {
            if (slot == null) {
                continue;
            }
            String slotName = slot.getClass().getName().toLowerCase(java.util.Locale.ROOT);
            String containerName = slot.f_40218_ == null ? "" : slot.f_40218_.getClass().getName().toLowerCase(java.util.Locale.ROOT);
            if (slotName.contains("result") || slotName.contains("fuel") || slotName.contains("furnace")
                    || containerName.contains("furnace") || containerName.contains("smoker")
                    || containerName.contains("blast") || containerName.contains("cooking")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when a new tag was stored. onPlayerContainerOpen ignores the result and
     * checks hasBlockEntitySnapshots instead.
     */
    private boolean captureBlockEntityContainerSnapshot(OpenContainerSnapshot snapshot, ServerPlayer player, AbstractContainerMenu menu, Slot slot) {
        if (snapshot == null || player == null || slot == null || !(slot.f_40218_ instanceof BlockEntity blockEntity)) {
            return false;
        }
        net.minecraft.world.level.Level level = blockEntity.m_58904_();
        // A missing level, or one where m_5776_() is true, is skipped.
        if (level == null || level.m_5776_()) {
            return false;
        }
        BlockPos pos = blockEntity.m_58899_();
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension = level.m_46472_();
        // One snapshot per dimension and position, so the slots of one block entity trigger a
        // single capture; unloaded positions are skipped.
        if (snapshot.hasBlockEntitySnapshot(dimension, pos) || !level.m_46805_(pos)) {
            return false;
        }
        BlockState state = level.m_8055_(pos);

        ContainerAdapterDecision decision = ContainerReturnAdapterRegistry.resolveBlockEntity(menu, blockEntity, state);
        // A debt decision is keyed at the block position and turns off slot tracking for the whole
        // snapshot.
        if (decision.createsAdapterDebt()) {
            snapshot.markUnresolvedAdapterDebt(decision.reason());
            recordContainerAdapterDebt(player, dimension, pos, decision);
            return false;
        }
        if (!decision.allowsBlockEntitySnapshot()) {
            return false;
        }
        if (!decision.source().isBlockEntitySnapshotSource()) {
            return false;
        }

        // A SLOT_DELTA claim from the menu is dropped and the source reset to NONE, so the
        // block-entity source can claim it next.
        if (snapshot.rollbackSource == ContainerRollbackSource.SLOT_DELTA) {
            snapshot.clearSlotDeltaTracking();
        }
        // The claim fails when another non-NONE source is already held, for example a second block
        // entity that resolves to a different source; both source names go into the debt reason.
        if (!snapshot.claimRollbackSource(decision.source(), decision.reason())) {
            ContainerAdapterDecision conflict = ContainerAdapterDecision.adapterDebt(
                    "container_source_conflict_" + snapshot.rollbackSource + "_vs_" + decision.source());
            snapshot.markUnresolvedAdapterDebt(conflict.reason());
            recordContainerAdapterDebt(player, dimension, pos, conflict);
            return false;
        }

        // A failed capture becomes debt instead of an empty snapshot, so no rollback is attempted
        // from missing data.
        CompoundTag tag = captureBlockEntityTag(level, pos);
        if (tag == null) {
            ContainerAdapterDecision debt = ContainerAdapterDecision.adapterDebt("block_entity_container_tag_capture_failed");
            snapshot.markUnresolvedAdapterDebt(debt.reason());
            recordContainerAdapterDebt(player, dimension, pos, debt);
            return false;
        }
        // putBlockEntity stores the tag only because the claim above has just set a block-entity
        // source.
        snapshot.putBlockEntity(dimension, pos, state, tag);
        snapshot.disableSlotDeltaTracking();
        if (level instanceof ServerLevel serverLevel && blockEntityContainerReturnRestorer != null) {
            // The restorer gets its own copy of the open-time tag, recorded at the game time read
            // from m_129783_().m_46467_().
            blockEntityContainerReturnRestorer.recordSnapshot(serverLevel, pos, state, tag, serverLevel.m_7654_().m_129783_().m_46467_(), returnCleanupCoordinator);
        }
        return true;
    }

    /**
     * A SlotItemHandler backed by an IItemHandlerModifiable is accessed through the handler's own
     * slot index. Any other slot with a non-null f_40218_ uses that container with m_150661_ as
     * the index, and a slot with neither gets null.
     */
    private SlotAccess createSlotAccess(Slot slot) {
        if (slot == null) {
            return null;
        }
        if (slot instanceof SlotItemHandler itemHandlerSlot) {
            IItemHandler handler = itemHandlerSlot.getItemHandler();
            int slotIndex = itemHandlerSlot.getSlotIndex();
            if (handler instanceof IItemHandlerModifiable) {
                return new ItemHandlerSlotAccess(handler, slotIndex);
            }
        }
        if (slot.f_40218_ != null) {
            return new ContainerSlotAccess(slot.f_40218_, slot.m_150661_());
        }
        return null;
    }


    private CompoundTag captureBlockEntityTag(Level level, BlockPos pos) {
        // Without a capturer every capture yields null: open-time captures turn into debt, and
        // close-time captures are marked done without an impact.
        if (blockEntityTagCapturer == null) {
            return null;
        }
        return blockEntityTagCapturer.capture(level, pos);
    }

    private boolean areBlockEntityTagsEqual(CompoundTag first, CompoundTag second) {
        if (blockEntityTagComparator == null) {
            // Without a comparator, tags compare by reference, so two separately captured tags are
            // always unequal and produce an impact.
            return first == second;
        }
        return blockEntityTagComparator.areEqual(first, second);
    }

    private void recordWorldBlockImpact(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState, CompoundTag beforeTag, CompoundTag afterTag) {
        if (worldBlockImpactRecorder == null) {
            return;
        }
        worldBlockImpactRecorder.record(level, pos, beforeState, afterState, beforeTag, afterTag);
    }


    /**
     * Requires non-null arguments and a debt decision. Reasons are kept as given, so the same
     * position can hold several entries with different reasons.
     */
    private void recordContainerAdapterDebt(ServerPlayer player, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos pos, ContainerAdapterDecision decision) {
        if (player == null || dimension == null || pos == null || decision == null || !decision.createsAdapterDebt()) {
            return;
        }
        ContainerAdapterDebtKey key = new ContainerAdapterDebtKey(
                player.m_20148_(),
                dimension,
                pos,
                decision.source(),
                decision.reason()
        );
        // Past the cap, new keys are not stored but still raise instability on every call; keys
        // already stored go through to putIfAbsent.
        if (containerAdapterDebtRecords.size() >= CONTAINER_ADAPTER_DEBT_HARD_LIMIT
                && !containerAdapterDebtRecords.containsKey(key)) {
            markContainerAdapterTechnicalDebt(player, pos, decision.reason());
            return;
        }
        // The game time stays 0 when the server is absent or reading it throws.
        long gameTime = 0L;
        try {
            if (player.m_20194_() != null) {
                gameTime = player.m_20194_().m_129783_().m_46467_();
            }
        } catch (Throwable ignored) {
        }
        // Only the first record for a key raises instability, so reopening the same container with
        // the same debt does not mark it again.
        ContainerAdapterDebtRecord previous = containerAdapterDebtRecords.putIfAbsent(key, new ContainerAdapterDebtRecord(
                player.m_20148_(),
                dimension,
                pos,
                decision.source(),
                decision.reason(),
                gameTime
        ));
        if (previous == null) {
            markContainerAdapterTechnicalDebt(player, pos, decision.reason());
        }
    }

    private void markContainerAdapterTechnicalDebt(ServerPlayer player, BlockPos pos, String reason) {
        if (player == null || checkpointDirector == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // A null position falls back to the player's position, and a null or blank reason falls
        // back to "container_adapter_debt".
        BlockPos safePos = pos == null ? player.m_20183_() : pos;
        checkpointDirector.markRollbackTechnicalInstability(level, safePos, 12, 45, shortTechnicalInstabilityTicks,
                reason == null || reason.isBlank() ? "container_adapter_debt" : reason);
    }

    private ItemStack safeStackCopy(ItemStack stack) {
        // Every empty or null stack is mapped to the shared ItemStack.f_41583_ instance; non-empty
        // stacks are copied.
        return stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
    }

    private boolean areStacksExactlyEqual(ItemStack first, ItemStack second) {
        // Two empty stacks are equal; otherwise both must be non-empty, have the same count and
        // pass ItemStack.m_150942_.
        if ((first == null || first.m_41619_()) && (second == null || second.m_41619_())) {
            return true;
        }
        if (first == null || second == null || first.m_41619_() || second.m_41619_()) {
            return false;
        }
        return first.m_41613_() == second.m_41613_() && ItemStack.m_150942_(first, second);
    }

    /**
     * Returns the amount that appeared in the slot: the whole after stack if the slot was empty or
     * held a stack failing m_150942_, otherwise only the positive count increase.
     */
    private ItemStack getDepositedStackDelta(ItemStack before, ItemStack after) {
        if (after == null || after.m_41619_()) {
            return ItemStack.f_41583_;
        }
        if (before == null || before.m_41619_()) {
            return after.m_41777_();
        }
        if (!ItemStack.m_150942_(before, after)) {
            return after.m_41777_();
        }
        int delta = after.m_41613_() - before.m_41613_();
        if (delta <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack result = after.m_41777_();
        result.m_41764_(delta);
        return result;
    }

    /**
     * Mirror of the deposit delta: returns the amount that left the slot, or ItemStack.f_41583_
     * when the count did not fall.
     */
    private ItemStack getWithdrawnStackDelta(ItemStack before, ItemStack after) {
        if (before == null || before.m_41619_()) {
            return ItemStack.f_41583_;
        }
        if (after == null || after.m_41619_()) {
            return before.m_41777_();
        }
        if (!ItemStack.m_150942_(before, after)) {
            return before.m_41777_();
        }
        int delta = before.m_41613_() - after.m_41613_();
        if (delta <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack result = before.m_41777_();
        result.m_41764_(delta);
        return result;
    }


    /**
     * Supplied by the caller to read a block entity's tag at a position; a null return is treated
     * as a capture failure.
     */
    @FunctionalInterface
    public interface BlockEntityTagCapturer {
        CompoundTag capture(Level level, BlockPos pos);
    }

    /**
     * Decides whether open-time and close-time tags match; any mismatch is passed to
     * WorldBlockImpactRecorder.
     */
    @FunctionalInterface
    public interface BlockEntityTagComparator {
        boolean areEqual(CompoundTag first, CompoundTag second);
    }

    /**
     * Receives block-entity positions whose tag changed between open and close scan.
     */
    @FunctionalInterface
    public interface WorldBlockImpactRecorder {
        void record(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState, CompoundTag beforeTag, CompoundTag afterTag);
    }

    /**
     * Common read and write access to one slot, whether the slot is backed by a Container or an
     * item handler.
     */
    private interface SlotAccess {
        ItemStack get();
        void set(ItemStack stack);
        boolean isValid();
    }

    /**
     * Reads and writes a Container slot by index; validity is rechecked against m_6643_ on every
     * call, because the container can shrink.
     */
    private static final class ContainerSlotAccess implements SlotAccess {
        private final Container container;
        private final int slot;

        private ContainerSlotAccess(Container container, int slot) {
            this.container = container;
            this.slot = slot;
        }

        @Override
        public ItemStack get() {
            if (!isValid()) {
                return ItemStack.f_41583_;
            }
            // The stack is returned as stored, without a copy; callers in this class copy it
            // before comparing or keeping it.
            return container.m_8020_(slot);
        }

        @Override
        public void set(ItemStack stack) {
            if (!isValid()) {
                return;
            }
            // Stores a copy of the given stack and then calls m_6596_ on the container.
            container.m_6836_(slot, stack.m_41777_());
            container.m_6596_();
        }

        @Override
        public boolean isValid() {
            return container != null && slot >= 0 && slot < container.m_6643_();
        }
    }

    /**
     * Reads and writes an item-handler slot; writes happen only when the handler is an
     * IItemHandlerModifiable.
     */
    private static final class ItemHandlerSlotAccess implements SlotAccess {
        private final IItemHandler handler;
        private final int slot;

        private ItemHandlerSlotAccess(IItemHandler handler, int slot) {
            this.handler = handler;
            this.slot = slot;
        }

        @Override
        public ItemStack get() {
            if (!isValid()) {
                return ItemStack.f_41583_;
            }
            return handler.getStackInSlot(slot);
        }

        @Override
        public void set(ItemStack stack) {
            if (!(handler instanceof IItemHandlerModifiable modifiable) || !isValid()) {
                return;
            }
            modifiable.setStackInSlot(slot, stack.m_41777_());
        }

        @Override
        public boolean isValid() {
            return handler != null && slot >= 0 && slot < handler.getSlots();
        }
    }

    /**
     * Per-player state from one menu open. Rollback uses either slot copies or block-entity tags,
     * never both, and an adapter-debt mark turns off slot diffing for the snapshot.
     */
    private static final class OpenContainerSnapshot {
        private UUID playerId;
        private boolean portablePlayerOwnedContainer;
        private boolean slotDeltaTrackingAllowed = true;
        private ContainerRollbackSource rollbackSource = ContainerRollbackSource.NONE;
        private String rollbackSourceReason = "none";
        private boolean unresolvedAdapterDebt;
        private String adapterDebtReason = "none";
        private final Map<Integer, ItemStack> slotStacks = new HashMap<>();
        private final Map<Integer, SlotAccess> slotAccesses = new HashMap<>();
        private final Map<BlockEntitySnapshotKey, BlockEntityContainerSnapshot> blockEntitySnapshots = new HashMap<>();
        private final Set<BlockEntitySnapshotKey> recordedBlockEntityDeltas = new HashSet<>();
        private boolean slotDeltasRecorded;

        /**
         * The first non-NONE source wins. Later claims succeed only for that same source, and NONE
         * always succeeds without changing anything.
         */
        private boolean claimRollbackSource(ContainerRollbackSource source, String reason) {
            if (source == null || source == ContainerRollbackSource.NONE) {
                return true;
            }
            if (rollbackSource == ContainerRollbackSource.NONE) {
                rollbackSource = source;
                rollbackSourceReason = reason == null || reason.isBlank() ? source.name() : reason;
                return true;
            }
            return rollbackSource == source;
        }

        /**
         * Slot copies already stored are kept, but the recorded flag makes
         * recordSlotDeltasFromContainerSnapshot skip them.
         */
        private void markUnresolvedAdapterDebt(String reason) {
            unresolvedAdapterDebt = true;
            adapterDebtReason = reason == null || reason.isBlank() ? "container_adapter_debt" : reason;
            slotDeltaTrackingAllowed = false;
            markSlotDeltasRecorded();
        }

        private boolean hasUnresolvedAdapterDebt() {
            return unresolvedAdapterDebt;
        }

        private String adapterDebtReason() {
            return adapterDebtReason;
        }

        private void disableSlotDeltaTracking() {
            slotDeltaTrackingAllowed = false;
            markSlotDeltasRecorded();
        }

        /**
         * Unlike disableSlotDeltaTracking, this also drops stored copies and resets a SLOT_DELTA
         * source to NONE, so a block-entity source can take over.
         */
        private void clearSlotDeltaTracking() {
            slotStacks.clear();
            slotAccesses.clear();
            slotDeltasRecorded = true;
            slotDeltaTrackingAllowed = false;
            if (rollbackSource == ContainerRollbackSource.SLOT_DELTA) {
                rollbackSource = ContainerRollbackSource.NONE;
                rollbackSourceReason = "slot_delta_replaced_by_block_entity_snapshot";
            }
        }

        private void put(int menuSlotIndex, SlotAccess access, ItemStack stack) {
            // Only stored while slot tracking is allowed and the claimed source is SLOT_DELTA.
            if (access == null || stack == null || !slotDeltaTrackingAllowed || rollbackSource != ContainerRollbackSource.SLOT_DELTA) {
                return;
            }
            slotStacks.put(menuSlotIndex, stack.m_41777_());
            slotAccesses.put(menuSlotIndex, access);
        }

        private void putBlockEntity(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos pos, BlockState state, CompoundTag tag) {
            if (dimension == null || pos == null || state == null || tag == null) {
                return;
            }
            if (!rollbackSource.isBlockEntitySnapshotSource()) {
                return;
            }
            BlockEntitySnapshotKey key = new BlockEntitySnapshotKey(dimension, pos);
            // putIfAbsent keeps the first capture for a position.
            blockEntitySnapshots.putIfAbsent(key, new BlockEntityContainerSnapshot(dimension, pos, state, tag));
        }

        private boolean hasBlockEntitySnapshot(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos pos) {
            if (dimension == null || pos == null) {
                return false;
            }
            return blockEntitySnapshots.containsKey(new BlockEntitySnapshotKey(dimension, pos));
        }

        private ItemStack getStack(int menuSlotIndex) {
            return slotStacks.get(menuSlotIndex);
        }

        private SlotAccess getAccess(int menuSlotIndex) {
            return slotAccesses.get(menuSlotIndex);
        }

        private Set<Integer> indices() {
            return slotStacks.keySet();
        }

        private boolean hasBlockEntitySnapshots() {
            return !blockEntitySnapshots.isEmpty();
        }

        private Iterable<BlockEntityContainerSnapshot> blockEntitySnapshots() {
            return blockEntitySnapshots.values();
        }

        private boolean isBlockEntityDeltaRecorded(BlockEntitySnapshotKey key) {
            return key != null && recordedBlockEntityDeltas.contains(key);
        }

        private void markBlockEntityDeltaRecorded(BlockEntitySnapshotKey key) {
            if (key != null) {
                recordedBlockEntityDeltas.add(key);
            }
        }

        /**
         * Compares counts only; every key in recordedBlockEntityDeltas comes from a stored
         * snapshot.
         */
        private boolean areBlockEntityDeltasRecorded() {
            return recordedBlockEntityDeltas.size() >= blockEntitySnapshots.size();
        }

        private boolean areSlotDeltasRecorded() {
            return slotDeltasRecorded;
        }

        private void markSlotDeltasRecorded() {
            slotDeltasRecorded = true;
        }

        /**
         * Adapter debt alone does not count as tracking, so such a snapshot is never stored.
         */
        private boolean hasAnyTracking() {
            return !slotStacks.isEmpty() || !blockEntitySnapshots.isEmpty();
        }
    }

    /**
     * delayTicks counts down before the first diff; ticksScanned counts diff passes and decides
     * when the forced budget applies.
     */
    private static final class PendingContainerCloseScan {
        private final OpenContainerSnapshot snapshot;
        private int delayTicks;
        private int ticksScanned;

        private PendingContainerCloseScan(OpenContainerSnapshot snapshot, int delayTicks) {
            this.snapshot = snapshot;
            this.delayTicks = Math.max(0, delayTicks);
        }
    }

    /**
     * One captured block entity, holding pos.m_7949_() and tag.m_6426_() rather than the caller's
     * objects; a null pos becomes BlockPos.f_121853_.
     */
    private static final class BlockEntityContainerSnapshot {
        private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
        private final BlockPos pos;
        private final BlockState state;
        private final CompoundTag tag;

        private BlockEntityContainerSnapshot(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos pos, BlockState state, CompoundTag tag) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.state = state;
            this.tag = tag == null ? null : tag.m_6426_();
        }

        private BlockEntitySnapshotKey key() {
            return new BlockEntitySnapshotKey(dimension, pos);
        }
    }

    /**
     * Map key for block-entity snapshots: equal when both dimension and position are equal.
     */
    private static final class BlockEntitySnapshotKey {
        private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
        private final BlockPos pos;

        private BlockEntitySnapshotKey(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof BlockEntitySnapshotKey other)) {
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
     * Debt dedupe key; null position, source and reason are normalized the same way as in
     * ContainerAdapterDebtRecord, so equal inputs give equal keys.
     */
    private static final class ContainerAdapterDebtKey {
        private final UUID playerId;
        private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
        private final BlockPos pos;
        private final ContainerRollbackSource source;
        private final String reason;

        private ContainerAdapterDebtKey(UUID playerId,
                                        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                                        BlockPos pos,
                                        ContainerRollbackSource source,
                                        String reason) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.source = source == null ? ContainerRollbackSource.ADAPTER_DEBT : source;
            this.reason = reason == null || reason.isBlank() ? "container_adapter_debt" : reason;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof ContainerAdapterDebtKey other)) {
                return false;
            }
            return playerId.equals(other.playerId)
                    && dimension.equals(other.dimension)
                    && pos.equals(other.pos)
                    && source == other.source
                    && reason.equals(other.reason);
        }

        @Override
        public int hashCode() {
            int result = playerId.hashCode();
            result = 31 * result + dimension.hashCode();
            result = 31 * result + pos.hashCode();
            result = 31 * result + source.hashCode();
            result = 31 * result + reason.hashCode();
            return result;
        }
    }

    /**
     * Stored value for an adapter-debt key, with the game time of the first report, clamped so it
     * is not negative.
     */
    private static final class ContainerAdapterDebtRecord {
        private final UUID playerId;
        private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
        private final BlockPos pos;
        private final ContainerRollbackSource source;
        private final String reason;
        private final long gameTime;

        private ContainerAdapterDebtRecord(UUID playerId,
                                           net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                                           BlockPos pos,
                                           ContainerRollbackSource source,
                                           String reason,
                                           long gameTime) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.source = source == null ? ContainerRollbackSource.ADAPTER_DEBT : source;
            this.reason = reason == null || reason.isBlank() ? "container_adapter_debt" : reason;
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    /**
     * One slot's stack as it was at open time, queued for write-back; gameTime is the diff time
     * passed to canCleanupRecord.
     */
    private static final class ContainerSlotRestoreRecord {
        private final SlotAccess access;
        private final ItemStack originalStack;
        private final long gameTime;

        private ContainerSlotRestoreRecord(SlotAccess access, ItemStack originalStack, long gameTime) {
            this.access = access;
            this.originalStack = originalStack == null ? ItemStack.f_41583_ : originalStack.m_41777_();
            this.gameTime = Math.max(0L, gameTime);
        }
    }


    /**
     * Amount added to a slot between open and close scan, as computed by getDepositedStackDelta.
     */
    private static final class ContainerDepositRecord {
        private final SlotAccess access;
        private final ItemStack depositedStack;
        private final long gameTime;

        private ContainerDepositRecord(SlotAccess access, ItemStack depositedStack, long gameTime) {
            this.access = access;
            this.depositedStack = depositedStack.m_41777_();
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    /**
     * Amount removed from a slot between open and close scan, as computed by
     * getWithdrawnStackDelta.
     */
    private static final class ContainerWithdrawalRecord {
        private final SlotAccess access;
        private final ItemStack withdrawnStack;
        private final long gameTime;

        private ContainerWithdrawalRecord(SlotAccess access, ItemStack withdrawnStack, long gameTime) {
            this.access = access;
            this.withdrawnStack = withdrawnStack.m_41777_();
            this.gameTime = Math.max(0L, gameTime);
        }
    }
}

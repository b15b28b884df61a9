/*
 * Immutable result from a container adapter. It holds a rollback source, flags for whether slot
 * deltas or a block-entity snapshot may be used, whether the player snapshot is the source of
 * truth, whether adapter debt results, and a reason string. Each factory fixes one combination,
 * and none() returns one shared instance.
 */
package com.ixlenor.reloop.timeline.restore;

public final class ContainerAdapterDecision {
    private static final ContainerAdapterDecision NONE =
            new ContainerAdapterDecision(ContainerRollbackSource.NONE, false, false, false, false, "none");

    private final ContainerRollbackSource source;
    private final boolean slotDeltasAllowed;
    private final boolean blockEntitySnapshotAllowed;
    private final boolean playerSnapshotSourceOfTruth;
    private final boolean adapterDebt;
    private final String reason;

    private ContainerAdapterDecision(ContainerRollbackSource source,
                                     boolean slotDeltasAllowed,
                                     boolean blockEntitySnapshotAllowed,
                                     boolean playerSnapshotSourceOfTruth,
                                     boolean adapterDebt,
                                     String reason) {
        // A null source becomes NONE and a null or blank reason becomes unknown, so the accessors
        // never return null.
        this.source = source == null ? ContainerRollbackSource.NONE : source;
        this.slotDeltasAllowed = slotDeltasAllowed;
        this.blockEntitySnapshotAllowed = blockEntitySnapshotAllowed;
        this.playerSnapshotSourceOfTruth = playerSnapshotSourceOfTruth;
        this.adapterDebt = adapterDebt;
        this.reason = reason == null || reason.isBlank() ? "unknown" : reason;
    }

    public static ContainerAdapterDecision none() {
        return NONE;
    }

    public static ContainerAdapterDecision playerSnapshot(String reason) {
        return new ContainerAdapterDecision(ContainerRollbackSource.PLAYER_SNAPSHOT, false, false, true, false, reason);
    }

    public static ContainerAdapterDecision slotDelta(String reason) {
        return new ContainerAdapterDecision(ContainerRollbackSource.SLOT_DELTA, true, false, false, false, reason);
    }

    /**
     * Differs from blockEntitySnapshot only in the source it reports; both permit block-entity
     * snapshots.
     */
    public static ContainerAdapterDecision normalBlockEntitySnapshot(String reason) {
        return new ContainerAdapterDecision(
                ContainerRollbackSource.NORMAL_BLOCK_ENTITY_SNAPSHOT,
                false,
                true,
                false,
                false,
                reason
        );
    }

    public static ContainerAdapterDecision blockEntitySnapshot(String reason) {
        return new ContainerAdapterDecision(
                ContainerRollbackSource.BLOCK_ENTITY_SNAPSHOT,
                false,
                true,
                false,
                false,
                reason
        );
    }

    /**
     * Both debt factories set the debt flag directly. Other decisions may still report debt
     * through their source.
     */
    public static ContainerAdapterDecision lootrDebt(String reason) {
        return new ContainerAdapterDecision(ContainerRollbackSource.LOOTR_ADAPTER_DEBT, false, false, false, true, reason);
    }

    public static ContainerAdapterDecision adapterDebt(String reason) {
        return new ContainerAdapterDecision(ContainerRollbackSource.ADAPTER_DEBT, false, false, false, true, reason);
    }

    public ContainerRollbackSource source() {
        return source;
    }

    public boolean allowsSlotDeltas() {
        return slotDeltasAllowed;
    }

    public boolean allowsBlockEntitySnapshot() {
        return blockEntitySnapshotAllowed;
    }

    public boolean usesPlayerSnapshotAsSourceOfTruth() {
        return playerSnapshotSourceOfTruth;
    }

    public boolean createsAdapterDebt() {
        // True when the flag is set or the source counts as a debt source. Callers should use this
        // method rather than the flag alone.
        return adapterDebt || source.isDebtSource();
    }

    public String reason() {
        return reason;
    }
}

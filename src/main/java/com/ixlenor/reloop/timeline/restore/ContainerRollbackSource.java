/*
 * Names where a container rollback gets its data and groups the values into the two block entity
 * snapshot kinds, the four resolved sources and the two debt kinds. NONE belongs to no group and
 * means no adapter decided.
 */
package com.ixlenor.reloop.timeline.restore;

public enum ContainerRollbackSource {
    NONE,
    PLAYER_SNAPSHOT,
    SLOT_DELTA,
    NORMAL_BLOCK_ENTITY_SNAPSHOT,
    BLOCK_ENTITY_SNAPSHOT,
    LOOTR_ADAPTER_DEBT,
    ADAPTER_DEBT;

    public boolean isBlockEntitySnapshotSource() {
        return this == NORMAL_BLOCK_ENTITY_SNAPSHOT || this == BLOCK_ENTITY_SNAPSHOT;
    }

    public boolean isResolvedSource() {
        return this == PLAYER_SNAPSHOT
            || this == SLOT_DELTA
            || this == NORMAL_BLOCK_ENTITY_SNAPSHOT
            || this == BLOCK_ENTITY_SNAPSHOT;
    }

    public boolean isDebtSource() {
        return this == LOOTR_ADAPTER_DEBT || this == ADAPTER_DEBT;
    }
}

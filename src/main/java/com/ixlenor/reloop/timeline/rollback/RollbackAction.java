package com.ixlenor.reloop.timeline.rollback;

/**
 * Final intended action for one block impact.
 */
public enum RollbackAction {
    /**
     * Restore the checkpoint state.
     */
    RESTORE,

    /**
     * Remove a block that was created after the checkpoint.
     */
    DELETE,

    /**
     * The block already matches the checkpoint and should not be touched.
     */
    KEEP,

    /**
     * Do not modify the block. Used for unknown/dangerous modded states.
     */
    PROTECT,

    /**
     * Restore later in a delayed pass.
     */
    DELAY,

    /**
     * Do not restore directly; verify or resolve the block as a post-process.
     */
    VERIFY
}

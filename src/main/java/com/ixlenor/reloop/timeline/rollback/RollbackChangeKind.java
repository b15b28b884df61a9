package com.ixlenor.reloop.timeline.rollback;

/**
 * High-level change classification between the checkpoint state and the state
 * currently present in the world.
 */
public enum RollbackChangeKind {
    /**
     * The current state and NBT are both equal to the checkpoint.
     */
    UNCHANGED,

    /**
     * The record captured an air-to-block transition after the checkpoint. The
     * checkpoint should restore air.
     */
    PLACED_AFTER_CHECKPOINT,

    /**
     * The record captured a block-to-air transition after the checkpoint. The
     * checkpoint should restore the captured block.
     */
    REMOVED_AFTER_CHECKPOINT,

    /**
     * The record captured a block-to-block transition after the checkpoint.
     */
    REPLACED_AFTER_CHECKPOINT,

    /**
     * The block type stayed the same, but its blockstate changed.
     */
    STATE_CHANGED_AFTER_CHECKPOINT,

    /**
     * The blockstate stayed the same, but block-entity NBT changed.
     */
    NBT_ONLY_CHANGED,

    /**
     * Fluid state was the main changed fact.
     */
    FLUID_CHANGED,

    /**
     * The record was missing or contained incomplete information.
     */
    UNKNOWN
}

package com.ixlenor.reloop.timeline.rollback;

/**
 * Flags attached to one rollback plan.
 *
 * <p>Flags explain which verification, dependency or risk handling is required.</p>
 */
public enum RollbackFlag {
    /**
     * HAS_ flags record facts of either state or tag.
     */
    HAS_NBT,
    HAS_BLOCK_ENTITY,
    HAS_INVENTORY_LIKE_NBT,

    HAS_FLUID,
    HAS_WATERLOGGED_STATE,
    HAS_SUPPORT_RULE,
    HAS_CONNECTIVITY,
    HAS_MULTIPART,
    HAS_COMPLEX_BLOCKSTATE,
    HAS_REDSTONE_STATE,
    HAS_GRAVITY_CONVERSION_RISK,
    HAS_EXPLOSION_RISK,
    HAS_FIRE_RISK,
    HAS_DROP_RISK,
    HAS_ENTITY_LINK_RISK,

    /**
     * NEEDS_ flags request later handling.
     */
    NEEDS_SUPPORT_FIRST,
    NEEDS_TWO_PHASE_RESTORE,
    NEEDS_CONNECTIVITY_REBUILD,
    NEEDS_BLOCK_ENTITY_RESTORE,
    NEEDS_POST_VERIFY,
    NEEDS_DELAYED_VERIFY,

    VANILLA_SAFE,
    MODDED_UNKNOWN,
    /**
     * MODDED_UNSAFE forces PROTECT in the classifier.
     */
    MODDED_UNSAFE
}

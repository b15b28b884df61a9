package com.ixlenor.reloop.timeline.rollback;

/**
 * Phase order used by later verification/restore planning. A smaller value must
 * be considered before a larger value.
 */
public enum RollbackPhase {
    /**
     * Sorting uses order(), not ordinal. Gaps of ten leave room, as FIRE_AND_COMBUSTION at 105
     * shows.
     */
    PRE_CLEANUP(0),
    DELETE_CREATED_AFTER_CHECKPOINT(10),
    BASE_BLOCKS(20),
    SUPPORT_BLOCKS(30),
    SIMPLE_BLOCKS(40),
    MULTIPART_BLOCKS(50),
    SUPPORT_DEPENDENT_BLOCKS(60),
    CONNECTIVITY_BLOCKS(70),
    COMPLEX_BLOCKSTATE_BLOCKS(80),
    BLOCK_ENTITY_STATE(90),
    FLUID_STATE(100),
    FIRE_AND_COMBUSTION(105),
    REDSTONE_AND_SCHEDULED(110),
    ENTITY_DEPENDENT(120),
    POST_VERIFY(900),
    /**
     * PROTECTED sorts last, after POST_VERIFY.
     */
    PROTECTED(1000);

    private final int order;

    RollbackPhase(int order) {
        this.order = order;
    }

    public int order() {
        return order;
    }
}

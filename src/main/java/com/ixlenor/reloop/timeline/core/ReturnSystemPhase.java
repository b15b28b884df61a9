/*
 * Lists the steps of a return in order, from entering restore mode through cleaning, restoring and
 * verifying to releasing it. Each step has a numeric order spaced by ten.
 */
package com.ixlenor.reloop.timeline.core;

public enum ReturnSystemPhase {
    ENTER_RESTORE_MODE(0),
    FREEZE_RUNTIME_NOISE(10),
    CLEAN_POST_CHECKPOINT_TRANSIENTS(20),
    CLEAN_POST_CHECKPOINT_ITEMS(30),
    CLEAN_POST_CHECKPOINT_GENERATED_WORLD(40),
    RESTORE_BLOCKS(50),
    RESTORE_BLOCK_ENTITIES(60),
    RESTORE_ENTITIES(70),
    RESTORE_PLAYER(80),
    VERIFY_PLAYER(90),
    VERIFY_WORLD(100),
    RELEASE_RESTORE_MODE(110);

    private final int order;

    ReturnSystemPhase(int order) {
        this.order = order;
    }

    public int order() {
        return order;
    }
}

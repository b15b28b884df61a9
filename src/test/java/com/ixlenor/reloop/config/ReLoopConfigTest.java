/*
 * Checks that ReLoopConfig.enforceRequiredConfig raises required numbers to their floors and turns
 * required switches back on, working on the static config values directly with no server started.
 */
package com.ixlenor.reloop.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReLoopConfigTest {
    @Test
    void enforceRequiredConfigRaisesFloorsAndForcesSwitchesBackOn() {
        // Both numbers are set below their floors of 12000 and 200000, and both switches are off.
        ReLoopConfig.CHECKPOINT_SAFE_DELAY_TICKS.set(6000);
        ReLoopConfig.MAX_BLOCK_IMPACT_LEDGER_ENTRIES.set(128);
        ReLoopConfig.ENABLE_RETURN_SYSTEM.set(false);
        ReLoopConfig.ENABLE_BLOCK_IMPACT_LEDGER.set(false);

        ReLoopConfig.enforceRequiredConfig();

        assertEquals(12000, ReLoopConfig.checkpointSafeDelayTicks());
        assertEquals(200000, ReLoopConfig.maxBlockImpactLedgerEntries());
        assertTrue(ReLoopConfig.enableReturnSystem());
        assertTrue(ReLoopConfig.ENABLE_BLOCK_IMPACT_LEDGER.get());

        // A value above the floor is kept, never lowered.
        ReLoopConfig.CHECKPOINT_SAFE_DELAY_TICKS.set(20000);
        ReLoopConfig.enforceRequiredConfig();
        assertEquals(20000, ReLoopConfig.checkpointSafeDelayTicks());
    }
}

/*
 * Holds the result of classifying one block impact: change kind, action, phase, a flag set and a
 * reason string, all fixed at construction. Nulls are replaced with the most cautious values
 * (UNKNOWN, PROTECT, PROTECTED, no flags, empty reason). The flag set is copied, so later edits to
 * the caller's set do not reach the plan.
 */
package com.ixlenor.reloop.timeline.rollback;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Immutable rollback plan assigned to one block impact.
 */
public final class BlockRollbackPlan {
    private final RollbackChangeKind changeKind;
    private final RollbackAction action;
    private final RollbackPhase phase;
    private final EnumSet<RollbackFlag> flags;
    private final String reason;

    public BlockRollbackPlan(
            RollbackChangeKind changeKind,
            RollbackAction action,
            RollbackPhase phase,
            EnumSet<RollbackFlag> flags,
            String reason
    ) {
        this.changeKind = changeKind == null ? RollbackChangeKind.UNKNOWN : changeKind;
        this.action = action == null ? RollbackAction.PROTECT : action;
        this.phase = phase == null ? RollbackPhase.PROTECTED : phase;
        this.flags = flags == null || flags.isEmpty()
                ? EnumSet.noneOf(RollbackFlag.class)
                : EnumSet.copyOf(flags);
        this.reason = reason == null ? "" : reason;
    }

    public RollbackChangeKind changeKind() {
        return changeKind;
    }

    public RollbackAction action() {
        return action;
    }

    public RollbackPhase phase() {
        return phase;
    }

    /**
     * Exposes the phase's numeric order for sorting; smaller values come first.
     */
    public int phaseOrder() {
        return phase.order();
    }

    public Set<RollbackFlag> flags() {
        // Callers get a read-only view, so the internal copy cannot be changed through it.
        return Collections.unmodifiableSet(flags);
    }

    public boolean hasFlag(RollbackFlag flag) {
        return flag != null && flags.contains(flag);
    }

    /**
     * True when any of four verification-related flags is set. For example, a plan with only
     * NEEDS_SUPPORT_FIRST and HAS_SUPPORT_RULE returns false.
     */
    public boolean needsPostVerify() {
        return flags.contains(RollbackFlag.NEEDS_POST_VERIFY)
                || flags.contains(RollbackFlag.NEEDS_DELAYED_VERIFY)
                || flags.contains(RollbackFlag.NEEDS_CONNECTIVITY_REBUILD)
                || flags.contains(RollbackFlag.NEEDS_BLOCK_ENTITY_RESTORE);
    }

    public String reason() {
        return reason;
    }

    public String flagsText() {
        return flags.toString();
    }
}

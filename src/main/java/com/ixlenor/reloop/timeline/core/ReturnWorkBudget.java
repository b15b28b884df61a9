/*
 * Counts units of work against a fixed cap of at least 1. tryUse consumes units only when the
 * whole request fits; otherwise it returns false and consumes nothing.
 */
package com.ixlenor.reloop.timeline.core;

public final class ReturnWorkBudget {
    private final int maxWork;
    private int usedWork;

    private ReturnWorkBudget(int maxWork) {
        this.maxWork = Math.max(1, maxWork);
    }

    public static ReturnWorkBudget of(int maxWork) {
        return new ReturnWorkBudget(maxWork);
    }

    public boolean tryUse() {
        if (usedWork >= maxWork) {
            return false;
        }
        usedWork++;
        return true;
    }

    public boolean tryUse(int amount) {
        // Zero or negative amounts are charged as 1. With cap 5 and 4 used, tryUse(0) succeeds and
        // tryUse(2) fails.
        int safeAmount = Math.max(1, amount);
        if (usedWork + safeAmount > maxWork) {
            return false;
        }
        usedWork += safeAmount;
        return true;
    }

    public int remaining() {
        return Math.max(0, maxWork - usedWork);
    }

    public int used() {
        return usedWork;
    }

    public int max() {
        return maxWork;
    }
}

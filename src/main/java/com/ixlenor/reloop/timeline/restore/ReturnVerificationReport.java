/*
 * Collects named debt counts in three tiers (critical, soft and advisory) and turns them into
 * checks, totals, summary strings and a throttled debug log. Only positive counts are stored, so
 * each map holds exactly the outstanding entries, and the latest set call for a key wins. Critical
 * debt alone produces a checkpoint block reason, while hasAnyDebt counts critical and soft debt
 * but not advisory. The maps keep insertion order, so summaries list keys in the order they were
 * added.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.server.MinecraftServer;

public final class ReturnVerificationReport {
    private final Map<String, Integer> criticalDebtCounts = new LinkedHashMap<>();
    private final Map<String, Integer> softDebtCounts = new LinkedHashMap<>();
    private final Map<String, Integer> advisoryDebtCounts = new LinkedHashMap<>();
    /**
     * -1 means nothing has been logged yet, so the first maybeLog call passes the 100-tick check.
     */
    private long lastLoggedGameTime = -1L;
    private String lastSummary = "";

    public void setCriticalDebt(String key, int count) {
        putDebt(criticalDebtCounts, key, count);
    }

    public void setSoftDebt(String key, int count) {
        putDebt(softDebtCounts, key, count);
    }

    public void setAdvisoryDebt(String key, int count) {
        putDebt(advisoryDebtCounts, key, count);
    }

    /**
     * Clears counts only; the log throttle state is kept until resetLogState is called.
     */
    public void clear() {
        criticalDebtCounts.clear();
        softDebtCounts.clear();
        advisoryDebtCounts.clear();
    }

    public void resetLogState() {
        lastSummary = "";
        lastLoggedGameTime = -1L;
    }

    public boolean hasCriticalDebt() {
        for (int count : criticalDebtCounts.values()) {
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSoftDebt() {
        for (int count : softDebtCounts.values()) {
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAdvisoryDebt() {
        for (int count : advisoryDebtCounts.values()) {
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advisory debt is not counted here.
     */
    public boolean hasAnyDebt() {
        return hasCriticalDebt() || hasSoftDebt();
    }

    public int criticalDebtTotal() {
        return total(criticalDebtCounts);
    }

    public int criticalDebtCount(String key) {
        if (key == null || key.isEmpty()) {
            return 0;
        }
        return Math.max(0, criticalDebtCounts.getOrDefault(key, 0));
    }

    /**
     * True only when this key has positive critical debt and no other critical key does. For
     * example, {a=2} gives true for a, while {a=2, b=1} gives false because the total of 3 differs
     * from 2.
     */
    public boolean hasOnlyCriticalDebt(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        int wanted = criticalDebtCount(key);
        if (wanted <= 0) {
            return false;
        }
        return criticalDebtTotal() == wanted;
    }

    public int softDebtTotal() {
        return total(softDebtCounts);
    }

    public int advisoryDebtTotal() {
        return total(advisoryDebtCounts);
    }

    /**
     * Lists critical, then soft, then advisory entries as key=count, joined by commas (for example
     * "x=2, y=1"), or "none" when nothing is outstanding.
     */
    public String summary() {
        StringJoiner joiner = new StringJoiner(", ");
        appendDebt(joiner, criticalDebtCounts);
        appendDebt(joiner, softDebtCounts);
        appendDebt(joiner, advisoryDebtCounts);
        String result = joiner.toString();
        return result.isEmpty() ? "none" : result;
    }

    public String criticalSummary() {
        StringJoiner joiner = new StringJoiner(", ");
        appendDebt(joiner, criticalDebtCounts);
        String result = joiner.toString();
        return result.isEmpty() ? "none" : result;
    }

    /**
     * Covers soft entries as well as advisory ones.
     */
    public String advisorySummary() {
        StringJoiner joiner = new StringJoiner(", ");
        appendDebt(joiner, softDebtCounts);
        appendDebt(joiner, advisoryDebtCounts);
        String result = joiner.toString();
        return result.isEmpty() ? "none" : result;
    }

    public String checkpointBlockReason() {
        if (!hasCriticalDebt()) {
            return "";
        }
        // For example, critical debt {chunks=3} gives "return_rollback_incomplete:chunks=3".
        return "return_rollback_incomplete:" + criticalSummary();
    }

    public void maybeLog(MinecraftServer server, String stage) {
        if (server == null || !ReLoopConfig.enableDebugLog()) {
            return;
        }
        long nowGameTime = server.m_129783_().m_46467_();
        // Logs at most once per 100 game ticks.
        if (lastLoggedGameTime >= 0L && nowGameTime - lastLoggedGameTime < 100L) {
            return;
        }

        String summary = summary();
        lastSummary = summary;
        // The timestamp is updated even when no tier has debt, so a clean call still starts a new
        // 100-tick quiet period. The log level then follows the most severe tier present.
        lastLoggedGameTime = nowGameTime;

        if (hasCriticalDebt()) {
            ReLoop.LOGGER.warn("[Re:Loop] Return verification debt at {}: {}", stage, summary);
            return;
        }
        if (hasSoftDebt()) {
            ReLoop.LOGGER.info("[Re:Loop] Return verification soft debt at {}: {}", stage, summary);
            return;
        }
        if (hasAdvisoryDebt()) {
            ReLoop.LOGGER.info("[Re:Loop] Return verification advisory debt at {}: {}", stage, summary);
        }
    }

    /**
     * Negative counts are treated as zero, and zero removes the key, so setting 0 clears a
     * previously reported debt; null or empty keys are ignored.
     */
    private void putDebt(Map<String, Integer> target, String key, int count) {
        if (target == null || key == null || key.isEmpty()) {
            return;
        }
        int safeCount = Math.max(0, count);
        if (safeCount <= 0) {
            target.remove(key);
            return;
        }
        target.put(key, safeCount);
    }

    private int total(Map<String, Integer> source) {
        int total = 0;
        for (int count : source.values()) {
            total += Math.max(0, count);
        }
        return total;
    }

    private void appendDebt(StringJoiner joiner, Map<String, Integer> source) {
        for (Map.Entry<String, Integer> entry : source.entrySet()) {
            if (entry.getValue() <= 0) {
                continue;
            }
            joiner.add(entry.getKey() + "=" + entry.getValue());
        }
    }
}

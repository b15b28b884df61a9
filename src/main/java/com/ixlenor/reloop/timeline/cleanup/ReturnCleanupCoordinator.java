/*
 * Tracks one return cleanup window at a time. beginReturnCleanup opens the window. tick keeps it
 * open while debt is pending and closes it once now passes the window's end. The canCleanup checks
 * let callers clean only records stamped at or before the window's start. Each beginReturnCleanup
 * increments returnCleanupId, so the two-argument checks can exclude records tagged with the
 * current id, which were created during the window itself.
 */
package com.ixlenor.reloop.timeline.cleanup;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

public final class ReturnCleanupCoordinator {
    /**
     * Sets the minimum window length. A window begun at time 1000 stays open through 1300 and is
     * closed by the first tick that sees now above 1300 with no pending debt.
     */
    private static final long MIN_CLEANUP_WINDOW_TICKS = 300L;

    /**
     * Starts at 0 and is never reset, not even by clear, so each window gets a fresh id. The first
     * window's id is 1.
     */
    private long returnCleanupId;
    private long returnStartGameTime = -1L;
    private long activeUntilGameTime = -1L;
    private boolean active;

    public void beginReturnCleanup(MinecraftServer server) {
        if (server == null) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        this.returnCleanupId++;
        this.returnStartGameTime = now;
        this.activeUntilGameTime = now + MIN_CLEANUP_WINDOW_TICKS;
        this.active = true;
    }

    public void tick(MinecraftServer server, boolean hasPendingDebt) {
        if (server == null || !this.active) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        // Pending debt keeps the cleanup window open until it is settled.
        if (hasPendingDebt) {
            // Holds the end at least one tick past now, so the window cannot close on this tick.
            // Even the next tick without debt finds now not past the end, so closing happens one
            // tick later at the earliest.
            this.activeUntilGameTime = Math.max(this.activeUntilGameTime, now + 1L);
            return;
        }

        if (now > this.activeUntilGameTime) {
            clear();
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public long returnStartGameTime() {
        return this.returnStartGameTime;
    }

    public long returnCleanupId() {
        return this.returnCleanupId;
    }

    public long activeAgeTicks(MinecraftServer server) {
        if (server == null || !this.active || this.returnStartGameTime < 0L) {
            return 0L;
        }
        return Math.max(0L, server.m_129783_().m_46467_() - this.returnStartGameTime);
    }

    public boolean canCleanupRecord(long recordGameTime) {
        // Only records stamped from 0 up to and including the window's start qualify. While
        // inactive the start is -1, so nothing qualifies.
        return this.active && recordGameTime >= 0L && recordGameTime <= this.returnStartGameTime;
    }

    public boolean canCleanupRecord(long recordGameTime, long bornDuringReturnCleanupId) {
        // Also rejects records created during the current window, so anything made mid-cleanup
        // survives that cleanup.
        return this.active
                && bornDuringReturnCleanupId != this.returnCleanupId
                && recordGameTime >= 0L
                && recordGameTime <= this.returnStartGameTime;
    }

    public boolean wasBornDuringCurrentReturnCleanup(long bornDuringReturnCleanupId) {
        return this.active && bornDuringReturnCleanupId == this.returnCleanupId;
    }

    public boolean canCleanupItem(ItemEntity itemEntity, long recordGameTime) {
        return itemEntity != null
                && !itemEntity.m_213877_()
                && canCleanupRecord(recordGameTime);
    }

    public boolean canCleanupItem(ItemEntity itemEntity, long recordGameTime, long bornDuringReturnCleanupId) {
        return itemEntity != null
                && !itemEntity.m_213877_()
                && canCleanupRecord(recordGameTime, bornDuringReturnCleanupId);
    }

    public boolean canCleanupEntity(Entity entity, long recordGameTime) {
        return entity != null
                && !entity.m_213877_()
                && canCleanupRecord(recordGameTime);
    }

    public boolean canCleanupEntity(Entity entity, long recordGameTime, long bornDuringReturnCleanupId) {
        return entity != null
                && !entity.m_213877_()
                && canCleanupRecord(recordGameTime, bornDuringReturnCleanupId);
    }

    /**
     * Leaves returnCleanupId unchanged, so records made in the closed window cannot match the next
     * window's id.
     */
    public void clear() {
        this.active = false;
        this.returnStartGameTime = -1L;
        this.activeUntilGameTime = -1L;
    }
}

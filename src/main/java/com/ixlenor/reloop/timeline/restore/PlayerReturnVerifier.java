/*
 * Rechecks players after a return restore, one queued entry at a time on the server tick. Each
 * pass restores the player again and then compares them with the last known snapshot, until they
 * match or the pass limit is reached. schedule puts a pass-1 entry on the shared static PENDING
 * list. tick takes the entries that are due and queues the next pass with a growing delay. Entries
 * are keyed by player id and pass, so the same pass is never queued twice.
 */
package com.ixlenor.reloop.timeline.restore;

import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 逐个校验已回滚玩家的状态是否与快照一致；不一致时重新恢复，并按退避间隔再次校验。
 */
public final class PlayerReturnVerifier {
    /**
     * Hard cap on PENDING; once it is reached, new schedules and re-queued passes are dropped
     * rather than held back.
     */
    private static final int MAX_QUEUE = 256;
    private static final int MAX_PER_TICK = 4;
    private static final int MAX_VERIFY_PASSES = 6;
    private static final List<PendingPlayerReturnVerify> PENDING = new ArrayList<>();

    private PlayerReturnVerifier() {
    }

    public static void schedule(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        // The first pass is due at now + 1, so a tick call at the same time value skips it.
        schedule(player.m_20148_(), now + 1L, 1);
    }

    public static void tick(MinecraftServer server) {
        if (server == null || PENDING.isEmpty()) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // While a restore is in progress no entry is touched; every entry stays queued for a later
        // tick.
        if (worldData == null || worldData.isRestoring()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        int processed = 0;
        List<PendingPlayerReturnVerify> next = new ArrayList<>();
        Iterator<PendingPlayerReturnVerify> iterator = PENDING.iterator();
        while (iterator.hasNext() && processed < MAX_PER_TICK) {
            PendingPlayerReturnVerify verify = iterator.next();
            // Entries that are not yet due stay in place and do not count toward MAX_PER_TICK.
            if (now < verify.verifyGameTime) {
                continue;
            }

            // The entry is removed before the checks below, so one whose player is gone or has no
            // snapshot is dropped for good.
            iterator.remove();
            processed++;
            ServerPlayer player = server.m_6846_().m_11259_(verify.playerId);
            if (player == null || player.m_213877_()) {
                continue;
            }

            PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
            if (!playerData.hasLastKnownSnapshot()) {
                continue;
            }

            // Each pass restores first and only then compares, so the comparison judges the state
            // this restore produced.
            PlayerReturnRestorer.restoreInventoryAndExternalState(player, worldData);
            boolean exact = playerData.getLastKnownSnapshot()
                    .inventoryEnderPortableCapsAndSurvivalVitalsMatch(player);
            if (!exact && verify.pass < MAX_VERIFY_PASSES) {
                // The delay grows with the pass: a failed pass 1 retries 2 ticks later, pass 2
                // after 5, pass 3 after 10, and passes 4 and 5 after 20. A failure on pass 6 is
                // not re-queued, so at most six passes run.
                long delay = switch (verify.pass) {
                    case 1 -> 2L;
                    case 2 -> 5L;
                    case 3 -> 10L;
                    default -> 20L;
                };
                next.add(new PendingPlayerReturnVerify(verify.playerId, now + delay, verify.pass + 1));
            }
        }

        // Re-queued passes are added after the loop so PENDING is changed only through its
        // iterator while it is being walked; the queue cap and the duplicate check still apply.
        for (PendingPlayerReturnVerify verify : next) {
            if (PENDING.size() >= MAX_QUEUE) {
                break;
            }
            if (!hasPending(verify.playerId, verify.pass)) {
                PENDING.add(verify);
            }
        }
    }

    public static int pendingCount() {
        return PENDING.size();
    }

    public static void clear() {
        PENDING.clear();
    }

    private static void schedule(UUID playerId, long verifyGameTime, int pass) {
        if (playerId == null || PENDING.size() >= MAX_QUEUE || hasPending(playerId, pass)) {
            return;
        }
        PENDING.add(new PendingPlayerReturnVerify(playerId, verifyGameTime, pass));
    }

    private static boolean hasPending(UUID playerId, int pass) {
        for (PendingPlayerReturnVerify pending : PENDING) {
            if (pending.playerId.equals(playerId) && pending.pass == pass) {
                return true;
            }
        }
        return false;
    }

    private static final class PendingPlayerReturnVerify {
        private final UUID playerId;
        private final long verifyGameTime;
        private final int pass;

        private PendingPlayerReturnVerify(UUID playerId, long verifyGameTime, int pass) {
            this.playerId = playerId;
            // Clamped so the due time is at least 0 and the pass at least 1; the delay switch
            // treats any pass outside 1 to 3 as 20.
            this.verifyGameTime = Math.max(0L, verifyGameTime);
            this.pass = Math.max(1, pass);
        }
    }
}

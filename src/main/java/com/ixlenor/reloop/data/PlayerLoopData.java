/*
 * Holds one player's loop state: flags, percentage values limited to 0..100, counters limited to
 * 0..1,000,000 and game-time anchors. It writes that state into a CompoundTag and reads it back
 * under the same keys. Every mutator clamps its input, so each value stays in range whichever call
 * order the caller uses. Death pressure decays against game time in whole intervals after a grace
 * period. Monochrome exposure fills up until it locks. Logout and offline-return markers use -1 to
 * mean no value.
 */
package com.ixlenor.reloop.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class PlayerLoopData {
    private final UUID playerId;

    /**
     * Upper bound for returnAffinity, loopMemory, witchScent and monochromeExposure; each write to
     * them goes through a percent clamp or sets exactly 0 or this value.
     */
    private static final int MAX_PERCENT = 100;
    /**
     * Cap for counters. Additions are done in long and then capped, so 999,999 + 5 becomes
     * 1,000,000 rather than wrapping.
     */
    private static final int MAX_REASONABLE_COUNTER = 1_000_000;

    /**
     * While this is true, returnAffinity is forced to MAX_PERCENT in load, setReturnHolder and
     * addReturnAffinity.
     */
    private boolean returnHolder;
    /**
     * Set to true only by awakenReturnByDeath; nothing here sets it back to false.
     */
    private boolean awakenedReturnHolder;

    private int returnAffinity;
    private int loopMemory;

    private int witchScent;
    /**
     * A zero game time counts as unset; ensureWitchScentDecayAnchor fills it only in that case.
     */
    private long lastReturnGameTime;
    private long lastWitchScentDecayGameTime;

    /**
     * Total pressure accumulated by recorded events and lowered by decayDeathPressure.
     */
    private int deathPressure;
    /**
     * Number of recorded events. Decay trims it and it is zeroed when pressure reaches zero.
     */
    private int deathPressureStreak;
    private int lastDeathPressureValue;
    /**
     * Start of the grace period; decay measures the grace from this time.
     */
    private long lastDeathPressureGameTime;
    /**
     * Time up to which decay has been applied. It advances only by whole intervals, so any partial
     * interval carries over to the next call.
     */
    private long lastDeathPressureDecayGameTime;

    /**
     * The checkpoint tallies are zeroed in two groups: the advancement counts by
     * resetCheckpointAdvancementCount, and the impacts plus boss kills by resetCheckpointImpact.
     */
    private int checkpointAdvancementCount;
    private int checkpointAdvancedAdvancementCount;
    private int checkpointChallengeAdvancementCount;
    private int checkpointBlockImpact;
    private int checkpointItemImpact;
    private int checkpointEntityImpact;
    private int checkpointBossKillCount;

    /**
     * Compared against monochromeLockedLoopCount to decide whether a loop has passed since the
     * lock.
     */
    private int loopCount;
    private int exposureCount;

    private int monochromeExposure;
    private boolean monochromeLocked;
    private boolean awakeningPending;
    /**
     * -1 means no lock has been recorded. addMonochromeExposure stores loopCount here when it
     * locks.
     */
    private int monochromeLockedLoopCount = -1;

    /**
     * May be null; save then omits the key, and load leaves the field null.
     */
    private PlayerSnapshot lastKnownSnapshot;

    /**
     * The checkpoint id and logout fields use -1 as "none". Their setters floor values at 0, so
     * any value that was set stays distinct from the default.
     */
    private boolean pendingOfflineReturnRestore;
    private long pendingOfflineReturnCheckpointId = -1L;
    private long lastLogoutGameTime = -1L;
    private long lastLogoutCheckpointId = -1L;

    public PlayerLoopData(UUID playerId) {
        this.playerId = playerId;
    }

    /**
     * Returns null when the PlayerId check fails. Otherwise percentages and counters are clamped,
     * times are floored at 0, and the locked loop count and offline/logout fields are kept exactly
     * as stored.
     */
    public static PlayerLoopData load(CompoundTag tag) {
        if (!tag.m_128403_("PlayerId")) {
            return null;
        }

        PlayerLoopData data = new PlayerLoopData(tag.m_128342_("PlayerId"));

        data.returnHolder = tag.m_128471_("ReturnHolder");
        data.awakenedReturnHolder = tag.m_128471_("AwakenedReturnHolder");
        data.returnAffinity = clampPercent(tag.m_128451_("ReturnAffinity"));
        data.loopMemory = clampPercent(tag.m_128451_("LoopMemory"));
        data.witchScent = clampPercent(tag.m_128451_("WitchScent"));
        data.lastReturnGameTime = Math.max(0L, tag.m_128454_("LastReturnGameTime"));
        data.lastWitchScentDecayGameTime = Math.max(0L, tag.m_128454_("LastWitchScentDecayGameTime"));

        data.deathPressure = clampCounter(tag.m_128451_("DeathPressure"));
        data.deathPressureStreak = clampCounter(tag.m_128451_("DeathPressureStreak"));
        data.lastDeathPressureValue = clampCounter(tag.m_128451_("LastDeathPressureValue"));
        data.lastDeathPressureGameTime = Math.max(0L, tag.m_128454_("LastDeathPressureGameTime"));
        data.lastDeathPressureDecayGameTime = Math.max(0L, tag.m_128454_("LastDeathPressureDecayGameTime"));

        data.checkpointAdvancementCount = clampCounter(tag.m_128451_("CheckpointAdvancementCount"));
        data.checkpointAdvancedAdvancementCount = clampCounter(tag.m_128451_("CheckpointAdvancedAdvancementCount"));
        data.checkpointChallengeAdvancementCount = clampCounter(tag.m_128451_("CheckpointChallengeAdvancementCount"));
        data.checkpointBlockImpact = clampCounter(tag.m_128451_("CheckpointBlockImpact"));
        data.checkpointItemImpact = clampCounter(tag.m_128451_("CheckpointItemImpact"));
        data.checkpointEntityImpact = clampCounter(tag.m_128451_("CheckpointEntityImpact"));
        data.checkpointBossKillCount = clampCounter(tag.m_128451_("CheckpointBossKillCount"));

        data.loopCount = clampCounter(tag.m_128451_("LoopCount"));
        data.exposureCount = clampCounter(tag.m_128451_("ExposureCount"));
        data.monochromeExposure = clampPercent(tag.m_128451_("MonochromeExposure"));
        data.monochromeLocked = tag.m_128471_("MonochromeLocked");
        data.awakeningPending = tag.m_128471_("AwakeningPending");
        data.monochromeLockedLoopCount = tag.m_128451_("MonochromeLockedLoopCount");

        data.pendingOfflineReturnRestore = tag.m_128471_("PendingOfflineReturnRestore");
        data.pendingOfflineReturnCheckpointId = tag.m_128454_("PendingOfflineReturnCheckpointId");
        data.lastLogoutGameTime = tag.m_128454_("LastLogoutGameTime");
        data.lastLogoutCheckpointId = tag.m_128454_("LastLogoutCheckpointId");

        // Reapplies the holder rule, so a tag saved with a lower affinity loads back at 100.
        if (data.returnHolder && data.returnAffinity < MAX_PERCENT) {
            data.returnAffinity = MAX_PERCENT;
        }

        // The snapshot is replaced only when the tag check passes and PlayerSnapshot.load returns
        // non-null; otherwise the field stays null.
        if (tag.m_128425_("LastKnownSnapshot", 10)) {
            PlayerSnapshot loadedSnapshot = PlayerSnapshot.load(tag.m_128469_("LastKnownSnapshot"));
            if (loadedSnapshot != null) {
                data.lastKnownSnapshot = loadedSnapshot;
            }
        }

        return data;
    }

    /**
     * Writes into the tag it is given and returns that same tag. Keys match those in load, so save
     * then load round-trips apart from the clamps load applies.
     */
    public CompoundTag save(CompoundTag tag) {
        tag.m_128362_("PlayerId", playerId);

        tag.m_128379_("ReturnHolder", returnHolder);
        tag.m_128379_("AwakenedReturnHolder", awakenedReturnHolder);
        tag.m_128405_("ReturnAffinity", returnAffinity);
        tag.m_128405_("LoopMemory", loopMemory);
        tag.m_128405_("WitchScent", witchScent);
        tag.m_128356_("LastReturnGameTime", lastReturnGameTime);
        tag.m_128356_("LastWitchScentDecayGameTime", lastWitchScentDecayGameTime);

        tag.m_128405_("DeathPressure", deathPressure);
        tag.m_128405_("DeathPressureStreak", deathPressureStreak);
        tag.m_128405_("LastDeathPressureValue", lastDeathPressureValue);
        tag.m_128356_("LastDeathPressureGameTime", lastDeathPressureGameTime);
        tag.m_128356_("LastDeathPressureDecayGameTime", lastDeathPressureDecayGameTime);

        tag.m_128405_("CheckpointAdvancementCount", checkpointAdvancementCount);
        tag.m_128405_("CheckpointAdvancedAdvancementCount", checkpointAdvancedAdvancementCount);
        tag.m_128405_("CheckpointChallengeAdvancementCount", checkpointChallengeAdvancementCount);
        tag.m_128405_("CheckpointBlockImpact", checkpointBlockImpact);
        tag.m_128405_("CheckpointItemImpact", checkpointItemImpact);
        tag.m_128405_("CheckpointEntityImpact", checkpointEntityImpact);
        tag.m_128405_("CheckpointBossKillCount", checkpointBossKillCount);
        tag.m_128405_("LoopCount", loopCount);
        tag.m_128405_("ExposureCount", exposureCount);
        tag.m_128405_("MonochromeExposure", monochromeExposure);
        tag.m_128379_("MonochromeLocked", monochromeLocked);
        tag.m_128379_("AwakeningPending", awakeningPending);
        tag.m_128405_("MonochromeLockedLoopCount", monochromeLockedLoopCount);

        tag.m_128379_("PendingOfflineReturnRestore", pendingOfflineReturnRestore);
        tag.m_128356_("PendingOfflineReturnCheckpointId", pendingOfflineReturnCheckpointId);
        tag.m_128356_("LastLogoutGameTime", lastLogoutGameTime);
        tag.m_128356_("LastLogoutCheckpointId", lastLogoutCheckpointId);

        if (lastKnownSnapshot != null) {
            tag.m_128365_("LastKnownSnapshot", lastKnownSnapshot.save(new CompoundTag()));
        }

        return tag;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public boolean isReturnHolder() {
        return returnHolder;
    }

    public boolean isAwakenedReturnHolder() {
        return awakenedReturnHolder;
    }

    /**
     * True for either kind of holder.
     */
    public boolean hasReturnByDeath() {
        return returnHolder || awakenedReturnHolder;
    }

    /**
     * Clearing the flag leaves returnAffinity where it is; only setting it raises the value to
     * 100.
     */
    public void setReturnHolder(boolean returnHolder) {
        this.returnHolder = returnHolder;
        if (returnHolder && returnAffinity < MAX_PERCENT) {
            returnAffinity = MAX_PERCENT;
        }
    }

    /**
     * Clears every piece of monochrome state and pending awakening, so
     * canAwakenFromLockedMonochrome returns false afterwards. Affinity and memory are set to their
     * maximum.
     */
    public void awakenReturnByDeath() {
        this.awakenedReturnHolder = true;
        this.awakeningPending = false;
        this.monochromeLocked = false;
        this.monochromeExposure = 0;
        this.monochromeLockedLoopCount = -1;
        this.returnAffinity = MAX_PERCENT;
        this.loopMemory = MAX_PERCENT;
    }

    public int getReturnAffinity() {
        return returnAffinity;
    }

    public int getLoopMemory() {
        return loopMemory;
    }

    public int getWitchScent() {
        return witchScent;
    }

    public long getLastReturnGameTime() {
        return lastReturnGameTime;
    }

    public long getLastWitchScentDecayGameTime() {
        return lastWitchScentDecayGameTime;
    }

    public int getDeathPressure() {
        return deathPressure;
    }

    public int getDeathPressureStreak() {
        return deathPressureStreak;
    }

    public int getLastDeathPressureValue() {
        return lastDeathPressureValue;
    }

    public int getCheckpointAdvancementCount() {
        return checkpointAdvancementCount;
    }

    public int getCheckpointAdvancedAdvancementCount() {
        return checkpointAdvancedAdvancementCount;
    }

    public int getCheckpointChallengeAdvancementCount() {
        return checkpointChallengeAdvancementCount;
    }

    public int getCheckpointBlockImpact() {
        return checkpointBlockImpact;
    }

    public int getCheckpointItemImpact() {
        return checkpointItemImpact;
    }

    public int getCheckpointEntityImpact() {
        return checkpointEntityImpact;
    }

    public int getCheckpointBossKillCount() {
        return checkpointBossKillCount;
    }

    /**
     * Each part is at most 1,000,000, so the int sum (at most 3,000,000) cannot overflow before
     * clamping. For example, 600,000 + 500,000 + 0 is returned as 1,000,000.
     */
    public int getCheckpointTotalImpact() {
        return clampCounter(checkpointBlockImpact + checkpointItemImpact + checkpointEntityImpact);
    }

    public int getLoopCount() {
        return loopCount;
    }

    public int getExposureCount() {
        return exposureCount;
    }

    public int getMonochromeExposure() {
        return monochromeExposure;
    }

    public boolean isMonochromeLocked() {
        return monochromeLocked;
    }

    public boolean isAwakeningPending() {
        return awakeningPending;
    }

    /**
     * Needs a recorded lock and at least one loop since then. With a lock at loopCount 3 this is
     * false at 3 and true at 4, provided awakeningPending is still set.
     */
    public boolean canAwakenFromLockedMonochrome() {
        return awakeningPending
               && monochromeLocked
               && monochromeLockedLoopCount >= 0
               && loopCount > monochromeLockedLoopCount;
    }

    public boolean hasLastKnownSnapshot() {
        return lastKnownSnapshot != null;
    }

    public PlayerSnapshot getLastKnownSnapshot() {
        return lastKnownSnapshot;
    }

    public void setLastKnownSnapshot(PlayerSnapshot lastKnownSnapshot) {
        this.lastKnownSnapshot = lastKnownSnapshot;
    }

    /**
     * Stops silently at the cap instead of overflowing.
     */
    public void incrementLoopCount() {
        if (loopCount < MAX_REASONABLE_COUNTER) {
            loopCount++;
        }
    }

    public void incrementExposureCount() {
        addExposureCount(1);
    }

    /**
     * Non-positive amounts are ignored, so this never lowers affinity. A holder stays at 100 even
     * after clamping.
     */
    public void addReturnAffinity(int amount) {
        if (amount <= 0) {
            return;
        }
        returnAffinity = addClampedPercent(returnAffinity, amount);
        if (returnHolder && returnAffinity < MAX_PERCENT) {
            returnAffinity = MAX_PERCENT;
        }
    }

    public void addLoopMemory(int amount) {
        if (amount <= 0) {
            return;
        }
        loopMemory = addClampedPercent(loopMemory, amount);
    }

    public void addWitchScent(int amount) {
        if (amount <= 0) {
            return;
        }
        witchScent = addClampedPercent(witchScent, amount);
    }

    /**
     * Floors at 0; for example, scent 5 reduced by 8 becomes 0.
     */
    public void reduceWitchScent(int amount) {
        if (amount <= 0 || witchScent <= 0) {
            return;
        }
        witchScent = Math.max(0, witchScent - amount);
    }

    /**
     * Resets both witch-scent anchors to the same time, floored at 0.
     */
    public void markReturnAt(long gameTime) {
        long safeTime = Math.max(0L, gameTime);
        this.lastReturnGameTime = safeTime;
        this.lastWitchScentDecayGameTime = safeTime;
    }

    /**
     * Only acts while scent is positive. It fills whichever anchor is still zero and leaves a
     * nonzero anchor untouched.
     */
    public void ensureWitchScentDecayAnchor(long gameTime) {
        if (witchScent <= 0) {
            return;
        }
        long safeTime = Math.max(0L, gameTime);
        if (lastReturnGameTime <= 0L) {
            lastReturnGameTime = safeTime;
        }
        if (lastWitchScentDecayGameTime <= 0L) {
            lastWitchScentDecayGameTime = safeTime;
        }
    }

    /**
     * Only the decay anchor moves; lastReturnGameTime keeps its value.
     */
    public void markWitchScentDecayAt(long gameTime) {
        this.lastWitchScentDecayGameTime = Math.max(0L, gameTime);
    }

    /**
     * Both anchors move to the event time, which restarts the grace period. The stored last value
     * is clamped to the counter range, and the streak grows by one for each event whatever its
     * size.
     */
    public void recordDeathPressureEvent(int amount, long gameTime) {
        if (amount <= 0) {
            return;
        }

        long safeTime = Math.max(0L, gameTime);
        this.deathPressureStreak = addClampedCounter(deathPressureStreak, 1);
        this.lastDeathPressureValue = clampCounter(amount);
        this.lastDeathPressureGameTime = safeTime;
        this.lastDeathPressureDecayGameTime = safeTime;
        this.deathPressure = addClampedCounter(deathPressure, amount);
    }

    /**
     * Reuses the last event time and keeps the decay anchor, so the grace period is not restarted
     * and intervals already applied are not applied again. If that time is 0, the next decay call
     * only seeds the anchors.
     */
    public void addDeathPressure(int amount) {
        long decayAnchor = lastDeathPressureDecayGameTime;
        recordDeathPressureEvent(amount, lastDeathPressureGameTime);
        this.lastDeathPressureDecayGameTime = decayAnchor;
    }

    /**
     * Example: event time 1000, grace 200, interval 100, amount 3, now 1450. The decay anchor
     * jumps to 1200, 250 ticks give 2 intervals, pressure drops by 6, and the anchor becomes 1400,
     * leaving 50 ticks for the next call.
     */
    public boolean decayDeathPressure(long gameTime, int graceTicks, int intervalTicks, int amount) {
        if (deathPressure <= 0 || amount <= 0 || intervalTicks <= 0) {
            return false;
        }

        long safeTime = Math.max(0L, gameTime);
        long anchor = Math.max(0L, lastDeathPressureGameTime);
        // With no event time there is nothing to measure grace from, so this call only seeds both
        // anchors and applies no decay.
        if (anchor <= 0L) {
            this.lastDeathPressureGameTime = safeTime;
            this.lastDeathPressureDecayGameTime = safeTime;
            return false;
        }

        long decayStart = anchor + Math.max(0, graceTicks);
        if (safeTime < decayStart) {
            return false;
        }

        // An anchor inside the grace window is pulled up to its end, so grace ticks never count
        // toward decay.
        if (lastDeathPressureDecayGameTime <= 0L || lastDeathPressureDecayGameTime < decayStart) {
            lastDeathPressureDecayGameTime = decayStart;
        }

        long elapsed = safeTime - lastDeathPressureDecayGameTime;
        long intervals = elapsed / Math.max(1, intervalTicks);
        if (intervals <= 0L) {
            return false;
        }

        // The product is computed in long and capped before narrowing, so a large elapsed time
        // cannot wrap into a negative reduction.
        int reduction = clampCounter((int) Math.min(Integer.MAX_VALUE, intervals * amount));
        int oldPressure = deathPressure;
        this.deathPressure = Math.max(0, deathPressure - reduction);
        // Advances by whole intervals only; the remainder of elapsed stays pending.
        this.lastDeathPressureDecayGameTime += intervals * intervalTicks;

        // Reaching zero also clears the streak and last value, leaving no leftover event state.
        if (deathPressure <= 0) {
            deathPressure = 0;
            deathPressureStreak = 0;
            lastDeathPressureValue = 0;
        } else if (deathPressure < oldPressure && intervals >= 2L) {
            deathPressureStreak = Math.max(0, deathPressureStreak - (int) Math.min(deathPressureStreak, intervals / 2L));
        }

        // True only when the pressure value actually changed during this call.
        return deathPressure != oldPressure;
    }

    /**
     * Leaves the pressure total and both time anchors untouched, so decay continues as before.
     */
    public void resetDeathPressure() {
        this.deathPressureStreak = 0;
        this.lastDeathPressureValue = 0;
    }

    public void markDeathPressureReturnHandled() {
        this.lastDeathPressureValue = 0;
    }

    /**
     * Zeroed anchors make the next decayDeathPressure call only reseed them.
     */
    public void clearDeathPressureHard() {
        this.deathPressure = 0;
        this.deathPressureStreak = 0;
        this.lastDeathPressureValue = 0;
        this.lastDeathPressureGameTime = 0L;
        this.lastDeathPressureDecayGameTime = 0L;
    }

    public void incrementCheckpointAdvancementCount() {
        checkpointAdvancementCount = addClampedCounter(checkpointAdvancementCount, 1);
    }

    public void incrementCheckpointAdvancedAdvancementCount() {
        checkpointAdvancedAdvancementCount = addClampedCounter(checkpointAdvancedAdvancementCount, 1);
    }

    public void incrementCheckpointChallengeAdvancementCount() {
        checkpointChallengeAdvancementCount = addClampedCounter(checkpointChallengeAdvancementCount, 1);
    }

    public void addCheckpointBlockImpact(int amount) {
        if (amount <= 0) {
            return;
        }
        checkpointBlockImpact = addClampedCounter(checkpointBlockImpact, amount);
    }

    public void addCheckpointItemImpact(int amount) {
        if (amount <= 0) {
            return;
        }
        checkpointItemImpact = addClampedCounter(checkpointItemImpact, amount);
    }

    public void addCheckpointEntityImpact(int amount) {
        if (amount <= 0) {
            return;
        }
        checkpointEntityImpact = addClampedCounter(checkpointEntityImpact, amount);
    }

    public void incrementCheckpointBossKillCount() {
        checkpointBossKillCount = addClampedCounter(checkpointBossKillCount, 1);
    }

    /**
     * The impacts and boss kills are kept; resetCheckpointImpact clears those.
     */
    public void resetCheckpointAdvancementCount() {
        checkpointAdvancementCount = 0;
        checkpointAdvancedAdvancementCount = 0;
        checkpointChallengeAdvancementCount = 0;
    }

    public void resetCheckpointImpact() {
        checkpointBlockImpact = 0;
        checkpointItemImpact = 0;
        checkpointEntityImpact = 0;
        checkpointBossKillCount = 0;
    }

    public void addExposureCount(int amount) {
        if (amount <= 0) {
            return;
        }
        exposureCount = addClampedCounter(exposureCount, amount);
    }

    /**
     * Does nothing while locked. The threshold is limited to 1..100, so 0 acts as 1 and 150 as
     * 100. Example: exposure 70 plus 20 with threshold 80 gives 90, which locks, sets exposure to
     * 100 and records loopCount.
     */
    public void addMonochromeExposure(int amount, int lockThreshold) {
        if (amount <= 0 || monochromeLocked) {
            return;
        }

        monochromeExposure = addClampedPercent(monochromeExposure, amount);
        int threshold = Math.max(1, Math.min(lockThreshold, MAX_PERCENT));
        if (monochromeExposure >= threshold) {
            monochromeExposure = MAX_PERCENT;
            monochromeLocked = true;
            awakeningPending = true;
            monochromeLockedLoopCount = loopCount;
        }
    }

    /**
     * Only the lock flag is cleared. Exposure, awakeningPending and monochromeLockedLoopCount keep
     * their values.
     */
    public void clearMonochromeLock() {
        monochromeLocked = false;
    }

    public void clearAwakeningPending() {
        awakeningPending = false;
    }

    /**
     * Both values are floored at 0, so after this call they no longer hold the -1 default.
     */
    public void markLoggedOutAt(long gameTime, long checkpointId) {
        lastLogoutGameTime = Math.max(0L, gameTime);
        lastLogoutCheckpointId = Math.max(0L, checkpointId);
    }

    /**
     * Exact match against the floored id. While the stored value is still -1, no id matches.
     */
    public boolean loggedOutAfterCheckpoint(long checkpointId) {
        return lastLogoutCheckpointId == Math.max(0L, checkpointId);
    }

    /**
     * The id is floored at 0; clearPendingOfflineReturnRestore puts back false and -1.
     */
    public void markPendingOfflineReturnRestore(long checkpointId) {
        this.pendingOfflineReturnRestore = true;
        this.pendingOfflineReturnCheckpointId = Math.max(0L, checkpointId);
    }

    public boolean hasPendingOfflineReturnRestore() {
        return pendingOfflineReturnRestore;
    }

    public long getPendingOfflineReturnCheckpointId() {
        return pendingOfflineReturnCheckpointId;
    }

    public void clearPendingOfflineReturnRestore() {
        this.pendingOfflineReturnRestore = false;
        this.pendingOfflineReturnCheckpointId = -1L;
    }

    private static int clampPercent(int value) {
        if (value < 0) {
            return 0;
        }
        return Math.min(value, MAX_PERCENT);
    }

    /**
     * Maps negatives to 0 and caps at MAX_REASONABLE_COUNTER.
     */
    private static int clampCounter(int value) {
        if (value < 0) {
            return 0;
        }
        return Math.min(value, MAX_REASONABLE_COUNTER);
    }

    /**
     * Adding in long keeps a large amount from wrapping; for example, 90 + Integer.MAX_VALUE
     * returns 100.
     */
    private static int addClampedPercent(int current, int amount) {
        long result = (long) current + (long) amount;
        if (result < 0L) {
            return 0;
        }
        return (int) Math.min(result, MAX_PERCENT);
    }

    /**
     * Same long addition as the percent helper. A negative amount that takes the sum below zero
     * returns 0.
     */
    private static int addClampedCounter(int current, int amount) {
        long result = (long) current + (long) amount;
        if (result < 0L) {
            return 0;
        }
        return (int) Math.min(result, MAX_REASONABLE_COUNTER);
    }
}

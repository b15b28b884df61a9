/*
 * Freezes living entities in place for a bounded number of game ticks. It takes one snapshot of
 * each entity's state and reapplies it on every tick. freeze records the entity's dimension, UUID,
 * registry type id, position, rotation, health and several status values, along with an expiry
 * game time, and pins the entity at once. tick must be called each server tick: it pins every
 * record that is still valid again, and drops records that have expired, whose entity has gone, or
 * whose entity type has changed. Records are keyed by entity UUID, so freezing the same entity
 * again replaces both its snapshot and its expiry.
 */
package com.ixlenor.reloop.timeline.restore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ReturnEntityFreezeWindow {
    /**
     * One record per entity UUID, shared by freeze, tick, release and clear; hasActiveFreezeWork
     * reports whether it is non-empty.
     */
    private final Map<UUID, FrozenLivingEntityRecord> frozenLivingEntities = new HashMap<>();

    /**
     * Records nothing when the entity is null, is not in a server level, or its level has no
     * server.
     */
    public void freeze(LivingEntity living, int frozenTicks) {
        if (living == null || !(living.m_9236_() instanceof ServerLevel level) || level.m_7654_() == null) {
            return;
        }
        // Reads the same server-level clock that tick reads, so expiry is compared against one
        // time source.
        long nowGameTime = level.m_7654_().m_129783_().m_46467_();
        // A zero or negative duration is raised to one tick. For example, frozenTicks 0 at game
        // time 500 gives untilGameTime 501, and the entity stays pinned through tick 501.
        int safeFrozenTicks = Math.max(1, frozenTicks);
        frozenLivingEntities.put(living.m_20148_(), new FrozenLivingEntityRecord(
                level.m_46472_(),
                living.m_20148_(),
                livingEntityTypeId(living),
                living.m_20185_(),
                living.m_20186_(),
                living.m_20189_(),
                living.m_146908_(),
                living.m_146909_(),
                living.m_20184_().f_82479_,
                living.m_20184_().f_82480_,
                living.m_20184_().f_82481_,
                living.m_20068_(),
                living.m_20096_(),
                living.m_21223_(),
                living.m_6103_(),
                living.m_20146_(),
                living.m_20094_(),
                living.m_146888_(),
                living.f_19789_,
                nowGameTime + safeFrozenTicks
        ));
        // Pins immediately rather than waiting for the next tick call, using the record that was
        // just stored.
        pin(living, frozenLivingEntities.get(living.m_20148_()));
    }

    /**
     * Uses an explicit iterator so records can be removed while the map is being walked.
     */
    public void tick(MinecraftServer server) {
        if (server == null || frozenLivingEntities.isEmpty()) {
            return;
        }
        long nowGameTime = server.m_129783_().m_46467_();
        Iterator<Map.Entry<UUID, FrozenLivingEntityRecord>> iterator = frozenLivingEntities.entrySet().iterator();
        while (iterator.hasNext()) {
            FrozenLivingEntityRecord record = iterator.next().getValue();
            if (record == null) {
                iterator.remove();
                continue;
            }
            // The comparison is strict, so the record is still applied on the tick equal to
            // untilGameTime and removed on the tick after.
            if (nowGameTime > record.untilGameTime) {
                iterator.remove();
                continue;
            }
            ServerLevel level = server.m_129880_(record.dimension);
            // When the dimension cannot be resolved, the record is kept rather than dropped, and
            // pinning resumes if the level resolves again before expiry.
            if (level == null) {
                continue;
            }
            Entity entity = level.m_8791_(record.entityId);
            // Drops the record when the UUID no longer resolves to a living entity in that level,
            // or when the entity fails the check made here.
            if (!(entity instanceof LivingEntity living) || living.m_213877_()) {
                iterator.remove();
                continue;
            }
            // A UUID that now resolves to a different entity type is treated as a different
            // entity, so the old snapshot is not forced onto it.
            if (!livingEntityTypeId(living).equals(record.typeId)) {
                iterator.remove();
                continue;
            }
            pin(living, record);
        }
    }

    public boolean hasActiveFreezeWork() {
        return !frozenLivingEntities.isEmpty();
    }

    public void release(UUID entityId) {
        if (entityId == null) {
            return;
        }
        frozenLivingEntities.remove(entityId);
    }

    public void clear() {
        frozenLivingEntities.clear();
    }

    // Holds the entity in its recorded state and drops any combat or pathing intent.
    private void pin(LivingEntity living, FrozenLivingEntityRecord record) {
        if (living == null || record == null) {
            return;
        }
        living.m_7678_(record.x, record.y, record.z, record.yRot, record.xRot);
        living.m_5616_(record.yRot);
        living.m_20256_(Vec3.f_82478_);
        living.m_20242_(record.noGravity);
        living.m_6853_(record.onGround);
        // Negative recorded values are floored at zero before they are reapplied.
        living.m_7911_(Math.max(0.0F, record.absorptionAmount));
        // Air is clamped between 0 and the entity's current maximum. For example, a recorded 400
        // with a maximum of 300 restores 300.
        living.m_20301_(Math.max(0, Math.min(record.airSupply, living.m_6062_())));
        living.m_7311_(Math.max(0, record.remainingFireTicks));
        living.m_146917_(Math.max(0, record.ticksFrozen));
        living.f_19789_ = Math.max(0.0F, record.fallDistance);
        // Health is clamped between 0.1 and the current maximum, so pinning never writes zero
        // health. A recorded 0 becomes 0.1, and a recorded 30 with a maximum of 20 becomes 20.
        living.m_21153_(Math.max(0.1F, Math.min(record.health, living.m_21233_())));
        living.f_19812_ = true;
        living.m_6703_(null);
        living.m_6598_(null);
        if (living instanceof Mob mob) {
            // Each mob call is wrapped separately, so a failure in one still lets the others run
            // and never propagates out of tick.
            try {
                mob.m_21573_().m_26573_();
            } catch (Throwable ignored) {
            }
            try {
                mob.m_6710_(null);
            } catch (Throwable ignored) {
            }
            try {
                mob.m_21561_(false);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns the registry key of the entity's type as a string, or an empty string when the
     * entity or its type is null; tick compares this value against the recorded id.
     */
    private String livingEntityTypeId(Entity entity) {
        if (entity == null || entity.m_6095_() == null) {
            return "";
        }
        return BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();
    }

    /**
     * Immutable snapshot taken at freeze time; untilGameTime is the last game time at which the
     * entity is still pinned.
     */
    private static final class FrozenLivingEntityRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final String typeId;
        private final double x;
        private final double y;
        private final double z;
        private final float yRot;
        private final float xRot;
        private final double motionX;
        private final double motionY;
        private final double motionZ;
        private final boolean noGravity;
        private final boolean onGround;
        private final float health;
        private final float absorptionAmount;
        private final int airSupply;
        private final int remainingFireTicks;
        private final int ticksFrozen;
        private final float fallDistance;
        private final long untilGameTime;

        private FrozenLivingEntityRecord(ResourceKey<Level> dimension,
                                         UUID entityId,
                                         String typeId,
                                         double x,
                                         double y,
                                         double z,
                                         float yRot,
                                         float xRot,
                                         double motionX,
                                         double motionY,
                                         double motionZ,
                                         boolean noGravity,
                                         boolean onGround,
                                         float health,
                                         float absorptionAmount,
                                         int airSupply,
                                         int remainingFireTicks,
                                         int ticksFrozen,
                                         float fallDistance,
                                         long untilGameTime) {
            this.dimension = dimension;
            this.entityId = entityId;
            // A null type id is stored as an empty string, so the equals call in tick never
            // receives null.
            this.typeId = typeId == null ? "" : typeId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yRot = yRot;
            this.xRot = xRot;
            this.motionX = motionX;
            this.motionY = motionY;
            this.motionZ = motionZ;
            this.noGravity = noGravity;
            this.onGround = onGround;
            this.health = health;
            this.absorptionAmount = absorptionAmount;
            this.airSupply = airSupply;
            this.remainingFireTicks = remainingFireTicks;
            this.ticksFrozen = ticksFrozen;
            this.fallDistance = fallDistance;
            this.untilGameTime = untilGameTime;
        }
    }
}

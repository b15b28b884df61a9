/*
 * Decides which living entities take part in rollback capture, restore, respawn and cleanup. All
 * three mode methods reject null entities, ServerPlayer instances and entities for which m_213877_
 * is true. The restore and respawn modes also require the entity's registry type id to match the
 * expected id. The boolean helpers map the modes or the validity check to yes/no answers for
 * callers.
 */
package com.ixlenor.reloop.timeline.restore;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class LivingEntityReturnPolicy {
    public LivingEntityRestoreMode modeForCheckpointCapture(LivingEntity entity, long gameTime) {
        if (!isValidLivingRollbackEntity(entity)) {
            return LivingEntityRestoreMode.DO_NOT_TOUCH_PLAYER_OR_INVALID;
        }
        return LivingEntityRestoreMode.HARD_SNAPSHOT_TRANSACTION;
    }

    /**
     * Same checks as modeForRespawn: validity first, so an invalid entity reports
     * DO_NOT_TOUCH_PLAYER_OR_INVALID even when its type also differs.
     */
    public LivingEntityRestoreMode modeForExistingRestore(LivingEntity entity, String expectedTypeId, long gameTime) {
        if (!isValidLivingRollbackEntity(entity)) {
            return LivingEntityRestoreMode.DO_NOT_TOUCH_PLAYER_OR_INVALID;
        }
        if (!isSameType(entity, expectedTypeId)) {
            return LivingEntityRestoreMode.TYPE_MISMATCH;
        }
        return LivingEntityRestoreMode.HARD_SNAPSHOT_TRANSACTION;
    }

    public LivingEntityRestoreMode modeForRespawn(LivingEntity entity, String expectedTypeId, long gameTime) {
        if (!isValidLivingRollbackEntity(entity)) {
            return LivingEntityRestoreMode.DO_NOT_TOUCH_PLAYER_OR_INVALID;
        }
        if (!isSameType(entity, expectedTypeId)) {
            return LivingEntityRestoreMode.TYPE_MISMATCH;
        }
        return LivingEntityRestoreMode.HARD_SNAPSHOT_TRANSACTION;
    }

    public boolean shouldCaptureCheckpointLivingEntity(LivingEntity entity, long gameTime) {
        return modeForCheckpointCapture(entity, gameTime) == LivingEntityRestoreMode.HARD_SNAPSHOT_TRANSACTION;
    }

    public boolean shouldCleanupPostCheckpointLivingEntity(LivingEntity entity, long gameTime) {
        // Cleanup needs only validity; no type check is made.
        return isValidLivingRollbackEntity(entity);
    }

    /**
     * Both sides are lowercased with Locale.ROOT; example: expected "Minecraft:Zombie" becomes
     * "minecraft:zombie" and matches an entity whose registry key string is "minecraft:zombie". A
     * null or empty expected id returns false.
     */
    public boolean isSameType(LivingEntity entity, String expectedTypeId) {
        if (entity == null || expectedTypeId == null || expectedTypeId.isEmpty()) {
            return false;
        }
        return livingEntityTypeId(entity).equals(expectedTypeId.toLowerCase(Locale.ROOT));
    }

    // Predicate helpers.

    private boolean isValidLivingRollbackEntity(LivingEntity entity) {
        return entity != null && !(entity instanceof ServerPlayer) && !entity.m_213877_();
    }

    private String livingEntityTypeId(Entity entity) {
        if (entity == null || entity.m_6095_() == null) {
            // An empty id cannot match, because isSameType already rejects an empty expected id.
            return "";
        }
        return BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString().toLowerCase(Locale.ROOT);
    }

    public enum LivingEntityRestoreMode {
        HARD_SNAPSHOT_TRANSACTION,
        TYPE_MISMATCH,
        DO_NOT_TOUCH_PLAYER_OR_INVALID
    }
}

/*
 * Captures a living entity's state as a CompoundTag and later writes it back, either onto an
 * entity still in the level (restoreExisting) or by building a new entity from the tag
 * (respawnFromSnapshot). Both paths work on m_6426_ of the snapshot with id, UUID, Pos and
 * Rotation rewritten from the caller's values. They then push the caller's physical values onto
 * the entity through forcePhysicalState, call stabilizeAfterTransaction, and finish with verify,
 * which checks type, a position within 1.5 blocks and health within 0.05. restoreExisting tries a
 * whole-tag load only when no passenger condition or special key blocks it. It always also copies
 * attributes, equipment, effects and owner fields piece by piece, some of them through reflection.
 * The only fields are tolerance constants, and the outcome is reported as a RestoreResult or a
 * RespawnResult.
 */
package com.ixlenor.reloop.timeline.restore;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class LivingEntitySnapshotTransaction {
    /**
     * Kept squared so verify can compare it with dx*dx + dy*dy + dz*dz without a square root; 2.25
     * lets the entity end up at most 1.5 blocks from the target point.
     */
    private static final double VERIFY_POSITION_TOLERANCE_SQR = 1.5D * 1.5D;
    /**
     * Largest allowed gap between the entity's m_21223_ value and the bounded expected health; for
     * example, an expected 10.0 passes against 9.96 but not against 9.9.
     */
    private static final float VERIFY_HEALTH_TOLERANCE = 0.05F;

    /**
     * Returns an empty tag for a null entity, or when serializeNBT and the m_20223_ fallback both
     * throw. Both restore methods turn an empty snapshot into FAILED, so an empty tag here means
     * there is nothing to restore.
     */
    public CompoundTag captureFullSnapshot(LivingEntity entity) {
        if (entity == null) {
            return new CompoundTag();
        }

        CompoundTag tag;
        try {
            tag = entity.serializeNBT();
        } catch (Throwable ignored) {
            // The fallback writes into a fresh tag, so anything a half-finished serializeNBT call
            // produced is discarded.
            tag = new CompoundTag();
            try {
                entity.m_20223_(tag);
            } catch (Throwable ignoredAgain) {
                return new CompoundTag();
            }
        }

        // The type's registry key is stored as "id" so the tag names its entity type;
        // normalizeEntitySnapshotTag later replaces it with the caller's expected id whenever a
        // non-empty one is given.
        ResourceLocation typeId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (typeId != null) {
            tag.m_128359_("id", typeId.toString());
        }

        return tag.m_6426_();
    }

    /**
     * The result is chosen in this order: any throw gives FAILED, and a failed verify gives
     * NEEDS_RETRY even when the whole-tag load worked. Otherwise the result is RESTORED if
     * deserializeNBT or m_20258_ returned normally, ADAPTED_RESTORED if only the piecewise path
     * ran and no special keys were present, and PARTIAL_RESTORED when special keys kept the
     * whole-tag load from being tried.
     */
    public RestoreResult restoreExisting(ServerLevel level,
                                         LivingEntity entity,
                                         CompoundTag snapshot,
                                         UUID expectedUuid,
                                         String expectedTypeId,
                                         double x,
                                         double y,
                                         double z,
                                         double motionX,
                                         double motionY,
                                         double motionZ,
                                         float yRot,
                                         float xRot,
                                         boolean noGravity,
                                         boolean onGround,
                                         float health,
                                         float absorptionAmount,
                                         int airSupply,
                                         int remainingFireTicks,
                                         int ticksFrozen,
                                         float fallDistance) {
        if (level == null || entity == null || snapshot == null || snapshot.m_128456_()) {
            return RestoreResult.FAILED;
        }
        // A null or empty expectedTypeId never matches in sameType, so it always ends here as
        // TYPE_MISMATCH.
        if (!sameType(entity, expectedTypeId)) {
            return RestoreResult.TYPE_MISMATCH;
        }

        CompoundTag tag;
        boolean fullNbtApplied = false;
        boolean compatibilityApplied = false;
        boolean requiresUnsupportedSpecialAdapter = false;
        try {
            tag = snapshot.m_6426_();
            // Pos and Rotation in the working tag are replaced by the target values, so a
            // whole-tag load already places the entity where forcePhysicalState will put it.
            normalizeEntitySnapshotTag(tag, expectedUuid, expectedTypeId, x, y, z, yRot, xRot);
            // Stored for choosing between ADAPTED_RESTORED and PARTIAL_RESTORED;
            // shouldAttemptFullNbtTransaction runs the same key scan again.
            requiresUnsupportedSpecialAdapter = requiresUnsupportedSpecialEntityAdapter(entity, tag);

            boolean canTryFullNbt = shouldAttemptFullNbtTransaction(entity, tag);
            if (canTryFullNbt) {
                try {
                    // deserializeNBT is tried first, with m_20258_ as the fallback; fullNbtApplied
                    // becomes true only when one of the two returns without throwing.
                    try {
                        entity.deserializeNBT(tag);
                    } catch (Throwable ignored) {
                        entity.m_20258_(tag);
                    }
                    fullNbtApplied = true;
                } catch (Throwable ignored) {
                    fullNbtApplied = false;
                }
            }

            // Runs even after a successful whole-tag load, so attributes, equipment, effects and
            // owner fields from the same tag are applied a second time.
            compatibilityApplied = applyCommonLivingStateFromSnapshot(entity, tag);
            // The caller's explicit arguments take precedence over anything the tag load set, and
            // these are the values verify then checks against.
            forcePhysicalState(entity, x, y, z, motionX, motionY, motionZ, yRot, xRot, noGravity, onGround,
                    health, absorptionAmount, airSupply, remainingFireTicks, ticksFrozen, fallDistance);
            stabilizeAfterTransaction(entity);

            // The checks use the caller's x, y, z and health rather than the values in the tag.
            if (!verify(entity, expectedTypeId, x, y, z, health)) {
                return RestoreResult.NEEDS_RETRY;
            }
            if (fullNbtApplied) {
                return RestoreResult.RESTORED;
            }
            if (!requiresUnsupportedSpecialAdapter) {
                return RestoreResult.ADAPTED_RESTORED;
            }
            return RestoreResult.PARTIAL_RESTORED;
        } catch (Throwable ignored) {
            return RestoreResult.FAILED;
        }
    }

    public RespawnResult respawnFromSnapshot(ServerLevel level,
                                             CompoundTag snapshot,
                                             UUID expectedUuid,
                                             String expectedTypeId,
                                             double x,
                                             double y,
                                             double z,
                                             double motionX,
                                             double motionY,
                                             double motionZ,
                                             float yRot,
                                             float xRot,
                                             boolean noGravity,
                                             boolean onGround,
                                             float health,
                                             float absorptionAmount,
                                             int airSupply,
                                             int remainingFireTicks,
                                             int ticksFrozen,
                                             float fallDistance) {
        if (level == null || snapshot == null || snapshot.m_128456_()) {
            return RespawnResult.failed(null);
        }
        // A duplicate guard: a living entity of the expected type that already holds this UUID and
        // is not m_213877_ stops the respawn and is handed back in a failed result.
        if (expectedUuid != null) {
            Entity existing = level.m_8791_(expectedUuid);
            if (existing instanceof LivingEntity existingLiving
                    && !existingLiving.m_213877_()
                    && sameType(existingLiving, expectedTypeId)) {
                return RespawnResult.failed(existingLiving);
            }
        }

        try {
            CompoundTag tag = snapshot.m_6426_();
            normalizeEntitySnapshotTag(tag, expectedUuid, expectedTypeId, x, y, z, yRot, xRot);

            // A one-element array lets the lambda below publish the added entity, because locals
            // captured by a lambda must be effectively final.
            final Entity[] created = new Entity[] { null };
            EntityType.m_20642_(tag, level).ifPresent(entity -> {
                // A created entity that is not a LivingEntity, or whose type does not match, is
                // dropped here; created[0] stays null and the result becomes failed(null).
                if (!(entity instanceof LivingEntity living)) {
                    return;
                }
                if (!sameType(living, expectedTypeId)) {
                    return;
                }
                // State is forced and stabilized before m_7967_, so the entity enters the level
                // already at the target values.
                forcePhysicalState(living, x, y, z, motionX, motionY, motionZ, yRot, xRot, noGravity, onGround,
                        health, absorptionAmount, airSupply, remainingFireTicks, ticksFrozen, fallDistance);
                stabilizeAfterTransaction(living);
                // A second check just before adding: if anything now holds the UUID, even an
                // entity that the first check ignored (another type, or one that is m_213877_),
                // the new entity is not added.
                if (expectedUuid != null && level.m_8791_(expectedUuid) != null) {
                    return;
                }
                // created[0] is set only when m_7967_ returns true.
                if (level.m_7967_(living)) {
                    created[0] = living;
                }
            });

            // An entity that was already added but fails verify is still returned inside failed,
            // so a non-null entity in a failed result can mean either this case or the duplicate
            // from the first check.
            if (created[0] instanceof LivingEntity living
                    && verify(living, expectedTypeId, x, y, z, health)) {
                return RespawnResult.restored(living);
            }
            return RespawnResult.failed(created[0]);
        } catch (Throwable ignored) {
            return RespawnResult.failed(null);
        }
    }

    /**
     * Fails for a null entity, for one that is m_213877_ or m_21224_, and for a type mismatch.
     * Expected health goes through the same Mth.m_14036_ call with 0.1 and m_21233_ that
     * forcePhysicalState applies to the health it sets, so both sides are bounded alike before the
     * 0.05 comparison.
     */
    public boolean verify(LivingEntity entity,
                          String expectedTypeId,
                          double x,
                          double y,
                          double z,
                          float expectedHealth) {
        if (entity == null || entity.m_213877_() || entity.m_21224_()) {
            return false;
        }
        if (!sameType(entity, expectedTypeId)) {
            return false;
        }
        double dx = entity.m_20185_() - x;
        double dy = entity.m_20186_() - y;
        double dz = entity.m_20189_() - z;
        // Example: an entity at (1, 1, 1) measured against a target of (0, 0, 0) gives 3.0, which
        // is above 2.25 and fails.
        if (dx * dx + dy * dy + dz * dz > VERIFY_POSITION_TOLERANCE_SQR) {
            return false;
        }
        float clampedExpectedHealth = Mth.m_14036_(expectedHealth, 0.1F, entity.m_21233_());
        return Math.abs(entity.m_21223_() - clampedExpectedHealth) <= VERIFY_HEALTH_TOLERANCE;
    }

    /**
     * Replaces id only for a non-empty typeId and UUID only for a non-null uuid. Pos is always
     * replaced with an [x, y, z] list of doubles and Rotation with a [yRot, xRot] list of floats.
     */
    private void normalizeEntitySnapshotTag(CompoundTag tag,
                                            UUID uuid,
                                            String typeId,
                                            double x,
                                            double y,
                                            double z,
                                            float yRot,
                                            float xRot) {
        if (tag == null) {
            return;
        }
        if (typeId != null && !typeId.isEmpty()) {
            tag.m_128359_("id", typeId);
        }
        if (uuid != null) {
            tag.m_128362_("UUID", uuid);
        }

        ListTag pos = new ListTag();
        pos.add(DoubleTag.m_128500_(x));
        pos.add(DoubleTag.m_128500_(y));
        pos.add(DoubleTag.m_128500_(z));
        tag.m_128365_("Pos", pos);

        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot));
        rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
    }

    /**
     * Applies the caller's physical values to the entity. It is shared by both restore paths, so
     * the whole-tag load and the respawn both end with the same forced state.
     */
    private void forcePhysicalState(LivingEntity entity,
                                    double x,
                                    double y,
                                    double z,
                                    double motionX,
                                    double motionY,
                                    double motionZ,
                                    float yRot,
                                    float xRot,
                                    boolean noGravity,
                                    boolean onGround,
                                    float health,
                                    float absorptionAmount,
                                    int airSupply,
                                    int remainingFireTicks,
                                    int ticksFrozen,
                                    float fallDistance) {
        if (entity == null) {
            return;
        }

        // m_7678_ is called only when m_20159_ is false and the entity is farther than 0.001 from
        // the target (squared, 1.0E-6) or either angle differs by more than 0.01. Otherwise its
        // position and rotation are left untouched.
        if (!entity.m_20159_()) {
            double dx = entity.m_20185_() - x;
            double dy = entity.m_20186_() - y;
            double dz = entity.m_20189_() - z;
            boolean positionDifferent = dx * dx + dy * dy + dz * dz > 1.0E-6D;
            boolean rotationDifferent = Math.abs(entity.m_146908_() - yRot) > 0.01F
                    || Math.abs(entity.m_146909_() - xRot) > 0.01F;
            if (positionDifferent || rotationDifferent) {
                entity.m_7678_(x, y, z, yRot, xRot);
            }
        }

        entity.m_20256_(Vec3.f_82478_);

        entity.m_20242_(noGravity);
        entity.m_6853_(onGround);
        // Negative inputs are raised to zero for absorption, fire ticks, freeze ticks and fall
        // distance; air supply goes through Mth.m_14045_ with 0 and m_6062_ as bounds.
        entity.m_7911_(Math.max(0.0F, absorptionAmount));
        entity.m_20301_(Mth.m_14045_(airSupply, 0, entity.m_6062_()));
        entity.m_7311_(Math.max(0, remainingFireTicks));
        entity.m_146917_(Math.max(0, ticksFrozen));
        entity.f_19789_ = Math.max(0.0F, fallDistance);
        // Health is bounded by 0.1 and m_21233_ through the same call that verify uses, so a value
        // forced here always compares equal to the expected value there.
        entity.m_21153_(Mth.m_14036_(health, 0.1F, entity.m_21233_()));
        entity.f_19812_ = true;
    }

    /**
     * Calls m_6703_(null) and m_6598_(null) on every entity. Mob instances also get m_26573_ on
     * their m_21573_ object, m_6710_(null) and m_21561_(false), so that whatever these held after
     * the load is reset.
     */
    private void stabilizeAfterTransaction(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        entity.m_6703_(null);
        entity.m_6598_(null);
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
            mob.m_21561_(false);
        }
    }

    /**
     * The whole-tag load is skipped when m_20159_ is true, when m_20197_ is non-empty, when the
     * tag has a Passengers key, or when any special key is present; restoreExisting then relies on
     * the piecewise path alone.
     */
    private boolean shouldAttemptFullNbtTransaction(LivingEntity entity, CompoundTag snapshot) {
        if (entity == null || snapshot == null || snapshot.m_128456_()) {
            return false;
        }
        if (entity.m_20159_() || !entity.m_20197_().isEmpty()) {
            return false;
        }
        if (snapshot.m_128441_("Passengers")) {
            return false;
        }
        return !requiresUnsupportedSpecialEntityAdapter(entity, snapshot);
    }

    /**
     * A null entity or an empty tag counts as needing an adapter. Keys are matched
     * case-insensitively by substring, so "ForgeCaps" matches, and any key containing "part"
     * matches even without "multipart".
     */
    private boolean requiresUnsupportedSpecialEntityAdapter(LivingEntity entity, CompoundTag snapshot) {
        if (entity == null || snapshot == null || snapshot.m_128456_()) {
            return true;
        }
        return snapshotHasKeyContaining(snapshot, "multipart")
                || snapshotHasKeyContaining(snapshot, "segment")
                || snapshotHasKeyContaining(snapshot, "part")
                || snapshotHasKeyContaining(snapshot, "boss")
                || snapshotHasKeyContaining(snapshot, "phase")
                || snapshotHasKeyContaining(snapshot, "forgecaps")
                || snapshotHasKeyContaining(snapshot, "capabilities");
    }

    /**
     * Uses |= rather than || so all four steps run even after one of them succeeds; true means at
     * least one step applied something.
     */
    private boolean applyCommonLivingStateFromSnapshot(LivingEntity entity, CompoundTag snapshot) {
        if (entity == null || snapshot == null || snapshot.m_128456_()) {
            return false;
        }

        boolean restored = false;
        restored |= restoreAttributesFromSnapshot(entity, snapshot);
        restored |= restoreEquipmentFromSnapshot(entity, snapshot);
        restored |= restoreEffectsFromSnapshot(entity, snapshot);
        restored |= restoreOwnershipStateFromSnapshot(entity, snapshot);
        return restored;
    }

    private boolean restoreAttributesFromSnapshot(LivingEntity entity, CompoundTag snapshot) {
        if (entity == null || snapshot == null || !snapshot.m_128441_("Attributes")) {
            return false;
        }
        try {
            // 10 is the NBT compound tag type, so only compound elements are requested.
            ListTag attributes = snapshot.m_128437_("Attributes", 10);
            if (attributes.isEmpty()) {
                return false;
            }
            // Any throw from m_22168_ yields false instead of aborting the whole restore.
            entity.m_21204_().m_22168_(attributes);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean restoreEquipmentFromSnapshot(LivingEntity entity, CompoundTag snapshot) {
        if (entity == null || snapshot == null) {
            return false;
        }
        boolean restored = false;
        // HandItems index 0 goes to MAINHAND and index 1 to OFFHAND; with a shorter list, the
        // slots it does not reach keep their current items.
        if (snapshot.m_128441_("HandItems")) {
            ListTag handItems = snapshot.m_128437_("HandItems", 10);
            if (handItems.size() > 0) {
                entity.m_8061_(EquipmentSlot.MAINHAND, ItemStack.m_41712_(handItems.m_128728_(0)));
                restored = true;
            }
            if (handItems.size() > 1) {
                entity.m_8061_(EquipmentSlot.OFFHAND, ItemStack.m_41712_(handItems.m_128728_(1)));
                restored = true;
            }
        }
        // ArmorItems indices 0 to 3 go to FEET, LEGS, CHEST and HEAD in that order; for example, a
        // two-entry list sets only FEET and LEGS.
        if (snapshot.m_128441_("ArmorItems")) {
            ListTag armorItems = snapshot.m_128437_("ArmorItems", 10);
            if (armorItems.size() > 0) {
                entity.m_8061_(EquipmentSlot.FEET, ItemStack.m_41712_(armorItems.m_128728_(0)));
                restored = true;
            }
            if (armorItems.size() > 1) {
                entity.m_8061_(EquipmentSlot.LEGS, ItemStack.m_41712_(armorItems.m_128728_(1)));
                restored = true;
            }
            if (armorItems.size() > 2) {
                entity.m_8061_(EquipmentSlot.CHEST, ItemStack.m_41712_(armorItems.m_128728_(2)));
                restored = true;
            }
            if (armorItems.size() > 3) {
                entity.m_8061_(EquipmentSlot.HEAD, ItemStack.m_41712_(armorItems.m_128728_(3)));
                restored = true;
            }
        }
        return restored;
    }

    private boolean restoreEffectsFromSnapshot(LivingEntity entity, CompoundTag snapshot) {
        if (entity == null || snapshot == null) {
            return false;
        }
        // The lower-case key wins when both are present; with neither key, m_21219_ is not called
        // and the current effects are left alone.
        String effectsKey = null;
        if (snapshot.m_128441_("active_effects")) {
            effectsKey = "active_effects";
        } else if (snapshot.m_128441_("ActiveEffects")) {
            effectsKey = "ActiveEffects";
        }
        if (effectsKey == null) {
            return false;
        }

        ListTag effects = snapshot.m_128437_(effectsKey, 10);
        // m_21219_ is called before the list is replayed, and true is returned even when the list
        // is empty or no entry yields an effect.
        entity.m_21219_();
        for (int i = 0; i < effects.size(); i++) {
            CompoundTag effectTag = effects.m_128728_(i);
            MobEffectInstance effect = MobEffectInstance.m_19560_(effectTag);
            // Entries for which m_19560_ returns null are skipped without affecting the others.
            if (effect != null) {
                entity.m_7292_(effect);
            }
        }
        return true;
    }

    /**
     * Each setter name is looked up reflectively and skipped if the entity's class lacks it, so
     * one snapshot field may drive several candidate methods. For example, Sitting tries three
     * names and counts as restored if any one of them is found and runs.
     */
    private boolean restoreOwnershipStateFromSnapshot(LivingEntity entity, CompoundTag snapshot) {
        if (entity == null || snapshot == null || snapshot.m_128456_()) {
            return false;
        }

        boolean restored = false;
        UUID ownerId = ownerUuidFromSnapshot(snapshot);
        if (ownerId != null) {
            restored |= invokeUuidSetter(entity, "m_21816_", ownerId);
            restored |= invokeUuidSetter(entity, "setOwner", ownerId);
        }
        if (snapshot.m_128441_("Tame")) {
            restored |= invokeBooleanSetter(entity, "m_7105_", snapshot.m_128471_("Tame"));
        }
        if (snapshot.m_128441_("Sitting")) {
            boolean sitting = snapshot.m_128471_("Sitting");
            restored |= invokeBooleanSetter(entity, "m_21839_", sitting);
            restored |= invokeBooleanSetter(entity, "m_21837_", sitting);
            restored |= invokeBooleanSetter(entity, "setSitting", sitting);
        }
        if (snapshot.m_128441_("InLove")) {
            restored |= invokeIntSetter(entity, "m_27601_", snapshot.m_128451_("InLove"));
        }
        return restored;
    }

    /**
     * Keys are tried in a fixed order (Owner, OwnerUUID, owner, owner_uuid), and the first one
     * that yields a UUID wins.
     */
    private UUID ownerUuidFromSnapshot(CompoundTag snapshot) {
        if (snapshot == null || snapshot.m_128456_()) {
            return null;
        }
        UUID ownerId = uuidFromSnapshotKey(snapshot, "Owner");
        if (ownerId != null) {
            return ownerId;
        }
        ownerId = uuidFromSnapshotKey(snapshot, "OwnerUUID");
        if (ownerId != null) {
            return ownerId;
        }
        ownerId = uuidFromSnapshotKey(snapshot, "owner");
        if (ownerId != null) {
            return ownerId;
        }
        return uuidFromSnapshotKey(snapshot, "owner_uuid");
    }

    /**
     * First tries m_128403_ and m_128342_ on the key. If that check is false or throws, it reads
     * the value with m_128461_ and parses it with UUID.fromString, giving null for an empty or
     * malformed string.
     */
    private UUID uuidFromSnapshotKey(CompoundTag snapshot, String key) {
        if (snapshot == null || key == null || key.isEmpty() || !snapshot.m_128441_(key)) {
            return null;
        }
        try {
            if (snapshot.m_128403_(key)) {
                return snapshot.m_128342_(key);
            }
        } catch (Throwable ignored) {
            // Fall back to string parsing below.
        }
        try {
            String value = snapshot.m_128461_(key);
            if (value == null || value.isEmpty()) {
                return null;
            }
            return UUID.fromString(value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean invokeUuidSetter(LivingEntity entity, String methodName, UUID value) {
        if (entity == null || methodName == null || methodName.isEmpty() || value == null) {
            return false;
        }
        return invokeReflectiveSetter(entity, methodName, UUID.class, value);
    }

    private boolean invokeBooleanSetter(LivingEntity entity, String methodName, boolean value) {
        if (entity == null || methodName == null || methodName.isEmpty()) {
            return false;
        }
        return invokeReflectiveSetter(entity, methodName, boolean.class, value);
    }

    private boolean invokeIntSetter(LivingEntity entity, String methodName, int value) {
        if (entity == null || methodName == null || methodName.isEmpty()) {
            return false;
        }
        return invokeReflectiveSetter(entity, methodName, int.class, value);
    }

    /**
     * setAccessible lets non-public methods found by findMethod be called; a failure there, or a
     * throw inside the invoked method, returns false.
     */
    private boolean invokeReflectiveSetter(LivingEntity entity, String methodName, Class<?> parameterType, Object value) {
        if (entity == null || methodName == null || parameterType == null) {
            return false;
        }
        Method method = findMethod(entity.getClass(), methodName, parameterType);
        if (method == null) {
            return false;
        }
        try {
            method.setAccessible(true);
            method.invoke(entity, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks declared methods from the runtime class up through its superclasses, stopping before
     * Object, so non-public methods of ancestors are found. A failure other than
     * NoSuchMethodException ends the search with null. The parameter type must match exactly
     * (boolean.class, not Boolean.class), and the final getMethod call covers public methods,
     * including those inherited from interfaces.
     */
    private Method findMethod(Class<?> type, String methodName, Class<?> parameterType) {
        Class<?> cursor = type;
        while (cursor != null && cursor != Object.class) {
            try {
                return cursor.getDeclaredMethod(methodName, parameterType);
            } catch (NoSuchMethodException ignored) {
                cursor = cursor.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        try {
            return type.getMethod(methodName, parameterType);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean snapshotHasKeyContaining(CompoundTag snapshot, String needle) {
        if (snapshot == null || needle == null || needle.isEmpty()) {
            return false;
        }
        // Both the needle and each key are lower-cased with Locale.ROOT, so the match does not
        // depend on the default locale.
        String normalizedNeedle = needle.toLowerCase(Locale.ROOT);
        for (String key : snapshot.m_128431_()) {
            if (key != null && key.toLowerCase(Locale.ROOT).contains(normalizedNeedle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the registry key text ignoring case, so "MINECRAFT:ZOMBIE" matches
     * minecraft:zombie; a null or empty expectedTypeId never matches.
     */
    private boolean sameType(Entity entity, String expectedTypeId) {
        if (entity == null || expectedTypeId == null || expectedTypeId.isEmpty()) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return key != null && key.toString().equalsIgnoreCase(expectedTypeId);
    }

    public enum RestoreResult {
        RESTORED,
        ADAPTED_RESTORED,
        /**
         * Special keys kept the whole-tag load from being tried, so only the piecewise fields were
         * applied.
         */
        PARTIAL_RESTORED,
        /**
         * State was applied, but verify rejected the type, position or health.
         */
        NEEDS_RETRY,
        TYPE_MISMATCH,
        FAILED
    }

    /**
     * Pairs a success flag with an entity that can be non-null even on failure: either the
     * existing duplicate or a spawned entity that did not pass verify.
     */
    public static final class RespawnResult {
        private final boolean restored;
        private final Entity entity;

        private RespawnResult(boolean restored, Entity entity) {
            this.restored = restored;
            this.entity = entity;
        }

        public static RespawnResult restored(Entity entity) {
            return new RespawnResult(true, entity);
        }

        public static RespawnResult failed(Entity entity) {
            return new RespawnResult(false, entity);
        }

        public boolean restored() {
            return restored;
        }

        public Entity entity() {
            return entity;
        }
    }
}

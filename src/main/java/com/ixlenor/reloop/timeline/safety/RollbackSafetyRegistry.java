/*
 * Decides how each entity in a boss arena is handled during a rollback, by matching its lowercased
 * type id and full class name against keyword lists. classifyEntityForBossArena applies the
 * predicates in a fixed priority order, and the boolean helpers give narrower views of the same
 * rules for callers that already know the entity kind. A static map keyed by type id (or class
 * name when the id is empty) counts rollback failures per entity type. Two or more failures within
 * 36000 ticks force SOFT_PROTECT until the entry expires, either lazily on lookup or through
 * clearExpired.
 */
package com.ixlenor.reloop.timeline.safety;

import com.ixlenor.reloop.config.ReLoopConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;

public final class RollbackSafetyRegistry {
    /**
     * 20 * 60 * 30 = 36000 ticks; an entry expires only when the elapsed time is strictly greater
     * than this.
     */
    private static final long ENTITY_FAILURE_MEMORY_TICKS = 20L * 60L * 30L;
    /**
     * Failure count at which a type becomes soft-protected; a single failure is remembered but
     * changes nothing.
     */
    private static final int ENTITY_FAILURE_SOFT_PROTECT_THRESHOLD = 2;
    /**
     * Keyed by normalizeKey output, so all entities of one type share a single counter.
     */
    private static final Map<String, EntityFailureMemory> ENTITY_FAILURE_MEMORY = new HashMap<>();

    private RollbackSafetyRegistry() {
    }

    public enum EntityRollbackPolicy {
        GENERIC_ROLLBACK,
        HARD_SNAPSHOT,
        SOFT_PROTECT,
        RUNTIME_CLEANUP,
        DO_NOT_TOUCH
    }

    /**
     * Order decides overlaps: the first matching check wins. For example, a living entity with id
     * "mod:boss_missile" hits the projectile check and gets RUNTIME_CLEANUP before the boss check
     * is reached. An id "mod:turret" that also matches the boss keywords is caught by
     * isBossMainEntity's mechanic exclusion and so falls to SOFT_PROTECT.
     */
    public static EntityRollbackPolicy classifyEntityForBossArena(Entity entity, long gameTime) {
        if (entity == null || entity instanceof ServerPlayer) {
            return EntityRollbackPolicy.DO_NOT_TOUCH;
        }
        // Failure memory outranks every keyword rule; only null and players are decided earlier.
        if (isTemporarilySoftProtected(entity, gameTime)) {
            return EntityRollbackPolicy.SOFT_PROTECT;
        }
        if (isHardRuntimeProjectileOrHazard(entity) || isClearlyRuntimeBossEffect(entity)) {
            return EntityRollbackPolicy.RUNTIME_CLEANUP;
        }
        if (isBossMainEntity(entity)) {
            // Boss main entities are removed like runtime effects rather than snapshotted.
            return EntityRollbackPolicy.RUNTIME_CLEANUP;
        }
        if (isPersistentMechanicEntity(entity) || isLazyVisualOrInteractionEntity(entity)) {
            return EntityRollbackPolicy.SOFT_PROTECT;
        }
        if (isStaticDecorationEntity(entity) || isActivatorLikeEntity(entity)) {
            return EntityRollbackPolicy.HARD_SNAPSHOT;
        }
        if (entity instanceof LivingEntity) {
            return EntityRollbackPolicy.GENERIC_ROLLBACK;
        }
        // A non-living entity that matched no list is snapshotted by default.
        return EntityRollbackPolicy.HARD_SNAPSHOT;
    }

    /**
     * Unlike classifyEntityForBossArena, projectile and effect checks are not consulted, and
     * activator-like living entities count as "avoid" even though the classifier would give them
     * HARD_SNAPSHOT.
     */
    public static boolean shouldAvoidGenericLivingRollback(LivingEntity entity, long gameTime) {
        if (entity == null || entity instanceof ServerPlayer) {
            return true;
        }
        if (isTemporarilySoftProtected(entity, gameTime)) {
            return true;
        }
        if (isBossMainEntity(entity)) {
            return true;
        }
        return isPersistentMechanicEntity(entity)
                || isLazyVisualOrInteractionEntity(entity)
                || isActivatorLikeEntity(entity);
    }

    /**
     * Ignores failure memory and boss status, so a boss main entity returns true here. Null and
     * players return false, the opposite of the avoid check above.
     */
    public static boolean shouldCleanupPostCheckpointLivingEntity(LivingEntity entity, long gameTime) {
        if (entity == null || entity instanceof ServerPlayer) {
            return false;
        }
        return !(isPersistentMechanicEntity(entity)
                || isLazyVisualOrInteractionEntity(entity)
                || isActivatorLikeEntity(entity));
    }

    /**
     * Needs no null check because both predicates return false for null.
     */
    public static boolean isRuntimeCleanupEntity(Entity entity) {
        return isHardRuntimeProjectileOrHazard(entity) || isClearlyRuntimeBossEffect(entity);
    }

    public static boolean isSoftProtectEntity(Entity entity, long gameTime) {
        if (entity == null || entity instanceof ServerPlayer) {
            return false;
        }
        return isTemporarilySoftProtected(entity, gameTime)
                || isPersistentMechanicEntity(entity)
                || isLazyVisualOrInteractionEntity(entity);
    }

    /**
     * Returns true exactly when classifyEntityForBossArena would return HARD_SNAPSHOT: the same
     * exclusions, then decoration, activator or non-living.
     */
    public static boolean isHardSnapshotEntity(Entity entity, long gameTime) {
        if (entity == null || entity instanceof ServerPlayer) {
            return false;
        }
        if (isSoftProtectEntity(entity, gameTime) || isRuntimeCleanupEntity(entity) || isBossMainEntity(entity)) {
            return false;
        }
        return isStaticDecorationEntity(entity)
                || isActivatorLikeEntity(entity)
                || !(entity instanceof LivingEntity);
    }

    public static void rememberEntityRollbackFailure(Entity entity, String reason, long gameTime) {
        if (entity == null) {
            return;
        }
        rememberEntityRollbackFailure(entityTypeId(entity), entity.getClass().getName(), reason, gameTime);
    }

    /**
     * The key is empty only when both the type id and the class name are null or empty, and such
     * failures are dropped. Every other call increments the counter and refreshes the timestamp,
     * so a type that keeps failing never ages out.
     */
    public static void rememberEntityRollbackFailure(String typeId, String className, String reason, long gameTime) {
        String key = normalizeKey(typeId, className);
        if (key.isEmpty()) {
            return;
        }
        EntityFailureMemory memory = ENTITY_FAILURE_MEMORY.computeIfAbsent(key, ignored -> new EntityFailureMemory());
        memory.failures++;
        // Negative times are stored as 0.
        memory.lastFailureGameTime = Math.max(0L, gameTime);
        memory.lastReason = reason == null ? "" : reason;
    }

    /**
     * Example: for a failure stored at 1000, clearExpired(37000) keeps it (difference 36000),
     * while clearExpired(37001) removes it. Null values are removed too.
     */
    public static void clearExpired(long gameTime) {
        ENTITY_FAILURE_MEMORY.entrySet().removeIf(entry -> {
            EntityFailureMemory memory = entry.getValue();
            return memory == null || gameTime - memory.lastFailureGameTime > ENTITY_FAILURE_MEMORY_TICKS;
        });
    }

    /**
     * Expired entries are deleted here on read, so the map also shrinks without clearExpired. An
     * entry below the threshold is kept and keeps counting.
     */
    private static boolean isTemporarilySoftProtected(Entity entity, long gameTime) {
        if (entity == null) {
            return false;
        }
        String key = normalizeKey(entityTypeId(entity), entity.getClass().getName());
        EntityFailureMemory memory = ENTITY_FAILURE_MEMORY.get(key);
        if (memory == null) {
            return false;
        }
        if (gameTime - memory.lastFailureGameTime > ENTITY_FAILURE_MEMORY_TICKS) {
            ENTITY_FAILURE_MEMORY.remove(key);
            return false;
        }
        return memory.failures >= ENTITY_FAILURE_SOFT_PROTECT_THRESHOLD;
    }

    public static boolean isBossMainEntity(Entity entity) {
        // Non-living entities are never bosses, whatever their name.
        if (!(entity instanceof LivingEntity livingEntity)) {
            return false;
        }
        if (entity instanceof EnderDragon || entity instanceof WitherBoss) {
            return true;
        }
        // Mechanic keywords veto the health and name tests below, so a big "core" or "crystal"
        // entity stays a mechanic. The dragon and wither are matched before this veto.
        if (isPersistentMechanicEntity(entity)) {
            return false;
        }
        String id = entityTypeId(entity);
        String className = className(entity);
        // The config threshold can only raise the bar: a configured value below 80 still requires
        // 80. The value from m_21233_ is compared against it. The class name is tested only for
        // "boss", while the id has a wider list; for example, "minecraft:elder_guardian" matches
        // on "guardian".
        return livingEntity.m_21233_() >= Math.max(80.0D, ReLoopConfig.bossHealthThreshold())
                || containsAny(id, "boss", "warden", "lich", "queen", "king", "champion", "guardian")
                || className.contains("boss");
    }

    public static boolean isPersistentMechanicEntity(Entity entity) {
        // Hazards are excluded first, so an id like "mod:crystal_missile" counts as a projectile,
        // not a mechanic.
        if (entity == null || isHardRuntimeProjectileOrHazard(entity)) {
            return false;
        }
        String id = entityTypeId(entity);
        String className = className(entity);
        // Id keywords use underscores, as registry ids do; the class list uses joined forms. The
        // class name includes its package, so package segments can match too.
        return containsAny(id,
                "cannon", "turret", "sentry", "obelisk", "monolith", "pylon", "reflector",
                "repair", "crystal", "core", "generator", "battery", "boss_spawner",
                "spawner_controller", "controller", "mechanic", "seal", "anchor",
                "altar", "pedestal", "totem", "terminal", "summoner", "gatekeeper", "dungeon_core")
                || containsAny(className,
                "cannon", "turret", "sentry", "obelisk", "monolith", "pylon", "reflector",
                "repair", "crystal", "core", "generator", "battery", "bossspawner",
                "spawnercontroller", "controller", "mechanic", "seal", "anchor",
                "altar", "pedestal", "totem", "terminal", "summoner", "gatekeeper", "dungeoncore");
    }

    /**
     * There is no hazard exclusion here, unlike isPersistentMechanicEntity, and the class list is
     * shorter than the id list.
     */
    public static boolean isLazyVisualOrInteractionEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        String id = entityTypeId(entity);
        String className = className(entity);
        return containsAny(id,
                "display", "visual", "model", "renderer", "render", "animation_controller",
                "animationcontroller", "interaction", "interact", "hitbox", "marker", "anchor",
                "hologram", "dialog", "dialogue", "statue", "dummy", "npc_visual", "fake", "controller_visual")
                || containsAny(className,
                "display", "visual", "model", "renderer", "render", "animationcontroller",
                "animation_controller", "interaction", "interact", "hitbox", "marker", "anchor",
                "hologram", "dialog", "statue", "dummy", "fake");
    }

    /**
     * Pure substring match. Shared words like "display", "model" and "marker" also satisfy
     * isLazyVisualOrInteractionEntity, which the classifier checks first.
     */
    public static boolean isStaticDecorationEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        String id = entityTypeId(entity);
        String className = className(entity);
        return containsAny(id, "armor_stand", "item_frame", "painting", "display", "statue",
                "trophy", "pedestal", "hologram", "decoration", "marker", "dummy", "model")
                || containsAny(className, "decoration", "display", "statue", "hologram", "model", "marker");
    }

    /**
     * "boss" appears here as well, so a non-living entity with "boss" in its id ends up
     * HARD_SNAPSHOT through this check.
     */
    public static boolean isActivatorLikeEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        String id = entityTypeId(entity);
        String className = className(entity);
        return containsAny(id, "npc", "merchant", "quest", "dialog", "dialogue", "talk", "trigger",
                "controller", "interact", "interaction", "altar", "ritual", "summon", "boss", "challenge",
                "trial", "seal", "gatekeeper", "dungeon_core")
                || containsAny(className, "npc", "quest", "dialog", "interact", "interaction",
                "trigger", "controller", "altar", "ritual", "summon", "challenge", "trial",
                "gatekeeper", "dungeoncore");
    }

    /**
     * The class name is checked only for generic words, while the id also lists specific
     * vanilla-style projectile names.
     */
    public static boolean isHardRuntimeProjectileOrHazard(Entity entity) {
        if (entity == null) {
            return false;
        }
        String id = entityTypeId(entity);
        String className = className(entity);
        return containsAny(id, "arrow", "trident", "fireball", "potion", "snowball", "egg",
                "falling_block", "tnt", "projectile", "missile", "bomb", "explosion",
                "boulder", "rock", "meteor", "grenade")
                || containsAny(className, "projectile", "missile", "bomb", "explosion", "thrown");
    }

    public static boolean isClearlyRuntimeBossEffect(Entity entity) {
        if (entity == null) {
            return false;
        }
        String id = entityTypeId(entity);
        String className = className(entity);
        // Already includes every hazard, so isRuntimeCleanupEntity gives the same answer as this
        // method alone.
        return isHardRuntimeProjectileOrHazard(entity)
                || containsAny(id, "spell", "beam", "laser", "shockwave", "slash", "aoe",
                "attack", "damage", "aura_attack", "hit_effect", "strike", "blast", "wave")
                || containsAny(className, "spell", "beam", "laser", "shockwave", "attack", "damage", "strike", "blast");
    }

    /**
     * Unlike the other predicates, null counts as transient. Mechanic and visual matches win over
     * every transient keyword.
     */
    public static boolean isTransientEntity(Entity entity) {
        if (entity == null) {
            return true;
        }
        if (isPersistentMechanicEntity(entity) || isLazyVisualOrInteractionEntity(entity)) {
            return false;
        }
        String id = entityTypeId(entity);
        String className = className(entity);
        return containsAny(id, "experience_orb", "xp_orb", "falling_block", "primed_tnt",
                "projectile", "temporary", "transient")
                || (id.contains("item") && !id.contains("item_frame"))
                || className.contains("temporary")
                || className.contains("transient")
                || className.contains("thrown");
    }

    public static String entityTypeId(Entity entity) {
        if (entity == null) {
            return "";
        }
        // Returns "" for null so keys and keyword checks never see null. Lowercasing with
        // Locale.ROOT keeps the result independent of the server's default locale.
        return String.valueOf(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_())).toLowerCase(Locale.ROOT);
    }

    private static String className(Entity entity) {
        if (entity == null) {
            return "";
        }
        return entity.getClass().getName().toLowerCase(Locale.ROOT);
    }

    private static boolean containsAny(String value, String... needles) {
        // Empty or null values never match; null or empty needles are skipped instead of matching
        // everything.
        if (value == null || value.isEmpty() || needles == null) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            if (needle != null && !needle.isEmpty() && lower.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type id is preferred, and the class name is used only when the id is empty. Both are
     * lowercased, so keys that differ only in case collide.
     */
    private static String normalizeKey(String typeId, String className) {
        String type = typeId == null ? "" : typeId.toLowerCase(Locale.ROOT);
        String clazz = className == null ? "" : className.toLowerCase(Locale.ROOT);
        if (!type.isEmpty()) {
            return type;
        }
        return clazz;
    }

    /**
     * A mutable per-key record, updated in place by rememberEntityRollbackFailure and read by
     * isTemporarilySoftProtected and clearExpired.
     */
    private static final class EntityFailureMemory {
        private int failures;
        private long lastFailureGameTime;
        private String lastReason = "";
    }
}

/*
 * Declares the mod's Forge configuration: one shared builder collects every toggle and ranged
 * number, and SPEC is built from it once all of them are defined. Static accessors read the live
 * value of each entry on every call. enforceRequiredConfig raises a few entries to fixed values or
 * minimums, overriding what the file holds, and saves the spec once if anything changed. Java runs
 * static initializers in textual order, so SPEC must stay below every define call; an entry
 * declared after it would not be part of the built spec.
 */
package com.ixlenor.reloop.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ReLoopConfig {
    /**
     * Every entry below is added to this one builder. No push or pop calls are made, so every key
     * sits at the top level of the config with no sections.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * enforceRequiredConfig forces this to true, so a false written in the file lasts only until
     * that method runs.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_RETURN_SYSTEM = BUILDER
            .define("enableReturnSystem", true);

    /**
     * Read through enableDebugLog, which falls back to this default of false when reading throws.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_DEBUG_LOG = BUILDER
            .define("enableDebugLog", false);

    /**
     * Also forced to true by enforceRequiredConfig, like the return-system toggle.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_EXPERIMENTAL_PLAYER_RETURN_ON_DEATH = BUILDER
            .define("enableExperimentalPlayerReturnOnDeath", true);

    /**
     * This class defines no accessor for this entry.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_TABOO = BUILDER
            .define("enableTaboo", false);

    /**
     * This class defines no accessor for this entry.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_SAFE_SOUND = BUILDER
            .define("enableSafeSound", true);

    /**
     * Gates returnSoundVolume as well as enableReturnSound: when false, the volume accessor yields
     * 0 whatever volume is stored.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_RETURN_SOUND = BUILDER
            .define("enableReturnSound", true);

    /**
     * Accepted range is 0.0 to 4.0. It is returned as a float, and only while the return sound is
     * enabled.
     */
    public static final ForgeConfigSpec.DoubleValue RETURN_SOUND_VOLUME = BUILDER
            .defineInRange("returnSoundVolume", 1.0D, 0.0D, 4.0D);

    /**
     * This class defines no accessor for this entry.
     */
    public static final ForgeConfigSpec.BooleanValue ALLOW_EXTERNAL_SOUND_BY_RESOURCE_PACK = BUILDER
            .define("allowExternalSoundByResourcePack", true);

    /**
     * Ticks at Minecraft's 20 per second: the default 12000 is 10 minutes and the range is 5
     * minutes to 1 hour. enforceRequiredConfig lifts anything below 12000 to 12000, so values from
     * 6000 to 11999 pass validation but do not survive that call.
     */
    public static final ForgeConfigSpec.IntValue CHECKPOINT_SAFE_DELAY_TICKS = BUILDER
            .defineInRange("checkpointSafeDelayTicks", 12000, 6000, 72000);

    public static final ForgeConfigSpec.BooleanValue ENABLE_CHECKPOINT_SET_NOTIFICATION = BUILDER
            .comment("Shows an action-bar notification whenever Re:Loop creates a checkpoint.")
            .define("enableCheckpointSetNotification", false);

    public static final ForgeConfigSpec.BooleanValue ENABLE_FORCE_CHECKPOINT_COMMAND = BUILDER
            .comment("Enables /reloop checkpoint force.")
            .define("enableForceCheckpointCommand", true);

    /**
     * The range 0 to 4 matches Minecraft's command permission levels.
     */
    public static final ForgeConfigSpec.IntValue FORCE_CHECKPOINT_PERMISSION_LEVEL = BUILDER
            .comment("Permission level required for /reloop checkpoint force. 0 allows normal players.")
            .defineInRange("forceCheckpointPermissionLevel", 0, 0, 4);

    /**
     * The default 600 ticks is 30 seconds. The range is 0 to 6000, and 0 sets no minimum age.
     */
    public static final ForgeConfigSpec.IntValue MIN_PLAYER_AGE_FOR_CHECKPOINT_TICKS = BUILDER
            .defineInRange("minPlayerAgeForCheckpointTicks", 600, 0, 6000);

    /**
     * The range is 0 to 600 ticks, with a default of 20, one second.
     */
    public static final ForgeConfigSpec.IntValue RETURN_DEBUG_LOG_THROTTLE_TICKS = BUILDER
            .defineInRange("returnDebugLogThrottleTicks", 20, 0, 600);

    public static final ForgeConfigSpec.BooleanValue ENABLE_VANILLA_RETURN_EFFECTS = BUILDER
            .define("enableVanillaReturnEffects", true);

    /**
     * The range is 0 to 100 ticks, up to 5 seconds.
     */
    public static final ForgeConfigSpec.IntValue RETURN_EFFECT_DURATION_TICKS = BUILDER
            .defineInRange("returnEffectDurationTicks", 25, 0, 100);

    public static final ForgeConfigSpec.BooleanValue ENABLE_RETURN_FOG_EFFECT = BUILDER
            .define("enableReturnFogEffect", true);

    /**
     * The range is 0 to 40 ticks, up to 2 seconds.
     */
    public static final ForgeConfigSpec.IntValue RETURN_FOG_DURATION_TICKS = BUILDER
            .defineInRange("returnFogDurationTicks", 14, 0, 40);

    public static final ForgeConfigSpec.BooleanValue ENABLE_LOOP_PROGRESSION = BUILDER
            .define("enableLoopProgression", true);

    /**
     * Each of the four per-return gains below accepts 0 to 100. A 0 is valid and gives no gain.
     */
    public static final ForgeConfigSpec.IntValue HOLDER_WITCH_SCENT_GAIN_PER_RETURN = BUILDER
            .defineInRange("holderWitchScentGainPerReturn", 8, 0, 100);

    public static final ForgeConfigSpec.IntValue RESTORED_PLAYER_AFFINITY_GAIN_PER_RETURN = BUILDER
            .defineInRange("restoredPlayerAffinityGainPerReturn", 4, 0, 100);

    public static final ForgeConfigSpec.IntValue RESTORED_PLAYER_MEMORY_GAIN_PER_RETURN = BUILDER
            .defineInRange("restoredPlayerMemoryGainPerReturn", 3, 0, 100);

    public static final ForgeConfigSpec.IntValue RESTORED_PLAYER_WITCH_SCENT_GAIN_PER_RETURN = BUILDER
            .defineInRange("restoredPlayerWitchScentGainPerReturn", 1, 0, 100);

    public static final ForgeConfigSpec.BooleanValue ENABLE_WITCH_SCENT_SYMPTOMS = BUILDER
            .define("enableWitchScentSymptoms", true);

    /**
     * The low, medium and high thresholds (20, 50, 80) are each validated only against their own 0
     * to 100 range. The spec does not check that they stay in ascending order.
     */
    public static final ForgeConfigSpec.IntValue WITCH_SCENT_LOW_THRESHOLD = BUILDER
            .defineInRange("witchScentLowThreshold", 20, 0, 100);

    public static final ForgeConfigSpec.IntValue WITCH_SCENT_MEDIUM_THRESHOLD = BUILDER
            .defineInRange("witchScentMediumThreshold", 50, 0, 100);

    public static final ForgeConfigSpec.IntValue WITCH_SCENT_HIGH_THRESHOLD = BUILDER
            .defineInRange("witchScentHighThreshold", 80, 0, 100);

    /**
     * The extra fog ticks per tier have ranges that grow with the tier: 0 to 40, 0 to 60 and 0 to
     * 80.
     */
    public static final ForgeConfigSpec.IntValue WITCH_SCENT_LOW_EXTRA_FOG_TICKS = BUILDER
            .defineInRange("witchScentLowExtraFogTicks", 2, 0, 40);

    public static final ForgeConfigSpec.IntValue WITCH_SCENT_MEDIUM_EXTRA_FOG_TICKS = BUILDER
            .defineInRange("witchScentMediumExtraFogTicks", 5, 0, 60);

    public static final ForgeConfigSpec.IntValue WITCH_SCENT_HIGH_EXTRA_FOG_TICKS = BUILDER
            .defineInRange("witchScentHighExtraFogTicks", 8, 0, 80);

    public static final ForgeConfigSpec.BooleanValue ENABLE_WITCH_SCENT_VANILLA_SYMPTOMS = BUILDER
            .define("enableWitchScentVanillaSymptoms", true);

    public static final ForgeConfigSpec.BooleanValue ENABLE_WITCH_SCENT_DECAY = BUILDER
            .define("enableWitchScentDecay", true);

    /**
     * The default 3600 ticks is 3 minutes, and the value may go up to 72000, one hour.
     */
    public static final ForgeConfigSpec.IntValue WITCH_SCENT_DECAY_GRACE_TICKS = BUILDER
            .defineInRange("witchScentDecayGraceTicks", 3600, 0, 72000);

    /**
     * The lower bound of 20 ticks means the interval is at least one second and never zero.
     */
    public static final ForgeConfigSpec.IntValue WITCH_SCENT_DECAY_INTERVAL_TICKS = BUILDER
            .defineInRange("witchScentDecayIntervalTicks", 1200, 20, 36000);

    /**
     * The minimum is 1, so a validated value is never zero.
     */
    public static final ForgeConfigSpec.IntValue WITCH_SCENT_DECAY_AMOUNT = BUILDER
            .defineInRange("witchScentDecayAmount", 2, 1, 100);

    public static final ForgeConfigSpec.BooleanValue ENABLE_WITCH_SCENT_AI = BUILDER
            .comment("Allows Witch's Scent to modify mob detection and target selection.")
            .define("enableWitchScentAi", true);

    /**
     * The range is 1 to 100 ticks, so the stored value is never zero. The default 10 is twice a
     * second.
     */
    public static final ForgeConfigSpec.IntValue WITCH_SCENT_AI_TICK_INTERVAL_TICKS = BUILDER
            .comment("How often Re:Loop reevaluates Witch's Scent targets.")
            .defineInRange("witchScentAiTickIntervalTicks", 10, 1, 100);

    /**
     * The base range accepts 8 to 128 and the maximum accepts 16 to 256. The two are validated
     * separately, so the spec allows a base above the maximum, for example base 100 with maximum
     * 50.
     */
    public static final ForgeConfigSpec.DoubleValue WITCH_SCENT_BASE_DETECTION_RANGE = BUILDER
            .comment("Detection range when Witch's Scent is very low.")
            .defineInRange("witchScentBaseDetectionRange", 24.0D, 8.0D, 128.0D);

    public static final ForgeConfigSpec.DoubleValue WITCH_SCENT_MAXIMUM_DETECTION_RANGE = BUILDER
            .comment("Maximum detection range at 100 Witch's Scent.")
            .defineInRange("witchScentMaximumDetectionRange", 72.0D, 16.0D, 256.0D);

    public static final ForgeConfigSpec.IntValue WITCH_SCENT_NEUTRAL_AGGRESSION_THRESHOLD = BUILDER
            .comment("Witch's Scent required before neutral mobs are forcibly attracted.")
            .defineInRange("witchScentNeutralAggressionThreshold", 35, 0, 100);

    public static final ForgeConfigSpec.BooleanValue ENABLE_WITCH_SCENT_ANIMAL_AGGRESSION = BUILDER
            .comment("Allows wild adult animals to become aggressive at high Witch's Scent.")
            .define("enableWitchScentAnimalAggression", true);

    public static final ForgeConfigSpec.IntValue WITCH_SCENT_ANIMAL_AGGRESSION_THRESHOLD = BUILDER
            .comment("Witch's Scent required before wild animals become aggressive.")
            .defineInRange("witchScentAnimalAggressionThreshold", 70, 0, 100);

    /**
     * A double from 0 to 100. At 0 the spec allows any better score to count.
     */
    public static final ForgeConfigSpec.DoubleValue WITCH_SCENT_TARGET_SWITCH_MARGIN = BUILDER
            .comment("How much better a scented target must score before a mob switches targets.")
            .defineInRange("witchScentTargetSwitchMargin", 8.0D, 0.0D, 100.0D);

    public static final ForgeConfigSpec.BooleanValue ENABLE_DEATH_PRESSURE = BUILDER
            .define("enableDeathPressure", true);

    /**
     * The four pressure thresholds (15, 40, 80, 140) each accept 0 to 10000 on their own. Their
     * ordering is not validated here.
     */
    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_LOW_THRESHOLD = BUILDER
            .defineInRange("deathPressureLowThreshold", 15, 0, 10000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_MEDIUM_THRESHOLD = BUILDER
            .defineInRange("deathPressureMediumThreshold", 40, 0, 10000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_HIGH_THRESHOLD = BUILDER
            .defineInRange("deathPressureHighThreshold", 80, 0, 10000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_EXTREME_THRESHOLD = BUILDER
            .defineInRange("deathPressureExtremeThreshold", 140, 0, 10000);

    /**
     * Default fog extras per tier are 40, 120, 240 and 600 ticks, that is 2, 6, 12 and 30 seconds.
     * Each upper bound grows with the tier, up to 36000.
     */
    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_LOW_EXTRA_FOG_TICKS = BUILDER
            .defineInRange("deathPressureLowExtraFogTicks", 40, 0, 6000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_MEDIUM_EXTRA_FOG_TICKS = BUILDER
            .defineInRange("deathPressureMediumExtraFogTicks", 120, 0, 12000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_HIGH_EXTRA_FOG_TICKS = BUILDER
            .defineInRange("deathPressureHighExtraFogTicks", 240, 0, 24000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_EXTREME_EXTRA_FOG_TICKS = BUILDER
            .defineInRange("deathPressureExtremeExtraFogTicks", 600, 0, 36000);

    /**
     * Max accepts 10 to 400 and min accepts 0 to 200. Each is checked alone, so a min larger than
     * the max (for example min 150, max 60) passes validation.
     */
    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_VISUAL_MAX_TICKS = BUILDER
            .defineInRange("deathPressureVisualMaxTicks", 60, 10, 400);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_VISUAL_MIN_TICKS = BUILDER
            .defineInRange("deathPressureVisualMinTicks", 20, 0, 200);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_RECOVERY_FADE_TICKS = BUILDER
            .defineInRange("deathPressureRecoveryFadeTicks", 10, 0, 100);

    /**
     * The default 4800 ticks is 4 minutes.
     */
    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_DECAY_GRACE_TICKS = BUILDER
            .comment("How long the player must survive without another Return before death pressure starts going down.")
            .defineInRange("deathPressureDecayGraceTicks", 4800, 0, 72000);

    /**
     * The lower bound of 20 keeps the interval at one second or more. The default 600 ticks is 30
     * seconds.
     */
    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_DECAY_INTERVAL_TICKS = BUILDER
            .comment("How often death pressure decays after the grace time.")
            .defineInRange("deathPressureDecayIntervalTicks", 600, 20, 12000);

    /**
     * The minimum is 1, so a validated value is never zero.
     */
    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_DECAY_AMOUNT = BUILDER
            .comment("How much death pressure is removed per decay interval.")
            .defineInRange("deathPressureDecayAmount", 3, 1, 1000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_NORMAL_DEATH_MAX_GAIN = BUILDER
            .comment("Maximum pressure gain from a normal non-terrible death.")
            .defineInRange("deathPressureNormalDeathMaxGain", 7, 0, 1000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_VALUABLE_DEATH_MAX_GAIN = BUILDER
            .comment("Maximum pressure gain from a non-terrible but valuable death.")
            .defineInRange("deathPressureValuableDeathMaxGain", 24, 0, 2000);

    /**
     * The lower bound of 1 keeps this value nonzero.
     */
    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_NON_TERRIBLE_GAIN_DIVISOR = BUILDER
            .comment("Higher value makes non-terrible deaths build pressure slower.")
            .defineInRange("deathPressureNonTerribleGainDivisor", 8, 1, 1000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_TERRIBLE_DEATH_VALUE = BUILDER
            .comment("Minimum pressure gain from a terrible death.")
            .defineInRange("deathPressureTerribleDeathValue", 45, 0, 2000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_REPEAT_DEATH_VALUE = BUILDER
            .comment("Small extra pressure added by repeated deaths after the same checkpoint.")
            .defineInRange("deathPressureRepeatDeathValue", 4, 0, 1000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_VALUABLE_LOSS_THRESHOLD = BUILDER
            .comment("Raw loss score needed to count a death as valuable even if it was not terrible.")
            .defineInRange("deathPressureValuableLossThreshold", 80, 0, 10000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_ADVANCED_ADVANCEMENT_VALUE = BUILDER
            .comment("Pressure value for advanced achievements earned after the checkpoint.")
            .defineInRange("deathPressureAdvancedAdvancementValue", 55, 0, 5000);

    public static final ForgeConfigSpec.IntValue DEATH_PRESSURE_CHALLENGE_ADVANCEMENT_VALUE = BUILDER
            .comment("Pressure value for challenge/end/boss-like achievements earned after the checkpoint.")
            .defineInRange("deathPressureChallengeAdvancementValue", 95, 0, 5000);

    /**
     * The range is 0 to 10000.
     */
    public static final ForgeConfigSpec.IntValue BOSS_KILL_IMPACT_VALUE = BUILDER
            .defineInRange("bossKillImpactValue", 120, 0, 10000);

    /**
     * A double health value from 20.0 to 10000.0, with a default of 80.0.
     */
    public static final ForgeConfigSpec.DoubleValue BOSS_HEALTH_THRESHOLD = BUILDER
            .defineInRange("bossHealthThreshold", 80.0D, 20.0D, 10000.0D);

    public static final ForgeConfigSpec.IntValue ADVANCEMENT_DEATH_PRESSURE_VALUE = BUILDER
            .defineInRange("advancementDeathPressureValue", 35, 0, 1000);

    public static final ForgeConfigSpec.BooleanValue ENABLE_ADVANCEMENT_ROLLBACK = BUILDER
            .comment("If true, Re:Loop tries to revoke advancements gained after the checkpoint. Disabled by default because many mods give guide books/rewards when advancements are granted, which can duplicate rewards after Return by Death.")
            .define("enableAdvancementRollback", false);

    /**
     * Forced to true by enforceRequiredConfig.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_LOOP_IMPACT_TRACKING = BUILDER
            .define("enableLoopImpactTracking", true);

    /**
     * Each per-action impact value accepts 0 to 1000. A 0 makes that action add nothing.
     */
    public static final ForgeConfigSpec.IntValue BLOCK_BREAK_IMPACT_VALUE = BUILDER
            .defineInRange("blockBreakImpactValue", 3, 0, 1000);

    public static final ForgeConfigSpec.IntValue BLOCK_PLACE_IMPACT_VALUE = BUILDER
            .defineInRange("blockPlaceImpactValue", 2, 0, 1000);

    public static final ForgeConfigSpec.IntValue ITEM_PICKUP_IMPACT_VALUE = BUILDER
            .defineInRange("itemPickupImpactValue", 2, 0, 1000);

    public static final ForgeConfigSpec.IntValue ITEM_TOSS_IMPACT_VALUE = BUILDER
            .defineInRange("itemTossImpactValue", 1, 0, 1000);

    public static final ForgeConfigSpec.IntValue ENTITY_KILL_IMPACT_VALUE = BUILDER
            .defineInRange("entityKillImpactValue", 8, 0, 1000);

    /**
     * The lower bound of 1 keeps this value nonzero. The default 1 leaves any quotient unchanged.
     */
    public static final ForgeConfigSpec.IntValue LOOP_IMPACT_PRESSURE_DIVISOR = BUILDER
            .defineInRange("loopImpactPressureDivisor", 1, 1, 1000);

    /**
     * This toggle and the three ALLOW_* ledger flags below are forced to true by
     * enforceRequiredConfig.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_BLOCK_IMPACT_LEDGER = BUILDER
            .define("enableBlockImpactLedger", true);

    /**
     * The spec accepts 128 to 1000000, but enforceRequiredConfig raises anything under 200000 to
     * 200000. A file value of 5000 therefore ends up as 200000 once that method has run.
     */
    public static final ForgeConfigSpec.IntValue MAX_BLOCK_IMPACT_LEDGER_ENTRIES = BUILDER
            .defineInRange("maxBlockImpactLedgerEntries", 200000, 128, 1000000);

    public static final ForgeConfigSpec.BooleanValue ENABLE_STRICT_BLOCK_LEDGER_SAFETY = BUILDER
            .define("enableStrictBlockLedgerSafety", true);

    public static final ForgeConfigSpec.BooleanValue ALLOW_FLUID_BLOCK_LEDGER_RECORDS = BUILDER
            .define("allowFluidBlockLedgerRecords", true);

    public static final ForgeConfigSpec.BooleanValue ALLOW_GRAVITY_BLOCK_LEDGER_RECORDS = BUILDER
            .define("allowGravityBlockLedgerRecords", true);

    public static final ForgeConfigSpec.BooleanValue ALLOW_COMPLEX_SHAPE_BLOCK_LEDGER_RECORDS = BUILDER
            .define("allowComplexShapeBlockLedgerRecords", true);

    public static final ForgeConfigSpec.BooleanValue ENABLE_MEMORY_BASED_RETURN_EFFECTS = BUILDER
            .define("enableMemoryBasedReturnEffects", true);

    /**
     * The memory fog thresholds (10, 35, 70) are each validated alone within 0 to 100.
     */
    public static final ForgeConfigSpec.IntValue LOW_MEMORY_FOG_THRESHOLD = BUILDER
            .defineInRange("lowMemoryFogThreshold", 10, 0, 100);

    public static final ForgeConfigSpec.IntValue MEDIUM_MEMORY_FOG_THRESHOLD = BUILDER
            .defineInRange("mediumMemoryFogThreshold", 35, 0, 100);

    public static final ForgeConfigSpec.IntValue HIGH_MEMORY_FOG_THRESHOLD = BUILDER
            .defineInRange("highMemoryFogThreshold", 70, 0, 100);

    public static final ForgeConfigSpec.IntValue LOW_MEMORY_FOG_DURATION_TICKS = BUILDER
            .defineInRange("lowMemoryFogDurationTicks", 6, 0, 40);

    public static final ForgeConfigSpec.IntValue MEDIUM_MEMORY_FOG_DURATION_TICKS = BUILDER
            .defineInRange("mediumMemoryFogDurationTicks", 10, 0, 40);

    public static final ForgeConfigSpec.IntValue HIGH_MEMORY_FOG_DURATION_TICKS = BUILDER
            .defineInRange("highMemoryFogDurationTicks", 14, 0, 40);

    public static final ForgeConfigSpec.BooleanValue ENABLE_MONOCHROME_AWAKENING = BUILDER
            .define("enableMonochromeAwakening", true);

    /**
     * The near, medium and far radii (16, 32, 64) each have their own range. Nothing here requires
     * near to be below medium or medium below far.
     */
    public static final ForgeConfigSpec.IntValue MONOCHROME_NEAR_RADIUS_BLOCKS = BUILDER
            .defineInRange("monochromeNearRadiusBlocks", 16, 1, 256);

    public static final ForgeConfigSpec.IntValue MONOCHROME_MEDIUM_RADIUS_BLOCKS = BUILDER
            .defineInRange("monochromeMediumRadiusBlocks", 32, 1, 512);

    public static final ForgeConfigSpec.IntValue MONOCHROME_FAR_RADIUS_BLOCKS = BUILDER
            .defineInRange("monochromeFarRadiusBlocks", 64, 1, 1024);

    public static final ForgeConfigSpec.IntValue MONOCHROME_NEAR_GAIN = BUILDER
            .defineInRange("monochromeNearGain", 12, 0, 100);

    public static final ForgeConfigSpec.IntValue MONOCHROME_MEDIUM_GAIN = BUILDER
            .defineInRange("monochromeMediumGain", 7, 0, 100);

    public static final ForgeConfigSpec.IntValue MONOCHROME_FAR_GAIN = BUILDER
            .defineInRange("monochromeFarGain", 3, 0, 100);

    /**
     * The range is 1 to 100, with a default of 100, the top of the range.
     */
    public static final ForgeConfigSpec.IntValue MONOCHROME_LOCK_THRESHOLD = BUILDER
            .defineInRange("monochromeLockThreshold", 100, 1, 100);

    public static final ForgeConfigSpec.IntValue MONOCHROME_LOW_DURATION_TICKS = BUILDER
            .defineInRange("monochromeLowDurationTicks", 8, 0, 40);

    public static final ForgeConfigSpec.IntValue MONOCHROME_MEDIUM_DURATION_TICKS = BUILDER
            .defineInRange("monochromeMediumDurationTicks", 14, 0, 60);

    public static final ForgeConfigSpec.IntValue MONOCHROME_HIGH_DURATION_TICKS = BUILDER
            .defineInRange("monochromeHighDurationTicks", 24, 0, 100);

    /**
     * The lower bound of 1 keeps the budget nonzero. The upper bound is 1000000.
     */
    public static final ForgeConfigSpec.IntValue ROLLBACK_BUDGET_PER_TICK = BUILDER
            .defineInRange("rollbackBudgetPerTick", 128, 1, 1_000_000);

    /**
     * This class defines no accessor for this entry.
     */
    public static final ForgeConfigSpec.BooleanValue PROTECT_COMPLEX_ENTITIES = BUILDER
            .define("protectComplexEntities", true);

    /**
     * This class defines no accessor for this entry.
     */
    public static final ForgeConfigSpec.BooleanValue PROTECT_UNSAFE_BLOCK_ENTITIES = BUILDER
            .define("protectUnsafeBlockEntities", true);

    /**
     * Built only after every entry above has been registered on BUILDER.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * The private constructor stops instantiation; the class is used only through its static
     * members.
     */
    private ReLoopConfig() {
    }

    /**
     * Each accessor calls get() on every invocation and this class keeps no copy, so a later set,
     * for example by enforceRequiredConfig, is seen by the next call.
     */
    public static boolean enableReturnSystem() {
        return ENABLE_RETURN_SYSTEM.get();
    }

    /**
     * After enforceRequiredConfig has run, this returns at least 12000.
     */
    public static int checkpointSafeDelayTicks() {
        return CHECKPOINT_SAFE_DELAY_TICKS.get();
    }

    public static boolean enableCheckpointSetNotification() {
        return ENABLE_CHECKPOINT_SET_NOTIFICATION.get();
    }

    public static boolean enableForceCheckpointCommand() {
        return ENABLE_FORCE_CHECKPOINT_COMMAND.get();
    }

    public static int forceCheckpointPermissionLevel() {
        return FORCE_CHECKPOINT_PERMISSION_LEVEL.get();
    }

    public static int minPlayerAgeForCheckpointTicks() {
        return MIN_PLAYER_AGE_FOR_CHECKPOINT_TICKS.get();
    }

    public static int returnDebugLogThrottleTicks() {
        return RETURN_DEBUG_LOG_THROTTLE_TICKS.get();
    }

    public static boolean enableVanillaReturnEffects() {
        return ENABLE_VANILLA_RETURN_EFFECTS.get();
    }

    public static int returnEffectDurationTicks() {
        return RETURN_EFFECT_DURATION_TICKS.get();
    }

    public static boolean enableReturnFogEffect() {
        return ENABLE_RETURN_FOG_EFFECT.get();
    }

    public static int returnFogDurationTicks() {
        return RETURN_FOG_DURATION_TICKS.get();
    }

    public static boolean enableLoopProgression() {
        return ENABLE_LOOP_PROGRESSION.get();
    }

    public static int holderWitchScentGainPerReturn() {
        return HOLDER_WITCH_SCENT_GAIN_PER_RETURN.get();
    }

    public static int restoredPlayerAffinityGainPerReturn() {
        return RESTORED_PLAYER_AFFINITY_GAIN_PER_RETURN.get();
    }

    public static int restoredPlayerMemoryGainPerReturn() {
        return RESTORED_PLAYER_MEMORY_GAIN_PER_RETURN.get();
    }

    public static int restoredPlayerWitchScentGainPerReturn() {
        return RESTORED_PLAYER_WITCH_SCENT_GAIN_PER_RETURN.get();
    }

    public static boolean enableWitchScentSymptoms() {
        return ENABLE_WITCH_SCENT_SYMPTOMS.get();
    }

    public static int witchScentLowThreshold() {
        return WITCH_SCENT_LOW_THRESHOLD.get();
    }

    public static int witchScentMediumThreshold() {
        return WITCH_SCENT_MEDIUM_THRESHOLD.get();
    }

    public static int witchScentHighThreshold() {
        return WITCH_SCENT_HIGH_THRESHOLD.get();
    }

    public static int witchScentLowExtraFogTicks() {
        return WITCH_SCENT_LOW_EXTRA_FOG_TICKS.get();
    }

    public static int witchScentMediumExtraFogTicks() {
        return WITCH_SCENT_MEDIUM_EXTRA_FOG_TICKS.get();
    }

    public static int witchScentHighExtraFogTicks() {
        return WITCH_SCENT_HIGH_EXTRA_FOG_TICKS.get();
    }

    public static boolean enableWitchScentVanillaSymptoms() {
        return ENABLE_WITCH_SCENT_VANILLA_SYMPTOMS.get();
    }

    public static boolean enableWitchScentDecay() {
        return ENABLE_WITCH_SCENT_DECAY.get();
    }

    public static int witchScentDecayGraceTicks() {
        return WITCH_SCENT_DECAY_GRACE_TICKS.get();
    }

    public static int witchScentDecayIntervalTicks() {
        return WITCH_SCENT_DECAY_INTERVAL_TICKS.get();
    }

    public static int witchScentDecayAmount() {
        return WITCH_SCENT_DECAY_AMOUNT.get();
    }

    public static boolean enableWitchScentAi() {
        return ENABLE_WITCH_SCENT_AI.get();
    }

    public static int witchScentAiTickIntervalTicks() {
        return WITCH_SCENT_AI_TICK_INTERVAL_TICKS.get();
    }

    public static double witchScentBaseDetectionRange() {
        return WITCH_SCENT_BASE_DETECTION_RANGE.get();
    }

    public static double witchScentMaximumDetectionRange() {
        return WITCH_SCENT_MAXIMUM_DETECTION_RANGE.get();
    }

    public static int witchScentNeutralAggressionThreshold() {
        return WITCH_SCENT_NEUTRAL_AGGRESSION_THRESHOLD.get();
    }

    public static boolean enableWitchScentAnimalAggression() {
        return ENABLE_WITCH_SCENT_ANIMAL_AGGRESSION.get();
    }

    public static int witchScentAnimalAggressionThreshold() {
        return WITCH_SCENT_ANIMAL_AGGRESSION_THRESHOLD.get();
    }

    public static double witchScentTargetSwitchMargin() {
        return WITCH_SCENT_TARGET_SWITCH_MARGIN.get();
    }

    public static boolean enableDeathPressure() {
        return ENABLE_DEATH_PRESSURE.get();
    }

    public static int deathPressureLowThreshold() {
        return DEATH_PRESSURE_LOW_THRESHOLD.get();
    }

    public static int deathPressureMediumThreshold() {
        return DEATH_PRESSURE_MEDIUM_THRESHOLD.get();
    }

    public static int deathPressureHighThreshold() {
        return DEATH_PRESSURE_HIGH_THRESHOLD.get();
    }

    public static int deathPressureExtremeThreshold() {
        return DEATH_PRESSURE_EXTREME_THRESHOLD.get();
    }

    public static int deathPressureLowExtraFogTicks() {
        return DEATH_PRESSURE_LOW_EXTRA_FOG_TICKS.get();
    }

    public static int deathPressureMediumExtraFogTicks() {
        return DEATH_PRESSURE_MEDIUM_EXTRA_FOG_TICKS.get();
    }

    public static int deathPressureHighExtraFogTicks() {
        return DEATH_PRESSURE_HIGH_EXTRA_FOG_TICKS.get();
    }

    public static int deathPressureExtremeExtraFogTicks() {
        return DEATH_PRESSURE_EXTREME_EXTRA_FOG_TICKS.get();
    }

    public static int deathPressureVisualMaxTicks() {
        return DEATH_PRESSURE_VISUAL_MAX_TICKS.get();
    }

    public static int deathPressureVisualMinTicks() {
        return DEATH_PRESSURE_VISUAL_MIN_TICKS.get();
    }

    public static int deathPressureRecoveryFadeTicks() {
        return DEATH_PRESSURE_RECOVERY_FADE_TICKS.get();
    }

    public static int deathPressureDecayGraceTicks() {
        return DEATH_PRESSURE_DECAY_GRACE_TICKS.get();
    }

    public static int deathPressureDecayIntervalTicks() {
        return DEATH_PRESSURE_DECAY_INTERVAL_TICKS.get();
    }

    public static int deathPressureDecayAmount() {
        return DEATH_PRESSURE_DECAY_AMOUNT.get();
    }

    public static int deathPressureNormalDeathMaxGain() {
        return DEATH_PRESSURE_NORMAL_DEATH_MAX_GAIN.get();
    }

    public static int deathPressureValuableDeathMaxGain() {
        return DEATH_PRESSURE_VALUABLE_DEATH_MAX_GAIN.get();
    }

    public static int deathPressureNonTerribleGainDivisor() {
        return DEATH_PRESSURE_NON_TERRIBLE_GAIN_DIVISOR.get();
    }

    public static int deathPressureTerribleDeathValue() {
        return DEATH_PRESSURE_TERRIBLE_DEATH_VALUE.get();
    }

    public static int deathPressureRepeatDeathValue() {
        return DEATH_PRESSURE_REPEAT_DEATH_VALUE.get();
    }

    public static int deathPressureValuableLossThreshold() {
        return DEATH_PRESSURE_VALUABLE_LOSS_THRESHOLD.get();
    }

    public static int deathPressureAdvancedAdvancementValue() {
        return DEATH_PRESSURE_ADVANCED_ADVANCEMENT_VALUE.get();
    }

    public static int deathPressureChallengeAdvancementValue() {
        return DEATH_PRESSURE_CHALLENGE_ADVANCEMENT_VALUE.get();
    }

    public static int bossKillImpactValue() {
        return BOSS_KILL_IMPACT_VALUE.get();
    }

    public static double bossHealthThreshold() {
        return BOSS_HEALTH_THRESHOLD.get();
    }

    public static int advancementDeathPressureValue() {
        return ADVANCEMENT_DEATH_PRESSURE_VALUE.get();
    }

    public static boolean enableAdvancementRollback() {
        return ENABLE_ADVANCEMENT_ROLLBACK.get();
    }

    public static boolean enableLoopImpactTracking() {
        return ENABLE_LOOP_IMPACT_TRACKING.get();
    }

    public static int blockBreakImpactValue() {
        return BLOCK_BREAK_IMPACT_VALUE.get();
    }

    public static int blockPlaceImpactValue() {
        return BLOCK_PLACE_IMPACT_VALUE.get();
    }

    public static int itemPickupImpactValue() {
        return ITEM_PICKUP_IMPACT_VALUE.get();
    }

    public static int itemTossImpactValue() {
        return ITEM_TOSS_IMPACT_VALUE.get();
    }

    public static int entityKillImpactValue() {
        return ENTITY_KILL_IMPACT_VALUE.get();
    }

    /**
     * The value is 1 or more because of the spec's lower bound.
     */
    public static int loopImpactPressureDivisor() {
        return LOOP_IMPACT_PRESSURE_DIVISOR.get();
    }

    public static boolean enableBlockImpactLedger() {
        return ENABLE_BLOCK_IMPACT_LEDGER.get();
    }

    /**
     * After enforceRequiredConfig, this is at least 200000.
     */
    public static int maxBlockImpactLedgerEntries() {
        return MAX_BLOCK_IMPACT_LEDGER_ENTRIES.get();
    }

    public static boolean enableStrictBlockLedgerSafety() {
        return ENABLE_STRICT_BLOCK_LEDGER_SAFETY.get();
    }

    public static boolean allowFluidBlockLedgerRecords() {
        return ALLOW_FLUID_BLOCK_LEDGER_RECORDS.get();
    }

    public static boolean allowGravityBlockLedgerRecords() {
        return ALLOW_GRAVITY_BLOCK_LEDGER_RECORDS.get();
    }

    public static boolean allowComplexShapeBlockLedgerRecords() {
        return ALLOW_COMPLEX_SHAPE_BLOCK_LEDGER_RECORDS.get();
    }

    public static boolean enableMemoryBasedReturnEffects() {
        return ENABLE_MEMORY_BASED_RETURN_EFFECTS.get();
    }

    public static int lowMemoryFogThreshold() {
        return LOW_MEMORY_FOG_THRESHOLD.get();
    }

    public static int mediumMemoryFogThreshold() {
        return MEDIUM_MEMORY_FOG_THRESHOLD.get();
    }

    public static int highMemoryFogThreshold() {
        return HIGH_MEMORY_FOG_THRESHOLD.get();
    }

    public static int lowMemoryFogDurationTicks() {
        return LOW_MEMORY_FOG_DURATION_TICKS.get();
    }

    public static int mediumMemoryFogDurationTicks() {
        return MEDIUM_MEMORY_FOG_DURATION_TICKS.get();
    }

    public static int highMemoryFogDurationTicks() {
        return HIGH_MEMORY_FOG_DURATION_TICKS.get();
    }

    public static boolean enableMonochromeAwakening() {
        return ENABLE_MONOCHROME_AWAKENING.get();
    }

    public static int monochromeNearRadiusBlocks() {
        return MONOCHROME_NEAR_RADIUS_BLOCKS.get();
    }

    public static int monochromeMediumRadiusBlocks() {
        return MONOCHROME_MEDIUM_RADIUS_BLOCKS.get();
    }

    public static int monochromeFarRadiusBlocks() {
        return MONOCHROME_FAR_RADIUS_BLOCKS.get();
    }

    public static int monochromeNearGain() {
        return MONOCHROME_NEAR_GAIN.get();
    }

    public static int monochromeMediumGain() {
        return MONOCHROME_MEDIUM_GAIN.get();
    }

    public static int monochromeFarGain() {
        return MONOCHROME_FAR_GAIN.get();
    }

    public static int monochromeLockThreshold() {
        return MONOCHROME_LOCK_THRESHOLD.get();
    }

    public static int monochromeLowDurationTicks() {
        return MONOCHROME_LOW_DURATION_TICKS.get();
    }

    public static int monochromeMediumDurationTicks() {
        return MONOCHROME_MEDIUM_DURATION_TICKS.get();
    }

    public static int monochromeHighDurationTicks() {
        return MONOCHROME_HIGH_DURATION_TICKS.get();
    }

    /**
     * The result is at least 1, as the spec's range requires.
     */
    public static int rollbackBudgetPerTick() {
        return ROLLBACK_BUDGET_PER_TICK.get();
    }

    public static boolean enableReturnSound() {
        return ENABLE_RETURN_SOUND.get();
    }

    public static float returnSoundVolume() {
        // Combines two entries. With sound enabled and a stored volume of 2.5, the result is 2.5F.
        // With sound disabled, it is 0.0F even if the volume is 4.0.
        return ENABLE_RETURN_SOUND.get() ? RETURN_SOUND_VOLUME.get().floatValue() : 0.0F;
    }

    public static boolean enableDebugLog() {
        // Unlike the other accessors, this one does not let an IllegalStateException from get()
        // propagate, for example one thrown before the config is loaded.
        try {
            return ENABLE_DEBUG_LOG.get();
        } catch (IllegalStateException exception) {
            // Falls back to the declared default, false, so debug logging stays off until a real
            // value can be read.
            return ENABLE_DEBUG_LOG.getDefault();
        }
    }

    public static boolean enableExperimentalPlayerReturnOnDeath() {
        return ENABLE_EXPERIMENTAL_PLAYER_RETURN_ON_DEATH.get();
    }

    /**
     * Overrides file values so certain features stay on and certain sizes stay above a floor. A
     * file with enableReturnSystem=false and checkpointSafeDelayTicks=8000 becomes true and 12000,
     * and changed ends up true.
     */
    public static void enforceRequiredConfig() {
        // Set to true if any force call below actually wrote a value. It decides whether a save
        // happens.
        boolean changed = false;

        // The non-short-circuit |= means every force call runs even after an earlier one has
        // already set changed, so no entry is skipped.
        changed |= forceBoolean(ENABLE_RETURN_SYSTEM, true);
        changed |= forceBoolean(ENABLE_EXPERIMENTAL_PLAYER_RETURN_ON_DEATH, true);

        changed |= forceBoolean(ENABLE_LOOP_IMPACT_TRACKING, true);
        changed |= forceBoolean(ENABLE_BLOCK_IMPACT_LEDGER, true);
        changed |= forceBoolean(ALLOW_FLUID_BLOCK_LEDGER_RECORDS, true);
        changed |= forceBoolean(ALLOW_GRAVITY_BLOCK_LEDGER_RECORDS, true);
        changed |= forceBoolean(ALLOW_COMPLEX_SHAPE_BLOCK_LEDGER_RECORDS, true);
        // Raises the value only when it is below the floor. A file value of 300000 is left
        // unchanged.
        changed |= forceIntAtLeast(MAX_BLOCK_IMPACT_LEDGER_ENTRIES, 200000);

        // The floor of 12000 is above the spec's own lower bound of 6000, so this step is what
        // sets the real minimum.
        changed |= forceIntAtLeast(CHECKPOINT_SAFE_DELAY_TICKS, 12000);

        // Saves only when something changed, so a config that already meets every requirement is
        // not rewritten.
        if (changed) {
            // Any Throwable from the save is swallowed. The values set above stay in memory even
            // if the file is not written.
            try {
                SPEC.save();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns true only when it wrote. A stored false with requiredValue true is set to true and
     * returns true, while a stored true returns false and writes nothing.
     */
    private static boolean forceBoolean(ForgeConfigSpec.BooleanValue value, boolean requiredValue) {
        if (value.get() == requiredValue) {
            return false;
        }
        value.set(requiredValue);
        return true;
    }

    /**
     * Raises the value to minimumValue and never lowers it. Stored 8000 with minimum 12000 becomes
     * 12000 and returns true; stored 12000 returns false because the comparison is >=.
     */
    private static boolean forceIntAtLeast(ForgeConfigSpec.IntValue value, int minimumValue) {
        if (value.get() >= minimumValue) {
            return false;
        }
        value.set(minimumValue);
        return true;
    }
}

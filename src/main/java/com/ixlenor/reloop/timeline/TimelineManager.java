package com.ixlenor.reloop.timeline;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.BlockImpactRecord;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.PlayerSnapshot;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.network.ReLoopNetwork;
import com.ixlenor.reloop.sound.ReLoopSounds;
import com.ixlenor.reloop.timeline.cleanup.ReturnCleanupCoordinator;
import com.ixlenor.reloop.timeline.cleanup.ReturnOnlyWorkGate;
import com.ixlenor.reloop.timeline.restore.BlockEntityContainerReturnRestorer;
import com.ixlenor.reloop.timeline.restore.BlockReturnTrackingGate;
import com.ixlenor.reloop.timeline.restore.BlockRollbackDebtManager;
import com.ixlenor.reloop.timeline.restore.ContainerReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.ContainerReturnPolicy;
import com.ixlenor.reloop.timeline.restore.DropReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.EntityReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ExperienceOrbReturnRestorer;
import com.ixlenor.reloop.timeline.restore.FluidReturnCoordinator;
import com.ixlenor.reloop.timeline.restore.InventoryReturnRestorer;
import com.ixlenor.reloop.timeline.restore.ItemPickupReturnDecision;
import com.ixlenor.reloop.timeline.restore.ItemReturnRestorer;
import com.ixlenor.reloop.timeline.restore.PassiveBlockWatchCoordinator;
import com.ixlenor.reloop.timeline.restore.PlayerReturnRestorer;
import com.ixlenor.reloop.timeline.restore.PlayerReturnVerifier;
import com.ixlenor.reloop.timeline.restore.ReturnChunkTicketScope;
import com.ixlenor.reloop.timeline.restore.ReturnItemReconciliationPass;
import com.ixlenor.reloop.timeline.restore.ReturnVerificationReport;
import com.ixlenor.reloop.timeline.rollback.BlockRollbackPlan;
import com.ixlenor.reloop.timeline.rollback.RollbackFlag;
import com.ixlenor.reloop.timeline.rollback.VanillaRollbackClassifier;
import com.ixlenor.reloop.timeline.safety.RollbackSafetyRegistry;
import com.ixlenor.reloop.timeline.world.GeneratedWorldAreaTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Coordinates checkpoints, return rollback and the cleanup debt left behind. The constructor is
 * private, so instances are only created inside this class.
 *
 * Drives the per-tick global maintenance for returns and rollbacks, and decides which chunk loads
 * are queued for a rollback audit.
 *
 * Coordinates return-by-death for the loop: pending respawn restores, deferred sleep checkpoints
 * and recent Lootr container opens, each keyed by player UUID, with helper directors and
 * coordinators doing the per-area work.
 *
 * Tracks player and world block changes between checkpoints. Block placements are matched against
 * the state remembered just before them, and world mutations are merged per position until the
 * queue is read.
 *
 * 时间线循环的协调核心，负责连接事件入口与各条回溯链路。
 *
 * Central hub for the return timeline. It routes entity, item, container and kill events to the
 * restorers and coordinators, and it keeps checkpoint snapshots of primed TNT and falling blocks.
 *
 * Routes block, explosion, portal and dimension events into the loop-impact ledger. Work for
 * high-frequency events is deferred, and pending mutations are drained under a per-tick budget.
 *
 * 时间轴管理器。
 *
 * 时间线管理器：
 * - 负责 Loop Impact 监听
 *
 * Holds the checks that decide whether a recorded block change may be rolled back, which flags the
 * restored block is written with, and how the result is resent to nearby players.
 *
 * Holds the server-side runtime tracking used to return connected players and the world to the
 * active checkpoint. It also holds the deferred cleanup debt that outlives a single return.
 *
 * Coordinates the return to a checkpoint. Work is spread across ticks with record and time
 * budgets. Anything whose level or position cannot be reached right now is kept in debt sets and
 * retried later.
 *
 * Coordinates the return timeline for one server. It holds the runtime queues, debt sets and tick
 * markers that ensureInitialReturnHolderBootstrap clears together when a first return holder is
 * assigned.
 *
 * 时间线核心管理器。
 */
public final class TimelineManager {
    /**
     * The instance is created during class initialization, before the constants below are
     * assigned. This only works because every constant here is a compile-time constant and is
     * therefore already in place. A non-constant static added later and read while this object is
     * being built would still hold its default value.
     */
    public static final TimelineManager INSTANCE = new TimelineManager();
    /**
     * Radii are stored squared so they can be compared with squared distances without a square
     * root: 96 * 96 = 9216.
     */
    private static final double CHECKPOINT_CONTEXT_CORE_RADIUS_SQR = 96D * 96D;
    /**
     * 192 * 192 = 36864, four times the core value because the radius is doubled.
     */
    private static final double CHECKPOINT_CONTEXT_RELEVANT_RADIUS_SQR = 192D * 192D;
    private static final int CHECKPOINT_CONTEXT_RELEVANT_IMPACT = 24;
    private static final int SHARED_FATE_CHECKPOINT_CHANCE_PERCENT = 12;
    /**
     * 4800 ticks is four minutes at 20 ticks per second.
     */
    private static final long SHARED_FATE_CHECKPOINT_WINDOW_TICKS = 4_800L;
    /**
     * 9600 ticks is eight minutes, twice the window above.
     */
    private static final long SHARED_FATE_CHECKPOINT_ROLL_COOLDOWN_TICKS = 9_600L;
    private static final int RETURN_DEBT_TICKET_BACKOFF_TICKS = 120;
    private static final int RETURN_DEBT_TICKET_SCAN_BUDGET_PER_TICK = 96;
    private static final int ENTITY_MUTATION_STORM_WINDOW_TICKS = 160;
    private static final int ENTITY_MUTATION_STORM_CLEANUP_MAX_PER_TICK = 32;
    private static final int ENTITY_MUTATION_STORM_FALLING_BLOCK_ENTITY_LIMIT = 24;
    private static final int WORLD_MUTATION_STORM_WINDOW_TICKS = 160;
    private static final int WORLD_MUTATION_STORM_GENERIC_THRESHOLD = 24;
    private static final int WORLD_MUTATION_STORM_CLIMATE_THRESHOLD = 8;
    private static final int WORLD_MUTATION_STORM_ACTIVE_TICKS = 600;
    private static final int WORLD_MUTATION_STORM_CLEANUP_MAX_PER_TICK = 32;
    private static final int WORLD_MUTATION_STORM_LEDGER_FLUSH_BUDGET = 96;
    private static final int WORLD_MUTATION_STORM_LEDGER_RETURN_FLUSH_BUDGET = 512;
    private static final int WORLD_MUTATION_STORM_LEDGER_MAX_STAGED = 8_192;
    private static final int WORLD_MUTATION_STORM_ADVISORY_DROP_ZONE_LIMIT = 16;
    private static final int HOT_CHUNK_MUTATION_WINDOW_TICKS = 120;
    private static final int HOT_CHUNK_MUTATION_THRESHOLD = 48;
    private static final int HOT_CHUNK_ACTIVE_TICKS = 400;
    private static final int HOT_CHUNK_CLEANUP_MAX_PER_TICK = 32;
    private static final int HOT_CHUNK_DEBUG_LOG_INTERVAL_TICKS = 100;
    /**
     * The hard cap is 65_536, eight times the 8_192 staged maximum above, so it sits well past the
     * normal staging limit.
     */
    private static final int WORLD_MUTATION_STORM_LEDGER_HARD_STAGED_CAP = 65_536;
    private static final int WORLD_MUTATION_STORM_OVERFLOW_MARK_INTERVAL_TICKS = 200;
    private static final int SIMPLE_BLOCK_IMPACT_INTAKE_FLUSH_BUDGET = 128;
    private static final int SIMPLE_BLOCK_IMPACT_INTAKE_RETURN_FLUSH_BUDGET = 2_048;
    private static final int SIMPLE_BLOCK_IMPACT_INTAKE_PRESSURE_MARK_INTERVAL_TICKS = 200;
    private static final int SIMPLE_BLOCK_IMPACT_INTAKE_DEBUG_INTERVAL_TICKS = 100;
    private static final int POST_RETURN_STALE_LIVING_VERIFY_DOWNGRADE_TICKS = 240;
    private static final int POST_RETURN_STALE_LIVING_VERIFY_DOWNGRADE_MAX_PER_TICK = 8;
    private static final int POST_RETURN_ADVISORY_QUIET_TICKS = 200;
    /**
     * 6_000_000 ns is 6 ms, just under a quarter of the 50 ms a tick lasts at 20 ticks per second.
     */
    private static final long RELOOP_TICK_TOTAL_BUDGET_NANOS = 6_000_000L;
    /**
     * 3 ms, half of the total budget above.
     */
    private static final long RELOOP_TICK_ADVISORY_BUDGET_NANOS = 3_000_000L;
    /**
     * 2 ms.
     */
    private static final long RELOOP_SECTION_WARN_NANOS = 2_000_000L;
    private static final long RELOOP_PROFILE_LOG_INTERVAL_TICKS = 100L;
    /**
     * 20 * 18 = 360 ticks, which is 18 seconds at Minecraft's 20 ticks per second.
     */
    private static final int WORLD_ENTRY_WARMUP_TICKS = 20 * 18;
    private static final int WORLD_ENTRY_WARMUP_LOG_INTERVAL_TICKS = 100;
    private static final int RELOOP_TAINTED_CHUNK_LEDGER_THRESHOLD = 64;
    private static final int RELOOP_TAINTED_CHUNK_MARK_RADIUS = 48;
    private static final int RELOOP_TAINTED_CHUNK_SCAN_MAX_RECORDS = 4_096;
    /**
     * 300_000_000 ns is 300 ms, six times the length of a 50 ms tick.
     */
    private static final long SUSPECT_CHUNK_HITCH_NANOS = 300_000_000L;
    private static final int SUSPECT_CHUNK_ENTRY_GRACE_TICKS = 100;
    /**
     * 20 * 60 * 5 = 6000 ticks, which is five minutes at 20 ticks per second.
     */
    private static final int SUSPECT_CHUNK_QUARANTINE_TICKS = 20 * 60 * 5;
    private static final int SUSPECT_CHUNK_CLEANUP_MAX_PER_TICK = 32;
    private static final int SUSPECT_CHUNK_LOG_INTERVAL_TICKS = 100;
    /**
     * 20 ticks is once per second.
     */
    private static final int RUNTIME_EXPIRY_MAINTENANCE_INTERVAL_TICKS = 20;
    private static final int CHUNK_HITCH_PENDING_ROLLBACK_EVIDENCE_SCAN_LIMIT = 256;
    private static final int CHUNK_LOAD_AUDIT_QUEUE_MAX = 4_096;
    private static final int CHUNK_LOAD_AUDIT_BUDGET_PER_TICK = 1;
    /**
     * Four audits are allowed per tick on the return path, against one
     * (CHUNK_LOAD_AUDIT_BUDGET_PER_TICK) otherwise.
     */
    private static final int CHUNK_LOAD_AUDIT_RETURN_BUDGET_PER_TICK = 4;
    private static final int CHUNK_LOAD_AUDIT_LOG_INTERVAL_TICKS = 100;
    /**
     * 1_500_000 ns is 1.5 ms.
     */
    private static final long SIMPLE_BLOCK_INTAKE_FLUSH_MAX_NANOS = 1_500_000L;
    private static final int RETURN_HOT_PATH_ACTIVE_AGE_TICKS = 60;
    /**
     * Every 4 ticks is five times per second.
     */
    private static final int RETURN_HOT_PATH_INTERVAL_TICKS = 4;
    private static final long RECENT_LOOTR_CONTAINER_INTERACTION_TICKS = 80L;
    /**
     * At 20 ticks per second, 2400 and 6000 ticks are two and five minutes. Warnings repeat no
     * more often than every 600 ticks.
     */
    private static final long RETURN_DEBT_STALE_WARN_TICKS = 2400L;
    private static final long RETURN_DEBT_STALE_HARD_WARN_TICKS = 6000L;
    private static final long RETURN_DEBT_STALE_LOG_INTERVAL_TICKS = 600L;

    private static final int PENDING_BLOCK_PLACE_TTL_TICKS = 20;
    private static final int BLOCK_ROLLBACK_VERIFY_MAX_PER_TICK = 16;
    private static final int BLOCK_ROLLBACK_VERIFY_MAX_QUEUE = 16384;
    private static final int BLOCK_ROLLBACK_VERIFY_OVERFLOW_PROMOTE_PER_TICK = 128;
    private static final int RETURN_VISIBLE_RESTORE_RADIUS_BLOCKS = 96;
    private static final int RETURN_WARM_RESTORE_RADIUS_BLOCKS = 192;
    /**
     * Squares of the radii above: 96 * 96 = 9216 and 192 * 192 = 36864. They are compared against
     * squared distances without a square root.
     */
    private static final long RETURN_VISIBLE_RESTORE_RADIUS_SQR = 9216L;
    private static final long RETURN_WARM_RESTORE_RADIUS_SQR = 36864L;
    private static final int RETURN_CRITICAL_SYNC_BUDGET = 24;
    private static final int RETURN_CRITICAL_TICK_BUDGET = 32;
    private static final int RETURN_CRITICAL_MAX_TICKS = 60;
    private static final int UNLOADED_BLOCK_ROLLBACK_REQUEUE_BUDGET = 128;
    private static final int UNLOADED_BLOCK_ROLLBACK_CHECK_INTERVAL_TICKS = 2;
    private static final int PERSISTENT_UNLOADED_DEBT_LOAD_BUDGET = 128;
    private static final int PERSISTENT_UNLOADED_DEBT_CHUNK_BUCKET_LIMIT = 8192;
    private static final int UNLOADED_DEBT_PERSIST_INTERVAL_TICKS = 40;
    private static final int DEBUG_ROLLBACK_DRAIN_LOG_INTERVAL_TICKS = 40;
    private static final int DEBUG_UNLOADED_DEBT_LOG_INTERVAL_TICKS = 40;
    private static final int DEBUG_BLOCK_DETAIL_LOG_INTERVAL_TICKS = 40;
    private static final int DEBUG_BLOCK_DETAIL_LOG_BURST_PER_INTERVAL = 4;
    private static final int BLOCK_ROLLBACK_LEDGER_INITIAL_STAGE_BUDGET = 512;
    private static final int BLOCK_ROLLBACK_LEDGER_STAGE_BUDGET_PER_TICK = 256;
    private static final int BLOCK_ROLLBACK_PENDING_QUEUE_HARD_LIMIT = 16384;
    private static final int DEBUG_BLOCK_ROLLBACK_STAGE_LOG_INTERVAL_TICKS = 40;
    private static final int DEBUG_POST_EXPLOSION_REPAIR_LOG_INTERVAL_TICKS = 40;
    private static final int UNLOADED_BLOCK_ROLLBACK_MAX_RECORDS = 500000;
    private static final int CHUNK_LOAD_ROLLBACK_AUDIT_BUDGET = 128;
    private static final int CHUNK_LOAD_ROLLBACK_HOT_TICKS = 40;
    private static final int CHECKPOINT_MEMORY_GRACE_TICKS = 1200;
    private static final int SLEEP_CHECKPOINT_DELAY_TICKS = 30;
    private static final int SLEEP_CHECKPOINT_MAX_AGE_TICKS = 400;
    private static final int TIMELINE_STATE_VERIFY_PASSES = 40;
    private static final int TIMELINE_STATE_VERIFY_INTERVAL_TICKS = 1;
    private static final long ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS = 160L;
    private static final long ROLLBACK_TECHNICAL_MEDIUM_UNSTABLE_TICKS = 360L;
    private static final long ROLLBACK_TECHNICAL_LONG_UNSTABLE_TICKS = 700L;
    private static final int FALLING_BLOCK_TRACK_MAX_AGE_TICKS = 72000;
    private static final String RELOOP_CHECKPOINT_FALLING_RECORD_TAG = "ReLoopCheckpointFallingRecord";
    private static final double CHECKPOINT_FALLING_BLOCK_CAPTURE_RADIUS = 64.0;
    private static final double CHECKPOINT_FALLING_ENTITY_MATCH_RADIUS = 2.5;
    private static final int CHECKPOINT_FALLING_RESTORE_RETRY_TICKS = 20;
    private static final int FALLING_BLOCK_RETURN_INITIAL_BUDGET = 8;
    private static final int FALLING_BLOCK_RETURN_TICK_BUDGET = 4;
    /**
     * Time budgets in nanoseconds: 2,500,000 ns is 2.5 ms and 1,250,000 ns is 1.25 ms.
     */
    private static final long FALLING_BLOCK_RETURN_INITIAL_MAX_NANOS = 2500000L;
    private static final long FALLING_BLOCK_RETURN_TICK_MAX_NANOS = 1250000L;
    private static final double CHECKPOINT_EXPLOSIVE_CAPTURE_RADIUS = 64.0;
    private static final double CHECKPOINT_EXPLOSIVE_CLEANUP_RADIUS = 8.0;
    private static final int CHECKPOINT_EXPLOSIVE_RETURN_INITIAL_BUDGET = 16;
    private static final int CHECKPOINT_EXPLOSIVE_RETURN_TICK_BUDGET = 24;
    private static final int TRACKED_RUNTIME_ENTITY_MAX_PER_TICK = 32;
    private static final int CHECKPOINT_ENTITY_TRACK_MAX_PER_TICK = 16;
    private static final int TRACKED_ITEM_ENTITY_MAX_PER_TICK = 96;
    private static final int FALLING_BLOCK_TRACK_INTERVAL_TICKS = 2;
    private static final int ITEM_ENTITY_TRACK_INTERVAL_TICKS = 5;
    private static final int CHECKPOINT_EXPLOSIVE_TRACK_INTERVAL_TICKS = 4;
    private static final int FIRE_COMBUSTION_WATCH_HORIZONTAL_RADIUS = 3;
    private static final int FIRE_COMBUSTION_WATCH_DOWN = 1;
    private static final int FIRE_COMBUSTION_WATCH_UP = 2;
    private static final int FIRE_COMBUSTION_WATCH_MAX_AGE_TICKS = 120;
    private static final int FIRE_COMBUSTION_WATCH_GLOBAL_POSITIONS_PER_PASS = 96;
    private static final int FIRE_COMBUSTION_WATCH_PLAYER_POSITIONS_PER_PASS = 48;
    private static final int FIRE_COMBUSTION_WATCH_CLEANUP_BUDGET = 256;
    private static final int POST_CHECKPOINT_FIRE_RETURN_INITIAL_BUDGET = 32;
    private static final int POST_CHECKPOINT_FIRE_RETURN_TICK_BUDGET = 32;
    private static final int POST_EXPLOSION_REPAIR_ARM_WINDOW_TICKS = 10;
    private static final int POST_EXPLOSION_REPAIR_TICKS = 8;
    private static final int FLUID_WAKE_INITIAL_BUDGET = 24;
    private static final int FLUID_WAKE_TICK_BUDGET = 32;
    private static final int FLUID_WAKE_UNLOADED_RETRY_TICKS = 20;
    private static final int CHECKPOINT_LOCAL_ENTITY_CAPTURE_STAGES_PER_TICK = 1;
    private static final int CHECKPOINT_ENTITY_CAPTURE_CHUNK_PROBES_PER_TICK = 24;
    private static final int CHECKPOINT_ENTITY_CAPTURE_LOADED_CHUNKS_PER_TICK = 2;
    private static final int CHECKPOINT_ENTITY_CAPTURE_ENTITIES_PER_TICK = 12;
    private static final long CHECKPOINT_ENTITY_CAPTURE_MAX_NANOS = 2000000L;
    private static final int PASSIVE_GLOBAL_MAINTENANCE_PHASES = 6;
    private static final int RETURN_ROLLBACK_SYNC_SOFT_BUDGET = 16;
    private static final int RETURN_ROLLBACK_TICK_SOFT_BUDGET = 32;
    private static final long SIMPLE_BLOCK_ROLLBACK_SYNC_MAX_NANOS = 2000000L;
    private static final long SIMPLE_BLOCK_ROLLBACK_TICK_MAX_NANOS = 2500000L;
    private static final long SIMPLE_BLOCK_ROLLBACK_CRITICAL_MAX_NANOS = 4500000L;
    private static final int UNIVERSAL_BLOCK_MUTATION_BUDGET_PER_TICK = 48;
    private static final int UNIVERSAL_BLOCK_MUTATION_RETURN_BUDGET_PER_TICK = 96;
    private static final long UNIVERSAL_BLOCK_MUTATION_MAX_NANOS = 1500000L;
    private static final long UNIVERSAL_BLOCK_MUTATION_RETURN_MAX_NANOS = 3000000L;
    private static final int PRE_RETURN_BLOCK_CAPTURE_BUDGET_PER_TICK = 32;
    private static final long PRE_RETURN_BLOCK_CAPTURE_MAX_NANOS = 2500000L;
    private static final int PRE_RETURN_BLOCK_CAPTURE_TICKET_REQUESTS_PER_TICK = 24;
    private static final int POST_EXPLOSION_REPAIR_SOFT_BUDGET = 32;
    private static final String BLOCK_NONE = "";
    private static final String BLOCK_NO_REQUIRED_PLAYERS = "no_required_players";
    private static final String BLOCK_PLAYER_DEAD_OR_DYING = "player_dead_or_dying";
    private static final String BLOCK_PLAYER_REMOVED = "player_removed";
    private static final String BLOCK_PLAYER_MISSING_SNAPSHOT = "player_missing_snapshot";
    private static final String BLOCK_PLAYER_TOO_NEW_FOR_CHECKPOINT = "player_too_new_for_checkpoint";
    private static final String BLOCK_PLAYER_FIRE_OR_LAVA = "player_fire_or_lava";
    private static final String BLOCK_PLAYER_FALLING = "player_falling";
    private static final String BLOCK_PLAYER_RECENT_DAMAGE = "player_recent_damage";
    private static final String BLOCK_PLAYER_VEHICLE_OR_PASSENGER = "player_vehicle_or_passenger";
    private static final String BLOCK_PLAYER_BELOW_SAFE_HEIGHT = "player_below_safe_height";
    private static final String BLOCK_PLAYER_CONTAINER_OPEN = "player_container_open";
    private static final String RESTORE_FAIL_DISABLED = "restore_disabled";
    private static final String RESTORE_FAIL_CHECKPOINT_NOT_READY = "checkpoint_not_ready";
    private static final String RESTORE_FAIL_PLAYER_NOT_RESTORABLE = "player_not_restorable";
    /**
     * Same text as BLOCK_NO_REQUIRED_PLAYERS, so the two reasons cannot be told apart by string
     * value.
     */
    private static final String RESTORE_FAIL_NO_REQUIRED_PLAYERS = "no_required_players";
    private static final String RESTORE_FAIL_REQUIRED_PLAYER_NOT_RESTORABLE = "required_player_not_restorable";
    private static final String RESTORE_FAIL_SNAPSHOT_RESTORE_FAILED = "snapshot_restore_failed";
    private static final String RESTORE_FAIL_TRIGGER_NOT_HOLDER = "trigger_not_return_holder";
    private static final String RESTORE_FAIL_TRIGGER_NOT_RESTORABLE = "trigger_not_restorable";
    private static final String RESTORE_FAIL_OPERATION_ALREADY_ACTIVE = "return_operation_already_active";
    private static final String RESTORE_FAIL_PENDING_RESPAWN_EXPIRED = "pending_respawn_expired";
    private static final long RETURN_ADVISORY_WORK_BUDGET_NANOS = 3_000_000L;
    private static final long RETURN_HEAVY_WORK_BUDGET_NANOS = 6_000_000L;
    private static final long RETURN_SLOW_BUDGET_LOG_COOLDOWN_TICKS = 100L;
    private static final long RETURN_SLOW_SECTION_NANOS = 2_000_000L;
    /**
     * A gap of 300 ms is six 50 ms ticks at the standard 20 ticks per second.
     */
    private static final long RETURN_CHUNK_ENTRY_HITCH_MIN_DELTA_NANOS = 300_000_000L;
    /**
     * 100 ticks is about 5 seconds at 20 ticks per second.
     */
    private static final long RETURN_CHUNK_ENTRY_HITCH_GRACE_TICKS = 100L;
    private static final int RETURN_CHUNK_ENTRY_HITCH_AUDIT_SCAN_LIMIT = 256;

    /**
     * Each pass re-applies the timeline state at most once per game tick. A return therefore keeps
     * re-applying it for at least 40 ticks while a checkpoint stays active.
     */
    private static final int TIMELINE_STATE_VERIFY_PASS_COUNT = 40;

    /**
     * This cap limits how many deferred explosive ids one call examines.
     */
    private static final int TEMPORAL_ENTITY_DEFERRED_REMOVE_BUDGET_PER_TICK = 24;

    /**
     * A null position becomes a fixed default and a negative time becomes 0.
     */
    private static final class TransientExplosiveOrigin {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final long gameTime;

        private TransientExplosiveOrigin(ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
            this.dimension = dimension;
            // A null position becomes BlockPos.f_121853_ and a negative game time becomes 0, so
            // neither field is ever null or below zero.
            // A null position is replaced by a fixed fallback, and negative game times are raised
            // to 0.
            // A null position falls back to a constant position, and positions are normalized the
            // same way as keys elsewhere.
            // A null position falls back to BlockPos.f_121853_, so pos is never null.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            // Negative game times are clamped to zero.
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    /**
     * One pending placement per player, dimension and position. equals and hashCode cover the same
     * three fields so HashMap lookups stay consistent.
     */
    private static final class BlockPlaceKey {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        /**
         * Unlike the other keys there is no null fallback here: pos is dereferenced at once, so a
         * null pos throws. playerId and dimension must also be non-null, because equals and
         * hashCode call methods on them.
         *
         * playerId, dimension and pos must be non-null. pos is dereferenced here, and the others
         * are dereferenced in equals and hashCode.
         */
        private BlockPlaceKey(UUID playerId, ResourceKey<Level> dimension, BlockPos pos) {
            this.playerId = playerId;
            this.dimension = dimension;
            // Unlike the other records, a null pos is not replaced here. It throws
            // NullPointerException, so callers must always pass a position.
            this.pos = pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof BlockPlaceKey other)) {
                return false;
            }
            return this.playerId.equals(other.playerId)
                    && this.dimension.equals(other.dimension)
                    && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            // Fields are combined with the usual 31 multiplier over exactly the fields equals
            // compares, which keeps equal keys in the same hash bucket.
            // Combines all three fields that equals compares, so equal keys always hash alike.
            int result = this.playerId.hashCode();
            result = 31 * result + this.dimension.hashCode();
            result = 31 * result + this.pos.hashCode();
            return result;
        }
    }

    private static final class PendingBlockPlace {
        private final net.minecraft.world.level.block.state.BlockState beforeState;
        private final long gameTime;

        private PendingBlockPlace(net.minecraft.world.level.block.state.BlockState beforeState, long gameTime) {
            this.beforeState = beforeState;
            // A negative game time is stored as 0.
            // A negative game time is clamped to 0.
            // A negative game time is stored as 0. For example, -5 becomes 0, so the age check
            // later sees it as old as possible.
            // A negative game time is stored as 0, so the entry ages from tick 0.
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    private static final class PendingSleepCheckpoint {
        private final long createdGameTime;
        private final long verifyGameTime;
        private boolean sawSleeping;

        /**
         * Both times are clamped so that verification never precedes creation and neither is
         * negative. For example, created 100 with verify 40 stores verify 100, and created -5
         * stores 0.
         */
        private PendingSleepCheckpoint(long createdGameTime, long verifyGameTime) {
            // Times are clamped so createdGameTime is never negative and verifyGameTime is never
            // before it. Created 50 with verify 20 gives verify 50.
            // A negative creation time clamps to 0, and the verify time is never earlier than the
            // creation time: created -5 with verify -10 gives 0 and 0.
            this.createdGameTime = Math.max(0L, createdGameTime);
            this.verifyGameTime = Math.max(this.createdGameTime, verifyGameTime);
        }
    }

    private static final class PendingCheckpointEntityCapture {
        private final UUID playerId;
        private int stage;
        private long nextRunGameTime;

        private PendingCheckpointEntityCapture(UUID playerId, int stage) {
            this.playerId = playerId;
            // Negative stages are raised to 0, so stage is never below zero.
            // Negative stages clamp to 0, so stage is never below 0.
            this.stage = Math.max(0, stage);
            // Starts at 0, which is not after any non-negative game time.
            this.nextRunGameTime = 0L;
        }
    }

    /**
     * Equality uses only dimension and position, so the set holds one entry per block.
     *
     * Key for one watched fire position in one dimension. Equality uses both the dimension and the
     * position.
     */
    private static final class FireWatchKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private FireWatchKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // A null position falls back to BlockPos.f_121853_, so equals and hashCode never
            // dereference null. Every null position therefore maps to the same key.
            // equals and hashCode dereference dimension, so it must be non-null. A null position
            // is replaced with BlockPos.f_121853_.
            // A null pos is replaced with BlockPos.f_121853_ so that equals and hashCode never see
            // a null pos. The dimension is used unchecked and must not be null.
            // Same null handling as WorldBlockStateKey: a null pos shares a key with
            // BlockPos.f_121853_.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof FireWatchKey other)) {
                return false;
            }
            return this.dimension.equals(other.dimension) && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares.
            int result = this.dimension.hashCode();
            result = 31 * result + this.pos.hashCode();
            return result;
        }
    }

    private static final class WatchedFireState {
        private BlockState state;
        private CompoundTag blockEntityTag;
        private long lastSeenGameTime;

        private WatchedFireState(BlockState state, CompoundTag blockEntityTag, long lastSeenGameTime) {
            this.state = state;
            // A null tag stays null. Any other tag goes through m_6426_ before it is stored.
            // A null tag stays null; otherwise the field holds m_6426_ of the tag, not the tag the
            // caller passed.
            this.blockEntityTag = blockEntityTag == null ? null : blockEntityTag.m_6426_();
            // Negative times are clamped to zero.
            this.lastSeenGameTime = Math.max(0L, lastSeenGameTime);
        }
    }

    /**
     * The respawn point a player had before prepareTemporaryRespawnAtSnapshot replaced it.
     * restoreOriginalRespawnPoint puts it back.
     */
    private static final class PendingRespawnOrigin {
        private final ResourceKey<Level> dimension;
        private final BlockPos position;
        private final float angle;
        private final boolean forced;

        /**
         * Nothing is clamped or defaulted here, so null dimension or position are stored as given.
         */
        private PendingRespawnOrigin(
                ResourceKey<Level> dimension,
                BlockPos position,
                float angle,
                boolean forced
        ) {
            this.dimension = dimension;
            this.position = position;
            this.angle = angle;
            this.forced = forced;
        }
    }

    private static final class RecentLootrContainerInteraction {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final long expireGameTime;

        private RecentLootrContainerInteraction(
                ResourceKey<Level> dimension,
                BlockPos pos,
                long expireGameTime
        ) {
            this.dimension = dimension;
            // Same null-position fallback as the other positional records. The expiry time is
            // clamped to at least 0.
            // A null pos is stored as BlockPos.f_121853_, so pos is never null.
            // Same pos handling as the map keys, and a negative expiry clamps to 0.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.expireGameTime = Math.max(0L, expireGameTime);
        }
    }

    private static final class WorldMutationStormRecord {
        private long windowUntilGameTime;
        private long activeUntilGameTime;
        /**
         * -1 means no instability mark has been made yet. Real game times are never negative, so
         * the value cannot collide with a real mark.
         *
         * -1 is below any non-negative game time, so a comparison against such a time treats it as
         * already past.
         */
        private long lastInstabilityMarkGameTime = -1L;
        private int mutationCount;

        /**
         * The counting window opens at creation and closes 160 ticks later. For example, now =
         * 1000 closes it at 1160. activeUntilGameTime starts at -1, meaning the chunk is not yet
         * in an active storm.
         *
         * activeUntilGameTime of -1 means the chunk has not yet been a storm. The first window
         * runs 160 ticks from creation.
         */
        private WorldMutationStormRecord(long now) {
            // The window closes 160 after creation: created at 1000, it ends at 1000 + 160 = 1160.
            this.windowUntilGameTime = now + WORLD_MUTATION_STORM_WINDOW_TICKS;
            this.activeUntilGameTime = -1L;
            this.mutationCount = 0;
        }
    }

    /**
     * These are per-section timing totals kept between profile log flushes.
     */
    private static final class ReLoopSectionProfile {
        private long calls;
        private long slowCalls;
        private long totalNanos;
        private long maxNanos;
    }

    private static final class PlayerChunkVisitRecord {
        private final ResourceKey<Level> dimension;
        private final int chunkX;
        private final int chunkZ;
        private final long enteredGameTime;

        private PlayerChunkVisitRecord(ResourceKey<Level> dimension, int chunkX, int chunkZ,
                                       long enteredGameTime) {
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            // Negative game times are stored as 0.
            // A negative entry time clamps to 0.
            this.enteredGameTime = Math.max(0L, enteredGameTime);
        }
    }

    /**
     * Equality and hash use dimension and pos. A null dimension makes equals and hashCode throw,
     * so callers must pass one.
     *
     * Map key for repair deduplication. Equality uses only the dimension and position.
     *
     * Key for one block position in one dimension; dimension must be non-null because equals and
     * hashCode dereference it.
     */
    private static final class WorldBlockStateKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private WorldBlockStateKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // A null pos maps to BlockPos.f_121853_, so every null position shares one key per
            // dimension.
            // A null position becomes a fixed constant, so equals and hashCode never see a null
            // pos. The dimension is dereferenced, and callers only pass non-null ones.
            // The position is stored through m_7949_, and a null position maps to
            // BlockPos.f_121853_, so every null position in a dimension shares one key.
            // A null pos becomes BlockPos.f_121853_, so a null pos and that position give equal
            // keys.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object instanceof WorldBlockStateKey other) {
                // Dimension must be non-null, or equals and hashCode throw; both use the same two
                // fields, so the equals/hashCode contract holds.
                return dimension.equals(other.dimension) && pos.equals(other.pos);
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            result = 31 * result + pos.hashCode();
            return result;
        }
    }

    /**
     * A negative end time is clamped to 0, so the record counts as expired at once.
     */
    private static final class SuspectChunkRecord {
        private long untilGameTime;
        private String reason;
        private long lastLogGameTime = -1L;

        private SuspectChunkRecord(long untilGameTime, String reason) {
            // A negative until time clamps to 0.
            this.untilGameTime = Math.max(0L, untilGameTime);
            // A null or empty reason falls back to "suspect_chunk", the same default
            // markSuspectWorldChunk uses.
            // A null or empty reason becomes "suspect_chunk", so reason is never null or empty.
            this.reason = reason != null && !reason.isEmpty() ? reason : "suspect_chunk";
        }
    }

    /**
     * Per-record outcomes. DEFERRED records are retried in the post-explosion queue, and UNLOADED
     * records go to unloaded-debt tracking.
     *
     * DEFERRED records are requeued, UNLOADED ones go to the debt manager, and CONFLICT is only
     * counted.
     *
     * 方块影响恢复结果。
     *
     * SKIPPED 表示当前状态已等同快照侧方块，或本次无需恢复。
     */
    private enum SimpleBlockRollbackResult {
        RESTORED,
        SKIPPED,
        /**
         * Returned when the world diverged from the record, the state differs after setting, or
         * block entity NBT could not be restored.
         */
        CONFLICT,
        /**
         * Returned when the snapshot state lacks support and may not be placed yet.
         */
        DEFERRED,
        /**
         * Returned when the level is missing or the position fails m_46805_.
         */
        UNLOADED
    }

    private enum LoopImpactKind {
        BLOCK,
        ITEM,
        ENTITY
    }

    private enum AdvancementValue {
        NORMAL,
        ADVANCED,
        CHALLENGE
    }

    /**
     * The player is left out of the key, so changes from any source at the same position merge. A
     * null position falls back to one shared constant.
     *
     * Identity of a pending mutation. Dimension must be non-null, because equals and hashCode
     * dereference it.
     */
    private static final class UniversalBlockMutationKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private UniversalBlockMutationKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // A null position falls back to BlockPos.f_121853_, so equals and hashCode never call
            // a method on null.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof UniversalBlockMutationKey other)) {
                return false;
            }
            // Identity is dimension and position only. Any number of changes to one block map to a
            // single record.
            return this.dimension.equals(other.dimension) && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            // Standard 31-multiplier combination of dimension and position hashes.
            result = 31 * result + this.pos.hashCode();
            return result;
        }
    }

    /**
     * Key for one 16x16 chunk column per dimension. The shift floors negative coordinates too: x =
     * -1 gives chunk -1 and x = 17 gives chunk 1. A null position maps to chunk (0, 0) and
     * collides with that real chunk.
     */
    private static final class EntityMutationStormChunkKey {
        private final ResourceKey<Level> dimension;
        private final int chunkX;
        private final int chunkZ;

        private EntityMutationStormChunkKey(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // Same floor-by-16 chunk math and null-to-0, 0 mapping as ReturnDebtTicketKey, with no
            // reason field.
            this.chunkX = pos == null ? 0 : pos.m_123341_() >> 4;
            this.chunkZ = pos == null ? 0 : pos.m_123343_() >> 4;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof EntityMutationStormChunkKey other)) {
                return false;
            }
            return this.chunkX == other.chunkX
                && this.chunkZ == other.chunkZ
                && this.dimension.equals(other.dimension);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.chunkX;
            result = 31 * result + this.chunkZ;
            return result;
        }
    }

    /**
     * Per-chunk counter for hot chunk detection. The counting window is 120 ticks from its start.
     * activeUntilGameTime of -1 means the chunk has never been active.
     */
    private static final class HotChunkMutationRecord {
        private long windowUntilGameTime;
        private long activeUntilGameTime;
        private int mutationCount;

        private HotChunkMutationRecord(long now) {
            // A shorter window than the world storm record: created at 1000, it ends at 1120.
            this.windowUntilGameTime = now + 120L;
            this.activeUntilGameTime = -1L;
            this.mutationCount = 0;
        }
    }

    /**
     * Only SAFE and BLOCK_ENTITY pass silently. UNSAFE rejects the record. FLUID, GRAVITY and
     * COMPLEX are counted as rejections but the record is still written.
     */
    private enum BlockLedgerSafetyResult {
        SAFE,
        BLOCK_ENTITY,
        FLUID,
        GRAVITY,
        COMPLEX,
        UNSAFE;
    }

    private static final class ReturnFocusPoint {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private ReturnFocusPoint(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // A null pos is replaced by BlockPos.f_121853_, so focus.pos is never null. The
            // dimension may still be null, and such points are skipped when tickets are requested.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }
    }

    /**
     * Identifies one pending verification by dimension, position and pass, so pass 1 and pass 2
     * for the same block can be queued at once, but the same pass cannot be queued twice. The
     * dimension must not be null, because equals and hashCode call it directly.
     */
    private static final class BlockRollbackVerificationKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final int pass;

        private BlockRollbackVerificationKey(ResourceKey<Level> dimension, BlockPos pos, int pass) {
            this.dimension = dimension;
            // A null position is replaced by a fixed constant, so hashing and equality never see
            // null.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            // Passes below 1 are stored as 1, so pass 0 and pass 1 give the same key.
            // Pass numbers below 1 become 1.
            this.pass = Math.max(1, pass);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof BlockRollbackVerificationKey other)) {
                return false;
            }
            // The pass is part of the identity, so the same position can hold one pending
            // verification per pass.
            return this.pass == other.pass
                    && this.dimension.equals(other.dimension)
                    && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            result = 31 * result + pos.hashCode();
            result = 31 * result + pass;
            return result;
        }
    }

    public record ForceCheckpointResult(boolean success, String reason, long checkpointId) {}

    private static final class UniversalBlockMutationRecord {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final BlockState beforeState;
        private final CompoundTag beforeTag;
        private final long gameTime;

        private BlockState afterState;
        private CompoundTag afterTag;

        private UniversalBlockMutationRecord(
                ResourceKey<Level> dimension,
                BlockPos pos,
                BlockState beforeState,
                BlockState afterState,
                CompoundTag beforeTag,
                CompoundTag afterTag,
                long gameTime
        ) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.beforeState = beforeState;
            this.afterState = afterState;
            // A null tag stays null. Only non-null tags are passed through m_6426_.
            this.beforeTag = beforeTag == null ? null : beforeTag.m_6426_();
            this.afterTag = afterTag == null ? null : afterTag.m_6426_();
            this.gameTime = Math.max(0L, gameTime);
        }

        /**
         * A null state keeps the previous afterState, but a null tag clears afterTag. The two are
         * not treated alike.
         */
        private void updateAfter(BlockState state, CompoundTag tag) {
            if (state != null) {
                this.afterState = state;
            }

            this.afterTag = tag == null ? null : tag.m_6426_();
        }
    }

    private static final class CheckpointFallingBlockRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private UUID activeEntityId;
        private final BlockState blockState;
        private final BlockPos spawnBlockPos;
        private BlockPos lastBlockPos;

        private final double x;
        private final double y;
        private final double z;
        private double lastX;
        private double lastY;
        private double lastZ;

        private final double motionX;
        private final double motionY;
        private final double motionZ;

        private final long checkpointGameTime;
        private long nextRestoreGameTime;
        private int restoreAttempts;

        private CheckpointFallingBlockRecord(
                ResourceKey<Level> dimension,
                UUID entityId,
                BlockState blockState,
                BlockPos spawnBlockPos,
                double x,
                double y,
                double z,
                double motionX,
                double motionY,
                double motionZ,
                long checkpointGameTime
        ) {
            this.dimension = dimension;
            this.entityId = entityId;
            // activeEntityId starts equal to entityId and is the only one of the pair that can
            // change later. entityId keeps the id seen at the checkpoint.
            this.activeEntityId = entityId;

            this.blockState = blockState;
            this.spawnBlockPos = spawnBlockPos == null ? BlockPos.f_121853_ : spawnBlockPos.m_7949_();
            // The last-known block and coordinates start at the spawn values until
            // updateLastKnownPosition is called.
            this.lastBlockPos = this.spawnBlockPos;

            this.x = x;
            this.y = y;
            this.z = z;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;

            this.motionX = motionX;
            this.motionY = motionY;
            this.motionZ = motionZ;

            this.checkpointGameTime = Math.max(0L, checkpointGameTime);
            // nextRestoreGameTime and restoreAttempts both start at 0.
            this.nextRestoreGameTime = 0L;
            this.restoreAttempts = 0;
        }

        private void updateLastKnownPosition(BlockPos pos, double x, double y, double z) {
            // A null pos keeps the previous block position, but the coordinates are always
            // overwritten.
            this.lastBlockPos = pos == null ? this.lastBlockPos : pos.m_7949_();
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }
    }

    private static final class TrackedFallingBlockRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final BlockState blockState;
        private final BlockPos originPos;
        private BlockPos lastBlockPos;

        private double lastX;
        private double lastY;
        private double lastZ;

        private final long createdGameTime;

        private TrackedFallingBlockRecord(
                ResourceKey<Level> dimension,
                UUID entityId,
                BlockState blockState,
                BlockPos originPos,
                BlockPos lastBlockPos,
                double lastX,
                double lastY,
                double lastZ,
                long createdGameTime
        ) {
            this.dimension = dimension;
            this.entityId = entityId;
            this.blockState = blockState;
            this.originPos = originPos == null ? BlockPos.f_121853_ : originPos.m_7949_();
            // A null last position falls back to originPos, which is itself never null.
            this.lastBlockPos = lastBlockPos == null ? this.originPos : lastBlockPos.m_7949_();
            this.lastX = lastX;
            this.lastY = lastY;
            this.lastZ = lastZ;
            this.createdGameTime = Math.max(0L, createdGameTime);
        }

        private void updateLastKnownPosition(BlockPos pos, double x, double y, double z) {
            this.lastBlockPos = pos == null ? this.lastBlockPos : pos.m_7949_();
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }
    }

    private static final class CheckpointExplosiveEntityRecord {
        private final ResourceKey<Level> dimension;
        private final UUID entityId;
        private final CompoundTag entityTag;

        private final double x;
        private final double y;
        private final double z;
        private double lastX;
        private double lastY;
        private double lastZ;

        private final double motionX;
        private final double motionY;
        private final double motionZ;
        private final float yRot;
        private final float xRot;
        private final boolean noGravity;
        private final boolean onGround;
        private final int remainingFireTicks;
        private final int ticksFrozen;
        private final long checkpointGameTime;

        private CheckpointExplosiveEntityRecord(
                ResourceKey<Level> dimension,
                UUID entityId,
                CompoundTag entityTag,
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
                int remainingFireTicks,
                int ticksFrozen,
                long checkpointGameTime
        ) {
            this.dimension = dimension;
            this.entityId = entityId;
            this.entityTag = entityTag == null ? null : entityTag.m_6426_();
            this.x = x;
            this.y = y;
            this.z = z;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.motionX = motionX;
            this.motionY = motionY;
            this.motionZ = motionZ;
            this.yRot = yRot;
            this.xRot = xRot;
            this.noGravity = noGravity;
            this.onGround = onGround;
            // Negative fire and frozen tick counts are stored as 0.
            this.remainingFireTicks = Math.max(0, remainingFireTicks);
            this.ticksFrozen = Math.max(0, ticksFrozen);
            this.checkpointGameTime = Math.max(0L, checkpointGameTime);
        }

        private void updateLastKnownPosition(double x, double y, double z) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }
    }

    private static final class PendingBlockRollbackVerification {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final BlockState expectedState;
        private final BlockState afterState;
        private final CompoundTag expectedBlockEntityTag;
        private final EnumSet<RollbackFlag> flags;
        private final long createdGameTime;
        private final long verifyGameTime;
        private final int pass;

        private PendingBlockRollbackVerification(
                ResourceKey<Level> dimension,
                BlockPos pos,
                BlockState expectedState,
                BlockState afterState,
                CompoundTag expectedBlockEntityTag,
                EnumSet<RollbackFlag> flags,
                long createdGameTime,
                long verifyGameTime,
                int pass
        ) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.expectedState = expectedState;
            // A null afterState is replaced by the m_49966_ state of Blocks.f_50016_, so
            // afterState is never null.
            this.afterState = afterState == null ? Blocks.f_50016_.m_49966_() : afterState;
            this.expectedBlockEntityTag = expectedBlockEntityTag == null ? null : expectedBlockEntityTag.m_6426_();
            // flags is never null. An empty or null argument becomes a new empty set, so hasFlag
            // needs no null check. EnumSet.copyOf gives a separate set, so later changes to the
            // caller's set do not reach this record.
            this.flags = flags == null || flags.isEmpty()
                    ? EnumSet.noneOf(RollbackFlag.class)
                    : EnumSet.copyOf(flags);
            this.createdGameTime = Math.max(0L, createdGameTime);
            // The verify time is never earlier than the creation time. A verifyGameTime of 0 with
            // creation at 500 becomes 500.
            this.verifyGameTime = Math.max(this.createdGameTime, verifyGameTime);
            this.pass = Math.max(1, pass);
        }

        private boolean hasFlag(RollbackFlag flag) {
            // A null flag is reported as absent instead of being passed to contains.
            return flag != null && flags.contains(flag);
        }

        private BlockRollbackVerificationKey key() {
            return new BlockRollbackVerificationKey(dimension, pos, pass);
        }
    }

    private static final class ReturnDebtTicketKey {
        private final ResourceKey<Level> dimension;
        private final int chunkX;
        private final int chunkZ;
        private final String reason;

        /**
         * Keyed by chunk, not block: any two positions in the same chunk with the same reason give
         * one key.
         */
        private ReturnDebtTicketKey(final ResourceKey<Level> dimension, final BlockPos pos, final String reason) {
            this.dimension = dimension;
            // The arithmetic shift floors, so 17 gives chunk 1 and -1 gives chunk -1, not 0. A
            // null pos maps to chunk 0, 0 and collides with a real position there.
            this.chunkX = pos == null ? 0 : pos.m_123341_() >> 4;
            this.chunkZ = pos == null ? 0 : pos.m_123343_() >> 4;
            // A null reason becomes "", so equals and hashCode never dereference null, and a null
            // reason matches an empty one.
            this.reason = reason == null ? "" : reason;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof ReturnDebtTicketKey)) {
                return false;
            }
            ReturnDebtTicketKey other = (ReturnDebtTicketKey) object;
            return this.chunkX == other.chunkX
                    && this.chunkZ == other.chunkZ
                    && this.dimension.equals(other.dimension)
                    && this.reason.equals(other.reason);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.chunkX;
            result = 31 * result + this.chunkZ;
            result = 31 * result + this.reason.hashCode();
            return result;
        }
    }

    private static final class WorldMutationStormChunkKey {
        private final ResourceKey<Level> dimension;
        private final int chunkX;
        private final int chunkZ;

        private WorldMutationStormChunkKey(final ResourceKey<Level> dimension, final BlockPos pos) {
            // This constructor and the int one must derive the same chunk numbers, or keys for the
            // same chunk would not be equal.
            this(dimension, pos == null ? 0 : pos.m_123341_() >> 4, pos == null ? 0 : pos.m_123343_() >> 4);
        }

        private WorldMutationStormChunkKey(final ResourceKey<Level> dimension, final int chunkX, final int chunkZ) {
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof WorldMutationStormChunkKey)) {
                return false;
            }
            WorldMutationStormChunkKey other = (WorldMutationStormChunkKey) object;
            return this.chunkX == other.chunkX
                    && this.chunkZ == other.chunkZ
                    && this.dimension.equals(other.dimension);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.chunkX;
            result = 31 * result + this.chunkZ;
            return result;
        }
    }

    /**
     * Re-entrancy guard for onPlayerDeathObserved. It is reset in a finally block, so an exception
     * inside the handler cannot leave death observation switched off.
     */
    private boolean observingDeath;
    private boolean returnOperationActive;
    /**
     * While true, shouldCaptureUniversalBlockMutation returns false, so block changes made during
     * entity rollback are not recorded as world impact.
     *
     * Passed to the restorer on every level-leave event, so it can tell removals made by a
     * rollback apart from ordinary ones.
     */
    private boolean entityRollbackMutationGuard;
    private boolean loggedFirstPlayerInit;
    /**
     * The first-death debug line is logged once per manager instance, not once per player.
     */
    private boolean loggedFirstDeathObservation;
    private long nextReturnDebugLogGameTime;
    /**
     * Starts at 0, so the first eligible call logs.
     */
    private long nextBlockLedgerPreviewLogGameTime;
    private String lastReturnDebtSummary = "";
    /**
     * -1 means the debt summary has not yet been seen as stable.
     *
     * -1 means no stable period is recorded. The other game-time fields use the same sentinel.
     */
    private long returnDebtStableSinceGameTime = -1L;
    private long lastReturnDebtStaleLogGameTime = -1L;
    private String lastCheckpointDebtBlockReason = "";
    private long lastCheckpointDebtBlockLogGameTime = -1L;
    /**
     * These four collections are consumed together in onPlayerRespawned. A player absent from
     * pendingRespawnRestores is ignored there, whatever the other maps hold.
     */
    private final Set<UUID> pendingRespawnRestores = new HashSet<>();
    private final Map<UUID, Integer> pendingRespawnMonochromeGains = new HashMap<>();
    private final Map<UUID, Long> pendingRespawnRestoreDeadlines = new HashMap<>();
    private final Map<UUID, PendingRespawnOrigin> pendingRespawnOrigins = new HashMap<>();
    private UUID sharedFateCheckpointTriggerId;
    /**
     * -1 means no shared-fate checkpoint window is open.
     *
     * -1 with a null trigger id means no shared checkpoint is armed.
     */
    private long sharedFateCheckpointUntilGameTime = -1L;
    private String sharedFateCheckpointReason = "";
    /**
     * Entries here are only added or overwritten, never removed.
     */
    private final Map<UUID, Long> lastSharedFateCheckpointRollGameTime = new HashMap<>();
    /**
     * Keyed by player, dimension and position. Entries leave the map only through
     * recordReplaceablePlacementCollateral, by age, by being processed or by having a null key or
     * value.
     */
    private final Map<BlockPlaceKey, PendingBlockPlace> pendingBlockPlaces = new HashMap<>();
    /**
     * Keyed by entity UUID, so recapturing the same TNT overwrites its record instead of adding a
     * duplicate. Nothing in this class clears the map.
     */
    private final Map<UUID, CheckpointExplosiveEntityRecord> checkpointExplosiveEntityRecords = new HashMap<>();
    // Post-checkpoint runtime debt that may need chunk tickets during a return.
    private final Deque<CheckpointExplosiveEntityRecord> pendingCheckpointExplosiveEntityRestores = new ArrayDeque<>();
    private final Set<UUID> deferredCheckpointExplosiveRestoreDebt = new HashSet<>();
    /**
     * -1 means "never run". It is compared with the current game time so the tracker runs at most
     * once per game tick.
     *
     * -1 means nothing has been tracked yet. The other last...Tick fields use the same value, and
     * bootstrap resets them to it.
     */
    private long lastCheckpointExplosiveTrackTick = -1L;
    private final Map<UUID, TrackedFallingBlockRecord> trackedFallingBlockRecords = new HashMap<>();
    /**
     * LinkedHashSet keeps insertion order for iteration, unlike the plain HashSet debt sets around
     * it.
     *
     * Insertion order lets the ticket pass rotate inspected ids to the back.
     */
    private final Set<UUID> deferredFallingBlockCleanupDebt = new LinkedHashSet<>();
    private long lastFallingBlockTrackTick = -1L;
    private final Map<UUID, CheckpointFallingBlockRecord> checkpointFallingBlockRecords = new HashMap<>();
    private final Deque<CheckpointFallingBlockRecord> pendingCheckpointFallingBlockRestores = new ArrayDeque<>();
    private final Set<UUID> deferredCheckpointFallingBlockRestoreDebt = new HashSet<>();
    private final Set<UUID> restoredCheckpointFallingBlocksThisReturn = new HashSet<>();
    /**
     * UUIDs of falling block entities already bound to a record during this return, so two records
     * never take over the same entity.
     */
    private final Set<UUID> claimedCheckpointFallingEntitiesThisReturn = new HashSet<>();
    /**
     * LinkedHashMap keeps watched fire entries in insertion order when iterated.
     *
     * Keyed by dimension and position. Entries leave only through cleanup expiry or
     * clearFireCombustionWatchRuntime.
     */
    private final Map<FireWatchKey, WatchedFireState> watchedFireStates = new LinkedHashMap<>();
    /**
     * Holds each key of watchedFireStates exactly once. A key is appended when first inserted,
     * re-appended only while unexpired, and dropped when its entry is removed. Cleanup walks the
     * queue round-robin.
     */
    private final Deque<FireWatchKey> fireWatchCleanupKeys = new ArrayDeque<>();
    private final Map<UUID, Integer> fireWatchCursors = new HashMap<>();
    /**
     * Receives keys where an actual fire block replaced a non-fire state.
     */
    private final Set<FireWatchKey> postCheckpointFireBlocks = new HashSet<>();
    /**
     * Iteration order is unspecified, so a capped pass may favor arbitrary entries.
     */
    private final Set<FireWatchKey> deferredPostCheckpointFireDebt = new HashSet<>();
    private boolean postCheckpointFireCleanupActive;
    private long lastFireCombustionWatchTick = -1L;
    private long lastGlobalMaintenanceTick = -1L;
    private int passiveGlobalMaintenancePhase;

    /**
     * Holds the IDs of primed TNT spawned while a checkpoint was active. Each ID gets a matching
     * origin in transientExplosiveOrigins.
     */
    private final Set<UUID> transientExplosiveEntityIds = new HashSet<>();
    private final Set<UUID> deferredTransientExplosiveCleanupDebt = new HashSet<>();
    /**
     * Keyed by UUID. Origins here are matched by dimension when an explosion occurs.
     */
    private final Map<UUID, TransientExplosiveOrigin> transientExplosiveOrigins = new HashMap<>();
    private final GeneratedWorldAreaTracker generatedWorldAreaTracker = new GeneratedWorldAreaTracker();
    private final ItemReturnRestorer itemReturnRestorer = new ItemReturnRestorer();
    private final InventoryReturnRestorer inventoryReturnRestorer = new InventoryReturnRestorer();
    private final ReturnItemReconciliationPass returnItemReconciliationPass = new ReturnItemReconciliationPass();
    private final ReturnVerificationReport returnVerificationReport = new ReturnVerificationReport();
    private final ReturnChunkTicketScope returnChunkTicketScope = new ReturnChunkTicketScope();
    private final BlockEntityContainerReturnRestorer blockEntityContainerReturnRestorer = new BlockEntityContainerReturnRestorer();
    private final BlockRollbackDebtManager blockRollbackDebtManager = new BlockRollbackDebtManager();
    private final ExperienceOrbReturnRestorer experienceOrbReturnRestorer = new ExperienceOrbReturnRestorer();
    /**
     * 世界方块变更追踪闸门。
     */
    private final BlockReturnTrackingGate blockReturnTrackingGate = new BlockReturnTrackingGate();
    /**
     * 回返清场协调器。
     */
    private final ReturnCleanupCoordinator returnCleanupCoordinator = new ReturnCleanupCoordinator();
    private final ReturnOnlyWorkGate returnOnlyWorkGate = new ReturnOnlyWorkGate();
    private final EntityReturnRestorer entityReturnRestorer = new EntityReturnRestorer();
    /**
     * Instance fields are initialized in textual order, so returnCleanupCoordinator and
     * itemReturnRestorer must stay declared above this field. A bound method reference such as
     * itemReturnRestorer::isTossed evaluates its receiver immediately and throws
     * NullPointerException if that field is still null.
     *
     * Shares the returnCleanupCoordinator instance with containerReturnCoordinator below, so both
     * see one cleanup state.
     *
     * Field initializers run in textual order. This must stay below returnCleanupCoordinator, or
     * it would receive null.
     *
     * Field initializers run in declaration order, so the coordinator and restorer referenced here
     * must already be assigned when this line runs; the method references are bound to whatever
     * those fields hold at that moment.
     *
     * This must stay below returnCleanupCoordinator and itemReturnRestorer. Field initializers run
     * in order, and this coordinator captures both of them along with the restorer's tossed and
     * protected-item checks.
     *
     * The method references bind itemReturnRestorer when this field is initialized, so that field
     * must already be non-null at that point.
     */
    private final DropReturnCoordinator dropReturnCoordinator = new DropReturnCoordinator(
            returnCleanupCoordinator,
            itemReturnRestorer::isTossed,
            itemReturnRestorer::isProtectedPlayerItemEntity
    );
    private final BossFightDirector bossFightDirector = new BossFightDirector();
    /**
     * checkpoint 调度层。
     */
    private final CheckpointDirector checkpointDirector = new CheckpointDirector();
    private final WitchScentDirector witchScentDirector = new WitchScentDirector();
    /**
     * Same ordering rule: checkpointDirector, blockEntityContainerReturnRestorer and
     * returnCleanupCoordinator must all be initialized above this field. Otherwise null is passed
     * into the coordinator.
     *
     * The 160L is passed as a fixed value. This coordinator reuses the same checkpointDirector and
     * block-entity restorer as the rest of the manager.
     *
     * Field initializers run top to bottom, so every director passed here must be declared above
     * this field or it would still be null.
     *
     * This must stay below checkpointDirector and returnCleanupCoordinator, because both are
     * passed in during field initialization.
     *
     * returnCleanupCoordinator is declared above this field, so it is already assigned when passed
     * here. A field declared below would still be null at this point, so keep any collaborator
     * this constructor receives above it.
     */
    private final ContainerReturnCoordinator containerReturnCoordinator = new ContainerReturnCoordinator(
            checkpointDirector,
            blockEntityContainerReturnRestorer,
            returnCleanupCoordinator,
            this::captureBlockEntityTag,
            this::areBlockEntityTagsEqual,
            this::addWorldBlockImpactRecord,
            160L
    );
    private final PassiveBlockWatchCoordinator passiveBlockWatchCoordinator = new PassiveBlockWatchCoordinator(
            this::captureBlockEntityTag,
            this::areBlockEntityTagsEqual,
            this::hasBlockEntityNbtChange,
            this::addBlockImpactRecord,
            this::addWorldBlockImpactRecord,
            this::canTrackBlockStateChanges,
            this::shouldPausePassiveWorldWatch,
            this::shouldBackoffPassiveWorldWatch
    );
    private final Map<UUID, PendingSleepCheckpoint> pendingSleepCheckpoints = new HashMap<>();
    private final Deque<PendingCheckpointEntityCapture> pendingCheckpointEntityCaptures = new ArrayDeque<>();
    private final Map<UUID, RecentLootrContainerInteraction> recentLootrContainerInteractions = new HashMap<>();

    /**
     * Keyed per dimension and chunk, so purgeReturnDebtTicketBackoffInChunk can drop every entry
     * for one chunk.
     *
     * Earliest tick at which each dimension/position/reason may request a ticket again.
     */
    private final Map<ReturnDebtTicketKey, Long> nextReturnDebtTicketGameTime = new HashMap<>();
    /**
     * 实体变更 mutation storm 按区块记录。
     */
    private final Map<EntityMutationStormChunkKey, Long> entityMutationStormChunks = new HashMap<>();
    private final Map<EntityMutationStormChunkKey, Integer> entityMutationStormFallingBlockCounts = new HashMap<>();
    /**
     * While this map or hotChunkMutationRecords is non-empty, the passive block watch does not
     * run.
     *
     * Entries are created per chunk on the first candidate change. They are dropped only after
     * both deadlines pass, in isWorldMutationStormActive or cleanupWorldMutationStormChunks.
     */
    private final Map<WorldMutationStormChunkKey, WorldMutationStormRecord> worldMutationStormChunks = new HashMap<>();
    /**
     * LinkedHashMap keeps records in insertion order, so iteration visits staged entries oldest
     * first.
     *
     * Holds one record per dimension and position, kept in insertion order.
     *
     * world mutation storm 批量簿记暂存。
     * <p>
     * key 是纯 (dimension, blockPos) 坐标键；在该坐标连续变化时覆盖旧值，只保留“起始 before + 最新 after”。
     */
    private final LinkedHashMap<WorldBlockStateKey, BlockImpactRecord> stagedWorldMutationStormBlockLedgerRecords = new LinkedHashMap<>();
    /**
     * Hot chunk mutation 统计。
     * <p>
     * 同一 chunk 在 120 tick 窗口内的方块变更按记录条数计数；达到阈值后，该区块在 400 tick 内
     * 处于活跃状态，同区块变更进入簿记暂存。
     */
    private final Map<WorldMutationStormChunkKey, HotChunkMutationRecord> hotChunkMutationRecords = new HashMap<>();
    /**
     * Declared as a Map but built as a LinkedHashMap, so iteration follows insertion order.
     *
     * Insertion order is kept so queued mutations come out in the order their positions were first
     * touched. An entry that nets out and is removed goes to the end if the position is touched
     * again.
     *
     * Insertion order gives first-in, first-out processing. Keying by dimension and position keeps
     * at most one pending mutation per block.
     */
    private final Map<UniversalBlockMutationKey, UniversalBlockMutationRecord> pendingUniversalBlockMutations = new LinkedHashMap<>();
    private long lastWorldMutationStormLedgerFlushLogTick = -1L;
    /**
     * The value -1 marks "never set" for this field and the two below it.
     *
     * Holds -1 until critical return debt has been seen.
     */
    private long lastPostReturnCriticalDebtGameTime = -1L;
    private long lastHotChunkDebugLogTick = -1L;
    private long lastWorldMutationStormOverflowMarkTick = -1L;
    private long lastSimpleBlockImpactIntakePressureMarkTick = -1L;
    private long lastSimpleBlockImpactIntakeDebugLogTick = -1L;
    private long currentReLoopTickStartNanos = -1L;
    private long lastReLoopBudgetLogGameTime = -1L;
    private final Map<String, ReLoopSectionProfile> reLoopSectionProfiles = new HashMap<>();
    /**
     * Ids of players whose login initialization waits for the warmup. A set, so repeated logins
     * collapse into one entry.
     */
    private final Set<UUID> pendingWarmupPlayerInitialization = new HashSet<>();
    /**
     * A value of -1 means no warmup is scheduled.
     */
    private long worldEntryWarmupUntilGameTime = -1L;
    private long lastWorldEntryWarmupLogGameTime = -1L;
    private final Map<UUID, PlayerChunkVisitRecord> playerChunkVisits = new HashMap<>();
    private final Map<WorldMutationStormChunkKey, SuspectChunkRecord> suspectWorldChunks = new HashMap<>();
    /**
     * This deque and pendingChunkLoadAuditKeys must change together, because removal trusts the
     * set before it scans the deque.
     *
     * Paired with pendingChunkLoadAuditKeys; both must be cleared together.
     */
    private final Deque<WorldMutationStormChunkKey> pendingChunkLoadAudits = new ArrayDeque<>();
    private final Set<WorldMutationStormChunkKey> pendingChunkLoadAuditKeys = new HashSet<>();
    /**
     * The value -1 means no maintenance call has happened yet.
     */
    private long lastGlobalMaintenanceWallNanoTime = -1L;
    /**
     * A value of -1 means no audit log has been written yet.
     */
    private long lastChunkLoadAuditLogGameTime = -1L;
    /**
     * Holds -1 until the expiry maintenance has run once.
     */
    private long lastRuntimeExpiryMaintenanceGameTime = -1L;
    // Simple block rollback records, drained under a per-tick budget.
    /**
     * Filled only by staging, which keeps it at 16384 records or fewer.
     */
    private final Deque<BlockImpactRecord> pendingSimpleBlockRollbackRecords = new ArrayDeque<>();
    private final List<ReturnFocusPoint> activeReturnFocusPoints = new ArrayList<>();
    /**
     * This counter starts at 0 when the manager is created.
     *
     * Decremented once per drain while positive.
     */
    private int returnCriticalRestoreTicksRemaining;
    /**
     * 回返清场或待回返 flush 期间有方块写入账本时置位。
     */
    private boolean blockRollbackLedgerStagingActive;
    private long lastBlockRollbackLedgerStageTick = -1L;
    private long lastBlockRollbackLedgerStageLogTick = -1L;
    private int stagedBlockRollbackRecordsTotal;
    private final List<PendingBlockRollbackVerification> pendingBlockRollbackVerifications = new ArrayList<>();
    private final Deque<PendingBlockRollbackVerification> pendingBlockRollbackVerificationOverflow = new ArrayDeque<>();
    private final Set<BlockRollbackVerificationKey> pendingBlockRollbackVerificationKeys = new HashSet<>();
    /**
     * Any queued record here makes shouldProtectTransientExplosiveRestore return true.
     */
    private final Deque<BlockImpactRecord> pendingPostExplosionRepairRecords = new ArrayDeque<>();
    private final Set<WorldBlockStateKey> pendingPostExplosionRepairRecordKeys = new HashSet<>();
    private int postExplosionRepairTicks;
    private int postExplosionRepairDeferredPasses;
    private final FluidReturnCoordinator fluidReturnCoordinator = new FluidReturnCoordinator(
        this::isFluidOrWaterloggedRollback,
        this::sendBlockUpdateToNearbyPlayers
    );
    /**
     * A value of -1 means no explosion has been recorded, which disables the recency window.
     *
     * -1 means no explosion has been recorded yet; the time window check only runs for values of 0
     * or more.
     */
    private long lastExplosionRecordGameTime = -1L;

    private int simpleBlockRollbackDeferredPasses = 0;
    /**
     * -1 means no drain yet, so the first tick value always passes the once-per-tick check.
     */
    private long lastSimpleBlockRollbackDrainGameTime = -1L;
    private long lastSimpleBlockRollbackDebugLogTick = -1L;
    private long lastBlockRollbackDetailLogTick = -1L;
    private int blockRollbackDetailLogBudget = 0;
    /**
     * Counts detail lines dropped while shouldLogReturnDebug is false. The count is reported once,
     * as a single line, the next time logging is allowed, and then reset.
     */
    private int suppressedBlockRollbackDetailLogs = 0;
    /**
     * -1 means nothing has been logged yet, so the first summary is never throttled.
     */
    private long lastPostExplosionRepairDebugLogTick = -1L;

    private int pendingTimelineStateVerifyPasses = 0;
    private long nextTimelineStateVerifyGameTime = -1L;

    private TimelineManager() {}

    // Runs the task with the entity rollback mutation guard set, restoring the previous value afterwards.
    private void runWithEntityRollbackMutationGuard(Runnable runnable) {
        // A null task is ignored and the guard is left untouched.
        if (runnable == null) return;

        // Restoring the saved value rather than false keeps an outer guarded call guarded when
        // calls nest. The finally block restores it even if the task throws.
        boolean previous = entityRollbackMutationGuard;
        entityRollbackMutationGuard = true;
        try {
            runnable.run();
        } finally {
            entityRollbackMutationGuard = previous;
        }
    }

    /**
     * Builds a fresh verification report on every call. Returns true if the report holds critical
     * debt or any restorer or coordinator still has pending critical work.
     */
    private boolean hasPendingReturnCleanupDebt() {
        ReturnVerificationReport report = buildReturnVerificationReport();
        return report.hasCriticalDebt()
            || blockEntityContainerReturnRestorer.hasPendingCurrentReturnWork(returnCleanupCoordinator)
            || experienceOrbReturnRestorer.hasPendingCurrentReturnOrbWork(returnCleanupCoordinator)
            || entityReturnRestorer.hasPendingCriticalReturnCleanupDebt()
            || dropReturnCoordinator.hasCriticalPendingWork();
    }

    /**
     * Watches whether the return debt summary stays unchanged across calls. Its state is cleared
     * once no debt remains. It warns after 2400 unchanged ticks, at most once per 600 ticks, and
     * marks the checkpoint waiting from 6000.
     */
    private void tickReturnDebtStaleMonitor(MinecraftServer server, ReturnVerificationReport report) {
        if (server == null || report == null) return;

        long now = server.m_129783_().m_46467_();
        if (!report.hasAnyDebt()) {
            resetReturnDebtStaleMonitor();
            return;
        }

        String summary = report.summary();
        // Any change in the summary counts as progress. The stable clock restarts from now and the
        // log throttle is cleared, so a new warning needs another 2400 unchanged ticks.
        if (!summary.equals(lastReturnDebtSummary)) {
            lastReturnDebtSummary = summary;
            returnDebtStableSinceGameTime = now;
            lastReturnDebtStaleLogGameTime = -1L;
            return;
        }

        // Starts the clock when the summary matched but no start time was recorded.
        if (returnDebtStableSinceGameTime < 0L) {
            returnDebtStableSinceGameTime = now;
            return;
        }

        // Clamped so that a game time moving backwards gives an age of 0 instead of a negative
        // one.
        long stableAge = Math.max(0L, now - returnDebtStableSinceGameTime);
        if (stableAge < RETURN_DEBT_STALE_WARN_TICKS) return;
        // With debug logging off the method returns here, before both the warning and the
        // hard-stale checkpoint mark further down.
        if (!ReLoopConfig.enableDebugLog()) return;
        // -1 means nothing has been logged since the summary last changed, so the first stale pass
        // always logs.
        if (lastReturnDebtStaleLogGameTime >= 0L && now - lastReturnDebtStaleLogGameTime < RETURN_DEBT_STALE_LOG_INTERVAL_TICKS) {
            return;
        }

        lastReturnDebtStaleLogGameTime = now;
        // With a start at tick 1000, tick 3400 gives age 2400 and logs STALE. Tick 7000 gives age
        // 6000 and logs HARD_STALE.
        String severity = stableAge >= RETURN_DEBT_STALE_HARD_WARN_TICKS ? "HARD_STALE" : "STALE";
        long cleanupAge = returnCleanupCoordinator.activeAgeTicks(server);
        ReLoop.LOGGER.warn(
            "[Re:Loop] Return debt {}. stableTicks={}, cleanupActive={}, cleanupAgeTicks={}, criticalTotal={}, softTotal={}, activeChunkTickets={}, debt={}",
            severity,
            stableAge,
            returnCleanupCoordinator.isActive(),
            cleanupAge,
            report.criticalDebtTotal(),
            report.softDebtTotal(),
            returnChunkTicketScope.activeTicketCount(),
            summary
        );

        // Runs on each logged pass. While the summary stays the same, a hard-stale debt marks the
        // checkpoint waiting again at most every 600 ticks.
        if (stableAge >= RETURN_DEBT_STALE_HARD_WARN_TICKS) {
            ReLoopWorldData worldData = ReLoopWorldData.get(server);
            if (worldData != null) {
                worldData.markCheckpointWaiting("return_rollback_stale_debt");
            }
        }
    }

    private void resetReturnDebtStaleMonitor() {
        lastReturnDebtSummary = "";
        returnDebtStableSinceGameTime = -1L;
        lastReturnDebtStaleLogGameTime = -1L;
    }

    /**
     * Returns 0 unless a return cleanup is active. Null entries are skipped, and a record counts
     * only if canCleanupRecord accepts its creation time.
     */
    private int pendingCriticalFallingBlockDebtCount() {
        if (!returnCleanupCoordinator.isActive()) return 0;
        int count = 0;
        for (TrackedFallingBlockRecord record : trackedFallingBlockRecords.values()) {
            if (record != null && returnCleanupCoordinator.canCleanupRecord(record.createdGameTime)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does not initialize the player here. It queues the player's id and schedules the world-entry
     * warmup, and onPlayerTick finishes the work through
     * completeWarmupPlayerInitializationIfReady.
     */
    public void initializePlayer(ServerPlayer player) {
        if (player == null || !ReLoopConfig.enableReturnSystem()) return;

        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // Initialization is deferred until the world-entry warmup allows it.
        pendingWarmupPlayerInitialization.add(player.m_20148_());
        scheduleWorldEntryWarmup(server, "player_login");
        // Logged only for the first queued login of this manager.
        if (ReLoopConfig.enableDebugLog() && !loggedFirstPlayerInit) {
            loggedFirstPlayerInit = true;
            ReLoop.LOGGER.info(
                "[Re:Loop] Player login queued for warmup init: {}. checkpointState={}, checkpointId={}",
                player.m_36316_().getName(), worldData.getCheckpointState(), worldData.getCheckpointId()
            );
        }
    }

    /**
     * Skipped while the world is restoring, so a logout during a return leaves the player data
     * untouched.
     */
    public void onPlayerLoggedOut(ServerPlayer player) {
        if (player == null || !ReLoopConfig.enableReturnSystem()) return;

        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || worldData.isRestoring()) return;

        // The logout time is stored together with the current checkpoint id.
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        playerData.markLoggedOutAt(server.m_129783_().m_46467_(), worldData.getCheckpointId());
        worldData.m_77762_();

        // Flush pending container state, then force a checkpoint renewal without entity snapshots.
        checkpointDirector.markLogoutCheckpointCandidate(player);
        checkpointDirector.markLoopCasePlayerLoggedOut(player, worldData);
        containerReturnCoordinator.flushForReturn(server, returnCleanupCoordinator);
        tryRenewCheckpoint(player, worldData, true, false);
    }

    /**
     * Per-tick order: director tick, chunk visit, global maintenance once per game tick, pending
     * warmup initialization, then warmup-gated polling and checkpoint checks. The work below the
     * cadence check runs only every 200 ticks.
     */
    public void onPlayerTick(ServerPlayer player) {
        if (!ReLoopConfig.enableReturnSystem()) return;

        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData.isRestoring()) return;

        checkpointDirector.tickPlayer(player);

        long now = server.m_129783_().m_46467_();
        trackPlayerChunkVisit(player, now);

        // Global maintenance runs once per game tick, on the first player tick of that game tick.
        if (now != lastGlobalMaintenanceTick) {
            lastGlobalMaintenanceTick = now;
            tickCriticalGlobalMaintenance(server);
            tickPassiveGlobalMaintenance(server);
        }

        // Runs after global maintenance in the same tick, whether or not warmup is still active.
        completeWarmupPlayerInitializationIfReady(player, worldData);

        // Player-local block state polling is skipped while world-entry warmup is active.
        if (!isWorldEntryWarmupActive(server)) {
            tickPlayerLocalBlockStateWatch(player, worldData);
        }

        if (!isWorldEntryWarmupActive(server)
            && isCheckpointDriver(player, worldData)
            && checkpointDirector.shouldRunUrgentCheckpointCheck(player, worldData)) {
            // Re-evaluate immediately instead of waiting for the 200-tick cadence.
            tryRenewCheckpoint(player, worldData, false);
        }

        // Everything below runs only when f_19797_ is a multiple of 200. On such a tick, an urgent
        // renewal above can be followed by a second tryRenewCheckpoint call below.
        if (player.f_19797_ % 200 != 0) return;

        // Runs even during warmup, unlike the checkpoint renewal that follows.
        ensureInitialReturnHolderBootstrap(player, worldData);

        if (!isWorldEntryWarmupActive(server) && isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, false);
        }

        ensurePlayerSnapshotIfMissing(player, worldData);
        tickWitchScentDecay(player, worldData);
        tickDeathPressureDecay(player, worldData);
        cleanupExpiredPendingBlockPlaces(player);

        if (!isWorldEntryWarmupActive(server)) {
            maybeLogBlockLedgerPreview(player, worldData);
        }
    }

    /**
     * The same report instance is cleared and refilled on every call, so any report returned
     * earlier is overwritten by the next build.
     */
    private ReturnVerificationReport buildReturnVerificationReport() {
        returnVerificationReport.clear();

        returnVerificationReport.setCriticalDebt("items",
                itemReturnRestorer.pendingCriticalReturnItemDebtCount(returnCleanupCoordinator));
        returnVerificationReport.setAdvisoryDebt("item_chunk_debt",
                itemReturnRestorer.deferredReturnItemDebtCount());
        returnVerificationReport.setCriticalDebt("player_snapshot_verify",
                PlayerReturnVerifier.pendingCount());
        returnVerificationReport.setCriticalDebt("container_close_scans",
                containerReturnCoordinator.pendingContainerCloseScanDebtCount());
        returnVerificationReport.setCriticalDebt("container_slot_restore",
                containerReturnCoordinator.pendingSlotRestoreDebtCount());
        returnVerificationReport.setAdvisoryDebt("container_adapter_debt",
                containerReturnCoordinator.pendingAdapterDebtCount());
        returnVerificationReport.setCriticalDebt("block_entity_containers",
                blockEntityContainerReturnRestorer.deferredReturnWorkCount());
        int containerRecordCount = blockEntityContainerReturnRestorer.trackedReturnRecordCount();
        // The key is set only when there are records, so a zero count leaves it out of the report.
        if (containerRecordCount > 0) {
            returnVerificationReport.setCriticalDebt("block_entity_container_records",
                    containerRecordCount);
        }
        returnVerificationReport.setCriticalDebt("block_drops",
                dropReturnCoordinator.pendingCriticalDebtCount());
        int universalMutationGroupCount = pendingUniversalBlockMutations.size();
        // Pending universal block mutation groups block checkpoints only while a return is active.
        // Otherwise they are reported as advisory.
        if (returnCleanupCoordinator.isActive()) {
            returnVerificationReport.setCriticalDebt("universal_block_mutations", universalMutationGroupCount);
        } else {
            returnVerificationReport.setAdvisoryDebt("universal_block_mutations", universalMutationGroupCount);
        }
        returnVerificationReport.setCriticalDebt("block_rollback_queue", pendingSimpleBlockRollbackRecords.size());
        returnVerificationReport.setCriticalDebt("block_rollback_staging", blockRollbackLedgerStagingActive ? 1 : 0);
        returnVerificationReport.setCriticalDebt("unloaded_block_rollback",
                blockRollbackDebtManager.countPendingRecords());
        returnVerificationReport.setSoftDebt("unloaded_block_chunks",
                blockRollbackDebtManager.chunkBucketCount());
        returnVerificationReport.setAdvisoryDebt("return_chunk_tickets",
                returnChunkTicketScope.activeTicketCount());
        returnVerificationReport.setAdvisoryDebt("block_drop_zones",
                dropReturnCoordinator.pendingZoneDebtCount());
        returnVerificationReport.setCriticalDebt("xp",
                experienceOrbReturnRestorer.pendingCriticalDeferredReturnOrbDebtCount(returnCleanupCoordinator));
        returnVerificationReport.setCriticalDebt("xp_records",
                experienceOrbReturnRestorer.pendingCriticalReturnOrbRecordCount(returnCleanupCoordinator));
        returnVerificationReport.setAdvisoryDebt("xp_background",
                experienceOrbReturnRestorer.pendingAdvisoryReturnOrbRecordCount(returnCleanupCoordinator));
        returnVerificationReport.setAdvisoryDebt("xp_chunk_background",
                experienceOrbReturnRestorer.pendingAdvisoryDeferredReturnOrbDebtCount(returnCleanupCoordinator));
        returnVerificationReport.setCriticalDebt("falling_blocks",
                pendingCriticalFallingBlockDebtCount());
        returnVerificationReport.setCriticalDebt("checkpoint_falling_blocks",
                pendingCheckpointFallingBlockRestores.size());
        // Both queued restores and deferred restore debt count toward the same key.
        returnVerificationReport.setCriticalDebt("checkpoint_explosives",
                pendingCheckpointExplosiveEntityRestores.size()
                        + deferredCheckpointExplosiveRestoreDebt.size());
        returnVerificationReport.setCriticalDebt("post_checkpoint_explosives",
                deferredTransientExplosiveCleanupDebt.size());
        returnVerificationReport.setCriticalDebt("fire",
                postCheckpointFireBlocks.size() + deferredPostCheckpointFireDebt.size());
        returnVerificationReport.setCriticalDebt("entities",
                entityReturnRestorer.pendingCriticalReturnDebtCount());
        returnVerificationReport.setAdvisoryDebt("checkpoint_entity_capture",
                pendingCheckpointEntityCaptures.size()
                        + entityReturnRestorer.pendingCheckpointEntityCaptureWorkCount());
        returnVerificationReport.setAdvisoryDebt("entity_cleanup_background",
                entityReturnRestorer.pendingAdvisoryReturnDebtCount());
        returnVerificationReport.setAdvisoryDebt("block_drop_cleanup",
                dropReturnCoordinator.pendingSoftDebtCount());
        returnVerificationReport.setAdvisoryDebt("post_explosion_repair_ticks", postExplosionRepairTicks);
        returnVerificationReport.setAdvisoryDebt("critical_restore_ticks", returnCriticalRestoreTicksRemaining);
        returnVerificationReport.setCriticalDebt("block_rollback_verifications",
                pendingBlockRollbackVerifications.size()
                        + pendingBlockRollbackVerificationOverflow.size());
        returnVerificationReport.setCriticalDebt("pre_return_block_capture",
                passiveBlockWatchCoordinator.pendingReturnFlushCount());
        // Background debt is total watch debt minus the part that must flush before a return. The
        // next statement clamps it at 0 in case the counts disagree.
        int passiveBlockWatchBackgroundDebt = passiveBlockWatchCoordinator.pendingDebtCount()
                - passiveBlockWatchCoordinator.pendingReturnFlushCount();
        returnVerificationReport.setAdvisoryDebt("passive_block_watch",
                Math.max(0, passiveBlockWatchBackgroundDebt));
        returnVerificationReport.setAdvisoryDebt("fluid_wake",
                fluidReturnCoordinator.pendingCount());
        return returnVerificationReport;
    }

    private boolean hasCriticalReturnVerificationDebt() {
        return buildReturnVerificationReport().hasCriticalDebt();
    }

    private String getCriticalReturnVerificationBlockReason() {
        return buildReturnVerificationReport().checkpointBlockReason();
    }

    private boolean isReturnHotPathOverloaded(MinecraftServer server) {
        if (server == null || !returnCleanupCoordinator.isActive()) {
            return false;
        }
        long ageTicks = returnCleanupCoordinator.activeAgeTicks(server);
        // For the first 60 ticks of an active return, nothing counts as overloaded, so the hot
        // path runs every tick.
        if (ageTicks < 60L) {
            return false;
        }
        int itemDebt = itemReturnRestorer.pendingCriticalReturnItemDebtCount(returnCleanupCoordinator);
        int fallingDebt = pendingCriticalFallingBlockDebtCount()
                + pendingCheckpointFallingBlockRestores.size();
        int entityDebt = entityReturnRestorer.pendingCriticalReturnDebtCount()
                + Math.min(64, entityReturnRestorer.pendingAdvisoryReturnDebtCount());
        int dropZones = dropReturnCoordinator.pendingZoneDebtCount();
        int passiveWatch = passiveBlockWatchCoordinator.pendingDebtCount();
        int tickets = returnChunkTicketScope.activeTicketCount();
        // Exceeding any single threshold is enough to throttle the hot path.
        return itemDebt > 32 || fallingDebt > 32 || entityDebt > 32 || dropZones > 6
                || passiveWatch > 96 || tickets > 16;
    }

    private boolean shouldRunReturnHotPathWork(MinecraftServer server, int stripe) {
        if (!isReturnHotPathOverloaded(server)) {
            return true;
        }
        long gameTime = server.m_129783_().m_46467_();
        // When overloaded, each stripe runs on only one tick in four, and different stripe values
        // land on different ticks. For example, at gameTime 100 stripe 0 runs, and stripe 1 waits
        // until 103. floorMod keeps the result in 0..3 even if the int cast wraps negative.
        return Math.floorMod((int) gameTime + stripe, 4) == 0;
    }

    private void beginReLoopTickBudget() {
        currentReLoopTickStartNanos = System.nanoTime();
    }

    private long currentReLoopTickElapsedNanos() {
        // A value of -1 means no tick budget has started. Reporting 0 lets every budget check
        // pass.
        if (currentReLoopTickStartNanos <= 0L) {
            return 0L;
        }
        // The result is clamped at 0 so a clock step backwards never reads as negative time.
        return Math.max(0L, System.nanoTime() - currentReLoopTickStartNanos);
    }

    private boolean canRunReLoopAdvisoryWork(MinecraftServer server, String source) {
        long elapsed = currentReLoopTickElapsedNanos();
        // Advisory work stops after 3 ms of the tick. Heavy work is allowed up to 6 ms.
        if (elapsed <= RETURN_ADVISORY_WORK_BUDGET_NANOS) {
            return true;
        }
        logReLoopBudgetSkip(server, source, elapsed);
        return false;
    }

    private boolean canRunReLoopHeavyWork(MinecraftServer server, String source) {
        long elapsed = currentReLoopTickElapsedNanos();
        if (elapsed <= RETURN_HEAVY_WORK_BUDGET_NANOS) {
            return true;
        }
        logReLoopBudgetSkip(server, source, elapsed);
        return false;
    }

    private long beginReLoopSection() {
        return System.nanoTime();
    }

    private void endReLoopSection(MinecraftServer server, String section, long startedAtNanos) {
        // Unnamed sections, or a start time that is not positive, are ignored.
        if (section == null || section.isEmpty() || startedAtNanos <= 0L) {
            return;
        }

        long elapsed = Math.max(0L, System.nanoTime() - startedAtNanos);
        // Elapsed time is taken before this check, but profiles are recorded only while debug
        // logging is on.
        if (!ReLoopConfig.enableDebugLog()) {
            return;
        }

        ReLoopSectionProfile profile = reLoopSectionProfiles.computeIfAbsent(section,
                ignored -> new ReLoopSectionProfile());
        profile.calls++;
        profile.totalNanos += elapsed;
        profile.maxNanos = Math.max(profile.maxNanos, elapsed);
        // A section taking 2 ms or more counts as slow and may trigger a profile log.
        if (elapsed >= RETURN_SLOW_SECTION_NANOS) {
            profile.slowCalls++;
            maybeLogReLoopSectionProfiles(server);
        }
    }

    private void logReLoopBudgetSkip(MinecraftServer server, String source, long elapsedNanos) {
        if (!ReLoopConfig.enableDebugLog() || server == null) {
            return;
        }
        long gameTime = server.m_129783_().m_46467_();
        // This cooldown field is shared with the profile log, so either message suppresses the
        // other for 100 ticks.
        if (lastReLoopBudgetLogGameTime >= 0L
                && gameTime - lastReLoopBudgetLogGameTime < RETURN_SLOW_BUDGET_LOG_COOLDOWN_TICKS) {
            return;
        }
        lastReLoopBudgetLogGameTime = gameTime;
        ReLoop.LOGGER.warn(
                "[Re:Loop] Tick budget reached; deferring advisory/heavy work. section={}, elapsedMs={}",
                source,
                String.format(Locale.ROOT, "%.3f", elapsedNanos / 1_000_000.0D));
    }

    private void maybeLogReLoopSectionProfiles(MinecraftServer server) {
        if (!ReLoopConfig.enableDebugLog() || server == null || reLoopSectionProfiles.isEmpty()) {
            return;
        }

        long gameTime = server.m_129783_().m_46467_();
        if (lastReLoopBudgetLogGameTime >= 0L
                && gameTime - lastReLoopBudgetLogGameTime < RETURN_SLOW_BUDGET_LOG_COOLDOWN_TICKS) {
            return;
        }

        boolean hasSlowSection = false;
        for (ReLoopSectionProfile profile : reLoopSectionProfiles.values()) {
            if (profile != null && profile.slowCalls > 0L) {
                hasSlowSection = true;
                break;
            }
        }
        if (!hasSlowSection) {
            return;
        }

        lastReLoopBudgetLogGameTime = gameTime;
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, ReLoopSectionProfile> entry : reLoopSectionProfiles.entrySet()) {
            ReLoopSectionProfile profile = entry.getValue();
            if (profile == null || profile.calls <= 0L) {
                continue;
            }
            if (message.length() > 0) {
                message.append("; ");
            }
            // Nanoseconds are divided as integers before conversion. For example, 5_000_001 ns
            // over 2 calls gives 2_500_000 ns, which prints as 2.500 ms.
            double avgMs = (profile.totalNanos / Math.max(1L, profile.calls)) / 1_000_000.0D;
            double maxMs = profile.maxNanos / 1_000_000.0D;
            message.append(entry.getKey())
                    .append("{calls=").append(profile.calls)
                    .append(", slow=").append(profile.slowCalls)
                    .append(", avgMs=")
                    .append(String.format(Locale.ROOT, "%.3f", avgMs))
                    .append(", maxMs=")
                    .append(String.format(Locale.ROOT, "%.3f", maxMs))
                    .append("}");
        }
        ReLoop.LOGGER.warn("[Re:Loop] Tick section profile: {}", message);
        // Counters are reset only after a log is written. While no section is slow, or during the
        // cooldown, they keep accumulating.
        reLoopSectionProfiles.clear();
    }

    private boolean shouldQuietPostReturnAdvisoryWork(MinecraftServer server) {
        if (server == null || returnCleanupCoordinator.isActive()) {
            return false;
        }
        long gameTime = server.m_129783_().m_46467_();
        // If no critical debt has ever been recorded after a return, advisory work is quieted at
        // once. Otherwise it is quieted 200 ticks after the last recorded debt. It is never
        // quieted while a return is active.
        if (lastPostReturnCriticalDebtGameTime < 0L) {
            return true;
        }
        return gameTime - lastPostReturnCriticalDebtGameTime >= POST_RETURN_ADVISORY_QUIET_TICKS;
    }

    private void trackPlayerChunkVisit(ServerPlayer player, long gameTime) {
        if (player == null) {
            return;
        }
        BlockPos pos = player.m_20183_();
        if (pos == null) {
            return;
        }

        ResourceKey<Level> dimension = player.m_284548_().m_46472_();
        // An arithmetic shift floors toward negative infinity. For example, x = -1 gives chunk -1,
        // and x = 33 gives chunk 2.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        UUID playerId = player.m_20148_();
        PlayerChunkVisitRecord previous = playerChunkVisits.get(playerId);
        // The record is replaced only when the chunk or dimension changes, so enteredGameTime
        // keeps the first tick the player spent in the current chunk. Dimensions are compared by
        // reference.
        if (previous == null
                || previous.chunkX != chunkX
                || previous.chunkZ != chunkZ
                || previous.dimension != dimension) {
            playerChunkVisits.put(playerId,
                    new PlayerChunkVisitRecord(dimension, chunkX, chunkZ, gameTime));
        }
    }

    private void detectChunkEntryHitchAndQuarantine(MinecraftServer server) {
        if (server == null) {
            return;
        }

        long nowNanos = System.nanoTime();
        // The first call only seeds the timestamp, because there is no earlier call to measure a
        // gap from.
        if (lastGlobalMaintenanceWallNanoTime < 0L) {
            lastGlobalMaintenanceWallNanoTime = nowNanos;
            return;
        }
        long deltaNanos = Math.max(0L, nowNanos - lastGlobalMaintenanceWallNanoTime);
        lastGlobalMaintenanceWallNanoTime = nowNanos;
        // A hitch is a wall-clock gap of at least 300 ms between maintenance calls. For example, a
        // 450_000_000 ns gap yields the reason "chunk_entry_hitch_450ms".
        if (deltaNanos < RETURN_CHUNK_ENTRY_HITCH_MIN_DELTA_NANOS) {
            return;
        }

        long gameTime = server.m_129783_().m_46467_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player == null || player.m_213877_()) {
                continue;
            }
            PlayerChunkVisitRecord visit = playerChunkVisits.get(player.m_20148_());
            if (visit == null) {
                continue;
            }
            // Only players who entered their current chunk within the last 100 ticks are suspected
            // of causing the hitch.
            if (gameTime - visit.enteredGameTime > RETURN_CHUNK_ENTRY_HITCH_GRACE_TICKS) {
                continue;
            }
            // Players who changed dimension since the visit was recorded are skipped.
            if (visit.dimension != player.m_284548_().m_46472_()) {
                continue;
            }
            if (!hasReLoopChunkDebtEvidence(server, visit.dimension, visit.chunkX, visit.chunkZ)) {
                continue;
            }

            // The current position is marked, not the recorded chunk coordinates.
            markSuspectWorldChunk(player.m_284548_(), player.m_20183_(),
                    "chunk_entry_hitch_" + (deltaNanos / 1_000_000L) + "ms", gameTime);
        }
    }

    private boolean hasReLoopChunkDebtEvidence(MinecraftServer server, ResourceKey<Level> dimension,
                                               int chunkX, int chunkZ) {
        if (server == null || dimension == null) {
            return false;
        }

        if (blockRollbackDebtManager.hasRuntimeChunkDebt(dimension, chunkX, chunkZ)) {
            return true;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // The cheap global flag is checked before counting debt in one chunk.
        if (worldData.hasUnloadedBlockRollbackDebt()
                && worldData.countUnloadedBlockRollbackDebtInChunk(dimension, chunkX, chunkZ) > 0) {
            return true;
        }

        WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(dimension, chunkX, chunkZ);
        if (pendingChunkLoadAuditKeys.contains(key)) {
            return true;
        }

        // Only the first 256 well-formed non-matching records are examined, so debt further back
        // in the queue goes unseen and this can return false. Null or incomplete records are
        // skipped without counting toward the limit.
        int scanned = 0;
        for (BlockImpactRecord record : pendingSimpleBlockRollbackRecords) {
            if (record == null || record.getDimension() == null || record.getPos() == null) {
                continue;
            }
            if (dimension.equals(record.getDimension())
                    && (record.getPos().m_123341_() >> 4) == chunkX
                    && (record.getPos().m_123343_() >> 4) == chunkZ) {
                return true;
            }
            scanned++;
            if (scanned >= RETURN_CHUNK_ENTRY_HITCH_AUDIT_SCAN_LIMIT) {
                break;
            }
        }

        return false;
    }

    /**
     * Marks the chunk around pos as suspect for 6000 ticks from now. A repeat mark only pushes the
     * end later and never shortens it. For example, marking at 1000 and again at 2000 gives an end
     * of 8000. The stored reason is always replaced by the latest one.
     */
    private void markSuspectWorldChunk(ServerLevel level, BlockPos pos, String reason, long now) {
        if (level != null && pos != null && level.m_7654_() != null) {
            WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(level.m_46472_(), pos);
            SuspectChunkRecord record = suspectWorldChunks.get(key);
            long until = now + 6000L;
            String safeReason = reason != null && !reason.isEmpty() ? reason : "suspect_chunk";
            if (record == null) {
                record = new SuspectChunkRecord(until, safeReason);
                suspectWorldChunks.put(key, record);
            } else {
                record.untilGameTime = Math.max(record.untilGameTime, until);
                record.reason = safeReason;
            }
            // This passes record.untilGameTime rather than until, so ticket suppression lasts as
            // long as the extended window.
            returnChunkTicketScope.suppressChunkTickets(level.m_46472_(), pos.m_123341_() >> 4, pos.m_123343_() >> 4,
                    record.untilGameTime, safeReason);
            enqueueChunkLoadAudit(level.m_46472_(), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            checkpointDirector.markRollbackTechnicalInstability(level, pos, 48, 80, ROLLBACK_TECHNICAL_MEDIUM_UNSTABLE_TICKS,
                    "suspect_chunk_quarantine_" + safeReason);
            // The first mark always logs. After that, a chunk logs at most once per 100 ticks.
            if (ReLoopConfig.enableDebugLog() && (record.lastLogGameTime < 0L || now - record.lastLogGameTime >= 100L)) {
                record.lastLogGameTime = now;
                ReLoop.LOGGER.warn("[Re:Loop] Suspect chunk quarantined: dim={}, chunk={}, untilTick={}, reason={}",
                        level.m_46472_().m_135782_(), new ChunkPos(pos), record.untilGameTime, safeReason);
            }

        }
    }

    /**
     * Clears every per-chunk store and returns the total count of entries removed. The chunk is
     * suppressed for another 6000 ticks only after its tickets are released.
     */
    private int purgeReLoopTaintedChunkRuntimeAndDebt(MinecraftServer server, ResourceKey<Level> dimension, int chunkX,
                                                      int chunkZ, String reason) {
        if (server != null && dimension != null) {
            int removed = 0;
            removed += removePendingChunkLoadAuditInChunk(dimension, chunkX, chunkZ);
            removed += blockRollbackDebtManager.purgeReLoopChunkDebt(server, dimension, chunkX, chunkZ, reason);
            removed += purgeStagedSimpleBlockIntakeInChunk(dimension, chunkX, chunkZ);
            removed += purgePendingSimpleBlockRollbackInChunk(dimension, chunkX, chunkZ);
            removed += purgeReturnDebtTicketBackoffInChunk(dimension, chunkX, chunkZ);
            removed += dropReturnCoordinator.removeAdvisoryZonesInChunk(dimension, chunkX, chunkZ);
            removed += returnChunkTicketScope.releaseChunkTickets(server, dimension, chunkX, chunkZ, reason);
            removed += entityReturnRestorer.quarantineCheckpointLivingInChunk(server, dimension, chunkX, chunkZ, reason);
            returnChunkTicketScope.suppressChunkTickets(dimension, chunkX, chunkZ,
                    server.m_129783_().m_46467_() + 6000L, reason);
            return removed;
        }
        return 0;
    }

    /**
     * The key set is updated first, so a chunk that is not in the set costs no deque scan. The
     * break assumes the deque holds each key at most once, in step with pendingChunkLoadAuditKeys.
     */
    private int removePendingChunkLoadAuditInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension != null && !pendingChunkLoadAudits.isEmpty()) {
            WorldMutationStormChunkKey target = new WorldMutationStormChunkKey(dimension, chunkX, chunkZ);
            if (!pendingChunkLoadAuditKeys.remove(target)) {
                return 0;
            }
            int removed = 0;
            Iterator<WorldMutationStormChunkKey> iterator = pendingChunkLoadAudits.iterator();
            while (iterator.hasNext()) {
                WorldMutationStormChunkKey key = iterator.next();
                if (target.equals(key)) {
                    iterator.remove();
                    removed++;
                    break;
                }
            }
            return removed;
        }
        return 0;
    }

    private int purgeStagedSimpleBlockIntakeInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension != null && !stagedWorldMutationStormBlockLedgerRecords.isEmpty()) {
            int removed = 0;
            Iterator<Map.Entry<WorldBlockStateKey, BlockImpactRecord>> iterator = stagedWorldMutationStormBlockLedgerRecords.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<WorldBlockStateKey, BlockImpactRecord> entry = iterator.next();
                BlockImpactRecord record = entry.getValue();
                if (!isBlockImpactRecordInChunk(record, dimension, chunkX, chunkZ)) {
                    continue;
                }
                iterator.remove();
                removed++;
            }
            if (removed > 0 && ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Purged staged simple block intake for tainted chunk: dim={}, chunkX={}, chunkZ={}, removed={}",
                        dimension.m_135782_(), chunkX, chunkZ, removed);
            }
            return removed;
        }
        return 0;
    }

    private int purgePendingSimpleBlockRollbackInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension != null && !pendingSimpleBlockRollbackRecords.isEmpty()) {
            int removed = 0;
            Iterator<BlockImpactRecord> iterator = pendingSimpleBlockRollbackRecords.iterator();
            while (iterator.hasNext()) {
                BlockImpactRecord record = iterator.next();
                if (!isBlockImpactRecordInChunk(record, dimension, chunkX, chunkZ)) {
                    continue;
                }
                iterator.remove();
                removed++;
            }
            if (removed > 0 && ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Purged pending simple block rollback for tainted chunk: dim={}, chunkX={}, chunkZ={}, removed={}",
                        dimension.m_135782_(), chunkX, chunkZ, removed);
            }
            return removed;
        }
        return 0;
    }

    /**
     * Returns how many backoff entries were dropped for the chunk. Null keys and keys with a null
     * dimension are skipped.
     */
    private int purgeReturnDebtTicketBackoffInChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension != null && !nextReturnDebtTicketGameTime.isEmpty()) {
            int removed = 0;
            Iterator<Map.Entry<ReturnDebtTicketKey, Long>> iterator = nextReturnDebtTicketGameTime.entrySet().iterator();
            while (iterator.hasNext()) {
                ReturnDebtTicketKey key = iterator.next().getKey();
                if (key != null && key.dimension != null && key.dimension.equals(dimension) && key.chunkX == chunkX
                        && key.chunkZ == chunkZ) {
                    iterator.remove();
                    removed++;
                }
            }
            return removed;
        }
        return 0;
    }

    private boolean isBlockImpactRecordInChunk(BlockImpactRecord record, ResourceKey<Level> dimension, int chunkX,
                                               int chunkZ) {
        // A record with a null dimension or position never matches, so chunk purges leave it in
        // place.
        if (record != null && record.getDimension() != null && record.getPos() != null && dimension != null) {
            BlockPos pos = record.getPos();
            // Shifting right by 4 gives the chunk coordinate and rounds toward negative infinity.
            // For example, 17 >> 4 = 1 and -1 >> 4 = -1.
            return record.getDimension().equals(dimension) && pos.m_123341_() >> 4 == chunkX
                    && pos.m_123343_() >> 4 == chunkZ;
        }
        return false;
    }

    private boolean isSuspectWorldChunk(ServerLevel level, BlockPos pos) {
        if (level != null && pos != null && level.m_7654_() != null && !suspectWorldChunks.isEmpty()) {
            return isSuspectWorldChunk(level.m_7654_(), level.m_46472_(), pos);
        }
        return false;
    }

    /**
     * Expiry is lazy: asking about an expired chunk also removes its record. The check is
     * therefore not free of side effects.
     */
    private boolean isSuspectWorldChunk(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos) {
        if (server != null && dimension != null && pos != null && !suspectWorldChunks.isEmpty()) {
            WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(dimension, pos);
            SuspectChunkRecord record = suspectWorldChunks.get(key);
            if (record == null) {
                return false;
            }
            long now = server.m_129783_().m_46467_();
            if (now >= record.untilGameTime) {
                suspectWorldChunks.remove(key);
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean isPlayerInsideSuspectWorldChunk(ServerPlayer player) {
        if (player != null && player.m_20194_() != null) {
            return isSuspectWorldChunk(player.m_20194_(), player.m_284548_().m_46472_(), player.m_20183_());
        }
        return false;
    }

    /**
     * Returning true means the change is suppressed. That only happens in a suspect chunk, when
     * neither state passes m_155947_, and when the world data is not restoring.
     */
    private boolean shouldSuppressSuspectChunkPassiveWorldImpact(ServerLevel level, BlockPos pos,
                                                                 BlockState beforeState, BlockState afterState) {
        if (level != null && pos != null && beforeState != null && afterState != null) {
            if (!isSuspectWorldChunk(level, pos)) {
                return false;
            }
            if (!beforeState.m_155947_() && !afterState.m_155947_()) {
                ReLoopWorldData worldData = ReLoopWorldData.get(level.m_7654_());
                // While a restore runs, changes in suspect chunks still go through.
                if (worldData != null && worldData.isRestoring()) {
                    return false;
                }
                checkpointDirector.markRollbackTechnicalInstability(level, pos, 32, 60, ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS,
                        "suspect_chunk_passive_world_impact_suppressed");
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Removes at most 32 expired or null records per call, so a large backlog drains over several
     * calls. A record counts as expired once now reaches untilGameTime.
     */
    private void cleanupSuspectWorldChunks(MinecraftServer server) {
        if (server != null && !suspectWorldChunks.isEmpty()) {
            long now = server.m_129783_().m_46467_();
            int cleaned = 0;
            Iterator<Map.Entry<WorldMutationStormChunkKey, SuspectChunkRecord>> iterator = suspectWorldChunks.entrySet()
                    .iterator();
            while (iterator.hasNext() && cleaned < 32) {
                Map.Entry<WorldMutationStormChunkKey, SuspectChunkRecord> entry = iterator.next();
                SuspectChunkRecord record = entry.getValue();
                if (record != null && now < record.untilGameTime) {
                    continue;
                }
                iterator.remove();
                cleaned++;
            }
        }
    }

    /**
     * Warmup lasts 360 ticks and can only be extended. For example, a call at tick 1000 sets the
     * end to 1360, unless it is already later.
     */
    private void scheduleWorldEntryWarmup(MinecraftServer server, String reason) {
        if (server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        long until = now + 360L;
        if (until > worldEntryWarmupUntilGameTime) {
            worldEntryWarmupUntilGameTime = until;
        }
        if (ReLoopConfig.enableDebugLog()
                && (lastWorldEntryWarmupLogGameTime < 0L || now - lastWorldEntryWarmupLogGameTime >= WORLD_ENTRY_WARMUP_LOG_INTERVAL_TICKS)) {
            lastWorldEntryWarmupLogGameTime = now;
            ReLoop.LOGGER.info("[Re:Loop] World entry warmup scheduled: untilTick={}, reason={}",
                    worldEntryWarmupUntilGameTime, reason);
        }
    }

    /**
     * Reaching the end resets the field to -1, the value for no warmup scheduled.
     */
    private boolean isWorldEntryWarmupActive(MinecraftServer server) {
        if (server != null && worldEntryWarmupUntilGameTime >= 0L) {
            long now = server.m_129783_().m_46467_();
            if (now >= worldEntryWarmupUntilGameTime) {
                worldEntryWarmupUntilGameTime = -1L;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing until warmup has ended.
     */
    private void completeWarmupPlayerInitializationIfReady(ServerPlayer player, ReLoopWorldData worldData) {
        if (player != null && worldData != null && player.m_20194_() != null) {
            MinecraftServer server = player.m_20194_();
            if (isWorldEntryWarmupActive(server)) {
                return;
            }
            UUID playerId = player.m_20148_();
            // remove() both checks and consumes the pending flag. The steps below therefore run at
            // most once each time the player is added to pendingWarmupPlayerInitialization.
            if (!pendingWarmupPlayerInitialization.remove(playerId)) {
                return;
            }
            ensureInitialReturnHolderBootstrap(player, worldData);
            restorePendingOfflineReturnIfNeeded(player, worldData);
            tryRenewCheckpoint(player, worldData, false);
            ensurePlayerSnapshotIfMissing(player, worldData);
            tickWitchScentDecay(player, worldData);
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.info("[Re:Loop] Warmup player initialization completed for {}. checkpointState={}, checkpointId={}",
                        player.m_36316_().getName(), worldData.getCheckpointState(), worldData.getCheckpointId());
            }

        }
    }

    /**
     * Critical debt keeps cleanup active. The one exception is debt limited to "entities" that the
     * entity restorer reports as checkpoint-living ledger debt only.
     */
    private boolean shouldKeepReturnCleanupActive(ReturnVerificationReport report) {
        if (report != null && report.hasCriticalDebt()) {
            if (report.hasOnlyCriticalDebt("entities")
                    && entityReturnRestorer.hasOnlyCheckpointLivingLedgerCriticalDebt()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs each stage only when the tick budget allows it, and builds the return report twice. The
     * second report reflects the work done earlier in the same tick.
     */
    private void tickCriticalGlobalMaintenance(MinecraftServer server) {
        if (server == null) {
            return;
        }
        beginReLoopTickBudget();
        // Hitch detection is skipped during world-entry warmup.
        if (!isWorldEntryWarmupActive(server)) {
            detectChunkEntryHitchAndQuarantine(server);
        }
        tickRuntimeExpiryMaintenance(server);
        // During world-entry warmup with no cleanup and no restore running, any held chunk tickets
        // are dropped and the rest of the tick is skipped.
        if (isWorldEntryWarmupActive(server) && !returnCleanupCoordinator.isActive()
                && !ReLoopWorldData.get(server).isRestoring()) {
            if (returnChunkTicketScope.hasActiveTickets()) {
                returnChunkTicketScope.releaseAll(server);
            }
            return;
        }

        boolean chunkLoadAuditSources = hasChunkLoadAuditSources(server);
        // Audits drain 4 per tick while return cleanup is active and 1 otherwise. When no audit
        // source remains, the queue and its key set are cleared together so the two stay in step.
        if (!pendingChunkLoadAudits.isEmpty() && chunkLoadAuditSources
                && canRunReLoopHeavyWork(server, "chunk_load_audit")) {
            long startedAt = beginReLoopSection();
            tickPendingChunkLoadAudits(server, returnCleanupCoordinator.isActive() ? CHUNK_LOAD_AUDIT_RETURN_BUDGET_PER_TICK : 1);
            endReLoopSection(server, "chunk_load_audit", startedAt);
        } else if (!pendingChunkLoadAudits.isEmpty() && !chunkLoadAuditSources) {
            pendingChunkLoadAudits.clear();
            pendingChunkLoadAuditKeys.clear();
        }
        if (!pendingUniversalBlockMutations.isEmpty()
                && canRunReLoopHeavyWork(server, "universal_block_mutations")) {
            long startedAt = beginReLoopSection();
            tickPendingUniversalBlockMutations(server);
            endReLoopSection(server, "universal_block_mutations", startedAt);
        }
        if (canRunReLoopHeavyWork(server, "world_mutation_storm_ledger_flush")) {
            long startedAt = beginReLoopSection();
            // The ledger flush budget is 2048 while return cleanup is active and 128 otherwise,
            // since Math.max(512, 2048) is 2048 and Math.max(96, 128) is 128.
            flushWorldMutationStormBlockLedger(
                    server,
                    returnCleanupCoordinator.isActive()
                            ? Math.max(WORLD_MUTATION_STORM_LEDGER_RETURN_FLUSH_BUDGET, SIMPLE_BLOCK_IMPACT_INTAKE_RETURN_FLUSH_BUDGET)
                            : Math.max(WORLD_MUTATION_STORM_LEDGER_FLUSH_BUDGET, SIMPLE_BLOCK_IMPACT_INTAKE_FLUSH_BUDGET));
            endReLoopSection(server, "world_mutation_storm_ledger_flush", startedAt);
        }
        if (passiveBlockWatchCoordinator.hasPendingReturnFlush()
                && canRunReLoopHeavyWork(server, "pre_return_block_capture")) {
            long startedAt = beginReLoopSection();
            passiveBlockWatchCoordinator.tickReturnFlush(
                    server,
                    32,
                    2_500_000L);
            endReLoopSection(server, "pre_return_block_capture", startedAt);
        }
        if (canRunReLoopHeavyWork(server, "post_explosion_repair")) {
            long startedAt = beginReLoopSection();
            tickPendingPostExplosionRepair(server);
            endReLoopSection(server, "post_explosion_repair", startedAt);
        }
        if (canRunReLoopHeavyWork(server, "simple_block_rollback")) {
            long startedAt = beginReLoopSection();
            tickPendingSimpleBlockRollback(server);
            endReLoopSection(server, "simple_block_rollback", startedAt);
        }

        // Downgrade stale living entity verification debt before the return report is built.
        int staleLivingVerificationDowngrades = entityReturnRestorer.downgradeStalePostReturnLivingVerificationDebt(
                server,
                returnCleanupCoordinator.isActive(),
                240,
                8);
        if (staleLivingVerificationDowngrades > 0 && ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.warn(
                    "[Re:Loop] Downgraded stale living entity debt before report: count={}",
                    staleLivingVerificationDowngrades);
        }

        // The report is built after the stale downgrades, so downgraded entries no longer count as
        // critical. The game time of the last critical debt is recorded here.
        ReturnVerificationReport report = buildReturnVerificationReport();
        if (report.hasCriticalDebt()) {
            lastPostReturnCriticalDebtGameTime = server.m_129783_().m_46467_();
        }

        // Advisory drop zones are trimmed to 16 only when more than 16 are pending and nothing is
        // critical.
        if (dropReturnCoordinator.pendingZoneDebtCount() > 16 && !report.hasCriticalDebt()
                && canRunReLoopAdvisoryWork(server, "trim_drop_zones")) {
            long startedAt = beginReLoopSection();
            dropReturnCoordinator.trimAdvisoryZones(16);
            endReLoopSection(server, "trim_drop_zones", startedAt);
        }
        // Once post-return work is quiet, all advisory drop zones are dropped and chunk tickets
        // are released.
        if (!returnCleanupCoordinator.isActive() && !report.hasCriticalDebt()
                && shouldQuietPostReturnAdvisoryWork(server)) {
            if (dropReturnCoordinator.pendingZoneDebtCount() > 0) {
                dropReturnCoordinator.trimAdvisoryZones(0);
            }
            if (returnChunkTicketScope.hasActiveTickets()) {
                returnChunkTicketScope.releaseAll(server);
            }
        }
        // The passive block watch waits while storm chunks, hot chunk records or drop-zone debt
        // exist, and while the return hot path is overloaded.
        if (!isReturnHotPathOverloaded(server) && worldMutationStormChunks.isEmpty()
                && hotChunkMutationRecords.isEmpty()
                && dropReturnCoordinator.pendingZoneDebtCount() <= 0
                && canRunReLoopAdvisoryWork(server, "passive_block_watch")) {
            long startedAt = beginReLoopSection();
            tickPendingBlockStateChecks(server);
            endReLoopSection(server, "passive_block_watch", startedAt);
        }
        if (canRunReLoopHeavyWork(server, "block_rollback_verification")) {
            long startedAt = beginReLoopSection();
            tickPendingBlockRollbackVerifications(server);
            endReLoopSection(server, "block_rollback_verification", startedAt);
        }
        if (canRunReLoopAdvisoryWork(server, "fluid_wake")) {
            long startedAt = beginReLoopSection();
            tickPendingFluidWakeWork(server, 32);
            endReLoopSection(server, "fluid_wake", startedAt);
        }
        if (shouldRunReturnHotPathWork(server, 0) && canRunReLoopHeavyWork(server, "return_debt_chunk_tickets")) {
            long startedAt = beginReLoopSection();
            requestReturnDebtChunkTickets(server, report);
            endReLoopSection(server, "return_debt_chunk_tickets", startedAt);
        }
        if (canRunReLoopHeavyWork(server, "return_chunk_ticket_scope_tick")) {
            long startedAt = beginReLoopSection();
            returnChunkTicketScope.tick(server);
            endReLoopSection(server, "return_chunk_ticket_scope_tick", startedAt);
        }
        // Deferred return work also runs while critical debt remains after cleanup has ended.
        boolean activeReturn = returnCleanupCoordinator.isActive() || report.hasCriticalDebt();
        if (activeReturn) {
            if (shouldRunReturnHotPathWork(server, 1) && canRunReLoopHeavyWork(server, "deferred_container_xp_work")) {
                long startedAt = beginReLoopSection();
                blockEntityContainerReturnRestorer.tickDeferredReturnWork(server);
                experienceOrbReturnRestorer.tickDeferredReturnOrbDebt(server);
                endReLoopSection(server, "deferred_container_xp_work", startedAt);
            }
            if (shouldRunReturnHotPathWork(server, 2)
                    && canRunReLoopHeavyWork(server, "deferred_explosive_falling_work")) {
                long startedAt = beginReLoopSection();
                tickDeferredTransientExplosiveCleanupDebt(server);
                tickDeferredFallingBlockReturnDebt(server);
                if (!pendingCheckpointFallingBlockRestores.isEmpty()) {
                    // Checkpoint falling-block restores go at most 4 per pass, under the entity
                    // rollback mutation guard.
                    runWithEntityRollbackMutationGuard(() -> restorePendingCheckpointFallingBlocksForReturn(server, 4));
                }
                endReLoopSection(server, "deferred_explosive_falling_work", startedAt);
            }
            if (shouldRunReturnHotPathWork(server, 3) && canRunReLoopHeavyWork(server, "deferred_checkpoint_fire_work")) {
                long startedAt = beginReLoopSection();
                tickDeferredCheckpointExplosiveReturnDebt(server);
                tickDeferredPostCheckpointFireReturnWork(server);
                endReLoopSection(server, "deferred_checkpoint_fire_work", startedAt);
            }
        }
        if ((!pendingCheckpointEntityCaptures.isEmpty() || entityReturnRestorer.hasPendingCheckpointEntityCapture())
                && canRunReLoopHeavyWork(server, "checkpoint_entity_capture")) {
            long startedAt = beginReLoopSection();
            tickPendingCheckpointEntityCaptures(server);
            endReLoopSection(server, "checkpoint_entity_capture", startedAt);
        }

        // The report is rebuilt because the work above can settle debt. Chunk tickets are released
        // when there is no critical debt, or when the only critical debt is entity debt from the
        // checkpoint living ledger, or when cleanup is inactive and no entity, simple-block or
        // debt-manager records are pending. Note that && binds tighter than ||, so each clause
        // stands alone.
        report = buildReturnVerificationReport();
        if ((!report.hasCriticalDebt()
                || report.hasOnlyCriticalDebt("entities")
                        && entityReturnRestorer.hasOnlyCheckpointLivingLedgerCriticalDebt()
                || !returnCleanupCoordinator.isActive()
                        && entityReturnRestorer.pendingCriticalReturnDebtCount() <= 0
                        && pendingSimpleBlockRollbackRecords.isEmpty()
                        && blockRollbackDebtManager.countPendingRecords() <= 0)
                && returnChunkTicketScope.hasActiveTickets()) {
            returnChunkTicketScope.releaseAll(server);
        }
        // The entity debt detail is logged every 100 game ticks, only with debug logging on.
        if (ReLoopConfig.enableDebugLog()
                && entityReturnRestorer.pendingCriticalReturnDebtCount() > 0
                && server.m_129783_().m_46467_() % 100L == 0L) {
            ReLoop.LOGGER.warn("[Re:Loop] Entity critical debt detail: {}", entityReturnRestorer.criticalDebtDebugSummary());
        }
        report.maybeLog(server, returnCleanupCoordinator.isActive() ? "active_return" : "post_return");
        tickReturnDebtStaleMonitor(server, report);
        // The keep-active decision comes from the rebuilt report, so cleanup stays up only while
        // that report still asks for it.
        returnCleanupCoordinator.tick(server, shouldKeepReturnCleanupActive(report));

        // Outside active cleanup the container coordinator ticks with no budget check. While
        // cleanup is active it ticks only in the hot-path group further down.
        if (!returnCleanupCoordinator.isActive()) {
            containerReturnCoordinator.tick(server, returnCleanupCoordinator);
        }

        if (returnCleanupCoordinator.isActive()) {
            if (shouldRunReturnHotPathWork(server, 0) && canRunReLoopHeavyWork(server, "active_container_return_work")) {
                long startedAt = beginReLoopSection();
                blockEntityContainerReturnRestorer.tickReturnWork(server, returnCleanupCoordinator);
                endReLoopSection(server, "active_container_return_work", startedAt);
            }
            if (shouldRunReturnHotPathWork(server, 1) && canRunReLoopHeavyWork(server, "active_item_xp_return_work")) {
                long startedAt = beginReLoopSection();
                experienceOrbReturnRestorer.tickReturnOrbWork(server, returnCleanupCoordinator);
                itemReturnRestorer.tickReturnItemWork(server, returnCleanupCoordinator);
                endReLoopSection(server, "active_item_xp_return_work", startedAt);
            }
            if (shouldRunReturnHotPathWork(server, 2)
                    && canRunReLoopHeavyWork(server, "active_container_fire_explosive_work")) {
                long startedAt = beginReLoopSection();
                containerReturnCoordinator.tick(server, returnCleanupCoordinator);
                tickPendingCheckpointExplosiveReturnWork(server, 24);
                tickPendingPostCheckpointFireReturnWork(server, 32);
                endReLoopSection(server, "active_container_fire_explosive_work", startedAt);
            }
            if (shouldRunReturnHotPathWork(server, 3) && canRunReLoopHeavyWork(server, "active_drop_entity_work")) {
                long startedAt = beginReLoopSection();
                dropReturnCoordinator.tick(server);
                runWithEntityRollbackMutationGuard(
                        () -> entityReturnRestorer.tickPostReturnLivingEntityVerification(server, returnCleanupCoordinator));
                endReLoopSection(server, "active_drop_entity_work", startedAt);
            }
        }
        tickPendingSleepCheckpoints(server);
        tickTimelineStateVerification(server);
        PlayerReturnVerifier.tick(server);
        bossFightDirector.tick(server);
        if (canRunReLoopHeavyWork(server, "unloaded_block_rollback")) {
            long startedAt = beginReLoopSection();
            tickPendingUnloadedBlockRollback(server);
            endReLoopSection(server, "unloaded_block_rollback", startedAt);
        }
        if (canRunReLoopAdvisoryWork(server, "hot_rollback_chunk_decay")) {
            long startedAt = beginReLoopSection();
            tickHotRollbackChunks(server);
            endReLoopSection(server, "hot_rollback_chunk_decay", startedAt);
        }
    }

    /**
     * Runs at most once every 20 game ticks. A stored value of -1 means it has never run, so the
     * first call always goes through. For example, with the last run at 100, a call at 115 returns
     * early and a call at 120 runs.
     */
    private void tickRuntimeExpiryMaintenance(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        if (lastRuntimeExpiryMaintenanceGameTime >= 0L
                && now - lastRuntimeExpiryMaintenanceGameTime < RUNTIME_EXPIRY_MAINTENANCE_INTERVAL_TICKS) {
            return;
        }
        lastRuntimeExpiryMaintenanceGameTime = now;
        cleanupSuspectWorldChunks(server);
        cleanupEntityMutationStormChunks(server);
        cleanupWorldMutationStormChunks(server);
        cleanupHotChunkMutationRecords(server);
    }

    /**
     * Passive watches need an active checkpoint with no restore in progress. They pause during
     * world-entry warmup, and while return cleanup is active on an overloaded hot path.
     */
    private void tickPassiveGlobalMaintenance(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || !worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }
        if (isWorldEntryWarmupActive(server)) {
            return;
        }
        if (returnCleanupCoordinator.isActive() && isReturnHotPathOverloaded(server)) {
            return;
        }

        // Spread the passive watches over six ticks, one group per tick.
        int phase = Math.floorMod(passiveGlobalMaintenancePhase++, PASSIVE_GLOBAL_MAINTENANCE_PHASES);
        switch (phase) {
            case 0:
                tickTrackedFallingBlocks(server);
                tickTrackedPostCheckpointItems(server);
                break;
            case 1:
                tickTrackedTemporalEntities(server);
                tickCheckpointExplosiveEntities(server);
                break;
            case 2:
                tickTrackedLivingEntities(server);
                break;
            case 3:
                tickFireCombustionWatch(server);
                break;
            case 4:
                witchScentDirector.tick(server, worldData);
                break;
            case 5:
                // Generated-world tracking is skipped while passive world watch backs off.
                if (!shouldBackoffPassiveWorldWatch()) {
                    generatedWorldAreaTracker.tick(server);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ignored when witch scent AI is disabled, or when the entity is not in a ServerLevel that has
     * a server.
     */
    public void onLivingTargetChange(LivingChangeTargetEvent event) {
        if (event == null || !ReLoopConfig.enableWitchScentAi()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level) || level.m_7654_() == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(level.m_7654_());
        witchScentDirector.onLivingTargetChange(event, worldData);
    }

    public void onChunkLoad(ServerLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        // Audits are queued only when both the return system and the block impact ledger are
        // enabled.
        if (server == null || !ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableBlockImpactLedger()) {
            return;
        }
        // The probe sits at the chunk centre, at y = max(minimum build height, 64). For chunk (2,
        // -3) that gives x = 40 and z = -40.
        BlockPos probe = new BlockPos(
                (chunkPos.f_45578_ << 4) + 8,
                Math.max(level.m_141937_(), 64),
                (chunkPos.f_45579_ << 4) + 8);
        // Chunks flagged as suspect, and chunks quarantined as tainted, are never queued for an
        // audit.
        if (isSuspectWorldChunk(server, level.m_46472_(), probe)) {
            return;
        }
        if (blockRollbackDebtManager.isReLoopTaintedChunkQuarantined(server, level.m_46472_(), chunkPos.f_45578_,
                chunkPos.f_45579_)) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!shouldEnqueueChunkLoadAudit(level, chunkPos, worldData)) {
            return;
        }
        enqueueChunkLoadAudit(level.m_46472_(), chunkPos.f_45578_, chunkPos.f_45579_);
    }

    /**
     * A chunk is queued when the debt manager holds debt for it, or when unloaded rollback debt
     * exists and some of it falls in this chunk. The global check short-circuits the per-chunk
     * count when there is none.
     */
    private boolean shouldEnqueueChunkLoadAudit(ServerLevel level, ChunkPos chunkPos, ReLoopWorldData worldData) {
        if (level == null || chunkPos == null || worldData == null) {
            return false;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        if (blockRollbackDebtManager.hasChunkDebt(dimension, chunkPos.f_45578_, chunkPos.f_45579_)) {
            return true;
        }
        return worldData.hasUnloadedBlockRollbackDebt()
                && worldData.countUnloadedBlockRollbackDebtInChunk(dimension, chunkPos.f_45578_, chunkPos.f_45579_) > 0;
    }

    /**
     * Any one of these keeps the chunk-load audit queue alive. Active ledger staging counts even
     * when no records exist yet.
     */
    private boolean hasChunkLoadAuditSources(MinecraftServer server, ReLoopWorldData worldData) {
        if (server == null || worldData == null) {
            return false;
        }
        return worldData.hasBlockImpactLedgerRecords()
                || worldData.hasUnloadedBlockRollbackDebt()
                || blockRollbackDebtManager.hasPendingDebt()
                || blockRollbackDebtManager.hasHotChunks()
                || !pendingSimpleBlockRollbackRecords.isEmpty()
                || blockRollbackLedgerStagingActive;
    }

    /**
     * Fetches the world data and defers to the overload above. Returns false for a null server.
     */
    private boolean hasChunkLoadAuditSources(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        return hasChunkLoadAuditSources(server, ReLoopWorldData.get(server));
    }

    /**
     * Drops all post-explosion repair and drop-cleanup work once the last explosion record falls
     * outside the 10-tick window.
     */
    private void expirePostExplosionReturnOnlyWorkOutsideReturn(MinecraftServer server) {
        if (server == null) {
            return;
        }
        if (returnOnlyWorkGate.isWithinRecentEventWindow(server, lastExplosionRecordGameTime, 10L)) {
            return;
        }

        pendingPostExplosionRepairRecords.clear();
        pendingPostExplosionRepairRecordKeys.clear();
        postExplosionRepairTicks = 0;
        postExplosionRepairDeferredPasses = 0;
        dropReturnCoordinator.clearPostExplosionCleanup();
    }

    /**
     * Returns true only when tainted runtime state or debt was actually purged for this chunk.
     */
    private boolean sanitizeReLoopTaintedChunkOnLoad(ServerLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null || level.m_7654_() == null) {
            return false;
        }

        MinecraftServer server = level.m_7654_();
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // No sanitizing while a restore, return or cleanup is running. The false result makes the
        // audit fall back to onChunkLoad requeueing.
        if (worldData.isRestoring() || returnOperationActive || returnCleanupCoordinator.isActive()) {
            return false;
        }

        int runtimeDebt = blockRollbackDebtManager.hasRuntimeChunkDebt(
                level.m_46472_(),
                chunkPos.f_45578_,
                chunkPos.f_45579_
        ) ? 1 : 0;
        int persistentUnloadedDebt = worldData.countUnloadedBlockRollbackDebtInChunk(
                level.m_46472_(),
                chunkPos.f_45578_,
                chunkPos.f_45579_
        );
        // The ledger count is capped at 4096. It only feeds the >= 64 test and the log line.
        int ledgerDebt = Math.min(worldData.countBlockImpactRecordsInChunk(
                level.m_46472_(),
                chunkPos.f_45578_,
                chunkPos.f_45579_
        ), 4096);

        // Any runtime debt or unloaded debt makes the chunk suspicious, but ledger records only do
        // so at 64 or more.
        boolean suspicious = runtimeDebt > 0
                || persistentUnloadedDebt > 0
                || ledgerDebt >= 64;
        if (!suspicious) {
            return false;
        }

        int removed = purgeReLoopTaintedChunkRuntimeAndDebt(
                server,
                level.m_46472_(),
                chunkPos.f_45578_,
                chunkPos.f_45579_,
                "chunk_load_without_active_return"
        );
        // Nothing purged means no instability mark and no waiting checkpoint.
        if (removed <= 0) {
            return false;
        }

        // This is the middle of the chunk at a Y of at least 64. For example, chunk (3, -2) gives
        // x = 48 + 8 = 56 and z = -32 + 8 = -24.
        BlockPos center = new BlockPos((chunkPos.f_45578_ << 4) + 8, Math.max(level.m_141937_(), 64), (chunkPos.f_45579_ << 4) + 8);
        checkpointDirector.markRollbackTechnicalInstability(
                level,
                center,
                48,
                90,
                ROLLBACK_TECHNICAL_MEDIUM_UNSTABLE_TICKS,
                "reloop_tainted_chunk_debt_purged"
        );
        worldData.markCheckpointWaiting("reloop_tainted_chunk_debt_purged");

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.warn("[Re:Loop] ReLoop-tainted chunk sanitized on load: dim={}, chunk={}, runtimeDebt={}, persistentUnloaded={}, ledgerDebt={}, removed={}",
                    level.m_46472_().m_135782_(),
                    chunkPos,
                    runtimeDebt,
                    persistentUnloadedDebt,
                    ledgerDebt,
                    removed);
        }
        return true;
    }

    /**
     * Queues a chunk for a deferred audit, once per chunk while it is pending.
     */
    private void enqueueChunkLoadAudit(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (dimension == null) {
            return;
        }

        WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(dimension, chunkX, chunkZ);
        if (!pendingChunkLoadAuditKeys.add(key)) {
            return;
        }

        pendingChunkLoadAudits.addLast(key);
        // The queue is capped at 4096 entries, dropping the oldest first, and the key set is kept
        // in step with the queue.
        while (pendingChunkLoadAudits.size() > CHUNK_LOAD_AUDIT_QUEUE_MAX) {
            WorldMutationStormChunkKey dropped = pendingChunkLoadAudits.pollFirst();
            if (dropped != null) {
                pendingChunkLoadAuditKeys.remove(dropped);
            }
        }
    }

    private void tickPendingChunkLoadAudits(MinecraftServer server, int maxAudits) {
        if (server == null || pendingChunkLoadAudits.isEmpty()) {
            return;
        }
        // With no sources, the whole backlog is discarded rather than audited.
        if (!hasChunkLoadAuditSources(server)) {
            pendingChunkLoadAudits.clear();
            pendingChunkLoadAuditKeys.clear();
            if (ReLoopConfig.enableDebugLog()) {
                long now = server.m_129783_().m_46467_();
                // This log is throttled to once per 100 ticks. The timestamp is shared with the
                // summary log below, so one can suppress the other.
                if (lastChunkLoadAuditLogGameTime < 0L || now - lastChunkLoadAuditLogGameTime >= CHUNK_LOAD_AUDIT_LOG_INTERVAL_TICKS) {
                    lastChunkLoadAuditLogGameTime = now;
                    ReLoop.LOGGER.info("[Re:Loop] Deferred chunk load audit cleared: no active rollback sources");
                }
            }
            return;
        }

        // At least one audit runs even if maxAudits is zero or negative.
        int safeMax = Math.max(1, maxAudits);
        int processed = 0;
        int sanitized = 0;
        int requeued = 0;
        int skipped = 0;

        // Only sanitized and requeued chunks count against the budget. Skipped or missing-level
        // entries are free, so one call can drain many of them.
        while (processed < safeMax && !pendingChunkLoadAudits.isEmpty()) {
            WorldMutationStormChunkKey key = pendingChunkLoadAudits.pollFirst();
            if (key == null) {
                continue;
            }
            // The key is removed before the audit, so the same chunk can be enqueued again while
            // or after it is processed.
            pendingChunkLoadAuditKeys.remove(key);

            ServerLevel level = server.m_129880_(key.dimension);
            if (level == null) {
                skipped++;
                continue;
            }

            BlockPos center = new BlockPos((key.chunkX << 4) + 8, Math.max(level.m_141937_(), 64), (key.chunkZ << 4) + 8);
            // Suspect or quarantined chunks leave the queue with neither a sanitize nor a requeue.
            if (isSuspectWorldChunk(server, key.dimension, center)
                    || blockRollbackDebtManager.isReLoopTaintedChunkQuarantined(
                    server,
                    key.dimension,
                    key.chunkX,
                    key.chunkZ
            )) {
                skipped++;
                continue;
            }

            ChunkPos chunkPos = new ChunkPos(key.chunkX, key.chunkZ);
            if (sanitizeReLoopTaintedChunkOnLoad(level, chunkPos)) {
                sanitized++;
                processed++;
                continue;
            }

            blockRollbackDebtManager.onChunkLoad(level, key.chunkX, key.chunkZ, pendingSimpleBlockRollbackRecords, this::compareBlockRollbackRecords);
            requeued++;
            processed++;
        }

        if (ReLoopConfig.enableDebugLog()) {
            long now = server.m_129783_().m_46467_();
            if (lastChunkLoadAuditLogGameTime < 0L || now - lastChunkLoadAuditLogGameTime >= CHUNK_LOAD_AUDIT_LOG_INTERVAL_TICKS) {
                lastChunkLoadAuditLogGameTime = now;
                ReLoop.LOGGER.info("[Re:Loop] Deferred chunk load audit: processed={}, sanitized={}, requeued={}, skipped={}, remaining={}",
                        processed,
                        sanitized,
                        requeued,
                        skipped,
                        pendingChunkLoadAudits.size());
            }
        }
    }

    /**
     * Returns true only when a global return was prepared. Every rejection path leaves the damage
     * to proceed.
     */
    public boolean tryExperimentalReturnBeforeLethalDamage(ServerPlayer player, DamageSource source, float damageAmount) {
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableExperimentalPlayerReturnOnDeath()) {
            return false;
        }
        // Only damage of at least the current health counts as lethal. Smaller hits never trigger
        // a return.
        if (damageAmount < player.m_21223_()) {
            return false;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        boolean logReturnDebug = shouldLogReturnDebug(player);
        if (logReturnDebug) {
            ReLoop.LOGGER.info("[Re:Loop] Lethal damage return attempt for {}. damage={}, health={}, returnUser={}, checkpointState={}, usable={}",
                    player.m_36316_().getName(),
                    damageAmount,
                    player.m_21223_(),
                    playerData.hasReturnByDeath(),
                    worldData.getCheckpointState(),
                    worldData.isCheckpointUsableForReturn());
        }
        if (!playerData.hasReturnByDeath()) {
            return false;
        }
        if (!canPrepareGlobalReturnOperation(player)) {
            if (logReturnDebug) {
                ReLoop.LOGGER.info("[Re:Loop] Lethal damage return rejected for {}. result={}, reason={}",
                        player.m_36316_().getName(),
                        worldData.getLastRestoreResult(),
                        worldData.getLastRestoreFailureReason());
            }
            return false;
        }
        // The returned death counts for the boss arena and the loop cases, as on the death path.
        bossFightDirector.onPlayerDeathReturnAttempt(player);
        checkpointDirector.markLoopCaseReturnDeath(player, worldData);

        int deathPressure = calculateDeathPressure(player, playerData, source, damageAmount);
        if (deathPressure > 0) {
            playerData.recordDeathPressureEvent(deathPressure, player.m_20194_().m_129783_().m_46467_());
            worldData.m_77762_();
        }

        // This is evaluated before effects and the return run, so it reflects explosion state at
        // the moment of death.
        boolean armPostExplosionRepair = shouldArmPostExplosionRepair(player.m_20194_(), source);
        triggerImmediateReturnStartEffect(player, playerData);
        playImmediateReturnSound(player);

        boolean restored = prepareGlobalReturnOperation(player);
        // An explosion-armed return activates repair. Any other successful return wipes all
        // post-explosion state, including tracked TNT. A failed return leaves that state
        // untouched.
        if (restored && armPostExplosionRepair) {
            activatePendingPostExplosionRepair(player.m_20194_());
        } else if (restored) {
            clearPostExplosionReturnStateAfterForcedCleanup();
        }
        if (logReturnDebug) {
            ReLoop.LOGGER.info("[Re:Loop] Lethal damage return finished for {}. restored={}, result={}, reason={}",
                    player.m_36316_().getName(),
                    restored,
                    worldData.getLastRestoreResult(),
                    worldData.getLastRestoreFailureReason());
        }
        return restored;
    }

    private boolean isExplosionDamage(DamageSource source) {
        if (source == null) {
            return false;
        }
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            return true;
        }

        Entity direct = source.m_7640_();
        Entity owner = source.m_7639_();
        if (direct instanceof PrimedTnt || owner instanceof PrimedTnt) {
            return true;
        }

        // Locale.ROOT keeps lowercasing independent of the server locale. The match is a plain
        // substring test on the id.
        String id = source.m_19385_();
        return id != null && id.toLowerCase(Locale.ROOT).contains("explosion");
    }

    private boolean shouldArmPostExplosionRepair(MinecraftServer server, DamageSource source) {
        // Pending repair records or drop zones arm repair regardless of the damage source.
        if (!pendingPostExplosionRepairRecords.isEmpty() || dropReturnCoordinator.hasPostExplosionDropCleanupZones()) {
            return true;
        }
        if (isExplosionDamage(source)) {
            return true;
        }
        if (server != null && lastExplosionRecordGameTime >= 0L) {
            long now = server.m_129783_().m_46467_();
            // The window is inclusive. With a record at tick 100, ticks up to 110 qualify and tick
            // 111 does not.
            return now - lastExplosionRecordGameTime <= 10L;
        }
        return false;
    }

    private void activatePendingPostExplosionRepair(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // If the gate refuses, nothing is armed and queued records stay where they are.
        if (!returnOnlyWorkGate.canDrainDuringReturn(returnCleanupCoordinator)) {
            return;
        }

        if (!pendingPostExplosionRepairRecords.isEmpty()) {
            sortPendingPostExplosionRepairRecords();
            // This guarantees at least 8 repair ticks without shortening a longer countdown that
            // is already running.
            postExplosionRepairTicks = Math.max(postExplosionRepairTicks, POST_EXPLOSION_REPAIR_TICKS);
        }
        dropReturnCoordinator.armPostExplosionCleanup();

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info("[Re:Loop] Post-explosion return work armed. records={}, dropZones={}, trackedTnt={}",
                    pendingPostExplosionRepairRecords.size(),
                    dropReturnCoordinator.postExplosionDropZoneCount(),
                    transientExplosiveEntityIds.size());
        }
    }

    private void sortPendingPostExplosionRepairRecords() {
        if (pendingPostExplosionRepairRecords.size() <= 1) {
            return;
        }

        // A Deque cannot be sorted in place, so this copies, sorts and refills. The key set stays
        // valid because the elements are unchanged.
        List<BlockImpactRecord> records = new ArrayList<>(pendingPostExplosionRepairRecords);
        pendingPostExplosionRepairRecords.clear();
        records.sort(this::compareBlockRollbackRecords);
        pendingPostExplosionRepairRecords.addAll(records);
    }

    private boolean enqueuePostExplosionRepairRecord(BlockImpactRecord record, boolean first) {
        if (record == null || record.getDimension() == null || record.getPos() == null) {
            return false;
        }
        WorldBlockStateKey key = new WorldBlockStateKey(record.getDimension(), record.getPos());
        // Records are deduplicated by dimension and position. A duplicate is ignored and reported
        // as false.
        if (!pendingPostExplosionRepairRecordKeys.add(key)) {
            return false;
        }
        if (first) {
            pendingPostExplosionRepairRecords.addFirst(record);
        } else {
            pendingPostExplosionRepairRecords.addLast(record);
        }
        return true;
    }

    private void removePostExplosionRepairKey(BlockImpactRecord record) {
        if (record == null || record.getDimension() == null || record.getPos() == null) {
            return;
        }
        pendingPostExplosionRepairRecordKeys.remove(new WorldBlockStateKey(record.getDimension(), record.getPos()));
    }

    private void trimPendingPostExplosionRepairRecords() {
        // The limit never drops below 256, whatever the configured ledger size.
        if (pendingPostExplosionRepairRecords.size() <= Math.max(256, ReLoopConfig.maxBlockImpactLedgerEntries())) {
            return;
        }
        sortPendingPostExplosionRepairRecords();
    }

    private void clearPostExplosionReturnStateAfterForcedCleanup() {
        pendingPostExplosionRepairRecords.clear();
        pendingPostExplosionRepairRecordKeys.clear();
        postExplosionRepairTicks = 0;
        postExplosionRepairDeferredPasses = 0;
        dropReturnCoordinator.clearPostExplosionCleanup();
        transientExplosiveEntityIds.clear();
        transientExplosiveOrigins.clear();
        lastPostExplosionRepairDebugLogTick = -1L;
    }

    private void tickPendingPostExplosionRepair(MinecraftServer server) {
        if (server == null) {
            return;
        }

        boolean hasRepairWork = !pendingPostExplosionRepairRecords.isEmpty();
        boolean hasDropCleanupWork = dropReturnCoordinator.hasPostExplosionDropCleanupZones();
        if (!hasRepairWork && !hasDropCleanupWork) {
            postExplosionRepairTicks = 0;
            postExplosionRepairDeferredPasses = 0;
            pendingPostExplosionRepairRecordKeys.clear();
            dropReturnCoordinator.clearPostExplosionCleanup();
            return;
        }
        // Outside return-only draining, the work is kept only while a recent explosion falls in
        // the gate window.
        if (!returnOnlyWorkGate.canDrainDuringReturn(returnCleanupCoordinator)) {
            expirePostExplosionReturnOnlyWorkOutsideReturn(server);
            return;
        }

        int restored = 0;
        int skipped = 0;
        int conflicts = 0;
        int deferred = 0;
        boolean canRepair = postExplosionRepairTicks > 0 && hasRepairWork;
        boolean canCleanDrops = dropReturnCoordinator.postExplosionDropCleanupTicks() > 0 && hasDropCleanupWork;
        // When there is work but both countdowns have run out, they are rearmed and nothing is
        // drained this tick.
        if (!canRepair && !canCleanDrops) {
            if (hasRepairWork) {
                postExplosionRepairTicks = 1;
            }
            dropReturnCoordinator.armPostExplosionCleanup();
            return;
        }

        if (canRepair) {
            postExplosionRepairTicks = Math.max(0, postExplosionRepairTicks - 1);
            // The per-tick budget is clamped to 1..32. A config of 100 gives 32, and 0 gives 1.
            int budget = Math.min(Math.max(1, ReLoopConfig.rollbackBudgetPerTick()), 32);
            Deque<BlockImpactRecord> deferredRecords = new ArrayDeque<>();
            int toProcess = Math.min(budget, pendingPostExplosionRepairRecords.size());

            while (toProcess-- > 0 && !pendingPostExplosionRepairRecords.isEmpty()) {
                BlockImpactRecord record = pendingPostExplosionRepairRecords.removeFirst();
                // The key is dropped before the restore attempt so that a DEFERRED record can be
                // re-enqueued below without enqueuePostExplosionRepairRecord rejecting it as a
                // duplicate.
                removePostExplosionRepairKey(record);
                SimpleBlockRollbackResult result = restoreSimpleBlockImpactRecord(server, record);
                switch (result) {
                    case RESTORED -> restored++;
                    case SKIPPED -> skipped++;
                    case CONFLICT -> conflicts++;
                    case DEFERRED -> {
                        deferred++;
                        deferredRecords.addLast(record);
                    }
                    // UNLOADED is tallied as deferred for the log, but it is not retried here.
                    case UNLOADED -> {
                        deferred++;
                        rememberUnloadedBlockRollbackRecord(server, record);
                    }
                }
            }

            if (!deferredRecords.isEmpty()) {
                // The counter rises on every pass that defers anything, even if other records made
                // progress. Passes 1 to 4 retry at the tail of this queue. From the fifth pass on,
                // deferred records move to the simple rollback queue instead.
                postExplosionRepairDeferredPasses++;
                if (postExplosionRepairDeferredPasses <= 4) {
                    for (BlockImpactRecord record : deferredRecords) {
                        enqueuePostExplosionRepairRecord(record, false);
                    }
                } else {
                    // Too many deferred passes: hand the records over to the regular rollback queue.
                    while (!deferredRecords.isEmpty()) {
                        pendingSimpleBlockRollbackRecords.addLast(deferredRecords.removeFirst());
                    }
                    // The critical restore window is extended but never shortened.
                    returnCriticalRestoreTicksRemaining = Math.max(returnCriticalRestoreTicksRemaining, computeReturnCriticalRestoreTicks());
                }
            } else if (restored > 0 || skipped > 0 || conflicts > 0) {
                // This counter is reset only by a pass that made progress with no deferrals, or
                // when the queue empties.
                postExplosionRepairDeferredPasses = 0;
            }

            if (pendingPostExplosionRepairRecords.isEmpty()) {
                postExplosionRepairTicks = 0;
                postExplosionRepairDeferredPasses = 0;
                pendingPostExplosionRepairRecordKeys.clear();
            } else if (postExplosionRepairTicks <= 0) {
                // While records remain, at least one tick is kept, so the countdown never stops
                // draining on its own.
                postExplosionRepairTicks = 1;
            }
        }

        if (canCleanDrops) {
            dropReturnCoordinator.tick(server);
        }

        // The summary is logged only for a tick that did work, and only if the throttle allows it.
        if ((restored > 0
                || skipped > 0
                || conflicts > 0
                || deferred > 0
                || canCleanDrops)
                && shouldLogPostExplosionRepairSummary(server)) {
            ReLoop.LOGGER.info("[Re:Loop] Post-explosion return drain: restored={}, skipped={}, conflicts={}, deferred={}, remaining={}, dropZones={}, dropTicks={}",
                    restored,
                    skipped,
                    conflicts,
                    deferred,
                    pendingPostExplosionRepairRecords.size(),
                    dropReturnCoordinator.postExplosionDropZoneCount(),
                    dropReturnCoordinator.postExplosionDropCleanupTicks());
        }
    }

    /**
     * Returns true only when the global return operation ran and restored. The boss, checkpoint,
     * stabilize and start-effect steps run before canPrepareGlobalReturnOperation, so they take
     * effect even when the return is then rejected.
     */
    public boolean tryExperimentalReturnOnPlayerDeath(ServerPlayer player) {
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableExperimentalPlayerReturnOnDeath()) {
            return false;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        boolean logReturnDebug = shouldLogReturnDebug(player);
        if (logReturnDebug) {
            ReLoop.LOGGER.info("[Re:Loop] Experimental return attempt for {}. returnUser={}, checkpointState={}, usable={}",
                    player.m_36316_().getName(),
                    playerData.hasReturnByDeath(),
                    worldData.getCheckpointState(),
                    worldData.isCheckpointUsableForReturn());
        }

        if (!playerData.hasReturnByDeath()) {
            return false;
        }

        bossFightDirector.onPlayerDeathReturnAttempt(player);
        checkpointDirector.markLoopCaseReturnDeath(player, worldData);
        stabilizePlayerForImmediateDeathReturn(player);
        triggerImmediateReturnStartEffect(player, playerData);

        if (!canPrepareGlobalReturnOperation(player)) {
            if (logReturnDebug) {
                ReLoop.LOGGER.info("[Re:Loop] Experimental return rejected for {}. result={}, reason={}",
                        player.m_36316_().getName(),
                        worldData.getLastRestoreResult(),
                        worldData.getLastRestoreFailureReason());
            }
            return false;
        }

        DamageSource deathSource = player.m_21225_();
        float deathDamageAmount = 0.0F;
        int deathPressure = calculateDeathPressure(player, playerData, deathSource, deathDamageAmount);
        // Death pressure is recorded only when positive. A zero result leaves the player and world
        // data untouched.
        if (deathPressure > 0) {
            playerData.recordDeathPressureEvent(deathPressure, player.m_20194_().m_129783_().m_46467_());
            worldData.m_77762_();
        }
        // This is decided before the return operation runs and used only when it restored. Without
        // a restore, neither the repair nor the clearing happens.
        boolean armPostExplosionRepair = shouldArmPostExplosionRepair(player.m_20194_(), null);
        playImmediateReturnSound(player);
        boolean restored = prepareGlobalReturnOperation(player);
        if (restored && armPostExplosionRepair) {
            activatePendingPostExplosionRepair(player.m_20194_());
        } else if (restored) {
            clearPostExplosionReturnStateAfterForcedCleanup();
        }

        if (logReturnDebug) {
            ReLoop.LOGGER.info("[Re:Loop] Experimental return finished for {}. restored={}, result={}, reason={}",
                    player.m_36316_().getName(),
                    restored,
                    worldData.getLastRestoreResult(),
                    worldData.getLastRestoreFailureReason());
        }
        return restored;
    }

    /**
     * Counts exposure for a return holder who dies while a usable checkpoint and a snapshot exist.
     * Deaths during a restore are not counted.
     */
    public void onPlayerDeathObserved(ServerPlayer player) {
        if (!ReLoopConfig.enableReturnSystem() || observingDeath) {
            return;
        }

        observingDeath = true;
        try {
            ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
            PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());

            if (ReLoopConfig.enableDebugLog() && !loggedFirstDeathObservation) {
                loggedFirstDeathObservation = true;
                ReLoop.LOGGER.info("[Re:Loop] Player death observed for {}. holder={}, checkpointState={}, usable={}",
                        player.m_36316_().getName(),
                        playerData.isReturnHolder(),
                        worldData.getCheckpointState(),
                        worldData.isCheckpointUsableForReturn());
            }

            // m_77762_ is still called on this early exit, not only when a count changes.
            if (!worldData.isCheckpointUsableForReturn() || !playerData.hasLastKnownSnapshot()) {
                worldData.m_77762_();
                return;
            }

            if (playerData.isReturnHolder() && !worldData.isRestoring()) {
                playerData.incrementExposureCount();
                worldData.m_77762_();
            }
        } finally {
            observingDeath = false;
        }
    }

    /**
     * Runs only for players queued in pendingRespawnRestores. The flag, gain and deadline are
     * removed before any check, so a failed or expired restore is never retried on a later
     * respawn.
     */
    public void onPlayerRespawned(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (!pendingRespawnRestores.remove(playerId)) {
            return;
        }

        Integer gain = pendingRespawnMonochromeGains.remove(playerId);
        Long deadline = pendingRespawnRestoreDeadlines.remove(playerId);
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        long now = player.m_20194_().m_129783_().m_46467_();
        // A missing deadline counts as expired. The deadline itself is still valid: with deadline
        // 1000, now 1000 restores and now 1001 fails.
        if (deadline == null || now > deadline) {
            pendingRespawnOrigins.remove(playerId);
            worldData.markRestoreFailure("pending_respawn_expired");
            return;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(playerId);
        if (!playerData.hasLastKnownSnapshot()) {
            pendingRespawnOrigins.remove(playerId);
            worldData.markRestoreFailure("snapshot_restore_failed");
            return;
        }

        boolean restored;
        // isRestoring makes the sleep, advancement, structure, boss and block-break handlers
        // return early. The finally block clears the flag even if restoreTo throws.
        worldData.setRestoring(true);
        try {
            // Living spawns are cleaned up before the game time goes back: their records carry the
            // time they spawned, and the cleanup keeps only those stamped up to the present time.
            cleanupPostCheckpointLivingEntitiesForReturn(player.m_20194_());
            restoreTimelineStateForReturn(player.m_20194_(), worldData);
            restored = playerData.getLastKnownSnapshot().restoreTo(player);
        } finally {
            worldData.setRestoring(false);
        }
        if (!restored) {
            pendingRespawnOrigins.remove(playerId);
            worldData.markRestoreFailure("snapshot_restore_failed");
            return;
        }
        // Pending container changes are flushed before cleanup begins and again after the cleanup
        // passes, which may record more.
        containerReturnCoordinator.flushForReturn(player.m_20194_(), returnCleanupCoordinator);
        flushBlockStateTrackingBeforeReturn(player.m_20194_());
        markOfflinePlayersPendingReturnRestore(player.m_20194_(), worldData);
        // Cleanup starts before the passes below. While returnCleanupCoordinator.isActive(),
        // shouldCaptureUniversalBlockMutation declines, so block changes made by these passes are
        // not tracked as new impact.
        returnCleanupCoordinator.beginReturnCleanup(player.m_20194_());
        activatePendingPostExplosionRepair(player.m_20194_());

        cleanupTossedItemsForReturn(player.m_20194_());
        cleanupTransientExplosiveEntitiesForReturn(player.m_20194_());
        cleanupTemporalEntitiesForReturn(player.m_20194_());
        cleanupPostCheckpointDecorationEntitiesForReturn(player.m_20194_());
        cleanupPostCheckpointItemsForReturn(player.m_20194_());
        generatedWorldAreaTracker.cleanupForReturn(player.m_20194_());
        cleanupFallingBlocksForReturn(player.m_20194_());
        restoreCheckpointFallingBlocksForReturn(player.m_20194_());
        cleanupPostCheckpointFireForReturn(player.m_20194_());
        experienceOrbReturnRestorer.cleanupForReturn(player.m_20194_(), returnCleanupCoordinator);
        cleanupBlockDropItemsForReturn(player.m_20194_());
        containerReturnCoordinator.flushForReturn(player.m_20194_(), returnCleanupCoordinator);
        // Containers are restored both before and after the simple block rollback.
        restoreBlockEntityContainersForReturn(player.m_20194_());
        startSimpleBlockRollbackForReturn(player.m_20194_(), worldData);
        restoreBlockEntityContainersForReturn(player.m_20194_());
        bossFightDirector.restoreForReturn(player.m_20194_());
        restoreCheckpointExplosiveEntitiesForReturn(player.m_20194_());
        restoreCheckpointTemporalEntitiesForReturn(player.m_20194_());
        restoreCheckpointDecorationEntitiesForReturn(player.m_20194_());
        restoreCheckpointLivingEntitiesForReturn(player.m_20194_());
        // The inventory and external state are restored both before and after picked items are
        // restored.
        restorePlayerInventoryAndExternalStateFromSnapshot(player, worldData);
        restorePickedItemsForReturn(player.m_20194_(), worldData);
        restorePlayerInventoryAndExternalStateFromSnapshot(player, worldData);
        clearPostExplosionReturnStateAfterForcedCleanup();

        restoreOriginalRespawnPoint(player);

        // Loop counters and progression change only after the world and player are back at the
        // checkpoint.
        playerData.incrementLoopCount();
        playerData.markReturnAt(player.m_20194_().m_129783_().m_46467_());
        applyLoopProgression(player, playerData);
        // A missing monochrome gain counts as 0.
        applyMonochromeExposure(player, playerData, gain == null ? 0 : gain);
        processReturnAwakening(player, playerData);
        applyPostReturnSafetyCleanup(player);
        restorePlayerPhysicalStateFromSnapshot(player, worldData);
        forcePostReturnInteractionSync(player);
        applyPostReturnVanillaEffects(player);
        triggerReturnFogEffect(player, playerData);
        triggerDeathPressureEffect(player, playerData);
        PlayerReturnVerifier.schedule(player);
        playerData.markDeathPressureReturnHandled();
        playerData.resetCheckpointAdvancementCount();
        playerData.resetCheckpointImpact();

        // Success is marked only once every step above has run. The failure paths return before
        // this line.
        worldData.markRestoreSuccess();
        clearFailedLoopRuntimeMemoryAfterSuccessfulReturn(player.m_20194_(), worldData);
        worldData.m_77762_();
        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info("[Re:Loop] Pending respawn restore applied for {}.", player.m_36316_().getName());
        }
    }

    /**
     * A null bedPos falls back to the player's position. The home sleep is marked for any player,
     * but only the checkpoint driver queues a deferred checkpoint.
     */
    public void onPlayerSleepCheckpoint(ServerPlayer player, BlockPos bedPos) {
        if (player == null || !ReLoopConfig.enableReturnSystem()) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || worldData.isRestoring()) {
            return;
        }

        checkpointDirector.markHomeSleep(player, bedPos == null ? player.m_20183_() : bedPos);
        if (!isCheckpointDriver(player, worldData)) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        // Checkpoint creation is deferred until the player has been seen sleeping
        // and has left bed again.
        pendingSleepCheckpoints.put(player.m_20148_(), new PendingSleepCheckpoint(now, now + SLEEP_CHECKPOINT_DELAY_TICKS));
    }

    public void onPlayerSleepCheckpoint(ServerPlayer player) {
        onPlayerSleepCheckpoint(player, player == null ? null : player.m_20183_());
    }

    /**
     * A checkpoint is renewed once the entry has seen m_5803_ true, m_5803_ is now false and the
     * verify time has been reached. If the world is restoring, every pending entry is dropped.
     */
    private void tickPendingSleepCheckpoints(MinecraftServer server) {
        if (server == null || pendingSleepCheckpoints.isEmpty()) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || worldData.isRestoring()) {
            pendingSleepCheckpoints.clear();
            return;
        }

        long now = server.m_129783_().m_46467_();
        List<ServerPlayer> readyPlayers = new ArrayList<>();
        Iterator<Map.Entry<UUID, PendingSleepCheckpoint>> iterator = pendingSleepCheckpoints.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingSleepCheckpoint> entry = iterator.next();
            PendingSleepCheckpoint pending = entry.getValue();
            // Entries expire strictly after 400 ticks. Created at 1000, the entry is dropped from
            // 1401 on.
            if (now - pending.createdGameTime > 20L * 20L) {
                iterator.remove();
                continue;
            }

            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || player.m_213877_()) {
                iterator.remove();
                continue;
            }
            // While m_5803_ is true the entry stays queued even past its verify time, until the
            // 400-tick expiry.
            if (player.m_5803_()) {
                pending.sawSleeping = true;
                continue;
            }

            if (!pending.sawSleeping) {
                // Never seen sleeping: drop the entry once the verify time has passed.
                if (now >= pending.verifyGameTime) {
                    iterator.remove();
                }
                continue;
            }

            if (now < pending.verifyGameTime) {
                continue;
            }
            iterator.remove();
            readyPlayers.add(player);
        }

        // Renewal runs after the iteration finishes, so the map is not walked while checkpoints
        // are renewed.
        for (ServerPlayer player : readyPlayers) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    /**
     * Advancements count only with death pressure enabled, an active checkpoint, no restore
     * running and a player snapshot. NORMAL advancements add to the total count only.
     */
    public void onPlayerAdvancementEarned(ServerPlayer player, Advancement advancement) {
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableDeathPressure()) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (!playerData.hasLastKnownSnapshot()) {
            return;
        }
        playerData.incrementCheckpointAdvancementCount();
        AdvancementValue value = classifyAdvancementValue(advancement);
        if (value == AdvancementValue.ADVANCED) {
            playerData.incrementCheckpointAdvancedAdvancementCount();
        } else if (value == AdvancementValue.CHALLENGE) {
            playerData.incrementCheckpointChallengeAdvancementCount();
        }
        worldData.m_77762_();
    }

    public void onPotentialStructureUnlockInteraction(ServerPlayer player, BlockPos pos, BlockState state, ItemStack stack) {
        if (player == null || pos == null || player.m_20194_() == null) {
            return;
        }
        int evidenceScore = structureUnlockEvidenceScore(state, stack);
        // A zero or negative evidence score means no unlock candidate.
        if (evidenceScore <= 0) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }

        checkpointDirector.markStructureUnlockCandidate(player, pos, evidenceScore, structureUnlockSource(state, stack));
        if (isCheckpointDriver(player, worldData)) {
            // Renew the checkpoint at the structure unlock.
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    public void onPotentialBossBlockActivation(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || player.m_20194_() == null) {
            return;
        }
        if (!bossFightDirector.isPotentialBossBlockActivation(player, pos)) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring()) {
            return;
        }

        checkpointDirector.markBossEntryCandidate(player);
        // The checkpoint is renewed before the activation is marked on the boss director.
        tryRenewCheckpoint(player, worldData, true, true);
        bossFightDirector.markPotentialBossBlockActivation(player, pos);
    }

    public void onPotentialBossEntityActivation(ServerPlayer player, Entity entity) {
        // A mutation storm is remembered for any entity in a ServerLevel, before the null checks
        // on player and server below.
        if (entity != null && entity.m_9236_() instanceof ServerLevel level) {
            rememberEntityMutationStorm(level, entity.m_20183_(), "player_entity_interaction");
        }
        if (player == null || entity == null || player.m_20194_() == null) {
            return;
        }
        if (!bossFightDirector.isPotentialBossEntityActivation(player, entity)) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring()) {
            return;
        }

        checkpointDirector.markBossEntryCandidate(player);
        tryRenewCheckpoint(player, worldData, true, true);
        bossFightDirector.markPotentialBossEntityActivation(player, entity);
    }

    public void onPlayerBlockBreak(ServerPlayer player, BlockPos pos, BlockState beforeState) {
        // The after state recorded is the default state of Blocks.f_50016_.
        addLoopImpact(player, ReLoopConfig.blockBreakImpactValue(), LoopImpactKind.BLOCK);
        rememberRecentBlockBreakOrigin(player, pos);
        addBlockImpactRecord(player, pos, beforeState, Blocks.f_50016_.m_49966_());
        markDungeonOrStructureClearEvidenceFromBlockBreak(player, pos, beforeState);
    }

    public void onNonPlayerBlockBreak(LevelAccessor levelAccessor, BlockPos pos, BlockState beforeState) {
        if (!(levelAccessor instanceof ServerLevel level) || pos == null || beforeState == null) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // All three tracking flags must be on, and a checkpoint active, before a non-player break
        // is recorded.
        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !ReLoopConfig.enableBlockImpactLedger()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()) {
            return;
        }

        // Record the break as a world block change, including its block entity data.
        addWorldBlockImpactRecord(level, pos, beforeState, Blocks.f_50016_.m_49966_(), captureBlockEntityTag(level, pos), null, true, true);
        rememberBlockDropCleanupZone(level, pos);
        checkpointDirector.markRollbackTechnicalInstability(level, pos, 24, 50, ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS, "rollback_unstable_non_player_block_break");
    }

    public void captureNearbyBlockStateCheck(ServerPlayer player, BlockPos center, int horizontalRadius, int verticalRadius) {
        passiveBlockWatchCoordinator.captureNearbyBlockStateCheck(player, center, horizontalRadius, verticalRadius);
    }

    /**
     * Returns true only when m_46805_ holds for pos and the block is Lootr-managed. Only then are
     * tracking suppressed and instability marked.
     */
    public boolean beforePotentialLootrContainerInteraction(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!level.m_46805_(pos)) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        if (!isLootrManagedRollbackBlock(level, pos, state)) {
            return false;
        }

        // Without a server, time 0 is used, so the interaction expires at 80.
        long now = player.m_20194_() == null ? 0L : player.m_20194_().m_129783_().m_46467_();
        recentLootrContainerInteractions.put(player.m_20148_(), new RecentLootrContainerInteraction(level.m_46472_(), pos, now + RECENT_LOOTR_CONTAINER_INTERACTION_TICKS));
        containerReturnCoordinator.suppressPlayerContainerTracking(player);
        // Opening a Lootr container marks rollback around it as unstable.
        checkpointDirector.markRollbackTechnicalInstability(level, pos, 12, 45, ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS, "lootr_no_touch_runtime_open");
        return true;
    }

    public void watchSpecialBlockEntityInteraction(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        if (isLootrManagedRollbackBlock(level, pos, level.m_8055_(pos))) {
            // Lootr blocks are not registered as a generic watch; rollback around them is marked unstable instead.
            checkpointDirector.markRollbackTechnicalInstability(level, pos, 12, 45, ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS, "lootr_requires_dedicated_adapter_no_generic_watch");
            return;
        }

        passiveBlockWatchCoordinator.watchSpecialBlockEntityInteraction(player, pos);
    }

    /**
     * Positions below m_141937_ or at or above m_151558_ are rejected. The lower bound is
     * inclusive, the upper exclusive.
     */
    public boolean shouldCaptureUniversalBlockMutation(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) {
            return false;
        }
        if (entityRollbackMutationGuard || returnCleanupCoordinator.isActive()) {
            return false;
        }
        return blockReturnTrackingGate.canTrackWorldBlockChange(level);
    }

    /**
     * Uses the same time source as enqueueUniversalBlockMutation, so the two stamps can be
     * compared.
     */
    public void primeUniversalBlockBreakOrigin(ServerLevel level, BlockPos pos) {
        if (!shouldCaptureUniversalBlockMutation(level, pos)) {
            return;
        }
        this.dropReturnCoordinator.rememberRecentBlockBreakOrigin(level, pos, level.m_7654_().m_129783_().m_46467_());
    }

    /**
     * Mutations at one dimension and position merge into one record. The first call fixes the
     * before state, before tag and game time, and later calls only replace the after side. For
     * example, stone to air and then air back to stone leaves no net change, so the entry is
     * dropped. Either tag may be null.
     */
    public void enqueueUniversalBlockMutation(
            ServerLevel level,
            BlockPos pos,
            BlockState beforeState,
            BlockState afterState,
            CompoundTag beforeTag,
            CompoundTag afterTag
    ) {
        if (level == null || pos == null || beforeState == null || afterState == null || level.m_7654_() == null) {
            return;
        }
        UniversalBlockMutationKey key = new UniversalBlockMutationKey(level.m_46472_(), pos);
        UniversalBlockMutationRecord existing = this.pendingUniversalBlockMutations.get(key);
        if (existing == null) {
            existing = new UniversalBlockMutationRecord(
                    level.m_46472_(),
                    pos,
                    beforeState,
                    afterState,
                    beforeTag,
                    afterTag,
                    level.m_7654_().m_129783_().m_46467_()
            );
            this.pendingUniversalBlockMutations.put(key, existing);
        } else {
            existing.updateAfter(afterState, afterTag);
        }
        // A mutation that nets out to no change is dropped from the queue.
        boolean netSameState = existing.beforeState == existing.afterState || existing.beforeState.equals(existing.afterState);
        boolean netSameTag = areBlockEntityTagsEqual(existing.beforeTag, existing.afterTag);
        if (netSameState && netSameTag) {
            this.pendingUniversalBlockMutations.remove(key);
        }
    }

    /**
     * Home use is always marked. The block-based checks only run when the player is in a
     * ServerLevel and the level check on the position passes; the commitment check runs last and
     * repeats its own guards.
     */
    public void onPlayerHomeBlockUse(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) {
            return;
        }
        this.checkpointDirector.markHomeBlockUse(player, pos);
        if (player.m_9236_() instanceof ServerLevel level && level.m_46805_(pos)) {
            BlockState state = level.m_8055_(pos);
            if (isPotentialPreparationBlock(state)) {
                this.checkpointDirector.markHomePreparationBlockUse(player, pos);
            }
            markTemporaryHomeEvidenceFromInteraction(player, pos, state);
        }
        markPotentialCommitmentActionCheckpoint(player, pos);
    }

    /**
     * Evidence only counts while a checkpoint is active and no restore is running, and only the
     * checkpoint driver triggers a renewal.
     */
    private void markTemporaryHomeEvidenceFromInteraction(ServerPlayer player, BlockPos pos, BlockState state) {
        if (player == null || pos == null || state == null || state.m_60795_() || player.m_20194_() == null) {
            return;
        }
        int evidenceScore = temporaryHomeInteractionEvidenceScore(state);
        if (evidenceScore <= 0) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }
        this.checkpointDirector.markTemporaryCampEvidence(
                player,
                pos,
                evidenceScore,
                BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString()
        );
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    /**
     * Tests run top to bottom and the first match wins, so an id containing both "chest" and
     * "furnace" scores 6. Substrings are matched against the full id, namespace included. A score
     * of 0 means no evidence.
     */
    private int temporaryHomeInteractionEvidenceScore(BlockState state) {
        if (state == null || state.m_60795_()) {
            return 0;
        }
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        if (id.contains("chest") || id.contains("barrel") || id.contains("crate") || id.contains("storage")) {
            return 6;
        }
        if (id.contains("crafting_table") || id.contains("crafting_station") || id.contains("workbench")
                || id.contains("work_table") || id.contains("worktable")) {
            return 5;
        }
        if (id.contains("furnace") || id.contains("smoker") || id.contains("blast_furnace") || id.contains("brewing_stand")) {
            return 5;
        }
        if (id.contains("anvil") || id.contains("smithing") || id.contains("grindstone") || id.contains("enchanting_table")
                || id.contains("enchantment_table") || id.contains("enchanter")) {
            return 5;
        }
        if (id.contains("campfire") || id.contains("respawn_anchor") || id.contains("bed")) {
            return 4;
        }
        return 0;
    }

    /**
     * Substring match on the full lowercased id, so modded blocks whose names contain these words
     * count too.
     */
    private boolean isPotentialPreparationBlock(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        return id.contains("crafting_table")
                || id.contains("crafting_station")
                || id.contains("workbench")
                || id.contains("work_table")
                || id.contains("worktable")
                || id.contains("anvil")
                || id.contains("smithing")
                || id.contains("grindstone")
                || id.contains("enchanting_table")
                || id.contains("enchantment_table")
                || id.contains("enchanter")
                || id.contains("brewing_stand")
                || id.contains("furnace")
                || id.contains("smoker")
                || id.contains("blast_furnace")
                || id.contains("stonecutter")
                || id.contains("loom")
                || id.contains("cartography_table")
                || id.contains("fletching_table")
                || id.contains("repair")
                || id.contains("reforge")
                || id.contains("upgrade_station")
                || id.contains("upgrade_table");
    }

    private void markPotentialCommitmentActionCheckpoint(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null || !level.m_46805_(pos)) {
            return;
        }
        BlockState state = level.m_8055_(pos);
        if (!isPotentialCommitmentBlock(state)) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }
        this.checkpointDirector.markCommitmentActionCandidate(
                player,
                BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString()
        );
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    /**
     * Substring match on the full lowercased id, namespace included.
     */
    private boolean isPotentialCommitmentBlock(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        return id.contains("portal")
                || id.contains("gateway")
                || id.contains("waystone")
                || id.contains("teleport")
                || id.contains("ritual")
                || id.contains("altar")
                || id.contains("summon")
                || id.contains("pedestal")
                || id.contains("sacrific")
                || id.contains("offering")
                || id.contains("keyhole")
                || id.contains("lock")
                || id.contains("sealed")
                || id.contains("boss")
                || id.contains("arena")
                || id.contains("dungeon")
                || id.contains("spawner")
                || id.contains("obelisk")
                || id.contains("totem")
                || id.contains("sigil");
    }

    /**
     * The check is skipped while the area is flagged as busy or suspect, or while its chunk is
     * quarantined. Chunk coordinates come from an arithmetic shift, so x = -1 falls in chunk -1
     * and x = 17 in chunk 1. A level that is not a ServerLevel, or a null center, goes straight to
     * the coordinator.
     */
    private void captureWorldBlockStateCheck(LevelAccessor levelAccessor, BlockPos center, int horizontalRadius, int verticalRadius, int delayTicks) {
        if (levelAccessor instanceof ServerLevel level
                && center != null) {
            if (isWorldMutationStormActive(level, center) || isHotChunkMutationActive(level, center) || isSuspectWorldChunk(level, center)
                    || this.blockRollbackDebtManager.isReLoopTaintedChunkQuarantined(level.m_7654_(), level.m_46472_(), center.m_123341_() >> 4, center.m_123343_() >> 4)) {
                return;
            }
        }
        this.passiveBlockWatchCoordinator.captureWorldBlockStateCheck(levelAccessor, center, horizontalRadius, verticalRadius, delayTicks);
    }

    /**
     * A change that leaves the state equal to the original is ignored and adds no impact.
     */
    public void onBlockToolModification(ServerPlayer player, BlockPos pos, BlockState beforeState, BlockState finalState) {
        if (!canTrackBlockStateChanges(player)) {
            return;
        }
        if (pos == null || beforeState == null || finalState == null || beforeState.equals(finalState)) {
            return;
        }
        addLoopImpact(player, ReLoopConfig.blockPlaceImpactValue(), LoopImpactKind.BLOCK);
        addBlockImpactRecord(player, pos, beforeState, finalState);
        captureNearbyBlockStateCheck(player, pos, 1, 2);
    }

    private boolean canTrackBlockStateChanges(ServerPlayer player) {
        return this.blockReturnTrackingGate.canTrackPlayerBlockChange(player);
    }

    /**
     * Both the clicked position and the neighbour on the clicked face are remembered, so whichever
     * cell the block lands in has its prior state on file. Both entries share the same game time.
     */
    public void onPlayerBeforeBlockPlace(ServerPlayer player, BlockPos clickedPos, Direction face, BlockState clickedState) {
        if (!this.blockReturnTrackingGate.canTrackPlayerBlockChange(player)) {
            return;
        }
        if (clickedPos == null || clickedState == null) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        rememberPendingBlockPlace(player, clickedPos, clickedState, now);
        if (face != null) {
            BlockPos targetPos = clickedPos.m_121945_(face);
            BlockState targetState = player.m_9236_().m_8055_(targetPos);
            rememberPendingBlockPlace(player, targetPos, targetState, now);
        }
    }

    /**
     * A second call for the same player, dimension and position overwrites the earlier pending
     * entry.
     */
    private void rememberPendingBlockPlace(ServerPlayer player, BlockPos pos, BlockState beforeState, long gameTime) {
        if (player == null || pos == null || beforeState == null) {
            return;
        }
        this.pendingBlockPlaces.put(
                new BlockPlaceKey(player.m_20148_(), player.m_9236_().m_46472_(), pos),
                new PendingBlockPlace(beforeState, gameTime)
        );
    }

    /**
     * Impact is counted before anything else. The pending entry for this position is consumed
     * here, so it can pair with only one placement.
     */
    public void onPlayerBlockPlace(ServerPlayer player, BlockPos pos, BlockState fallbackBeforeState, BlockState afterState) {
        addLoopImpact(player, ReLoopConfig.blockPlaceImpactValue(), LoopImpactKind.BLOCK);
        BlockState pendingBeforeState = consumePendingBlockPlaceBeforeState(player, pos);
        BlockState beforeState = choosePlacementBeforeState(fallbackBeforeState, pendingBeforeState, afterState);
        addBlockImpactRecord(player, pos, beforeState, afterState);
        recordReplaceablePlacementCollateral(player, pos, afterState);
        markSecuredPathEvidenceFromPlacement(player, pos, afterState);
        markTemporaryCampEvidenceFromPlacement(player, pos, afterState);
    }

    /**
     * Player placements take the player path. Other entities are recorded as world impacts only
     * while the return system, impact tracking and the block ledger are all enabled, a checkpoint
     * is active, and no restore is running.
     */
    public void onEntityBlockPlace(
            Entity entity,
            LevelAccessor levelAccessor,
            BlockPos pos,
            BlockState fallbackBeforeState,
            BlockState afterState
    ) {
        if (entity instanceof ServerPlayer player) {
            onPlayerBlockPlace(player, pos, fallbackBeforeState, afterState);
            return;
        }
        if (!(levelAccessor instanceof ServerLevel level)
                || entity == null
                || pos == null
                || fallbackBeforeState == null
                || afterState == null) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !ReLoopConfig.enableBlockImpactLedger()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()) {
            return;
        }
        addWorldBlockImpactRecord(level, pos, fallbackBeforeState, afterState, null, null, false, true);
        captureWorldBlockStateCheck(level, pos, 1, 2, 2);
        // Only living entities also mark rollback instability; other entities just record the
        // change.
        if (entity instanceof LivingEntity) {
            this.checkpointDirector.markRollbackTechnicalInstability(
                    level,
                    pos,
                    24,
                    50,
                    ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS,
                    "rollback_unstable_entity_block_place"
            );
        }
    }

    /**
     * Each keyword group adds its points at most once, however many of its words match. For
     * example, a modded item whose path holds "ancient" and "relic", with epic rarity and
     * enchanted, scores 30 + 22 + 14 + 8 + 6 = 80, which is capped to 40. A vanilla item below the
     * threshold scores 0 whatever it matched.
     */
    private int adaptiveValuableLootScore(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String namespace = id == null ? "" : id.m_135827_().toLowerCase(Locale.ROOT);
        String path = id == null ? "" : id.m_135815_().toLowerCase(Locale.ROOT);
        String displayName = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        String tagText = stack.m_41782_() && stack.m_41783_() != null ? stack.m_41783_().toString().toLowerCase(Locale.ROOT) : "";
        String rarityName = stack.m_41791_().name().toLowerCase(Locale.ROOT);
        boolean modded = !"minecraft".equals(namespace);
        int score = 0;
        if (containsAny(path, displayName, tagText, "legendary", "mythic", "mythical", "godly", "divine", "ancient", "celestial")) {
            score += 30;
        }
        if (containsAny(path, displayName, tagText, "epic", "unique", "artifact", "relic", "reliquary", "boss", "trophy")) {
            score += 22;
        }
        if (containsAny(path, displayName, tagText, "rare", "ultra", "heroic", "exotic", "sacred", "forbidden")) {
            score += 14;
        }
        if (containsAny(path, displayName, tagText, "quest", "key", "sigil", "core", "soul", "heart", "fragment", "shard")) {
            score += 10;
        }
        if ("epic".equals(rarityName)) {
            score += 14;
        } else if ("rare".equals(rarityName)) {
            score += 8;
        } else if ("uncommon".equals(rarityName)) {
            score += 4;
        }
        if (stack.m_41793_()) {
            score += modded ? 8 : 4;
        }
        // The modded bonus only applies when something else already scored, so an unremarkable
        // modded item stays at 0.
        if (modded && score > 0) {
            score += 6;
        }
        if (!modded && (path.contains("netherite") || path.contains("diamond"))) {
            score += 4;
        }
        if (!modded && score < valuableLootScoreThresholdForVanilla()) {
            return 0;
        }
        return Math.max(0, Math.min(40, score));
    }

    /**
     * Scores run from 0 to 36. A plain minecraft:compass only matches the locator group for 12,
     * which is under 16, so it returns 0. A modded "boss_compass" scores 16 + 12 + 6 = 34.
     */
    private int bossLocatorItemScore(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String namespace = id == null ? "" : id.m_135827_().toLowerCase(Locale.ROOT);
        String path = id == null ? "" : id.m_135815_().toLowerCase(Locale.ROOT);
        String displayName = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        String tagText = stack.m_41782_() && stack.m_41783_() != null ? stack.m_41783_().toString().toLowerCase(Locale.ROOT) : "";
        int score = 0;
        if (path.equals("ender_eye") || path.contains("eye_of_ender") || displayName.contains("eye of ender")) {
            score += 18;
        }
        if (containsAny(path, displayName, tagText, "boss", "beast", "whale", "leviathan", "dragon", "wither", "warden", "champion")) {
            score += 16;
        }
        if (containsAny(path, displayName, tagText, "locator", "locater", "compass", "wayfinder", "tracker", "tracking", "finder", "seeker")) {
            score += 12;
        }
        if (containsAny(path, displayName, tagText, "map", "explorer", "stronghold", "fortress", "temple", "dungeon", "structure")) {
            score += 8;
        }
        if (!"minecraft".equals(namespace) && score > 0) {
            score += 6;
        }
        if (path.equals("compass") && score < 16) {
            return 0;
        }
        return Math.max(0, Math.min(36, score));
    }

    /**
     * Each item id gets its own source label; empty stacks and unregistered items share the plain
     * label.
     */
    private String valuableLootSource(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "valuable_loot";
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id == null ? "valuable_loot" : "valuable_loot_" + id.toString();
    }

    /**
     * Only the item keyword group also searches the item's tag text; the other groups look at ids
     * and the display name only. Matching every group gives 12 + 10 + 6 + 8 + 6 = 42, which is
     * capped to 36.
     */
    private int structureUnlockEvidenceScore(BlockState state, ItemStack stack) {
        String blockId = "";
        String itemId = "";
        String itemName = "";
        String itemTag = "";
        if (state != null && !state.m_60795_()) {
            ResourceLocation blockKey = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            blockId = blockKey == null ? "" : blockKey.toString().toLowerCase(Locale.ROOT);
        }
        if (stack != null && !stack.m_41619_()) {
            ResourceLocation itemKey = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            itemId = itemKey == null ? "" : itemKey.toString().toLowerCase(Locale.ROOT);
            itemName = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
            itemTag = stack.m_41782_() && stack.m_41783_() != null ? stack.m_41783_().toString().toLowerCase(Locale.ROOT) : "";
        }
        int score = 0;
        if (containsAny(blockId, itemId, itemName, "keyhole", "lock", "locked", "seal", "sealed", "ward", "gate", "door", "bars", "grate", "hatch", "entrance", "entry")) {
            score += 12;
        }
        if (containsAny(blockId, itemId, itemName, "altar", "pedestal", "ritual", "summon", "offering", "sacrifice", "keystone", "sigil")) {
            score += 10;
        }
        if (containsAny(blockId, itemId, itemName, "button", "lever", "pressure_plate", "switch", "mechanism", "trigger")) {
            score += 6;
        }
        if (containsAny(itemId, itemName, itemTag, "key", "sigil", "seal", "keystone", "rune", "token", "emblem", "eye", "map", "compass", "locator")) {
            score += 8;
        }
        if (containsAny(blockId, itemId, itemName, "dungeon", "structure", "ruin", "fortress", "stronghold", "temple", "tower", "crypt", "catacomb")) {
            score += 6;
        }
        return Math.max(0, Math.min(36, score));
    }

    /**
     * A block id takes precedence over the item, and ids keep their original case here, unlike in
     * the scoring methods.
     */
    private String structureUnlockSource(BlockState state, ItemStack stack) {
        String blockId = "";
        if (state != null && !state.m_60795_()) {
            ResourceLocation blockKey = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            blockId = blockKey == null ? "" : blockKey.toString();
        }
        if (blockId != null && !blockId.isEmpty()) {
            return "structure_unlock_" + blockId;
        }
        if (stack == null || stack.m_41619_()) {
            return "structure_unlock";
        }
        ResourceLocation itemKey = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return itemKey == null ? "structure_unlock_item" : "structure_unlock_" + itemKey;
    }

    private String bossLocatorSource(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "boss_locator";
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id == null ? "boss_locator" : "boss_locator_" + id.toString();
    }

    /**
     * Null inputs count as empty text. Empty needles are skipped because contains("") is true for
     * every string and would make any call match.
     */
    private boolean containsAny(String first, String second, String third, String... needles) {
        if (needles == null || needles.length == 0) {
            return false;
        }
        String firstText = first == null ? "" : first;
        String secondText = second == null ? "" : second;
        String thirdText = third == null ? "" : third;
        for (String needle : needles) {
            if (needle == null || needle.isEmpty()) {
                continue;
            }
            if (firstText.contains(needle) || secondText.contains(needle) || thirdText.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private int valuableLootScoreThresholdForVanilla() {
        return 18;
    }

    private void markDungeonOrStructureClearEvidenceFromBlockBreak(ServerPlayer player, BlockPos pos, BlockState beforeState) {
        if (player == null
                || pos == null
                || beforeState == null
                || beforeState.m_60795_()
                || player.m_20194_() == null
                || !(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46805_(pos)) {
            return;
        }

        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        String id = BuiltInRegistries.f_256975_.m_7981_(beforeState.m_60734_()).toString().toLowerCase(Locale.ROOT);
        int evidenceScore = dungeonOrStructureClearEvidenceScore(id);
        if (evidenceScore <= 0) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        // No evidence is recorded without world data, while it reports restoring, or without an
        // active checkpoint.
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }

        checkpointDirector.markDungeonOrStructureClearEvidence(player, pos, evidenceScore, isStructureClearEvidence(id), id);
        // Every player adds evidence, but only the checkpoint driver can trigger a renewal from
        // it.
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    /**
     * The first matching group wins, so order sets the score. An id with both "chest" (8) and
     * "boss" (10) scores 8, and "spawner" beats everything at 24. Matching is by substring on the
     * full "namespace:path" id, so a namespace containing one of these words also counts.
     */
    private int dungeonOrStructureClearEvidenceScore(String id) {
        if (id == null || id.isEmpty()) {
            return 0;
        }
        if (id.contains("spawner")) {
            return 24;
        }
        if (id.contains("vault") || id.contains("trial") || id.contains("ominous")) {
            return 18;
        }
        if (id.contains("chest") || id.contains("barrel") || id.contains("crate") || id.contains("urn") || id.contains("pot") || id.contains("loot")) {
            return 8;
        }
        if (id.contains("boss") || id.contains("arena") || id.contains("summon") || id.contains("ritual") || id.contains("altar") || id.contains("pedestal") || id.contains("seal") || id.contains("ward") || id.contains("protected")) {
            return 10;
        }
        if (id.contains("dungeon") || id.contains("structure") || id.contains("ruin") || id.contains("fortress") || id.contains("stronghold") || id.contains("tower") || id.contains("catacomb") || id.contains("crypt") || id.contains("temple")) {
            return 6;
        }
        if (id.contains("brick") || id.contains("tile") || id.contains("pillar") || id.contains("column") || id.contains("chiseled") || id.contains("polished") || id.contains("carved") || id.contains("bars") || id.contains("chain") || id.contains("gate") || id.contains("door")) {
            return 3;
        }
        return 0;
    }

    /**
     * This is kept apart from the score. Spawner and chest-family ids score but return false here.
     * "dungeon", "catacomb", "crypt" and "tile" also score but are not structure evidence.
     */
    private boolean isStructureClearEvidence(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        return id.contains("vault")
                || id.contains("trial")
                || id.contains("boss")
                || id.contains("arena")
                || id.contains("summon")
                || id.contains("ritual")
                || id.contains("altar")
                || id.contains("pedestal")
                || id.contains("seal")
                || id.contains("ward")
                || id.contains("protected")
                || id.contains("structure")
                || id.contains("ruin")
                || id.contains("fortress")
                || id.contains("stronghold")
                || id.contains("tower")
                || id.contains("temple")
                || id.contains("brick")
                || id.contains("pillar")
                || id.contains("column")
                || id.contains("chiseled")
                || id.contains("polished")
                || id.contains("carved")
                || id.contains("bars")
                || id.contains("chain")
                || id.contains("gate")
                || id.contains("door");
    }

    private void markSecuredPathEvidenceFromPlacement(ServerPlayer player, BlockPos pos, BlockState afterState) {
        if (player == null
                || pos == null
                || afterState == null
                || afterState.m_60795_()
                || player.m_20194_() == null
                || !(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46805_(pos)) {
            return;
        }

        int evidenceScore = securedPathEvidenceScore(afterState);
        if (evidenceScore <= 0) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }

        // The id passed on is the raw registry string. Only the scoring uses the lowercased form.
        checkpointDirector.markSecuredPathEvidence(
                player,
                pos,
                evidenceScore,
                BuiltInRegistries.f_256975_.m_7981_(afterState.m_60734_()).toString()
        );
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    /**
     * The first matching group wins. "cobblestone_wall" hits "wall" and scores 6 before the stone
     * group's 2, and "redstone_torch" scores 5 as a torch.
     */
    private int securedPathEvidenceScore(BlockState state) {
        if (state == null || state.m_60795_()) {
            return 0;
        }
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        if (id.contains("torch") || id.contains("lantern")) {
            return 5;
        }
        if (id.contains("ladder") || id.contains("scaffold") || id.contains("rope")) {
            return 8;
        }
        if (id.contains("bridge") || id.contains("platform")) {
            return 8;
        }
        if (id.contains("fence") || id.contains("wall") || id.contains("bars") || id.contains("gate")) {
            return 6;
        }
        if (id.contains("cobblestone")
                || id.contains("stone")
                || id.contains("planks")
                || id.contains("slab")
                || id.contains("stairs")
                || id.contains("dirt")
                || id.contains("gravel")
                || id.contains("deepslate")
                || id.contains("netherrack")
                || id.contains("blackstone")) {
            return 2;
        }
        return 0;
    }

    private void markTemporaryCampEvidenceFromPlacement(ServerPlayer player, BlockPos pos, BlockState afterState) {
        if (player == null
                || pos == null
                || afterState == null
                || afterState.m_60795_()
                || player.m_20194_() == null
                || !(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46805_(pos)) {
            return;
        }

        int evidenceScore = temporaryCampEvidenceScore(afterState);
        if (evidenceScore <= 0) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }

        checkpointDirector.markTemporaryCampEvidence(
                player,
                pos,
                evidenceScore,
                BuiltInRegistries.f_256975_.m_7981_(afterState.m_60734_()).toString()
        );
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    /**
     * The first match wins. "soul_campfire" scores 9. "blast_furnace" is already caught by
     * "furnace", and lanterns and torches score 3 before the storage check.
     */
    private int temporaryCampEvidenceScore(BlockState state) {
        if (state == null || state.m_60795_()) {
            return 0;
        }
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        if (id.contains("bed") || id.contains("respawn_anchor")) {
            return 14;
        }
        if (id.contains("campfire")) {
            return 9;
        }
        if (id.contains("lantern") || id.contains("torch")) {
            return 3;
        }
        if (id.contains("chest")
                || id.contains("barrel")
                || id.contains("crate")
                || id.contains("storage")) {
            return 10;
        }
        if (id.contains("crafting_table")
                || id.contains("crafting_station")
                || id.contains("workbench")
                || id.contains("work_table")
                || id.contains("worktable")
                || id.contains("furnace")
                || id.contains("smoker")
                || id.contains("blast_furnace")
                || id.contains("brewing_stand")) {
            return 8;
        }
        return 0;
    }

    /**
     * Precedence: a pending before-state that differs from the placed block wins if it was
     * support- or connectivity-sensitive, or if an explosive was placed. Next comes a differing
     * snapshot, unless that snapshot is air and a differing pending state exists. Example:
     * snapshot air, pending stone, placed dirt gives stone. If neither differs, pending is
     * preferred over snapshot when non-null.
     */
    private BlockState choosePlacementBeforeState(BlockState snapshotBeforeState, BlockState pendingBeforeState, BlockState afterState) {
        // 放置前原状态是支撑/连通敏感方块，或放下的是爆炸性方块时，优先采用挂起记录里的放置前状态。
        if (pendingBeforeState != null
                && afterState != null
                && !pendingBeforeState.equals(afterState)
                && (isSupportSensitiveRollbackState(pendingBeforeState)
                || isConnectivitySensitiveRollbackState(pendingBeforeState)
                || isTransientExplosiveBlock(afterState))) {
            return pendingBeforeState;
        }

        if (snapshotBeforeState != null && afterState != null && !snapshotBeforeState.equals(afterState)) {
            if (snapshotBeforeState.m_60795_() && pendingBeforeState != null && !pendingBeforeState.equals(afterState)) {
                return pendingBeforeState;
            }
            return snapshotBeforeState;
        }
        return pendingBeforeState != null ? pendingBeforeState : snapshotBeforeState;
    }

    /**
     * Scans pending placements of the same player and dimension inside a cube around the placed
     * block. Radius 1 gives 3x3x3 and an explosive's radius 2 gives 5x5x5. Entries of other
     * players or dimensions are skipped before the age check, so they are not purged here.
     */
    private void recordReplaceablePlacementCollateral(ServerPlayer player, BlockPos placedPos, BlockState placedState) {
        if (player == null
                || placedPos == null
                || placedState == null
                || pendingBlockPlaces.isEmpty()
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        // Explosives widen the search so that blocks near a placed charge are also captured.
        int radius = isTransientExplosiveBlock(placedState) ? 2 : 1;
        // Removal goes through the iterator so the map can be pruned while it is walked.
        Iterator<Map.Entry<BlockPlaceKey, PendingBlockPlace>> iterator = pendingBlockPlaces.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPlaceKey, PendingBlockPlace> entry = iterator.next();
            BlockPlaceKey key = entry.getKey();
            PendingBlockPlace pending = entry.getValue();
            if (key == null || pending == null) {
                iterator.remove();
                continue;
            }
            if (!player.m_20148_().equals(key.playerId)
                    || !player.m_9236_().m_46472_().equals(key.dimension)) {
                continue;
            }
            // Entries older than 20 ticks are dropped. Placed at 100, an entry survives at tick
            // 120 and is removed at 121.
            if (now - pending.gameTime > 20L) {
                iterator.remove();
                continue;
            }
            if (Math.abs(key.pos.m_123341_() - placedPos.m_123341_()) > radius
                    || Math.abs(key.pos.m_123342_() - placedPos.m_123342_()) > radius
                    || Math.abs(key.pos.m_123343_() - placedPos.m_123343_()) > radius) {
                continue;
            }

            BlockState before = pending.beforeState;
            if (before == null || before.m_60795_()) {
                continue;
            }
            boolean importantCollateral = isSupportSensitiveRollbackState(before)
                    || isConnectivitySensitiveRollbackState(before)
                    || isTransientExplosiveBlock(placedState);
            // Entries that are unimportant or in unloaded chunks stay in the map until they age
            // out.
            if (!importantCollateral || !level.m_46805_(key.pos)) {
                continue;
            }
            BlockState current = level.m_8055_(key.pos);
            if (!current.equals(before)) {
                addBlockImpactRecord(player, key.pos, before, current);
            }
            // A processed entry is removed even when the block still matches its before-state, so
            // it is never recorded twice.
            iterator.remove();
        }
    }

    /**
     * Order matters. The boss director sees every entity first. Protection only skips non-living
     * entities. The mutation guard then stops everything else. Instability is marked before
     * per-type recording.
     */
    public void onEntityJoinLevel(Entity entity, boolean loadedFromDisk) {
        if (entity == null) {
            return;
        }

        bossFightDirector.onEntityJoined(entity);

        // Non-living entities under boss-fight protection or soft rollback
        // protection stay out of generic return tracking.
        if (bossFightDirector.shouldProtectEntityFromGenericReturnTracking(entity) && !(entity instanceof LivingEntity)) {
            return;
        }
        if (entity.m_9236_() instanceof ServerLevel safetyLevel
                && safetyLevel.m_7654_() != null) {
            long now = safetyLevel.m_7654_().m_129783_().m_46467_();
            if (RollbackSafetyRegistry.isSoftProtectEntity(entity, now)
                    && !(entity instanceof LivingEntity)) {
                return;
            }
        }
        if (entityRollbackMutationGuard) {
            return;
        }

        if (entity instanceof LivingEntity livingEntity) {
            // The guard is always false here because a true guard has already returned above.
            entityReturnRestorer.onLivingEntityJoinLevel(livingEntity, loadedFromDisk, entityRollbackMutationGuard);
            return;
        }

        if (entity.m_9236_() instanceof ServerLevel level) {
            // 新出现的 TNT、下落方块、掉落物与经验球会把所在区域标记为回溯技术不稳定。
            if (entity instanceof PrimedTnt) {
                checkpointDirector.markRollbackTechnicalInstability(level, entity.m_20183_(), 48, 90, ROLLBACK_TECHNICAL_MEDIUM_UNSTABLE_TICKS, "rollback_unstable_primed_tnt");
            } else if (entity instanceof FallingBlockEntity) {
                checkpointDirector.markRollbackTechnicalInstability(level, entity.m_20183_(), 32, 65, ROLLBACK_TECHNICAL_MEDIUM_UNSTABLE_TICKS, "rollback_unstable_falling_block");
            } else if (entity instanceof ItemEntity
                    || entity instanceof ExperienceOrb) {
                checkpointDirector.markRollbackTechnicalInstability(level, entity.m_20183_(), 18, 38, ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS, "rollback_unstable_fresh_drop_or_xp");
            }
        }

        if (entity instanceof PrimedTnt primedTnt) {
            recordTransientExplosiveEntityForReturn(primedTnt);
            return;
        }

        if (entity instanceof FallingBlockEntity fallingBlockEntity) {
            if (fallingBlockEntity.m_9236_() instanceof ServerLevel level) {
                rememberEntityMutationStorm(level, fallingBlockEntity.m_20183_(), "falling_block_join");
            }
            recordFallingBlockForReturn(fallingBlockEntity, loadedFromDisk);
            return;
        }

        if (entity instanceof ExperienceOrb experienceOrb) {
            if (experienceOrb.m_9236_() instanceof ServerLevel level) {
                rememberEntityMutationStorm(level, experienceOrb.m_20183_(), "xp_join");
            }
            experienceOrbReturnRestorer.record(experienceOrb, returnCleanupCoordinator);
            return;
        }

        if (entity instanceof ItemEntity itemEntity) {
            dropReturnCoordinator.recordBlockDropCandidate(itemEntity, loadedFromDisk);
            recordPostCheckpointItemEntityForReturn(itemEntity);
            if (itemEntity.m_9236_() instanceof ServerLevel level) {
                rememberEntityMutationStorm(level, itemEntity.m_20183_(), "item_join");
            }
            return;
        }

        if (isRollbackDecorationEntity(entity)) {
            recordDecorationEntityForReturn(entity);
            return;
        }

        if (isRollbackTemporalEntity(entity)) {
            recordTemporalEntityForReturn(entity);
        }
    }

    /**
     * Nothing is tracked unless the return system and impact tracking are enabled, a checkpoint is
     * active and no restore is running. An air falling state is ignored.
     */
    private void recordFallingBlockForReturn(FallingBlockEntity fallingBlockEntity, boolean loadedFromDisk) {
        if (fallingBlockEntity == null || !(fallingBlockEntity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (ReLoopConfig.enableReturnSystem()
                && ReLoopConfig.enableLoopImpactTracking()
                && worldData.hasActiveCheckpoint()
                && !worldData.isRestoring()) {
            BlockState fallingState = fallingBlockEntity.m_31980_();
            if (fallingState == null || fallingState.m_60795_()) {
                return;
            }
            long now = server.m_129783_().m_46467_();
            // The origin is the block position where the entity is first seen.
            BlockPos originPos = fallingBlockEntity.m_20183_().m_7949_();
            // 从磁盘加载的下落方块只接管或更新已有记录，不新建账本条目。
            if (loadedFromDisk) {
                if (adoptLoadedCheckpointFallingBlock(fallingBlockEntity, level, fallingState)) {
                    return;
                }
                TrackedFallingBlockRecord tracked = trackedFallingBlockRecords.get(fallingBlockEntity.m_20148_());
                if (tracked != null) {
                    tracked.updateLastKnownPosition(originPos, fallingBlockEntity.m_20185_(), fallingBlockEntity.m_20186_(), fallingBlockEntity.m_20189_());
                }
                return;
            }

            // 归环清理进行中新生成的下落方块直接移除，只记下清理区与不稳定区。
            if (returnCleanupCoordinator.isActive()) {
                fallingBlockEntity.m_146870_();
                rememberBlockDropCleanupZone(level, originPos);
                checkpointDirector.markRollbackTechnicalInstability(level, originPos, 24, 55, ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS, "return_born_falling_block_waiting_for_stable_support");
                return;
            }

            // 同一区域出现下落方块风暴时，压缩为源位置的方块账本，不再逐个追踪实体。
            if (isEntityMutationStormActive(level, originPos) && shouldCompactFallingBlockStorm(level, originPos)) {
                addWorldBlockImpactRecord(level, originPos, fallingState, Blocks.f_50016_.m_49966_(), null, null);
                rememberBlockDropCleanupZone(level, originPos);
                checkpointDirector.markRollbackTechnicalInstability(level, originPos, 24, 55, ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS, "falling_block_storm_compacted_to_block_ledger");
                return;
            }

            TrackedFallingBlockRecord existing = trackedFallingBlockRecords.get(fallingBlockEntity.m_20148_());
            // A repeat join of the same UUID only refreshes the position and adds no second ledger
            // entry.
            if (existing != null) {
                existing.updateLastKnownPosition(originPos, fallingBlockEntity.m_20185_(), fallingBlockEntity.m_20186_(), fallingBlockEntity.m_20189_());
                return;
            }

            trackedFallingBlockRecords.put(
                    fallingBlockEntity.m_20148_(),
                    new TrackedFallingBlockRecord(
                            level.m_46472_(),
                            fallingBlockEntity.m_20148_(),
                            fallingState,
                            originPos,
                            originPos,
                            fallingBlockEntity.m_20185_(),
                            fallingBlockEntity.m_20186_(),
                            fallingBlockEntity.m_20189_(),
                            now
                    )
            );
            // 记录源位置由下落方块原状态变为空气的账本条目。
            addWorldBlockImpactRecord(level, originPos, fallingState, Blocks.f_50016_.m_49966_(), null, null);
            rememberBlockDropCleanupZone(level, originPos);
        }
    }

    /**
     * The record is looked up by the id stored in the entity's persistent data, falling back to
     * its own UUID. Rewriting that tag with record.entityId keeps later reloads tied to the same
     * record even when the active entity's UUID differs. A false return leaves the caller to
     * refresh any tracked record instead.
     */
    private boolean adoptLoadedCheckpointFallingBlock(FallingBlockEntity fallingBlockEntity, ServerLevel level, BlockState fallingState) {
        if (fallingBlockEntity == null || level == null || fallingState == null || fallingState.m_60795_()) {
            return false;
        }
        UUID stableRecordId = fallingBlockEntity.m_20148_();
        CompoundTag persistentData = fallingBlockEntity.getPersistentData();
        if (persistentData.m_128403_("ReLoopCheckpointFallingRecord")) {
            stableRecordId = persistentData.m_128342_("ReLoopCheckpointFallingRecord");
        }
        CheckpointFallingBlockRecord record = checkpointFallingBlockRecords.get(stableRecordId);
        if (record == null) {
            return false;
        }

        // A loaded entity carrying a different block family is not adopted, even when the stored
        // id matches.
        if (!isSameFallingBlockFamily(record.blockState, fallingState)) {
            return false;
        }

        // This tag is written before the active id changes, so the stable id survives the next
        // save.
        persistentData.m_128362_("ReLoopCheckpointFallingRecord", record.entityId);
        record.activeEntityId = fallingBlockEntity.m_20148_();
        record.updateLastKnownPosition(fallingBlockEntity.m_20183_(), fallingBlockEntity.m_20185_(), fallingBlockEntity.m_20186_(), fallingBlockEntity.m_20189_());
        return true;
    }

    private boolean isRollbackDecorationEntity(Entity entity) {
        return entityReturnRestorer.isRollbackDecorationEntity(entity);
    }

    private void recordDecorationEntityForReturn(Entity entity) {
        entityReturnRestorer.recordDecorationEntityForReturn(entity);
    }

    private boolean isRollbackTemporalEntity(Entity entity) {
        return entityReturnRestorer.isRollbackTemporalEntity(entity);
    }

    public void onLivingEntitySpawnedAfterCheckpoint(LivingEntity entity, String spawnReason) {
        entityReturnRestorer.recordConfirmedLivingEntitySpawnForReturn(entity, entityRollbackMutationGuard, spawnReason);
    }

    public void onEntityLeaveLevel(Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            entityReturnRestorer.onLivingEntityRemovedFromLevel(livingEntity, entityRollbackMutationGuard);
        }
    }

    public void onEntityTravelToDimension(Entity entity, ResourceKey<Level> targetDimension) {
        if (entity instanceof LivingEntity livingEntity) {
            entityReturnRestorer.captureLivingEntityBeforeDimensionTravel(livingEntity, targetDimension);
        }
    }

    public void onLivingEntityDamageObserved(LivingEntity entity) {
        if (entity != null && entity.m_9236_() instanceof ServerLevel level) {
            rememberEntityMutationStorm(level, entity.m_20183_(), "living_damage_or_contact");
        }
        // Called even when the entity is null or not in a server level. The restorer has to handle
        // those cases itself.
        entityReturnRestorer.captureLivingEntityBeforeMutation(entity);
    }

    public void onLivingEntityDeathObserved(LivingEntity entity) {
        if (entity != null && entity.m_9236_() instanceof ServerLevel level) {
            MinecraftServer server = level.m_7654_();
            if (server != null) {
                ReLoopWorldData worldData = ReLoopWorldData.get(server);
                // Drop cleanup zones are only remembered while the return system and impact
                // tracking are enabled, a checkpoint is active, and no restore is running.
                if (ReLoopConfig.enableReturnSystem()
                        && ReLoopConfig.enableLoopImpactTracking()
                        && worldData.hasActiveCheckpoint()
                        && !worldData.isRestoring()) {
                    dropReturnCoordinator.rememberBlockDropCleanupZone(level, entity.m_20183_());
                }
            }
        }
        // Runs whether or not the cleanup zone above was recorded.
        entityReturnRestorer.onLivingEntityDeathObserved(entity);
    }

    private void recordTemporalEntityForReturn(Entity entity) {
        entityReturnRestorer.recordTemporalEntityForReturn(entity);
    }

    private void captureCheckpointExplosiveEntities(MinecraftServer server, List<ServerPlayer> connectedPlayers) {
        // With no server or no connected players, nothing is captured and existing records are
        // kept.
        if (server == null || connectedPlayers == null || connectedPlayers.isEmpty()) {
            return;
        }
        // Player search boxes can overlap. This set makes sure a TNT found near several players is
        // only recorded once per pass.
        Set<UUID> captured = new HashSet<>();
        long now = server.m_129783_().m_46467_();
        for (ServerPlayer player : connectedPlayers) {
            if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
                continue;
            }
            AABB area = player.m_20191_().m_82400_(64.0D);
            List<PrimedTnt> tnts = level.m_45976_(PrimedTnt.class, area);
            for (PrimedTnt tnt : tnts) {
                // The null and removed checks short-circuit before the add. A removed TNT is
                // therefore never marked as captured.
                if (tnt == null || tnt.m_213877_() || !captured.add(tnt.m_20148_())) {
                    continue;
                }
                CompoundTag tag = new CompoundTag();
                // If the entity does not write itself into the tag, no record is made for it.
                if (!tnt.m_20223_(tag)) {
                    continue;
                }
                Vec3 motion = tnt.m_20184_();
                checkpointExplosiveEntityRecords.put(
                        tnt.m_20148_(),
                        new CheckpointExplosiveEntityRecord(
                                level.m_46472_(),
                                tnt.m_20148_(),
                                tag,
                                tnt.m_20185_(),
                                tnt.m_20186_(),
                                tnt.m_20189_(),
                                motion.f_82479_,
                                motion.f_82480_,
                                motion.f_82481_,
                                tnt.m_146908_(),
                                tnt.m_146909_(),
                                tnt.m_20068_(),
                                tnt.m_20096_(),
                                tnt.m_20094_(),
                                tnt.m_146888_(),
                                now
                        )
                );
            }
        }
        // This logs the size of the whole map, which includes records from earlier captures, not
        // just this pass.
        if (ReLoopConfig.enableDebugLog() && !checkpointExplosiveEntityRecords.isEmpty()) {
            ReLoop.LOGGER.info("[Re:Loop] Captured checkpoint primed TNT entities: count={}", checkpointExplosiveEntityRecords.size());
        }
    }

    /**
     * Fails closed: a null server, dimension or position counts as blocked.
     */
    private boolean isCheckpointLivingCaptureBlocked(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos) {
        if (server == null || dimension == null || pos == null) {
            return true;
        }
        // An arithmetic shift floors toward negative infinity. For example, x = 17 gives chunk 1
        // and x = -1 gives chunk -1.
        int minecraftChunkX = pos.m_123341_() >> 4;
        int minecraftChunkZ = pos.m_123343_() >> 4;
        if (isSuspectWorldChunk(server, dimension, pos)) {
            return true;
        }
        if (blockRollbackDebtManager.isReLoopTaintedChunkQuarantined(server, dimension, minecraftChunkX, minecraftChunkZ)) {
            return true;
        }
        // A chunk still waiting for its load audit blocks capture, just like a suspect or
        // quarantined chunk.
        return pendingChunkLoadAuditKeys.contains(new WorldMutationStormChunkKey(dimension, minecraftChunkX, minecraftChunkZ));
    }

    private void captureCheckpointFallingBlocks(MinecraftServer server, List<ServerPlayer> connectedPlayers) {
        if (server == null || connectedPlayers == null || connectedPlayers.isEmpty()) {
            return;
        }
        Set<UUID> captured = new HashSet<>();
        long now = server.m_129783_().m_46467_();
        for (ServerPlayer player : connectedPlayers) {
            if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
                continue;
            }
            AABB area = player.m_20191_().m_82400_(64.0D);
            List<FallingBlockEntity> fallingBlocks = level.m_45976_(FallingBlockEntity.class, area);
            for (FallingBlockEntity fallingBlock : fallingBlocks) {
                if (fallingBlock == null || fallingBlock.m_213877_() || !captured.add(fallingBlock.m_20148_())) {
                    continue;
                }
                BlockState state = fallingBlock.m_31980_();
                // Falling blocks without a usable state are skipped, so a restore never respawns
                // an empty block.
                if (state == null || state.m_60795_()) {
                    continue;
                }
                Vec3 motion = fallingBlock.m_20184_();
                checkpointFallingBlockRecords.put(
                        fallingBlock.m_20148_(),
                        new CheckpointFallingBlockRecord(
                                level.m_46472_(),
                                fallingBlock.m_20148_(),
                                state,
                                fallingBlock.m_20183_(),
                                fallingBlock.m_20185_(),
                                fallingBlock.m_20186_(),
                                fallingBlock.m_20189_(),
                                motion.f_82479_,
                                motion.f_82480_,
                                motion.f_82481_,
                                now
                        )
                );
            }
        }
        if (ReLoopConfig.enableDebugLog() && !checkpointFallingBlockRecords.isEmpty()) {
            ReLoop.LOGGER.info("[Re:Loop] Captured checkpoint falling blocks: count={}", checkpointFallingBlockRecords.size());
        }
    }

    /**
     * The order matters. While cleanup is active, an item born during the return is folded into a
     * drop zone and marked as instability. Next, an item inside an entity storm gets the same
     * treatment. Only items that pass both checks are recorded for return.
     */
    private void recordPostCheckpointItemEntityForReturn(ItemEntity itemEntity) {
        if (itemEntity == null) {
            return;
        }
        if (returnCleanupCoordinator.isActive() && itemEntity.m_9236_() instanceof ServerLevel level) {
            rememberBlockDropCleanupZone(level, itemEntity.m_20183_());
            checkpointDirector.markRollbackTechnicalInstability(
                    level,
                    itemEntity.m_20183_(),
                    18,
                    45,
                    ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS,
                    "return_born_item_compacted_to_drop_zone"
            );
            return;
        }
        if (itemEntity.m_9236_() instanceof ServerLevel stormLevel
                && isEntityMutationStormActive(stormLevel, itemEntity.m_20183_())) {
            rememberBlockDropCleanupZone(stormLevel, itemEntity.m_20183_());
            checkpointDirector.markRollbackTechnicalInstability(
                    stormLevel,
                    itemEntity.m_20183_(),
                    18,
                    45,
                    ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS,
                    "entity_storm_item_compacted_to_drop_zone"
            );
            return;
        }
        itemReturnRestorer.recordPostCheckpointItem(itemEntity, returnCleanupCoordinator);
    }

    private void recordTransientExplosiveEntityForReturn(PrimedTnt primedTnt) {
        if (primedTnt == null || !(primedTnt.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // Transient TNT is tracked under the same conditions as death drop zones. Outside them it
        // is ignored.
        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()) {
            return;
        }
        // The ID is stored before the origin. Both maps are keyed by the same UUID.
        transientExplosiveEntityIds.add(primedTnt.m_20148_());
        long now = server.m_129783_().m_46467_();
        rememberPostExplosionDropCleanupZone(level, primedTnt.m_20183_(), now);
        transientExplosiveOrigins.put(
                primedTnt.m_20148_(),
                new TransientExplosiveOrigin(level.m_46472_(), primedTnt.m_20183_(), now)
        );
    }

    public void onPlayerItemPickup(ServerPlayer player, ItemEntity itemEntity) {
        if (itemEntity == null || itemEntity.m_32055_().m_41619_()) {
            return;
        }
        ItemStack pickedStack = itemEntity.m_32055_().m_41777_();
        // Clamps the count to 1..64, so impact never scales to zero or past one stack. For
        // example, 0 becomes 1 and 128 becomes 64.
        int safeCount = Math.max(1, Math.min(pickedStack.m_41613_(), 64));
        addLoopImpact(player, ReLoopConfig.itemPickupImpactValue() * safeCount, LoopImpactKind.ITEM);
        boolean tossedByPlayer = itemReturnRestorer.isTossed(itemEntity);
        boolean postCheckpointPickup = itemReturnRestorer.isPostCheckpointItem(itemEntity);
        boolean trackedBlockDrop = dropReturnCoordinator.isTrackedBlockDrop(itemEntity);
        boolean insideReturnDropCleanupZone = dropReturnCoordinator.isInsideActiveDropCleanupZone(itemEntity);
        // The decision is built from the flags as they are before any consumption below. Consuming
        // first would change what the tracked-drop and post-checkpoint checks report.
        ItemPickupReturnDecision pickupDecision = ItemPickupReturnDecision.of(
                tossedByPlayer,
                postCheckpointPickup,
                trackedBlockDrop,
                insideReturnDropCleanupZone
        );
        if (trackedBlockDrop) {
            dropReturnCoordinator.consumeTrackedBlockDropPickup(itemEntity);
        }
        if (player != null && player.m_20194_() != null && pickupDecision.shouldEmitLootCheckpointSignal()) {
            // The loot score is count/4 + 4, clamped to 4..16. For example, 1 item gives 4, 20
            // items give 9, and 48 or more give 16.
            int lootScore = Math.max(4, Math.min(16, safeCount / 4 + 4));
            checkpointDirector.markLootSecuredActivity(
                    player,
                    itemEntity.m_20183_(),
                    lootScore,
                    false,
                    pickupDecision.lootSource()
            );
            int valuableScore = adaptiveValuableLootScore(pickedStack);
            if (valuableScore > 0) {
                checkpointDirector.markValuableLootEvidence(
                        player,
                        itemEntity.m_20183_(),
                        valuableScore,
                        false,
                        valuableLootSource(pickedStack)
                );
            }
        }
        // Consumed only after the loot signals have been sent, so those signals still see the item
        // as post-checkpoint.
        if (pickupDecision.postCheckpointPickup()) {
            itemReturnRestorer.consumePostCheckpointPickup(itemEntity);
        }
        if (!pickupDecision.shouldRecordPickedItemForReturnRestore()) {
            return;
        }
        recordPickedItemForReturnRestore(player, itemEntity);
    }

    public void onPlayerItemUse(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_() || player.m_20194_() == null) {
            return;
        }
        int locatorScore = bossLocatorItemScore(stack);
        if (locatorScore <= 0) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        // Locator use only counts toward boss hunts while a checkpoint is active and no restore is
        // running.
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }
        checkpointDirector.markBossHuntLocatorUse(player, bossLocatorSource(stack), locatorScore);
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    public void onPlayerItemToss(ServerPlayer player, ItemEntity itemEntity) {
        if (itemEntity == null) {
            return;
        }
        int safeCount = Math.max(1, Math.min(itemEntity.m_32055_().m_41613_(), 64));
        addLoopImpact(player, ReLoopConfig.itemTossImpactValue() * safeCount, LoopImpactKind.ITEM);
        recordTossedItemForReturnCleanup(player, itemEntity);
    }

    public void onPlayerContainerOpen(ServerPlayer player, AbstractContainerMenu menu) {
        ReLoopWorldData worldData = player != null && player.m_20194_() != null
                ? ReLoopWorldData.get(player.m_20194_())
                : null;
        // The Lootr check comes before the coordinator. Such menus are never handed on for
        // container return tracking.
        if (isLootrNoTouchContainerOpen(player, menu)) {
            suppressLootrContainerTracking(player, "lootr_no_touch_container_open");
            return;
        }
        containerReturnCoordinator.onPlayerContainerOpen(player, menu, worldData);
    }

    public void onPlayerContainerClose(ServerPlayer player, AbstractContainerMenu menu) {
        ReLoopWorldData worldData = player != null && player.m_20194_() != null
                ? ReLoopWorldData.get(player.m_20194_())
                : null;
        if (isLootrNoTouchContainerOpen(player, menu)) {
            suppressLootrContainerTracking(player, "lootr_no_touch_container_close");
            if (player != null) {
                // Clearing the recent interaction on close means the next ordinary container this
                // player opens is tracked normally.
                recentLootrContainerInteractions.remove(player.m_20148_());
            }
            return;
        }
        containerReturnCoordinator.onPlayerContainerClose(player, menu, worldData);
    }

    // A Lootr-managed menu, or a recent unexpired Lootr interaction by this player.
    private boolean isLootrNoTouchContainerOpen(ServerPlayer player, AbstractContainerMenu menu) {
        if (ContainerReturnPolicy.isLootrManagedContainerMenu(menu)) {
            return true;
        }
        if (player == null || player.m_20194_() == null) {
            return false;
        }
        RecentLootrContainerInteraction recent = recentLootrContainerInteractions.get(player.m_20148_());
        if (recent == null) {
            return false;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        // Strictly greater, so the interaction still counts on its exact expiry tick. Expired
        // entries are removed lazily, here.
        if (now > recent.expireGameTime) {
            recentLootrContainerInteractions.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    private void suppressLootrContainerTracking(ServerPlayer player, String reason) {
        if (player == null) {
            return;
        }
        containerReturnCoordinator.suppressPlayerContainerTracking(player);
        RecentLootrContainerInteraction recent = recentLootrContainerInteractions.get(player.m_20148_());
        if (recent != null && player.m_20194_() != null) {
            ServerLevel level = player.m_20194_().m_129880_(recent.dimension);
            if (level != null) {
                checkpointDirector.markRollbackTechnicalInstability(
                        level,
                        recent.pos,
                        12,
                        45,
                        ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS,
                        reason == null || reason.isBlank() ? "lootr_no_touch_container" : reason
                );
            }
        }
    }

    public void onPlayerEntityKill(ServerPlayer player, LivingEntity killedEntity) {
        if (killedEntity == null) {
            return;
        }
        boolean bossLike = isBossLikeEntity(killedEntity);
        int impact = bossLike ? ReLoopConfig.bossKillImpactValue() : ReLoopConfig.entityKillImpactValue();
        addLoopImpact(player, impact, LoopImpactKind.ENTITY);
        // Boss kills return early and never also count as raid or event evidence.
        if (bossLike) {
            markBossKillImpact(player);
            checkpointDirector.markBossSolvedCandidate(player);
            if (player != null && player.m_20194_() != null) {
                ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
                if (worldData != null && !worldData.isRestoring() && isCheckpointDriver(player, worldData)) {
                    tryRenewCheckpoint(player, worldData, false, true);
                }
            }
            return;
        }
        markRaidOrEventSurvivalEvidenceFromKill(player, killedEntity);
    }

    private void markRaidOrEventSurvivalEvidenceFromKill(ServerPlayer player, LivingEntity killedEntity) {
        if (player == null
                || killedEntity == null
                || player.m_20194_() == null) {
            return;
        }
        int evidenceScore = raidOrEventKillEvidenceScore(killedEntity);
        if (evidenceScore <= 0) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (worldData == null || worldData.isRestoring() || !worldData.hasActiveCheckpoint()) {
            return;
        }
        checkpointDirector.markRaidOrEventSurvivalEvidence(
                player,
                killedEntity.m_20183_(),
                evidenceScore,
                isBaseDefenseEventEvidence(killedEntity, evidenceScore),
                raidOrEventKillSource(killedEntity)
        );
        if (isCheckpointDriver(player, worldData)) {
            tryRenewCheckpoint(player, worldData, true, true);
        }
    }

    // Heuristic score from registry path and display name, clamped to 0..30.
    private int raidOrEventKillEvidenceScore(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String namespace = id == null ? "" : id.m_135827_().toLowerCase(java.util.Locale.ROOT);
        String path = id == null ? "" : id.m_135815_().toLowerCase(java.util.Locale.ROOT);
        String displayName = entity.m_7755_().getString().toLowerCase(java.util.Locale.ROOT);
        int score = 0;
        if (containsAny(path, displayName, "",
                "raid", "raider", "illager", "pillager", "vindicator", "evoker", "ravager")) {
            score += 16;
        }
        if (containsAny(path, displayName, "",
                "invasion", "invader", "horde", "wave", "siege", "ambush", "assault")) {
            score += 14;
        }
        if (containsAny(path, displayName, "",
                "parasite", "infected", "mutant", "abomination", "beast", "elite", "champion")) {
            score += 10;
        }
        if (containsAny(path, displayName, "",
                "zombie", "skeleton", "spider", "creeper", "witch", "slime", "drowned", "husk", "stray")) {
            score += 4;
        }
        if (entity.m_21233_() >= 40.0F) {
            score += 6;
        }
        if (!"minecraft".equals(namespace) && score > 0) {
            score += 4;
        }
        return Math.max(0, Math.min(30, score));
    }

    private boolean isBaseDefenseEventEvidence(LivingEntity entity, int evidenceScore) {
        if (entity == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String path = id == null ? "" : id.m_135815_().toLowerCase(java.util.Locale.ROOT);
        String displayName = entity.m_7755_().getString().toLowerCase(java.util.Locale.ROOT);
        // A score of 16 or more qualifies on its own. Below that, only the siege-style keywords
        // count, so "wave" or "horde" alone do not.
        return evidenceScore >= 16
                || containsAny(path, displayName, "",
                        "raid", "raider", "illager", "pillager", "vindicator", "evoker",
                        "ravager", "invasion", "siege", "assault");
    }

    private String raidOrEventKillSource(LivingEntity entity) {
        if (entity == null) {
            return "event_kill";
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        // The full registry id is appended, for example "event_kill_" followed by namespace:path.
        return id == null ? "event_kill" : "event_kill_" + id;
    }

    private boolean isBossLikeEntity(LivingEntity entity) {
        if (entity instanceof EnderDragon || entity instanceof WitherBoss) {
            return true;
        }
        // The dragon and the wither always count as bosses. Any other entity qualifies only by the
        // configured max-health threshold.
        return entity.m_21233_() >= ReLoopConfig.bossHealthThreshold();
    }

    private void markBossKillImpact(ServerPlayer player) {
        if (!com.ixlenor.reloop.config.ReLoopConfig.enableReturnSystem() || !com.ixlenor.reloop.config.ReLoopConfig.enableDeathPressure() || !com.ixlenor.reloop.config.ReLoopConfig.enableLoopImpactTracking()) {
            return;
        }
        if (!shouldTrackLoopImpact(player)) {
            return;
        }
        com.ixlenor.reloop.data.ReLoopWorldData worldData = com.ixlenor.reloop.data.ReLoopWorldData.get(player.m_20194_());
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }

        com.ixlenor.reloop.data.PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (!playerData.hasLastKnownSnapshot()) {
            return;
        }

        // Counted only when the player has a last-known snapshot, matching the rule for other
        // impact kinds.
        playerData.incrementCheckpointBossKillCount();
        worldData.m_77762_();
    }

    private void recordTossedItemForReturnCleanup(ServerPlayer player, net.minecraft.world.entity.item.ItemEntity itemEntity) {
        itemReturnRestorer.recordTossed(player, itemEntity, returnCleanupCoordinator);
    }

    private void recordPickedItemForReturnRestore(ServerPlayer player, net.minecraft.world.entity.item.ItemEntity itemEntity) {
        itemReturnRestorer.recordPicked(player, itemEntity, returnCleanupCoordinator);
    }

    private void rememberRecentBlockBreakOrigin(ServerPlayer player, BlockPos pos) {
        dropReturnCoordinator.rememberRecentBlockBreakOrigin(player, pos);
    }

    private void rememberBlockDropCleanupZone(ServerPlayer player, BlockPos pos) {
        dropReturnCoordinator.rememberBlockDropCleanupZone(player, pos);
    }

    private void rememberBlockDropCleanupZone(ServerLevel level, BlockPos pos) {
        dropReturnCoordinator.rememberBlockDropCleanupZone(level, pos);
    }

    private void addLoopImpact(ServerPlayer player, int amount, LoopImpactKind kind) {
        // A zero or negative amount is ignored.
        if (!com.ixlenor.reloop.config.ReLoopConfig.enableReturnSystem() || !com.ixlenor.reloop.config.ReLoopConfig.enableDeathPressure() || !com.ixlenor.reloop.config.ReLoopConfig.enableLoopImpactTracking() || amount <= 0) {
            return;
        }
        if (!shouldTrackLoopImpact(player)) {
            return;
        }
        com.ixlenor.reloop.data.ReLoopWorldData worldData = com.ixlenor.reloop.data.ReLoopWorldData.get(player.m_20194_());
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }

        com.ixlenor.reloop.data.PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (!playerData.hasLastKnownSnapshot()) {
            return;
        }

        switch (kind) {
            case BLOCK -> playerData.addCheckpointBlockImpact(amount);
            case ITEM -> playerData.addCheckpointItemImpact(amount);
            case ENTITY -> playerData.addCheckpointEntityImpact(amount);
            // No kind is handled here; the ledger is still marked below.
            default -> {
            }
        }
        worldData.m_77762_();
    }

    private boolean shouldTrackLoopImpact(ServerPlayer player) {
        // Null or removed players, and players in the two modes checked here, never add impact.
        if (player == null || player.m_213877_() || player.m_5833_() || player.m_7500_()) {
            return false;
        }
        // A dying player or one at zero health adds no impact.
        return !player.m_21224_() && player.m_21223_() > 0.0F;
    }

    private void addBlockImpactRecord(ServerPlayer player, BlockPos pos, BlockState beforeState, BlockState afterState) {
        addBlockImpactRecord(player, pos, beforeState, afterState, null, null);
    }

    private void addBlockImpactRecord(ServerPlayer player, BlockPos pos, BlockState beforeState, BlockState afterState, CompoundTag knownBeforeBlockEntityTag, CompoundTag knownAfterBlockEntityTag) {
        // Player changes that the gate rejects never reach the world ledger.
        if (!blockReturnTrackingGate.canTrackPlayerBlockChange(player)) return;
        addWorldBlockImpactRecord((ServerLevel) player.m_9236_(), pos, beforeState, afterState, knownBeforeBlockEntityTag, knownAfterBlockEntityTag);
    }

    public void onWorldBlockStateChange(LevelAccessor levelAccessor, BlockPos pos, BlockState beforeState, BlockState afterState) {
        if (!(levelAccessor instanceof ServerLevel level) || pos == null || beforeState == null || afterState == null) return;
        // The hot-chunk mutation is remembered before the suppression check, so suppressed changes
        // still count toward chunk heat.
        rememberHotChunkMutation(level, pos, beforeState, afterState, "world_block_state_change");
        if (shouldSuppressSuspectChunkPassiveWorldImpact(level, pos, beforeState, afterState)) {
            return;
        }
        boolean storm = rememberWorldMutationAndIsStorm(level, pos, beforeState, afterState, "world_block_state_change");

        // 非变更风暴时，流体或不稳定的方块变化标记为回档技术不稳定。
        if (!storm && isFluidOrUnstableWorldMutation(beforeState, afterState)) {
            checkpointDirector.markRollbackTechnicalInstability(level, pos, 24, 55, ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS, "rollback_unstable_fluid_or_world_update");
        }

        // During a mutation storm the change is still recorded, but no normal drop cleanup zone is
        // tracked for it.
        addWorldBlockImpactRecord(level, pos, beforeState, afterState, null, null, !storm);
    }

    public void onWorldNeighborNotify(LevelAccessor levelAccessor, BlockPos pos, java.util.Set<Direction> notifiedSides) {
        if (!(levelAccessor instanceof ServerLevel level) || pos == null) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableLoopImpactTracking() || !ReLoopConfig.enableBlockImpactLedger()) return;
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) return;
        // Skipped while a storm, a hot chunk or a suspect chunk covers the position, to avoid
        // adding captures under heavy update load.
        if (isWorldMutationStormActive(level, pos) || isHotChunkMutationActive(level, pos) || isSuspectWorldChunk(level, pos)) return;

        // NeighborNotify 非常高频，这里不直接写入 ledger，只延迟捕获自身及被通知邻居方块的当前状态。
        captureWorldBlockStateCheck(level, pos, 0, 0, 1);
        // The notifying block itself is always captured, even when no sides were notified.
        if (notifiedSides == null || notifiedSides.isEmpty()) return;
        for (Direction direction : notifiedSides) {
            if (direction == null) continue;
            // Null directions and unloaded neighbors are skipped.
            BlockPos neighborPos = pos.m_121945_(direction);
            if (!level.m_46805_(neighborPos)) continue;
            captureWorldBlockStateCheck(level, neighborPos, 0, 0, 1);
        }
    }

    public void onPortalAreaChanged(LevelAccessor levelAccessor, BlockPos center) {
        if (!(levelAccessor instanceof ServerLevel level) || center == null) return;
        // The center and its six neighbors are captured, then a portal scan is scheduled.
        captureWorldBlockStateCheck(level, center, 0, 0, 3);
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = center.m_121945_(direction);
            if (level.m_46805_(neighbor)) {
                captureWorldBlockStateCheck(level, neighbor, 0, 0, 3);
            }
        }
        generatedWorldAreaTracker.scheduleNetherPortalScan(level, center);
    }

    public void onPlayerChangedDimension(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableLoopImpactTracking()) return;
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) return;
        // Marked only while a checkpoint is active and no restore is running.
        checkpointDirector.markTeleportTransition(player, "dimension_change");
        generatedWorldAreaTracker.scheduleDimensionEntryScan(level, player.m_20183_());
    }

    public void onExplosionDetonate(Level level, List<BlockPos> affectedBlocks) {
        if (!(level instanceof ServerLevel serverLevel) || affectedBlocks == null || affectedBlocks.isEmpty()) return;
        MinecraftServer server = serverLevel.m_7654_();
        if (server == null) return;
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!ReLoopConfig.enableReturnSystem() || !ReLoopConfig.enableLoopImpactTracking() || !ReLoopConfig.enableBlockImpactLedger()) return;
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) return;

        long now = server.m_129783_().m_46467_();
        // Updated before any position is checked, so it changes even if every affected position is
        // null or unloaded.
        lastExplosionRecordGameTime = now;
        // The first affected position is taken as the instability center. A null first entry skips
        // marking but still records the rest.
        BlockPos instabilityCenter = affectedBlocks.get(0);
        if (instabilityCenter != null) {
            // 爆炸以更大的范围和更长的窗口标记回档技术不稳定。
            checkpointDirector.markRollbackTechnicalInstability(serverLevel, instabilityCenter, 72, 100, ROLLBACK_TECHNICAL_LONG_UNSTABLE_TICKS, "rollback_unstable_explosion");
        }
        Set<BlockPos> captured = new HashSet<>();
        Set<BlockPos> examinedSupportNeighbors = new HashSet<>();
        // Tracked explosive origins are captured before the affected list so their own positions
        // and neighbors are claimed first.
        captureTrackedTransientExplosiveOriginsForExplosion(serverLevel, now, captured, examinedSupportNeighbors, worldData);
        for (BlockPos affectedPos : affectedBlocks) {
            if (affectedPos == null || !serverLevel.m_46805_(affectedPos)) continue;
            BlockPos pos = affectedPos.m_7949_();
            captureExplosionImpactRecord(serverLevel, pos, now, captured, worldData);
            captureExplosionSupportNeighbors(serverLevel, pos, now, captured, examinedSupportNeighbors, worldData);
        }
        // Runs once after all positions of this explosion are handled.
        trimPendingPostExplosionRepairRecords();
    }

    private void captureTrackedTransientExplosiveOriginsForExplosion(ServerLevel level, long now, Set<BlockPos> captured, Set<BlockPos> examinedSupportNeighbors, ReLoopWorldData worldData) {
        if (level == null || captured == null || worldData == null || transientExplosiveOrigins.isEmpty()) return;
        for (TransientExplosiveOrigin origin : transientExplosiveOrigins.values()) {
            // Only origins in the exploding dimension are captured. Origins are not removed here.
            if (origin == null || !level.m_46472_().equals(origin.dimension)) continue;
            captureExplosionImpactRecord(level, origin.pos, now, captured, worldData);
            captureExplosionSupportNeighbors(level, origin.pos, now, captured, examinedSupportNeighbors, worldData);
        }
    }

    private void captureExplosionSupportNeighbors(ServerLevel level, BlockPos origin, long now, Set<BlockPos> captured, Set<BlockPos> examinedSupportNeighbors, ReLoopWorldData worldData) {
        if (level == null || origin == null || captured == null || examinedSupportNeighbors == null) return;
        // 只额外捕获需要支撑或连接的相邻方块，不做全半径扫描。
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = origin.m_121945_(direction).m_7949_();
            // Each neighbor is examined once per explosion, even when it turns out not to be
            // sensitive and is not captured.
            if (!examinedSupportNeighbors.add(neighborPos)) continue;
            if (captured.contains(neighborPos)) continue;
            if (!level.m_46805_(neighborPos)) continue;
            BlockState neighborState = level.m_8055_(neighborPos);
            if (isSupportSensitiveRollbackState(neighborState) || isConnectivitySensitiveRollbackState(neighborState)) {
                captureExplosionImpactRecord(level, neighborPos, now, captured, worldData);
            }
        }
    }

    private void captureExplosionImpactRecord(ServerLevel level, BlockPos rawPos, long now, Set<BlockPos> captured, ReLoopWorldData worldData) {
        if (level == null || rawPos == null || captured == null) return;
        BlockPos pos = rawPos.m_7949_();
        // captured is shared across origins, affected blocks and neighbors of one explosion, so
        // each position is recorded at most once per detonation.
        if (!captured.add(pos) || !level.m_46805_(pos)) return;
        BlockImpactRecord existingRecord = worldData == null ? null : worldData.findBlockImpactRecord(level.m_46472_(), pos);
        BlockState currentState = level.m_8055_(pos);
        // If the block was already recorded, its earliest before-state is reused so repeated
        // damage never overwrites the state from before the checkpoint.
        BlockState before = existingRecord == null ? currentState : existingRecord.getBeforeState();

        if (existingRecord == null && isTransientExplosiveBlock(currentState)) {
            // 未记录过的瞬时爆炸方块只标记爆炸后的掉落物清理区域。
            rememberPostExplosionDropCleanupZone(level, pos, now);
            return;
        }
        // A block that was air before has nothing to restore.
        if (before == null || before.m_60795_()) return;

        CompoundTag beforeTag = existingRecord == null
                ? (before.m_155947_() ? captureBlockEntityTag(level, pos) : null)
                : existingRecord.getBeforeBlockEntityTag();
        // 被炸的方块记录为变成空气，不追踪普通掉落清理区域。
        addWorldBlockImpactRecord(level, pos, before, Blocks.f_50016_.m_49966_(), beforeTag, null, false);
        rememberPostExplosionDropCleanupZone(level, pos, now);

        if (!isSupportSensitiveRollbackState(before)) {
            return;
        }
        // A support-sensitive block loses the block directly below it as well, which is also
        // recorded as becoming air.
        BlockPos supportPos = pos.m_7495_().m_7949_();
        // The loaded check runs first, so an unloaded support position is not added to captured.
        if (!level.m_46805_(supportPos) || !captured.add(supportPos)) {
            return;
        }
        BlockImpactRecord existingSupportRecord = worldData == null ? null : worldData.findBlockImpactRecord(level.m_46472_(), supportPos);
        BlockState supportState = existingSupportRecord == null ? level.m_8055_(supportPos) : existingSupportRecord.getBeforeState();
        if (supportState == null || supportState.m_60795_()) {
            return;
        }
        CompoundTag supportTag = existingSupportRecord == null
                ? (supportState.m_155947_() ? captureBlockEntityTag(level, supportPos) : null)
                : existingSupportRecord.getBeforeBlockEntityTag();
        addWorldBlockImpactRecord(level, supportPos, supportState, Blocks.f_50016_.m_49966_(), supportTag, null, false);
        rememberPostExplosionDropCleanupZone(level, supportPos, now);
    }

    private void addWorldBlockImpactRecord(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState) {
        addWorldBlockImpactRecord(level, pos, beforeState, afterState, null, null);
    }

    private void addWorldBlockImpactRecord(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState, CompoundTag knownBeforeBlockEntityTag, CompoundTag knownAfterBlockEntityTag) {
        addWorldBlockImpactRecord(level, pos, beforeState, afterState, knownBeforeBlockEntityTag, knownAfterBlockEntityTag, true);
    }

    private void addWorldBlockImpactRecord(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState, CompoundTag knownBeforeBlockEntityTag, CompoundTag knownAfterBlockEntityTag, boolean trackNormalDropCleanupZone) {
        addWorldBlockImpactRecord(level, pos, beforeState, afterState, knownBeforeBlockEntityTag, knownAfterBlockEntityTag, trackNormalDropCleanupZone, false);
    }

    private void tickPendingUniversalBlockMutations(MinecraftServer server) {
        if (server == null || pendingUniversalBlockMutations.isEmpty()) return;
        // The budget doubles while return cleanup is active: 96 records and 3 ms per tick,
        // otherwise 48 records and 1.5 ms.
        int maxRecords = returnCleanupCoordinator.isActive() ? 96 : 48;
        long maxNanos = returnCleanupCoordinator.isActive() ? 3_000_000L : 1_500_000L;
        long startedAt = System.nanoTime();
        int processed = 0;
        java.util.List<UniversalBlockMutationRecord> retryAtEnd = new java.util.ArrayList<>();
        java.util.Iterator<Map.Entry<UniversalBlockMutationKey, UniversalBlockMutationRecord>> iterator =
                pendingUniversalBlockMutations.entrySet().iterator();
        // Process at least one record per tick even if the time budget is already spent, then stop
        // at the record cap or the time limit, whichever comes first.
        while (iterator.hasNext() && processed < maxRecords && (processed <= 0 || System.nanoTime() - startedAt < maxNanos)) {
            Map.Entry<UniversalBlockMutationKey, UniversalBlockMutationRecord> entry = iterator.next();
            UniversalBlockMutationRecord record = entry.getValue();
            // Each entry is removed before it is handled, so a failing record cannot be picked up
            // again in the same tick. Retries are collected and re-queued only after iteration,
            // because adding to the map during iteration would break the iterator.
            iterator.remove();
            processed++;
            if (record == null) continue;
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null || !level.m_46805_(record.pos)) {
                retryAtEnd.add(record);
                continue;
            }
            addWorldBlockImpactRecord(level, record.pos, record.beforeState, record.afterState, record.beforeTag, record.afterTag, true, false);
        }
        for (UniversalBlockMutationRecord record : retryAtEnd) {
            UniversalBlockMutationKey key = new UniversalBlockMutationKey(record.dimension, record.pos);
            // Re-queued records go to the tail of the insertion order, behind everything still
            // pending. putIfAbsent keeps any entry already queued for the same position instead of
            // overwriting it.
            pendingUniversalBlockMutations.putIfAbsent(key, record);
        }
    }

    /**
     * Writes one block change into the world ledger, either directly or through the staging map.
     * Nothing is recorded without an active checkpoint or while restoring. forceDirectLedger skips
     * staging and always takes the direct path.
     */
    private void addWorldBlockImpactRecord(ServerLevel level,
                                           BlockPos pos,
                                           BlockState beforeState,
                                           BlockState afterState,
                                           net.minecraft.nbt.CompoundTag knownBeforeBlockEntityTag,
                                           net.minecraft.nbt.CompoundTag knownAfterBlockEntityTag,
                                           boolean trackNormalDropCleanupZone,
                                           boolean forceDirectLedger) {
        if (level == null || pos == null || beforeState == null || afterState == null) {
            return;
        }
        if (!this.blockReturnTrackingGate.canTrackWorldBlockChange(level)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || !worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }
        // The staging intake returns true for identical before and after states without staging
        // anything, so those changes are dropped here and never counted as a no-op. Block entities
        // and lootr-managed blocks are refused by staging and fall through to the direct path.
        if (!forceDirectLedger
            && stageSimpleBlockImpactIntakeIfNeeded(level, pos, beforeState, afterState,
            knownBeforeBlockEntityTag, knownAfterBlockEntityTag, trackNormalDropCleanupZone, server)) {
            return;
        }

        if (isLootrManagedRollbackBlock(level, pos, beforeState)
            || isLootrManagedRollbackBlock(level, pos, afterState)) {
            this.checkpointDirector.markRollbackTechnicalInstability(
                level,
                pos,
                12,
                45,
                ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS,
                "lootr_requires_dedicated_adapter_no_generic_block_rollback"
            );
            worldData.recordBlockLedgerRejectedBlockEntity();
            return;
        }

        // A tag the caller already knows wins. Otherwise a tag is captured from the level only
        // when the state reports m_155947_.
        net.minecraft.nbt.CompoundTag beforeBlockEntityTag = knownBeforeBlockEntityTag != null
            ? knownBeforeBlockEntityTag.m_6426_()
            : beforeState.m_155947_() ? captureBlockEntityTag(level, pos) : null;
        net.minecraft.nbt.CompoundTag afterBlockEntityTag = knownAfterBlockEntityTag != null
            ? knownAfterBlockEntityTag.m_6426_()
            : afterState.m_155947_() ? captureBlockEntityTag(level, pos) : null;

        // The reference check is a shortcut before the full equals.
        boolean sameBlockState = beforeState == afterState || beforeState.equals(afterState);
        boolean sameBlockEntityNbt = areBlockEntityTagsEqual(beforeBlockEntityTag, afterBlockEntityTag);
        if (sameBlockState && sameBlockEntityNbt) {
            worldData.recordBlockLedgerNoop();
            return;
        }

        // before/after 相同但 after 方块实体 NBT 变化时，仍允许记录；真正不可恢复的是“方块实体前态拿不到”。
        if (sameBlockState && beforeState.m_155947_() && beforeBlockEntityTag == null) {
            worldData.recordBlockLedgerRejectedBlockEntity();
            return;
        }
        // This also covers changed states. A non-air block entity whose before tag is unavailable
        // cannot be restored, so it is rejected.
        if (!beforeState.m_60795_() && beforeState.m_155947_() && beforeBlockEntityTag == null) {
            worldData.recordBlockLedgerRejectedBlockEntity();
            return;
        }

        BlockLedgerSafetyResult safetyResult = getBlockLedgerSafetyResult(beforeState, afterState);
        if (safetyResult == BlockLedgerSafetyResult.UNSAFE) {
            recordBlockLedgerRejection(worldData, safetyResult);
            return;
        }
        // These results are counted as rejections, but execution continues and the record is still
        // written below.
        if (safetyResult != BlockLedgerSafetyResult.SAFE
            && safetyResult != BlockLedgerSafetyResult.BLOCK_ENTITY) {
            recordBlockLedgerRejection(worldData, safetyResult);
        }

        boolean entityMutationStorm = isEntityMutationStormActive(level, pos);
        boolean worldMutationStorm = isWorldMutationStormActive(level, pos)
            && isWorldMutationStormCandidate(beforeState, afterState);
        // During a world mutation storm, no drop cleanup zone is remembered for this change.
        if (worldMutationStorm) {
            trackNormalDropCleanupZone = false;
        }
        if (trackNormalDropCleanupZone && !beforeState.m_60795_() && afterState.m_60795_()) {
            rememberBlockDropCleanupZone(level, pos);
            if (entityMutationStorm) {
                trackNormalDropCleanupZone = false;
            }
        }

        if (entityMutationStorm) {
            this.checkpointDirector.markRollbackTechnicalInstability(
                level,
                pos,
                18,
                45,
                ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS,
                "entity_mutation_storm_compacted"
            );
        }

        BlockImpactRecord record = new BlockImpactRecord(
            level.m_46472_(),
            pos,
            beforeState,
            afterState,
            beforeBlockEntityTag,
            afterBlockEntityTag,
            server.m_129783_().m_46467_()
        );

        // Staging is flagged only for accepted records written while return cleanup or a pending
        // return flush is in progress.
        if (worldData.addBlockImpactRecord(record, ReLoopConfig.maxBlockImpactLedgerEntries())) {
            worldData.recordBlockLedgerAccepted();
            if (this.returnCleanupCoordinator.isActive() || this.passiveBlockWatchCoordinator.hasPendingReturnFlush()) {
                this.blockRollbackLedgerStagingActive = true;
            }
        }
    }

    /**
     * Each call restarts the storm for the whole chunk at 160 ticks from now, so repeated reports
     * keep it alive.
     */
    private void rememberEntityMutationStorm(ServerLevel level, BlockPos pos, String reason) {
        if (level == null || pos == null || level.m_7654_() == null) {
            return;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        EntityMutationStormChunkKey key = new EntityMutationStormChunkKey(level.m_46472_(), pos);
        this.entityMutationStormChunks.put(key, now + ENTITY_MUTATION_STORM_WINDOW_TICKS);
    }

    private boolean isEntityMutationStormActive(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || level.m_7654_() == null || this.entityMutationStormChunks.isEmpty()) {
            return false;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        EntityMutationStormChunkKey key = new EntityMutationStormChunkKey(level.m_46472_(), pos);
        Long until = this.entityMutationStormChunks.get(key);
        if (until == null) {
            return false;
        }
        // The storm is still active on its final tick. Expired entries are removed lazily here as
        // well as in cleanup.
        if (now > until) {
            this.entityMutationStormChunks.remove(key);
            return false;
        }
        return true;
    }

    /**
     * The count is cumulative per chunk, so the 25th call and every later one return true. It is
     * cleared only when cleanupEntityMutationStormChunks drops the chunk's storm entry.
     */
    private boolean shouldCompactFallingBlockStorm(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        EntityMutationStormChunkKey key = new EntityMutationStormChunkKey(level.m_46472_(), pos);
        int count = this.entityMutationStormFallingBlockCounts.merge(key, 1, Integer::sum);
        return count > 24;
    }

    /**
     * Examines at most 32 entries per call, starting from the beginning of the iteration order.
     * The falling block count is removed together with each expired storm entry.
     */
    private void cleanupEntityMutationStormChunks(MinecraftServer server) {
        if (server == null || this.entityMutationStormChunks.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        java.util.Iterator<java.util.Map.Entry<EntityMutationStormChunkKey, Long>> iterator =
            this.entityMutationStormChunks.entrySet().iterator();
        int processed = 0;
        while (iterator.hasNext() && processed < 32) {
            java.util.Map.Entry<EntityMutationStormChunkKey, Long> entry = iterator.next();
            Long until = entry.getValue();
            if (until == null || now > until) {
                this.entityMutationStormFallingBlockCounts.remove(entry.getKey());
                iterator.remove();
            }
            processed++;
        }
    }

    /**
     * Returns true when the caller must not write the change directly. That covers both the staged
     * case and identical states. Returns false for block entities, tags, lootr blocks or missing
     * arguments, which sends those to the direct ledger path.
     */
    private boolean stageSimpleBlockImpactIntakeIfNeeded(ServerLevel level,
                                                         BlockPos pos,
                                                         BlockState beforeState,
                                                         BlockState afterState,
                                                         net.minecraft.nbt.CompoundTag knownBeforeBlockEntityTag,
                                                         net.minecraft.nbt.CompoundTag knownAfterBlockEntityTag,
                                                         boolean trackNormalDropCleanupZone,
                                                         MinecraftServer server) {
        if (level == null
            || pos == null
            || beforeState == null
            || afterState == null
            || server == null) {
            return false;
        }
        if (beforeState.equals(afterState)) {
            return true;
        }
        if (knownBeforeBlockEntityTag != null
            || knownAfterBlockEntityTag != null
            || beforeState.m_155947_()
            || afterState.m_155947_()) {
            return false;
        }
        if (isLootrManagedRollbackBlock(level, pos, beforeState)
            || isLootrManagedRollbackBlock(level, pos, afterState)) {
            return false;
        }

        // A removal is staged, not written, yet its drop cleanup zone is still remembered
        // immediately.
        if (trackNormalDropCleanupZone
            && !beforeState.m_60795_()
            && afterState.m_60795_()
            && shouldKeepDropCleanupForStagedSimpleRemoval(beforeState, afterState)) {
            rememberBlockDropCleanupZone(level, pos);
        }
        stageSimpleBlockImpactRecord(level, pos, beforeState, afterState, server, "simple_block_intake");
        return true;
    }

    /**
     * True only for a non-air block turning into air, when it is not a climate-like change and
     * neither state carries fluid.
     */
    private boolean shouldKeepDropCleanupForStagedSimpleRemoval(BlockState beforeState, BlockState afterState) {
        if (beforeState == null || afterState == null) {
            return false;
        }
        if (beforeState.m_60795_() || !afterState.m_60795_()) {
            return false;
        }
        if (isClimateLikeWorldMutation(beforeState, afterState)) {
            return false;
        }
        return !hasFluidState(beforeState) && !hasFluidState(afterState);
    }

    /**
     * Stages only while the chunk is in a world storm or is hot, the change is a storm candidate,
     * and neither state has a block entity.
     */
    private boolean stageWorldMutationStormBlockImpactIfNeeded(ServerLevel level,
                                                               BlockPos pos,
                                                               BlockState beforeState,
                                                               BlockState afterState,
                                                               MinecraftServer server) {
        if (level == null || pos == null || beforeState == null || afterState == null || server == null) {
            return false;
        }
        if (!isWorldMutationStormActive(level, pos) && !isHotChunkMutationActive(level, pos)) {
            return false;
        }
        if (!isWorldMutationStormCandidate(beforeState, afterState)) {
            return false;
        }
        if (beforeState.m_155947_() || afterState.m_155947_()) {
            return false;
        }
        stageSimpleBlockImpactRecord(level, pos, beforeState, afterState, server, "world_or_hot_chunk_storm");
        return true;
    }

    /**
     * Compacts repeated changes at one position into the first before state plus the latest after
     * state. Block entity tags are always null here. For example, stone to air then air to stone
     * leaves no entry at all.
     */
    private void stageSimpleBlockImpactRecord(ServerLevel level,
                                              BlockPos pos,
                                              BlockState beforeState,
                                              BlockState afterState,
                                              MinecraftServer server,
                                              String reason) {
        if (level == null || pos == null || beforeState == null || afterState == null || server == null) {
            return;
        }
        WorldBlockStateKey key = new WorldBlockStateKey(level.m_46472_(), pos);
        long now = server.m_129783_().m_46467_();
        com.ixlenor.reloop.data.BlockImpactRecord existing = this.stagedWorldMutationStormBlockLedgerRecords.get(key);
        // A repeat of the current after state changes nothing, including the timestamp.
        if (existing != null && existing.hasSameAfterState(afterState, null)) {
            return;
        }
        com.ixlenor.reloop.data.BlockImpactRecord compacted;
        if (existing == null) {
            compacted = new com.ixlenor.reloop.data.BlockImpactRecord(
                level.m_46472_(),
                pos,
                beforeState,
                afterState,
                now
            );
        } else {
            compacted = existing.withAfterState(afterState, null, now);
        }
        // A position that has returned to its original state has nothing to roll back, so it
        // leaves the staging map.
        if (compacted.hasSameFinalStateAsOriginal()) {
            this.stagedWorldMutationStormBlockLedgerRecords.remove(key);
            return;
        }
        // Re-putting an existing key keeps its LinkedHashMap position, so flushing follows
        // first-staged order. A key removed and staged again moves to the end.
        this.stagedWorldMutationStormBlockLedgerRecords.put(key, compacted);
        // 暂存超过 8192 条时标记 intake 压力。
        if (this.stagedWorldMutationStormBlockLedgerRecords.size() > WORLD_MUTATION_STORM_LEDGER_MAX_STAGED) {
            markSimpleBlockImpactIntakePressure(server, level, pos, reason);
        }
        maybeLogSimpleBlockImpactIntake(server, reason);
    }

    /**
     * Commits staged records in insertion order. Each call is bounded by maxRecords and about 1.5
     * ms of wall time. Without an active checkpoint, all staged records are discarded. A null
     * worldData leaves them staged.
     */
    private void flushWorldMutationStormBlockLedger(MinecraftServer server, int maxRecords) {
        if (server == null || this.stagedWorldMutationStormBlockLedgerRecords.isEmpty() || maxRecords <= 0) {
            return;
        }
        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null) {
            return;
        }
        if (!worldData.hasActiveCheckpoint()) {
            this.stagedWorldMutationStormBlockLedgerRecords.clear();
            return;
        }
        long flushStartNanos = System.nanoTime();
        int processed = 0;
        int committed = 0;
        java.util.Iterator<java.util.Map.Entry<WorldBlockStateKey, com.ixlenor.reloop.data.BlockImpactRecord>> iterator =
            this.stagedWorldMutationStormBlockLedgerRecords.entrySet().iterator();
        while (iterator.hasNext()
            && processed < maxRecords
            && (System.nanoTime() - flushStartNanos) < 1_500_000L) {
            java.util.Map.Entry<WorldBlockStateKey, com.ixlenor.reloop.data.BlockImpactRecord> entry = iterator.next();
            com.ixlenor.reloop.data.BlockImpactRecord record = entry.getValue();
            // The entry is removed before the commit attempt, so a record refused by
            // addBlockImpactRecord, for example at ledger capacity, is dropped rather than
            // retried.
            iterator.remove();
            processed++;
            // Re-checked because a record could have compacted back to its original state before
            // flushing.
            if (record != null
                && !record.hasSameFinalStateAsOriginal()
                && worldData.addBlockImpactRecord(record, ReLoopConfig.maxBlockImpactLedgerEntries())) {
                worldData.recordBlockLedgerAccepted();
                committed++;
            }
        }
        if (committed > 0
            && ReLoopConfig.enableDebugLog()
            && server.m_129783_().m_46467_() - this.lastWorldMutationStormLedgerFlushLogTick >= 100L) {
            this.lastWorldMutationStormLedgerFlushLogTick = server.m_129783_().m_46467_();
            ReLoop.LOGGER.info(
                "[Re:Loop] World mutation storm ledger flush: committed={}, remaining={}",
                committed,
                this.stagedWorldMutationStormBlockLedgerRecords.size()
            );
        }
    }

    /**
     * Raises one instability mark at the first staged record that has a dimension and position,
     * however many records remain.
     */
    private void markSimpleBlockIntakeRemainingAtReturn(MinecraftServer server) {
        if (server == null || this.stagedWorldMutationStormBlockLedgerRecords.isEmpty()) {
            return;
        }
        com.ixlenor.reloop.data.BlockImpactRecord record = null;
        for (com.ixlenor.reloop.data.BlockImpactRecord candidate : this.stagedWorldMutationStormBlockLedgerRecords.values()) {
            if (candidate != null && candidate.getDimension() != null && candidate.getPos() != null) {
                record = candidate;
                break;
            }
        }
        if (record == null) {
            return;
        }
        ServerLevel level = server.m_129880_(record.getDimension());
        if (level == null) {
            return;
        }
        this.checkpointDirector.markRollbackTechnicalInstability(
            level,
            record.getPos(),
            64,
            90,
            ROLLBACK_TECHNICAL_MEDIUM_UNSTABLE_TICKS,
            "simple_block_intake_still_staged_at_return"
        );
    }

    private void markSimpleBlockImpactIntakePressure(MinecraftServer server,
                                                     ServerLevel level,
                                                     BlockPos pos,
                                                     String reason) {
        if (server == null || level == null || pos == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // A value of -1 means never marked, so the first pressure mark always passes. After that,
        // marks are at most one per 200 ticks.
        if (this.lastSimpleBlockImpactIntakePressureMarkTick >= 0L
            && now - this.lastSimpleBlockImpactIntakePressureMarkTick < SIMPLE_BLOCK_IMPACT_INTAKE_PRESSURE_MARK_INTERVAL_TICKS) {
            return;
        }
        this.lastSimpleBlockImpactIntakePressureMarkTick = now;
        this.checkpointDirector.markRollbackTechnicalInstability(
            level,
            pos,
            48,
            80,
            ROLLBACK_TECHNICAL_MEDIUM_UNSTABLE_TICKS,
            "simple_block_impact_intake_pressure_" + (reason == null ? "unknown" : reason)
        );
        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.warn(
                "[Re:Loop] Simple block impact intake pressure: staged={}, reason={}",
                this.stagedWorldMutationStormBlockLedgerRecords.size(),
                reason
            );
        }
    }

    private void maybeLogSimpleBlockImpactIntake(MinecraftServer server, String reason) {
        if (!ReLoopConfig.enableDebugLog() || server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        if (this.lastSimpleBlockImpactIntakeDebugLogTick >= 0L
            && now - this.lastSimpleBlockImpactIntakeDebugLogTick < SIMPLE_BLOCK_IMPACT_INTAKE_DEBUG_INTERVAL_TICKS) {
            return;
        }
        this.lastSimpleBlockImpactIntakeDebugLogTick = now;
        if (this.stagedWorldMutationStormBlockLedgerRecords.isEmpty()) {
            return;
        }
        ReLoop.LOGGER.info(
            "[Re:Loop] Simple block impact intake staged: size={}, reason={}",
            this.stagedWorldMutationStormBlockLedgerRecords.size(),
            reason
        );
    }

    /**
     * Counts changes per chunk in fixed 120-tick windows, not sliding ones. A new window starts
     * with the first change after the old one ends. From the 48th change in a window onward, each
     * change sets the active period to 400 ticks past itself. For example, a 48th change at tick
     * 1050 keeps the chunk active until tick 1450.
     */
    private void rememberHotChunkMutation(ServerLevel level,
                                          BlockPos pos,
                                          BlockState beforeState,
                                          BlockState afterState,
                                          String reason) {
        if (level == null || pos == null || beforeState == null || afterState == null
            || level.m_7654_() == null) {
            return;
        }
        if (beforeState.equals(afterState)) {
            return;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(level.m_46472_(), pos);
        HotChunkMutationRecord record = this.hotChunkMutationRecords.computeIfAbsent(
            key,
            ignored -> new HotChunkMutationRecord(now)
        );
        if (now > record.windowUntilGameTime) {
            record.windowUntilGameTime = now + 120L;
            // Only the count resets. An active period already set continues.
            record.mutationCount = 0;
        }
        record.mutationCount++;
        if (record.mutationCount >= 48) {
            record.activeUntilGameTime = now + 400L;
            if (ReLoopConfig.enableDebugLog()
                && (this.lastHotChunkDebugLogTick < 0L || now - this.lastHotChunkDebugLogTick >= HOT_CHUNK_DEBUG_LOG_INTERVAL_TICKS)) {
                this.lastHotChunkDebugLogTick = now;
                ReLoop.LOGGER.warn(
                    "[Re:Loop] Hot chunk mutation intake active: dim={}, chunk={}, count={}, reason={}",
                    level.m_46472_().m_135782_(),
                    new ChunkPos(pos),
                    record.mutationCount,
                    reason
                );
            }
        }
    }

    private boolean isHotChunkMutationActive(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || level.m_7654_() == null || this.hotChunkMutationRecords.isEmpty()) {
            return false;
        }
        WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(level.m_46472_(), pos);
        HotChunkMutationRecord record = this.hotChunkMutationRecords.get(key);
        if (record == null) {
            return false;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        // The record survives while either its window or its active period runs, but only the
        // active period makes this return true.
        if (record.activeUntilGameTime < now && record.windowUntilGameTime < now) {
            this.hotChunkMutationRecords.remove(key);
            return false;
        }
        return record.activeUntilGameTime >= now;
    }

    /**
     * Examines at most 32 records per call, like the storm cleanup.
     */
    private void cleanupHotChunkMutationRecords(MinecraftServer server) {
        if (server == null || this.hotChunkMutationRecords.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        java.util.Iterator<java.util.Map.Entry<WorldMutationStormChunkKey, HotChunkMutationRecord>> iterator =
            this.hotChunkMutationRecords.entrySet().iterator();
        int processed = 0;
        while (iterator.hasNext() && processed < 32) {
            java.util.Map.Entry<WorldMutationStormChunkKey, HotChunkMutationRecord> entry = iterator.next();
            HotChunkMutationRecord record = entry.getValue();
            if (record == null
                || (record.activeUntilGameTime < now && record.windowUntilGameTime < now)) {
                iterator.remove();
            }
            processed++;
        }
    }

    private boolean rememberWorldMutationAndIsStorm(
            ServerLevel level,
            BlockPos pos,
            BlockState beforeState,
            BlockState afterState,
            String reason
    ) {
        if (level == null || pos == null || level.m_7654_() == null || beforeState == null || afterState == null) {
            return false;
        }
        if (!isWorldMutationStormCandidate(beforeState, afterState)) {
            return false;
        }

        long now = level.m_7654_().m_129783_().m_46467_();
        WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(level.m_46472_(), pos);
        WorldMutationStormRecord record = worldMutationStormChunks.computeIfAbsent(key, ignored -> new WorldMutationStormRecord(now));
        // The window is fixed, not sliding. A record created at tick 100 counts until tick 260,
        // and a change at tick 261 resets the count to 0 before counting itself as 1.
        if (now > record.windowUntilGameTime) {
            record.windowUntilGameTime = now + 160L;
            record.mutationCount = 0;
        }
        record.mutationCount++;

        // Once a chunk is active, every further candidate change in it is reported as a storm
        // until activeUntilGameTime, without checking the threshold again. The count still keeps
        // rising.
        if (record.activeUntilGameTime >= now) {
            return true;
        }

        // 气候类变化（雪、冰、流体、作物生长等）更早判定为 storm。
        int threshold = isClimateLikeWorldMutation(beforeState, afterState)
                ? 8
                : 24;
        // The threshold is picked from this one change's type, but mutationCount counts every
        // candidate change in the chunk. So one climate-like change can tip a chunk already
        // holding many ordinary changes over the lower limit of 8.
        if (record.mutationCount < threshold) {
            return false;
        }

        // Each new threshold crossing after expiry starts a 600-tick active period. For example,
        // the 8th climate-like change at tick 1000 keeps the chunk a storm until tick 1600.
        record.activeUntilGameTime = now + 600L;
        // The instability mark is throttled to once per 160 ticks per chunk. A storm that lapses
        // and re-triggers within that gap sends no new mark.
        if (record.lastInstabilityMarkGameTime < 0L
                || now - record.lastInstabilityMarkGameTime >= 160L) {
            record.lastInstabilityMarkGameTime = now;
            checkpointDirector.markRollbackTechnicalInstability(
                    level,
                    pos,
                    32,
                    60,
                    ROLLBACK_TECHNICAL_MEDIUM_UNSTABLE_TICKS,
                    "world_mutation_storm_compacted_" + (reason == null ? "unknown" : reason)
            );
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.info("[Re:Loop] World mutation storm active: dim={}, chunk={}, count={}, climateLike={}, reason={}",
                        level.m_46472_().m_135782_(), new ChunkPos(pos), record.mutationCount,
                        isClimateLikeWorldMutation(beforeState, afterState), reason);
            }
        }
        return true;
    }

    /**
     * Returns false while only the counting window is open. A record whose window and active
     * deadlines have both passed is removed here on lookup.
     */
    private boolean isWorldMutationStormActive(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || level.m_7654_() == null || worldMutationStormChunks.isEmpty()) {
            return false;
        }
        WorldMutationStormChunkKey key = new WorldMutationStormChunkKey(level.m_46472_(), pos);
        WorldMutationStormRecord record = worldMutationStormChunks.get(key);
        if (record == null) {
            return false;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        if (record.activeUntilGameTime < now && record.windowUntilGameTime < now) {
            worldMutationStormChunks.remove(key);
            return false;
        }
        return record.activeUntilGameTime >= now;
    }

    private boolean isWorldMutationStormCandidate(BlockState beforeState, BlockState afterState) {
        if (beforeState == null || afterState == null) {
            return false;
        }
        if (beforeState.m_155947_() || afterState.m_155947_()) {
            return false;
        }
        return true;
    }

    private boolean isClimateLikeWorldMutation(BlockState beforeState, BlockState afterState) {
        if (beforeState == null || afterState == null) {
            return false;
        }
        String beforeId = blockStateId(beforeState);
        String afterId = blockStateId(afterState);
        if (containsAny(beforeId, afterId, "", "snow", "ice", "frost", "water", "powder_snow", "freeze", "melt", "season", "temperature", "weather")) {
            return true;
        }
        if (hasFluidState(beforeState) || hasFluidState(afterState)) {
            return true;
        }
        if (hasPropertyNamed(beforeState, "snowy")
                || hasPropertyNamed(afterState, "snowy")
                || hasPropertyNamed(beforeState, "layers")
                || hasPropertyNamed(afterState, "layers")
                || hasPropertyNamed(beforeState, "age")
                || hasPropertyNamed(afterState, "age")) {
            return true;
        }
        String beforeClass = beforeState.m_60734_().getClass().getName().toLowerCase(Locale.ROOT);
        String afterClass = afterState.m_60734_().getClass().getName().toLowerCase(Locale.ROOT);
        return containsAny(beforeClass, afterClass, "", "crop", "sapling", "bush", "vine", "leaf", "leaves", "plant", "snow", "ice", "fluid");
    }

    private boolean hasPropertyNamed(BlockState state, String propertyName) {
        if (state == null || propertyName == null || propertyName.isEmpty()) {
            return false;
        }
        for (Property<?> property : state.m_61147_()) {
            // Property names are matched case-insensitively.
            if (property != null && propertyName.equalsIgnoreCase(property.m_61708_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * At most 32 entries are examined per call, and kept entries count toward that limit. Clearing
     * a large map of expired chunks can therefore take several calls.
     */
    private void cleanupWorldMutationStormChunks(MinecraftServer server) {
        if (server == null || worldMutationStormChunks.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        Iterator<Map.Entry<WorldMutationStormChunkKey, WorldMutationStormRecord>> iterator = worldMutationStormChunks.entrySet().iterator();
        int processed = 0;
        while (iterator.hasNext() && processed < 32) {
            Map.Entry<WorldMutationStormChunkKey, WorldMutationStormRecord> entry = iterator.next();
            WorldMutationStormRecord record = entry.getValue();
            if (record == null || record.activeUntilGameTime < now && record.windowUntilGameTime < now) {
                iterator.remove();
            }
            processed++;
        }
    }

    /**
     * Lootr 管理的容器不能被普通 restore 当作普通方块处理。
     *
     * <p>同时检查当前位置的方块实体和单纯的方块状态。</p>
     */
    private boolean isLootrManagedRollbackBlock(ServerLevel level, BlockPos pos, BlockState state) {
        if (state == null) {
            return false;
        }
        // Exceptions from the block entity lookup are swallowed. The state-only check then still
        // decides the result.
        BlockEntity blockEntity = null;
        try {
            if (level != null && pos != null && level.m_46805_(pos)) {
                blockEntity = level.m_7702_(pos);
            }
        } catch (RuntimeException ignored) {
            blockEntity = null;
        }
        return ContainerReturnPolicy.isLootrManagedBlockEntity(blockEntity, state)
                || ContainerReturnPolicy.isLootrManagedBlockEntity(null, state);
    }

    private boolean isLootrManagedRollbackState(BlockState state) {
        return state != null && ContainerReturnPolicy.isLootrManagedBlockEntity(null, state);
    }

    /**
     * 捕获方块实体 NBT；没有方块实体或读取失败时返回 null。
     */
    private CompoundTag captureBlockEntityTag(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        // Only the NBT capture is guarded. An exception from the block entity lookup itself
        // propagates to the caller.
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) {
            return null;
        }
        try {
            return blockEntity.m_187480_();
        } catch (RuntimeException exception) {
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Failed to capture block entity NBT at {} in {}.", pos, level.m_46472_().m_135782_(), exception);
            }
            return null;
        }
    }

    /**
     * 比较方块实体 NBT；两者都为 null 时视为相等。
     */
    private boolean areBlockEntityTagsEqual(CompoundTag first, CompoundTag second) {
        // Exactly one null tag counts as different.
        if (first == null || second == null) {
            return first == second;
        }
        return first.equals(second);
    }

    /**
     * 前后方块实体 NBT 是否不同；两者都为 null 时视为没有变化。
     */
    private boolean hasBlockEntityNbtChange(CompoundTag beforeTag, CompoundTag afterTag) {
        if (beforeTag == null && afterTag == null) {
            return false;
        }
        return !areBlockEntityTagsEqual(beforeTag, afterTag);
    }

    /**
     * 消费最近缓存的放置前方块状态。
     *
     * <p>只消费不超过 20 tick 的缓存记录，过期记录返回 null。</p>
     */
    private BlockState consumePendingBlockPlaceBeforeState(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) {
            return null;
        }
        // The key uses the player's current dimension, so a place cached under another dimension
        // will not match. The entry is removed before the age check, so a stale entry is discarded
        // even though null is returned.
        BlockPlaceKey key = new BlockPlaceKey(player.m_20148_(), player.m_9236_().m_46472_(), pos);
        PendingBlockPlace pending = pendingBlockPlaces.remove(key);
        if (pending == null) {
            return null;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        if (now - pending.gameTime > 20L) {
            return null;
        }
        return pending.beforeState;
    }

    /**
     * 清理超过 20 tick 的放置缓存，避免记录无限增长。
     */
    private void cleanupExpiredPendingBlockPlaces(ServerPlayer player) {
        if (pendingBlockPlaces.isEmpty()) {
            return;
        }
        // The player must be non-null. Entries of all players are aged against this player's
        // server game time.
        long now = player.m_20194_().m_129783_().m_46467_();
        pendingBlockPlaces.entrySet().removeIf(entry -> now - entry.getValue().gameTime > PENDING_BLOCK_PLACE_TTL_TICKS);
    }

    private void maybeLogBlockLedgerPreview(ServerPlayer player, ReLoopWorldData worldData) {
        if (!ReLoopConfig.enableDebugLog() || !ReLoopConfig.enableBlockImpactLedger()) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        if (now < nextBlockLedgerPreviewLogGameTime) {
            return;
        }
        // The next log time is set before the zero check. An all-zero ledger still waits another
        // 1200 ticks before it is checked again.
        nextBlockLedgerPreviewLogGameTime = now + 1200L;

        int size = worldData.getBlockImpactLedgerSize();
        long accepted = worldData.getBlockImpactLedgerAccepted();
        long noop = worldData.getBlockImpactLedgerNoop();
        long compactions = worldData.getBlockImpactLedgerCompactions();
        long rejected =
                worldData.getBlockImpactLedgerRejectedBlockEntity()
                        + worldData.getBlockImpactLedgerRejectedFluid()
                        + worldData.getBlockImpactLedgerRejectedGravity()
                        + worldData.getBlockImpactLedgerRejectedComplex()
                        + worldData.getBlockImpactLedgerRejectedUnsafe();
        if (size == 0 && accepted == 0L && rejected == 0L && noop == 0L && compactions == 0L) {
            return;
        }
        ReLoop.LOGGER.info(
                "[Re:Loop] Block ledger preview: size={}, accepted={}, noop={}, compacted={}, rejected={} [blockEntity={}, fluid={}, gravity={}, complex={}, unsafe={}]",
                size,
                accepted,
                noop,
                compactions,
                rejected,
                worldData.getBlockImpactLedgerRejectedBlockEntity(),
                worldData.getBlockImpactLedgerRejectedFluid(),
                worldData.getBlockImpactLedgerRejectedGravity(),
                worldData.getBlockImpactLedgerRejectedComplex(),
                worldData.getBlockImpactLedgerRejectedUnsafe()
        );
    }

    /**
     * return 开始时：刷新 storm 暂存记录，建立 focus ticket，
     * 再从 ledger 取出第一批记录放入恢复队列并立即恢复一小部分。
     */
    private void startSimpleBlockRollbackForReturn(MinecraftServer server, ReLoopWorldData worldData) {
        // Order matters here. Storm-staged records are flushed into the ledger before it is read,
        // and focus points are rebuilt before tickets are requested from that list. The ticket
        // scope begins its return before any hot request is made.
        if (!ReLoopConfig.enableBlockImpactLedger() || server == null || worldData == null) {
            return;
        }
        flushWorldMutationStormBlockLedger(server, Math.max(WORLD_MUTATION_STORM_LEDGER_RETURN_FLUSH_BUDGET, SIMPLE_BLOCK_IMPACT_INTAKE_RETURN_FLUSH_BUDGET));
        if (!stagedWorldMutationStormBlockLedgerRecords.isEmpty()) {
            // Records still staged after the flush are not in the ledger for this return, so the
            // return is marked as starting with intake left over.
            markSimpleBlockIntakeRemainingAtReturn(server);
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Return started while simple block intake still had staged records: remaining={}", stagedWorldMutationStormBlockLedgerRecords.size());
            }
        }

        rebuildReturnFocusPoints(server, worldData);
        returnChunkTicketScope.beginReturn(server);
        requestReturnFocusChunkTickets(server);

        // Per-return state is reset so a previous return's queue, deferrals and stage counters do
        // not carry over.
        pendingSimpleBlockRollbackRecords.clear();
        simpleBlockRollbackDeferredPasses = 0;
        returnCriticalRestoreTicksRemaining = computeReturnCriticalRestoreTicks();
        // Staging starts active only if the ledger has records. The -1 stage tick lets the first
        // tick after this stage again.
        blockRollbackLedgerStagingActive = worldData.hasBlockImpactLedgerRecords();
        lastBlockRollbackLedgerStageTick = -1L;
        lastBlockRollbackLedgerStageLogTick = -1L;
        stagedBlockRollbackRecordsTotal = 0;

        int staged = stageBlockRollbackRecordsFromLedger(
                server,
                worldData,
                BLOCK_ROLLBACK_LEDGER_INITIAL_STAGE_BUDGET
        );
        // The immediate budget is clamped to 1..16. A configured budget of 0 gives 1, and 100
        // gives 16.
        int immediateBudget = Math.min(Math.max(1, ReLoopConfig.rollbackBudgetPerTick()), 16);
        drainPendingSimpleBlockRollback(server, immediateBudget, 2_000_000L);

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Return restore scheduler started. staged={}, remainingQueue={}, remainingLedger={}, unloadedDebt={}, focusPoints={}, criticalTicks={}",
                    staged,
                    pendingSimpleBlockRollbackRecords.size(),
                    worldData.getBlockImpactLedgerSize(),
                    countPendingUnloadedBlockRollbackRecords(),
                    activeReturnFocusPoints.size(),
                    returnCriticalRestoreTicksRemaining
            );
        }
    }

    /**
     * 从 ledger 末尾取出一批记录，排序后追加到恢复队列。
     *
     * <p>恢复队列最多容纳 16384 条；队列满时保持 staging 激活，等待下次再取。</p>
     */
    private int stageBlockRollbackRecordsFromLedger(MinecraftServer server, ReLoopWorldData worldData, int budget) {
        if (server == null || worldData == null || budget <= 0) {
            return 0;
        }
        if (!worldData.hasBlockImpactLedgerRecords()) {
            blockRollbackLedgerStagingActive = false;
            return 0;
        }

        // The queue is capped at 16384. With 16200 queued and a budget of 512, the room is 184, so
        // only 184 records are polled.
        int queueRoom = BLOCK_ROLLBACK_PENDING_QUEUE_HARD_LIMIT - pendingSimpleBlockRollbackRecords.size();
        if (queueRoom <= 0) {
            blockRollbackLedgerStagingActive = true;
            return 0;
        }

        int safeBudget = Math.max(1, Math.min(budget, queueRoom));
        List<BlockImpactRecord> records = worldData.pollLastBlockImpactRecords(safeBudget);
        if (records.isEmpty()) {
            // Staging stays active whenever the ledger still holds records, even if this poll
            // returned none.
            blockRollbackLedgerStagingActive = worldData.hasBlockImpactLedgerRecords();
            return 0;
        }

        // Sorting applies only within this batch. Batches are appended behind what is already
        // queued, so the queue is ordered batch by batch, not as a whole.
        records.sort(this::compareBlockRollbackRecords);
        pendingSimpleBlockRollbackRecords.addAll(records);
        stagedBlockRollbackRecordsTotal += records.size();
        blockRollbackLedgerStagingActive = worldData.hasBlockImpactLedgerRecords();

        maybeLogBlockRollbackLedgerStage(server, worldData, records.size());
        return records.size();
    }

    /**
     * 每 tick 最多拉取一批 ledger 记录进入恢复队列。
     */
    private void tickBlockRollbackLedgerStaging(MinecraftServer server) {
        if (server == null || !blockRollbackLedgerStagingActive) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // At most one batch is staged per game tick, however often this is called.
        if (now == lastBlockRollbackLedgerStageTick) {
            return;
        }
        lastBlockRollbackLedgerStageTick = now;

        // A full queue skips this tick without clearing the active flag, so staging resumes once
        // the queue drains.
        if (pendingSimpleBlockRollbackRecords.size() >= BLOCK_ROLLBACK_PENDING_QUEUE_HARD_LIMIT) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (!worldData.hasBlockImpactLedgerRecords()) {
            blockRollbackLedgerStagingActive = false;
            return;
        }

        // Each tick after the start stages 256 records, against 512 in the first batch at return
        // start.
        int stageBudget = BLOCK_ROLLBACK_LEDGER_STAGE_BUDGET_PER_TICK;
        stageBlockRollbackRecordsFromLedger(server, worldData, stageBudget);
    }

    private void maybeLogBlockRollbackLedgerStage(MinecraftServer server, ReLoopWorldData worldData, int stagedNow) {
        if (!ReLoopConfig.enableDebugLog() || server == null || worldData == null || stagedNow <= 0) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // Logs are throttled to one per 40 ticks. The batch that empties the ledger is always
        // logged.
        if (lastBlockRollbackLedgerStageLogTick >= 0L && now - lastBlockRollbackLedgerStageLogTick < DEBUG_BLOCK_ROLLBACK_STAGE_LOG_INTERVAL_TICKS && worldData.hasBlockImpactLedgerRecords()) {
            return;
        }
        lastBlockRollbackLedgerStageLogTick = now;
        ReLoop.LOGGER.info("[Re:Loop] Block rollback ledger staged: stagedNow={}, stagedTotal={}, queue={}, remainingLedger={}",
                stagedNow, stagedBlockRollbackRecordsTotal, pendingSimpleBlockRollbackRecords.size(), worldData.getBlockImpactLedgerSize());
    }

    /**
     * 恢复队列排序：
     * 1. 热区 chunk 优先级；
     * 2. 可见性优先级；
     * 3. 回退阶段；
     * 4. 第 0 阶段从高到低，其他阶段从低到高；
     * 5. 最后按 X、Z 排序。
     */
    private int compareBlockRollbackRecords(BlockImpactRecord first, BlockImpactRecord second) {
        if (first == null || second == null) {
            return 0;
        }
        int firstHotChunk = getHotRollbackChunkPriority(first);
        int secondHotChunk = getHotRollbackChunkPriority(second);
        if (firstHotChunk != secondHotChunk) {
            // Lower priority values sort first for both the hot-chunk and visibility keys.
            return Integer.compare(firstHotChunk, secondHotChunk);
        }

        int firstVisibility = getReturnVisibilityPriority(first);
        int secondVisibility = getReturnVisibilityPriority(second);
        if (firstVisibility != secondVisibility) {
            return Integer.compare(firstVisibility, secondVisibility);
        }

        int firstPhase = getBlockRollbackPhase(first);
        int secondPhase = getBlockRollbackPhase(second);
        if (firstPhase != secondPhase) {
            return Integer.compare(firstPhase, secondPhase);
        }

        int yCompare;
        // Phase 0 is restored top-down and all other phases bottom-up. Ties fall through to X,
        // then Z.
        if (firstPhase == 0) {
            // 第一阶段：从高到低。
            yCompare = Integer.compare(second.getPos().m_123342_(), first.getPos().m_123342_());
        } else {
            // 其他阶段：从低到高。
            yCompare = Integer.compare(first.getPos().m_123342_(), second.getPos().m_123342_());
        }
        if (yCompare != 0) {
            return yCompare;
        }

        int xCompare = Integer.compare(first.getPos().m_123341_(), second.getPos().m_123341_());
        if (xCompare != 0) {
            return xCompare;
        }
        return Integer.compare(first.getPos().m_123343_(), second.getPos().m_123343_());
    }

    private void rebuildReturnFocusPoints(MinecraftServer server, ReLoopWorldData worldData) {
        // The list is cleared first, so null arguments leave no focus points. Players whose
        // snapshot dimension is not found on the server are skipped.
        activeReturnFocusPoints.clear();
        if (server == null || worldData == null) {
            return;
        }
        for (PlayerLoopData playerData : worldData.players()) {
            if (playerData == null || !playerData.hasLastKnownSnapshot()) {
                continue;
            }
            PlayerSnapshot snapshot = playerData.getLastKnownSnapshot();
            if (snapshot == null || server.m_129880_(snapshot.getDimension()) == null) {
                continue;
            }
            BlockPos pos = snapshot.getBlockPos();
            activeReturnFocusPoints.add(new ReturnFocusPoint(snapshot.getDimension(), pos));
        }
    }

    /**
     * 为每个 focus 点请求热 chunk ticket。
     */
    private void requestReturnFocusChunkTickets(MinecraftServer server) {
        if (server == null || activeReturnFocusPoints.isEmpty()) {
            return;
        }
        // Each focus point requests its own hot ticket. Players at the same position are not
        // merged.
        for (ReturnFocusPoint focus : activeReturnFocusPoints) {
            if (focus == null || focus.pos == null || focus.dimension == null) {
                continue;
            }
            returnChunkTicketScope.requestHot(
                    server,
                    focus.dimension,
                    focus.pos,
                    "return_focus_checkpoint"
            );
        }
    }

    /**
     * 按当前 return 校验报告请求债务 chunk ticket。
     */
    private void requestReturnDebtChunkTickets(MinecraftServer server) {
        requestReturnDebtChunkTickets(server, buildReturnVerificationReport());
    }

    private void requestDropCleanupZoneChunkTickets(MinecraftServer server) {
        dropReturnCoordinator.requestChunkTickets(server, returnChunkTicketScope);
    }

    private void requestBlockRollbackVerificationChunkTickets(MinecraftServer server) {
        if (server == null) {
            return;
        }

        int requested = 0;
        for (PendingBlockRollbackVerification verification : pendingBlockRollbackVerifications) {
            if (requested >= 96) {
                break;
            }
            if (verification == null || verification.dimension == null || verification.pos == null) {
                continue;
            }
            returnChunkTicketScope.request(server, verification.dimension, verification.pos,
                    "block_rollback_verification", 180, 0);
            requested++;
        }

        for (PendingBlockRollbackVerification verification : pendingBlockRollbackVerificationOverflow) {
            // The overflow cap is cumulative with the first loop. If 96 primary verifications were
            // requested, overflow gets at most 64 more. If only 10 were, overflow may take up to
            // 150.
            if (requested >= 160) {
                break;
            }
            if (verification == null || verification.dimension == null || verification.pos == null) {
                continue;
            }
            returnChunkTicketScope.request(server, verification.dimension, verification.pos,
                    "block_rollback_verification_overflow", 180, 0);
            requested++;
        }
    }

    private void requestReturnDebtChunkTickets(MinecraftServer server,
                                               ReturnVerificationReport report) {
        if (server == null) {
            return;
        }
        if (report == null || !report.hasCriticalDebt()) {
            return;
        }
        // Debt that is purely checkpoint living-ledger entities, with no cleanup running, requests
        // no tickets at all.
        if (report.hasOnlyCriticalDebt("entities")
                && entityReturnRestorer.hasOnlyCheckpointLivingLedgerCriticalDebt()
                && !returnCleanupCoordinator.isActive()) {
            return;
        }

        boolean hasReturnDebt = returnCleanupCoordinator.isActive()
                || entityReturnRestorer.pendingCriticalReturnDebtCount() > 0
                || !pendingSimpleBlockRollbackRecords.isEmpty()
                || blockRollbackDebtManager.countPendingRecords() > 0
                || !pendingBlockRollbackVerifications.isEmpty()
                || !pendingBlockRollbackVerificationOverflow.isEmpty();
        if (!hasReturnDebt) {
            return;
        }

        requestReturnFocusChunkTickets(server);
        passiveBlockWatchCoordinator.requestReturnFlushChunkTickets(
                server, returnChunkTicketScope, 24);
        blockRollbackDebtManager.requestChunkTickets(server, returnChunkTicketScope);
        blockEntityContainerReturnRestorer.requestDeferredChunkTickets(server, returnChunkTicketScope);
        experienceOrbReturnRestorer.requestDeferredChunkTickets(
                server, returnChunkTicketScope, returnCleanupCoordinator);
        itemReturnRestorer.requestDeferredChunkTickets(server, returnChunkTicketScope);
        // Entity ledger tickets are allowed only while cleanup is active and the entity debt is
        // not solely the checkpoint living ledger.
        boolean allowEntityLedgerTickets = returnCleanupCoordinator.isActive()
                && !entityReturnRestorer.hasOnlyCheckpointLivingLedgerCriticalDebt();
        entityReturnRestorer.requestReturnDebtChunkTickets(
                server, returnChunkTicketScope, allowEntityLedgerTickets);
        requestBlockRollbackVerificationChunkTickets(server);
        requestTimelineDeferredChunkTickets(server);
    }

    private boolean requestReturnDebtTicketWithBackoff(MinecraftServer server,
                                                       ResourceKey<Level> dimension,
                                                       BlockPos pos,
                                                       String reason,
                                                       int lifetimeTicks,
                                                       int priority,
                                                       int backoffTicks) {
        if (server == null || dimension == null || pos == null || reason == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        // A suspect, quarantined or suppressed chunk returns before any backoff is stored, so it
        // is checked again on the very next call.
        if (isSuspectWorldChunk(server, dimension, pos)
                || blockRollbackDebtManager.isReLoopTaintedChunkQuarantined(
                        server, dimension, pos.m_123341_() >> 4, pos.m_123343_() >> 4)
                || returnChunkTicketScope.isChunkTicketSuppressed(server, dimension, pos)) {
            return false;
        }
        ReturnDebtTicketKey key = new ReturnDebtTicketKey(dimension, pos, reason);
        Long next = nextReturnDebtTicketGameTime.get(key);
        if (next != null && now < next.longValue()) {
            return false;
        }

        returnChunkTicketScope.request(server, dimension, pos, reason, lifetimeTicks, priority);
        // Backoff is at least 20 ticks and is keyed by dimension, position and reason. A request
        // at now=1000 with backoff 120 blocks the same key until 1120, while other reasons at the
        // same position stay independent.
        nextReturnDebtTicketGameTime.put(key, now + Math.max(20, backoffTicks));
        return true;
    }

    private void requestTimelineDeferredChunkTickets(MinecraftServer server) {
        if (server == null) {
            return;
        }

        int requested = 0;
        int inspected = 0;
        List<UUID> rotateFallingDebt = new ArrayList<>();
        Iterator<UUID> fallingIterator = deferredFallingBlockCleanupDebt.iterator();
        while (fallingIterator.hasNext() && inspected < 96 && requested < 64) {
            UUID id = fallingIterator.next();
            fallingIterator.remove();
            // Inspected debt is moved to the back of the set so later calls reach the rest.
            rotateFallingDebt.add(id);
            inspected++;
            TrackedFallingBlockRecord record = trackedFallingBlockRecords.get(id);
            if (record == null) {
                continue;
            }
            if (returnCleanupCoordinator.isActive()
                    && !returnCleanupCoordinator.canCleanupRecord(record.createdGameTime)) {
                continue;
            }
            if (requestReturnDebtTicketWithBackoff(server, record.dimension, record.lastBlockPos,
                    "falling_block_cleanup_debt", 80, 1, 120)) {
                requested++;
            }
        }
        // Re-added only after iteration, because adding during the iterator loop would throw
        // ConcurrentModificationException. Ids whose record is missing or not yet cleanable are
        // kept too, so they are retried on later calls.
        deferredFallingBlockCleanupDebt.addAll(rotateFallingDebt);

        for (CheckpointFallingBlockRecord record : pendingCheckpointFallingBlockRestores) {
            // inspected is shared with the falling-block loop and counts null entries too. If that
            // loop already inspected 96 entries, this loop and every later one stop at once. The
            // rising caps (96, 128, 160, 192) bound the running total of requests, not each queue
            // alone.
            if (inspected++ >= 96 || requested >= 96) {
                break;
            }
            if (record == null) {
                continue;
            }
            if (requestReturnDebtTicketWithBackoff(server, record.dimension,
                    BlockPos.m_274561_(record.x, record.y, record.z),
                    "checkpoint_falling_block_restore", 100, 0, 120)) {
                requested++;
            }
        }

        for (UUID id : deferredTransientExplosiveCleanupDebt) {
            if (inspected++ >= 96 || requested >= 128) {
                break;
            }
            TransientExplosiveOrigin origin = transientExplosiveOrigins.get(id);
            if (origin == null) {
                continue;
            }
            if (requestReturnDebtTicketWithBackoff(server, origin.dimension, origin.pos,
                    "post_checkpoint_explosive_cleanup", 80, 1, 120)) {
                requested++;
            }
        }

        for (CheckpointExplosiveEntityRecord record : pendingCheckpointExplosiveEntityRestores) {
            if (inspected++ >= 96 || requested >= 160) {
                break;
            }
            if (record == null) {
                continue;
            }
            if (requestReturnDebtTicketWithBackoff(server, record.dimension,
                    BlockPos.m_274561_(record.x, record.y, record.z),
                    "checkpoint_explosive_restore", 100, 0, 120)) {
                requested++;
            }
        }

        for (FireWatchKey key : deferredPostCheckpointFireDebt) {
            if (inspected++ >= 96 || requested >= 192) {
                break;
            }
            if (key == null) {
                continue;
            }
            if (requestReturnDebtTicketWithBackoff(server, key.dimension, key.pos,
                    "post_checkpoint_fire_cleanup", 60, 1, 120)) {
                requested++;
            }
        }
    }

    /**
     * A quarter of the fog duration, clamped to 1..60. 200 gives 50, 400 gives 60, and 0 or 3 give
     * 1.
     */
    private int computeReturnCriticalRestoreTicks() {
        int fogTicks = Math.max(0, ReLoopConfig.returnFogDurationTicks());
        if (fogTicks <= 0) {
            return 1;
        }
        return Math.max(1, Math.min(60, fogTicks / 4));
    }

    /**
     * Window is the larger of the configured delay (at least 20) and the active checkpoint's age,
     * plus 1200. For example, a delay of 100 with a checkpoint 5000 ticks old gives 6200. With no
     * server or no checkpoint it is the delay + 1200.
     */
    private long getCheckpointMemoryWindowTicks(MinecraftServer server) {
        long configuredWindow = Math.max(20L, ReLoopConfig.checkpointSafeDelayTicks());
        if (server == null) {
            return configuredWindow + 1200L;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        if (worldData == null || !worldData.hasActiveCheckpoint()) {
            return configuredWindow + 1200L;
        }

        long now = server.m_129783_().m_46467_();
        long activeCheckpointAge = Math.max(0L, now - worldData.getCheckpointTick());
        return Math.max(configuredWindow, activeCheckpointAge) + 1200L;
    }

    /**
     * With no server nothing is treated as expired. A negative creation time counts as 0.
     */
    private boolean isPostCheckpointRuntimeRecordExpired(MinecraftServer server, long createdGameTime) {
        if (server == null) {
            return false;
        }
        long now = server.m_129783_().m_46467_();
        return now - Math.max(0L, createdGameTime) > getCheckpointMemoryWindowTicks(server);
    }

    /**
     * Lower value means closer to a focus point. Within 96 blocks (9216 squared) gives 0, within
     * 192 (36864) gives 1, and anything else, including no focus points, gives 2.
     */
    private int getReturnVisibilityPriority(BlockImpactRecord record) {
        if (record == null || activeReturnFocusPoints.isEmpty()) {
            return 2;
        }

        long nearestDistanceSqr = getNearestReturnFocusDistanceSqr(record);
        if (nearestDistanceSqr <= RETURN_VISIBLE_RESTORE_RADIUS_SQR) {
            return 0;
        }
        if (nearestDistanceSqr <= RETURN_WARM_RESTORE_RADIUS_SQR) {
            return 1;
        }
        return 2;
    }

    /**
     * Coordinates are widened to long before squaring so large differences cannot overflow int.
     * Focus points in other dimensions are ignored. Long.MAX_VALUE means no focus point matched.
     */
    private long getNearestReturnFocusDistanceSqr(BlockImpactRecord record) {
        if (record == null || record.getPos() == null || activeReturnFocusPoints.isEmpty()) {
            return Long.MAX_VALUE;
        }

        long best = Long.MAX_VALUE;
        BlockPos pos = record.getPos();
        for (ReturnFocusPoint focus : activeReturnFocusPoints) {
            if (focus == null || !record.getDimension().equals(focus.dimension)) {
                continue;
            }
            long dx = (long) pos.m_123341_() - (long) focus.pos.m_123341_();
            long dy = (long) pos.m_123342_() - (long) focus.pos.m_123342_();
            long dz = (long) pos.m_123343_() - (long) focus.pos.m_123343_();
            long distanceSqr = dx * dx + dy * dy + dz * dz;
            if (distanceSqr < best) {
                best = distanceSqr;
            }
        }
        return best;
    }

    /**
     * Focus, critical ticks and staging state are reset, and tickets are released, only when every
     * rollback queue, hot chunk and critical verification debt is empty.
     */
    private void clearReturnFocusIfNoRollbackWork() {
        if (blockRollbackLedgerStagingActive
                || !pendingSimpleBlockRollbackRecords.isEmpty()
                || blockRollbackDebtManager.hasPendingDebt()
                || !pendingPostExplosionRepairRecords.isEmpty()
                || blockRollbackDebtManager.hasHotChunks()
                || hasCriticalReturnVerificationDebt()) {
            return;
        }
        activeReturnFocusPoints.clear();
        returnCriticalRestoreTicksRemaining = 0;
        blockRollbackLedgerStagingActive = false;
        lastBlockRollbackLedgerStageTick = -1L;
        lastBlockRollbackLedgerStageLogTick = -1L;
        stagedBlockRollbackRecordsTotal = 0;
        returnChunkTicketScope.releaseAll(getServerForReturnCleanup());
    }

    /**
     * Any RuntimeException while looking up the server yields null instead of propagating.
     */
    private MinecraftServer getServerForReturnCleanup() {
        try {
            return ServerLifecycleHooks.getCurrentServer();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private int getBlockRollbackPhase(BlockImpactRecord record) {
        if (record == null) {
            return 1000;
        }
        BlockRollbackPlan plan = VanillaRollbackClassifier.classify(record);
        return plan.phaseOrder();
    }

    private boolean isPlacementStateUpgrade(BlockState before, BlockState after) {
        return VanillaRollbackClassifier.isPlacementStateUpgrade(before, after);
    }

    private boolean isFoundationRollbackState(BlockState state) {
        return VanillaRollbackClassifier.hasFoundationBehavior(state);
    }

    private void tickPendingSimpleBlockRollback(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // Staging runs before the empty check, so emptiness is judged only after staging has had
        // its turn in this call.
        tickBlockRollbackLedgerStaging(server);

        if (pendingSimpleBlockRollbackRecords.isEmpty()) {
            clearReturnFocusIfNoRollbackWork();
            return;
        }

        long now = server.m_129783_().m_46467_();
        // Drains at most once per tick value, so repeated calls within the same tick do nothing.
        // The timestamp is not updated when the queue was empty.
        if (now == lastSimpleBlockRollbackDrainGameTime) {
            return;
        }
        lastSimpleBlockRollbackDrainGameTime = now;

        // While critical restore ticks remain, a larger time budget is allowed per drain.
        int configuredBudget = Math.max(1, ReLoopConfig.rollbackBudgetPerTick());
        int baseBudget = Math.min(configuredBudget, 32);
        int recordBudget = baseBudget;
        long timeBudgetNanos = 2_500_000L;
        if (returnCriticalRestoreTicksRemaining > 0) {
            returnCriticalRestoreTicksRemaining--;
            recordBudget = Math.max(baseBudget, Math.min(configuredBudget, 32));
            timeBudgetNanos = 4_500_000L;
        }

        drainPendingSimpleBlockRollback(server, recordBudget, timeBudgetNanos);
        tickBlockRollbackLedgerStaging(server);
        clearReturnFocusIfNoRollbackWork();
    }

    private void tickPendingBlockStateChecks(MinecraftServer server) {
        passiveBlockWatchCoordinator.tickServer(server);
    }

    private void tickPlayerLocalBlockStateWatch(ServerPlayer player, ReLoopWorldData worldData) {
        passiveBlockWatchCoordinator.tickPlayer(player, worldData);
    }

    private void drainPendingSimpleBlockRollback(MinecraftServer server, int budget, long maxNanos) {
        if (server == null || budget <= 0 || maxNanos <= 0L || pendingSimpleBlockRollbackRecords.isEmpty()) {
            return;
        }

        long drainStartedAt = System.nanoTime();
        int restored = 0;
        int skipped = 0;
        int conflicts = 0;
        int deferred = 0;
        int unloaded = 0;
        Deque<BlockImpactRecord> deferredRecords = new ArrayDeque<>();
        int processedRecords = 0;
        // The count is fixed at the start. Deferred records are appended only after the loop, so
        // no record is handled twice in one drain.
        int toProcess = Math.min(budget, pendingSimpleBlockRollbackRecords.size());

        while (toProcess > 0 && !pendingSimpleBlockRollbackRecords.isEmpty()) {
            // The time check runs before each record. Once the first record is done, any record
            // may be the last if the elapsed nanoseconds reach maxNanos.
            if (processedRecords > 0 && System.nanoTime() - drainStartedAt >= maxNanos) {
                // At least one record is processed even if it alone exceeds the time budget.
                break;
            }

            toProcess--;
            processedRecords++;
            BlockImpactRecord record = pendingSimpleBlockRollbackRecords.removeFirst();
            // The plan is classified before the restore. A post-verify is scheduled for both
            // RESTORED and SKIPPED results, since a skipped block can still need checking.
            BlockRollbackPlan plan = VanillaRollbackClassifier.classify(record);
            SimpleBlockRollbackResult result = restoreSimpleBlockImpactRecord(server, record);
            if ((result == SimpleBlockRollbackResult.RESTORED
                    || result == SimpleBlockRollbackResult.SKIPPED)
                    && plan.needsPostVerify()) {
                scheduleBlockRollbackVerification(server, record, plan, 1, 1);
            }
            switch (result) {
                case RESTORED -> restored++;
                case SKIPPED -> skipped++;
                case CONFLICT -> conflicts++;
                case DEFERRED -> {
                    deferred++;
                    deferredRecords.addLast(record);
                }
                case UNLOADED -> {
                    unloaded++;
                    rememberUnloadedBlockRollbackRecord(server, record);
                }
            }
        }

        // The deferred-pass counter is shared by the whole queue and is only reset after the fifth
        // pass that sees deferrals. Passes 1 to 4 put deferred records back at the tail. On pass 5
        // they are dropped from the queue, each loaded position is marked unstable, and the
        // counter returns to 0.
        if (!deferredRecords.isEmpty()) {
            simpleBlockRollbackDeferredPasses++;
            if (simpleBlockRollbackDeferredPasses <= 4) {
                pendingSimpleBlockRollbackRecords.addAll(deferredRecords);
            } else {
                while (!deferredRecords.isEmpty()) {
                    BlockImpactRecord deferredRecord = deferredRecords.removeFirst();
                    if (deferredRecord == null || deferredRecord.getDimension() == null || deferredRecord.getPos() == null) {
                        continue;
                    }
                    ServerLevel level = server.m_129880_(deferredRecord.getDimension());
                    if (level != null) {
                        checkpointDirector.markRollbackTechnicalInstability(level, deferredRecord.getPos(), 24, 45, ROLLBACK_TECHNICAL_MEDIUM_UNSTABLE_TICKS,
                                "loaded_block_rollback_deferred_support_or_modded_state");
                    }
                }
                simpleBlockRollbackDeferredPasses = 0;
            }
        }

        if ((restored > 0 || skipped > 0 || conflicts > 0 || deferred > 0 || unloaded > 0)
                && shouldLogSimpleRollbackDrainSummary(server)) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Simple block rollback drain: restored={}, skipped={}, conflicts={}, deferred={}, unloaded={}, remaining={}, unloadedDebt={}, budgetUsed={}",
                    restored, skipped, conflicts, deferred, unloaded, pendingSimpleBlockRollbackRecords.size(),
                    countPendingUnloadedBlockRollbackRecords(), restored + skipped + conflicts + deferred + unloaded);
        }
        // Flushed after every drain, even one that processed nothing that was logged.
        blockRollbackDebtManager.flushIfDirty(server, false);
    }

    private void rememberUnloadedBlockRollbackRecord(MinecraftServer server, BlockImpactRecord record) {
        if (server == null || record == null) {
            return;
        }
        blockRollbackDebtManager.remember(server, record);
    }

    private int countPendingUnloadedBlockRollbackRecords() {
        return blockRollbackDebtManager.countPendingRecords();
    }

    /**
     * Debug logging for post-explosion repair is throttled to once per 40 game ticks while repair
     * records or drop cleanup zones remain. Once both are empty it logs at once, so the final
     * summary is never held back.
     */
    private boolean shouldLogPostExplosionRepairSummary(MinecraftServer server) {
        if (!ReLoopConfig.enableDebugLog() || server == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        if (lastPostExplosionRepairDebugLogTick >= 0L
                && now - lastPostExplosionRepairDebugLogTick < DEBUG_POST_EXPLOSION_REPAIR_LOG_INTERVAL_TICKS
                && (!pendingPostExplosionRepairRecords.isEmpty() || dropReturnCoordinator.hasPostExplosionDropCleanupZones())) {
            return false;
        }

        lastPostExplosionRepairDebugLogTick = now;
        return true;
    }

    private boolean shouldLogSimpleRollbackDrainSummary(MinecraftServer server) {
        if (!ReLoopConfig.enableDebugLog() || server == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        // An empty queue always logs and restarts the 40-tick window, so the drain-finished
        // summary is never suppressed.
        if (pendingSimpleBlockRollbackRecords.isEmpty()) {
            lastSimpleBlockRollbackDebugLogTick = now;
            return true;
        }

        if (lastSimpleBlockRollbackDebugLogTick >= 0L && now - lastSimpleBlockRollbackDebugLogTick < 40L) {
            return false;
        }

        lastSimpleBlockRollbackDebugLogTick = now;
        return true;
    }

    private int getHotRollbackChunkPriority(BlockImpactRecord record) {
        return blockRollbackDebtManager.getHotPriority(record);
    }

    private void tickHotRollbackChunks(MinecraftServer server) {
        blockRollbackDebtManager.tickHotChunks(server);
    }

    private void tickPendingUnloadedBlockRollback(MinecraftServer server) {
        blockRollbackDebtManager.tick(server, pendingSimpleBlockRollbackRecords, this::compareBlockRollbackRecords);
    }

    /**
     * Hard stop for passive world watching while a return, cleanup, fluid work, ledger staging or
     * post-explosion repair is in progress.
     */
    private boolean shouldPausePassiveWorldWatch() {
        return returnOperationActive
                || returnCriticalRestoreTicksRemaining > 0
                || returnCleanupCoordinator.isActive()
                || fluidReturnCoordinator.hasPendingWork()
                || blockRollbackLedgerStagingActive
                || postExplosionRepairTicks > 0;
    }

    /**
     * Includes every pause condition, plus backlog thresholds. For example, 97 queued simple
     * rollbacks or 65 pending verifications are already enough to back off, as is any overflow
     * entry at all.
     */
    private boolean shouldBackoffPassiveWorldWatch() {
        return shouldPausePassiveWorldWatch()
                || pendingSimpleBlockRollbackRecords.size() > 96
                || passiveBlockWatchCoordinator.pendingDebtCount() > 128
                || pendingBlockRollbackVerifications.size() > 64
                || !pendingBlockRollbackVerificationOverflow.isEmpty()
                || blockRollbackDebtManager.chunkBucketCount() > 12
                || blockRollbackDebtManager.countPendingRecords() > 96
                || dropReturnCoordinator.pendingSoftDebtCount() > 0
                || blockEntityContainerReturnRestorer.hasDeferredReturnWork()
                || experienceOrbReturnRestorer.hasPendingCurrentReturnOrbWork(returnCleanupCoordinator)
                || experienceOrbReturnRestorer.hasDeferredReturnOrbDebt()
                || itemReturnRestorer.hasPendingCurrentReturnItemWork(returnCleanupCoordinator);
    }

    private void scheduleBlockRollbackVerification(
            MinecraftServer server,
            BlockImpactRecord record,
            BlockRollbackPlan plan,
            int delayTicks,
            int pass
    ) {
        // Only plans that ask for post-verification are queued. Null arguments are ignored rather
        // than thrown.
        if (server == null || record == null || plan == null || !plan.needsPostVerify()) {
            return;
        }

        // The earliest verify time is one tick after now, even for a delay of 0 or below.
        int safePass = Math.max(1, pass);
        long now = server.m_129783_().m_46467_();
        enqueueBlockRollbackVerification(new PendingBlockRollbackVerification(
                record.getDimension(),
                record.getPos(),
                record.getBeforeState(),
                record.getAfterState(),
                record.getBeforeBlockEntityTag(),
                EnumSet.copyOf(plan.flags()),
                now,
                now + Math.max(1, delayTicks),
                safePass
        ));
    }

    /**
     * Returns false when the key is already pending in either the active list or the overflow
     * queue. The key set covers both, so a duplicate is dropped instead of being queued twice.
     */
    private boolean enqueueBlockRollbackVerification(PendingBlockRollbackVerification verification) {
        if (verification == null) {
            return false;
        }

        var key = verification.key();
        if (pendingBlockRollbackVerificationKeys.contains(key)) {
            return false;
        }

        pendingBlockRollbackVerificationKeys.add(key);
        // Verifications beyond the active list's capacity wait in the overflow queue.
        if (pendingBlockRollbackVerifications.size() < BLOCK_ROLLBACK_VERIFY_MAX_QUEUE) {
            pendingBlockRollbackVerifications.add(verification);
        } else {
            pendingBlockRollbackVerificationOverflow.addLast(verification);
        }
        return true;
    }

    /**
     * Moves at most 128 entries per call, and never fills the active list past 16384. Null entries
     * are discarded without counting toward the 128.
     */
    private void promotePendingBlockRollbackVerificationOverflow() {
        if (pendingBlockRollbackVerificationOverflow.isEmpty()) {
            return;
        }

        int promoted = 0;
        while (!pendingBlockRollbackVerificationOverflow.isEmpty()
                && pendingBlockRollbackVerifications.size() < BLOCK_ROLLBACK_VERIFY_MAX_QUEUE
                && promoted < 128) {
            PendingBlockRollbackVerification verification = pendingBlockRollbackVerificationOverflow.pollFirst();
            if (verification == null) {
                continue;
            }
            pendingBlockRollbackVerifications.add(verification);
            promoted++;
        }
    }

    /**
     * Keeps the original creation time and pass number. If an entry with the same key was queued
     * in the meantime, this one is dropped.
     */
    private void rescheduleBlockRollbackVerification(PendingBlockRollbackVerification verification, long verifyGameTime) {
        if (verification == null) {
            return;
        }

        enqueueBlockRollbackVerification(new PendingBlockRollbackVerification(
                verification.dimension,
                verification.pos,
                verification.expectedState,
                verification.afterState,
                verification.expectedBlockEntityTag,
                verification.flags,
                verification.createdGameTime,
                verifyGameTime,
                verification.pass
        ));
    }

    /**
     * Handles at most 16 due verifications per tick. Entries that are not yet due are stepped over
     * without counting, so the whole list may be scanned every tick.
     */
    private void tickPendingBlockRollbackVerifications(MinecraftServer server) {
        if (server == null) {
            return;
        }

        promotePendingBlockRollbackVerificationOverflow();
        // When both queues are empty, the key set is cleared so it cannot keep stale keys that
        // would block future enqueues.
        if (pendingBlockRollbackVerifications.isEmpty()) {
            if (pendingBlockRollbackVerificationOverflow.isEmpty()) {
                pendingBlockRollbackVerificationKeys.clear();
            }
            return;
        }

        long now = server.m_129783_().m_46467_();
        int processed = 0;
        int index = 0;
        while (index < pendingBlockRollbackVerifications.size() && processed < BLOCK_ROLLBACK_VERIFY_MAX_PER_TICK) {
            PendingBlockRollbackVerification verification = pendingBlockRollbackVerifications.get(index);
            if (verification == null) {
                pendingBlockRollbackVerifications.remove(index);
                continue;
            }
            // The index only advances on skip. A removal shifts the next entry into the same slot.
            if (now < verification.verifyGameTime) {
                index++;
                continue;
            }

            // The key is released before the retry, so the reschedule below can enqueue the same
            // key again.
            pendingBlockRollbackVerifications.remove(index);
            pendingBlockRollbackVerificationKeys.remove(verification.key());
            processed++;
            ServerLevel level = server.m_129880_(verification.dimension);
            if (level == null || !level.m_46805_(verification.pos)) {
                // Position not loaded yet; retry shortly.
                rescheduleBlockRollbackVerification(verification, now + 2L);
                continue;
            }

            verifyRestoredBlock(level, verification, now);
        }
        promotePendingBlockRollbackVerificationOverflow();
    }

    /**
     * Repair steps run in a fixed order: multipart, connectivity, support, fluid, then a full
     * repair. The state is re-read after each step, so a later step only runs if the earlier ones
     * did not already restore the expected state.
     */
    private void verifyRestoredBlock(ServerLevel level, PendingBlockRollbackVerification verification, long now) {
        BlockState expected = verification.expectedState;
        if (expected == null) {
            return;
        }

        BlockState current = level.m_8055_(verification.pos);
        if (verification.hasFlag(RollbackFlag.HAS_MULTIPART)) {
            restoreMultipartCompanion(level, verification.pos, expected);
            current = level.m_8055_(verification.pos);
        }

        if (!current.equals(expected) && verification.hasFlag(RollbackFlag.NEEDS_CONNECTIVITY_REBUILD)) {
            rebuildConnectivityArea(level, verification.pos);
            current = level.m_8055_(verification.pos);
        }
        if (!current.equals(expected)
                && verification.hasFlag(RollbackFlag.HAS_SUPPORT_RULE)
                && !expected.m_60795_()
                && !expected.m_60710_(level, verification.pos)) {
            tryRepairSupportForSensitiveRollback(level, verification.pos, expected);
            current = level.m_8055_(verification.pos);
        }

        if (!current.equals(expected) && verification.hasFlag(RollbackFlag.HAS_FLUID)) {
            forceFluidAreaSync(level, verification.pos, 2);
            current = level.m_8055_(verification.pos);
        }

        if (!current.equals(expected) && canPostVerifyRepair(level, verification, current)) {
            current = applyPostVerifyRepair(level, verification);
        }

        // Block entity data is restored only when the block state now matches. Writing it onto a
        // different block is avoided.
        if (current.equals(expected)
                && (verification.hasFlag(RollbackFlag.HAS_BLOCK_ENTITY) || verification.hasFlag(RollbackFlag.HAS_NBT))) {
            if (verification.expectedBlockEntityTag != null) {
                restoreBlockEntityTag(level, verification.pos, verification.expectedBlockEntityTag);
            }

            BlockEntity blockEntity = level.m_7702_(verification.pos);
            if (blockEntity != null) {
                blockEntity.m_6596_();
                sendBlockEntityDataToNearbyPlayers(level, verification.pos, blockEntity);
            }
        }

        if (ReLoopConfig.enableDebugLog() && !current.equals(expected)
                && shouldLogReturnDebug(level.m_7654_())) {
            ReLoop.LOGGER.debug(
                    "[Re:Loop] Block rollback verify mismatch: pass={}, dim={}, pos={}, expected={}, current={}, flags={}",
                    verification.pass,
                    level.m_46472_().m_135782_(),
                    verification.pos,
                    blockStateId(expected),
                    blockStateId(current),
                    verification.flags
            );
        }

        // A first pass that asks for it gets a second, delayed verification.
        if (verification.pass == 1 && verification.hasFlag(RollbackFlag.NEEDS_DELAYED_VERIFY)) {
            PendingBlockRollbackVerification delayed = new PendingBlockRollbackVerification(
                    verification.dimension,
                    verification.pos,
                    verification.expectedState,
                    verification.afterState,
                    verification.expectedBlockEntityTag,
                    verification.flags,
                    now,
                    now + 2L,
                    2
            );
            enqueueBlockRollbackVerification(delayed);
        }
    }

    /**
     * Decides whether a full repair may overwrite what is now at the position. Repair is refused
     * outright when the expected state fails the m_60710_ check there, because the block would not
     * stay.
     */
    private boolean canPostVerifyRepair(
            ServerLevel level,
            PendingBlockRollbackVerification verification,
            BlockState current
    ) {
        if (level == null || verification == null || current == null) {
            return false;
        }
        BlockState expected = verification.expectedState;
        BlockState after = verification.afterState;
        if (expected == null || after == null) {
            return false;
        }
        if (!expected.m_60795_()
                && verification.hasFlag(RollbackFlag.HAS_SUPPORT_RULE)
                && !expected.m_60710_(level, verification.pos)) {
            return false;
        }

        // The position still holds the post-change state, or already matches, so overwriting loses
        // nothing.
        if (current.equals(after) || statesMatchForRollback(current, expected)) {
            return true;
        }

        // Rollbacks to or from air may replace anything, except states that
        // isProtectedRollbackCurrentState guards.
        if (expected.m_60795_()) {
            return !isProtectedRollbackCurrentState(expected, current);
        }
        if (after.m_60795_()) {
            return !isProtectedRollbackCurrentState(expected, current);
        }
        // Air where a solid block was expected is only refilled when a flag explains how it
        // disappeared, for example a support rule, fluid, fire, gravity conversion or multipart.
        if (current.m_60795_()) {
            return verification.hasFlag(RollbackFlag.HAS_SUPPORT_RULE)
                    || verification.hasFlag(RollbackFlag.HAS_FLUID)
                    || verification.hasFlag(RollbackFlag.HAS_FIRE_RISK)
                    || verification.hasFlag(RollbackFlag.HAS_GRAVITY_CONVERSION_RISK)
                    || verification.hasFlag(RollbackFlag.HAS_MULTIPART);
        }
        // A block different from both the expected and the post-change block is only replaced when
        // fluid, fire or an explosion could have put it there.
        if (current.m_60734_() != expected.m_60734_() && current.m_60734_() != after.m_60734_()) {
            return verification.hasFlag(RollbackFlag.HAS_FLUID)
                    || verification.hasFlag(RollbackFlag.HAS_FIRE_RISK)
                    || verification.hasFlag(RollbackFlag.HAS_EXPLOSION_RISK);
        }
        // Same block with a different state: repair only when the flags say the state is
        // sensitive.
        return verification.hasFlag(RollbackFlag.HAS_COMPLEX_BLOCKSTATE)
                || verification.hasFlag(RollbackFlag.HAS_CONNECTIVITY)
                || verification.hasFlag(RollbackFlag.HAS_REDSTONE_STATE)
                || verification.hasFlag(RollbackFlag.HAS_WATERLOGGED_STATE)
                || verification.hasFlag(RollbackFlag.HAS_MULTIPART)
                || verification.hasFlag(RollbackFlag.HAS_BLOCK_ENTITY)
                || verification.hasFlag(RollbackFlag.HAS_NBT);
    }

    /**
     * Returns the state after every follow-up step. It can still differ from the expected state,
     * and the caller uses it for the mismatch log.
     */
    private BlockState applyPostVerifyRepair(ServerLevel level, PendingBlockRollbackVerification verification) {
        BlockState expected = verification.expectedState;
        BlockState after = verification.afterState;
        int flags = rollbackSetBlockFlags(expected, after);
        // The unexpected block entity is cleaned up right after the set, and before any tag is
        // restored, so the tag lands on the block entity of the expected state.
        level.m_7731_(verification.pos, expected, flags);
        cleanupUnexpectedBlockEntityAfterRollback(level, verification.pos, expected);
        level.m_5518_().m_7174_(verification.pos);
        // A tag is written only when the expected state has a block entity.
        if (expected.m_155947_() && verification.expectedBlockEntityTag != null) {
            restoreBlockEntityTag(level, verification.pos, verification.expectedBlockEntityTag);
        }

        BlockState repaired = level.m_8055_(verification.pos);
        if (verification.hasFlag(RollbackFlag.HAS_MULTIPART)) {
            restoreMultipartCompanion(level, verification.pos, expected);
            repaired = level.m_8055_(verification.pos);
        }
        if (verification.hasFlag(RollbackFlag.NEEDS_CONNECTIVITY_REBUILD)) {
            rebuildConnectivityArea(level, verification.pos);
            repaired = level.m_8055_(verification.pos);
        }
        if (verification.hasFlag(RollbackFlag.HAS_FLUID)
                || verification.hasFlag(RollbackFlag.HAS_WATERLOGGED_STATE)
                || isFluidOrWaterloggedRollback(repaired)) {
            forceFluidAreaSync(level, verification.pos, 2);
        }
        forceSimpleBlockSync(level, verification.pos, repaired);
        return repaired;
    }

    /**
     * Copies up to maxEntries non-null values into a list, so the source map can be changed while
     * the caller loops. The first maxEntries in iteration order are taken. The initial capacity is
     * capped at 256, however large maxEntries is.
     */
    private <T> List<T> limitedSnapshot(Iterable<T> values, int maxEntries) {
        List<T> snapshot = new ArrayList<>(Math.max(0, Math.min(maxEntries, 256)));
        if (values == null || maxEntries <= 0) {
            return snapshot;
        }

        int count = 0;
        for (T value : values) {
            if (value == null) {
                continue;
            }
            snapshot.add(value);
            count++;
            if (count >= maxEntries) {
                break;
            }
        }
        return snapshot;
    }

    /**
     * Runs on even game ticks only, and at most once per tick. It handles up to 32 tracked records
     * and 16 checkpoint records per run.
     */
    private void tickTrackedFallingBlocks(MinecraftServer server) {
        if (server == null || (trackedFallingBlockRecords.isEmpty() && checkpointFallingBlockRecords.isEmpty())) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        if (now == lastFallingBlockTrackTick || now % FALLING_BLOCK_TRACK_INTERVAL_TICKS != 0L) {
            return;
        }
        lastFallingBlockTrackTick = now;

        for (TrackedFallingBlockRecord record : limitedSnapshot(trackedFallingBlockRecords.values(), 32)) {
            // Skips records that were removed or replaced after the snapshot was taken.
            if (trackedFallingBlockRecords.get(record.entityId) != record) {
                continue;
            }
            // Expired records, and records whose dimension is not loaded, are dropped. A missing
            // entity keeps the record, with its last known position.
            if (isPostCheckpointRuntimeRecordExpired(server, record.createdGameTime)) {
                trackedFallingBlockRecords.remove(record.entityId, record);
                continue;
            }
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null) {
                trackedFallingBlockRecords.remove(record.entityId, record);
                continue;
            }

            Entity entity = level.m_8791_(record.entityId);
            if (!(entity instanceof FallingBlockEntity fallingBlockEntity) || fallingBlockEntity.m_213877_()) {
                continue;
            }

            record.updateLastKnownPosition(
                    fallingBlockEntity.m_20183_(),
                    fallingBlockEntity.m_20185_(),
                    fallingBlockEntity.m_20186_(),
                    fallingBlockEntity.m_20189_()
            );
        }

        // Checkpoint records are never removed here. Only their position and active entity id are
        // refreshed.
        for (CheckpointFallingBlockRecord record : limitedSnapshot(checkpointFallingBlockRecords.values(), 16)) {
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null) {
                continue;
            }

            // Falls back to the original entity id until a live entity has been seen. After that,
            // the id of the entity that was found is used.
            UUID activeEntityId = record.activeEntityId == null ? record.entityId : record.activeEntityId;
            Entity entity = level.m_8791_(activeEntityId);
            if (!(entity instanceof FallingBlockEntity fallingBlockEntity) || fallingBlockEntity.m_213877_()) {
                continue;
            }

            record.activeEntityId = fallingBlockEntity.m_20148_();
            record.updateLastKnownPosition(
                    fallingBlockEntity.m_20183_(),
                    fallingBlockEntity.m_20185_(),
                    fallingBlockEntity.m_20186_(),
                    fallingBlockEntity.m_20189_()
            );
        }
    }

    private void tickTrackedTemporalEntities(MinecraftServer server) {
        entityReturnRestorer.tickTrackedTemporalEntities(server);
    }

    private void tickTrackedPostCheckpointItems(MinecraftServer server) {
        itemReturnRestorer.tickPostCheckpointItems(server);
    }

    /**
     * Runs on game ticks divisible by 4, at most once per tick, and handles up to 16 records.
     * Records are never removed here.
     */
    private void tickCheckpointExplosiveEntities(MinecraftServer server) {
        if (server == null || checkpointExplosiveEntityRecords.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        if (now == lastCheckpointExplosiveTrackTick || now % CHECKPOINT_EXPLOSIVE_TRACK_INTERVAL_TICKS != 0L) {
            return;
        }
        lastCheckpointExplosiveTrackTick = now;

        for (CheckpointExplosiveEntityRecord record : limitedSnapshot(checkpointExplosiveEntityRecords.values(), 16)) {
            ServerLevel level = server.m_129880_(record.dimension);
            if (level == null) {
                continue;
            }

            Entity entity = level.m_8791_(record.entityId);
            if (!(entity instanceof PrimedTnt tnt) || tnt.m_213877_()) {
                continue;
            }

            record.updateLastKnownPosition(tnt.m_20185_(), tnt.m_20186_(), tnt.m_20189_());
        }
    }

    private void tickTrackedLivingEntities(MinecraftServer server) {
        entityReturnRestorer.tickTrackedLivingEntities(server);
    }

    /**
     * 近端火焰/燃烧影响监听。
     *
     * 这里只跟踪玩家附近的小范围，并按每 tick 的预算分批扫描。
     */
    private void tickFireCombustionWatch(MinecraftServer server) {
        if (server == null) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);

        if (!ReLoopConfig.enableReturnSystem()
                || !ReLoopConfig.enableLoopImpactTracking()
                || !worldData.hasActiveCheckpoint()
                || worldData.isRestoring()) {
            return;
        }

        // One time value, read from server.m_129783_(), stamps every player's scan, whatever
        // dimension the player is in.
        long now = server.m_129783_().m_46467_();

        // Prevents a second scan at the same game time. clearFireCombustionWatchRuntime resets
        // this field to -1 so the next call scans again.
        if (now == lastFireCombustionWatchTick) {
            return;
        }

        lastFireCombustionWatchTick = now;

        int remainingBudget = 96;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (remainingBudget <= 0) {
                break;
            }

            if (player == null || player.m_213877_()) {
                continue;
            }

            if (!(player.m_9236_() instanceof ServerLevel level)) {
                continue;
            }

            // scanFireCombustionArea returns its whole budget whenever its inputs are valid, so
            // the budget of 96 covers two players at 48 each per call.
            int playerBudget = Math.min(48, remainingBudget);
            int processed = scanFireCombustionArea(level, player, now, playerBudget);
            remainingBudget -= processed;
        }

        cleanupOldFireCombustionWatchStates(server, now);
    }

    /**
     * Resumes at the player's stored cursor and consumes up to maxPositions offsets. Returns the
     * number consumed, or 0 for null inputs or a non-positive budget.
     */
    private int scanFireCombustionArea(ServerLevel level, ServerPlayer player, long now, int maxPositions) {
        if (level == null || player == null || maxPositions <= 0) {
            return 0;
        }

        final int sizeX = 7;
        final int sizeY = 4;
        final int sizeZ = 7;

        int totalPositions = sizeX * sizeY * sizeZ;
        UUID playerId = player.m_20148_();
        // The cursor indexes a 7×4×7 box of 196 offsets. It is stored per player and taken with
        // floorMod, so a stale or negative stored value still lands in 0..195.
        int cursor = Math.floorMod(fireWatchCursors.getOrDefault(playerId, 0), totalPositions);
        BlockPos center = player.m_20183_();
        int processed = 0;

        while (processed < maxPositions) {
            // Decoding runs x fastest, then y, then z. For example, cursor 30 gives x index 2, y
            // index 0 and z index 1, which the shifts below turn into offset (-1, -1, -2).
            int encoded = cursor;
            int xIndex = encoded % sizeX;
            encoded /= sizeX;
            int yIndex = encoded % sizeY;
            encoded /= sizeY;
            int zIndex = encoded % sizeZ;

            // The cursor advances before any skip below, so out-of-range positions and positions
            // failing m_46805_ still use up budget. At 48 per tick, a full sweep takes five ticks.
            cursor = (cursor + 1) % totalPositions;
            processed++;

            // Offsets span -3..3 on x and z and -1..2 on y around the player's current block. The
            // box therefore moves with the player, while the cursor stays relative to it.
            int x = xIndex - 3;
            int y = yIndex - 1;
            int z = zIndex - 3;

            BlockPos pos = center.m_7918_(x, y, z).m_7949_();

            if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) {
                continue;
            }

            if (!level.m_46805_(pos)) {
                continue;
            }

            BlockState currentState = level.m_8055_(pos);
            CompoundTag currentTag = currentState.m_155947_() ? captureBlockEntityTag(level, pos) : null;
            FireWatchKey key = new FireWatchKey(level.m_46472_(), pos);
            WatchedFireState watched = watchedFireStates.get(key);

            // A first sighting only records a baseline and never produces an impact record. A
            // change is reported only on a later visit to the same key.
            if (watched == null) {
                watchedFireStates.put(key, new WatchedFireState(currentState, currentTag, now));
                fireWatchCleanupKeys.addLast(key);
                continue;
            }

            // Refreshing the time on every visit, changed or not, keeps a key alive while it stays
            // inside some player's box.
            watched.lastSeenGameTime = now;

            if (!watched.state.equals(currentState)
                    && isFireCombustionRelevantChange(level, pos, watched.state, currentState)) {
                addWorldBlockImpactRecord(
                        level,
                        pos,
                        watched.state,
                        currentState,
                        watched.blockEntityTag,
                        currentTag
                );

                // Only a change from a non-fire state into an actual fire block is added here.
                if (isActualFireBlock(currentState) && !isActualFireBlock(watched.state)) {
                    postCheckpointFireBlocks.add(key);
                }

                // A drop cleanup zone is remembered when a state that failed m_60795_ turns into
                // one that passes it, or into fire.
                if (!watched.state.m_60795_() && (currentState.m_60795_() || isActualFireBlock(currentState))) {
                    rememberBlockDropCleanupZone(level, pos);
                }
            }

            // The baseline is overwritten on every visit, relevant or not. Each visit therefore
            // compares only with the previous one, and a change judged irrelevant is never
            // reported afterwards.
            watched.state = currentState;
            watched.blockEntityTag = currentTag == null ? null : currentTag.m_6426_();
        }

        fireWatchCursors.put(playerId, cursor);
        return processed;
    }

    /**
     * Fire or a heat source on either side always counts. A null state never does.
     */
    private boolean isFireCombustionRelevantChange(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState) {
        if (beforeState == null || afterState == null) {
            return false;
        }

        if (isActualFireBlock(beforeState) || isActualFireBlock(afterState)) {
            return true;
        }

        if (isCombustionHeatSource(beforeState) || isCombustionHeatSource(afterState)) {
            return true;
        }

        // A combustible state that passed m_60795_ afterwards or became fire counts only when fire
        // or a heat source lies within radius 2. That is a 5×5×5 cube that includes pos itself.
        return isCombustibleVanillaLikeState(beforeState)
                && (afterState.m_60795_() || isActualFireBlock(afterState))
                && hasNearbyFireHeatSource(level, pos, 2);
    }

    private boolean hasNearbyFireHeatSource(ServerLevel level, BlockPos center, int radius) {
        if (level == null || center == null) {
            return false;
        }

        // The radius is clamped to 1..4, so at most 9×9×9 = 729 positions are read. Positions
        // failing m_46805_ are skipped and never count as heat sources.
        int r = Math.max(1, Math.min(radius, 4));

        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    BlockPos pos = center.m_7918_(x, y, z);

                    if (!level.m_46805_(pos)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(pos);

                    if (isActualFireBlock(state) || isCombustionHeatSource(state)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void cleanupOldFireCombustionWatchStates(MinecraftServer server, long now) {
        // An empty map leaves nothing to age, so the queue and all cursors are dropped together.
        if (watchedFireStates.isEmpty()) {
            fireWatchCleanupKeys.clear();
            fireWatchCursors.clear();
            return;
        }

        int processed = 0;

        // At most 256 queue entries are examined per call, so a larger map is aged over several
        // ticks.
        while (processed < FIRE_COMBUSTION_WATCH_CLEANUP_BUDGET && !fireWatchCleanupKeys.isEmpty()) {
            FireWatchKey key = fireWatchCleanupKeys.pollFirst();
            processed++;

            if (key == null) {
                continue;
            }

            WatchedFireState watched = watchedFireStates.get(key);

            if (watched == null) {
                continue;
            }

            // Expiry needs more than 120 ticks without a visit. An entry last seen at tick 1000
            // survives through tick 1120 and is removed at 1121 or later.
            boolean expired = (now - watched.lastSeenGameTime) > 120L;

            if (expired) {
                watchedFireStates.remove(key);
                continue;
            }

            fireWatchCleanupKeys.addLast(key);
        }

        // Cursors of players that m_11259_ no longer finds are removed, so the cursor map does not
        // grow with departed players.
        if (server != null && !fireWatchCursors.isEmpty()) {
            fireWatchCursors.keySet().removeIf(playerId -> playerId == null
                    || server.m_6846_().m_11259_(playerId) == null);
        }
    }

    private void clearFireCombustionWatchRuntime() {
        watchedFireStates.clear();
        fireWatchCleanupKeys.clear();
        fireWatchCursors.clear();
        lastFireCombustionWatchTick = -1L;
    }

    private SimpleBlockRollbackResult restoreSimpleBlockImpactRecord(
            MinecraftServer server,
            BlockImpactRecord record
    ) {
        if (record == null) {
            return SimpleBlockRollbackResult.SKIPPED;
        }

        ServerLevel level = server.m_129880_(record.getDimension());

        // UNLOADED covers both a missing level and a position failing m_46805_. A null position or
        // a null state gives SKIPPED instead.
        if (level == null) {
            return SimpleBlockRollbackResult.UNLOADED;
        }

        BlockPos pos = record.getPos();

        if (pos == null) {
            return SimpleBlockRollbackResult.SKIPPED;
        }

        if (!level.m_46805_(pos)) {
            return SimpleBlockRollbackResult.UNLOADED;
        }

        BlockState beforeState = record.getBeforeState();
        BlockState afterState = record.getAfterState();

        if (beforeState == null || afterState == null) {
            return SimpleBlockRollbackResult.SKIPPED;
        }

        /*
         * Lootr 管理的结构走专用恢复路径。
         */
        if ((isLootrManagedRollbackState(beforeState) || isLootrManagedRollbackState(afterState))) {
            return restoreLootrStructuralImpactRecord(
                    level,
                    pos,
                    beforeState,
                    afterState,
                    record,
                    "lootr_structural_simple_rollback"
            );
        }

        boolean beforeIsBlockEntity = beforeState.m_155947_();
        boolean afterIsBlockEntity = afterState.m_155947_();

        // This check runs before the block entity branch. That path repeats it, so it applies to
        // both.
        if (shouldProtectTransientExplosiveRestore(
                server,
                beforeState,
                afterState
        )) {
            logSimpleBlockRollbackDetail(
                    "protected_transient_explosive_restore",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    level.m_8055_(pos)
            );

            return SimpleBlockRollbackResult.SKIPPED;
        }

        // A block entity on either side, or a non-null level.m_7702_ at pos, sends the record down
        // the block entity path, which also restores NBT.
        if (beforeIsBlockEntity || afterIsBlockEntity || level.m_7702_(pos) != null) {
            return restoreBlockEntityImpactRecord(level, pos, beforeState, afterState, record);
        }

        BlockState currentState = level.m_8055_(pos);
        // A state that already matches still gets companion, connectivity and fluid rebuilds, plus
        // a resync when any of them applied. It reports SKIPPED, not RESTORED.
        if (statesMatchForRollback(currentState, beforeState)) {
            logSimpleBlockRollbackDetail("already_restored", level, pos, beforeState, afterState, currentState);

            boolean multipartRollback = isMultipartRollbackState(beforeState);
            boolean connectivitySensitiveRollback = isConnectivitySensitiveRollbackState(beforeState);
            boolean fluidRollback = isFluidOrWaterloggedRollback(beforeState)
                    || isFluidOrWaterloggedRollback(afterState);

            if (multipartRollback) {
                applyMultipartCompanionAfterRestore(level, pos, beforeState, afterState);
            }

            if (connectivitySensitiveRollback) {
                rebuildConnectivityArea(level, pos);
            }

            if (fluidRollback) {
                forceFluidAreaSync(level, pos, 2);
            }

            if (multipartRollback || connectivitySensitiveRollback || fluidRollback) {
                forceSimpleBlockSync(level, pos, currentState);
            }

            return SimpleBlockRollbackResult.SKIPPED;
        }

        if (!isSafeRollbackMismatch(beforeState, afterState, currentState)) {
            logSimpleBlockRollbackDetail("conflict", level, pos, beforeState, afterState, currentState);
            return SimpleBlockRollbackResult.CONFLICT;
        }

        if (isMultipartRollbackState(beforeState)) {
            prepareMultipartCompanionBeforeRestore(level, pos, beforeState, afterState);
        }

        boolean restoreRequiresSupport = isSupportSensitiveRollbackState(beforeState);

        // When support fails m_60710_, a multipart companion is tried first, then support repair.
        // DEFERRED results only if both leave it failing and the snapshot may not be restored
        // without support. currentState is re-read so drop cleanup sees the repaired world.
        if (restoreRequiresSupport && !beforeState.m_60710_(level, pos)) {
            if (tryRestoreMultipartSupportCompanion(level, pos, beforeState)) {
                currentState = level.m_8055_(pos);
            }

            if (!beforeState.m_60710_(level, pos)
                    && tryRepairSupportForSensitiveRollback(level, pos, beforeState)) {
                BlockState repairedCurrent = level.m_8055_(pos);

                if (beforeState.m_60710_(level, pos)) {
                    currentState = repairedCurrent;
                } else if (!shouldAllowSnapshotRestoreWithoutImmediateSupport(beforeState)) {
                    logSimpleBlockRollbackDetail("deferred_invalid_support", level, pos, beforeState, afterState, repairedCurrent);
                    return SimpleBlockRollbackResult.DEFERRED;
                }
            } else if (!beforeState.m_60710_(level, pos)
                    && !shouldAllowSnapshotRestoreWithoutImmediateSupport(beforeState)) {
                logSimpleBlockRollbackDetail("deferred_invalid_support", level, pos, beforeState, afterState, currentState);
                return SimpleBlockRollbackResult.DEFERRED;
            }
        }

        if (beforeState.m_60795_() && !currentState.m_60795_()) {
            rememberBlockDropCleanupZone(level, pos);
        }
        // Runs before the set, while currentState is still in the world.
        cleanupRollbackDropsBeforeRestoringBlock(level, pos, record, beforeState, afterState, currentState);

        int flags = rollbackSetBlockFlags(beforeState, afterState);

        boolean changed = level.m_7731_(pos, beforeState, flags);

        cleanupUnexpectedBlockEntityAfterRollback(level, pos, beforeState);

        // Called after the set so it sees the restored state.
        level.m_5518_().m_7174_(pos);

        BlockState restoredState = level.m_8055_(pos);

        forceSimpleBlockSync(level, pos, restoredState);
        applyMultipartCompanionAfterRestore(level, pos, beforeState, afterState);

        if (isConnectivitySensitiveRollbackState(restoredState) || isConnectivitySensitiveRollbackState(afterState)) {
            rebuildConnectivityArea(level, pos);
        }

        if (isFluidOrWaterloggedRollback(restoredState)
                || isFluidOrWaterloggedRollback(beforeState)
                || isFluidOrWaterloggedRollback(afterState)) {
            forceFluidAreaSync(level, pos, 2);
        }

        // Companion, connectivity and fluid updates can rewrite pos, so the state is re-read and a
        // mismatch still ends as CONFLICT. The changed flag only picks the log label.
        restoredState = level.m_8055_(pos);

        if (!statesMatchForRollback(restoredState, beforeState)) {
            logSimpleBlockRollbackDetail("failed_after_set", level, pos, beforeState, afterState, restoredState);
            return SimpleBlockRollbackResult.CONFLICT;
        }

        logSimpleBlockRollbackDetail(
                changed ? "restored" : "restored_no_change_flag",
                level,
                pos,
                beforeState,
                afterState,
                restoredState
        );

        return SimpleBlockRollbackResult.RESTORED;
    }

    private SimpleBlockRollbackResult restoreBlockEntityImpactRecord(
            ServerLevel level,
            BlockPos pos,
            BlockState beforeState,
            BlockState afterState,
            BlockImpactRecord record
    ) {
        BlockState currentState = level.m_8055_(pos);

        // The current state is checked as well, so a Lootr block at pos diverts here even if
        // neither recorded state is one.
        if (isLootrManagedRollbackBlock(level, pos, beforeState)
                || isLootrManagedRollbackBlock(level, pos, afterState)
                || isLootrManagedRollbackBlock(level, pos, currentState)) {
            return restoreLootrStructuralImpactRecord(
                    level,
                    pos,
                    beforeState,
                    afterState,
                    record,
                    "lootr_structural_block_entity_rollback"
            );
        }

        if (shouldProtectTransientExplosiveRestore(
                level.m_7654_(),
                beforeState,
                afterState
        )) {
            logSimpleBlockRollbackDetail(
                    "protected_transient_explosive_restore",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    currentState
            );

            return SimpleBlockRollbackResult.SKIPPED;
        }

        if (statesMatchForRollback(currentState, beforeState)) {
            /*
             * 即使方块状态一致，也不能跳过 BlockEntity NBT 恢复。
             */
            if (beforeState.m_155947_()) {
                CompoundTag beforeTag = record.getBeforeBlockEntityTag();

                if (beforeTag != null && !restoreBlockEntityTag(level, pos, beforeTag)) {
                    logSimpleBlockRollbackDetail(
                            "block_entity_nbt_restore_failed",
                            level,
                            pos,
                            beforeState,
                            afterState,
                            currentState
                    );

                    return SimpleBlockRollbackResult.CONFLICT;
                }
            } else {
                cleanupUnexpectedBlockEntityAfterRollback(level, pos, beforeState);
            }

            logSimpleBlockRollbackDetail(
                    "already_restored",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    currentState
            );

            applyMultipartCompanionAfterRestore(level, pos, beforeState, afterState);

            if (isConnectivitySensitiveRollbackState(beforeState)) {
                rebuildConnectivityArea(level, pos);
            }

            if (isFluidOrWaterloggedRollback(beforeState) || isFluidOrWaterloggedRollback(afterState)) {
                forceFluidAreaSync(level, pos, 2);
            }

            forceSimpleBlockSync(level, pos, level.m_8055_(pos));
            return SimpleBlockRollbackResult.SKIPPED;
        }

        if (!isSafeRollbackMismatch(beforeState, afterState, currentState)) {
            logSimpleBlockRollbackDetail("conflict", level, pos, beforeState, afterState, currentState);
            return SimpleBlockRollbackResult.CONFLICT;
        }

        if (beforeState.m_155947_() && record.getBeforeBlockEntityTag() == null) {
            /*
             * 缺少方块实体 NBT 时，直接放回会得到内容丢失的空容器。
             * 保持跳过，而不是执行一次看似成功但内容丢失的假恢复。
             */
            logSimpleBlockRollbackDetail(
                    "protected_missing_block_entity_nbt",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    currentState
            );

            return SimpleBlockRollbackResult.SKIPPED;
        }

        // Unlike the simple path, no multipart companion is tried before support repair.
        if (isSupportSensitiveRollbackState(beforeState) && !beforeState.m_60710_(level, pos)) {
            if (tryRepairSupportForSensitiveRollback(level, pos, beforeState)) {
                BlockState repairedCurrent = level.m_8055_(pos);

                if (beforeState.m_60710_(level, pos)) {
                    currentState = repairedCurrent;
                } else if (!shouldAllowSnapshotRestoreWithoutImmediateSupport(beforeState)) {
                    logSimpleBlockRollbackDetail("deferred_invalid_support", level, pos, beforeState, afterState, repairedCurrent);
                    return SimpleBlockRollbackResult.DEFERRED;
                }
            } else if (!shouldAllowSnapshotRestoreWithoutImmediateSupport(beforeState)) {
                logSimpleBlockRollbackDetail("deferred_invalid_support", level, pos, beforeState, afterState, currentState);
                return SimpleBlockRollbackResult.DEFERRED;
            }
        }

        if (beforeState.m_60795_() && !currentState.m_60795_()) {
            rememberBlockDropCleanupZone(level, pos);
        }
        cleanupRollbackDropsBeforeRestoringBlock(level, pos, record, beforeState, afterState, currentState);

        int flags = rollbackSetBlockFlags(beforeState, afterState);

        boolean changed = level.m_7731_(pos, beforeState, flags);

        cleanupUnexpectedBlockEntityAfterRollback(level, pos, beforeState);

        level.m_5518_().m_7174_(pos);

        // The NBT write comes after the set and the block entity cleanup, so it targets whatever
        // block entity the restored state has.
        if (beforeState.m_155947_() && !restoreBlockEntityTag(level, pos, record.getBeforeBlockEntityTag())) {
            logSimpleBlockRollbackDetail(
                    "block_entity_nbt_restore_failed",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    level.m_8055_(pos)
            );

            return SimpleBlockRollbackResult.CONFLICT;
        }

        BlockState restoredState = level.m_8055_(pos);

        forceSimpleBlockSync(level, pos, restoredState);
        applyMultipartCompanionAfterRestore(level, pos, beforeState, afterState);

        if (isConnectivitySensitiveRollbackState(restoredState) || isConnectivitySensitiveRollbackState(afterState)) {
            rebuildConnectivityArea(level, pos);
        }

        if (isFluidOrWaterloggedRollback(restoredState)
                || isFluidOrWaterloggedRollback(beforeState)
                || isFluidOrWaterloggedRollback(afterState)) {
            forceFluidAreaSync(level, pos, 2);
        }

        restoredState = level.m_8055_(pos);

        if (!statesMatchForRollback(restoredState, beforeState)) {
            logSimpleBlockRollbackDetail("failed_after_set", level, pos, beforeState, afterState, restoredState);
            return SimpleBlockRollbackResult.CONFLICT;
        }

        logSimpleBlockRollbackDetail(
                changed ? "restored_block_entity" : "restored_block_entity_no_change_flag",
                level,
                pos,
                beforeState,
                afterState,
                restoredState
        );

        return SimpleBlockRollbackResult.RESTORED;
    }

    /**
     * Lootr 管理结构的专用恢复路径。
     *
     * 直接把方块状态设置回恢复快照，并为该位置标记技术不稳定性。
     */
    private SimpleBlockRollbackResult restoreLootrStructuralImpactRecord(
            ServerLevel level,
            BlockPos pos,
            BlockState beforeState,
            BlockState afterState,
            BlockImpactRecord record,
            String reason
    ) {
        if (level == null || pos == null || beforeState == null || afterState == null || record == null) {
            return SimpleBlockRollbackResult.SKIPPED;
        }

        BlockState currentState = level.m_8055_(pos);
        boolean beforeLootr = isLootrManagedRollbackBlock(level, pos, beforeState);
        boolean afterLootr = isLootrManagedRollbackBlock(level, pos, afterState);
        boolean currentLootr = isLootrManagedRollbackBlock(level, pos, currentState);

        // Dispatch used state-only checks. This level-aware recheck can still return SKIPPED.
        if (!beforeLootr && !afterLootr && !currentLootr) {
            return SimpleBlockRollbackResult.SKIPPED;
        }

        if (statesMatchForRollback(currentState, beforeState)) {
            forceSimpleBlockSync(level, pos, currentState);
            checkpointDirector.markRollbackTechnicalInstability(
                    level,
                    pos,
                    12,
                    45,
                    ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS,
                    "lootr_structural_restored_no_nbt"
            );

            return SimpleBlockRollbackResult.SKIPPED;
        }

        // A block that is neither Lootr-managed nor passing m_60795_, now standing where a Lootr
        // block was, is left in place and reported as CONFLICT.
        if (!currentState.m_60795_() && !currentLootr && beforeLootr) {
            logSimpleBlockRollbackDetail(
                    "protected_lootr_structural_conflict",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    currentState
            );

            return SimpleBlockRollbackResult.CONFLICT;
        }

        cleanupRollbackDropsBeforeRestoringBlock(
                level,
                pos,
                record,
                beforeState,
                afterState,
                currentState
        );

        int flags = rollbackSetBlockFlags(beforeState, afterState);

        boolean changed = level.m_7731_(pos, beforeState, flags);

        // No NBT is restored on this path. Block entity cleanup runs only when the before state
        // has none.
        if (!beforeState.m_155947_()) {
            cleanupUnexpectedBlockEntityAfterRollback(level, pos, beforeState);
        }

        level.m_5518_().m_7174_(pos);

        BlockState restoredState = level.m_8055_(pos);
        forceSimpleBlockSync(level, pos, restoredState);
        applyMultipartCompanionAfterRestore(level, pos, beforeState, afterState);
        // Instability is marked before the final comparison, so it is recorded even when the
        // result is CONFLICT.
        checkpointDirector.markRollbackTechnicalInstability(
                level,
                pos,
                12,
                45,
                ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS,
                "lootr_structural_restored_no_nbt"
        );

        if (!statesMatchForRollback(restoredState, beforeState)) {
            logSimpleBlockRollbackDetail(
                    "lootr_structural_failed_after_set",
                    level,
                    pos,
                    beforeState,
                    afterState,
                    restoredState
            );

            return SimpleBlockRollbackResult.CONFLICT;
        }

        logSimpleBlockRollbackDetail(
                changed ? "lootr_structural_restored" : "lootr_structural_restored_no_change_flag",
                level,
                pos,
                beforeState,
                afterState,
                restoredState
        );

        return SimpleBlockRollbackResult.RESTORED;
    }

    /**
     * A null on either side never matches, not even null against null.
     */
    private boolean statesMatchForRollback(BlockState currentState, BlockState expectedState) {
        if (currentState == null || expectedState == null) return false;
        if (currentState.equals(expectedState)) return true;

        // Any two air variants count as a match.
        return currentState.m_60795_() && expectedState.m_60795_();
    }

    /**
     * Runs before the block is placed back, so drops left by its removal are not left lying beside
     * the restored block.
     */
    private void cleanupRollbackDropsBeforeRestoringBlock(
            ServerLevel level,
            BlockPos pos,
            BlockImpactRecord record,
            BlockState beforeState,
            BlockState afterState,
            BlockState currentState
    ) {
        if (level == null || pos == null || record == null || beforeState == null || afterState == null || currentState == null) return;

        // Only a non-air before state counts as a removed block, and only when the recorded after
        // state or the current state is air.
        boolean restoringRemovedBlock = !beforeState.m_60795_()
                && (afterState.m_60795_() || currentState.m_60795_());
        if (!restoringRemovedBlock) return;

        // Drops near the position are matched against the record's game time, not the current
        // time.
        int removed = dropReturnCoordinator.discardRollbackDropsNearBlock(level, pos, record.getGameTime(), true);
        if (removed > 0 && ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Removed rollback block drops before block restore: dim={}, pos={}, removed={}",
                    level.m_46472_().m_135782_(),
                    pos,
                    removed
            );
        }
    }

    /**
     * The checks run in a fixed order: an exact match first, then the protected-block veto, then
     * the broad allowances. Moving the veto below the allowances would let an air record accept
     * bedrock or a command block.
     */
    private boolean isSafeRollbackMismatch(BlockState beforeState, BlockState afterState, BlockState currentState) {
        if (beforeState == null || afterState == null || currentState == null) return false;
        if (statesMatchForRollback(currentState, beforeState) || currentState.equals(afterState)) return true;

        // Bedrock, command/admin barriers, structure blocks and similar protected blocks are rejected
        // before the broader air and fluid allowances are applied.
        if (isProtectedRollbackCurrentState(beforeState, currentState)) return false;

        // Keep generic allowances only when the resulting block has the same registry type as before/after;
        // otherwise only the fluid, transient and connectivity checks may allow the mismatch.
        if (beforeState.m_60795_()) return true;
        // If the change left air, any current block passes unless it was vetoed as protected
        // above.
        if (afterState.m_60795_()) return true;
        if (currentState.m_60734_() == beforeState.m_60734_() || currentState.m_60734_() == afterState.m_60734_()) return true;

        return isSafeFluidRollbackMismatch(beforeState, afterState, currentState)
                || isSafeTransientRollbackMismatch(beforeState, afterState, currentState)
                || isSafeConnectivityRollbackMismatch(beforeState, currentState);
    }

    /**
     * A protected block is still accepted when the same block was there before, so restoring a
     * recorded protected block is not vetoed.
     */
    private boolean isProtectedRollbackCurrentState(BlockState beforeState, BlockState currentState) {
        if (currentState == null || currentState.m_60795_()) return false;
        if (beforeState != null && currentState.m_60734_() == beforeState.m_60734_()) return false;

        // The command_block substring also covers the chain and repeating variants.
        String id = BuiltInRegistries.f_256975_.m_7981_(currentState.m_60734_()).toString().toLowerCase(Locale.ROOT);
        return id.equals("minecraft:bedrock")
                || id.equals("minecraft:end_portal")
                || id.equals("minecraft:end_gateway")
                || id.equals("minecraft:barrier")
                || id.equals("minecraft:structure_block")
                || id.equals("minecraft:jigsaw")
                || id.contains("command_block")
                || id.contains("creative_only");
    }

    /**
     * The quiet check wins over the neighbor check. For example, a falling block that replaced air
     * would also need real neighbor updates, but it still gets 50.
     */
    private int rollbackSetBlockFlags(BlockState beforeState, BlockState afterState) {
        if (shouldUseQuietPhysicsRollbackFlags(beforeState, afterState)) {
            // Falling blocks, banners, signs and similar physics/rendered blocks are written
            // without neighbor updates.
            return 50;
        }

        if (needsRealNeighborRollback(beforeState, afterState)) return 35;
        return 50;
    }

    /**
     * A missing state on either side falls back to 35.
     */
    private boolean needsRealNeighborRollback(BlockState beforeState, BlockState afterState) {
        if (beforeState == null || afterState == null) return true;

        return beforeState.m_60795_()
                || afterState.m_60795_()
                || beforeState.m_155947_()
                || afterState.m_155947_()
                || isFluidOrWaterloggedRollback(beforeState)
                || isFluidOrWaterloggedRollback(afterState)
                || isSupportSensitiveRollbackState(beforeState)
                || isSupportSensitiveRollbackState(afterState)
                || isConnectivitySensitiveRollbackState(beforeState)
                || isConnectivitySensitiveRollbackState(afterState);
    }

    private boolean shouldUseQuietPhysicsRollbackFlags(BlockState beforeState, BlockState afterState) {
        return isGravityOrPhysicsRollbackState(beforeState)
                || isGravityOrPhysicsRollbackState(afterState)
                || isDecorativeBlockEntityRollbackState(beforeState)
                || isDecorativeBlockEntityRollbackState(afterState);
    }

    /**
     * Matches on substrings of the registry id and of the block's class name. getName returns the
     * fully qualified name, so a package name containing "physics" also matches.
     */
    private boolean isGravityOrPhysicsRollbackState(BlockState state) {
        if (state == null || state.m_60795_()) return false;
        if (state.m_60734_() instanceof FallingBlock) return true;

        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        String className = state.m_60734_().getClass().getName().toLowerCase(Locale.ROOT);
        return id.contains("falling")
                || id.contains("physics")
                || className.contains("falling")
                || className.contains("physics");
    }

    /**
     * Requires a block entity first. "head" is checked only in the id, not in the class name.
     */
    private boolean isDecorativeBlockEntityRollbackState(BlockState state) {
        if (state == null || state.m_60795_()) return false;

        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        String className = state.m_60734_().getClass().getName().toLowerCase(Locale.ROOT);
        return state.m_155947_() && (
                id.contains("banner")
                        || id.contains("sign")
                        || id.contains("hanging")
                        || id.contains("skull")
                        || id.contains("head")
                        || className.contains("banner")
                        || className.contains("sign")
                        || className.contains("hanging")
                        || className.contains("skull")
        );
    }

    /**
     * The waterlogged value is read only after the property is confirmed. Any throwable while
     * reading it counts as not waterlogged.
     */
    private boolean isFluidOrWaterloggedRollback(BlockState state) {
        if (state == null) return false;
        if (isFluidRollbackState(state)) return true;
        if (!state.m_61138_(BlockStateProperties.f_61362_)) return false;

        try {
            return Boolean.TRUE.equals(state.m_61143_(BlockStateProperties.f_61362_));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void cleanupUnexpectedBlockEntityAfterRollback(ServerLevel level, BlockPos pos, BlockState expectedState) {
        if (level == null || pos == null || expectedState == null) return;
        // Leaves the position alone when the target state is meant to carry a block entity.
        if (expectedState.m_155947_()) return;

        // The rollback target has no BlockEntity, so any one still present is stale and is removed.
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return;

        level.m_46747_(pos);
        level.m_7726_().m_8450_(pos);
    }

    /**
     * Returns false when no block entity exists at pos, so the block must already be placed before
     * this is called. Any RuntimeException while loading or resending also returns false; it is
     * logged only when debug logging is on.
     */
    private boolean restoreBlockEntityTag(ServerLevel level, BlockPos pos, CompoundTag tag) {
        if (level == null || pos == null || tag == null) return false;

        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return false;

        try {
            blockEntity.m_142466_(tag.m_6426_());
            blockEntity.m_6596_();
            logBlockEntityRestoreDebug(level, pos, blockEntity, tag);

            if (blockEntity instanceof Container container) {
                container.m_6596_();
            }

            BlockState state = level.m_8055_(pos);
            // The same state is passed as both old and new, so only the update is resent; the
            // block is not changed.
            level.m_7260_(pos, state, state, 3);
            level.m_7726_().m_8450_(pos);
            sendBlockUpdateToNearbyPlayers(level, pos);
            sendBlockEntityDataToNearbyPlayers(level, pos, blockEntity);
            return true;
        } catch (RuntimeException exception) {
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn(
                        "[Re:Loop] Failed to restore block entity NBT at {} in {}.",
                        pos,
                        level.m_46472_().m_135782_(),
                        exception
                );
            }
            return false;
        }
    }

    private void logBlockEntityRestoreDebug(ServerLevel level, BlockPos pos, BlockEntity blockEntity, CompoundTag tag) {
        if (!ReLoopConfig.enableDebugLog() || level == null || pos == null || blockEntity == null || tag == null) return;

        String blockId = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_()).toString()
                .toLowerCase(Locale.ROOT);
        // Only blocks whose id contains one of these substrings are logged. "blast" catches
        // blast_furnace.
        if (!blockId.contains("furnace")
                && !blockId.contains("smoker")
                && !blockId.contains("blast")
                && !blockId.contains("machine")
                && !blockId.contains("create")) {
            return;
        }

        int itemCount = countItemsInsideBlockEntityTag(tag);
        ReLoop.LOGGER.info(
                "[Re:Loop] BlockEntity restore debug: dim={}, pos={}, block={}, be={}, tagHash={}, itemCount={}, tagKeys={}",
                level.m_46472_().m_135782_(),
                pos,
                blockId,
                blockEntity.getClass().getName(),
                tag.hashCode(),
                itemCount,
                tag.m_128431_()
        );
    }

    /**
     * Sums Count over the "Items" entries and clamps negative counts to zero. For example, counts
     * 64, 3 and -1 give 67. A tag without "Items" gives 0.
     */
    private int countItemsInsideBlockEntityTag(CompoundTag tag) {
        if (tag == null || !tag.m_128441_("Items")) return 0;

        int total = 0;
        // 10 is the compound tag type id.
        for (int i = 0; i < tag.m_128437_("Items", 10).size(); i++) {
            CompoundTag itemTag = tag.m_128437_("Items", 10).m_128728_(i);
            total += Math.max(0, itemTag.m_128445_("Count"));
        }
        return total;
    }

    private boolean isFluidRollbackState(BlockState state) {
        if (state == null) return false;

        FluidState fluidState = state.m_60819_();
        return fluidState != null && !fluidState.m_76178_();
    }

    private boolean isActualFireBlock(BlockState state) {
        if (state == null || state.m_60795_()) return false;

        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        // Exact ids only; fire blocks from other namespaces are not matched.
        return id.equals("minecraft:fire") || id.equals("minecraft:soul_fire");
    }

    private boolean isCombustionHeatSource(BlockState state) {
        if (state == null || state.m_60795_()) return false;

        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        // Substring matching, so soul_campfire and lava_cauldron also count as heat sources.
        return id.contains("lava")
                || id.contains("magma")
                || id.contains("campfire")
                || id.contains("lightning_rod");
    }

    private boolean isFireRollbackState(BlockState state) {
        return isActualFireBlock(state) || isCombustionHeatSource(state);
    }

    private boolean isCombustibleVanillaLikeState(BlockState state) {
        if (state == null || state.m_60795_()) return false;

        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        // Decided only by the id text. Any id containing one of these fragments counts, whatever
        // its actual flammability.
        return id.contains("log")
                || id.contains("wood")
                || id.contains("planks")
                || id.contains("leaves")
                || id.contains("sapling")
                || id.contains("wool")
                || id.contains("carpet")
                || id.contains("hay_block")
                || id.contains("bookshelf")
                || id.contains("fence")
                || id.contains("sign")
                || id.contains("banner")
                || id.contains("torch")
                || id.contains("flower")
                || id.contains("grass")
                || id.contains("bush")
                || id.contains("vines");
    }

    private boolean isSafeFluidRollbackMismatch(BlockState beforeState, BlockState afterState, BlockState currentState) {
        if (beforeState == null || afterState == null || currentState == null) return false;

        boolean beforeFluid = isFluidRollbackState(beforeState);
        boolean afterFluid = isFluidRollbackState(afterState);
        boolean currentFluid = isFluidRollbackState(currentState);
        // Applies only when the recorded change involved a fluid on at least one side.
        if (!beforeFluid && !afterFluid) return false;

        // For fluid records, air or any fluid at the position counts as a safe mismatch.
        if (currentState.equals(beforeState) || currentState.equals(afterState)) return true;
        if (currentState.m_60795_()) return true;
        // Any fluid is accepted, not only the recorded one. For example, water before and lava now
        // passes.
        return currentFluid;
    }

    private boolean isSafeTransientRollbackMismatch(BlockState beforeState, BlockState afterState, BlockState currentState) {
        if (beforeState == null || afterState == null || currentState == null) return false;
        if (currentState.equals(beforeState) || currentState.equals(afterState)) return true;

        // Only air counts here, e.g. TNT -> air, and only when the after state was a transient block or fluid.
        if (!currentState.m_60795_()) return false;
        // Reaching here means the current state is air; a before state of air then makes the
        // mismatch safe.
        if (beforeState.m_60795_()) return true;

        // Only the after state's id decides whether the vanished block was transient.
        String afterId = BuiltInRegistries.f_256975_.m_7981_(afterState.m_60734_()).toString().toLowerCase(Locale.ROOT);
        return afterId.contains("tnt")
                || afterId.contains("fire")
                || afterId.contains("banner")
                || afterId.contains("sign")
                || afterId.contains("torch")
                || afterId.contains("button")
                || afterId.contains("lever")
                || afterId.contains("rail")
                || afterId.contains("ladder")
                || afterId.contains("flower")
                || afterId.contains("grass")
                || afterId.contains("fern")
                || afterId.contains("bush")
                || afterId.contains("vines")
                || afterId.contains("roots")
                || afterId.contains("sprouts")
                || isFluidRollbackState(afterState);
    }

    private boolean shouldProtectTransientExplosiveRestore(MinecraftServer server, BlockState beforeState, BlockState afterState) {
        // Applies only to a TNT-like block that was recorded as replaced by air.
        if (!isTransientExplosiveBlock(beforeState) || afterState == null || !afterState.m_60795_()) return false;
        // Pending post-explosion cleanup or repair work, or an explosion recorded within the last
        // 10 ticks, protects the TNT restore.
        if (dropReturnCoordinator.hasPostExplosionDropCleanupZones() || !pendingPostExplosionRepairRecords.isEmpty()) return true;

        // The window is inclusive. For an explosion at 1000, a time of 1010 is protected and 1011
        // is not.
        if (server != null && lastExplosionRecordGameTime >= 0L) {
            long now = server.m_129783_().m_46467_();
            return now - lastExplosionRecordGameTime <= 10L;
        }
        return false;
    }

    private boolean isTransientExplosiveBlock(BlockState state) {
        if (state == null || state.m_60795_()) return false;
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        return id.contains("tnt");
    }

    /**
     * Either argument may be null. Fluid on either side, TNT or a FallingBlock on either side
     * makes the change unstable.
     */
    private boolean isFluidOrUnstableWorldMutation(BlockState beforeState, BlockState afterState) {
        boolean beforeFluid = beforeState != null && !beforeState.m_60819_().m_76178_();
        boolean afterFluid = afterState != null && !afterState.m_60819_().m_76178_();
        if (beforeFluid || afterFluid) return true;
        if (isTransientExplosiveBlock(beforeState) || isTransientExplosiveBlock(afterState)) return true;

        boolean beforeFalling = beforeState != null && beforeState.m_60734_() instanceof FallingBlock;
        boolean afterFalling = afterState != null && afterState.m_60734_() instanceof FallingBlock;
        return beforeFalling || afterFalling;
    }

    /**
     * Only the before state is checked for connectivity. Matching only the block type lets every
     * connection property differ.
     */
    private boolean isSafeConnectivityRollbackMismatch(BlockState beforeState, BlockState currentState) {
        if (beforeState == null || currentState == null) return false;
        if (!isConnectivitySensitiveRollbackState(beforeState)) return false;

        // Fences, walls, glass panes, iron bars and similar blocks can differ only in their
        // connection properties after neighboring blocks change. The same block type is safe.
        return beforeState.m_60734_() == currentState.m_60734_();
    }

    private boolean tryRepairSupportForSensitiveRollback(ServerLevel level, BlockPos pos, BlockState beforeState) {
        if (level == null || pos == null || beforeState == null) return false;
        // Already supported needs no repair and changes nothing.
        if (beforeState.m_60710_(level, pos)) return true;

        // Refresh nearby supports first, then try turning dirt below into a grass block.
        for (Direction direction : Direction.values()) {
            // The six neighbors are resent one by one, and placement is rechecked after each so
            // the loop stops at the first success.
            BlockPos supportPos = pos.m_121945_(direction);
            if (!level.m_46805_(supportPos)) continue;
            BlockState support = level.m_8055_(supportPos);
            if (support.m_60795_()) continue;

            forceSimpleBlockSync(level, supportPos, support);
            if (beforeState.m_60710_(level, pos)) return true;
        }

        BlockPos below = pos.m_7495_();
        if (level.m_46805_(below)) {
            BlockState support = level.m_8055_(below);
            // This is the only step that writes a block; it runs only when the block below is
            // Blocks.f_50493_.
            if (support.m_60713_(Blocks.f_50493_)) {
                BlockState grassBlock = Blocks.f_50440_.m_49966_();
                level.m_7731_(below, grassBlock, 50);
                level.m_5518_().m_7174_(below);
                forceSimpleBlockSync(level, below, grassBlock);
                return beforeState.m_60710_(level, pos);
            }
        }

        return false;
    }

    /**
     * Only an upper half can be repaired this way. The lower half is derived from beforeState with
     * the half switched, then placed, and the result tells whether the upper half now survives.
     */
    private boolean tryRestoreMultipartSupportCompanion(ServerLevel level, BlockPos pos, BlockState beforeState) {
        if (level == null || pos == null || beforeState == null) return false;
        if (!beforeState.m_61138_(BlockStateProperties.f_61401_)) return false;

        DoubleBlockHalf half = beforeState.m_61143_(BlockStateProperties.f_61401_);
        if (half != DoubleBlockHalf.UPPER) return false;

        BlockPos lowerPos = pos.m_7495_();
        if (!level.m_46805_(lowerPos)) return false;

        BlockState lowerState;
        try {
            // A state that rejects the half value gives up without writing anything.
            lowerState = beforeState.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER);
        } catch (RuntimeException ignored) {
            return false;
        }

        BlockState currentLower = level.m_8055_(lowerPos);
        // Never overwrites a lower position that holds something other than air or the expected
        // lower half.
        if (!currentLower.m_60795_() && !statesMatchForRollback(currentLower, lowerState)) return false;

        // Flags are chosen as if the lower half replaced air.
        level.m_7731_(lowerPos, lowerState, rollbackSetBlockFlags(lowerState, Blocks.f_50016_.m_49966_()));
        level.m_5518_().m_7174_(lowerPos);
        forceSimpleBlockSync(level, lowerPos, level.m_8055_(lowerPos));
        return beforeState.m_60710_(level, pos);
    }

    private boolean isSupportSensitiveRollbackState(BlockState state) {
        return VanillaRollbackClassifier.hasSupportDependency(state);
    }

    /**
     * Returns true for states that may be restored before their support is valid.
     */
    private boolean shouldAllowSnapshotRestoreWithoutImmediateSupport(BlockState state) {
        if (state == null || state.m_60795_()) return false;

        // Decorative block entities, physics blocks and attachable blocks such as torches,
        // lanterns, buttons, levers and rails may be restored before their support is valid.
        if (isDecorativeBlockEntityRollbackState(state)) return true;
        if (isGravityOrPhysicsRollbackState(state)) return true;

        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().toLowerCase(Locale.ROOT);
        String className = state.m_60734_().getClass().getName().toLowerCase(Locale.ROOT);
        return id.contains("banner")
                || id.contains("sign")
                || id.contains("hanging")
                || id.contains("skull")
                || id.contains("head")
                || id.contains("lantern")
                || id.contains("torch")
                || id.contains("candle")
                || id.contains("button")
                || id.contains("lever")
                || id.contains("rail")
                || className.contains("banner")
                || className.contains("sign")
                || className.contains("hanging")
                || className.contains("skull")
                || className.contains("lantern")
                || className.contains("torch")
                || className.contains("candle")
                || className.contains("button")
                || className.contains("lever")
                || className.contains("rail");
    }

    private boolean isConnectivitySensitiveRollbackState(BlockState state) {
        return VanillaRollbackClassifier.hasConnectivityBehavior(state);
    }

    private boolean isMultipartRollbackState(BlockState state) {
        return VanillaRollbackClassifier.hasMultipartBehavior(state);
    }

    /**
     * A double block's companion is below an upper half and above a lower half. A bed head's
     * companion lies opposite its facing, and a foot's companion lies toward it. Returns null when
     * neither property pair is present.
     */
    private BlockPos getMultipartCompanionPos(BlockPos pos, BlockState state) {
        if (pos == null || state == null || state.m_60795_()) return null;

        if (state.m_61138_(BlockStateProperties.f_61401_)) {
            DoubleBlockHalf half = state.m_61143_(BlockStateProperties.f_61401_);
            return half == DoubleBlockHalf.UPPER ? pos.m_7495_().m_7949_() : pos.m_7494_().m_7949_();
        }

        if (state.m_61138_(BlockStateProperties.f_61391_) && state.m_61138_(BlockStateProperties.f_61374_)) {
            BedPart part = state.m_61143_(BlockStateProperties.f_61391_);
            Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
            return part == BedPart.HEAD ? pos.m_121945_(facing.m_122424_()).m_7949_() : pos.m_121945_(facing).m_7949_();
        }

        return null;
    }

    /**
     * Flips the half and the bed part when present. A null, air or single-part state is returned
     * unchanged.
     */
    private BlockState getMultipartCompanionExpectedState(BlockState state) {
        if (state == null || state.m_60795_()) return state;

        BlockState expected = state;

        if (expected.m_61138_(BlockStateProperties.f_61401_)) {
            DoubleBlockHalf half = expected.m_61143_(BlockStateProperties.f_61401_);
            expected = expected.m_61124_(BlockStateProperties.f_61401_, half == DoubleBlockHalf.UPPER
                    ? DoubleBlockHalf.LOWER
                    : DoubleBlockHalf.UPPER);
        }

        if (expected.m_61138_(BlockStateProperties.f_61391_)) {
            BedPart part = expected.m_61143_(BlockStateProperties.f_61391_);
            expected = expected.m_61124_(BlockStateProperties.f_61391_, part == BedPart.HEAD
                    ? BedPart.FOOT
                    : BedPart.HEAD);
        }

        return expected;
    }

    /**
     * An unsafe target or a null expected state sends nothing.
     */
    private void forceSimpleBlockSync(ServerLevel level, BlockPos pos, BlockState expectedState) {
        if (!isSafeLoadedBlockSyncTarget(level, pos)) return;
        if (expectedState == null) return;

        // The block state is not written again; this only resends the block to nearby players.
        sendBlockUpdateToNearbyPlayers(level, pos);
    }

    /**
     * Null inputs, a y below m_141937_ and a y at or above m_151558_ are all rejected before
     * m_46805_ is consulted.
     */
    private boolean isSafeLoadedBlockSyncTarget(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        int y = pos.m_123342_();
        if (y < level.m_141937_() || y >= level.m_151558_()) {
            return false;
        }

        return level.m_46805_(pos);
    }

    /**
     * Neighbours are rebuilt before the centre so the centre sees their updated states. They are
     * rebuilt again afterwards so they react to the centre's new state. That is 13 calls per area.
     */
    private void rebuildConnectivityArea(ServerLevel level, BlockPos center) {
        if (level == null || center == null) {
            return;
        }

        for (Direction direction : Direction.values()) {
            rebuildConnectivityStateAt(level, center.m_121945_(direction));
        }

        rebuildConnectivityStateAt(level, center);

        for (Direction direction : Direction.values()) {
            rebuildConnectivityStateAt(level, center.m_121945_(direction));
        }
    }

    /**
     * If the restored state is multipart, its companion is restored. If the position was air
     * before and multipart after, the companion left by the placed block is removed instead.
     */
    private void applyMultipartCompanionAfterRestore(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState) {
        if (level == null || pos == null) {
            return;
        }

        if (isMultipartRollbackState(beforeState)) {
            restoreMultipartCompanion(level, pos, beforeState);
            return;
        }

        if (beforeState != null && beforeState.m_60795_() && isMultipartRollbackState(afterState)) {
            deleteMultipartCompanionAfterRollback(level, pos, afterState);
        }
    }

    /**
     * Fills the companion from beforeState ahead of the restore. It writes only if the companion
     * is currently air or the same block, so a different block standing there is left untouched.
     */
    private void prepareMultipartCompanionBeforeRestore(ServerLevel level, BlockPos pos, BlockState beforeState, BlockState afterState) {
        if (level == null || pos == null || beforeState == null || beforeState.m_60795_()) {
            return;
        }

        if (!isMultipartRollbackState(beforeState)) {
            return;
        }

        BlockPos companionPos = getMultipartCompanionPos(pos, beforeState);
        BlockState companionExpected = getMultipartCompanionExpectedState(beforeState);
        if (companionPos == null || companionExpected == null || !level.m_46805_(companionPos)) {
            return;
        }

        BlockState currentCompanion = level.m_8055_(companionPos);
        if (statesMatchForRollback(currentCompanion, companionExpected)) {
            return;
        }
        if (!currentCompanion.m_60795_() && currentCompanion.m_60734_() != companionExpected.m_60734_()) {
            return;
        }

        // The state is re-read after the write so clients receive what the level actually holds.
        level.m_7731_(companionPos, companionExpected, 50);
        level.m_5518_().m_7174_(companionPos);
        forceSimpleBlockSync(level, companionPos, level.m_8055_(companionPos));
    }

    private void restoreMultipartCompanion(ServerLevel level, BlockPos pos, BlockState expectedState) {
        BlockPos companionPos = getMultipartCompanionPos(pos, expectedState);
        BlockState companionExpected = getMultipartCompanionExpectedState(expectedState);
        if (companionPos == null || companionExpected == null || !level.m_46805_(companionPos)) {
            return;
        }

        BlockState current = level.m_8055_(companionPos);
        // An exact match still resyncs clients. This uses equals, while the pre-restore path uses
        // statesMatchForRollback.
        if (current.equals(companionExpected)) {
            forceSimpleBlockSync(level, companionPos, current);
            return;
        }

        if (!current.m_60795_() && current.m_60734_() != companionExpected.m_60734_()) {
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Multipart companion protected: dim={}, pos={}, expected={}, current={}",
                        level.m_46472_().m_135782_(),
                        companionPos,
                        blockStateId(companionExpected),
                        blockStateId(current));
            }
            return;
        }

        level.m_7731_(companionPos, companionExpected, 50);
        level.m_5518_().m_7174_(companionPos);
        forceSimpleBlockSync(level, companionPos, level.m_8055_(companionPos));
    }

    private void deleteMultipartCompanionAfterRollback(ServerLevel level, BlockPos pos, BlockState afterState) {
        BlockPos companionPos = getMultipartCompanionPos(pos, afterState);
        if (companionPos == null || !level.m_46805_(companionPos)) {
            return;
        }

        BlockState current = level.m_8055_(companionPos);
        if (current.m_60795_()) {
            return;
        }

        // The companion is removed only if it is the same block as afterState. Any other block
        // there survives.
        if (current.m_60734_() != afterState.m_60734_()) {
            return;
        }

        level.m_7731_(companionPos, Blocks.f_50016_.m_49966_(), 50);
        level.m_5518_().m_7174_(companionPos);
        // The air state is sent directly and is not re-read from the level.
        forceSimpleBlockSync(level, companionPos, Blocks.f_50016_.m_49966_());
    }

    /**
     * States that are not connectivity-sensitive are only resynced. Sensitive ones are recomputed
     * from their neighbours first.
     */
    private void rebuildConnectivityStateAt(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos)) {
            return;
        }

        BlockState state = level.m_8055_(pos);
        if (!isConnectivitySensitiveRollbackState(state)) {
            forceSimpleBlockSync(level, pos, state);
            return;
        }

        // The rebuilt state is written only when it is non-null, differs from the current state
        // and is not air. So this path can change a block but never delete it.
        BlockState rebuilt = rebuildStateFromNeighbors(level, pos, state);
        if (rebuilt != null && !rebuilt.equals(state) && !rebuilt.m_60795_()) {
            level.m_7731_(pos, rebuilt, 114);
            state = level.m_8055_(pos);
        }

        // m_46672_ runs with the final block even when nothing was rewritten.
        level.m_46672_(pos, state.m_60734_());
        forceSimpleBlockSync(level, pos, state);
    }

    /**
     * Folds m_60728_ over all six directions and skips neighbours that fail m_46805_. If any step
     * yields null or air, the original state is returned, so a partial fold never turns the block
     * into air.
     */
    private BlockState rebuildStateFromNeighbors(ServerLevel level, BlockPos pos, BlockState state) {
        if (level == null || pos == null || state == null) {
            return state;
        }

        BlockState result = state;
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.m_121945_(direction);
            if (!level.m_46805_(neighborPos)) {
                continue;
            }

            BlockState neighborState = level.m_8055_(neighborPos);
            result = result.m_60728_(direction, neighborState, level, pos, neighborPos);
            if (result == null || result.m_60795_()) {
                return state;
            }
        }

        return result;
    }

    private void forceFluidAreaSync(ServerLevel level, BlockPos center, int radius) {
        fluidReturnCoordinator.forceFluidAreaSync(level, center, radius);
    }

    private void tickPendingFluidWakeWork(MinecraftServer server, int maxTasks) {
        fluidReturnCoordinator.tickPendingFluidWakeWork(server, maxTasks, 20);
    }

    /**
     * The range is serverViewDistance floored at 2, plus 2, times 16 blocks, measured from the
     * block centre. For example, a view distance of 10 gives 192 blocks, which is 36864 squared,
     * and 0 is treated as 2, giving 64 blocks. Removed players and players with a null f_8906_ are
     * skipped.
     */
    private void sendBlockUpdateToNearbyPlayers(ServerLevel level, BlockPos pos) {
        if (!isSafeLoadedBlockSyncTarget(level, pos) || level.m_7654_() == null) {
            return;
        }

        int serverViewDistance = Math.max(2, level.m_7654_().m_6846_().m_11312_());
        double packetRange = (serverViewDistance + 2) * 16.0D;
        double packetRangeSqr = packetRange * packetRange;

        ClientboundBlockUpdatePacket packet = new ClientboundBlockUpdatePacket(level, pos);

        double x = pos.m_123341_() + 0.5D;
        double y = pos.m_123342_() + 0.5D;
        double z = pos.m_123343_() + 0.5D;

        for (ServerPlayer player : level.m_6907_()) {
            if (player == null || player.m_213877_() || player.f_8906_ == null) {
                continue;
            }

            double distanceSq = player.m_20275_(x, y, z);
            if (distanceSq > packetRangeSqr) {
                continue;
            }

            player.f_8906_.m_9829_(packet);
        }
    }

    /**
     * Uses a fixed 96-block sphere (9216 squared) that does not depend on view distance. If no
     * packet is built, nothing is sent.
     */
    private void sendBlockEntityDataToNearbyPlayers(ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        if (level == null || pos == null || blockEntity == null) {
            return;
        }

        ClientboundBlockEntityDataPacket packet = ClientboundBlockEntityDataPacket.m_195640_(blockEntity);
        if (packet == null) {
            return;
        }

        double cx = pos.m_123341_() + 0.5D;
        double cy = pos.m_123342_() + 0.5D;
        double cz = pos.m_123343_() + 0.5D;
        double maxDistanceSqr = 96.0D * 96.0D;

        for (ServerPlayer player : level.m_6907_()) {
            double dx = player.m_20185_() - cx;
            double dy = player.m_20186_() - cy;
            double dz = player.m_20189_() - cz;
            if ((dx * dx) + (dy * dy) + (dz * dz) <= maxDistanceSqr) {
                player.f_8906_.m_9829_(packet);
            }
        }
    }

    private void logSimpleBlockRollbackDetail(
            String result,
            ServerLevel level,
            BlockPos pos,
            BlockState beforeState,
            BlockState afterState,
            BlockState currentState
    ) {
        if (!ReLoopConfig.enableDebugLog() || level == null) {
            return;
        }

        MinecraftServer server = level.m_7654_();
        if (!shouldLogReturnDebug(server)) {
            suppressedBlockRollbackDetailLogs++;
            return;
        }
        if (suppressedBlockRollbackDetailLogs > 0) {
            ReLoop.LOGGER.debug(
                    "[Re:Loop] Simple block rollback detail suppressed: count={}",
                    suppressedBlockRollbackDetailLogs
            );
            suppressedBlockRollbackDetailLogs = 0;
        }

        // Classification here only feeds the log text, and the extra arguments are passed as null.
        BlockRollbackPlan plan = VanillaRollbackClassifier.classify(beforeState, afterState, null, null);
        ReLoop.LOGGER.debug(
                "[Re:Loop] Simple block rollback detail: result={}, action={}, change={}, phase={}, flags={}, dim={}, pos={}, before={}, after={}, current={}",
                result,
                plan.action(),
                plan.changeKind(),
                plan.phase(),
                plan.flagsText(),
                level.m_46472_().m_135782_(),
                pos,
                blockStateId(beforeState),
                blockStateId(afterState),
                blockStateId(currentState)
        );
    }

    /**
     * The registry key followed by the property map text. A null state yields "null".
     */
    private String blockStateId(BlockState state) {
        if (state == null) {
            return "null";
        }

        return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())) + state.m_61148_().toString();
    }

    /**
     * Strict safety off means every change is SAFE, and a null on either side means UNSAFE. An
     * air/non-air flip is SAFE before any other test. If either side is fluid or waterlogged the
     * change is SAFE and the later tests are skipped. Otherwise the checks run in order: block
     * entity, then gravity, then complex shape, and the first match wins. Gravity and complex
     * shape apply only when their config allowance is off.
     */
    private BlockLedgerSafetyResult getBlockLedgerSafetyResult(BlockState beforeState, BlockState afterState) {
        if (!ReLoopConfig.enableStrictBlockLedgerSafety()) {
            return BlockLedgerSafetyResult.SAFE;
        }

        if (beforeState == null || afterState == null) {
            return BlockLedgerSafetyResult.UNSAFE;
        }

        if (beforeState.m_60795_() != afterState.m_60795_()) {
            return BlockLedgerSafetyResult.SAFE;
        }

        if (!isFluidOrWaterloggedRollback(beforeState) && !isFluidOrWaterloggedRollback(afterState)) {
            if (beforeState.m_155947_() || afterState.m_155947_()) {
                return BlockLedgerSafetyResult.BLOCK_ENTITY;
            }

            if (!ReLoopConfig.allowGravityBlockLedgerRecords()
                    && (isGravityBlock(beforeState) || isGravityBlock(afterState))) {
                return BlockLedgerSafetyResult.GRAVITY;
            }

            if (!ReLoopConfig.allowComplexShapeBlockLedgerRecords()
                    && (hasComplexMultiPartHint(beforeState) || hasComplexMultiPartHint(afterState))) {
                return BlockLedgerSafetyResult.COMPLEX;
            }

            return BlockLedgerSafetyResult.SAFE;
        }

        return BlockLedgerSafetyResult.SAFE;
    }

    /**
     * SAFE falls to the default branch and records nothing.
     */
    private void recordBlockLedgerRejection(ReLoopWorldData worldData, BlockLedgerSafetyResult result) {
        switch (result) {
            case BLOCK_ENTITY -> worldData.recordBlockLedgerRejectedBlockEntity();
            case FLUID -> worldData.recordBlockLedgerRejectedFluid();
            case GRAVITY -> worldData.recordBlockLedgerRejectedGravity();
            case COMPLEX -> worldData.recordBlockLedgerRejectedComplex();
            case UNSAFE -> worldData.recordBlockLedgerRejectedUnsafe();
            default -> {
            }
        }
    }

    private boolean hasFluidState(BlockState state) {
        FluidState fluidState = state.m_60819_();
        return fluidState != null && !fluidState.m_76178_();
    }

    private boolean isGravityBlock(BlockState state) {
        return state.m_60734_() instanceof FallingBlock;
    }

    /**
     * This is a name-based heuristic. Class names containing "machine", "contraption",
     * "multiblock", "door" or "bed" match, as do properties named "bed_part", "part" or "hinge".
     * Locale.ROOT keeps the lowercasing independent of the server's default locale.
     */
    private boolean hasComplexMultiPartHint(BlockState state) {
        String className = state.m_60734_().getClass().getName().toLowerCase(Locale.ROOT);
        if (className.contains("machine") || className.contains("contraption") || className.contains("multiblock")) {
            return true;
        }

        for (Property<?> property : state.m_61147_()) {
            String name = property.m_61708_().toLowerCase(Locale.ROOT);
            if ("bed_part".equals(name) || "part".equals(name) || "hinge".equals(name)) {
                return true;
            }
        }

        return className.contains("door") || className.contains("bed");
    }

    /**
     * Runs the same checks as prepareGlobalReturnOperation without starting anything. A failure
     * still records its reason on worldData.
     */
    public boolean canPrepareGlobalReturnOperation(ServerPlayer triggerPlayer) {
        ReLoopWorldData worldData = ReLoopWorldData.get(triggerPlayer.m_20194_());
        return validateGlobalReturnOperation(triggerPlayer, worldData);
    }

    public boolean prepareGlobalReturnOperation(ServerPlayer triggerPlayer) {
        ReLoopWorldData worldData = ReLoopWorldData.get(triggerPlayer.m_20194_());
        if (!validateGlobalReturnOperation(triggerPlayer, worldData)) {
            return false;
        }

        // The flag makes a concurrent or nested return fail validation. The finally clears it even
        // on an exception.
        returnOperationActive = true;
        try {
            return restoreConnectedPlayersFromCheckpoint(triggerPlayer);
        } finally {
            returnOperationActive = false;
        }
    }

    /**
     * Checks run in a fixed order, and only the first failing check's reason is recorded.
     */
    private boolean validateGlobalReturnOperation(ServerPlayer triggerPlayer, ReLoopWorldData worldData) {
        if (returnOperationActive || worldData.isRestoring()) {
            worldData.markRestoreFailure("return_operation_already_active");
            return false;
        }

        if (!ReLoopConfig.enableReturnSystem()) {
            worldData.markRestoreFailure("restore_disabled");
            return false;
        }

        if (!worldData.isCheckpointUsableForReturn()) {
            worldData.markRestoreFailure("checkpoint_not_ready");
            return false;
        }

        PlayerLoopData triggerData = worldData.getOrCreatePlayer(triggerPlayer.m_20148_());
        if (!triggerData.hasReturnByDeath()) {
            worldData.markRestoreFailure("trigger_not_return_holder");
            return false;
        }

        if (!canRestorePlayerFromCheckpoint(triggerPlayer, worldData)) {
            worldData.markRestoreFailure("trigger_not_restorable");
            return false;
        }

        return canRestoreConnectedPlayersFromCheckpoint(triggerPlayer, worldData);
    }

    /**
     * The order of these steps is relied on. The container flush runs once before restoring is
     * marked and again inside the restoring window, after the cleanup steps.
     * restoreBlockEntityContainersForReturn also runs on both sides of the block rollback, so the
     * second call sees the blocks that the rollback left.
     */
    public boolean restorePlayerFromCheckpoint(ServerPlayer player) {
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        if (returnOperationActive || worldData.isRestoring()) {
            worldData.markRestoreFailure("return_operation_already_active");
            return false;
        }

        if (!ReLoopConfig.enableReturnSystem()) {
            worldData.markRestoreFailure("restore_disabled");
            return false;
        }

        if (!worldData.isCheckpointUsableForReturn()) {
            worldData.markRestoreFailure("checkpoint_not_ready");
            return false;
        }

        if (!canRestorePlayerFromCheckpoint(player, worldData)) {
            worldData.markRestoreFailure("player_not_restorable");
            return false;
        }

        containerReturnCoordinator.flushForReturn(player.m_20194_(), returnCleanupCoordinator);
        flushBlockStateTrackingBeforeReturn(player.m_20194_());
        markOfflinePlayersPendingReturnRestore(player.m_20194_(), worldData);
        returnCleanupCoordinator.beginReturnCleanup(player.m_20194_());
        activatePendingPostExplosionRepair(player.m_20194_());

        ServerPlayer restoredPlayer;
        // worldData.isRestoring() is true only for this block, so a nested restore is refused with
        // "return_operation_already_active". The finally clears it even if a step throws. The
        // player-data steps below run after it is cleared.
        worldData.setRestoring(true);
        try {
            // Living spawns are cleaned up before the game time goes back: their records carry the
            // time they spawned, and the cleanup keeps only those stamped up to the present time.
            cleanupPostCheckpointLivingEntitiesForReturn(player.m_20194_());
            restoreTimelineStateForReturn(player.m_20194_(), worldData);
            cleanupTossedItemsForReturn(player.m_20194_());
            cleanupTransientExplosiveEntitiesForReturn(player.m_20194_());
            cleanupTemporalEntitiesForReturn(player.m_20194_());
            cleanupPostCheckpointDecorationEntitiesForReturn(player.m_20194_());
            cleanupPostCheckpointItemsForReturn(player.m_20194_());
            generatedWorldAreaTracker.cleanupForReturn(player.m_20194_());
            cleanupFallingBlocksForReturn(player.m_20194_());
            restoreCheckpointFallingBlocksForReturn(player.m_20194_());
            cleanupPostCheckpointFireForReturn(player.m_20194_());
            experienceOrbReturnRestorer.cleanupForReturn(player.m_20194_(), returnCleanupCoordinator);
            cleanupBlockDropItemsForReturn(player.m_20194_());
            containerReturnCoordinator.flushForReturn(player.m_20194_(), returnCleanupCoordinator);
            restoreBlockEntityContainersForReturn(player.m_20194_());
            startSimpleBlockRollbackForReturn(player.m_20194_(), worldData);
            restoreBlockEntityContainersForReturn(player.m_20194_());
            bossFightDirector.restoreForReturn(player.m_20194_());
            restoreCheckpointExplosiveEntitiesForReturn(player.m_20194_());
            restoreCheckpointTemporalEntitiesForReturn(player.m_20194_());
            restoreCheckpointDecorationEntitiesForReturn(player.m_20194_());
            restoreCheckpointLivingEntitiesForReturn(player.m_20194_());
            // Later steps use the returned player rather than the argument.
            restoredPlayer = restorePlayerSnapshotOnly(player, worldData);
        } finally {
            worldData.setRestoring(false);
        }

        if (restoredPlayer != null) {
            // The inventory snapshot is applied both before and after restorePickedItemsForReturn,
            // so the state that step leaves is overwritten by the snapshot again.
            restorePlayerInventoryAndExternalStateFromSnapshot(restoredPlayer, worldData);
            restorePickedItemsForReturn(restoredPlayer.m_20194_(), worldData);
            restorePlayerInventoryAndExternalStateFromSnapshot(restoredPlayer, worldData);
            PlayerLoopData restoredData = worldData.getOrCreatePlayer(restoredPlayer.m_20148_());
            restoredData.incrementLoopCount();
            restoredData.markReturnAt(restoredPlayer.m_20194_().m_129783_().m_46467_());
            applyLoopProgression(restoredPlayer, restoredData);
            applyPostReturnSafetyCleanup(restoredPlayer);
            restorePlayerPhysicalStateFromSnapshot(restoredPlayer, worldData);
            forcePostReturnInteractionSync(restoredPlayer);
            applyPostReturnVanillaEffects(restoredPlayer);
            triggerReturnFogEffect(restoredPlayer, restoredData);
            triggerDeathPressureEffect(restoredPlayer, restoredData);
            PlayerReturnVerifier.schedule(restoredPlayer);
            restoredData.markDeathPressureReturnHandled();
            restoredData.resetCheckpointAdvancementCount();
            restoredData.resetCheckpointImpact();
            worldData.markRestoreSuccess();
            clearFailedLoopRuntimeMemoryAfterSuccessfulReturn(restoredPlayer.m_20194_(), worldData);
            // m_77762_ is called after every data change above.
            worldData.m_77762_();
        } else {
            // On a null result the world-side steps above have already run and are not undone.
            // Only the failure reason is recorded.
            worldData.markRestoreFailure("snapshot_restore_failed");
        }

        return restoredPlayer != null;
    }

    /**
     * Players that do not require a restore are skipped. One required player that cannot be
     * restored fails the whole return, and no required players at all, including an empty list,
     * also fails.
     */
    private boolean canRestoreConnectedPlayersFromCheckpoint(ServerPlayer triggerPlayer, ReLoopWorldData worldData) {
        boolean hasRequiredPlayer = false;
        List<ServerPlayer> connectedPlayers = triggerPlayer.m_20194_().m_6846_().m_11314_();
        for (ServerPlayer connectedPlayer : connectedPlayers) {
            if (!requiresReturnRestore(connectedPlayer, worldData)) {
                continue;
            }

            hasRequiredPlayer = true;
            if (!canRestorePlayerFromCheckpoint(connectedPlayer, worldData)) {
                worldData.markRestoreFailure("required_player_not_restorable");
                return false;
            }
        }

        if (!hasRequiredPlayer) {
            worldData.markRestoreFailure("no_required_players");
            return false;
        }

        return true;
    }

    /**
     * Returns true only when all required players were restored or queued and the post-return
     * steps ran.
     */
    private boolean restoreConnectedPlayersFromCheckpoint(ServerPlayer triggerPlayer) {
        // Restore is refused, with a recorded reason, when the return system is disabled or the
        // checkpoint is not yet usable.
        ReLoopWorldData worldData = ReLoopWorldData.get(triggerPlayer.m_20194_());
        if (!ReLoopConfig.enableReturnSystem()) {
            worldData.markRestoreFailure("restore_disabled");
            return false;
        }
        if (!worldData.isCheckpointUsableForReturn()) {
            worldData.markRestoreFailure("checkpoint_not_ready");
            return false;
        }
        List<ServerPlayer> connectedPlayers = triggerPlayer.m_20194_().m_6846_().m_11314_();
        List<ServerPlayer> requiredPlayers = new ArrayList<>();
        List<ServerPlayer> restoredPlayers = new ArrayList<>();
        // This check fails without recording a restore failure reason, unlike the two checks
        // above.
        if (!canRestoreConnectedPlayersFromCheckpoint(triggerPlayer, worldData)) {
            return false;
        }
        for (ServerPlayer connectedPlayer : connectedPlayers) {
            if (!requiresReturnRestore(connectedPlayer, worldData)) {
                continue;
            }
            requiredPlayers.add(connectedPlayer);
        }
        // Gains are calculated before any flush, cleanup or restore call in this method runs.
        Map<UUID, Integer> monochromeGains = calculateMonochromeExposureGains(triggerPlayer, requiredPlayers, worldData);
        containerReturnCoordinator.flushForReturn(triggerPlayer.m_20194_(), returnCleanupCoordinator);
        flushBlockStateTrackingBeforeReturn(triggerPlayer.m_20194_());
        markOfflinePlayersPendingReturnRestore(triggerPlayer.m_20194_(), worldData);
        // Cleanup begins before the restoring flag is set. Later steps and the success cleanup
        // only tick coordinator work while it is active.
        returnCleanupCoordinator.beginReturnCleanup(triggerPlayer.m_20194_());
        activatePendingPostExplosionRepair(triggerPlayer.m_20194_());
        // The restoring flag is set only inside the try, and the finally clears it on every exit,
        // including the early false return when a player snapshot fails.
        worldData.setRestoring(true);
        boolean restoredAll = false;
        try {
            // Living spawns are cleaned up before the game time goes back: their records carry the
            // time they spawned, and the cleanup keeps only those stamped up to the present time.
            cleanupPostCheckpointLivingEntitiesForReturn(triggerPlayer.m_20194_());
            restoreTimelineStateForReturn(triggerPlayer.m_20194_(), worldData);
            cleanupTossedItemsForReturn(triggerPlayer.m_20194_());
            cleanupTransientExplosiveEntitiesForReturn(triggerPlayer.m_20194_());
            cleanupTemporalEntitiesForReturn(triggerPlayer.m_20194_());
            cleanupPostCheckpointDecorationEntitiesForReturn(triggerPlayer.m_20194_());
            cleanupPostCheckpointItemsForReturn(triggerPlayer.m_20194_());
            generatedWorldAreaTracker.cleanupForReturn(triggerPlayer.m_20194_());
            cleanupFallingBlocksForReturn(triggerPlayer.m_20194_());
            restoreCheckpointFallingBlocksForReturn(triggerPlayer.m_20194_());
            cleanupPostCheckpointFireForReturn(triggerPlayer.m_20194_());
            experienceOrbReturnRestorer.cleanupForReturn(triggerPlayer.m_20194_(), returnCleanupCoordinator);
            cleanupBlockDropItemsForReturn(triggerPlayer.m_20194_());
            // This second flush runs after all the entity, fire, orb and drop cleanup steps above,
            // so the container restore below follows it.
            containerReturnCoordinator.flushForReturn(triggerPlayer.m_20194_(), returnCleanupCoordinator);
            // Containers are restored both before and after the simple block rollback starts.
            restoreBlockEntityContainersForReturn(triggerPlayer.m_20194_());
            startSimpleBlockRollbackForReturn(triggerPlayer.m_20194_(), worldData);
            restoreBlockEntityContainersForReturn(triggerPlayer.m_20194_());
            bossFightDirector.restoreForReturn(triggerPlayer.m_20194_());
            restoreCheckpointExplosiveEntitiesForReturn(triggerPlayer.m_20194_());
            restoreCheckpointTemporalEntitiesForReturn(triggerPlayer.m_20194_());
            restoreCheckpointDecorationEntitiesForReturn(triggerPlayer.m_20194_());
            restoreCheckpointLivingEntitiesForReturn(triggerPlayer.m_20194_());
            for (ServerPlayer requiredPlayer : requiredPlayers) {
                int monochromeGain = monochromeGains.getOrDefault(requiredPlayer.m_20148_(), 0).intValue();
                // Players still on the respawn screen are restored once the client respawns.
                if (isWaitingForClientRespawn(requiredPlayer)) {
                    queueRespawnRestore(requiredPlayer, monochromeGain);
                    continue;
                }
                ServerPlayer restoredPlayer = restorePlayerSnapshotOnly(requiredPlayer, worldData);
                // A failed snapshot returns false after every world cleanup and restore step above
                // has already run. Players restored earlier in this loop then get none of the
                // post-return steps, loop count or success marking below.
                if (restoredPlayer == null) {
                    worldData.markRestoreFailure("snapshot_restore_failed");
                    return false;
                }
                restoredPlayers.add(restoredPlayer);
            }
            restoredAll = true;
        } finally {
            worldData.setRestoring(false);
        }
        // Post-return steps and the success marking run only when every required player was either
        // restored or queued for respawn.
        if (restoredAll) {
            for (ServerPlayer restoredPlayer : restoredPlayers) {
                // Inventory and external state are restored before and again after picked items
                // are restored. Each player therefore gets this pass twice.
                restorePlayerInventoryAndExternalStateFromSnapshot(restoredPlayer, worldData);
            }
            restorePickedItemsForReturn(triggerPlayer.m_20194_(), worldData);
            for (ServerPlayer restoredPlayer : restoredPlayers) {
                restorePlayerInventoryAndExternalStateFromSnapshot(restoredPlayer, worldData);
                PlayerLoopData requiredData = worldData.getOrCreatePlayer(restoredPlayer.m_20148_());
                requiredData.incrementLoopCount();
                requiredData.markReturnAt(restoredPlayer.m_20194_().m_129783_().m_46467_());
                applyLoopProgression(restoredPlayer, requiredData);
                applyMonochromeExposure(restoredPlayer, requiredData,
                        monochromeGains.getOrDefault(restoredPlayer.m_20148_(), 0).intValue());
                // The effects and awakening read requiredData before the death-pressure and
                // checkpoint counters are reset at the end of this loop.
                processReturnAwakening(restoredPlayer, requiredData);
                applyPostReturnSafetyCleanup(restoredPlayer);
                restorePlayerPhysicalStateFromSnapshot(restoredPlayer, worldData);
                // Interaction sync is forced after the physical state is restored.
                forcePostReturnInteractionSync(restoredPlayer);
                applyPostReturnVanillaEffects(restoredPlayer);
                triggerReturnFogEffect(restoredPlayer, requiredData);
                triggerDeathPressureEffect(restoredPlayer, requiredData);
                // Verification is scheduled before the return-handled and reset markers are set on
                // the player data.
                PlayerReturnVerifier.schedule(restoredPlayer);
                requiredData.markDeathPressureReturnHandled();
                requiredData.resetCheckpointAdvancementCount();
                requiredData.resetCheckpointImpact();
            }
            worldData.markRestoreSuccess();
            clearFailedLoopRuntimeMemoryAfterSuccessfulReturn(triggerPlayer.m_20194_(), worldData);
            worldData.m_77762_();
        }
        return restoredAll;
    }

    /**
     * Returns false for null world data. Otherwise any ledger record, staging, queued, unloaded or
     * verification work counts as pending.
     */
    private boolean hasPendingBlockRollbackWork(ReLoopWorldData worldData) {
        return worldData != null
                && (worldData.hasBlockImpactLedgerRecords()
                || blockRollbackLedgerStagingActive
                || !pendingSimpleBlockRollbackRecords.isEmpty()
                || countPendingUnloadedBlockRollbackRecords() > 0
                || !pendingBlockRollbackVerifications.isEmpty()
                || !pendingBlockRollbackVerificationOverflow.isEmpty());
    }

    private void restoreTimelineStateForReturn(MinecraftServer server, ReLoopWorldData worldData) {
        if (server == null || worldData == null) {
            return;
        }
        worldData.restoreTimelineState(server);
        scheduleTimelineStateVerification(server);
    }

    private void scheduleTimelineStateVerification(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // Math.max means a new schedule never shortens passes that are already pending. The first
        // pass runs one tick later.
        pendingTimelineStateVerifyPasses = Math.max(pendingTimelineStateVerifyPasses, TIMELINE_STATE_VERIFY_PASS_COUNT);
        nextTimelineStateVerifyGameTime = now + TIMELINE_STATE_VERIFY_INTERVAL_TICKS;
    }

    // Re-applies the checkpoint timeline state once per tick for the scheduled number of passes.
    private void tickTimelineStateVerification(MinecraftServer server) {
        if (server == null || pendingTimelineStateVerifyPasses <= 0) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // A stored time of -1 means the next pass is not held back by game time.
        if (nextTimelineStateVerifyGameTime >= 0L && now < nextTimelineStateVerifyGameTime) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        // Losing the active checkpoint cancels every remaining pass rather than pausing them.
        if (!worldData.hasActiveCheckpoint()) {

            pendingTimelineStateVerifyPasses = 0;
            nextTimelineStateVerifyGameTime = -1L;
            return;
        }

        worldData.restoreTimelineState(server);
        pendingTimelineStateVerifyPasses--;
        if (pendingTimelineStateVerifyPasses <= 0) {
            nextTimelineStateVerifyGameTime = -1L;
        } else {
            // Game time is read again after the restore call instead of reusing now.
            nextTimelineStateVerifyGameTime = server.m_129783_().m_46467_() + TIMELINE_STATE_VERIFY_INTERVAL_TICKS;
        }
    }

    /**
     * After a successful return, this drains return work once more while the cleanup coordinator
     * is active. It then clears per-loop runtime state, except collections still backing
     * unresolved deferred debt.
     */
    private void clearFailedLoopRuntimeMemoryAfterSuccessfulReturn(MinecraftServer server, ReLoopWorldData worldData) {
        if (server != null) {
            buildReturnVerificationReport().maybeLog(server, "before_success_cleanup");
        }

        // Item, container and orb work is ticked only while the cleanup coordinator reports
        // active. Deferred container and orb debt is ticked regardless.
        if (server != null && returnCleanupCoordinator.isActive()) {
            itemReturnRestorer.tickReturnItemWork(server, returnCleanupCoordinator);
        }
        if (server != null && returnCleanupCoordinator.isActive()) {
            blockEntityContainerReturnRestorer.tickReturnWork(server, returnCleanupCoordinator);
        }
        if (server != null) {
            blockEntityContainerReturnRestorer.tickDeferredReturnWork(server);
        }
        dropReturnCoordinator.beginPostReturnCleanup();
        if (server != null && returnCleanupCoordinator.isActive()) {
            experienceOrbReturnRestorer.tickReturnOrbWork(server, returnCleanupCoordinator);
        }
        if (server != null) {
            experienceOrbReturnRestorer.tickDeferredReturnOrbDebt(server);
        }
        if (server != null && returnCleanupCoordinator.isActive()) {
            runWithEntityRollbackMutationGuard(() ->
                    entityReturnRestorer.tickPostReturnLivingEntityVerification(
                            server,
                            returnCleanupCoordinator
                    ));
        }

        entityReturnRestorer.clearRuntime();

        // Falling-block records are kept while deferred cleanup debt remains, since that debt
        // still refers to them.
        if (deferredFallingBlockCleanupDebt.isEmpty()) {
            trackedFallingBlockRecords.clear();
        }
        if (pendingCheckpointFallingBlockRestores.isEmpty()
                && deferredCheckpointFallingBlockRestoreDebt.isEmpty()) {
            pendingCheckpointFallingBlockRestores.clear();
        }
        lastFallingBlockTrackTick = -1L;

        clearFireCombustionWatchRuntime();
        // Fire cleanup is switched off only when no tracked fire block and no deferred fire debt
        // remain.
        if (postCheckpointFireBlocks.isEmpty() && deferredPostCheckpointFireDebt.isEmpty()) {
            postCheckpointFireCleanupActive = false;
        }

        // Ids and origins are kept while deferred explosive debt remains, because
        // tickDeferredTransientExplosiveCleanupDebt looks up origins by id.
        if (deferredTransientExplosiveCleanupDebt.isEmpty()) {
            transientExplosiveEntityIds.clear();
            transientExplosiveOrigins.clear();
        }

        lastCheckpointExplosiveTrackTick = -1L;
        dropReturnCoordinator.clearRuntimeIfResolved();
        postExplosionRepairTicks = 0;
        postExplosionRepairDeferredPasses = 0;
        pendingPostExplosionRepairRecords.clear();
        pendingPostExplosionRepairRecordKeys.clear();
        passiveBlockWatchCoordinator.clearLiveAdvisoryStateAfterReturn();

        generatedWorldAreaTracker.clear();
        pendingSleepCheckpoints.clear();
        pendingCheckpointEntityCaptures.clear();
        recentLootrContainerInteractions.clear();
        nextReturnDebtTicketGameTime.clear();
        entityMutationStormChunks.clear();
        entityMutationStormFallingBlockCounts.clear();
        worldMutationStormChunks.clear();
        stagedWorldMutationStormBlockLedgerRecords.clear();
        hotChunkMutationRecords.clear();
        pendingUniversalBlockMutations.clear();
        lastWorldMutationStormLedgerFlushLogTick = -1L;
        lastPostReturnCriticalDebtGameTime = -1L;
        lastHotChunkDebugLogTick = -1L;
        lastWorldMutationStormOverflowMarkTick = -1L;
        lastSimpleBlockImpactIntakePressureMarkTick = -1L;
        lastSimpleBlockImpactIntakeDebugLogTick = -1L;
        currentReLoopTickStartNanos = -1L;
        lastReLoopBudgetLogGameTime = -1L;
        reLoopSectionProfiles.clear();
        pendingWarmupPlayerInitialization.clear();
        worldEntryWarmupUntilGameTime = -1L;
        lastWorldEntryWarmupLogGameTime = -1L;
        playerChunkVisits.clear();
        // Chunk visit and audit state is cleared here so the next loop starts from empty tracking.
        suspectWorldChunks.clear();
        lastGlobalMaintenanceWallNanoTime = -1L;
        pendingChunkLoadAudits.clear();
        pendingChunkLoadAuditKeys.clear();
        lastChunkLoadAuditLogGameTime = -1L;
        // Containers are flushed once more before their runtime is cleared, and are cleared only
        // if resolved.
        containerReturnCoordinator.flushForReturn(server, returnCleanupCoordinator);
        containerReturnCoordinator.clearRuntimeIfResolved();
        lastSimpleBlockRollbackDrainGameTime = -1L;
        lastSimpleBlockRollbackDebugLogTick = -1L;
        lastBlockRollbackDetailLogTick = -1L;
        blockRollbackDetailLogBudget = 0;
        suppressedBlockRollbackDetailLogs = 0;
        lastPostExplosionRepairDebugLogTick = -1L;

        if (worldData != null) {
            // With rollback work still pending, the ledger is kept and staging stays on if it has
            // records. The ledger is cleared only once no rollback work of any kind remains.
            if (hasPendingBlockRollbackWork(worldData)) {
                blockRollbackLedgerStagingActive = worldData.hasBlockImpactLedgerRecords()
                        || blockRollbackLedgerStagingActive;
                worldData.m_77762_();
            } else {
                worldData.clearBlockImpactLedger();
                worldData.m_77762_();
            }
        }

        if (server != null) {
            ReturnVerificationReport report = buildReturnVerificationReport();
            report.maybeLog(server, "after_success_cleanup");
            // Critical debt left after cleanup puts the checkpoint back into waiting, with the
            // report's block reason.
            if (report.hasCriticalDebt() && worldData != null) {
                worldData.markCheckpointWaiting(report.checkpointBlockReason());
            }
        }
    }

    private void cleanupTossedItemsForReturn(MinecraftServer server) {
        itemReturnRestorer.cleanupTossedItemsForReturn(server, returnCleanupCoordinator);
    }

    private void cleanupTransientExplosiveEntitiesForReturn(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // The same removed set is shared by the tracked-id loop and the cleanup-zone sweep below.
        Set<UUID> removed = new HashSet<>();
        Iterator<UUID> trackedIterator = transientExplosiveEntityIds.iterator();
        while (trackedIterator.hasNext()) {
            UUID id = trackedIterator.next();
            TransientExplosiveOrigin origin = transientExplosiveOrigins.get(id);
            // An id with no recorded origin has no position to search, so it is dropped without
            // touching the world.
            if (origin == null) {
                trackedIterator.remove();
                continue;
            }

            // Origins in unloaded chunks are handled later as deferred debt.
            ServerLevel level = server.m_129880_(origin.dimension);
            if (level == null || !level.m_46805_(origin.pos)) {
                // The origin stays in transientExplosiveOrigins, because the deferred tick looks
                // the position up again once the chunk loads.
                deferredTransientExplosiveCleanupDebt.add(id);
                trackedIterator.remove();
                continue;
            }

            Entity entity = level.m_8791_(id);
            // A tracked TNT entity that is still present and not removed is discarded directly by
            // id.
            if (entity instanceof PrimedTnt primedTnt && !primedTnt.m_213877_()) {
                primedTnt.m_146870_();
                removed.add(id);
            } else {
                // If the tracked entity is gone or already removed, any primed TNT near the origin
                // is discarded instead.
                discardPrimedTntNear(level, origin.pos, removed);
            }

            transientExplosiveOrigins.remove(id);
            deferredTransientExplosiveCleanupDebt.remove(id);
            trackedIterator.remove();
        }

        // After the tracked ids, primed TNT near every loaded cleanup zone is swept as well.
        dropReturnCoordinator.forEachLoadedCleanupZone(server, (level, pos) -> discardPrimedTntNear(level, pos, removed));
    }

    /**
     * Processes at most TEMPORAL_ENTITY_DEFERRED_REMOVE_BUDGET_PER_TICK ids per call. An id whose
     * origin chunk is still unloaded counts against the budget but stays in the debt to be retried
     * on a later call. With 30 loaded debt ids, 24 are handled on this call and the other 6 on the
     * next.
     */
    private void tickDeferredTransientExplosiveCleanupDebt(MinecraftServer server) {
        if (server == null || deferredTransientExplosiveCleanupDebt.isEmpty()) {
            return;
        }

        Set<UUID> removed = new HashSet<>();
        // The loop walks a copy because it removes ids from the debt set itself.
        List<UUID> ids = new ArrayList<>(deferredTransientExplosiveCleanupDebt);
        int processed = 0;
        for (UUID id : ids) {
            // The budget check comes before the lookup, so an id past the cap is left untouched in
            // the debt.
            if (processed >= TEMPORAL_ENTITY_DEFERRED_REMOVE_BUDGET_PER_TICK) {
                break;
            }
            TransientExplosiveOrigin origin = transientExplosiveOrigins.get(id);
            // Ids with no origin are dropped from both the debt and the tracked set, and still
            // count toward the budget.
            if (origin == null) {
                deferredTransientExplosiveCleanupDebt.remove(id);
                transientExplosiveEntityIds.remove(id);
                processed++;
                continue;
            }

            ServerLevel level = server.m_129880_(origin.dimension);
            // Ids whose chunk is unloaded keep both their origin and their tracked entry for the
            // next call.
            if (level == null || !level.m_46805_(origin.pos)) {
                processed++;
                continue;
            }

            Entity entity = level.m_8791_(id);
            if (entity instanceof PrimedTnt primedTnt && !primedTnt.m_213877_()) {
                primedTnt.m_146870_();
                removed.add(id);
            } else {
                discardPrimedTntNear(level, origin.pos, removed);
            }

            transientExplosiveOrigins.remove(id);
            transientExplosiveEntityIds.remove(id);
            deferredTransientExplosiveCleanupDebt.remove(id);
            processed++;
        }

    }

    private void discardPrimedTntNear(ServerLevel level, BlockPos pos, Set<UUID> removed) {
        if (level == null || pos == null || removed == null) {
            return;
        }

        // The search box is centered on the middle of the block, and radius 8 makes it a 16-block
        // cube. For pos (10, 64, -3), x runs from 2.5 to 18.5.
        double cx = pos.m_123341_() + 0.5D;
        double cy = pos.m_123342_() + 0.5D;
        double cz = pos.m_123343_() + 0.5D;
        double radius = 8.0D;

        List<PrimedTnt> tnts = level.m_45976_(
                PrimedTnt.class,
                new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius));

        for (PrimedTnt tnt : tnts) {
            if (tnt == null || tnt.m_213877_()) {
                continue;
            }

            // The caller's removed set keeps each TNT from being discarded twice and reports back
            // which ids were discarded.
            if (removed.add(tnt.m_20148_())) {
                tnt.m_146870_();
            }
        }
    }

    private void rememberPostExplosionDropCleanupZone(ServerLevel level, BlockPos pos, long gameTime) {
        dropReturnCoordinator.rememberPostExplosionDropCleanupZone(level, pos, gameTime);
    }

    private boolean isTimelineItemOldEnoughForCleanup(MinecraftServer server, long eventGameTime, ItemEntity itemEntity) {
        if (server == null || itemEntity == null) {
            return false;
        }

        long now = server.m_129783_().m_46467_();
        // The item's age must cover the time since the event, minus 10 ticks of slack, floored at
        // 0. With now 1000 and event 900, expectedAge is 90, so an item aged 85 is too young.
        long expectedAge = Math.max(0L, now - Math.max(0L, eventGameTime) - 10L);
        int itemAge = readTimelineItemEntityAge(itemEntity);

        // The limit is clamped to Integer.MAX_VALUE so the int age can be compared with a long
        // limit.
        return itemAge >= Math.min(Integer.MAX_VALUE, expectedAge);
    }

    private int readTimelineItemEntityAge(ItemEntity itemEntity) {
        if (itemEntity == null) {
            // A null item reads as the largest possible age.
            return Integer.MAX_VALUE;
        }

        CompoundTag tag = new CompoundTag();

        // If m_20223_ returns false or the tag has no "Age" entry, the age is taken from f_19797_
        // instead. Negative ages are raised to 0.
        if (!itemEntity.m_20223_(tag)) {
            return Math.max(0, itemEntity.f_19797_);
        }

        if (tag.m_128441_("Age")) {
            return Math.max(0, tag.m_128448_("Age"));
        }

        return Math.max(0, itemEntity.f_19797_);
    }

    private void cleanupBlockDropItemsForReturn(MinecraftServer server) {
        dropReturnCoordinator.cleanupForReturn(server);
    }

    private boolean hasPendingBlockDropReturnCleanup() {
        return dropReturnCoordinator.hasCriticalPendingWork();
    }

    private void tickPendingBlockDropCleanupZones(MinecraftServer server) {
        dropReturnCoordinator.tick(server);
    }

    /**
     * Null items count as protected, so cleanup never acts on them.
     */
    private boolean isProtectedPlayerItemEntity(ItemEntity item) {
        if (item == null) {
            return true;
        }

        if (itemReturnRestorer.isProtectedPlayerItemEntity(item)) {
            return true;
        }

        return dropReturnCoordinator.isProtectedPostReturnBlockDrop(item);
    }

    /**
     * Queued entity captures are cancelled and discarded before the cleanup, so none of them run
     * after this return's cleanup.
     */
    private void cleanupTemporalEntitiesForReturn(MinecraftServer server) {
        entityReturnRestorer.cancelPendingCheckpointEntityCapture();
        pendingCheckpointEntityCaptures.clear();
        entityReturnRestorer.cleanupTemporalEntitiesForReturn(server);
    }

    private void cleanupPostCheckpointDecorationEntitiesForReturn(MinecraftServer server) {
        entityReturnRestorer.cleanupPostCheckpointDecorationEntitiesForReturn(server);
    }

    private void cleanupPostCheckpointItemsForReturn(MinecraftServer server) {
        itemReturnRestorer.cleanupPostCheckpointItemsForReturn(server, returnCleanupCoordinator);
    }

    private void cleanupPostCheckpointLivingEntitiesForReturn(MinecraftServer server) {
        entityReturnRestorer.cleanupPostCheckpointLivingEntitiesForReturn(server);
    }

    /**
     * Direct call: up to 8 records within 2.5 ms.
     */
    private void cleanupFallingBlocksForReturn(MinecraftServer server) {
        cleanupFallingBlocksForReturn(server, 8, 2_500_000L);
    }

    /**
     * Per-tick call: the caller's record budget within 1.25 ms.
     */
    private void cleanupFallingBlocksForReturn(MinecraftServer server, int maxRecords) {
        cleanupFallingBlocksForReturn(server, maxRecords, 1_250_000L);
    }

    private void cleanupFallingBlocksForReturn(MinecraftServer server, int maxRecords, long maxNanos) {
        if (server == null || trackedFallingBlockRecords.isEmpty() || !returnCleanupCoordinator.isActive()) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        int budget = Math.max(1, maxRecords);
        int processed = 0;
        long startedAt = System.nanoTime();
        java.util.Iterator<Map.Entry<UUID, TrackedFallingBlockRecord>> iterator = trackedFallingBlockRecords.entrySet().iterator();

        // At least one record is always processed, because the time limit only applies once
        // processed > 0. After that, the loop stops at whichever comes first: the record budget or
        // maxNanos.
        while (iterator.hasNext() && processed < budget && (processed <= 0 || System.nanoTime() - startedAt < maxNanos)) {
            TrackedFallingBlockRecord record = iterator.next().getValue();

            if (record == null) {
                iterator.remove();
                continue;
            }

            // Records the coordinator refuses are dropped outright and count against the budget.
            if (!returnCleanupCoordinator.canCleanupRecord(record.createdGameTime)) {
                iterator.remove();
                processed++;
                continue;
            }

            ServerLevel level = server.m_129880_(record.dimension);

            // The record stays in the map as well as going into the debt set. A later call
            // starting from the front of the map meets it again, and each such record uses up one
            // unit of that call's budget.
            if (level == null || !level.m_46805_(record.lastBlockPos)) {
                deferredFallingBlockCleanupDebt.add(record.entityId);
                processed++;
                continue;
            }

            Entity entity = level.m_8791_(record.entityId);

            if (entity instanceof FallingBlockEntity fallingBlockEntity
                    && returnCleanupCoordinator.canCleanupEntity(fallingBlockEntity, record.createdGameTime)) {
                fallingBlockEntity.m_146870_();
            }

            cleanupLandedFallingBlockForReturn(level, worldData, record);
            cleanupFallingBlockDropsForReturn(level, record);
            // A successful cleanup settles any debt recorded for this entity on an earlier pass.
            deferredFallingBlockCleanupDebt.remove(record.entityId);
            iterator.remove();
            processed++;
        }
    }

    private void tickPendingFallingBlockReturnWork(MinecraftServer server, int maxRecords) {
        if (server == null) {
            return;
        }

        cleanupFallingBlocksForReturn(server, maxRecords);
        // Cleanup runs before the restores in every tick.
        restorePendingCheckpointFallingBlocksForReturn(server, maxRecords);
    }

    private void tickDeferredFallingBlockReturnDebt(MinecraftServer server) {
        if (server == null || deferredFallingBlockCleanupDebt.isEmpty()) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        long startedAt = System.nanoTime();
        int processed = 0;
        List<UUID> retryAtEnd = new java.util.ArrayList<>(4);
        java.util.Iterator<UUID> iterator = deferredFallingBlockCleanupDebt.iterator();

        while (iterator.hasNext()
                && processed < 4
                && (processed <= 0 || System.nanoTime() - startedAt < 1_250_000L)) {
            UUID id = iterator.next();
            iterator.remove();
            processed++;

            TrackedFallingBlockRecord record = trackedFallingBlockRecords.get(id);

            if (record == null) {
                continue;
            }

            // While the coordinator is inactive, or the record is refused, the record is discarded
            // rather than retried.
            if (!returnCleanupCoordinator.isActive() || !returnCleanupCoordinator.canCleanupRecord(record.createdGameTime)) {
                trackedFallingBlockRecords.remove(id);
                continue;
            }

            ServerLevel level = server.m_129880_(record.dimension);

            if (level == null || !level.m_46805_(record.lastBlockPos)) {
                retryAtEnd.add(id);
                continue;
            }

            Entity entity = level.m_8791_(record.entityId);

            if (entity instanceof FallingBlockEntity fallingBlockEntity && !fallingBlockEntity.m_213877_()) {
                fallingBlockEntity.m_146870_();
            }

            cleanupLandedFallingBlockForReturn(level, worldData, record);
            cleanupFallingBlockDropsForReturnDeferred(level, record);
            trackedFallingBlockRecords.remove(id);
        }

        // Records that could not be reached are re-added only after the loop ends. Adding to the
        // LinkedHashSet while iterating would break the iterator. Re-adding also moves them to the
        // back of the insertion order, so other debt gets its turn first.
        deferredFallingBlockCleanupDebt.addAll(retryAtEnd);
    }

    private void restorePendingCheckpointFallingBlocksForReturn(MinecraftServer server, int maxRecords) {
        if (server == null || pendingCheckpointFallingBlockRestores.isEmpty()) {
            return;
        }

        ReLoopWorldData worldData = ReLoopWorldData.get(server);
        long now = server.m_129783_().m_46467_();
        int budget = Math.max(1, maxRecords);
        long startedAt = System.nanoTime();
        int processedRecords = 0;
        // Attempts are capped at the queue size seen on entry, so records re-appended during this
        // call are not polled again in the same call. With a budget of 8 and 3 queued records, at
        // most 3 polls happen even if all 3 go back on the queue.
        int attempts = Math.min(budget, pendingCheckpointFallingBlockRestores.size());

        while (attempts-- > 0
                && !pendingCheckpointFallingBlockRestores.isEmpty()
                && (processedRecords <= 0 || System.nanoTime() - startedAt < 1_250_000L)) {
            processedRecords++;

            CheckpointFallingBlockRecord record = pendingCheckpointFallingBlockRestores.pollFirst();

            if (record == null || record.blockState == null || record.blockState.m_60795_()) {
                continue;
            }

            // A record restored earlier in this return is dropped here, along with its debt entry,
            // so it is never restored twice.
            if (restoredCheckpointFallingBlocksThisReturn.contains(record.entityId)) {
                deferredCheckpointFallingBlockRestoreDebt.remove(record.entityId);
                continue;
            }

            // Records are retried on a 20-game-tick schedule. One that is not yet due goes back to
            // the tail, but it has already used one of this call's attempts.
            if (now < record.nextRestoreGameTime) {
                pendingCheckpointFallingBlockRestores.addLast(record);
                continue;
            }

            ServerLevel level = server.m_129880_(record.dimension);
            BlockPos targetPos = BlockPos.m_274561_(record.x, record.y, record.z).m_7949_();

            if (level == null || !level.m_46805_(targetPos)) {
                deferredCheckpointFallingBlockRestoreDebt.add(record.entityId);
                record.nextRestoreGameTime = now + 20L;
                pendingCheckpointFallingBlockRestores.addLast(record);
                continue;
            }

            // The consequences are cleaned up before the restore, so a restore that fails and is
            // retried repeats the cleanup on its next attempt.
            cleanupCheckpointFallingBlockConsequencesForReturn(level, worldData, record);

            boolean restored = restoreOrReuseCheckpointFallingBlock(level, record);

            if (restored) {
                restoredCheckpointFallingBlocksThisReturn.add(record.entityId);
                deferredCheckpointFallingBlockRestoreDebt.remove(record.entityId);
            } else {
                record.restoreAttempts++;
                record.nextRestoreGameTime = now + 20L;
                deferredCheckpointFallingBlockRestoreDebt.add(record.entityId);
                pendingCheckpointFallingBlockRestores.addLast(record);
            }
        }
    }

    private void cleanupPostCheckpointFireForReturn(MinecraftServer server) {
        if (server == null || postCheckpointFireBlocks.isEmpty()) {
            postCheckpointFireCleanupActive = false;
            return;
        }

        // The first batch of up to 32 fire keys runs at once. The rest continues on later ticks
        // while the flag stays set.
        postCheckpointFireCleanupActive = true;
        tickPendingPostCheckpointFireReturnWork(server, 32);
    }

    private void tickPendingPostCheckpointFireReturnWork(MinecraftServer server, int maxRecords) {
        if (server == null) {
            return;
        }

        if (!postCheckpointFireCleanupActive || postCheckpointFireBlocks.isEmpty()) {
            if (postCheckpointFireBlocks.isEmpty()) {
                postCheckpointFireCleanupActive = false;
            }

            return;
        }

        int budget = Math.max(1, maxRecords);
        int processed = 0;
        java.util.Iterator<FireWatchKey> iterator = postCheckpointFireBlocks.iterator();

        while (iterator.hasNext() && processed < budget) {
            FireWatchKey key = iterator.next();

            if (key == null) {
                iterator.remove();
                continue;
            }

            ServerLevel level = server.m_129880_(key.dimension);

            // An unreachable fire key stays in postCheckpointFireBlocks and is also added to the
            // debt set. Either loop may clear it later, and each one removes it from both sets.
            if (level == null || !level.m_46805_(key.pos)) {
                deferredPostCheckpointFireDebt.add(key);
                processed++;
                continue;
            }

            cleanupSinglePostCheckpointFireBlock(level, key);
            deferredPostCheckpointFireDebt.remove(key);
            iterator.remove();
            processed++;
        }

        // The active flag is cleared only once both the watch set and the debt set are empty.
        if (postCheckpointFireBlocks.isEmpty() && deferredPostCheckpointFireDebt.isEmpty()) {
            postCheckpointFireCleanupActive = false;
        }
    }

    private void tickDeferredPostCheckpointFireReturnWork(MinecraftServer server) {
        if (server == null || deferredPostCheckpointFireDebt.isEmpty()) {
            return;
        }

        // The keys are copied first so that removing entries from the debt set inside the loop is
        // allowed. The number of keys looked at is capped at 32, whether or not each one is
        // cleared.
        List<FireWatchKey> keys = new java.util.ArrayList<>(deferredPostCheckpointFireDebt);
        int processed = 0;

        for (FireWatchKey key : keys) {
            if (processed >= 32) {
                break;
            }

            if (key == null) {
                deferredPostCheckpointFireDebt.remove(key);
                processed++;
                continue;
            }

            ServerLevel level = server.m_129880_(key.dimension);

            // Unreachable keys are left in the debt set for a later call.
            if (level == null || !level.m_46805_(key.pos)) {
                processed++;
                continue;
            }

            cleanupSinglePostCheckpointFireBlock(level, key);
            postCheckpointFireBlocks.remove(key);
            deferredPostCheckpointFireDebt.remove(key);
            processed++;
        }

        if (postCheckpointFireBlocks.isEmpty() && deferredPostCheckpointFireDebt.isEmpty()) {
            postCheckpointFireCleanupActive = false;
        }
    }

    private void cleanupSinglePostCheckpointFireBlock(ServerLevel level, FireWatchKey key) {
        if (level == null || key == null || !level.m_46805_(key.pos)) {
            return;
        }

        BlockState current = level.m_8055_(key.pos);

        // The block is cleared only if isActualFireBlock accepts its current state. Anything else
        // at that position is left unchanged.
        if (!isActualFireBlock(current)) {
            return;
        }

        level.m_7731_(key.pos, Blocks.f_50016_.m_49966_(), 50);
        level.m_5518_().m_7174_(key.pos);
        forceSimpleBlockSync(level, key.pos, Blocks.f_50016_.m_49966_());
    }

    private void restoreCheckpointFallingBlocksForReturn(MinecraftServer server) {
        // The Unsafe body runs inside runWithEntityRollbackMutationGuard.
        runWithEntityRollbackMutationGuard(() -> restoreCheckpointFallingBlocksForReturnUnsafe(server));
    }

    private void restoreCheckpointFallingBlocksForReturnUnsafe(MinecraftServer server) {
        if (server == null || checkpointFallingBlockRecords.isEmpty()) {
            return;
        }

        // Per-return state is cleared before requeueing. Otherwise restored ids from the previous
        // return would make every record be skipped.
        pendingCheckpointFallingBlockRestores.clear();
        deferredCheckpointFallingBlockRestoreDebt.clear();
        restoredCheckpointFallingBlocksThisReturn.clear();
        claimedCheckpointFallingEntitiesThisReturn.clear();

        for (CheckpointFallingBlockRecord record : checkpointFallingBlockRecords.values()) {
            if (record == null || record.blockState == null || record.blockState.m_60795_()) {
                continue;
            }

            // Resetting the schedule makes each record due on the first pass of this return.
            record.nextRestoreGameTime = 0L;
            record.restoreAttempts = 0;
            pendingCheckpointFallingBlockRestores.addLast(record);
        }

        // The first batch runs at once. It also runs the tracked falling-block cleanup, which
        // happens before the restores.
        tickPendingFallingBlockReturnWork(server, 8);
    }

    private void restoreCheckpointTemporalEntitiesForReturn(MinecraftServer server) {
        runWithEntityRollbackMutationGuard(() -> entityReturnRestorer.restoreCheckpointTemporalEntitiesForReturn(server));
    }

    private void restoreCheckpointDecorationEntitiesForReturn(MinecraftServer server) {
        runWithEntityRollbackMutationGuard(() -> entityReturnRestorer.restoreCheckpointDecorationEntitiesForReturn(server));
    }

    private void restoreCheckpointExplosiveEntitiesForReturn(MinecraftServer server) {
        // The Unsafe body runs inside runWithEntityRollbackMutationGuard.
        runWithEntityRollbackMutationGuard(() -> restoreCheckpointExplosiveEntitiesForReturnUnsafe(server));
    }

    private void restoreCheckpointExplosiveEntitiesForReturnUnsafe(MinecraftServer server) {
        if (server == null || checkpointExplosiveEntityRecords.isEmpty()) {
            return;
        }

        // Pending work and debt from an earlier return are dropped. Every checkpoint record with a
        // tag is then queued again.
        pendingCheckpointExplosiveEntityRestores.clear();
        deferredCheckpointExplosiveRestoreDebt.clear();

        for (CheckpointExplosiveEntityRecord record : checkpointExplosiveEntityRecords.values()) {
            if (record == null || record.entityTag == null) {
                continue;
            }

            pendingCheckpointExplosiveEntityRestores.addLast(record);
        }

        tickPendingCheckpointExplosiveReturnWork(server, 16);
    }

    private void tickPendingCheckpointExplosiveReturnWork(MinecraftServer server, int maxRecords) {
        if (server == null || pendingCheckpointExplosiveEntityRestores.isEmpty()) {
            return;
        }

        // A snapshot of the checkpoint ids, taken once per call, is passed to each consequence
        // cleanup.
        Set<UUID> checkpointIds = new HashSet<>(checkpointExplosiveEntityRecords.keySet());
        int budget = Math.max(1, maxRecords);
        int processed = 0;

        // A failed restore goes back to the tail and still counts against the budget, so a queue
        // of records that always fail ends each call after budget polls. Null records are dropped
        // without counting.
        while (!pendingCheckpointExplosiveEntityRestores.isEmpty() && processed < budget) {
            CheckpointExplosiveEntityRecord record = pendingCheckpointExplosiveEntityRestores.pollFirst();

            if (record == null || record.entityTag == null) {
                continue;
            }

            if (!restoreSingleCheckpointExplosiveEntity(server, record, checkpointIds)) {
                pendingCheckpointExplosiveEntityRestores.addLast(record);
            }

            processed++;
        }
    }

    private void tickDeferredCheckpointExplosiveReturnDebt(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // Debt is re-queued only when the pending queue is empty, so a record is never queued
        // twice at once. Ids stay in the debt set until restoreSingleCheckpointExplosiveEntity
        // succeeds, so they are re-queued each time the queue drains.
        if (pendingCheckpointExplosiveEntityRestores.isEmpty() && !deferredCheckpointExplosiveRestoreDebt.isEmpty()) {
            Set<UUID> ids = new HashSet<>(deferredCheckpointExplosiveRestoreDebt);

            for (UUID id : ids) {
                CheckpointExplosiveEntityRecord record = checkpointExplosiveEntityRecords.get(id);

                if (record == null || record.entityTag == null) {
                    deferredCheckpointExplosiveRestoreDebt.remove(id);
                    continue;
                }

                pendingCheckpointExplosiveEntityRestores.addLast(record);
            }
        }

        if (!pendingCheckpointExplosiveEntityRestores.isEmpty()) {
            tickPendingCheckpointExplosiveReturnWork(server, 24);
        }
    }

    private boolean restoreSingleCheckpointExplosiveEntity(
            MinecraftServer server,
            CheckpointExplosiveEntityRecord record,
            Set<UUID> checkpointIds) {
        // Missing inputs return true so the caller drops the record instead of requeueing it.
        if (server == null || record == null) {
            return true;
        }

        ServerLevel level = server.m_129880_(record.dimension);
        BlockPos targetPos = BlockPos.m_274561_(record.x, record.y, record.z).m_7949_();

        // Returning false makes the caller put the record back on the queue. The debt entry lets
        // the record be picked up again once the queue has drained.
        if (level == null || !level.m_46805_(targetPos)) {
            deferredCheckpointExplosiveRestoreDebt.add(record.entityId);
            return false;
        }

        cleanupCheckpointExplosiveConsequencesForReturn(level, record, checkpointIds);
        boolean restored = respawnCheckpointExplosiveEntity(level, record);

        if (restored) {
            deferredCheckpointExplosiveRestoreDebt.remove(record.entityId);
        } else {
            deferredCheckpointExplosiveRestoreDebt.add(record.entityId);
        }

        return restored;
    }

    private void restoreCheckpointLivingEntitiesForReturn(MinecraftServer server) {
        runWithEntityRollbackMutationGuard(() -> entityReturnRestorer.restoreCheckpointLivingEntitiesForReturn(
                server,
                this::isProtectedPlayerItemEntity,
                returnCleanupCoordinator));
    }

    private void cleanupCheckpointExplosiveConsequencesForReturn(ServerLevel targetLevel, CheckpointExplosiveEntityRecord record, Set<UUID> checkpointRuntimeEntityIds) {
        if (targetLevel == null || record == null) {
            return;
        }
        Entity current = targetLevel.m_8791_(record.entityId);
        // The tracked TNT is discarded only if the coordinator allows it for the record's
        // checkpoint time.
        if (current instanceof PrimedTnt tnt && returnCleanupCoordinator.canCleanupEntity(tnt, record.checkpointGameTime)) {
            tnt.m_146870_();
        }
        discardPostCheckpointPrimedTntNear(targetLevel, record, checkpointRuntimeEntityIds);
    }

    private void discardPostCheckpointPrimedTntNear(ServerLevel targetLevel, CheckpointExplosiveEntityRecord record, Set<UUID> checkpointRuntimeEntityIds) {
        if (targetLevel == null || record == null) {
            return;
        }
        // The search box reaches 8 blocks each way from the last known position.
        double radius = 8.0D;
        List<PrimedTnt> tntEntities = targetLevel.m_45976_(
                PrimedTnt.class,
                new AABB(
                        record.lastX - radius,
                        record.lastY - radius,
                        record.lastZ - radius,
                        record.lastX + radius,
                        record.lastY + radius,
                        record.lastZ + radius
                )
        );
        for (PrimedTnt tnt : tntEntities) {
            if (tnt == null || tnt.m_213877_()) {
                continue;
            }
            if (!returnCleanupCoordinator.canCleanupEntity(tnt, record.checkpointGameTime)) {
                continue;
            }
            // Only TNT whose age shows it existed by about the checkpoint time is removed.
            if (!isRuntimeEntityOldEnoughForTrackedCleanup(targetLevel.m_7654_(), record.checkpointGameTime, tnt.f_19797_)) {
                continue;
            }
            // TNT listed among the checkpoint's runtime entities is kept.
            if (checkpointRuntimeEntityIds != null && checkpointRuntimeEntityIds.contains(tnt.m_20148_())) {
                continue;
            }
            tnt.m_146870_();
        }
    }

    private boolean respawnCheckpointExplosiveEntity(ServerLevel targetLevel, CheckpointExplosiveEntityRecord record) {
        // A missing level, record or saved tag returns true, while an unloaded spawn chunk returns
        // false.
        if (targetLevel == null || record == null || record.entityTag == null) {
            return true;
        }
        BlockPos spawnPos = BlockPos.m_274561_(record.x, record.y, record.z);
        if (!targetLevel.m_46805_(spawnPos)) {
            return false;
        }
        // The saved tag is copied so that loading the entity cannot change the record.
        CompoundTag tag = record.entityTag.m_6426_();
        // An array holds the result because the lambda can only capture effectively final locals.
        final boolean[] restored = {false};
        EntityType.m_20642_(tag, targetLevel).ifPresent(entity -> {
            if (!(entity instanceof PrimedTnt tnt)) {
                return;
            }
            tnt.m_7678_(record.x, record.y, record.z, record.yRot, record.xRot);
            tnt.m_20334_(record.motionX, record.motionY, record.motionZ);
            tnt.m_20242_(record.noGravity);
            tnt.m_6853_(record.onGround);
            // Negative saved fire and freeze counters are clamped to zero.
            tnt.m_7311_(Math.max(0, record.remainingFireTicks));
            tnt.m_146917_(Math.max(0, record.ticksFrozen));
            // Sets the impulse flag so the restored motion is sent to clients.
            tnt.f_19812_ = true;
            targetLevel.m_7967_(tnt);
            restored[0] = true;

            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.info(
                        "[Re:Loop] Restored checkpoint primed TNT in motion: dim={}, pos={}, motion=({}, {}, {})",
                        targetLevel.m_46472_().m_135782_(),
                        spawnPos,
                        record.motionX,
                        record.motionY,
                        record.motionZ
                );
            }
        });
        return restored[0];
    }

    private void cleanupCheckpointFallingBlockConsequencesForReturn(ServerLevel targetLevel, ReLoopWorldData worldData, CheckpointFallingBlockRecord record) {
        if (targetLevel == null || record == null) {
            return;
        }

        Set<BlockPos> candidates = buildFallingBlockCleanupCandidates(record.spawnBlockPos, record.lastBlockPos, record.lastX, record.lastY, record.lastZ);
        for (BlockPos pos : candidates) {
            if (pos == null || !targetLevel.m_46805_(pos)) {
                continue;
            }
            BlockState current = targetLevel.m_8055_(pos);
            if (!isSameFallingBlockFamily(record.blockState, current)) {
                continue;
            }
            // A position that already has a block impact record is left to that record's own
            // restore.
            BlockImpactRecord existing = worldData == null ? null : worldData.findBlockImpactRecord(targetLevel.m_46472_(), pos);
            if (existing != null) {
                continue;
            }
            // Flag 50 updates clients while suppressing neighbour shape updates and item drops, so
            // clearing the block leaves nothing behind.
            boolean changed = targetLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
            if (changed) {
                // Light is rechecked because the solid block just became air.
                targetLevel.m_5518_().m_7174_(pos);
                forceSimpleBlockSync(targetLevel, pos, Blocks.f_50016_.m_49966_());
            }
        }

        cleanupCheckpointFallingBlockDropsForReturn(targetLevel, record);
    }

    private void cleanupCheckpointFallingBlockDropsForReturn(ServerLevel targetLevel, CheckpointFallingBlockRecord record) {
        if (targetLevel == null || record == null) {
            return;
        }
        if (!returnCleanupCoordinator.isActive()) {
            return;
        }
        if (!returnCleanupCoordinator.canCleanupRecord(record.checkpointGameTime)) {
            return;
        }
        double radius = 4.0D;
        List<ItemEntity> items = targetLevel.m_45976_(
                ItemEntity.class,
                new AABB(
                        record.lastX - radius,
                        record.lastY - radius,
                        record.lastZ - radius,
                        record.lastX + radius,
                        record.lastY + radius,
                        record.lastZ + radius
                )
        );
        String fallingBlockId = blockStateId(record.blockState);
        // The namespace is stripped, so "minecraft:sand" compares as "sand".
        String fallingName = fallingBlockId.contains(":") ? fallingBlockId.substring(fallingBlockId.indexOf(':') + 1) : fallingBlockId;
        for (ItemEntity item : items) {
            if (item == null || item.m_213877_() || item.m_32055_().m_41619_()) {
                continue;
            }
            if (!returnCleanupCoordinator.canCleanupItem(item, record.checkpointGameTime)) {
                continue;
            }
            if (isProtectedPlayerItemEntity(item)) {
                continue;
            }
            if (!isTimelineItemOldEnoughForCleanup(targetLevel.m_7654_(), record.checkpointGameTime, item)) {
                continue;
            }
            String itemId = BuiltInRegistries.f_257033_.m_7981_(item.m_32055_().m_41720_()).toString().toLowerCase(Locale.ROOT);
            String itemName = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
            // Names match if either one contains the other. A "sand" falling block therefore also
            // removes nearby "red_sand" item drops.
            if (fallingName.contains(itemName) || itemName.contains(fallingName)) {
                item.m_146870_();
            }
        }
    }

    private boolean restoreOrReuseCheckpointFallingBlock(ServerLevel targetLevel, CheckpointFallingBlockRecord record) {
        // Nothing is restored for a record with no block state or an air state.
        if (targetLevel == null || record == null || record.blockState == null || record.blockState.m_60795_()) {
            return false;
        }

        // A fixed copy of the position is taken before it is used as a key and spawn point.
        BlockPos spawnPos = BlockPos.m_274561_(record.x, record.y, record.z).m_7949_();
        if (!targetLevel.m_46805_(spawnPos)) {
            return false;
        }

        // An entity that survived from before the return is moved back and reused, so no second
        // copy is spawned.
        FallingBlockEntity existing = findExistingCheckpointFallingBlock(targetLevel, record);
        if (existing != null) {
            claimCheckpointFallingBlockEntity(existing, record);
            existing.m_7678_(record.x, record.y, record.z, existing.m_146908_(), existing.m_146909_());
            existing.m_20334_(record.motionX, record.motionY, record.motionZ);
            record.activeEntityId = existing.m_20148_();
            discardTaggedCheckpointFallingDuplicates(targetLevel, record, existing);
            return true;
        }

        BlockState current = targetLevel.m_8055_(spawnPos);
        // Another non-air block at the spawn point wins. The restore is abandoned and the spot is
        // marked unstable, so the block is never overwritten.
        if (!current.m_60795_() && !isSameFallingBlockFamily(record.blockState, current)) {
            checkpointDirector.markRollbackTechnicalInstability(targetLevel, spawnPos, 24, 55, ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS, "checkpoint_falling_block_spawn_conflict");
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn(
                        "[Re:Loop] Checkpoint falling block protected: dim={}, spawnPos={}, expected={}, current={}",
                        targetLevel.m_46472_().m_135782_(),
                        spawnPos,
                        blockStateId(record.blockState),
                        blockStateId(current)
                );
            }
            return false;
        }

        // Writing the recorded state first means the falling entity spawned from this position
        // carries the exact saved state, not the variant that is there now.
        if (isSameFallingBlockFamily(record.blockState, current)) {
            targetLevel.m_7731_(spawnPos, record.blockState, 50);
        }

        FallingBlockEntity restored = FallingBlockEntity.m_201971_(targetLevel, spawnPos, record.blockState);
        if (restored == null || restored.m_213877_()) {
            return false;
        }
        claimCheckpointFallingBlockEntity(restored, record);
        restored.m_7678_(record.x, record.y, record.z, restored.m_146908_(), restored.m_146909_());
        restored.m_20334_(record.motionX, record.motionY, record.motionZ);
        record.activeEntityId = restored.m_20148_();
        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Restored checkpoint falling block entity: dim={}, pos={}, block={}, stableRecord={}",
                    targetLevel.m_46472_().m_135782_(),
                    spawnPos,
                    blockStateId(record.blockState),
                    record.entityId
            );
        }
        return true;
    }

    private FallingBlockEntity findExistingCheckpointFallingBlock(ServerLevel targetLevel, CheckpointFallingBlockRecord record) {
        if (targetLevel == null || record == null) {
            return null;
        }
        // Until a replacement has been spawned, the active id is the original entity id.
        UUID activeEntityId = record.activeEntityId == null ? record.entityId : record.activeEntityId;
        Entity direct = targetLevel.m_8791_(activeEntityId);
        // The active entity is tried first, then the original id, and only then a tagged search.
        // Each must be live, of the same block family and not yet claimed.
        if (direct instanceof FallingBlockEntity falling && !falling.m_213877_() && isSameFallingBlockFamily(record.blockState, falling.m_31980_()) && !claimedCheckpointFallingEntitiesThisReturn.contains(falling.m_20148_())) {
            return falling;
        }
        if (!record.entityId.equals(activeEntityId)) {
            Entity original = targetLevel.m_8791_(record.entityId);
            if (original instanceof FallingBlockEntity originalFalling && !originalFalling.m_213877_() && isSameFallingBlockFamily(record.blockState, originalFalling.m_31980_()) && !claimedCheckpointFallingEntitiesThisReturn.contains(originalFalling.m_20148_())) {
                return originalFalling;
            }
        }
        double radius = 2.5D;
        // The box covers both the recorded start and the last position, with 2.5 blocks of margin
        // each way.
        AABB taggedSearchArea = new AABB(
                Math.min(record.x, record.lastX) - radius,
                Math.min(record.y, record.lastY) - radius,
                Math.min(record.z, record.lastZ) - radius,
                Math.max(record.x, record.lastX) + radius,
                Math.max(record.y, record.lastY) + radius,
                Math.max(record.z, record.lastZ) + radius
        );
        return findTaggedCheckpointFallingBlock(targetLevel, record, taggedSearchArea);
    }

    private FallingBlockEntity findTaggedCheckpointFallingBlock(ServerLevel targetLevel, CheckpointFallingBlockRecord record, AABB area) {
        java.util.List<FallingBlockEntity> candidates = targetLevel.m_6443_(
                FallingBlockEntity.class,
                area,
                entity -> {
                    if (entity == null || entity.m_213877_()) {
                        return false;
                    }
                    if (claimedCheckpointFallingEntitiesThisReturn.contains(entity.m_20148_())) {
                        return false;
                    }
                    CompoundTag data = entity.getPersistentData();
                    return data.m_128403_("ReLoopCheckpointFallingRecord")
                            && record.entityId.equals(data.m_128342_("ReLoopCheckpointFallingRecord"));
                }
        );
        // Only the first match is used. Other tagged copies are removed later by
        // discardTaggedCheckpointFallingDuplicates.
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    private void claimCheckpointFallingBlockEntity(FallingBlockEntity entity, CheckpointFallingBlockRecord record) {
        if (entity == null || record == null) {
            return;
        }
        // The tag links the entity to the stable record id, so it can still be found after its own
        // UUID changes on respawn.
        entity.getPersistentData().m_128362_("ReLoopCheckpointFallingRecord", record.entityId);
        claimedCheckpointFallingEntitiesThisReturn.add(entity.m_20148_());
        record.activeEntityId = entity.m_20148_();
    }

    /**
     * Every other live entity within 5 blocks of the last position that carries this record's tag
     * is discarded, leaving only keptEntity.
     */
    private void discardTaggedCheckpointFallingDuplicates(ServerLevel targetLevel, CheckpointFallingBlockRecord record, FallingBlockEntity keptEntity) {
        if (targetLevel == null || record == null || keptEntity == null) {
            return;
        }
        double radius = 5.0D;
        AABB area = new AABB(
                record.lastX - radius,
                record.lastY - radius,
                record.lastZ - radius,
                record.lastX + radius,
                record.lastY + radius,
                record.lastZ + radius
        );
        List<FallingBlockEntity> candidates = targetLevel.m_45976_(FallingBlockEntity.class, area);
        for (FallingBlockEntity candidate : candidates) {
            if (candidate == null || candidate == keptEntity || candidate.m_213877_()) {
                continue;
            }
            CompoundTag data = candidate.getPersistentData();
            if (!data.m_128403_("ReLoopCheckpointFallingRecord")) {
                continue;
            }
            if (!record.entityId.equals(data.m_128342_("ReLoopCheckpointFallingRecord"))) {
                continue;
            }
            candidate.m_146870_();
        }
    }

    private void cleanupLandedFallingBlockForReturn(ServerLevel targetLevel, ReLoopWorldData worldData, TrackedFallingBlockRecord record) {
        if (targetLevel == null || record == null || record.blockState == null || record.blockState.m_60795_()) {
            return;
        }

        Set<BlockPos> candidates = buildFallingBlockCleanupCandidates(record.originPos, record.lastBlockPos, record.lastX, record.lastY, record.lastZ);
        for (BlockPos pos : candidates) {
            if (pos == null || !targetLevel.m_46805_(pos)) {
                continue;
            }
            BlockState current = targetLevel.m_8055_(pos);
            if (!isSameFallingBlockFamily(record.blockState, current)) {
                continue;
            }
            BlockImpactRecord existing = worldData == null ? null : worldData.findBlockImpactRecord(targetLevel.m_46472_(), pos);
            // Unlike checkpoint records, the origin is cleared even when it has an impact record.
            if (existing != null && !pos.equals(record.originPos)) {
                continue;
            }
            boolean changed = targetLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
            if (!changed) {
                continue;
            }
            targetLevel.m_5518_().m_7174_(pos);
            forceSimpleBlockSync(targetLevel, pos, Blocks.f_50016_.m_49966_());
            rememberBlockDropCleanupZone(targetLevel, pos);
            checkpointDirector.markRollbackTechnicalInstability(targetLevel, pos, 24, 45, ROLLBACK_TECHNICAL_SHORT_UNSTABLE_TICKS, "rollback_cleanup_landed_falling_block");
        }
    }

    /**
     * Checks the origin and the block below it, the last block and the ones below and above it,
     * and the same three around the exact last coordinates. The linked set drops repeated
     * positions and keeps this order, giving at most 8.
     */
    private Set<BlockPos> buildFallingBlockCleanupCandidates(BlockPos originPos, BlockPos lastBlockPos, double lastX, double lastY, double lastZ) {
        Set<BlockPos> candidates = new LinkedHashSet<>();
        if (originPos != null) {
            candidates.add(originPos.m_7949_());
            candidates.add(originPos.m_7495_().m_7949_());
        }
        if (lastBlockPos != null) {
            candidates.add(lastBlockPos.m_7949_());
            candidates.add(lastBlockPos.m_7495_().m_7949_());
            candidates.add(lastBlockPos.m_7494_().m_7949_());
        }
        BlockPos exactLast = BlockPos.m_274561_(lastX, lastY, lastZ).m_7949_();
        candidates.add(exactLast);
        candidates.add(exactLast.m_7495_().m_7949_());
        candidates.add(exactLast.m_7494_().m_7949_());
        return candidates;
    }

    private void cleanupFallingBlockDropsForReturn(ServerLevel targetLevel, TrackedFallingBlockRecord record) {
        if (targetLevel == null || record == null) {
            return;
        }
        if (!returnCleanupCoordinator.isActive()) {
            return;
        }
        if (!returnCleanupCoordinator.canCleanupRecord(record.createdGameTime)) {
            return;
        }
        cleanupFallingBlockDropsNear(targetLevel, record.blockState, record.lastX, record.lastY, record.lastZ, record.createdGameTime, true);
    }

    /**
     * Passes false, so neither the coordinator's active or record checks nor its per-item check
     * are applied here.
     */
    private void cleanupFallingBlockDropsForReturnDeferred(ServerLevel targetLevel, TrackedFallingBlockRecord record) {
        if (targetLevel == null || record == null) {
            return;
        }
        cleanupFallingBlockDropsNear(targetLevel, record.blockState, record.lastX, record.lastY, record.lastZ, record.createdGameTime, false);
    }

    private void cleanupFallingBlockDropsNear(ServerLevel targetLevel, BlockState fallingState, double x, double y, double z, long createdGameTime, boolean requireActiveReturnCoordinator) {
        if (targetLevel == null || fallingState == null || fallingState.m_60795_()) {
            return;
        }
        double radius = 4.0D;
        List<ItemEntity> items = targetLevel.m_45976_(
                ItemEntity.class,
                new AABB(
                        x - radius,
                        y - radius,
                        z - radius,
                        x + radius,
                        y + radius,
                        z + radius
                )
        );
        String fallingBlockId = blockStateId(fallingState);
        String fallingName = fallingBlockId.contains(":") ? fallingBlockId.substring(fallingBlockId.indexOf(':') + 1) : fallingBlockId;
        for (ItemEntity item : items) {
            if (item == null || item.m_213877_() || item.m_32055_().m_41619_()) {
                continue;
            }
            if (requireActiveReturnCoordinator && !returnCleanupCoordinator.canCleanupItem(item, createdGameTime)) {
                continue;
            }
            if (isProtectedPlayerItemEntity(item)) {
                continue;
            }
            if (!isTimelineItemOldEnoughForCleanup(targetLevel.m_7654_(), createdGameTime, item)) {
                continue;
            }
            String itemId = BuiltInRegistries.f_257033_.m_7981_(item.m_32055_().m_41720_()).toString().toLowerCase(Locale.ROOT);
            String itemName = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
            if (fallingName.contains(itemName) || itemName.contains(fallingName)) {
                item.m_146870_();
            }
        }
    }

    /**
     * Air on either side never matches. Besides the same block, concrete powder matches concrete,
     * and any anvil matches any anvil.
     */
    private boolean isSameFallingBlockFamily(BlockState expected, BlockState current) {
        if (expected == null || current == null || expected.m_60795_() || current.m_60795_()) {
            return false;
        }
        if (expected.m_60734_() == current.m_60734_()) {
            return true;
        }
        String expectedId = blockStateId(expected);
        String currentId = blockStateId(current);
        if (expectedId.contains("concrete_powder") && currentId.contains("concrete")) {
            return true;
        }
        if (expectedId.contains("anvil") && currentId.contains("anvil")) {
            return true;
        }
        return false;
    }

    private boolean isRuntimeEntityOldEnoughForTrackedCleanup(MinecraftServer server, long eventGameTime, int entityAgeTicks) {
        if (server == null) {
            return false;
        }
        // Uses the overworld clock, whatever level the entity is in.
        long now = server.m_129783_().m_46467_();
        // An entity passes only if its tick age shows it existed no later than 10 ticks after the
        // event. For example, with now 1000 and event 900 the needed age is 90, so age 95 passes
        // and age 80 fails. Negative times and ages are clamped to zero, and the needed age is
        // capped at Integer.MAX_VALUE so it fits the int age.
        long expectedAge = Math.max(0L, now - Math.max(0L, eventGameTime) - 10L);
        return Math.max(0, entityAgeTicks) >= Math.min(Integer.MAX_VALUE, expectedAge);
    }

    private void flushBlockStateTrackingBeforeReturn(MinecraftServer server) {
        passiveBlockWatchCoordinator.flushBeforeReturn(server);
    }

    private void restorePickedItemsForReturn(MinecraftServer server) {
        itemReturnRestorer.restorePickedItemsForReturn(server, returnCleanupCoordinator);
    }

    private void restorePickedItemsForReturn(MinecraftServer server, ReLoopWorldData worldData) {
        itemReturnRestorer.restorePickedItemsForReturn(server, returnCleanupCoordinator, returnItemReconciliationPass, worldData);
    }

    private void restoreBlockEntityContainersForReturn(MinecraftServer server) {
        blockEntityContainerReturnRestorer.restoreForReturn(server, returnCleanupCoordinator);
    }

    private void markOfflinePlayersPendingReturnRestore(MinecraftServer server, ReLoopWorldData worldData) {
        if (server == null || worldData == null) {
            return;
        }
        // Online UUIDs are gathered once so each saved player can be checked with a set lookup.
        Set<UUID> onlinePlayers = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player != null) {
                onlinePlayers.add(player.m_20148_());
            }
        }
        long checkpointId = worldData.getCheckpointId();
        for (PlayerLoopData playerData : worldData.players()) {
            // Only players who have a snapshot, are offline and logged out after this checkpoint
            // are marked.
            if (playerData == null || !playerData.hasLastKnownSnapshot()) {
                continue;
            }
            UUID playerId = playerData.getPlayerId();
            if (onlinePlayers.contains(playerId)) {
                continue;
            }
            if (!playerData.loggedOutAfterCheckpoint(checkpointId)) {
                continue;
            }
            playerData.markPendingOfflineReturnRestore(checkpointId);
        }
        // The data is marked dirty even when no player was marked.
        worldData.m_77762_();
    }

    /**
     * Applies a return that was recorded while the player was offline. The pending flag is cleared
     * whether or not the snapshot restore succeeds, so a failed restore is not retried on the next
     * call; only the failure reason is recorded.
     */
    private void restorePendingOfflineReturnIfNeeded(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null || player.m_20194_() == null) {
            return;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (!playerData.hasPendingOfflineReturnRestore()) {
            return;
        }

        // With no snapshot there is nothing to restore. The flag is dropped and the data saved so
        // this check does not repeat.
        if (!playerData.hasLastKnownSnapshot()) {
            playerData.clearPendingOfflineReturnRestore();
            worldData.m_77762_();
            return;
        }

        // The restoring flag is set only while restoreTo runs. finally puts back the previous
        // value rather than false, so an exception cannot leave it stuck and an enclosing restore
        // keeps its own state.
        boolean previousRestoring = worldData.isRestoring();
        worldData.setRestoring(true);

        boolean restored;

        try {
            restored = playerData.getLastKnownSnapshot().restoreTo(player);
        } finally {
            worldData.setRestoring(previousRestoring);
        }

        playerData.clearPendingOfflineReturnRestore();

        // The follow-up steps run only after a successful restore, with verification scheduled
        // after cleanup, state, sync and effects have been applied.
        if (restored) {
            playerData.incrementLoopCount();
            playerData.markReturnAt(player.m_20194_().m_129783_().m_46467_());
            applyPostReturnSafetyCleanup(player);
            restorePlayerPhysicalStateFromSnapshot(player, worldData);
            forcePostReturnInteractionSync(player);
            applyPostReturnVanillaEffects(player);
            PlayerReturnVerifier.schedule(player);
            playerData.markDeathPressureReturnHandled();
            playerData.resetCheckpointAdvancementCount();
            playerData.resetCheckpointImpact();
            worldData.markRestoreSuccess();
        } else {
            worldData.markRestoreFailure("snapshot_restore_failed");
        }

        // Saved in both branches because the pending flag was cleared either way.
        worldData.m_77762_();
    }

    /**
     * Only player is null-checked; worldData must not be null.
     */
    private boolean canRestorePlayerFromCheckpoint(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null) {
            return false;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        return playerData.hasLastKnownSnapshot() && playerData.getLastKnownSnapshot().canRestoreTo(player);
    }

    /**
     * Returns null while isWaitingForClientRespawn holds, so nothing is restored into an entity
     * that has not respawned yet.
     */
    private ServerPlayer restorePlayerSnapshotOnly(ServerPlayer player, ReLoopWorldData worldData) {
        return player == null || isWaitingForClientRespawn(player)
                ? null
                : PlayerReturnRestorer.restoreFullSnapshot(player, worldData);
    }

    /**
     * Parks a restore until the client respawns. An older saved origin is dropped first so the
     * origin captured next is the player's current respawn point, not a temporary one from an
     * earlier queue. The deadline is 200 ticks ahead: queued at tick 1000, it expires at 1200.
     */
    private void queueRespawnRestore(ServerPlayer player, int monochromeGain) {
        UUID playerId = player.m_20148_();
        long now = player.m_20194_().m_129783_().m_46467_();

        pendingRespawnOrigins.remove(playerId);
        pendingRespawnRestores.add(playerId);
        pendingRespawnMonochromeGains.put(playerId, monochromeGain);
        pendingRespawnRestoreDeadlines.put(playerId, now + 200L);

        // The respawn point is redirected before the force-respawn is sent, so the respawn happens
        // at the snapshot position.
        prepareTemporaryRespawnAtSnapshot(player);
        ReLoopNetwork.sendForceRespawn(player);

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info("[Re:Loop] Queued client respawn restore for {}.", player.m_36316_().getName());
        }
    }

    /**
     * Without a snapshot, no origin is stored and the respawn point is left as it is;
     * restoreOriginalRespawnPoint then does nothing.
     */
    private void prepareTemporaryRespawnAtSnapshot(ServerPlayer player) {
        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());

        if (!playerData.hasLastKnownSnapshot()) {
            return;
        }

        PlayerSnapshot snapshot = playerData.getLastKnownSnapshot();
        pendingRespawnOrigins.put(
                player.m_20148_(),
                new PendingRespawnOrigin(
                        player.m_8963_(),
                        player.m_8961_(),
                        player.m_8962_(),
                        player.m_8964_()
                )
        );

        // The fourth argument fills the same slot as PendingRespawnOrigin.forced, here always
        // true.
        player.m_9158_(
                snapshot.getDimension(),
                snapshot.getBlockPos(),
                snapshot.getYaw(),
                true,
                false
        );
    }

    /**
     * remove makes a second call a no-op, so an origin is never applied twice.
     */
    private void restoreOriginalRespawnPoint(ServerPlayer player) {
        PendingRespawnOrigin origin = pendingRespawnOrigins.remove(player.m_20148_());
        if (origin == null) {
            return;
        }

        player.m_9158_(
                origin.dimension,
                origin.position,
                origin.angle,
                origin.forced,
                false
        );
    }

    private boolean isWaitingForClientRespawn(ServerPlayer player) {
        return player.m_21224_() || player.m_21223_() <= 0.0F || player.m_213877_() || player.f_20919_ > 0;
    }

    /**
     * Runs only while no return holder exists. Every queue, debt set and marker is cleared before
     * the first checkpoint and snapshot are taken, so nothing left from before is applied against
     * the new checkpoint.
     */
    private void ensureInitialReturnHolderBootstrap(ServerPlayer player, ReLoopWorldData worldData) {
        if (worldData.hasReturnHolder()) {
            return;
        }

        if (!canBootstrapInitialReturnHolder(player)) {
            return;
        }

        long gameTime = player.m_20194_().m_129783_().m_46467_();
        // The director is cleared before renewCheckpoint and marked renewed only after the
        // timeline state is captured, so its record belongs to this checkpoint.
        checkpointDirector.clear();
        worldData.renewCheckpoint(gameTime);
        worldData.captureTimelineState(player.m_20194_());
        checkpointDirector.markCheckpointRenewed(player, player.m_20194_().m_6846_().m_11314_(), worldData, gameTime);
        worldData.clearBlockImpactLedger();
        PlayerReturnVerifier.clear();
        returnVerificationReport.clear();
        returnVerificationReport.resetLogState();
        resetReturnDebtStaleMonitor();
        returnChunkTicketScope.releaseAll(player.m_20194_());
        fluidReturnCoordinator.clear();
        itemReturnRestorer.clearRuntime();
        dropReturnCoordinator.clearAll();
        blockEntityContainerReturnRestorer.clearRuntime();
        experienceOrbReturnRestorer.clearRuntime();
        entityReturnRestorer.clearAll();
        bossFightDirector.clearAll();
        trackedFallingBlockRecords.clear();
        deferredFallingBlockCleanupDebt.clear();
        checkpointFallingBlockRecords.clear();
        pendingCheckpointFallingBlockRestores.clear();
        deferredCheckpointFallingBlockRestoreDebt.clear();
        restoredCheckpointFallingBlocksThisReturn.clear();
        claimedCheckpointFallingEntitiesThisReturn.clear();
        lastFallingBlockTrackTick = -1L;
        clearFireCombustionWatchRuntime();
        postCheckpointFireBlocks.clear();
        deferredPostCheckpointFireDebt.clear();
        postCheckpointFireCleanupActive = false;
        transientExplosiveEntityIds.clear();
        deferredTransientExplosiveCleanupDebt.clear();
        transientExplosiveOrigins.clear();
        checkpointExplosiveEntityRecords.clear();
        pendingCheckpointExplosiveEntityRestores.clear();
        deferredCheckpointExplosiveRestoreDebt.clear();
        lastCheckpointExplosiveTrackTick = -1L;
        postExplosionRepairTicks = 0;
        postExplosionRepairDeferredPasses = 0;
        pendingPostExplosionRepairRecords.clear();
        pendingPostExplosionRepairRecordKeys.clear();
        // This clears persistent block rollback debt as well as the runtime debt.
        blockRollbackDebtManager.clearRuntimeAndPersistent(player.m_20194_());
        activeReturnFocusPoints.clear();
        returnCriticalRestoreTicksRemaining = 0;
        blockRollbackLedgerStagingActive = false;
        lastBlockRollbackLedgerStageTick = -1L;
        lastBlockRollbackLedgerStageLogTick = -1L;
        stagedBlockRollbackRecordsTotal = 0;
        pendingBlockRollbackVerifications.clear();
        pendingBlockRollbackVerificationOverflow.clear();
        pendingBlockRollbackVerificationKeys.clear();
        passiveBlockWatchCoordinator.clearAll();
        generatedWorldAreaTracker.clear();
        containerReturnCoordinator.clearAll();

        // The holder's snapshot is taken only after all runtime state is cleared.
        PlayerLoopData playerData = worldData.ensureReturnHolder(player.m_20148_());
        playerData.setLastKnownSnapshot(PlayerSnapshot.capture(player));
        playerData.resetCheckpointAdvancementCount();
        playerData.resetDeathPressure();
        playerData.resetCheckpointImpact();
        // Entity capture is queued last, for every connected player, against the new checkpoint.
        enqueueCheckpointEntityCapture(player.m_20194_(), player.m_20194_().m_6846_().m_11314_());
        worldData.m_77762_();

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Initial Return Holder assigned to {}. checkpointId={}",
                    player.m_36316_().getName(),
                    worldData.getCheckpointId()
            );
        }
    }

    /**
     * Each failing check rejects the player, including an unsafe open return container, so the
     * first snapshot is never taken in those states.
     */
    private boolean canBootstrapInitialReturnHolder(ServerPlayer player) {
        if (player.m_213877_()) {
            return false;
        }

        if (player.m_5833_()) {
            return false;
        }

        return !player.m_21224_() && player.m_21223_() > 0.0F && !hasUnsafeOpenReturnContainer(player);
    }

    /**
     * Does nothing for a null server or a null or empty player list; state is not cleared in that
     * case. Otherwise it resets per-checkpoint runtime state and queues one capture task at stage
     * 0 per eligible player.
     */
    private void enqueueCheckpointEntityCapture(MinecraftServer server, List<ServerPlayer> connectedPlayers) {
        if (server == null || connectedPlayers == null || connectedPlayers.isEmpty()) {
            return;
        }

        entityReturnRestorer.beginIncrementalCheckpointEntityCapture(
                server,
                connectedPlayers,
                (dimension, pos) -> isCheckpointLivingCaptureBlocked(server, dimension, pos)
        );
        pendingCheckpointEntityCaptures.clear();
        recentLootrContainerInteractions.clear();
        nextReturnDebtTicketGameTime.clear();
        entityMutationStormChunks.clear();
        entityMutationStormFallingBlockCounts.clear();
        worldMutationStormChunks.clear();
        stagedWorldMutationStormBlockLedgerRecords.clear();
        hotChunkMutationRecords.clear();
        pendingUniversalBlockMutations.clear();
        lastWorldMutationStormLedgerFlushLogTick = -1L;
        lastPostReturnCriticalDebtGameTime = -1L;
        lastHotChunkDebugLogTick = -1L;
        lastWorldMutationStormOverflowMarkTick = -1L;
        lastSimpleBlockImpactIntakePressureMarkTick = -1L;
        lastSimpleBlockImpactIntakeDebugLogTick = -1L;
        currentReLoopTickStartNanos = -1L;
        lastReLoopBudgetLogGameTime = -1L;
        reLoopSectionProfiles.clear();
        pendingWarmupPlayerInitialization.clear();
        worldEntryWarmupUntilGameTime = -1L;
        lastWorldEntryWarmupLogGameTime = -1L;
        for (ServerPlayer player : connectedPlayers) {
            if (player == null || player.m_213877_() || player.m_5833_()) {
                continue;
            }

            pendingCheckpointEntityCaptures.addLast(new PendingCheckpointEntityCapture(player.m_20148_(), 0));
        }
    }

    /**
     * Each task runs stage 0 (falling blocks), then stage 1 (explosive entities). It goes back to
     * the tail between stages, so players alternate.
     */
    private void tickPendingCheckpointEntityCaptures(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // Incremental entity capture only advances once all per-player capture stages are done.
        if (pendingCheckpointEntityCaptures.isEmpty()) {
            entityReturnRestorer.tickIncrementalCheckpointEntityCapture(server, CHECKPOINT_ENTITY_CAPTURE_CHUNK_PROBES_PER_TICK,
                    CHECKPOINT_ENTITY_CAPTURE_LOADED_CHUNKS_PER_TICK, CHECKPOINT_ENTITY_CAPTURE_ENTITIES_PER_TICK, CHECKPOINT_ENTITY_CAPTURE_MAX_NANOS);
            return;
        }

        int processedStages = 0;
        // At most one stage per call, and a skipped task also counts. With two players the queue
        // empties after four calls.
        while (!pendingCheckpointEntityCaptures.isEmpty() && processedStages < CHECKPOINT_LOCAL_ENTITY_CAPTURE_STAGES_PER_TICK) {
            PendingCheckpointEntityCapture task = pendingCheckpointEntityCaptures.pollFirst();
            if (task == null || task.playerId == null) {
                processedStages++;
                continue;
            }

            // A player who is no longer available is dropped along with any stages they have left.
            ServerPlayer player = server.m_6846_().m_11259_(task.playerId);
            if (player == null || player.m_213877_() || player.m_5833_()) {
                processedStages++;
                continue;
            }

            List<ServerPlayer> players = List.of(player);
            if (task.stage == 0) {
                captureCheckpointFallingBlocks(server, players);
            } else if (task.stage == 1) {
                captureCheckpointExplosiveEntities(server, players);
            }

            task.stage++;
            if (task.stage <= 1) {
                pendingCheckpointEntityCaptures.addLast(task);
            }
            processedStages++;
        }
    }

    private boolean isCheckpointDriver(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null) {
            return false;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        return playerData.hasReturnByDeath();
    }

    /**
     * Renewal is detected by comparing the checkpoint id before and after tryRenewCheckpoint. If
     * the id is unchanged, the stored block reason is returned, or "checkpoint_not_renewed" when
     * there is none. -1 is used when no world data was consulted.
     */
    public ForceCheckpointResult forceCheckpoint(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return new ForceCheckpointResult(false, "invalid_player", -1L);
        }

        if (!ReLoopConfig.enableForceCheckpointCommand()) {
            return new ForceCheckpointResult(false, "force_checkpoint_disabled", -1L);
        }

        MinecraftServer server = player.m_20194_();
        ReLoopWorldData worldData = ReLoopWorldData.get(server);

        if (worldData.isRestoring()) {
            return new ForceCheckpointResult(false, "return_restoring", worldData.getCheckpointId());
        }

        if (!isCheckpointDriver(player, worldData)) {
            return new ForceCheckpointResult(false, "player_is_not_return_holder", worldData.getCheckpointId());
        }

        long previousCheckpointId = worldData.getCheckpointId();
        tryRenewCheckpoint(player, worldData, true, true, true);
        long currentCheckpointId = worldData.getCheckpointId();
        boolean renewed = currentCheckpointId != previousCheckpointId;

        if (renewed) {
            return new ForceCheckpointResult(true, "", currentCheckpointId);
        }

        String reason = worldData.getLastCheckpointBlockReason();
        if (reason == null || reason.isEmpty()) {
            reason = "checkpoint_not_renewed";
        }

        return new ForceCheckpointResult(false, reason, currentCheckpointId);
    }

    /**
     * Only "checkpoint_rollback_technical_unstable" blocks a manual checkpoint. A null or empty
     * reason counts as bypassable.
     */
    private boolean isManualCheckpointDecisionBypassable(String reason) {
        if (reason == null || reason.isEmpty()) {
            return true;
        }

        return !"checkpoint_rollback_technical_unstable".equals(reason);
    }

    /**
     * Returns the first failing reason, in check order, for the first player that needs a
     * snapshot. An empty string means every such player passed. "no_required_players" keeps a list
     * with no required players from reading as a pass.
     */
    private String getManualCheckpointTechnicalBlockReason(List<ServerPlayer> connectedPlayers) {
        boolean hasRequiredPlayer = false;

        for (ServerPlayer player : connectedPlayers) {
            if (!requiresCheckpointSnapshot(player)) {
                continue;
            }

            hasRequiredPlayer = true;
            if (player.m_21224_() || player.m_21223_() <= 0.0F) {
                return "player_dead_or_dying";
            }

            if (player.m_213877_()) {
                return "player_removed";
            }

            if (player.f_19797_ < ReLoopConfig.minPlayerAgeForCheckpointTicks()) {
                return "player_too_new_for_checkpoint";
            }

            if (player.m_20159_() || player.m_20202_() != null) {
                return "player_vehicle_or_passenger";
            }

            if (hasUnsafeOpenReturnContainer(player)) {
                return "player_container_open";
            }

            if (player.m_20186_() <= player.m_9236_().m_141937_() + 2.0D) {
                return "player_below_safe_height";
            }
        }

        return hasRequiredPlayer ? "" : "no_required_players";
    }

    /**
     * Does nothing if the notification is disabled or the list is null or empty. A player listed
     * twice gets the message once.
     */
    private void notifyCheckpointSet(
            List<ServerPlayer> contextPlayers,
            boolean manualForce,
            long checkpointId
    ) {
        if (!ReLoopConfig.enableCheckpointSetNotification() || contextPlayers == null || contextPlayers.isEmpty()) {
            return;
        }

        String text = manualForce ? "[Re:Loop] Forced checkpoint set" : "[Re:Loop] Checkpoint set";
        Component message = Component.m_237113_(text + "  \u2022  #" + checkpointId)
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);

        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer player : contextPlayers) {
            if (player == null || player.m_213877_() || !seen.add(player.m_20148_())) {
                continue;
            }

            player.m_5661_(message, true);
        }
    }

    /**
     * Returns the first player, in player-list order, whose data has hasReturnByDeath, or null if
     * there is none.
     */
    private ServerPlayer getOnlineReturnHolder(MinecraftServer server, ReLoopWorldData worldData) {
        if (server == null || worldData == null) {
            return null;
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player == null || player.m_213877_() || player.m_5833_()) {
                continue;
            }

            PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
            if (playerData.hasReturnByDeath()) {
                return player;
            }
        }

        return null;
    }

    private void tryRenewCheckpoint(ServerPlayer triggerPlayer, ReLoopWorldData worldData, boolean force) {
        // This overload captures entity snapshots by default.
        tryRenewCheckpoint(triggerPlayer, worldData, force, true);
    }

    private void maybeLogCheckpointRenewalBlocked(ServerPlayer player, String reason) {
        maybeLogCheckpointRenewalBlocked(player, reason, null);
    }

    private void maybeLogCheckpointRenewalBlocked(ServerPlayer player, String reason, ReturnVerificationReport report) {
        if (player == null || player.m_20194_() == null || !ReLoopConfig.enableDebugLog()) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        // A null or empty reason becomes "return_rollback_incomplete", so the throttle compares a
        // stable key and never stores null.
        String safeReason = reason == null || reason.isEmpty() ? "return_rollback_incomplete" : reason;
        // A repeat of the same reason within 100 game ticks of the last log is dropped, but a
        // different reason logs at once. Example: reason X logged at 1000 is silent again until
        // 1100. The -1 start value means nothing has been logged yet.
        if (safeReason.equals(lastCheckpointDebtBlockReason)
                && lastCheckpointDebtBlockLogGameTime >= 0L
                && now - lastCheckpointDebtBlockLogGameTime < 100L) {
            return;
        }
        lastCheckpointDebtBlockReason = safeReason;
        lastCheckpointDebtBlockLogGameTime = now;
        // A report passed in by the caller is reused, so the report is not built twice in one
        // renewal attempt.
        ReturnVerificationReport checkpointDebtReport = report == null ? buildReturnVerificationReport() : report;
        ReLoop.LOGGER.warn("[Re:Loop] Checkpoint renewal blocked by unresolved return debt: critical={}, advisory={}",
                checkpointDebtReport.criticalSummary(),
                checkpointDebtReport.advisorySummary());
    }

    private void tryRenewCheckpoint(ServerPlayer triggerPlayer, ReLoopWorldData worldData, boolean force, boolean captureEntitySnapshots) {
        // This overload is never a manual save.
        tryRenewCheckpoint(triggerPlayer, worldData, force, captureEntitySnapshots, false);
    }

    private void tryRenewCheckpoint(ServerPlayer triggerPlayer,
                                    ReLoopWorldData worldData,
                                    boolean force,
                                    boolean captureEntitySnapshots,
                                    boolean manualForce) {
        // No renewal while a restore is in progress, so the checkpoint cannot move under a return
        // that is still being applied.
        if (worldData.isRestoring()) {
            return;
        }
        // Only the player that drives checkpoints may renew; any other trigger returns without
        // marking the world as waiting.
        if (!isCheckpointDriver(triggerPlayer, worldData)) {
            return;
        }
        // 手动保存点与非强制续期在玩家站在疑似致命区块里时暂缓，只有自动强制续期跳过这一检查。
        if ((manualForce || !force) && isPlayerInsideSuspectWorldChunk(triggerPlayer)) {
            worldData.markCheckpointWaiting("checkpoint_suspect_chunk_quarantine");
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.warn("[Re:Loop] Checkpoint renewal paused inside suspect chunk: player={}, dim={}, chunk={}",
                        triggerPlayer.m_36316_().getName(),
                        triggerPlayer.m_284548_().m_46472_().m_135782_(),
                        new ChunkPos(triggerPlayer.m_20183_()));
            }
            return;
        }

        ReturnVerificationReport checkpointDebtReport = buildReturnVerificationReport();
        // 返回回滚仍有关键债务时阻止续期；唯一放行的情况是只剩检查点实体账本债务且清理已经结束。
        if (checkpointDebtReport.hasCriticalDebt()) {
            boolean onlyEntityLedgerDebt = checkpointDebtReport.hasOnlyCriticalDebt("entities");
            // Renewal despite critical debt needs three things: the report lists "entities" as its
            // only critical category, the entity restorer agrees that its only critical debt is
            // the checkpoint living ledger, and no return cleanup is still running.
            boolean blocksRenewal = !onlyEntityLedgerDebt || !entityReturnRestorer.hasOnlyCheckpointLivingLedgerCriticalDebt() || returnCleanupCoordinator.isActive();
            if (blocksRenewal) {
                String reason = checkpointDebtReport.checkpointBlockReason();
                if (reason == null || reason.isEmpty()) {
                    reason = "return_rollback_incomplete";
                }
                worldData.markCheckpointWaiting(reason);
                maybeLogCheckpointRenewalBlocked(triggerPlayer, reason, checkpointDebtReport);
                return;
            }
        }

        List<ServerPlayer> connectedPlayers = triggerPlayer.m_20194_().m_6846_().m_11314_();
        List<ServerPlayer> checkpointContextPlayers = collectCheckpointContextPlayers(triggerPlayer, connectedPlayers, worldData);
        long gameTime = triggerPlayer.m_20194_().m_129783_().m_46467_();
        // A connected player without a snapshot only affects the decision when the current
        // checkpoint is not usable for a return.
        boolean missingSnapshot = hasConnectedPlayerWithoutSnapshot(connectedPlayers, worldData);
        CheckpointDirector.Decision checkpointDecision = checkpointDirector.evaluate(
                triggerPlayer,
                checkpointContextPlayers,
                worldData,
                force,
                !worldData.isCheckpointUsableForReturn() && missingSnapshot,
                gameTime
        );
        // 手动保存点可以绕过可豁免的决策阻断原因。
        if (manualForce && !checkpointDecision.shouldRenew() && isManualCheckpointDecisionBypassable(checkpointDecision.blockReason())) {
            checkpointDecision = CheckpointDirector.Decision.renew("manual_forced_checkpoint");
        }
        if (!checkpointDecision.shouldRenew()) {
            // An empty block reason returns without marking a waiting reason, so the previous
            // waiting state stays as it was.
            if (!checkpointDecision.blockReason().isEmpty()) {
                worldData.markCheckpointWaiting(checkpointDecision.blockReason());
            }
            return;
        }

        // 手动保存点只检查技术性的硬阻断条件。
        String blockReason = manualForce
                ? getManualCheckpointTechnicalBlockReason(connectedPlayers)
                : getCheckpointBlockReason(connectedPlayers);
        if (!blockReason.isEmpty()) {
            // 共享命运检查点遇到上下文外玩家的阻断时，先等待队伍，而不是直接记录阻断原因。
            String outsideContextBlockingReason = getCheckpointBlockReasonOutsideContext(connectedPlayers, checkpointContextPlayers);
            // The shared-fate path only applies when the renew reason is a shared-fate one and
            // players outside the context report a block. An active wait keeps waiting, and a
            // newly armed one starts waiting. Otherwise the ordinary block reason is recorded.
            if (isSharedFateCheckpointReason(checkpointDecision.renewReason()) && !outsideContextBlockingReason.isEmpty()) {
                if (isSharedFateCheckpointActive(triggerPlayer, gameTime)) {
                    worldData.markCheckpointWaiting("checkpoint_shared_fate_waiting_for_party");
                    return;
                }
                if (shouldArmSharedFateCheckpoint(triggerPlayer, checkpointDecision.renewReason(), gameTime)) {
                    armSharedFateCheckpoint(triggerPlayer, checkpointDecision.renewReason(), gameTime);
                    worldData.markCheckpointWaiting("checkpoint_shared_fate_waiting_for_party");
                    return;
                }
            }
            worldData.markCheckpointWaiting(blockReason);
            return;
        }

        // Once every block check has passed, any armed shared-fate wait is over and is cleared
        // before the new checkpoint is written.
        if (isSharedFateCheckpointActive(triggerPlayer, gameTime)) {
            clearSharedFateCheckpoint();
        }

        // 新检查点不再需要上一检查点遗留的时间线状态补验轮次。
        pendingTimelineStateVerifyPasses = 0;
        nextTimelineStateVerifyGameTime = -1L;

        // The new checkpoint is recorded and the timeline state captured first. Everything reset
        // below belongs to the previous checkpoint and would otherwise leak into returns to the
        // new one.
        worldData.renewCheckpoint(gameTime);
        worldData.captureTimelineState(triggerPlayer.m_20194_());
        checkpointDirector.markCheckpointRenewed(triggerPlayer, checkpointContextPlayers, worldData, gameTime);
        // Impacts recorded before this point refer to the old checkpoint, so the ledger starts
        // empty.
        worldData.clearBlockImpactLedger();
        PlayerReturnVerifier.clear();
        returnVerificationReport.clear();
        returnVerificationReport.resetLogState();
        // 返回债务监视器是运行时状态，随新检查点一起重置。
        resetReturnDebtStaleMonitor();
        lastCheckpointDebtBlockReason = "";
        lastCheckpointDebtBlockLogGameTime = -1L;
        returnChunkTicketScope.releaseAll(triggerPlayer.m_20194_());
        fluidReturnCoordinator.clear();
        itemReturnRestorer.clearRuntime();
        dropReturnCoordinator.clearAll();
        blockEntityContainerReturnRestorer.clearRuntime();
        experienceOrbReturnRestorer.clearRuntime();
        entityReturnRestorer.clearAll();
        bossFightDirector.clearAll();
        trackedFallingBlockRecords.clear();
        deferredFallingBlockCleanupDebt.clear();
        checkpointFallingBlockRecords.clear();
        pendingCheckpointFallingBlockRestores.clear();
        deferredCheckpointFallingBlockRestoreDebt.clear();
        restoredCheckpointFallingBlocksThisReturn.clear();
        claimedCheckpointFallingEntitiesThisReturn.clear();
        lastFallingBlockTrackTick = -1L;
        // 清除上一检查点留下的火焰燃烧监视状态。
        clearFireCombustionWatchRuntime();
        // 清空上一检查点之后点燃的火方块记录。
        postCheckpointFireBlocks.clear();
        deferredPostCheckpointFireDebt.clear();
        postCheckpointFireCleanupActive = false;
        transientExplosiveEntityIds.clear();
        deferredTransientExplosiveCleanupDebt.clear();
        transientExplosiveOrigins.clear();
        checkpointExplosiveEntityRecords.clear();
        pendingCheckpointExplosiveEntityRestores.clear();
        deferredCheckpointExplosiveRestoreDebt.clear();
        lastCheckpointExplosiveTrackTick = -1L;
        postExplosionRepairTicks = 0;
        postExplosionRepairDeferredPasses = 0;
        pendingPostExplosionRepairRecords.clear();
        pendingPostExplosionRepairRecordKeys.clear();
        // Rollback debt is dropped from both runtime and persistent storage, so no stale debt
        // survives a reload and blocks the next renewal.
        blockRollbackDebtManager.clearRuntimeAndPersistent(triggerPlayer.m_20194_());
        activeReturnFocusPoints.clear();
        returnCriticalRestoreTicksRemaining = 0;
        blockRollbackLedgerStagingActive = false;
        lastBlockRollbackLedgerStageTick = -1L;
        lastBlockRollbackLedgerStageLogTick = -1L;
        stagedBlockRollbackRecordsTotal = 0;
        pendingBlockRollbackVerifications.clear();
        pendingBlockRollbackVerificationOverflow.clear();
        pendingBlockRollbackVerificationKeys.clear();
        passiveBlockWatchCoordinator.clearAll();
        generatedWorldAreaTracker.clear();
        pendingSleepCheckpoints.clear();
        pendingCheckpointEntityCaptures.clear();
        recentLootrContainerInteractions.clear();
        nextReturnDebtTicketGameTime.clear();
        entityMutationStormChunks.clear();
        entityMutationStormFallingBlockCounts.clear();
        worldMutationStormChunks.clear();
        stagedWorldMutationStormBlockLedgerRecords.clear();
        hotChunkMutationRecords.clear();
        pendingUniversalBlockMutations.clear();
        lastWorldMutationStormLedgerFlushLogTick = -1L;
        lastPostReturnCriticalDebtGameTime = -1L;
        lastHotChunkDebugLogTick = -1L;
        // 新检查点续上后，冷却、预算与预热等运行时状态一起清空。
        lastWorldMutationStormOverflowMarkTick = -1L;
        lastSimpleBlockImpactIntakePressureMarkTick = -1L;
        lastSimpleBlockImpactIntakeDebugLogTick = -1L;
        currentReLoopTickStartNanos = -1L;
        lastReLoopBudgetLogGameTime = -1L;
        reLoopSectionProfiles.clear();
        pendingWarmupPlayerInitialization.clear();
        worldEntryWarmupUntilGameTime = -1L;
        lastWorldEntryWarmupLogGameTime = -1L;
        containerReturnCoordinator.clearAll();
        // Only players that need a snapshot get one. Their per-checkpoint counters are reset so
        // that progress, death pressure and impact count from this checkpoint on.
        // hasRelevantCheckpointProgress reads these counters.
        for (ServerPlayer connectedPlayer : connectedPlayers) {
            if (!requiresCheckpointSnapshot(connectedPlayer)) {
                continue;
            }
            PlayerLoopData playerData = worldData.getOrCreatePlayer(connectedPlayer.m_20148_());
            playerData.setLastKnownSnapshot(PlayerSnapshot.capture(connectedPlayer));
            playerData.resetCheckpointAdvancementCount();
            playerData.resetDeathPressure();
            playerData.resetCheckpointImpact();
        }
        // Entity snapshots are queued rather than taken here. When captureEntitySnapshots is
        // false, none are queued for this checkpoint.
        if (captureEntitySnapshots) {
            enqueueCheckpointEntityCapture(triggerPlayer.m_20194_(), connectedPlayers);
        }
        // Players are notified only after all state has been reset and the snapshots taken.
        notifyCheckpointSet(checkpointContextPlayers, manualForce, worldData.getCheckpointId());
        worldData.m_77762_();
    }

    /**
     * Fills in a snapshot for a player who has none while a checkpoint is active. It does nothing
     * during a restore or with no active checkpoint. When capture is not allowed, the world is
     * marked as waiting on "player_missing_snapshot" instead.
     */
    private void ensurePlayerSnapshotIfMissing(ServerPlayer player, ReLoopWorldData worldData) {
        if (!worldData.hasActiveCheckpoint() || worldData.isRestoring()) {
            return;
        }
        if (!requiresCheckpointSnapshot(player)) {
            return;
        }
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        if (playerData.hasLastKnownSnapshot()) {
            return;
        }
        if (!canCaptureMissingPlayerSnapshot(player)) {
            worldData.markCheckpointWaiting("player_missing_snapshot");
            return;
        }
        playerData.setLastKnownSnapshot(PlayerSnapshot.capture(player));
        // The counters are reset just as in renewal, so the late snapshot and the counters start
        // from the same moment.
        playerData.resetCheckpointAdvancementCount();
        playerData.resetDeathPressure();
        playerData.resetCheckpointImpact();
        worldData.m_77762_();
    }

    /**
     * Builds the players a checkpoint is taken for. The trigger player is always first when valid,
     * and entries are deduplicated by UUID. Others join if they have a return by death, stand
     * within 96 blocks, or have relevant progress within 192 blocks.
     */
    private List<ServerPlayer> collectCheckpointContextPlayers(ServerPlayer triggerPlayer,
                                                               List<ServerPlayer> connectedPlayers,
                                                               ReLoopWorldData worldData) {
        List<ServerPlayer> contextPlayers = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        addCheckpointContextPlayer(contextPlayers, seen, triggerPlayer);
        // With no trigger the result is empty. With no other data it holds only the trigger
        // player.
        if (triggerPlayer == null || connectedPlayers == null || connectedPlayers.isEmpty() || worldData == null) {
            return contextPlayers;
        }

        for (ServerPlayer connectedPlayer : connectedPlayers) {
            // These skips match the checks in addCheckpointContextPlayer, so the trigger player is
            // never examined twice.
            if (connectedPlayer == null || connectedPlayer == triggerPlayer || connectedPlayer.m_213877_() || connectedPlayer.m_5833_()) {
                continue;
            }
            // Looking up data for every connected player may create player entries as a side
            // effect.
            PlayerLoopData playerData = worldData.getOrCreatePlayer(connectedPlayer.m_20148_());

            // 有死亡回档记录的玩家总是纳入本次检查点上下文。
            if (playerData.hasReturnByDeath()) {
                addCheckpointContextPlayer(contextPlayers, seen, connectedPlayer);
                continue;
            }

            // The radius is passed squared: 96 blocks gives 9216, and 192 gives 36864.
            if (isNearCheckpointTrigger(triggerPlayer, connectedPlayer, CHECKPOINT_CONTEXT_CORE_RADIUS_SQR)) {
                addCheckpointContextPlayer(contextPlayers, seen, connectedPlayer);
                continue;
            }

            // 较远但本轮已有重要进展的玩家，在更大范围内也纳入上下文。
            if (hasRelevantCheckpointProgress(playerData) && isNearCheckpointTrigger(triggerPlayer, connectedPlayer, CHECKPOINT_CONTEXT_RELEVANT_RADIUS_SQR)) {
                addCheckpointContextPlayer(contextPlayers, seen, connectedPlayer);
            }
        }
        return contextPlayers;
    }

    private void addCheckpointContextPlayer(List<ServerPlayer> contextPlayers, Set<UUID> seen, ServerPlayer player) {
        if (contextPlayers == null || seen == null || player == null || player.m_213877_() || player.m_5833_()) {
            return;
        }
        // Adding to the set first keeps a player from entering the list twice, even when several
        // rules match.
        if (seen.add(player.m_20148_())) {
            contextPlayers.add(player);
        }
    }

    private boolean isNearCheckpointTrigger(ServerPlayer triggerPlayer, ServerPlayer otherPlayer, double radiusSqr) {
        if (triggerPlayer == null || otherPlayer == null) {
            return false;
        }
        if (triggerPlayer.m_9236_() == null || otherPlayer.m_9236_() == null) {
            return false;
        }
        // Both lookups must be non-null and equal before any distance is compared. Otherwise the
        // player counts as not near.
        if (!triggerPlayer.m_9236_().m_46472_().equals(otherPlayer.m_9236_().m_46472_())) {
            return false;
        }
        // The boundary is inclusive, so a player exactly on the radius counts as near.
        return triggerPlayer.m_20280_(otherPlayer) <= radiusSqr;
    }

    private boolean hasRelevantCheckpointProgress(PlayerLoopData playerData) {
        if (playerData == null) {
            return false;
        }
        // A total impact of 24 or more, or any boss kill, challenge advancement or advanced
        // advancement since the checkpoint, counts as relevant progress.
        return playerData.getCheckpointTotalImpact() >= CHECKPOINT_CONTEXT_RELEVANT_IMPACT
                || playerData.getCheckpointBossKillCount() > 0
                || playerData.getCheckpointChallengeAdvancementCount() > 0
                || playerData.getCheckpointAdvancedAdvancementCount() > 0;
    }

    private boolean hasConnectedPlayerWithoutSnapshot(List<ServerPlayer> connectedPlayers, ReLoopWorldData worldData) {
        // Returns at the first required player that has no snapshot. Players that do not need a
        // snapshot are ignored.
        for (ServerPlayer connectedPlayer : connectedPlayers) {
            if (!requiresCheckpointSnapshot(connectedPlayer)) {
                continue;
            }
            if (!worldData.getOrCreatePlayer(connectedPlayer.m_20148_()).hasLastKnownSnapshot()) {
                return true;
            }
        }
        return false;
    }

    private String getCheckpointBlockReasonOutsideContext(List<ServerPlayer> connectedPlayers,
                                                          List<ServerPlayer> checkpointContextPlayers) {
        // A null or empty player list reports "no_required_players", the same as when nobody
        // outside the context needs a snapshot.
        if (connectedPlayers == null || connectedPlayers.isEmpty()) {
            return "no_required_players";
        }
        Set<UUID> contextIds = new HashSet<>();
        if (checkpointContextPlayers != null) {
            for (ServerPlayer contextPlayer : checkpointContextPlayers) {
                if (contextPlayer != null) {
                    contextIds.add(contextPlayer.m_20148_());
                }
            }
        }
        boolean hasOutsideRequiredPlayer = false;
        for (ServerPlayer connectedPlayer : connectedPlayers) {
            if (connectedPlayer == null || contextIds.contains(connectedPlayer.m_20148_()) || !requiresCheckpointSnapshot(connectedPlayer)) {
                continue;
            }
            hasOutsideRequiredPlayer = true;
            // The first outside player with a block reason wins, in the order of the connected
            // list.
            String playerReason = getPlayerSnapshotBlockReason(connectedPlayer);
            if (!playerReason.isEmpty()) {
                return playerReason;
            }
        }
        // The result is empty only when at least one required player is outside the context and
        // none of them reports a block reason.
        return hasOutsideRequiredPlayer ? "" : "no_required_players";
    }

    private boolean isSharedFateCheckpointReason(String reason) {
        if (reason == null || reason.isEmpty()) {
            return false;
        }

        return reason.equals("checkpoint_returned_home_after_survival")
                || reason.equals("checkpoint_home_return_safe");
    }

    private boolean isSharedFateCheckpointActive(ServerPlayer triggerPlayer, long gameTime) {
        if (triggerPlayer == null || sharedFateCheckpointTriggerId == null) {
            return false;
        }

        // Only the player who armed the checkpoint sees it as active.
        if (!sharedFateCheckpointTriggerId.equals(triggerPlayer.m_20148_())) {
            return false;
        }

        // Expiry is only checked when this is called. Once it has passed, the shared state is
        // cleared for every player, not just the caller.
        if (sharedFateCheckpointUntilGameTime < gameTime) {
            clearSharedFateCheckpoint();
            return false;
        }

        return true;
    }

    private boolean shouldArmSharedFateCheckpoint(ServerPlayer triggerPlayer, String reason, long gameTime) {
        if (triggerPlayer == null || reason == null || reason.isEmpty()) {
            return false;
        }

        UUID playerId = triggerPlayer.m_20148_();
        long lastRollGameTime = this.lastSharedFateCheckpointRollGameTime.getOrDefault(
                playerId,
                -2305843009213693952L
        );

        // Rolls for one player are at least 9600 ticks apart. The default last-roll time is far
        // below any real game time, so a player's first roll always passes, and it is still small
        // enough that subtracting it from a game time cannot overflow a long.
        if (gameTime - lastRollGameTime < 9600L) {
            return false;
        }

        // The roll time is stored before the roll is made. A losing roll therefore uses up the
        // cooldown just as a winning one does.
        this.lastSharedFateCheckpointRollGameTime.put(playerId, gameTime);

        // Deterministic roll per player, reason and time window
        int hash = playerId.hashCode();
        hash = 31 * hash + reason.hashCode();
        // Game time is grouped into 4800-tick windows, e.g. times 9600 to 14399 all give 2. The
        // same player and reason in the same window always produce the same roll. Because the
        // cooldown is 9600, two rolls never fall in the same window.
        hash = 31 * hash + Long.hashCode(gameTime / 4800L);

        // floorMod keeps the result in 0..99 even when the hash is negative. A roll below 12 arms
        // the checkpoint, so roughly 12 in 100 rolls succeed.
        int roll = Math.floorMod(hash, 100);
        return roll < 12;
    }

    private void armSharedFateCheckpoint(ServerPlayer triggerPlayer, String reason, long gameTime) {
        if (triggerPlayer == null) {
            return;
        }

        this.sharedFateCheckpointTriggerId = triggerPlayer.m_20148_();
        // The end tick is inclusive. isSharedFateCheckpointActive still reports true when gameTime
        // equals this value, e.g. armed at 1000 it stays active through 5800.
        this.sharedFateCheckpointUntilGameTime = gameTime + SHARED_FATE_CHECKPOINT_WINDOW_TICKS;
        this.sharedFateCheckpointReason = reason == null ? "" : reason;
    }

    private void clearSharedFateCheckpoint() {
        this.sharedFateCheckpointTriggerId = null;
        this.sharedFateCheckpointUntilGameTime = -1L;
        this.sharedFateCheckpointReason = "";
    }

    private String getCheckpointBlockReason(List<ServerPlayer> connectedPlayers) {
        boolean hasRequiredPlayer = false;

        for (ServerPlayer connectedPlayer : connectedPlayers) {
            if (!requiresCheckpointSnapshot(connectedPlayer)) {
                continue;
            }

            hasRequiredPlayer = true;

            String playerReason = getPlayerSnapshotBlockReason(connectedPlayer);

            if (!playerReason.isEmpty()) {
                return playerReason;
            }
        }

        // The first blocking reason found, in list order, is returned. An empty string means
        // snapshots may proceed. "no_required_players" means every player was skipped by
        // requiresCheckpointSnapshot.
        return hasRequiredPlayer ? "" : "no_required_players";
    }

    private boolean requiresCheckpointSnapshot(ServerPlayer player) {
        if (player.m_213877_()) {
            return false;
        }

        return !player.m_5833_();
    }

    private boolean requiresReturnRestore(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null) {
            return false;
        }

        if (player.m_5833_()) {
            return false;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        return playerData.hasLastKnownSnapshot();
    }

    private boolean hasUnsafeOpenReturnContainer(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        // The player's own f_36095_ never blocks a snapshot. Only a different open menu is passed
        // to the coordinator.
        return player.f_36096_ != null
                && player.f_36096_ != player.f_36095_
                && containerReturnCoordinator.blocksCheckpointSnapshot(player.f_36096_);
    }

    /**
     * This runs the same checks, in the same order, as getPlayerSnapshotBlockReason, except the
     * f_19802_ test at 244.
     */
    private boolean canCaptureMissingPlayerSnapshot(ServerPlayer player) {
        if (player.m_21224_()) {
            return false;
        }

        if (player.m_21223_() <= 0.0F) {
            return false;
        }

        if (player.m_213877_()) {
            return false;
        }

        if (player.f_19797_ < ReLoopConfig.minPlayerAgeForCheckpointTicks()) {
            return false;
        }

        if (player.m_6060_() || player.m_20077_()) {
            return false;
        }

        if (player.f_19789_ > 3.0F) {
            return false;
        }

        if (player.f_20916_ > 0) {
            return false;
        }

        if (player.m_20159_() || player.m_20202_() != null) {
            return false;
        }

        if (hasUnsafeOpenReturnContainer(player)) {
            return false;
        }

        if (player.m_20186_() <= player.m_9236_().m_141937_() + 2.0) {
            return false;
        }

        return true;
    }

    private String getPlayerSnapshotBlockReason(ServerPlayer player) {
        if (player.m_21224_()) {
            return "player_dead_or_dying";
        }

        if (player.m_21223_() <= 0.0F) {
            return "player_dead_or_dying";
        }

        if (player.m_213877_()) {
            return "player_removed";
        }

        if (player.f_19797_ < ReLoopConfig.minPlayerAgeForCheckpointTicks()) {
            return "player_too_new_for_checkpoint";
        }

        if (player.m_6060_() || player.m_20077_()) {
            return "player_fire_or_lava";
        }

        if (player.f_19789_ > 3.0F) {
            return "player_falling";
        }

        if (player.f_20916_ > 0 || player.f_19802_ > 0) {
            return "player_recent_damage";
        }

        if (player.m_20159_() || player.m_20202_() != null) {
            return "player_vehicle_or_passenger";
        }

        if (hasUnsafeOpenReturnContainer(player)) {
            return "player_container_open";
        }

        if (player.m_20186_() <= player.m_9236_().m_141937_() + 2.0) {
            return "player_below_safe_height";
        }

        return "";
    }

    private boolean shouldLogReturnDebug(ServerPlayer player) {
        if (!ReLoopConfig.enableDebugLog()) {
            return false;
        }

        int throttleTicks = ReLoopConfig.returnDebugLogThrottleTicks();

        // A throttle of zero or less logs every call.
        if (throttleTicks <= 0) {
            return true;
        }

        // Both overloads share nextReturnDebugLogGameTime, so one throttle window covers both.
        // Example: throttle 200 and a log at 1000 means the next log is allowed at 1200.
        long now = player.m_20194_().m_129783_().m_46467_();

        if (now < nextReturnDebugLogGameTime) {
            return false;
        }

        nextReturnDebugLogGameTime = now + throttleTicks;
        return true;
    }

    private boolean shouldLogReturnDebug(MinecraftServer server) {
        if (!ReLoopConfig.enableDebugLog() || server == null) {
            return false;
        }

        int throttleTicks = ReLoopConfig.returnDebugLogThrottleTicks();

        if (throttleTicks <= 0) {
            return true;
        }

        long now = server.m_129783_().m_46467_();

        if (now < nextReturnDebugLogGameTime) {
            return false;
        }

        nextReturnDebugLogGameTime = now + throttleTicks;
        return true;
    }

    private void applyPostReturnVanillaEffects(ServerPlayer player) {
        if (!ReLoopConfig.enableVanillaReturnEffects()) {
            return;
        }

        int duration = ReLoopConfig.returnEffectDurationTicks();

        if (duration <= 0) {
            return;
        }

        player.m_7292_(new MobEffectInstance(
                MobEffects.f_19606_,
                duration,
                0,
                false,
                false,
                true
        ));

        ReLoopWorldData worldData = ReLoopWorldData.get(player.m_20194_());
        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());

        // Witch Scent symptoms only follow when vanilla return effects are enabled and the
        // duration is positive.
        applyWitchScentVanillaSymptoms(player, playerData);
    }

    private void applyWitchScentVanillaSymptoms(ServerPlayer player, PlayerLoopData playerData) {
        if (!ReLoopConfig.enableWitchScentSymptoms() || !ReLoopConfig.enableWitchScentVanillaSymptoms()) {
            return;
        }

        int witchScent = playerData.getWitchScent();

        // The high threshold is checked first, so at most one symptom is applied. This assumes
        // high ≥ medium.
        if (witchScent >= ReLoopConfig.witchScentHighThreshold()) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19613_,
                    30,
                    0,
                    false,
                    false,
                    true
            ));
        } else if (witchScent >= ReLoopConfig.witchScentMediumThreshold()) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_,
                    20,
                    0,
                    false,
                    false,
                    true
            ));
        }
    }

    private void tickWitchScentDecay(ServerPlayer player, ReLoopWorldData worldData) {
        if (!ReLoopConfig.enableWitchScentSymptoms() || !ReLoopConfig.enableWitchScentDecay()) {
            return;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());

        if (playerData.getWitchScent() <= 0) {
            return;
        }

        long now = player.m_20194_().m_129783_().m_46467_();

        playerData.ensureWitchScentDecayAnchor(now);

        long lastReturn = playerData.getLastReturnGameTime();
        long graceTicks = ReLoopConfig.witchScentDecayGraceTicks();

        // A lastReturn of 0 or less counts as never returned, so no grace period applies.
        if (lastReturn > 0L && now - lastReturn < graceTicks) {
            return;
        }

        int interval = Math.max(1, ReLoopConfig.witchScentDecayIntervalTicks());
        long lastDecay = playerData.getLastWitchScentDecayGameTime();

        // When there is no decay anchor yet, this call only sets one. The first reduction comes
        // one full interval later.
        if (lastDecay <= 0L) {
            playerData.markWitchScentDecayAt(now);
            worldData.m_77762_();
            return;
        }

        long elapsed = now - lastDecay;

        if (elapsed < interval) {
            return;
        }

        // One call can make up for several missed intervals. Example: interval 1200, elapsed 3700
        // gives 3 intervals and 3 × the decay amount, capped at 100. The 100 leftover ticks are
        // dropped because the anchor is reset to now.
        long intervals = Math.max(1L, elapsed / interval);
        int amount = (int) Math.min(100L, intervals * ReLoopConfig.witchScentDecayAmount());

        int before = playerData.getWitchScent();
        playerData.reduceWitchScent(amount);
        playerData.markWitchScentDecayAt(now);

        // The world data is marked dirty only when the scent actually dropped.
        if (playerData.getWitchScent() != before) {
            worldData.m_77762_();
        }
    }

    private void tickDeathPressureDecay(ServerPlayer player, ReLoopWorldData worldData) {
        if (player == null || worldData == null || !ReLoopConfig.enableDeathPressure()) {
            return;
        }

        PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());
        long now = player.m_20194_().m_129783_().m_46467_();

        boolean changed = playerData.decayDeathPressure(
                now,
                ReLoopConfig.deathPressureDecayGraceTicks(),
                ReLoopConfig.deathPressureDecayIntervalTicks(),
                ReLoopConfig.deathPressureDecayAmount()
        );

        if (changed) {
            worldData.m_77762_();
        }
    }

    private void applyLoopProgression(ServerPlayer player, PlayerLoopData playerData) {
        if (!ReLoopConfig.enableLoopProgression()) {
            return;
        }

        // Return by Death players always gain a fixed 100 affinity and memory. Only their Witch
        // Scent gain comes from config.
        if (playerData.hasReturnByDeath()) {
            // Return by Death users: always Affinity 100 and Memory 100. Witch Scent growth is configured.
            playerData.addReturnAffinity(100);
            playerData.addLoopMemory(100);
            playerData.addWitchScent(ReLoopConfig.holderWitchScentGainPerReturn());
        } else {
            // Other restored players use the configured gains.
            playerData.addReturnAffinity(ReLoopConfig.restoredPlayerAffinityGainPerReturn());
            playerData.addLoopMemory(ReLoopConfig.restoredPlayerMemoryGainPerReturn());
            playerData.addWitchScent(ReLoopConfig.restoredPlayerWitchScentGainPerReturn());
        }

        // Progression is logged only for the first three loops, which keeps the debug log small.
        if (ReLoopConfig.enableDebugLog() && playerData.getLoopCount() <= 3) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Loop progression for {}. returnUser={}, primaryHolder={}, affinity={}, memory={}, witchScent={}, loops={}, exposure={}",
                    player.m_36316_().getName(),
                    playerData.hasReturnByDeath(),
                    playerData.isReturnHolder(),
                    playerData.getReturnAffinity(),
                    playerData.getLoopMemory(),
                    playerData.getWitchScent(),
                    playerData.getLoopCount(),
                    playerData.getExposureCount()
            );
        }
    }

    private AdvancementValue classifyAdvancementValue(Advancement advancement) {
        // An advancement that is null, or has no id, counts as NORMAL.
        if (advancement == null || advancement.m_138327_() == null) {
            return AdvancementValue.NORMAL;
        }

        ResourceLocation id = advancement.m_138327_();
        String value = id.toString().toLowerCase(Locale.ROOT);

        // Ids are matched by substring, and the CHALLENGE test runs first, so an id that matches
        // both lists is CHALLENGE. The ADVANCED test for "end" also matches any id that merely
        // contains those letters.
        if (value.contains("challenge")
                || value.contains("end/")
                || value.contains("kill_dragon")
                || value.contains("dragon")
                || value.contains("wither")
                || value.contains("boss")
                || value.contains("final")
                || value.contains("ultimate")
                || value.contains("complete")) {
            return AdvancementValue.CHALLENGE;
        }

        if (value.contains("nether")
                || value.contains("end")
                || value.contains("fortress")
                || value.contains("bastion")
                || value.contains("ancient")
                || value.contains("warden")
                || value.contains("raid")
                || value.contains("trial")
                || value.contains("dungeon")
                || value.contains("structure")
                || value.contains("rare")
                || value.contains("legendary")) {
            return AdvancementValue.ADVANCED;
        }

        return AdvancementValue.NORMAL;
    }

    private int calculateDeathPressure(ServerPlayer player, PlayerLoopData playerData, DamageSource source, float damageAmount) {
        if (!ReLoopConfig.enableDeathPressure()) {
            return 0;
        }

        if (player == null || playerData == null || !playerData.hasLastKnownSnapshot()) {
            return 0;
        }

        int rawLoss = Math.max(0, playerData.getLastKnownSnapshot().estimateLossPressure(player));
        int advancementPressure = playerData.getCheckpointAdvancementCount() * ReLoopConfig.advancementDeathPressureValue()
                + playerData.getCheckpointAdvancedAdvancementCount() * ReLoopConfig.deathPressureAdvancedAdvancementValue()
                + playerData.getCheckpointChallengeAdvancementCount() * ReLoopConfig.deathPressureChallengeAdvancementValue();

        int impactPressure = 0;
        if (ReLoopConfig.enableLoopImpactTracking()) {
            // Integer division floors the result, e.g. an impact of 250 with divisor 100 adds 2.
            // Unlike the divisor at 533, this one is not clamped, so it must be nonzero.
            impactPressure += playerData.getCheckpointTotalImpact() / ReLoopConfig.loopImpactPressureDivisor();
            impactPressure += playerData.getCheckpointBossKillCount() * ReLoopConfig.bossKillImpactValue();
        }

        int totalLoss = Math.max(0, rawLoss + advancementPressure + impactPressure);
        boolean terrible = isTerribleDeath(player, source, damageAmount);
        boolean valuable = totalLoss >= ReLoopConfig.deathPressureValuableLossThreshold()
                || playerData.getCheckpointAdvancedAdvancementCount() > 0
                || playerData.getCheckpointChallengeAdvancementCount() > 0
                || playerData.getCheckpointBossKillCount() > 0;

        int repeatDeaths = Math.max(0, playerData.getDeathPressureStreak());
        // The repeat-death bonus is capped at 24 whatever the streak or configured value.
        int repeatBonus = Math.min(24, repeatDeaths * ReLoopConfig.deathPressureRepeatDeathValue());

        if (terrible) {
            // A terrible death gains at least the configured value, or half the total loss if that
            // is larger. Example: loss 50 with a configured value of 20 gives 25 plus the repeat
            // bonus.
            int terribleGain = Math.max(ReLoopConfig.deathPressureTerribleDeathValue(), totalLoss / 2);
            return Math.max(0, terribleGain + repeatBonus);
        }

        // The divisor is clamped to 1, so a config value of 0 or less cannot divide by zero.
        // Non-terrible deaths get only half the repeat bonus.
        int slowGain = totalLoss / Math.max(1, ReLoopConfig.deathPressureNonTerribleGainDivisor());
        slowGain += repeatBonus / 2;

        if (valuable) {
            // A valuable death always adds at least 1 pressure, even when slowGain is 0.
            return Math.max(1, Math.min(slowGain, ReLoopConfig.deathPressureValuableDeathMaxGain()));
        }

        // Zero is returned only when there is no death streak and nothing was lost.
        if (repeatDeaths <= 0 && slowGain <= 0) {
            return 0;
        }

        return Math.max(0, Math.min(slowGain, ReLoopConfig.deathPressureNormalDeathMaxGain()));
    }

    private boolean isTerribleDeath(ServerPlayer player, DamageSource source, float damageAmount) {
        if (player == null) {
            return false;
        }

        // The threshold is 30 or 1.5 × m_21233_, whichever is larger. For example, 20 gives 30 and
        // 40 gives 60.
        if (damageAmount >= Math.max(30.0F, player.m_21233_() * 1.5F)) {
            return true;
        }

        if (player.f_19789_ >= 18.0F) {
            return true;
        }

        if (source == null) {
            return false;
        }

        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            return true;
        }

        if (source.m_269533_(DamageTypeTags.f_268549_) && player.f_19789_ >= 14.0F) {
            return true;
        }

        if (isBossOrMajorModdedDamageSource(source)) {
            return true;
        }

        String id = source.m_19385_();

        if (id == null) {
            return false;
        }

        String value = id.toLowerCase(Locale.ROOT);

        // As a last resort, the message id is matched by substring. A null id is treated as not
        // terrible.
        return value.contains("void")
                || value.contains("out_of_world")
                || value.contains("lava")
                || value.contains("explosion")
                || value.contains("dragon")
                || value.contains("wither")
                || value.contains("boss")
                || value.contains("crush");
    }

    private boolean isBossOrMajorModdedDamageSource(DamageSource source) {
        if (source == null || source.m_7639_() == null) {
            return false;
        }

        Entity attacker = source.m_7639_();
        // String.valueOf turns a null registry key into "null" instead of throwing.
        String id = String.valueOf(BuiltInRegistries.f_256780_.m_7981_(attacker.m_6095_())).toLowerCase(Locale.ROOT);
        String className = attacker.getClass().getName().toLowerCase(Locale.ROOT);

        if (attacker instanceof EnderDragon || attacker instanceof WitherBoss) {
            return true;
        }

        // Any living attacker at or above 80, or at or above the configured threshold if that is
        // higher, counts as a boss.
        if (attacker instanceof LivingEntity livingEntity && livingEntity.m_21233_() >= Math.max(80.0F, (float) ReLoopConfig.bossHealthThreshold())) {
            return true;
        }

        return id.contains("boss")
                || id.contains("dragon")
                || id.contains("wither")
                || className.contains("boss")
                || className.contains("dragon")
                || className.contains("wither");
    }

    private Map<UUID, Integer> calculateMonochromeExposureGains(
            ServerPlayer triggerPlayer,
            List<ServerPlayer> requiredPlayers,
            ReLoopWorldData worldData
    ) {
        Map<UUID, Integer> gains = new HashMap<>();

        if (!ReLoopConfig.enableMonochromeAwakening()) {
            return gains;
        }

        for (ServerPlayer player : requiredPlayers) {
            PlayerLoopData playerData = worldData.getOrCreatePlayer(player.m_20148_());

            // Return by Death players are left out. The map holds only positive gains, so a
            // missing entry means no gain.
            if (playerData.hasReturnByDeath()) {
                continue;
            }

            int gain = getMonochromeExposureGain(triggerPlayer, player);

            if (gain > 0) {
                gains.put(player.m_20148_(), gain);
            }
        }

        return gains;
    }

    private int getMonochromeExposureGain(ServerPlayer triggerPlayer, ServerPlayer player) {
        // Players whose levels have different m_46472_ get no exposure, whatever the coordinates.
        if (triggerPlayer.m_9236_().m_46472_() != player.m_9236_().m_46472_()) {
            return 0;
        }

        double distanceSqr = triggerPlayer.m_20280_(player);
        int near = ReLoopConfig.monochromeNearRadiusBlocks();
        int medium = ReLoopConfig.monochromeMediumRadiusBlocks();
        int far = ReLoopConfig.monochromeFarRadiusBlocks();

        // Squared distance is compared with the squared radius, so no square root is needed, e.g.
        // radius 8 is compared with 64. The tiers are checked nearest first, so the radii are
        // expected to be near ≤ medium ≤ far.
        if (distanceSqr <= near * near) {
            return ReLoopConfig.monochromeNearGain();
        }

        if (distanceSqr <= medium * medium) {
            return ReLoopConfig.monochromeMediumGain();
        }

        if (distanceSqr <= far * far) {
            return ReLoopConfig.monochromeFarGain();
        }

        return 0;
    }

    private void applyMonochromeExposure(ServerPlayer player, PlayerLoopData playerData, int gain) {
        if (!ReLoopConfig.enableMonochromeAwakening() || gain <= 0) {
            return;
        }

        if (playerData.hasReturnByDeath()) {
            return;
        }

        playerData.addMonochromeExposure(gain, ReLoopConfig.monochromeLockThreshold());

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] Monochrome exposure for {}. gain={}, exposure={}, locked={}",
                    player.m_36316_().getName(),
                    gain,
                    playerData.getMonochromeExposure(),
                    playerData.isMonochromeLocked()
            );
        }

        ReLoopNetwork.sendMonochromeExposure(player, playerData.getMonochromeExposure(), playerData.isMonochromeLocked());
    }

    private void processReturnAwakening(ServerPlayer player, PlayerLoopData playerData) {
        if (!ReLoopConfig.enableMonochromeAwakening()) {
            return;
        }

        if (playerData.hasReturnByDeath()) {
            ReLoopNetwork.clearMonochrome(player);
            return;
        }

        // Awakening needs both a pending flag and a locked monochrome state. Otherwise nothing is
        // sent.
        if (!playerData.isAwakeningPending() || !playerData.isMonochromeLocked()) {
            return;
        }

        if (!playerData.canAwakenFromLockedMonochrome()) {
            // When the player cannot awaken yet, the locked state is sent again so the client
            // stays locked.
            ReLoopNetwork.sendMonochromeExposure(player, playerData.getMonochromeExposure(), true);
            return;
        }

        playerData.awakenReturnByDeath();
        ReLoopNetwork.clearMonochrome(player);

        if (ReLoopConfig.enableDebugLog()) {
            ReLoop.LOGGER.info(
                    "[Re:Loop] {} awakened Return by Death. affinity={}, memory={}, witchScent={}",
                    player.m_36316_().getName(),
                    playerData.getReturnAffinity(),
                    playerData.getLoopMemory(),
                    playerData.getWitchScent()
            );
        }
    }

    private int getMonochromeDuration(PlayerLoopData playerData) {
        if (playerData == null) {
            return 0;
        }

        int exposure = playerData.getMonochromeExposure();
        if (exposure <= 0) {
            return 0;
        }

        // Exposure 10 gives 60 + 40 = 100 ticks. The result is later held between 60 and 400, so
        // any exposure of 85 or more yields 400.
        int duration = 60 + exposure * 4;

        if (exposure >= ReLoopConfig.lowMemoryFogThreshold()) {
            duration = Math.max(duration, 100);
        }

        if (exposure >= ReLoopConfig.mediumMemoryFogThreshold()) {
            duration = Math.max(duration, 160);
        }

        if (exposure >= ReLoopConfig.highMemoryFogThreshold()) {
            duration = Math.max(duration, 240);
        }

        // The thresholds above only raise the duration to at least 100, 160 or 240. They never
        // lower a larger linear value.
        return Math.max(60, Math.min(duration, 400));
    }

    private void applyPostReturnSafetyCleanup(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // These fields are reset in the same way as in stabilizePlayerForImmediateDeathReturn.
        // This path raises f_19802_ to at least 30 instead of 20.
        player.f_20919_ = 0;
        player.f_20916_ = 0;
        player.f_20917_ = 0;
        // Math.max keeps a larger existing value, so this can only extend f_19802_, never shorten
        // it.
        player.f_19802_ = Math.max(player.f_19802_, 30);

        player.m_20334_(0.0D, 0.0D, 0.0D);
        player.f_19812_ = true;
    }

    private void restorePlayerPhysicalStateFromSnapshot(
            ServerPlayer player,
            ReLoopWorldData worldData
    ) {
        inventoryReturnRestorer.restorePhysicalStateOnly(player, worldData);
    }

    private void restorePlayerInventoryAndExternalStateFromSnapshot(
            ServerPlayer player,
            ReLoopWorldData worldData
    ) {
        inventoryReturnRestorer.restoreInventoryAndExternalState(player, worldData);
    }

    private void forcePostReturnInteractionSync(ServerPlayer player) {
        // Every packet below goes through f_8906_. Without it there is nothing to send, so the
        // whole sync is skipped.
        if (player == null || player.f_8906_ == null) {
            return;
        }

        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();

        if (player.f_36096_ != null) {
            player.f_36096_.m_38946_();
        }

        // These packets resend the selected hotbar slot, experience, and health with food and
        // saturation. The client then shows the server's current values after the return.
        player.f_8906_.m_9829_(
                new ClientboundSetCarriedItemPacket(
                        player.m_150109_().f_35977_
                )
        );

        player.f_8906_.m_9829_(
                new ClientboundSetExperiencePacket(
                        player.f_36080_,
                        player.f_36079_,
                        player.f_36078_
                )
        );

        player.f_8906_.m_9829_(
                new ClientboundSetHealthPacket(
                        player.m_21223_(),
                        player.m_36324_().m_38702_(),
                        player.m_36324_().m_38722_()
                )
        );

        // Nearby blocks are resent last, after inventory, experience and health, so the client
        // gets the surrounding blocks once the player state has been sent.
        forceNearbyBlockSync(player, 1);
    }

    private void forceNearbyBlockSync(ServerPlayer player, int radius) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // The radius is clamped to 1..5, so the cube spans 27 to 1331 positions. A larger radius
        // would multiply the per-position work below.
        int safeRadius = Math.max(1, Math.min(radius, 5));
        BlockPos center = player.m_20183_();

        for (int x = -safeRadius; x <= safeRadius; x++) {
            for (int y = -safeRadius; y <= safeRadius; y++) {
                for (int z = -safeRadius; z <= safeRadius; z++) {
                    BlockPos pos = center.m_7918_(x, y, z);

                    if (!level.m_46805_(pos)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(pos);

                    level.m_7260_(
                            pos,
                            state,
                            state,
                            3
                    );

                    sendBlockUpdateToNearbyPlayers(level, pos);
                }
            }
        }
    }

    private void triggerReturnFogEffect(ServerPlayer player, PlayerLoopData playerData) {
        if (!ReLoopConfig.enableReturnFogEffect()) {
            return;
        }

        int duration = getReturnFogDurationForPlayer(playerData);

        if (duration <= 0) {
            return;
        }

        ReLoopNetwork.sendReturnFog(player, duration);
    }

    private void triggerDeathPressureEffect(ServerPlayer player, PlayerLoopData playerData) {
        if (!ReLoopConfig.enableDeathPressure()) {
            return;
        }

        // Intensity is checked before duration, so a player below the pressure thresholds gets no
        // packet either way.
        int intensity = calculateDeathPressureVisualIntensity(playerData);
        if (intensity <= 0) {
            return;
        }

        int duration = getDeathPressureExtraFogTicks(playerData);
        if (duration <= 0) {
            return;
        }

        // A max of zero or less disables the cap.
        int maxDuration = ReLoopConfig.deathPressureVisualMaxTicks();
        if (maxDuration > 0) {
            duration = Math.min(duration, maxDuration);
        }

        int minDuration = ReLoopConfig.deathPressureVisualMinTicks();
        if (minDuration > 0) {
            // When both limits are set, the floor is itself capped by the maximum, so the minimum
            // can never push the duration past the cap. With max 200 and min 300, the floor
            // becomes 200. A max of zero or less means no cap, and the full minimum applies.
            duration = Math.max(duration, Math.min(minDuration, maxDuration <= 0 ? minDuration : maxDuration));
        }

        ReLoopNetwork.sendDeathPressure(
                player,
                duration,
                ReLoopConfig.deathPressureRecoveryFadeTicks(),
                intensity
        );
    }

    private int calculateDeathPressureVisualIntensity(PlayerLoopData playerData) {
        if (playerData == null) {
            return 0;
        }

        int totalPressure = Math.max(0, playerData.getDeathPressure());
        int lastGain = Math.max(0, playerData.getLastDeathPressureValue());
        int streak = Math.max(0, playerData.getDeathPressureStreak());

        if (totalPressure < ReLoopConfig.deathPressureLowThreshold()) {
            return 0;
        }

        // Pressure shows only if the latest gain reached the low threshold or the streak is at
        // least 3. A long streak of small gains still counts.
        if (lastGain < ReLoopConfig.deathPressureLowThreshold() && streak < 3) {
            return 0;
        }

        // The base of 4 is fixed. The capped terms add at most 28, 14 and 18, and the bonuses add
        // up to 22 and 16, so the raw total can reach 102 before the clamp to 100. Example:
        // lastGain 40, total 50, streak 3 gives 4 + 20 + 5 + 8 = 37, before any bonus.
        int intensity = 4;
        intensity += Math.min(28, lastGain / 2);
        intensity += Math.min(14, totalPressure / 10);
        intensity += Math.min(18, Math.max(0, streak - 1) * 4);

        if (lastGain >= ReLoopConfig.deathPressureTerribleDeathValue()) {
            intensity += 22;
        }

        // Only one of these bonuses applies. The extreme check comes first, so +16 replaces +8
        // rather than adding to it.
        if (totalPressure >= ReLoopConfig.deathPressureExtremeThreshold()) {
            intensity += 16;
        } else if (totalPressure >= ReLoopConfig.deathPressureHighThreshold()) {
            intensity += 8;
        }

        return Math.max(0, Math.min(100, intensity));
    }

    private int getReturnFogDurationForPlayer(PlayerLoopData playerData) {
        // The configured return fog never drops below 20 ticks. The witch-scent extra is added on
        // both paths below.
        int baseReturnFog = Math.max(20, ReLoopConfig.returnFogDurationTicks());

        if (!ReLoopConfig.enableMemoryBasedReturnEffects()) {
            return baseReturnFog + getWitchScentExtraFogTicks(playerData);
        }

        int baseDuration = baseReturnFog;

        // The memory tiers are skipped when playerData is null or hasReturnByDeath() is true. The
        // highest tier reached applies, and Math.max means a tier can only lengthen the base,
        // never shorten it.
        if (playerData != null && !playerData.hasReturnByDeath()) {
            int memory = playerData.getLoopMemory();

            if (memory >= ReLoopConfig.highMemoryFogThreshold()) {
                baseDuration = Math.max(baseDuration, ReLoopConfig.highMemoryFogDurationTicks());
            } else if (memory >= ReLoopConfig.mediumMemoryFogThreshold()) {
                baseDuration = Math.max(baseDuration, ReLoopConfig.mediumMemoryFogDurationTicks());
            } else if (memory >= ReLoopConfig.lowMemoryFogThreshold()) {
                baseDuration = Math.max(baseDuration, ReLoopConfig.lowMemoryFogDurationTicks());
            }
        }

        return baseDuration + getWitchScentExtraFogTicks(playerData);
    }

    private int getWitchScentExtraFogTicks(PlayerLoopData playerData) {
        if (!ReLoopConfig.enableWitchScentSymptoms() || playerData == null) {
            return 0;
        }

        int witchScent = playerData.getWitchScent();
        if (witchScent >= ReLoopConfig.witchScentHighThreshold()) {
            return ReLoopConfig.witchScentHighExtraFogTicks();
        }
        if (witchScent >= ReLoopConfig.witchScentMediumThreshold()) {
            return ReLoopConfig.witchScentMediumExtraFogTicks();
        }
        if (witchScent >= ReLoopConfig.witchScentLowThreshold()) {
            return ReLoopConfig.witchScentLowExtraFogTicks();
        }
        return 0;
    }

    private int getDeathPressureExtraFogTicks(PlayerLoopData playerData) {
        if (!ReLoopConfig.enableDeathPressure() || playerData == null) {
            return 0;
        }

        int pressure = playerData.getDeathPressure();
        int lastGain = playerData.getLastDeathPressureValue();
        int streak = playerData.getDeathPressureStreak();

        if (pressure < ReLoopConfig.deathPressureLowThreshold()) {
            return 0;
        }

        // This uses the same entry rule as calculateDeathPressureVisualIntensity, so a nonzero
        // intensity implies a nonzero duration. Here the raw values are compared without clamping
        // negatives to zero.
        if (lastGain < ReLoopConfig.deathPressureLowThreshold() && streak < 3) {
            return 0;
        }

        // The tiers are checked from highest to lowest, and the first one matched wins. Pressure
        // at or above the low threshold but below the medium one falls through to the low tier.
        if (pressure >= ReLoopConfig.deathPressureExtremeThreshold()) {
            return ReLoopConfig.deathPressureExtremeExtraFogTicks();
        }

        if (pressure >= ReLoopConfig.deathPressureHighThreshold()) {
            return ReLoopConfig.deathPressureHighExtraFogTicks();
        }

        if (pressure >= ReLoopConfig.deathPressureMediumThreshold()) {
            return ReLoopConfig.deathPressureMediumExtraFogTicks();
        }

        return ReLoopConfig.deathPressureLowExtraFogTicks();
    }

    private void playImmediateReturnSound(ServerPlayer player) {
        if (!ReLoopConfig.enableReturnSound()) {
            return;
        }

        float volume = ReLoopConfig.returnSoundVolume();

        // A zero or negative volume plays nothing, even when the return sound is enabled. Pitch is
        // always 1.0.
        if (volume <= 0.0F) {
            return;
        }

        player.m_6330_(
                ReLoopSounds.RETURN_BY_DEATH.get(),
                SoundSource.PLAYERS,
                volume,
                1.0F
        );
    }

    private void stabilizePlayerForImmediateDeathReturn(ServerPlayer player) {
        if (player == null) {
            return;
        }

        if (player.m_21223_() <= 0.0F || player.m_21224_() || player.f_20919_ > 0) {
            player.m_21153_(Math.max(1.0F, Math.min(player.m_21233_(), 1.0F)));
        }

        player.f_20919_ = 0;
        player.f_20916_ = 0;
        player.f_20917_ = 0;
        // Math.max keeps a larger existing value, so this only raises f_19802_ to at least 20.
        player.f_19802_ = Math.max(player.f_19802_, 20);
    }

    private void triggerImmediateReturnStartEffect(ServerPlayer player, PlayerLoopData playerData) {
        if (player == null || playerData == null) {
            return;
        }

        if (ReLoopConfig.enableReturnFogEffect()) {
            // The opening fog is held between 20 and 80 ticks, whatever the full return-fog
            // duration works out to.
            int duration = Math.max(20, Math.min(getReturnFogDurationForPlayer(playerData), 80));
            ReLoopNetwork.sendReturnFog(player, duration);
        }
    }
}

package com.ixlenor.reloop.timeline;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.data.PlayerLoopData;
import com.ixlenor.reloop.data.ReLoopWorldData;
import com.ixlenor.reloop.network.ReLoopNetwork;
import com.ixlenor.reloop.sound.ReLoopSounds;
import com.ixlenor.reloop.timeline.restore.InventoryReturnRestorer;
import com.ixlenor.reloop.timeline.rollback.RollbackFlag;
import java.util.EnumSet;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class TimelineManager {
    private final InventoryReturnRestorer inventoryReturnRestorer = new InventoryReturnRestorer();

    private enum LoopImpactKind {
        BLOCK,
        ITEM,
        ENTITY
    }

    private enum BlockLedgerSafetyResult {
        SAFE,
        BLOCK_ENTITY,
        FLUID,
        GRAVITY,
        COMPLEX,
        UNSAFE
    }

    private enum SimpleBlockRollbackResult {
        RESTORED,
        SKIPPED,
        CONFLICT,
        DEFERRED,
        UNLOADED
    }

    public record ForceCheckpointResult(boolean success, String reason, long checkpointId) {}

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

    private static final class TransientExplosiveOrigin {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final long gameTime;

        private TransientExplosiveOrigin(ResourceKey<Level> dimension, BlockPos pos, long gameTime) {
            this.dimension = dimension;
            // A null position falls back to BlockPos.f_121853_, so pos is never null.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.gameTime = Math.max(0L, gameTime);
        }
    }

    private static final class ReturnFocusPoint {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private ReturnFocusPoint(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }
    }

    private static final class BlockPlaceKey {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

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

            return playerId.equals(other.playerId)
                    && dimension.equals(other.dimension)
                    && pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = playerId.hashCode();
            result = 31 * result + dimension.hashCode();
            result = 31 * result + pos.hashCode();
            return result;
        }
    }

    private static final class PendingBlockPlace {
        private final BlockState beforeState;

        private final long gameTime;

        private PendingBlockPlace(BlockState beforeState, long gameTime) {
            this.beforeState = beforeState;
            this.gameTime = Math.max(0L, gameTime);
        }
    }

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
            return dimension.equals(other.dimension)
                    && pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            result = 31 * result + pos.hashCode();
            return result;
        }
    }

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

    private static final class BlockRollbackVerificationKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final int pass;

        private BlockRollbackVerificationKey(
                ResourceKey<Level> dimension,
                BlockPos pos,
                int pass
        ) {
            this.dimension = dimension;
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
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
            return pass == other.pass
                    && dimension.equals(other.dimension)
                    && pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = dimension.hashCode();
            result = 31 * result + pos.hashCode();
            result = 31 * result + pass;
            return result;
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
}

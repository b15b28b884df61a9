package com.ixlenor.reloop.timeline;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class TimelineManager {
    private static final class PendingSleepCheckpoint {
        private final long createdGameTime;
        private final long verifyGameTime;
        private boolean sawSleeping;

        private PendingSleepCheckpoint(final long createdGameTime, final long verifyGameTime) {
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

        private PendingCheckpointEntityCapture(final UUID playerId, final int stage) {
            this.playerId = playerId;
            // Negative stages clamp to 0, so stage is never below 0.
            this.stage = Math.max(0, stage);
            // Starts at 0, which is not after any non-negative game time.
            this.nextRunGameTime = 0L;
        }
    }

    private static final class WorldBlockStateKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private WorldBlockStateKey(final ResourceKey<Level> dimension, final BlockPos pos) {
            this.dimension = dimension;
            // A null pos becomes BlockPos.f_121853_, so a null pos and that position give equal
            // keys.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof WorldBlockStateKey)) {
                return false;
            }
            WorldBlockStateKey other = (WorldBlockStateKey) object;
            // Dimension must be non-null, or equals and hashCode throw; both use the same two
            // fields, so the equals/hashCode contract holds.
            return this.dimension.equals(other.dimension) && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.pos.hashCode();
            return result;
        }
    }

    private static final class FireWatchKey {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private FireWatchKey(final ResourceKey<Level> dimension, final BlockPos pos) {
            this.dimension = dimension;
            // Same null handling as WorldBlockStateKey: a null pos shares a key with
            // BlockPos.f_121853_.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof FireWatchKey)) {
                return false;
            }
            FireWatchKey other = (FireWatchKey) object;
            return this.dimension.equals(other.dimension) && this.pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.pos.hashCode();
            return result;
        }
    }

    private static final class WatchedFireState {
        private BlockState state;
        private CompoundTag blockEntityTag;
        private long lastSeenGameTime;

        private WatchedFireState(final BlockState state, final CompoundTag blockEntityTag, final long lastSeenGameTime) {
            this.state = state;
            // A null tag stays null; otherwise the field holds m_6426_ of the tag, not the tag the
            // caller passed.
            this.blockEntityTag = blockEntityTag == null ? null : blockEntityTag.m_6426_();
            this.lastSeenGameTime = Math.max(0L, lastSeenGameTime);
        }
    }

    private static final class PendingRespawnOrigin {
        private final ResourceKey<Level> dimension;
        private final BlockPos position;
        private final float angle;
        private final boolean forced;

        /**
         * Nothing is clamped or defaulted here, so null dimension or position are stored as given.
         */
        private PendingRespawnOrigin(final ResourceKey<Level> dimension, final BlockPos position, final float angle, final boolean forced) {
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

        private RecentLootrContainerInteraction(final ResourceKey<Level> dimension, final BlockPos pos, final long expireGameTime) {
            this.dimension = dimension;
            // Same pos handling as the map keys, and a negative expiry clamps to 0.
            this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            this.expireGameTime = Math.max(0L, expireGameTime);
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

    private static final class EntityMutationStormChunkKey {
        private final ResourceKey<Level> dimension;
        private final int chunkX;
        private final int chunkZ;

        private EntityMutationStormChunkKey(final ResourceKey<Level> dimension, final BlockPos pos) {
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
            if (!(object instanceof EntityMutationStormChunkKey)) {
                return false;
            }
            EntityMutationStormChunkKey other = (EntityMutationStormChunkKey) object;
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

    private static final class WorldMutationStormRecord {
        private long windowUntilGameTime;
        private long activeUntilGameTime;
        /**
         * -1 is below any non-negative game time, so a comparison against such a time treats it as
         * already past.
         */
        private long lastInstabilityMarkGameTime = -1L;
        private int mutationCount;

        private WorldMutationStormRecord(final long now) {
            // The window closes 160 after creation: created at 1000, it ends at 1000 + 160 = 1160.
            this.windowUntilGameTime = now + 160L;
            this.activeUntilGameTime = -1L;
            this.mutationCount = 0;
        }
    }

    private static final class HotChunkMutationRecord {
        private long windowUntilGameTime;
        private long activeUntilGameTime;
        private int mutationCount;

        private HotChunkMutationRecord(final long now) {
            // A shorter window than the world storm record: created at 1000, it ends at 1120.
            this.windowUntilGameTime = now + 120L;
            this.activeUntilGameTime = -1L;
            this.mutationCount = 0;
        }
    }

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

        private PlayerChunkVisitRecord(final ResourceKey<Level> dimension, final int chunkX, final int chunkZ,
                                       final long enteredGameTime) {
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            // A negative entry time clamps to 0.
            this.enteredGameTime = Math.max(0L, enteredGameTime);
        }
    }

    private static final class SuspectChunkRecord {
        private long untilGameTime;
        private String reason;
        private long lastLogGameTime = -1L;

        private SuspectChunkRecord(final long untilGameTime, final String reason) {
            // A negative until time clamps to 0.
            this.untilGameTime = Math.max(0L, untilGameTime);
            // A null or empty reason becomes "suspect_chunk", so reason is never null or empty.
            this.reason = reason == null || reason.isEmpty() ? "suspect_chunk" : reason;
        }
    }

}

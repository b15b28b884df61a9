// Stand-in for Minecraft's net.minecraft.world.level.Level (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * A level: block states and block entities in its chunks, its entities, and time read from its level data.
 * A position whose chunk was never stored reads as air and counts as loaded.
 */
public abstract class Level implements LevelAccessor {
    // Plumbing: the keys of the three standard dimensions.
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));

    private static final int MAX_SHAPE_UPDATE_DEPTH = 512;

    /** Entities of this level by UUID, in the order they joined. */
    public final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();

    private final ResourceKey<Level> dimension;
    protected final WritableLevelData levelData;
    private final boolean isClientSide;
    private final int minBuildHeight;
    private final int height;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    protected Level(ResourceKey<Level> dimension, WritableLevelData levelData, boolean isClientSide, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.levelData = levelData;
        this.isClientSide = isClientSide;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    protected Level(ResourceKey<Level> dimension, WritableLevelData levelData, boolean isClientSide) {
        this(dimension, levelData, isClientSide, -64, 384);
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** isClientSide */
    public boolean m_5776_() {
        return isClientSide;
    }

    /** getServer: none for a level that is not a server's. */
    public MinecraftServer m_7654_() {
        return null;
    }

    /** getLevelData */
    public LevelData m_6106_() {
        return levelData;
    }

    /** getGameTime */
    public long m_46467_() {
        return levelData.getGameTime();
    }

    /** getDayTime */
    public long m_46468_() {
        return levelData.getDayTime();
    }

    /** getMinBuildHeight */
    public int m_141937_() {
        return minBuildHeight;
    }

    /** getMaxBuildHeight (exclusive) */
    public int m_151558_() {
        return minBuildHeight + height;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    // ---- chunks ----

    public static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /** Plumbing: the chunk at chunk coordinates, made (empty and loaded) if the level has none stored there. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(chunkKey(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    /** Plumbing: the stored chunk at chunk coordinates, or null. */
    public LevelChunk getStoredChunk(int chunkX, int chunkZ) {
        return chunks.get(chunkKey(chunkX, chunkZ));
    }

    /** Plumbing: reads back the blocks another level saved, block entities through their saved tags. */
    public void loadBlocksFrom(Level saved) {
        for (LevelChunk savedChunk : saved.chunks.values()) {
            for (Map.Entry<Long, BlockState> entry : savedChunk.getStoredStates().entrySet()) {
                // Read into the chunk as a chunk load does, not written through setBlockState as a change.
                BlockPos pos = BlockPos.m_122022_(entry.getKey());
                LevelChunk chunk = getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
                chunk.getStoredStates().put(entry.getKey(), entry.getValue());
                BlockEntity savedBlockEntity = saved.m_7702_(pos);
                BlockEntity blockEntity = savedBlockEntity == null ? null : entry.getValue().m_60734_().newBlockEntity(pos, entry.getValue());
                if (blockEntity != null) {
                    blockEntity.m_142466_(savedBlockEntity.m_187480_());
                    chunk.setBlockEntity(blockEntity);
                }
            }
        }
    }

    private LevelChunk storedChunkAt(BlockPos pos) {
        return getStoredChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** isLoaded: inside the build height, in a chunk that is loaded (or was never stored). */
    public boolean m_46805_(BlockPos pos) {
        if (pos == null || isOutsideBuildHeight(pos)) {
            return false;
        }
        LevelChunk chunk = storedChunkAt(pos);
        return chunk == null || chunk.isLoaded();
    }

    // ---- blocks ----

    /** getBlockState */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null : storedChunkAt(pos);
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos pos) {
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null : storedChunkAt(pos);
        return chunk == null ? null : chunk.m_7702_(pos);
    }

    /**
     * setBlock. Flags: 1 notify neighbours, 2 send to clients, 16 skip neighbour shape updates, 64 moved by a piston.
     * Returns false when the position is outside the build height or the state did not change.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, MAX_SHAPE_UPDATE_DEPTH);
    }

    private boolean setBlock(BlockPos pos, BlockState state, int flags, int depth) {
        if (pos == null || state == null || isOutsideBuildHeight(pos)) {
            return false;
        }
        LevelChunk chunk = getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        BlockState old = chunk.setBlockState(pos, state, (flags & 64) != 0);
        if (old == null) {
            return false;
        }
        if ((flags & 2) != 0) {
            m_7260_(pos, old, state, flags);
        }
        if ((flags & 1) != 0) {
            m_46672_(pos, old.m_60734_());
        }
        if ((flags & 16) == 0 && depth > 0) {
            // Each neighbour reshapes against the new state; one that changes is written the same way.
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.m_121945_(direction);
                BlockState neighborState = m_8055_(neighborPos);
                BlockState updated = neighborState.m_60728_(direction.m_122424_(), state, this, neighborPos, pos);
                if (!updated.equals(neighborState)) {
                    setBlock(neighborPos, updated, flags & ~32, depth - 1);
                }
            }
        }
        return true;
    }

    /** removeBlockEntity */
    public void m_46747_(BlockPos pos) {
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null : storedChunkAt(pos);
        if (chunk != null) {
            chunk.removeBlockEntity(pos);
        }
    }

    /** updateNeighborsAt: each of the six neighbours hears that the block at pos changed. */
    public void m_46672_(BlockPos pos, Block sourceBlock) {
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.m_121945_(direction);
            BlockState neighborState = m_8055_(neighborPos);
            neighborState.m_60734_().neighborChanged(neighborState, this, neighborPos, sourceBlock, pos);
        }
    }

    /** sendBlockUpdated: a level with no clients has nobody to tell. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** getLightEngine */
    public LevelLightEngine m_5518_() {
        return lightEngine;
    }

    /** canSeeSky: no non-air block stands above pos in its column. */
    public boolean m_45527_(BlockPos pos) {
        LevelChunk chunk = storedChunkAt(pos);
        if (chunk == null) {
            return true;
        }
        for (Map.Entry<Long, BlockState> entry : chunk.getStoredStates().entrySet()) {
            BlockPos other = BlockPos.m_122022_(entry.getKey());
            if (other.m_123341_() == pos.m_123341_() && other.m_123343_() == pos.m_123343_()
                    && other.m_123342_() > pos.m_123342_() && !entry.getValue().m_60795_()) {
                return false;
            }
        }
        return true;
    }

    /** How much the sky light is dimmed now: 11 at night, 0 by day. */
    public int getSkyDarken() {
        long time = Math.floorMod(m_46468_(), 24000L);
        return time >= 13000L && time < 23000L ? 11 : 0;
    }

    /** getMaxLocalRawBrightness: sky light if the sky is visible, or the light of nearby glowing blocks, whichever is brighter. */
    public int m_46803_(BlockPos pos) {
        int sky = m_45527_(pos) ? 15 - getSkyDarken() : 0;
        int blockLight = 0;
        for (int cx = (pos.m_123341_() - 15) >> 4; cx <= (pos.m_123341_() + 15) >> 4; cx++) {
            for (int cz = (pos.m_123343_() - 15) >> 4; cz <= (pos.m_123343_() + 15) >> 4; cz++) {
                LevelChunk chunk = getStoredChunk(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (Map.Entry<Long, BlockState> entry : chunk.getStoredStates().entrySet()) {
                    int emission = entry.getValue().m_60734_().getLightEmission();
                    if (emission <= blockLight) {
                        continue;
                    }
                    BlockPos source = BlockPos.m_122022_(entry.getKey());
                    int distance = Math.abs(source.m_123341_() - pos.m_123341_())
                            + Math.abs(source.m_123342_() - pos.m_123342_())
                            + Math.abs(source.m_123343_() - pos.m_123343_());
                    blockLight = Math.max(blockLight, emission - distance);
                }
            }
        }
        return Math.max(sky, blockLight);
    }

    /** scheduleTick: the fluid at pos is due an update delay ticks from now; nothing here ticks fluids, so none is kept. */
    public void m_186469_(BlockPos pos, Fluid fluid, int delay) {
    }

    // ---- entities ----

    /** addFreshEntity: joins entity to this level unless its UUID is taken or EntityJoinLevelEvent is canceled. */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entitiesByUuid.containsKey(entity.m_20148_())) {
            return false;
        }
        entity.setLevelInternal(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entitiesByUuid.put(entity.m_20148_(), entity);
        return true;
    }

    /** Plumbing: called by Entity when it is removed; posts EntityLeaveLevelEvent. */
    public void removeEntityInternal(Entity entity) {
        if (entity == null) {
            return;
        }
        boolean removed = entitiesByUuid.remove(entity.m_20148_(), entity) || entitiesByUuid.values().remove(entity);
        if (removed) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public Iterable<Entity> allEntities() {
        return new ArrayList<>(entitiesByUuid.values());
    }

    /** getEntities: every entity but except whose box meets area and that passes filter. */
    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entitiesByUuid.values())) {
            if (entity != except && entity.m_20191_().m_82381_(area) && (filter == null || filter.test(entity))) {
                result.add(entity);
            }
        }
        return result;
    }

    /** getEntitiesOfClass with a filter */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entitiesByUuid.values())) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(area)) {
                T typed = type.cast(entity);
                if (filter == null || filter.test(typed)) {
                    result.add(typed);
                }
            }
        }
        return result;
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        return m_6443_(type, area, entity -> true);
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.item.FallingBlockEntity (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.f_50016_.m_49966_();
    private int time;
    private boolean dropItem = true;
    private CompoundTag blockData;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.FALLING_BLOCK, level);
        this.blockState = state;
        setPos(x, y, z);
    }

    /** Takes the block at pos out of the level and adds it as a falling entity at the block's centre. */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, state);
        // Always leaves air, where Minecraft leaves the block's fluid behind.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7967_(entity);
        return entity;
    }

    public BlockState m_31980_() {
        return blockState;
    }

    @Override
    public void tick() {
        super.tick();
        // Only counts ticks, where Minecraft's falling block also falls, lands and places or drops
        // its block.
        time++;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128365_("BlockState", NbtUtils.m_129202_(blockState));
        tag.m_128405_("Time", time);
        tag.m_128379_("DropItem", dropItem);
        if (blockData != null) {
            tag.m_128365_("TileEntityData", blockData.m_6426_());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        blockState = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), tag.m_128469_("BlockState"));
        time = tag.m_128451_("Time");
        if (tag.m_128441_("DropItem")) {
            dropItem = tag.m_128471_("DropItem");
        }
        blockData = tag.m_128425_("TileEntityData", 10) ? tag.m_128469_("TileEntityData").m_6426_() : null;
        // A loaded air state stays air here, where Minecraft turns it into sand.
        if (blockState.m_60795_()) {
            blockState = Blocks.f_50016_.m_49966_();
        }
    }
}

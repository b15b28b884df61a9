// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** A lingering cloud of "Radius" blocks that is gone after "Duration" ticks. */
public class AreaEffectCloud extends Entity {
    private float radius = 3.0F;
    private int duration = 600;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (f_19797_ >= duration) {
            m_146870_();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128405_("Age", f_19797_);
        tag.m_128405_("Duration", duration);
        tag.m_128350_("Radius", radius);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        f_19797_ = tag.m_128451_("Age");
        duration = tag.m_128451_("Duration");
        radius = tag.m_128457_("Radius");
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.monster.Monster (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        m_21204_().register(Attributes.f_22281_, Attributes.f_22281_.getDefaultValue());
    }
}

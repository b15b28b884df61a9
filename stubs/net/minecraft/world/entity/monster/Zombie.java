// Stand-in for Minecraft's net.minecraft.world.entity.monster.Zombie (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        m_21051_(Attributes.f_22277_).setBaseValue(35.0D);
        m_21051_(Attributes.MOVEMENT_SPEED).setBaseValue(0.23D);
        m_21051_(Attributes.f_22281_).setBaseValue(3.0D);
    }
}

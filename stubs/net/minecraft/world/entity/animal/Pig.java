// Stand-in for Minecraft's net.minecraft.world.entity.animal.Pig (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
        m_21051_(Attributes.MAX_HEALTH).setBaseValue(10.0D);
        m_21051_(Attributes.MOVEMENT_SPEED).setBaseValue(0.25D);
        m_21153_(m_21233_());
    }
}

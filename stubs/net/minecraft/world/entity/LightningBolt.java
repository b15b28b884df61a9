// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A strike that lasts a few ticks and is gone. */
public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (f_19797_ >= 3) {
            m_146870_();
        }
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A strike; no EntityType makes one here, the mod only tells it apart. */
public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }
}

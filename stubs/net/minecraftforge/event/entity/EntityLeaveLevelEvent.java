// Stand-in for Forge's net.minecraftforge.event.entity.EntityLeaveLevelEvent (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EntityLeaveLevelEvent extends EntityEvent {
    public EntityLeaveLevelEvent(Entity entity, Level level) {
        super(entity);
    }
}

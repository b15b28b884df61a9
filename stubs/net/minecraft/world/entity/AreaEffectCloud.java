// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A lingering cloud; no EntityType makes one here, the mod only tells it apart. */
public class AreaEffectCloud extends Entity {
    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Something thrown or shot; no EntityType makes one here, the mod only tells it apart. */
public abstract class Projectile extends Entity {
    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }
}

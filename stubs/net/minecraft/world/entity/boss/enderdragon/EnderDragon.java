// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** The dragon; no EntityType makes one here, the mod only tells it apart. */
public class EnderDragon extends Mob implements Enemy {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }
}

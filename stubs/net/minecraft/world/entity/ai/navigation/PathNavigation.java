// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Walks the mob straight towards the entity it follows, speed times its movement speed per tick. */
public class PathNavigation {
    private final Mob mob;
    private Entity target;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Returns true without working out a path, where Minecraft's PathNavigation pathfinds and
     * gives false when no path is found.
     */
    public boolean m_5624_(Entity target, double speedModifier) {
        if (target == null || target.m_213877_() || target.m_9236_() != mob.m_9236_()) {
            return false;
        }
        this.target = target;
        this.speedModifier = speedModifier;
        return true;
    }

    public void m_26573_() {
        target = null;
    }

    public void tick() {
        if (target == null) {
            return;
        }
        if (target.m_213877_() || target.m_9236_() != mob.m_9236_()) {
            target = null;
            return;
        }
        double dx = target.m_20185_() - mob.m_20185_();
        double dz = target.m_20189_() - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double reach = (mob.m_20205_() + target.m_20205_()) / 2.0D;
        if (distance <= reach) {
            target = null;
            return;
        }
        AttributeInstance speed = mob.m_21051_(Attributes.MOVEMENT_SPEED);
        double step = Math.min(distance - reach, speedModifier * (speed == null ? 0.0D : speed.m_22135_()));
        // Moves the mob straight in, ignoring blocks, where Minecraft steers it along path nodes.
        mob.m_7678_(mob.m_20185_() + dx / distance * step, mob.m_20186_(), mob.m_20189_() + dz / distance * step,
                mob.m_146908_(), mob.m_146909_());
    }
}

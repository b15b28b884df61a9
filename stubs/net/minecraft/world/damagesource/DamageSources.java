// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    public static final DamageType GENERIC = new DamageType("generic", Set.of());
    public static final DamageType MOB_ATTACK = new DamageType("mob", Set.of());
    public static final DamageType GENERIC_KILL = new DamageType("genericKill", Set.of());

    public DamageSource generic() {
        return new DamageSource(GENERIC);
    }

    // Plumbing: the damage a living entity's kill deals.
    public DamageSource genericKill() {
        return new DamageSource(GENERIC_KILL);
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        return new DamageSource(MOB_ATTACK, attacker);
    }
}

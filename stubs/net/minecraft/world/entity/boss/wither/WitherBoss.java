// Stand-in for Minecraft's net.minecraft.world.entity.boss.wither.WitherBoss (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** The wither; "Invul" counts down the ticks it stays invulnerable after being made. */
public class WitherBoss extends Monster {
    private int invulnerableTicks;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
        m_21051_(Attributes.MAX_HEALTH).setBaseValue(300.0D);
        m_21051_(Attributes.f_22277_).setBaseValue(40.0D);
        m_21153_(m_21233_());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128405_("Invul", invulnerableTicks);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        invulnerableTicks = tag.m_128451_("Invul");
    }
}

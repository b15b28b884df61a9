// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** The dragon; "DragonPhase" is the number of the phase it is in. */
public class EnderDragon extends Mob implements Enemy {
    private int phase;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        m_21051_(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        m_21153_(m_21233_());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128405_("DragonPhase", phase);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        phase = tag.m_128451_("DragonPhase");
    }
}

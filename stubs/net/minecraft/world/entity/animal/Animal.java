// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A baby while its "Age" is below zero; "InLove" counts the ticks it is ready to breed. */
public abstract class Animal extends PathfinderMob {
    private int age;
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (age < 0) {
            age++;
        } else if (age > 0) {
            age--;
        }
        if (inLove > 0) {
            inLove--;
        }
    }

    public boolean m_6162_() {
        return age < 0;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128405_("Age", age);
        tag.m_128405_("InLove", inLove);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        age = tag.m_128451_("Age");
        inLove = tag.m_128451_("InLove");
    }
}

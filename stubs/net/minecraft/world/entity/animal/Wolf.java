// Stand-in for Minecraft's net.minecraft.world.entity.animal.Wolf (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** Angry for "AngerTime" ticks at the entity named by "AngryAt". */
public class Wolf extends TamableAnimal implements NeutralMob {
    private int remainingAngerTime;
    private UUID angerTarget;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        m_21051_(Attributes.MAX_HEALTH).setBaseValue(8.0D);
        m_21051_(Attributes.MOVEMENT_SPEED).setBaseValue(0.3D);
        m_21204_().register(Attributes.f_22281_, 2.0D);
        m_21153_(m_21233_());
    }

    @Override
    public void tick() {
        super.tick();
        // Counts anger down on client and server alike, where Minecraft's wolf counts it down only
        // on the server.
        if (remainingAngerTime > 0 && --remainingAngerTime == 0) {
            angerTarget = null;
        }
    }

    @Override
    public int m_6784_() {
        return remainingAngerTime;
    }

    @Override
    public UUID m_6120_() {
        return angerTarget;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128405_("AngerTime", remainingAngerTime);
        if (angerTarget != null) {
            tag.m_128362_("AngryAt", angerTarget);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        remainingAngerTime = tag.m_128451_("AngerTime");
        angerTarget = tag.m_128403_("AngryAt") ? tag.m_128342_("AngryAt") : null;
    }
}

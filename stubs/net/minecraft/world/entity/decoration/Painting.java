// Stand-in for Minecraft's net.minecraft.world.entity.decoration.Painting (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Shows the picture named by "variant". */
public class Painting extends Entity {
    private String variant = "minecraft:kebab";

    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128359_("variant", variant);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.m_128425_("variant", 8)) {
            variant = tag.m_128461_("variant");
        }
    }
}

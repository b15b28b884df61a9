// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Shows one stack ("Item") turned by "ItemRotation". */
public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int rotation;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public void setItem(ItemStack stack) {
        this.item = stack == null ? ItemStack.f_41583_ : stack;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (!item.m_41619_()) {
            tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        }
        tag.putByte("ItemRotation", (byte) rotation);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        item = tag.m_128425_("Item", 10) ? ItemStack.m_41712_(tag.m_128469_("Item")) : ItemStack.f_41583_;
        rotation = tag.m_128445_("ItemRotation");
    }
}

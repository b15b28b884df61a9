// Stand-in for Minecraft's net.minecraft.world.inventory.Slot (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container f_40218_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
    }

    public ItemStack getItem() {
        return f_40218_.m_8020_(slot);
    }

    public void set(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
    }

    /** The index of this slot in its container. */
    public int m_150661_() {
        return slot;
    }

    public int getSlotIndex() {
        return slot;
    }
}

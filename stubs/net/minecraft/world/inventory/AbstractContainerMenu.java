// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    // What the client was last told each slot holds, and the stack it holds on the cursor.
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private ItemStack remoteCarried = ItemStack.f_41583_;

    protected AbstractContainerMenu(int containerId) {
    }

    protected Slot addSlot(Slot slot) {
        f_38839_.add(slot);
        remoteSlots.add(ItemStack.f_41583_);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void m_142503_(ItemStack stack) {
        carried = stack == null ? ItemStack.f_41583_ : stack;
    }

    /** Sends the slots that changed since the last sync. */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack current = f_38839_.get(i).getItem();
            ItemStack remote = remoteSlots.get(i);
            if (current.m_41613_() != remote.m_41613_() || !ItemStack.m_150942_(current, remote)) {
                remoteSlots.set(i, current.m_41777_());
            }
        }
        if (carried.m_41613_() != remoteCarried.m_41613_() || !ItemStack.m_150942_(carried, remoteCarried)) {
            remoteCarried = carried.m_41777_();
        }
    }

    /** Sends every slot and the carried stack. */
    public void m_182423_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            remoteSlots.set(i, f_38839_.get(i).getItem().m_41777_());
        }
        remoteCarried = carried.m_41777_();
    }
}

// Stand-in for Minecraft's net.minecraft.world.SimpleContainer (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    protected final List<ItemStack> items;
    private int changeCount;

    public SimpleContainer(int size) {
        this.size = size;
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        this.items = Arrays.asList(stacks);
    }

    @Override
    public int m_6643_() {
        return size;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < size ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // A null stack is stored as empty and oversized counts are kept, where Minecraft's
        // SimpleContainer rejects null and caps the count.
        items.set(slot, stack == null ? ItemStack.f_41583_ : stack);
        m_6596_();
    }

    @Override
    public void m_6596_() {
        changeCount++;
    }

}

// Stand-in for Forge's net.minecraftforge.items.IItemHandler (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);
}

// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Slots 0-35 main (0-8 hotbar), 36-39 armor (feet first), 40 offhand; saved as Slot 0-35, 100-103 and 150. */
public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = filled(36);
    public final List<ItemStack> f_35975_ = filled(4);
    public final List<ItemStack> f_35976_ = filled(1);
    public int f_35977_;
    private int timesChanged;

    /**
     * Ignores the player, which Minecraft's inventory keeps, for instance so that add lets a
     * creative player take any item.
     */
    public Inventory(Player player) {
    }

    private static List<ItemStack> filled(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        return Arrays.asList(stacks);
    }

    public ItemStack getSelected() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    private List<ItemStack> compartment(int slot) {
        if (slot < 36) {
            return f_35974_;
        }
        return slot < 40 ? f_35975_ : f_35976_;
    }

    private static int indexIn(int slot) {
        if (slot < 36) {
            return slot;
        }
        return slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public int m_6643_() {
        return 41;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < 41 ? compartment(slot).get(indexIn(slot)) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // A slot from 41 up throws here, where Minecraft ignores it.
        compartment(slot).set(indexIn(slot), stack == null ? ItemStack.f_41583_ : stack);
    }

    @Override
    public void m_6596_() {
        timesChanged++;
    }

    /** Appends one entry per non-empty stack, with its "Slot" byte, and returns the list. */
    public ListTag m_36026_(ListTag list) {
        write(list, f_35974_, 0);
        write(list, f_35975_, 100);
        write(list, f_35976_, 150);
        return list;
    }

    private static void write(ListTag list, List<ItemStack> stacks, int firstSlot) {
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            if (!stack.m_41619_()) {
                CompoundTag tag = new CompoundTag();
                tag.putByte("Slot", (byte) (firstSlot + i));
                stack.m_41739_(tag);
                list.add(tag);
            }
        }
    }

    /** Empties every slot, then places each stack of the list by its "Slot" byte. */
    public void m_36035_(ListTag list) {
        Arrays.asList(f_35974_, f_35975_, f_35976_).forEach(stacks -> stacks.replaceAll(stack -> ItemStack.f_41583_));
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) {
                continue;
            }
            if (slot < f_35974_.size()) {
                f_35974_.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + f_35975_.size()) {
                f_35975_.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + f_35976_.size()) {
                f_35976_.set(slot - 150, stack);
            }
        }
    }

    /** Puts the stack into the first slot holding the same item with room, then the first empty one; false if nothing fit. */
    public boolean add(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // Merges into main slots from 0 upwards, where Minecraft first tries the selected slot and
        // then the offhand.
        for (ItemStack existing : f_35974_) {
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack)) {
                int room = existing.m_41720_().getMaxStackSize() - existing.m_41613_();
                int moved = Math.min(room, stack.m_41613_());
                if (moved > 0) {
                    existing.m_41764_(existing.m_41613_() + moved);
                    stack.m_41764_(stack.m_41613_() - moved);
                }
                if (stack.m_41619_()) {
                    return true;
                }
            }
        }
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
                return true;
            }
        }
        return false;
    }
}

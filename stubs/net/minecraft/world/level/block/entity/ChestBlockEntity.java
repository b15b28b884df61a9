// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A chest: 27 item slots, saved as the "Items" list of {Slot, id, Count, tag}. */
public class ChestBlockEntity extends BlockEntity implements Container {
    private static final int SIZE = 27;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(SIZE, ItemStack.f_41583_));

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        Collections.fill(items, ItemStack.f_41583_);
        // A loot table named in the tag is ignored here; Minecraft loads it instead of the items.
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag itemTag = list.m_128728_(i);
            int slot = itemTag.m_128445_("Slot") & 255;
            if (slot < SIZE) {
                items.set(slot, ItemStack.m_41712_(itemTag));
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        super.saveAdditional(tag);
        ListTag list = new ListTag();
        for (int slot = 0; slot < SIZE; slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.m_41619_()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.m_128365_("Slot", new ByteTag((byte) slot));
                stack.m_41739_(itemTag);
                list.add(itemTag);
            }
        }
        tag.m_128365_("Items", list);
    }

    /** getContainerSize */
    @Override
    public int m_6643_() {
        return SIZE;
    }

    /** getItem */
    @Override
    public ItemStack m_8020_(int slot) {
        // Out of range gives the empty stack here; Minecraft throws.
        return slot >= 0 && slot < SIZE ? items.get(slot) : ItemStack.f_41583_;
    }

    /** setItem */
    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < SIZE) {
            // Minecraft caps the stack's count at the stack limit; this stub does not.
            items.set(slot, stack == null ? ItemStack.f_41583_ : stack);
            m_6596_();
        }
    }
}

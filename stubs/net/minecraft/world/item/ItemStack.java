// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds an item, count and tag; a null or air item, or a count at or below zero, reads as empty.
 */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public boolean m_41619_() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.AIR : item;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) {
            copy.tag = tag.m_6426_();
        }
        return copy;
    }

    /** Writes "id", "Count" (a byte) and, if any, "tag". */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", key == null ? "minecraft:air" : key.toString());
        out.putByte("Count", (byte) m_41613_());
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    /** The stack in the tag; empty when the tag names no known item. */
    public static ItemStack m_41712_(CompoundTag in) {
        if (in == null || !in.m_128425_("id", 8)) {
            return f_41583_;
        }
        ResourceLocation key = ResourceLocation.m_135820_(in.m_128461_("id"));
        Item item = key == null ? null : BuiltInRegistries.f_257033_.m_6612_(key).orElse(null);
        if (item == null || item == Items.AIR) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", 10)) {
            stack.tag = in.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    /** Same item and equal tags, whatever the counts. */
    public static boolean m_150942_(ItemStack first, ItemStack second) {
        return first.m_41720_() == second.m_41720_() && Objects.equals(first.m_41783_(), second.m_41783_());
    }

    /**
     * The game reads the display Name as JSON text and falls back to the translated item name;
     * this stub uses the raw string and the registry path.
     */
    public Component m_41786_() {
        CompoundTag display = tag != null && tag.m_128425_("display", 10) ? tag.m_128469_("display") : null;
        if (display != null && display.m_128425_("Name", 8)) {
            return Component.m_237113_(display.m_128461_("Name"));
        }
        return Component.m_237113_(m_41720_().toString());
    }

    /**
     * The game raises the rarity of enchanted stacks; this stub returns the item's rarity
     * unchanged.
     */
    public Rarity m_41791_() {
        return m_41720_().getRarity();
    }

    /** True when the tag holds a non-empty "Enchantments" list. */
    public boolean m_41793_() {
        return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty();
    }

    public boolean m_41763_() {
        return !m_41619_() && item.getMaxDamage() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}

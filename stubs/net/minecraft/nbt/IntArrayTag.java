// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] values;

    // plumbing
    public IntArrayTag(int[] values) {
        // The array is copied here and in getAsIntArray, unlike Minecraft, which keeps and returns
        // the caller's array itself, so writes to it show in the tag.
        this.values = values.clone();
    }

    // plumbing
    public int[] getAsIntArray() {
        return values.clone();
    }

    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(values);
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntArrayTag tag && Arrays.equals(values, tag.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < values.length; i++) {
            out.append(i == 0 ? "" : ",").append(values[i]);
        }
        return out.append(']').toString();
    }
}

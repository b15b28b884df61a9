// Stand-in for Minecraft's net.minecraft.nbt.IntTag (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;

    // plumbing
    public IntTag(int value) {
        this.value = value;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public String toString() {
        return value + "";
    }
}

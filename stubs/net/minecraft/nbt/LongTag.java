// Stand-in for Minecraft's net.minecraft.nbt.LongTag (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long value;

    // plumbing
    public LongTag(long value) {
        this.value = value;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}

// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte value;

    // plumbing
    public ByteTag(byte value) {
        this.value = value;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}

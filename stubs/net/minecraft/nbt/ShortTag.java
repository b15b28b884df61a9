// Stand-in for Minecraft's net.minecraft.nbt.ShortTag (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short value;

    // plumbing
    public ShortTag(short value) {
        this.value = value;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public ShortTag m_6426_() {
        return this;
    }

    @Override
    public byte getId() {
        return 2;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}

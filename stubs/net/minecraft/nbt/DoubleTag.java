// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;

    // plumbing
    public DoubleTag(double value) {
        this.value = value;
    }

    // valueOf
    public static DoubleTag m_128500_(double value) {
        return new DoubleTag(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public DoubleTag m_6426_() {
        return this;
    }

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}

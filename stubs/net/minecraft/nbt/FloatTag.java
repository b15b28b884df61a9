// Stand-in for Minecraft's net.minecraft.nbt.FloatTag (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;

    // plumbing
    public FloatTag(float value) {
        this.value = value;
    }

    // valueOf
    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public byte getId() {
        return 5;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}

// Stand-in for Minecraft's net.minecraft.util.Mth (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    // clamp(float)
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    // clamp(int)
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    // floor(double)
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }
}

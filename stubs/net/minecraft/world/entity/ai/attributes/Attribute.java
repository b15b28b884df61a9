// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String name;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(String name, double defaultValue, double minValue, double maxValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /** The key the attribute is saved under, such as "minecraft:generic.follow_range". */
    public String getName() {
        return name;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }
}

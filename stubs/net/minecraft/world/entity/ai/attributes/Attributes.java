// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class Attributes {
    private static final Map<String, Attribute> BY_NAME = new LinkedHashMap<>();

    public static final Attribute MAX_HEALTH = register(new Attribute("minecraft:generic.max_health", 20.0D, 1.0D, 1024.0D));
    public static final Attribute f_22277_ = register(new Attribute("minecraft:generic.follow_range", 32.0D, 0.0D, 2048.0D));
    public static final Attribute MOVEMENT_SPEED = register(new Attribute("minecraft:generic.movement_speed", 0.7D, 0.0D, 1024.0D));
    public static final Attribute f_22281_ = register(new Attribute("minecraft:generic.attack_damage", 2.0D, 0.0D, 2048.0D));

    private static Attribute register(Attribute attribute) {
        BY_NAME.put(attribute.getName(), attribute);
        return attribute;
    }

    /** The attribute saved under this name, or null. */
    public static Attribute byName(String name) {
        return BY_NAME.get(name);
    }
}

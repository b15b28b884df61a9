// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) {
        super(name, Boolean.class, List.of(Boolean.TRUE, Boolean.FALSE));
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }
}

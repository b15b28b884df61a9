// Stand-in for Minecraft's net.minecraft.world.level.block.FallingBlock (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

/** A block that falls when nothing holds it (sand, gravel ...). */
public class FallingBlock extends Block {
    public FallingBlock(Properties properties, Property<?>... stateProperties) {
        super(properties, stateProperties);
    }
}

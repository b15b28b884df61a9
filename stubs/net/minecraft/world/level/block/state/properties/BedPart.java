// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BedPart (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT
}

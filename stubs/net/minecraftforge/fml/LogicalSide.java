// Stand-in for Forge's net.minecraftforge.fml.LogicalSide (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT,
    SERVER;
}

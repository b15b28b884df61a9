// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT;
}

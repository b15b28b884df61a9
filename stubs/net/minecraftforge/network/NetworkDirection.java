// Stand-in for Forge's net.minecraftforge.network.NetworkDirection (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_CLIENT
}

// Stand-in for Minecraft's net.minecraft.network.PacketListener (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network;

public interface PacketListener {
}

// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

// A packet only carries its values here; nothing is sent over a wire.
public interface Packet<T extends PacketListener> {
}

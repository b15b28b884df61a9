// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}

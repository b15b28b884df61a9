// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerGamePacketListener (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}

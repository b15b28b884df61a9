// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection; every packet sent to the player is kept, in order, in {@link #sent}. */
public class ServerGamePacketListenerImpl {
    public final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
    }

    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }
}

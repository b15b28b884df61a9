// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

// The client's connection to the server.
public class ClientPacketListener implements ClientGamePacketListener {
    // Plumbing: every packet sent to the server, in order.
    public final List<Packet<?>> sent = new ArrayList<>();

    // send
    public void m_104955_(Packet<?> packet) {
        sent.add(packet);
    }
}

// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

// The client's connection to the server.
public class ClientPacketListener implements ClientGamePacketListener {
    // Plumbing: every packet sent to the server, in order.
    public final List<Packet<?>> sent = new ArrayList<>();

    // send: single player's connection goes to the integrated server, where the connection of this client's
    // player receives the packet (handled there before the server's next tick).
    public void m_104955_(Packet<?> packet) {
        sent.add(packet);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Minecraft client = Minecraft.m_91087_();
        if (server == null || client == null || client.f_91074_ == null || client.f_91074_.f_108617_ != this) {
            return;
        }
        ServerPlayer player = server.m_6846_().m_11259_(client.f_91074_.m_20148_());
        if (player != null) {
            player.f_8906_.receive(packet);
        }
    }
}

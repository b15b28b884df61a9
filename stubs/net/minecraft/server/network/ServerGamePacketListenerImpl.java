// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection; every packet sent to the player is kept, in order, in {@link #sent}. */
public class ServerGamePacketListenerImpl {
    public final List<Packet<?>> sent = new ArrayList<>();
    // Packets the player's client sent, not yet handled.
    private final List<Packet<?>> received = new ArrayList<>();
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }

    // Plumbing: a packet from the player's client arrives; as on the host it is handled on the server thread,
    // between ticks (MinecraftServer.tick calls handleReceived first), not inside whatever sent it.
    public void receive(Packet<?> packet) {
        received.add(packet);
    }

    // Plumbing: handles the packets received since the last call, in order.
    public void handleReceived() {
        List<Packet<?>> packets = new ArrayList<>(received);
        received.clear();
        for (Packet<?> packet : packets) {
            if (packet instanceof ServerboundClientCommandPacket command) {
                handleClientCommand(command);
            }
        }
    }

    // handleClientCommand: a dead player's client asks to respawn; the player list respawns it.
    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        if (packet.getAction() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.m_21223_() <= 0.0F) {
            player.m_20194_().m_6846_().m_11236_(player, false);
        }
    }
}

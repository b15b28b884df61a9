// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetHealthPacket (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetHealthPacket implements Packet<ClientGamePacketListener> {
    public ClientboundSetHealthPacket(float health, int food, float saturation) {
    }
}

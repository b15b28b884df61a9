// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    // the entity's values as they are now
    public ClientboundAddEntityPacket(Entity entity) {
    }
}

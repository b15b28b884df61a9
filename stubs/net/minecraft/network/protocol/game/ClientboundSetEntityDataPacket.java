// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public class ClientboundSetEntityDataPacket implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityDataPacket(int entityId, List<SynchedEntityData.DataValue<?>> values) {
    }
}

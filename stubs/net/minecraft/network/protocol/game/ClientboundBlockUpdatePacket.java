// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    // the state the level holds at pos now
    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) {
    }
}

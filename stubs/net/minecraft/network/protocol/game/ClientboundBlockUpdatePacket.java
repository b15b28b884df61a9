// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState blockState;

    // the state the level holds at pos now
    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) {
        this.pos = pos.m_7949_();
        this.blockState = level.m_8055_(pos);
    }

    // plumbing
    public BlockPos getPos() {
        return pos;
    }

    public BlockState getBlockState() {
        return blockState;
    }
}

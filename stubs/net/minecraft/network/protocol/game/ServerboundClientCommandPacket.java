// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundClientCommandPacket (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundClientCommandPacket implements Packet<ServerGamePacketListener> {
    private final Action action;

    public ServerboundClientCommandPacket(Action action) {
        this.action = action;
    }

    // plumbing
    public Action getAction() {
        return action;
    }

    public enum Action {
        PERFORM_RESPAWN
    }
}

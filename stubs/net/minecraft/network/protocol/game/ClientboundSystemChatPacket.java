// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSystemChatPacket (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSystemChatPacket implements Packet<ClientGamePacketListener> {
    private final Component content;
    private final boolean overlay;

    // plumbing: a system message, shown above the hotbar when overlay is true
    public ClientboundSystemChatPacket(Component content, boolean overlay) {
        this.content = content;
        this.overlay = overlay;
    }

    // plumbing
    public Component getContent() {
        return content;
    }

    public boolean isOverlay() {
        return overlay;
    }
}

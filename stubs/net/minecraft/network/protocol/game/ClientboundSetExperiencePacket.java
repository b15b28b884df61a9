// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetExperiencePacket (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetExperiencePacket implements Packet<ClientGamePacketListener> {
    public ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) {
    }
}

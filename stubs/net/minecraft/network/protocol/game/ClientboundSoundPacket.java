// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSoundPacket (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    private final SoundEvent sound;

    // plumbing
    public ClientboundSoundPacket(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
        this.sound = sound;
    }

    // plumbing
    public SoundEvent getSound() {
        return sound;
    }
}

// Stand-in for Minecraft's net.minecraft.sounds.SoundSource (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    PLAYERS
}

// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

// The player this client controls.
public class LocalPlayer extends Player {
    // connection
    public final ClientPacketListener f_108617_;

    // Plumbing
    public LocalPlayer(ClientLevel level, GameProfile gameProfile, ClientPacketListener connection) {
        super(level, gameProfile);
        this.f_108617_ = connection;
    }
}

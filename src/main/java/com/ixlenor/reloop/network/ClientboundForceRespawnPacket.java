/*
 * Tells the client to request a respawn from the server. The packet has no fields, so encode
 * writes nothing and decode just builds a new instance. handle queues requestRespawn so that it
 * runs only on the client dist.
 */
package com.ixlenor.reloop.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class ClientboundForceRespawnPacket {

    public static void encode(ClientboundForceRespawnPacket packet, FriendlyByteBuf buffer) {
    }

    public static ClientboundForceRespawnPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundForceRespawnPacket();
    }

    public static void handle(ClientboundForceRespawnPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The method reference is resolved only on the client dist, which keeps Minecraft client
        // classes off dedicated-server code paths.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientboundForceRespawnPacket::requestRespawn));
        context.setPacketHandled(true);
    }

    private static void requestRespawn() {
        Minecraft minecraft = Minecraft.m_91087_();
        // If m_91403_ returns null there is nothing to pass the command to, so the request is
        // dropped without error.
        if (minecraft.m_91403_() == null) {
            return;
        }
        minecraft.m_91403_().m_104955_(
                new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }
}

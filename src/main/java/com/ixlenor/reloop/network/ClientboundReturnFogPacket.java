/*
 * Sends a single fog duration from server to client. encode writes it with m_130130_ and decode
 * reads it with m_130242_, rebuilding the packet through the clamping constructor. handle then
 * calls ClientReturnFogHandler.start with that duration on the client.
 */
package com.ixlenor.reloop.network;

import com.ixlenor.reloop.client.ClientReturnFogHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class ClientboundReturnFogPacket {
    private final int durationTicks;

    /**
     * A negative duration becomes 0, so start never receives a negative value, even from the wire.
     */
    public ClientboundReturnFogPacket(int durationTicks) {
        this.durationTicks = Math.max(0, durationTicks);
    }

    public static void encode(ClientboundReturnFogPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.durationTicks);
    }

    public static ClientboundReturnFogPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundReturnFogPacket(buffer.m_130242_());
    }

    public static void handle(ClientboundReturnFogPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientReturnFogHandler.start(packet.durationTicks)));
        // Marked handled straight away; the start call runs once the queued work executes.
        context.setPacketHandled(true);
    }
}

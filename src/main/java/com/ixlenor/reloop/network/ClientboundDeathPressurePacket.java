/*
 * Carries a timed death-pressure effect from server to client. The server builds it with a
 * duration, a fade length and an intensity. encode writes those three ints in order, decode reads
 * them back through the clamping constructor, and handle passes them to
 * ClientReturnFogHandler.startDeathPressure on the client's main thread.
 */
package com.ixlenor.reloop.network;

import com.ixlenor.reloop.client.ClientReturnFogHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class ClientboundDeathPressurePacket {
    private final int durationTicks;
    private final int fadeTicks;
    private final int intensity;

    /**
     * Clamps both ends: a negative duration or fade becomes 0, and intensity is held to 0–100, so
     * 150 becomes 100 and -5 becomes 0. decode goes through this constructor too, so values read
     * from the wire get the same limits.
     */
    public ClientboundDeathPressurePacket(int durationTicks, int fadeTicks, int intensity) {
        this.durationTicks = Math.max(0, durationTicks);
        this.fadeTicks = Math.max(0, fadeTicks);
        this.intensity = Math.max(0, Math.min(100, intensity));
    }

    public static void encode(ClientboundDeathPressurePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.durationTicks);
        buffer.m_130130_(packet.fadeTicks);
        buffer.m_130130_(packet.intensity);
    }

    public static ClientboundDeathPressurePacket decode(FriendlyByteBuf buffer) {
        // The argument order must match the write order in encode (duration, fade, intensity), or
        // the values land in the wrong fields.
        return new ClientboundDeathPressurePacket(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(ClientboundDeathPressurePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientReturnFogHandler.startDeathPressure(
                        packet.durationTicks,
                        packet.fadeTicks,
                        packet.intensity)));
        // The packet is marked handled at once; the queued work runs later on the main thread.
        context.setPacketHandled(true);
    }
}

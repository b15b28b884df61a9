/*
 * Carries monochrome state to the client as four values: a duration, a locked flag, an exposure
 * level and a clear flag. encode and decode move these in a fixed order. handle forwards exposure,
 * locked and clear to ClientReturnFogHandler.setMonochromeExposure on the main thread;
 * durationTicks is sent over the wire but handle does not pass it on.
 */
package com.ixlenor.reloop.network;

import com.ixlenor.reloop.client.ClientReturnFogHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class ClientboundMonochromePacket {
    private final int durationTicks;
    private final boolean locked;
    private final int exposure;
    private final boolean clear;

    /**
     * Derives exposure from the duration. For example, (40, true) gives exposure 40, while (250,
     * false) keeps duration 250 but clamps exposure to 100. clear is always false through this
     * constructor.
     */
    public ClientboundMonochromePacket(int durationTicks, boolean locked) {
        this(durationTicks, locked, Math.max(0, durationTicks), false);
    }

    /**
     * Exposure is held to 0–100 and a negative duration becomes 0; decode also builds through
     * here, so wire values are clamped the same way.
     */
    public ClientboundMonochromePacket(int durationTicks, boolean locked, int exposure, boolean clear) {
        this.durationTicks = Math.max(0, durationTicks);
        this.locked = locked;
        this.exposure = Math.max(0, Math.min(100, exposure));
        this.clear = clear;
    }

    public static void encode(ClientboundMonochromePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.durationTicks);
        buffer.writeBoolean(packet.locked);
        buffer.m_130130_(packet.exposure);
        buffer.writeBoolean(packet.clear);
    }

    /**
     * Reads must follow encode's order exactly (int, boolean, int, boolean), or the numbers and
     * flags shift into the wrong fields.
     */
    public static ClientboundMonochromePacket decode(FriendlyByteBuf buffer) {
        return new ClientboundMonochromePacket(
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.readBoolean());
    }

    public static void handle(ClientboundMonochromePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientReturnFogHandler.setMonochromeExposure(packet.exposure, packet.locked, packet.clear)));
        context.setPacketHandled(true);
    }
}

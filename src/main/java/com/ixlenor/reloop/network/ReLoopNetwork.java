/*
 * Owns the mod's single network channel and registers its four clientbound packet types. It also
 * offers send helpers the server uses to target one player. register must run before any helper
 * sends, and its order fixes each packet's id. Each helper returns without sending when the player
 * or its f_8906_ is null, and the fog and death-pressure helpers also drop effects with no
 * duration or no strength.
 */
package com.ixlenor.reloop.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ReLoopNetwork {
    /**
     * Both sides accept only this exact string, so client and server must carry the same value to
     * connect on this channel.
     */
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("reloop", "main"))
            .networkProtocolVersion(() -> PROTOCOL_VERSION)
            .clientAcceptedVersions(PROTOCOL_VERSION::equals)
            .serverAcceptedVersions(PROTOCOL_VERSION::equals)
            .simpleChannel();

    /**
     * Next id to hand out; it starts at 0 and advances by one with each registration.
     */
    private static int packetId;

    private ReLoopNetwork() {
    }

    /**
     * Ids follow call order: return fog 0, death pressure 1, monochrome 2, force respawn 3.
     * Reordering these blocks changes the ids, so both sides must run the same sequence.
     */
    public static void register() {
        CHANNEL.messageBuilder(ClientboundReturnFogPacket.class, nextPacketId())
                .encoder(ClientboundReturnFogPacket::encode)
                .decoder(ClientboundReturnFogPacket::decode)
                .consumerMainThread(ClientboundReturnFogPacket::handle)
                .add();

        CHANNEL.messageBuilder(ClientboundDeathPressurePacket.class, nextPacketId())
                .encoder(ClientboundDeathPressurePacket::encode)
                .decoder(ClientboundDeathPressurePacket::decode)
                .consumerMainThread(ClientboundDeathPressurePacket::handle)
                .add();

        CHANNEL.messageBuilder(ClientboundMonochromePacket.class, nextPacketId())
                .encoder(ClientboundMonochromePacket::encode)
                .decoder(ClientboundMonochromePacket::decode)
                .consumerMainThread(ClientboundMonochromePacket::handle)
                .add();

        CHANNEL.messageBuilder(ClientboundForceRespawnPacket.class, nextPacketId())
                .encoder(ClientboundForceRespawnPacket::encode)
                .decoder(ClientboundForceRespawnPacket::decode)
                .consumerMainThread(ClientboundForceRespawnPacket::handle)
                .add();
    }

    public static void sendReturnFog(ServerPlayer player, int durationTicks) {
        // A zero or negative duration means there is no fog to show, so nothing is sent.
        if (player == null || player.f_8906_ == null || durationTicks <= 0) {
            return;
        }

        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ClientboundReturnFogPacket(durationTicks));
    }

    public static void sendDeathPressure(ServerPlayer player, int durationTicks, int fadeTicks, int intensity) {
        // Skips effects with no duration or no intensity. An intensity above 100 is still sent,
        // and the packet constructor clamps it to 100.
        if (player == null || player.f_8906_ == null || durationTicks <= 0 || intensity <= 0) {
            return;
        }

        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ClientboundDeathPressurePacket(durationTicks, fadeTicks, intensity));
    }

    /**
     * Uses the two-argument constructor, so exposure follows the duration (for example 250 becomes
     * 100) and clear is false.
     */
    public static void sendMonochrome(ServerPlayer player, int durationTicks, boolean locked) {
        if (player == null || player.f_8906_ == null) {
            return;
        }

        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ClientboundMonochromePacket(durationTicks, locked));
    }

    public static void sendMonochromeExposure(ServerPlayer player, int exposure, boolean locked) {
        if (player == null || player.f_8906_ == null) {
            return;
        }

        // Duration is 0 because the exposure is given directly and the client handler never reads
        // the duration.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ClientboundMonochromePacket(0, locked, exposure, false));
    }

    public static void clearMonochrome(ServerPlayer player) {
        if (player == null || player.f_8906_ == null) {
            return;
        }

        // Passes clear as true along with exposure 0 and unlocked; setMonochromeExposure receives
        // these three values.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ClientboundMonochromePacket(0, false, 0, true));
    }

    public static void sendForceRespawn(ServerPlayer player) {
        if (player == null || player.f_8906_ == null) {
            return;
        }

        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ClientboundForceRespawnPacket());
    }

    /**
     * Post-increment returns the current value and then advances it, so the first packet
     * registered gets id 0.
     */
    private static int nextPacketId() {
        return packetId++;
    }
}

// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    // Client and server run in one process, so no side checks the other's protocol version and the
    // versions are not kept.
    public static class ChannelBuilder {
        private ResourceLocation channelName;

        public static ChannelBuilder named(ResourceLocation channelName) {
            ChannelBuilder builder = new ChannelBuilder();
            builder.channelName = channelName;
            return builder;
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> networkProtocolVersion) {
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> clientAcceptedVersions) {
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> serverAcceptedVersions) {
            return this;
        }

        public SimpleChannel simpleChannel() {
            return new SimpleChannel(channelName);
        }
    }
}

// Stand-in for Forge's net.minecraftforge.network.PacketDistributor (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

// Says which connections a message goes to.
public class PacketDistributor<T> {
    // To one player.
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);

    private final Function<T, List<ServerPlayer>> receivers;

    public PacketDistributor(Function<T, List<ServerPlayer>> receivers) {
        this.receivers = receivers;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> receivers.apply(input.get()));
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> receivers;

        PacketTarget(Supplier<List<ServerPlayer>> receivers) {
            this.receivers = receivers;
        }

        // Plumbing: the players the message reaches.
        public List<ServerPlayer> receivers() {
            return receivers.get();
        }
    }
}

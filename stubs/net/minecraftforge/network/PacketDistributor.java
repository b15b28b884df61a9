// Stand-in for Forge's net.minecraftforge.network.PacketDistributor (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

// Says which connections a message goes to.
public class PacketDistributor<T> {
    // To one player.
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of, NetworkDirection.PLAY_TO_CLIENT);

    private final Function<T, List<ServerPlayer>> receivers;
    private final NetworkDirection direction;

    public PacketDistributor(Function<T, List<ServerPlayer>> receivers, NetworkDirection direction) {
        this.receivers = receivers;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> receivers.apply(input.get()), direction);
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> receivers;
        private final NetworkDirection direction;

        PacketTarget(Supplier<List<ServerPlayer>> receivers, NetworkDirection direction) {
            this.receivers = receivers;
            this.direction = direction;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        // Plumbing: the players the message reaches.
        public List<ServerPlayer> receivers() {
            return receivers.get();
        }
    }
}

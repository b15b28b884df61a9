// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.network.simple;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

// A channel of mod messages, each type under its own index. Client and server run in one process, so
// sending writes the index and the message to a FriendlyByteBuf, reads both back on the receiving side
// and hands the decoded message to its type's handler.
public class SimpleChannel {
    private final ResourceLocation channelName;
    private final Map<Integer, MessageType<?>> typesByIndex = new TreeMap<>();

    public SimpleChannel(ResourceLocation channelName) {
        this.channelName = channelName;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index) {
        return new MessageBuilder<>(this, type, index);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        MessageType<M> type = typeOf(message);
        for (ServerPlayer receiver : target.receivers()) {
            // Only the player of the client in this process is reached here; other players' clients run elsewhere.
            Minecraft client = Minecraft.m_91087_();
            if (client == null || client.f_91074_ == null || !client.f_91074_.m_20148_().equals(receiver.m_20148_())) {
                continue;
            }
            FriendlyByteBuf buffer = new FriendlyByteBuf();
            buffer.m_130130_(type.index);
            type.encoder.accept(message, buffer);
            // The message is decoded and handled here, on the sending thread, so its handler has
            // already run when send returns; in Forge the message goes out over the player's
            // connection and is handled later, on the receiving side.
            receive(buffer, new NetworkEvent.Context());
        }
    }

    // Plumbing: the registered message classes by index.
    public Map<Integer, Class<?>> messageTypes() {
        Map<Integer, Class<?>> types = new TreeMap<>();
        synchronized (typesByIndex) {
            typesByIndex.forEach((index, type) -> types.put(index, type.messageClass));
        }
        return Collections.unmodifiableMap(types);
    }

    private void receive(FriendlyByteBuf buffer, NetworkEvent.Context context) {
        int index = buffer.m_130242_();
        MessageType<?> type;
        synchronized (typesByIndex) {
            type = typesByIndex.get(index);
        }
        if (type == null) {
            throw new IllegalStateException("Received invalid discriminator byte " + index + " on channel " + channelName);
        }
        type.handle(buffer, context);
    }

    @SuppressWarnings("unchecked")
    private <M> MessageType<M> typeOf(M message) {
        synchronized (typesByIndex) {
            for (MessageType<?> type : typesByIndex.values()) {
                if (type.messageClass == message.getClass()) {
                    return (MessageType<M>) type;
                }
            }
        }
        throw new IllegalArgumentException("Invalid message " + message.getClass().getName());
    }

    private void register(MessageType<?> type) {
        synchronized (typesByIndex) {
            if (typesByIndex.containsKey(type.index)) {
                throw new IllegalArgumentException("Duplicate discriminator " + type.index + " on channel " + channelName);
            }
            for (MessageType<?> existing : typesByIndex.values()) {
                if (existing.messageClass == type.messageClass) {
                    throw new IllegalArgumentException("Message " + type.messageClass.getName() + " registered twice on channel " + channelName);
                }
            }
            typesByIndex.put(type.index, type);
        }
    }

    private static final class MessageType<M> {
        private final int index;
        private final Class<M> messageClass;
        private final BiConsumer<M, FriendlyByteBuf> encoder;
        private final Function<FriendlyByteBuf, M> decoder;
        private final BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageType(int index, Class<M> messageClass, BiConsumer<M, FriendlyByteBuf> encoder,
                            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.index = index;
            this.messageClass = messageClass;
            this.encoder = encoder;
            this.decoder = decoder;
            this.consumer = consumer;
        }

        private void handle(FriendlyByteBuf buffer, NetworkEvent.Context context) {
            M message = decoder.apply(buffer);
            consumer.accept(message, () -> context);
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int index) {
            this.channel = channel;
            this.type = type;
            this.index = index;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        // The handler runs as work on the main thread.
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> context.get().enqueueWork(() -> handler.accept(message, context));
            return this;
        }

        public void add() {
            channel.register(new MessageType<>(index, type, encoder, decoder, consumer));
        }
    }
}

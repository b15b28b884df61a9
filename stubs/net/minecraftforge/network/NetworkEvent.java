// Stand-in for Forge's net.minecraftforge.network.NetworkEvent (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkEvent extends Event {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkEvent.class);

    // Handed to a message handler with its message.
    public static class Context {
        // Nothing here asks whether a message was handled, so it is not kept.
        public void setPacketHandled(boolean packetHandled) {
        }

        // Messages are handled on the main thread already, so the work runs at once; an exception it
        // throws is logged and ends up in the returned future, as on the host's work queue.
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            try {
                runnable.run();
                future.complete(null);
            } catch (RuntimeException exception) {
                LOGGER.error("Error executing task", exception);
                future.completeExceptionally(exception);
            }
            return future;
        }
    }
}

// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    // An object registers its non-static @SubscribeEvent methods, a Class its static ones.
    void register(Object target);

    // The event type of a lambda or method reference is found by trying the listener on each event class.
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> consumer);

    // Returns true when the event was canceled.
    boolean post(Event event);
}

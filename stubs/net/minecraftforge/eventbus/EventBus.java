// Stand-in for Forge's net.minecraftforge.eventbus.EventBus (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

// A plain bus: listeners are kept in registration order and called by priority (HIGHEST first);
// a canceled event reaches no further listener.
public class EventBus implements IEventBus {
    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != isClass) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, but requires "
                        + parameters.length + " arguments. Event handler methods must require a single argument of an Event subtype.");
            }
            method.setAccessible(true);
            Object instance = isClass ? null : target;
            addListener(new Listener(parameters[0], subscribe.priority(), event -> invoke(method, instance, event)));
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // Forge resolves the event type from the consumer's generic parameter, but this stub
        // stores no type and finds matching events by trial casts in tryListener.
        addListener(EventPriority.NORMAL, null, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> consumer) {
        Listener listener = new Listener(eventType, priority, (Consumer<Event>) consumer);
        listener.lambda = eventType == null ? consumer : null;
        addListener(listener);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener listener : snapshot) {
            // Once an event is canceled, this stub calls no later listener, while Forge still
            // calls the listeners registered to receive canceled events.
            if (event.isCanceled()) {
                continue;
            }
            if (listener.eventType != null) {
                if (listener.eventType.isInstance(event)) {
                    listener.handler.accept(event);
                }
                continue;
            }
            tryListener(listener, event);
        }
        return event.isCancelable() && event.isCanceled();
    }

    private void addListener(Listener listener) {
        synchronized (listeners) {
            // Inserted after every listener of the same or a higher priority, so equal priorities keep registration order.
            int index = 0;
            while (index < listeners.size() && listeners.get(index).priority.ordinal() <= listener.priority.ordinal()) {
                index++;
            }
            listeners.add(index, listener);
        }
    }

    // A listener given as a lambda or method reference casts the event to its parameter type first; a
    // ClassCastException thrown by that cast (not from inside the listener's own code) means the event is
    // not of its type. The answer is remembered per event class.
    private static void tryListener(Listener listener, Event event) {
        Boolean accepts = listener.acceptedTypes.get(event.getClass());
        if (Boolean.FALSE.equals(accepts)) {
            return;
        }
        if (accepts != null) {
            listener.handler.accept(event);
            return;
        }
        try {
            listener.handler.accept(event);
        } catch (ClassCastException exception) {
            if (!thrownByListenerCast(listener, exception)) {
                throw exception;
            }
            listener.acceptedTypes.put(event.getClass(), Boolean.FALSE);
            return;
        }
        listener.acceptedTypes.put(event.getClass(), Boolean.TRUE);
    }

    private static boolean thrownByListenerCast(Listener listener, ClassCastException exception) {
        StackTraceElement[] trace = exception.getStackTrace();
        if (trace.length == 0) {
            return true;
        }
        String top = trace[0].getClassName();
        return top.equals(EventBus.class.getName()) || top.equals(listener.lambda.getClass().getName());
    }

    private static void invoke(Method method, Object instance, Event event) {
        try {
            method.invoke(instance, event);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException exception) {
            throw new RuntimeException(exception);
        }
    }

    private static final class Listener {
        private final Class<?> eventType;
        private final EventPriority priority;
        private final Consumer<Event> handler;
        private final Map<Class<?>, Boolean> acceptedTypes = new ConcurrentHashMap<>();
        private Object lambda;

        private Listener(Class<?> eventType, EventPriority priority, Consumer<Event> handler) {
            this.eventType = eventType;
            this.priority = priority;
            this.handler = handler;
        }
    }
}

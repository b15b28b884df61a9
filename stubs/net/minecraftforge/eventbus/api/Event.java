// Stand-in for Forge's net.minecraftforge.eventbus.api.Event (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public Event() {
    }

    // An event is cancelable when its class or one of its superclasses carries @Cancelable.
    public boolean isCancelable() {
        return hasAnnotation(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    "Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getName());
        }
        canceled = cancel;
    }

    private boolean hasAnnotation(Class<? extends java.lang.annotation.Annotation> annotation) {
        for (Class<?> type = getClass(); type != null && type != Event.class; type = type.getSuperclass()) {
            if (type.isAnnotationPresent(annotation)) {
                return true;
            }
        }
        return false;
    }
}

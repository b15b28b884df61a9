// Stand-in for Forge's net.minecraftforge.eventbus.api.Event (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Event {
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface HasResult {
    }

    public enum Result {
        DEFAULT,
        ALLOW
    }

    private boolean canceled;
    private Result result = Result.DEFAULT;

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

    public Result getResult() {
        return result;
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

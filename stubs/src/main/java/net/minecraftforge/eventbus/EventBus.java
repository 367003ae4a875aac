// Stand-in of Forge 47 for the mod's build and host example; not the real loader.
package net.minecraftforge.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands each event to the listeners of its type. A listener's type is not kept at run time, so a
 * listener of another type is told apart by the cast that fails as it is called, before its body
 * runs (that frame is hidden, so the failure's first frame is post itself).
 */
public final class EventBus {
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Object>) listener);
    }

    public void post(Object event) {
        for (Consumer<Object> listener : listeners) {
            try {
                listener.accept(event);
            } catch (ClassCastException exception) {
                StackTraceElement[] trace = exception.getStackTrace();
                if (trace.length == 0 || !trace[0].getClassName().equals(EventBus.class.getName())) {
                    throw exception;
                }
            }
        }
    }
}

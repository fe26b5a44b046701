// Stand-in for Forge's event bus implementation. addListener takes the event type from the consumer's
// Consumer<T> type argument, register takes the static @SubscribeEvent methods of a class.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Object> action) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = eventType(listener.getClass());
        if (type == null)
            throw new IllegalArgumentException("Cannot tell the event type of " + listener.getClass().getName());
        listeners.add(new Listener(type, event -> listener.accept((T) event)));
    }

    @Override
    public void register(Class<?> subscriber) {
        for (Method method : subscriber.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1)
                continue;
            method.setAccessible(true);
            listeners.add(new Listener(method.getParameterTypes()[0], event -> {
                try {
                    method.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
                }
            }));
        }
    }

    @Override
    public boolean post(Event event) {
        // Each matching listener runs even after one cancels the event; Forge skips listeners that
        // do not receive cancelled events.
        for (Listener listener : listeners) {
            if (listener.type.isInstance(event))
                listener.action.accept(event);
        }
        return event.isCanceled();
    }

    /**
     * A lambda's class names Consumer raw, so lambdas throw here, unlike Forge, which still
     * resolves their event type.
     */
    private static Class<?> eventType(Class<?> consumer) {
        for (Class<?> c = consumer; c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType p && p.getRawType() == Consumer.class && p.getActualTypeArguments()[0] instanceof Class<?> event)
                    return event;
            }
        }
        return null;
    }
}

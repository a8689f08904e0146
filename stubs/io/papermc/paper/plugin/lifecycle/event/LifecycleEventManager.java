// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager: a plugin's lifecycle handlers, fired by the stand-in server.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.ArrayList;
import java.util.List;

public class LifecycleEventManager {

    private record Registered<E>(LifecycleEventType<E> type, LifecycleEventHandler<E> handler) {
    }

    private final List<Registered<?>> handlers = new ArrayList<>();

    public <E> void registerEventHandler(LifecycleEventType<E> type, LifecycleEventHandler<E> handler) {
        handlers.add(new Registered<>(type, handler));
    }

    /**
     * Paper's manager has no public fire; here each handler registered with this same type object
     * runs, in registration order.
     */
    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        for (Registered<?> r : handlers) {
            if (r.type == type) ((LifecycleEventHandler<E>) r.handler).run(event);
        }
    }
}

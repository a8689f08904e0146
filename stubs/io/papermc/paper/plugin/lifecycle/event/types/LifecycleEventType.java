// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType: names a lifecycle event and the type handed to its handlers.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {

    private final String name;

    LifecycleEventType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

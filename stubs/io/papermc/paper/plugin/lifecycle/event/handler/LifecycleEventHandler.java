// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler.
package io.papermc.paper.plugin.lifecycle.event.handler;

@FunctionalInterface
public interface LifecycleEventHandler<E> {

    void run(E event);
}

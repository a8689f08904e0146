// Stand-in for Paper's org.bukkit.plugin.PluginManager: registers @EventHandler methods and calls them by priority, then in the order registered.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Registered(JavaPlugin plugin, Listener listener, Method method, EventHandler handler) {
    }

    private final List<Registered> handlers = new ArrayList<>();

    /**
     * Bukkit throws IllegalPluginAccessException for a plugin that is not enabled; this stub
     * registers it regardless.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned here, whereas Bukkit also registers the listener class's
        // non-public declared @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Registered(plugin, listener, method, handler));
            }
        }
        handlers.sort(Comparator.comparing(r -> r.handler.priority()));
    }

    public void callEvent(Event event) {
        for (Registered r : List.copyOf(handlers)) {
            if (!r.method.getParameterTypes()[0].isInstance(event)) continue;
            if (r.handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                r.plugin.getLogger().log(Level.SEVERE,
                        "Could not pass event " + event.getClass().getSimpleName() + " to " + r.plugin.getName(), cause);
            }
        }
    }
}

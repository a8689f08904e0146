// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {

    /** Fired once the plugins are enabled; its registrar puts command trees into the server. */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS =
            new LifecycleEventType<>("commands");

    private LifecycleEvents() {
    }
}

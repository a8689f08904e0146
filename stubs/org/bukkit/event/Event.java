// Stand-in for Paper's org.bukkit.event.Event: what the stand-in server fires to the listeners.
package org.bukkit.event;

public abstract class Event {
}

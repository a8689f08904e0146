// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent: a player dies; fired once they count as dead.
package org.bukkit.event.entity;

import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
}

// Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent: a player says a chat line.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class AsyncChatEvent extends CancellableEvent {

    private final Player player;
    private final Component message;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Read-only here, while Paper's event also lets listeners replace the message.
     */
    public Component message() {
        return message;
    }
}

// Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent: a player clicks a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.block.Action;

/**
 * Cancelling only sets a flag; Paper instead denies both block and item use.
 */
public class PlayerInteractEvent extends CancellableEvent {

    private final Player player;
    private final Action action;
    private final Block block;

    public PlayerInteractEvent(Player player, Action action, Block block) {
        this.player = player;
        this.action = action;
        this.block = block;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    public boolean hasBlock() {
        return block != null;
    }

    public Block getClickedBlock() {
        return block;
    }
}

// Stand-in for Paper's org.bukkit.event.block.Action: how a block was clicked.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}

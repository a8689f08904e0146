// Stand-in for Paper's org.bukkit.Sound: the sounds the plugin plays.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_DESTROY, UI_BUTTON_CLICK
}

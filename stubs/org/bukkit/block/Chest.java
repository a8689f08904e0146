// Stand-in for Paper's org.bukkit.block.Chest: the state of a chest block, with the block's own inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Chest extends BlockState {

    private final Inventory inventory;

    public Chest(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getBlockInventory() {
        return inventory;
    }
}

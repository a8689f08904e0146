// Stand-in for Paper's org.bukkit.block.Block: one block of the stand-in world; a chest block keeps one inventory for its life.
package org.bukkit.block;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;

/**
 * Blocks here keep only a type and, for a chest, one inventory that is dropped when the type
 * changes; no physics runs, so applyPhysics is ignored.
 */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private Inventory chestInventory;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        setType(type, true);
    }

    public void setType(Material type, boolean applyPhysics) {
        if (type == this.type) return;
        this.type = type;
        chestInventory = type == Material.CHEST ? new Inventory(null, 27, Component.text("Chest")) : null;
    }

    public BlockState getState() {
        return type == Material.CHEST ? new Chest(chestInventory) : new BlockState();
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}

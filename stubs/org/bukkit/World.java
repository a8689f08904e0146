// Stand-in for Paper's org.bukkit.World: the stand-in server's one world, a map of blocks that are air until set.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {

    private final Server server;
    private final Map<String, Block> blocks = new HashMap<>();

    public World(Server server) {
        this.server = server;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + " " + y + " " + z, k -> new Block(this, x, y, z));
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("dropped " + server.describe(item) + " at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }
}

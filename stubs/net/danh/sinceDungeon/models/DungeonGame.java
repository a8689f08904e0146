// Stand-in for the SinceDungeon plugin's net.danh.sinceDungeon.models.DungeonGame: a running game's players and its origin in the world.
package net.danh.sinceDungeon.models;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class DungeonGame {

    private final Location origin;
    private final List<Player> participants;

    public DungeonGame(Location origin, List<Player> participants) {
        this.origin = origin;
        this.participants = List.copyOf(participants);
    }

    /** The dungeon's origin plus the vector. */
    public Location resolveBlockLocation(Vector offset) {
        return new Location(origin.getWorld(), origin.getBlockX() + offset.getX(),
                origin.getBlockY() + offset.getY(), origin.getBlockZ() + offset.getZ());
    }

    public List<Player> getParticipants() {
        return participants;
    }
}

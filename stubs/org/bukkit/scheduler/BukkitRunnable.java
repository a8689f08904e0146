// Stand-in for Paper's org.bukkit.scheduler.BukkitRunnable.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    /** Runs on the next tick. */
    public void runTask(JavaPlugin plugin) {
        Bukkit.getScheduler().runTaskLater(plugin, this, 1);
    }
}

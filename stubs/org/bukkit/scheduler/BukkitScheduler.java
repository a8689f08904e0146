// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks run on later ticks of the stand-in server's tick loop.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private record Task(JavaPlugin plugin, long dueTick, Runnable task) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(plugin, currentTick + Math.max(1, delay), task));
    }

    public boolean hasPendingTasks() {
        return !tasks.isEmpty();
    }

    /** Moves to the next tick and runs the tasks due by then, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(t -> t.dueTick <= currentTick).toList();
        tasks.removeAll(due);
        for (Task t : due) {
            try {
                t.task.run();
            } catch (RuntimeException e) {
                t.plugin.getLogger().log(Level.WARNING, "A task generated an exception", e);
            }
        }
    }
}

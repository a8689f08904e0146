// Stand-in for the SinceDungeon plugin's net.danh.sinceDungeon.actions.DungeonAction: one step of a dungeon, with its time limit and start messages.
package net.danh.sinceDungeon.actions;

import java.util.List;

import net.danh.sinceDungeon.models.DungeonGame;

import org.bukkit.event.Event;

public abstract class DungeonAction {

    private boolean completed;
    private List<String> startMessages = List.of();
    private int timeLimitSeconds = -1;
    private int timeLimitPenalty;

    public abstract void start(DungeonGame game);

    public abstract void onEvent(DungeonGame game, Event event);

    public abstract void cleanup(DungeonGame game);

    public abstract String getObjectiveText();

    public void setStartMessages(List<String> messages) {
        startMessages = messages;
    }

    public void setTimeLimitSeconds(int seconds) {
        timeLimitSeconds = seconds;
    }

    public int getTimeLimitSeconds() {
        return timeLimitSeconds;
    }

    public void setTimeLimitPenalty(int penalty) {
        timeLimitPenalty = penalty;
    }

    public int getTimeLimitPenalty() {
        return timeLimitPenalty;
    }

    public void forceComplete() {
        completed = true;
    }

    public boolean isCompleted() {
        return completed;
    }
}

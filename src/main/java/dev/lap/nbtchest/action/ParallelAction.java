/*
 * Groups several dungeon actions into one objective that completes when all of them have. start
 * builds each sub-action from its raw config through the dungeon manager and starts it at once;
 * onEvent and onTick pass work only to unfinished sub-actions, and each of these passes ends with
 * checkCompletion. Exceptions from a sub-action are logged and not rethrown, so the loop goes on
 * to the remaining sub-actions. cleanup runs on every sub-action, finished or not, then empties
 * the list.
 */
package dev.lap.nbtchest.action;

import dev.lap.nbtchest.SinceDungeonNBTChest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.danh.sinceDungeon.actions.DungeonAction;
import net.danh.sinceDungeon.actions.Tickable;
import net.danh.sinceDungeon.api.SinceDungeonAPI;
import net.danh.sinceDungeon.models.DungeonGame;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.event.Event;

/**
 * Runs multiple sub-objectives <strong>simultaneously</strong>.  The action
 * is considered complete only when <em>every</em> sub-action has finished.
 *
 * <p>Sub-actions are full {@link DungeonAction} instances created via
 * the dungeon manager of {@link SinceDungeonAPI}.  They are started together when
 * this action starts, events are forwarded only to incomplete sub-actions, and
 * {@link Tickable} sub-actions are ticked individually.</p>
 */
public class ParallelAction extends DungeonAction implements Tickable {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final List<Map.Entry<String, Map<String, Object>>> subConfigs;
    private final List<DungeonAction> subActions = new ArrayList<>();
    private List<String> startMessages = Collections.emptyList();

    /**
     * @param subConfigs ordered list of (name → rawConfig) pairs,
     *                   each expected to contain {@code type}
     */
    public ParallelAction(List<Map.Entry<String, Map<String, Object>>> subConfigs) {
        // A null list becomes empty, which start turns into immediate completion.
        this.subConfigs = subConfigs != null ? subConfigs : Collections.emptyList();
    }

    @Override
    public void start(DungeonGame game) {
        // Clearing first keeps a repeated start from running old sub-actions alongside new ones.
        subActions.clear();

        for (Map.Entry<String, Map<String, Object>> entry : subConfigs) {
            String name = entry.getKey();
            Map<String, Object> params = entry.getValue();

            Object typeObj = params.get("type");
            // The type must be a non-blank String; a number or "" skips that entry with a warning.
            if (!(typeObj instanceof String type) || type.isBlank()) {
                warn("Sub-action '" + name + "' has no 'type' field – skipping.");
                continue;
            }

            DungeonAction sub = createSubAction(game, type, params, name);
            if (sub != null) {
                // The sub-action is kept even if its start throws, so it still gets events, ticks
                // and cleanup.
                subActions.add(sub);
                // Start immediately – all sub-actions run in parallel
                try {
                    sub.start(game);
                } catch (Exception e) {
                    SinceDungeonNBTChest.inst().getLogger()
                            .log(Level.WARNING, "[PARALLEL] Error starting sub-action '" + name + "'", e);
                }
            }
        }

        // Completes at once when no entry produced an action, e.g. all lacked a type or failed
        // creation.
        if (subActions.isEmpty()) {
            warn("No valid sub-actions could be started – auto-completing.");
            forceComplete();
            return;
        }

        broadcastStart(game);
        // Catches sub-actions that already completed during their own start.
        checkCompletion();
    }

    /**
     * Forward every event to each incomplete sub-action so that sub-actions
     * that are listening for interact, kill, etc. all receive it.
     */
    @Override
    public void onEvent(DungeonGame game, Event event) {
        for (DungeonAction sub : subActions) {
            // Completed sub-actions are skipped, so each stops receiving events once done.
            if (sub.isCompleted()) continue;
            try {
                sub.onEvent(game, event);
            } catch (Exception e) {
                SinceDungeonNBTChest.inst().getLogger().log(Level.WARNING,
                        "[PARALLEL] Error forwarding event to sub-action", e);
            }
        }
        checkCompletion();
    }

    @Override
    public void onTick(DungeonGame game) {
        for (DungeonAction sub : subActions) {
            if (sub.isCompleted()) continue;
            // Only sub-actions implementing Tickable are ticked; the others advance through events
            // alone.
            if (sub instanceof Tickable t) {
                try {
                    t.onTick(game);
                } catch (Exception e) {
                    SinceDungeonNBTChest.inst().getLogger()
                            .log(Level.WARNING, "[PARALLEL] Tick error in sub-action", e);
                }
            }
        }
        checkCompletion();
    }

    @Override
    public void cleanup(DungeonGame game) {
        // Completed sub-actions are included, so each gets its cleanup whether or not it finished.
        for (DungeonAction sub : subActions) {
            try {
                sub.cleanup(game);
            } catch (Exception e) {
                SinceDungeonNBTChest.inst().getLogger()
                        .log(Level.WARNING, "[PARALLEL] Cleanup error in sub-action", e);
            }
        }
        subActions.clear();
    }

    @Override
    public String getObjectiveText() {
        // The list is empty before start, after cleanup, or when nothing could be created.
        if (subActions.isEmpty()) return "<gold>Parallel objectives loading...";

        List<String> pending = subActions.stream()
                .filter(a -> !a.isCompleted())
                .map(DungeonAction::getObjectiveText)
                .collect(Collectors.toList());

        if (pending.isEmpty()) return "<green>All objectives complete!";

        // Summarise if too many
        if (pending.size() <= 3) {
            return String.join(" <dark_gray>| ", pending);
        }
        long total = subActions.size();
        long completed = subActions.stream().filter(DungeonAction::isCompleted).count();
        return "<gold>Complete all objectives <dark_gray>(" + completed + "/" + total + " done)";
    }

    @Override
    public void setStartMessages(List<String> messages) {
        super.setStartMessages(messages);
        this.startMessages = messages != null ? messages : Collections.emptyList();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private DungeonAction createSubAction(DungeonGame game, String type,
                                          Map<String, Object> params, String actionName) {
        try {
            DungeonAction result = SinceDungeonAPI.get().getManager().createAction(type, params);
            // A null result goes back to start, which skips it without adding it.
            if (result == null) {
                warn("createAction returned null for type '" + type
                        + "' ('" + actionName + "') – is the type registered?");
            }
            return result;
        } catch (Exception e) {
            SinceDungeonNBTChest.inst().getLogger().log(Level.WARNING,
                    "[PARALLEL] createAction failed for sub-action '" + actionName + "' (type=" + type + ")", e);
            return null;
        }
    }

    private void checkCompletion() {
        // The emptiness guard matters because allMatch on an empty stream is true; without it a
        // cleared list would complete the action again.
        if (!subActions.isEmpty() && subActions.stream().allMatch(DungeonAction::isCompleted)) {
            forceComplete();
        }
    }

    private void broadcastStart(DungeonGame game) {
        // Only participants online at start receive the messages.
        if (startMessages.isEmpty()) return;
        game.getParticipants().forEach(p -> {
            if (p.isOnline()) {
                startMessages.forEach(msg -> p.sendMessage(MM.deserialize(msg)));
            }
        });
    }

    private static void warn(String msg) {
        SinceDungeonNBTChest.inst().getLogger().warning("[PARALLEL] " + msg);
    }
}

package dev.lap.nbtchest.parallel;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Consumes the chat message for a player who is awaiting text input, such as
 * an add-to-list line, a field value or a new preset name. ignoreCancelled
 * skips messages another plugin already took.
 */
public class ParallelChatListener implements Listener {

    private final JavaPlugin plugin;
    private final ParallelEditorListener editor;

    public ParallelChatListener(JavaPlugin plugin, ParallelEditorListener editor) {
        this.plugin = plugin;
        this.editor = editor;
    }

    /**
     * LOWEST runs before handlers at higher priorities, so the input line is cancelled before they
     * see it.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        Player p = e.getPlayer();
        ParallelEditorSession session = editor.session(p);
        if (!session.isAwaitingInput()) return;

        // Cancelled so the typed reply is never broadcast as normal chat.
        e.setCancelled(true);
        // Only the plain text is kept; colours and formatting in the message are dropped.
        String message = PlainTextComponentSerializer.plainText().serialize(e.message());

        // The chat event fires off the main thread, but the callback edits config and opens
        // inventories, so it runs on the next server tick.
        new BukkitRunnable() {
            @Override
            public void run() {
                session.consumeInput(message);
            }
        }.runTask(plugin);
    }
}

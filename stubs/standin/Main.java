// The stand-in server's start: enables the SinceDungeon stand-in, loads the plugin from the plugin.yml on the class path, and acts typed lines as players or the console would.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.danh.sinceDungeon.actions.DungeonAction;
import net.danh.sinceDungeon.actions.Tickable;
import net.danh.sinceDungeon.api.SinceDungeonAPI;
import net.danh.sinceDungeon.models.DungeonGame;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class Main {

    /** Ticks run after a line at most, so a task that schedules itself again cannot hang the server. */
    private static final int MAX_SETTLE_TICKS = 10_000;

    private final Server server;
    private CommandSender actor;
    private DungeonGame game;
    private DungeonAction step;
    private String objective;

    private Main(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File runFolder = new File(System.getProperty("standin.run", "run"));
        run(runFolder, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /** Runs the server on the lines until "stop" or their end, then stops it. */
    public static void run(File runFolder, BufferedReader in, PrintStream out) throws Exception {
        Server server = new Server(new File(runFolder, "plugins"), out);
        Bukkit.setServer(server);
        SinceDungeonAPI.enable();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL pluginYml = loader.getResource("plugin.yml");
        if (pluginYml == null) throw new IllegalStateException("No plugin.yml on the class path");
        server.loadPlugin(pluginYml, loader);
        server.enablePlugins();

        Main main = new Main(server);
        server.setAfterListeners(main::deliver);
        main.actor = server.join("Steve", true);
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (line.isBlank()) continue;
            try {
                main.act(line.stripLeading());
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                out.println("? cannot read: " + line.strip());
            }
            // Time passes only here, after each line: scheduled tasks run back to back until none
            // is pending. A running server instead ticks twenty times a second, whether or not any
            // task waits.
            for (int i = 0; i < MAX_SETTLE_TICKS && server.getScheduler().hasPendingTasks(); i++) main.tick();
            main.showObjective();
        }
        server.disablePlugins();
    }

    private void act(String line) {
        String[] words = line.split(" +");
        String rest = line.substring(words[0].length()).trim();
        if (line.startsWith("/")) {
            server.dispatchCommand(actor, line.substring(1));
            return;
        }
        switch (words[0]) {
            case "tab" -> {
                if (!rest.startsWith("/")) throw new IllegalArgumentException();
                List<String> suggestions = server.suggest(actor, line.substring(line.indexOf('/') + 1));
                server.print("suggestions: " + String.join(", ", suggestions));
            }
            case "as" -> actor = words[1].equals("console") ? server.getConsoleSender() : player(words[1]);
            case "op", "deop" -> player(words[1]).setOp(words[0].equals("op"));
            case "quit" -> server.quit(online(words[1]));
            case "die" -> online(words[1]).die();
            case "chat" -> chat(rest);
            case "give" -> give(words);
            case "click" -> click(Integer.parseInt(words[1]),
                    words.length > 2 ? ClickType.valueOf(words[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "drag" -> drag(words);
            case "close" -> actingPlayer().closeInventory();
            case "look" -> look(actingPlayer());
            case "interact" -> interact(block(words));
            case "block" -> {
                Block block = block(words);
                server.print("block " + words[1] + " " + words[2] + " " + words[3] + ": " + block.getType());
                if (block.getState() instanceof Chest chest) printSlots(chest.getBlockInventory());
            }
            case "dungeon" -> dungeon(words);
            case "tick" -> {
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < ticks; i++) tick();
            }
            default -> throw new IllegalArgumentException();
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        return player != null ? player : server.join(name, false);
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("not online");
        return player;
    }

    private Player actingPlayer() {
        if (actor instanceof Player player) return player;
        throw new IllegalArgumentException("the console is not a player");
    }

    private Block block(String[] words) {
        return server.getWorld().getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    private void chat(String text) {
        Player speaker = actingPlayer();
        AsyncChatEvent event = new AsyncChatEvent(speaker, Component.text(text));
        server.callEvent(event);
        if (!event.isCancelled()) {
            // Every online player, the speaker included, is shown the same plain text, and the
            // event is called on the reading thread. Paper instead calls this event off the main
            // thread for player chat, and renders the message for each viewer through the event's
            // renderer.
            server.getOnlinePlayers().forEach(p -> server.print("[" + p.getName() + "] <" + speaker.getName() + "> " + text));
        }
    }

    /** give MATERIAL [AMOUNT] [name=TEXT] [lore=TEXT] [NAMESPACE:KEY=VALUE] */
    private void give(String[] words) {
        Player player = actingPlayer();
        ItemStack item = new ItemStack(Material.valueOf(words[1].toUpperCase(Locale.ROOT)));
        ItemMeta meta = item.getItemMeta();
        for (String word : Arrays.copyOfRange(words, 2, words.length)) {
            int eq = word.indexOf('=');
            if (eq < 0) item.setAmount(Integer.parseInt(word));
            else if (word.startsWith("name=")) meta.displayName(Component.text(word.substring(eq + 1)));
            else if (word.startsWith("lore=")) meta.lore(List.of(Component.text(word.substring(eq + 1))));
            else if (word.indexOf(':') > 0 && word.indexOf(':') < eq) meta.getPersistentDataContainer()
                    .set(NamespacedKey.fromString(word.substring(0, eq)), PersistentDataType.STRING, word.substring(eq + 1));
            else throw new IllegalArgumentException(word);
        }
        item.setItemMeta(meta);
        int slot = player.getInventory().firstEmpty();
        if (slot < 0) throw new IllegalArgumentException("inventory full");
        player.getInventory().setItem(slot, item);
        server.print(player.getName() + " gets " + server.describe(item) + " in slot " + slot);
    }

    private InventoryView openView() {
        InventoryView view = actingPlayer().getOpenInventory();
        if (view == null) throw new IllegalArgumentException("no inventory open");
        return view;
    }

    private void click(int rawSlot, ClickType click) {
        InventoryView view = openView();
        Inventory clicked = view.getInventory(rawSlot);
        if (clicked == null) throw new IllegalArgumentException("no such slot");
        int slot = view.convertSlot(rawSlot);
        ItemStack item = clicked.getItem(slot);
        boolean filled = item != null && item.getType().isItem();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click, InventoryAction.of(click, filled));
        server.callEvent(event);
        if (event.isCancelled()) {
            server.print("click cancelled");
            return;
        }
        Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
        int free = other.firstEmpty();
        // Any click type that the listeners let through moves the whole stack in a filled slot to
        // the first empty slot of the other inventory. In the game only a shift-click does that; a
        // plain left click picks the stack up onto the cursor, and no cursor is modelled here.
        if (filled && free >= 0 && clicked.getItem(slot) == item) {
            clicked.setItem(slot, null);
            other.setItem(free, item);
            server.print("moved " + server.describe(item) + " to slot " + free + " of \"" + Server.plain(other.getTitle()) + "\"");
        }
    }

    private void drag(String[] words) {
        Set<Integer> slots = new LinkedHashSet<>();
        for (String word : Arrays.copyOfRange(words, 1, words.length)) slots.add(Integer.parseInt(word));
        InventoryDragEvent event = new InventoryDragEvent(openView(), slots);
        // A drag that is not cancelled still changes no slot here. In the game it spreads the
        // cursor's items over the dragged slots.
        server.callEvent(event);
        server.print(event.isCancelled() ? "drag cancelled" : "drag allowed");
    }

    private void look(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            server.print("open: nothing");
        } else {
            Inventory top = view.getTopInventory();
            server.print("open: \"" + Server.plain(top.getTitle()) + "\" (" + top.getSize() + " slots)");
            printSlots(top);
        }
        server.print("own inventory:");
        printSlots(player.getInventory());
    }

    private void printSlots(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null && contents[slot].getType().isItem()) {
                server.print("  " + slot + ": " + server.describe(contents[slot]));
            }
        }
    }

    private void interact(Block block) {
        Player player = actingPlayer();
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block);
        server.callEvent(event);
        if (!event.isCancelled() && block.getState() instanceof Chest chest) player.openInventory(chest.getBlockInventory());
    }

    /** dungeon TYPE [KEY=VALUE...] starts a one-step game of all online players; dungeon stop ends it. */
    private void dungeon(String[] words) {
        if (words[1].equals("stop")) {
            if (step == null) throw new IllegalArgumentException("no step running");
            DungeonAction stopped = step;
            step = null;
            stopped.cleanup(game);
            server.print("dungeon: step stopped");
            return;
        }
        if (step != null) throw new IllegalArgumentException("a step is running");
        Map<String, Object> params = new LinkedHashMap<>();
        String key = null;
        for (String word : Arrays.copyOfRange(words, 2, words.length)) {
            int eq = word.indexOf('=');
            if (eq > 0) {
                key = word.substring(0, eq);
                params.put(key, value(word.substring(eq + 1)));
            } else if (key != null) {
                params.put(key, params.get(key) + " " + word);
            } else {
                throw new IllegalArgumentException(word);
            }
        }
        DungeonAction created = SinceDungeonAPI.get().getManager().createAction(words[1], params);
        if (created == null) throw new IllegalArgumentException("unknown type");
        step = created;
        game = new DungeonGame(new Location(server.getWorld(), 0, 0, 0), new ArrayList<>(server.getOnlinePlayers()));
        server.print("dungeon: " + words[1] + " starts; time limit " + step.getTimeLimitSeconds()
                + " s, penalty " + step.getTimeLimitPenalty());
        step.start(game);
        showObjective();
        checkStep();
    }

    /** Prints the running step's objective whenever it changes, as a player's display would show it. */
    private void showObjective() {
        String text = step == null ? null : Server.plain(MiniMessage.miniMessage().deserialize(step.getObjectiveText()));
        if (text != null && !text.equals(objective)) server.print("dungeon: objective: " + text);
        objective = text;
    }

    private static Object value(String text) {
        if (text.equals("true") || text.equals("false")) return Boolean.parseBoolean(text);
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /** The running step gets every event after the plugins' listeners. */
    private void deliver(Event event) {
        if (step == null) return;
        step.onEvent(game, event);
        checkStep();
    }

    private void tick() {
        server.getScheduler().tick();
        if (step instanceof Tickable tickable) tickable.onTick(game);
        checkStep();
    }

    private void checkStep() {
        if (step == null || !step.isCompleted()) return;
        DungeonAction done = step;
        step = null;
        server.print("dungeon: step completed");
        done.cleanup(game);
    }
}

// Stand-in for Paper's org.bukkit.Server: the stand-in Minecraft server (one world, its online players, the plugins it loads, listeners, scheduler and commands), printing what it shows.
package org.bukkit;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File pluginsFolder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World(this);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private Consumer<Event> afterListeners = event -> { };

    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld() {
        return world;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public Collection<Player> getOnlinePlayers() {
        // A snapshot, unlike Paper's live view, so players who join or quit afterwards do not
        // change it.
        return List.copyOf(players.values());
    }

    /**
     * No join event fires, and an existing player with the same name is replaced, whereas a real
     * server calls PlayerJoinEvent.
     */
    public Player join(String name, boolean op) {
        Player player = new Player(this, name, op);
        players.put(name, player);
        print(name + " joined the game");
        return player;
    }

    /** As in the game: the open inventory closes and the quit event fires while the player is still online. */
    public void quit(Player player) {
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        print(player.getName() + " left the game");
    }

    /** What plugin.yml gives every player with {@code default: true}. */
    public boolean isDefaultPermission(String permission) {
        return defaultPermissions.contains(permission);
    }

    public void print(String line) {
        out.println(line);
    }

    public static String plain(Component text) {
        return plain(PlainTextComponentSerializer.plainText().serialize(text));
    }

    /** Drops section-sign colour codes. */
    public static String plain(String legacy) {
        return legacy.replaceAll("§.", "");
    }

    public String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return text.toString();
        if (meta.displayName() != null) text.append(" name=\"").append(plain(meta.displayName())).append('"');
        if (meta.lore() != null) text.append(" lore=").append(meta.lore().stream().map(Server::plain).toList());
        meta.getPersistentDataContainer().getKeys().forEach(key -> text.append(' ').append(key).append('=')
                .append(meta.getPersistentDataContainer().get(key, PersistentDataType.STRING)));
        return text.toString();
    }

    /** Fires the event to the plugins' listeners, then to whatever the server runs after them. */
    public void callEvent(Event event) {
        pluginManager.callEvent(event);
        afterListeners.accept(event);
    }

    public void setAfterListeners(Consumer<Event> handler) {
        afterListeners = handler;
    }

    /** Loads the plugin that a plugin.yml names, as Paper does, and gives it its data folder. */
    public JavaPlugin loadPlugin(URL pluginYml, ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = pluginYml.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, settings) -> {
                // Only a boolean true counts; plugin.yml also allows op and not op as default
                // values, which are ignored here.
                if (settings instanceof Map<?, ?> map && Boolean.TRUE.equals(map.get("default"))) {
                    defaultPermissions.add(String.valueOf(permission));
                }
            });
        }
        plugins.add(plugin);
        return plugin;
    }

    /** Enables the loaded plugins, then fires the COMMANDS lifecycle event. */
    public void enablePlugins() {
        // Enabled in load order, without the depend and softdepend ordering Paper applies.
        plugins.forEach(JavaPlugin::onEnable);
        // Description and aliases are dropped, so only the literal itself is registered, whereas
        // Paper also registers the aliases.
        ReloadableRegistrarEvent<Commands> event = () -> (node, description, aliases) -> commands.register(node);
        plugins.forEach(p -> p.getLifecycleManager().fire(LifecycleEvents.COMMANDS, event));
    }

    public void disablePlugins() {
        // Disables in load order, while Bukkit's plugin manager disables in reverse.
        plugins.forEach(JavaPlugin::onDisable);
    }

    /** Runs a command line, without its slash, through the registered command trees. */
    public void dispatchCommand(CommandSender sender, String line) {
        try {
            commands.execute(line, () -> sender);
        } catch (CommandSyntaxException e) {
            sender.sendMessage("§c" + e.getMessage() + ": /" + line);
        } catch (RuntimeException e) {
            print("[" + Level.SEVERE + "]: Unhandled exception executing /" + line + " (" + e + ")");
        }
    }

    public List<String> suggest(CommandSender sender, String line) {
        return commands.getCompletionSuggestions(line, () -> sender);
    }
}

/*
 * Routes /sdnbt subcommands after a permission check. create and edit both open the inventory
 * editor of the plugin's PresetEditorListener, while list, delete, info and reload work directly
 * on the plugin's PresetManager. Tab completion suggests subcommand names first, then stored
 * preset names for edit, delete and info. Every preset name is lowercased before lookup, and every
 * reply is a MiniMessage string deserialized at send time.
 */
package dev.lap.nbtchest.command;

import dev.lap.nbtchest.SinceDungeonNBTChest;
import dev.lap.nbtchest.gui.PresetEditorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /sdnbt – command suite for Preset management.
 *
 * <pre>
 *  /sdnbt create <name>   – open editor → save on close
 *  /sdnbt edit   <name>   – open saved preset  → overwrite on close
 *  /sdnbt list            – list all presets
 *  /sdnbt delete <name>   – delete a preset
 *  /sdnbt info   <name>   – show item slot overview
 *  /sdnbt reload          – reload presets.yml from disk
 * </pre>
 */
public class NBTChestCommand {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Both execute and complete check this node. It is package-private, so other classes in this
     * package can read it.
     */
    static final String PERM = "sincedungeon.nbtchest.admin";

    private final SinceDungeonNBTChest plugin;
    private final PresetEditorListener  editorListener;

    public NBTChestCommand(SinceDungeonNBTChest plugin) {
        this.plugin         = plugin;
        // The listener reference is read once here and cached, so the plugin must already return
        // its editor listener when this command is constructed.
        this.editorListener = plugin.getEditorListener();
    }

    // ------------------------------------------------------------------ //
    //  Execute
    // ------------------------------------------------------------------ //

    public void execute(CommandSender sender, String[] args) {
        // Permission is checked before the arguments, so a sender without it never sees the help
        // text or any usage message.
        if (!sender.hasPermission(PERM)) {
            sender.sendMessage(MM.deserialize("<red>You don't have permission."));
            return;
        }
        if (args.length == 0) { sendHelp(sender); return; }

        // Matching ignores case because the argument is lowercased, and an unknown subcommand
        // falls through to the help. edit reuses cmdCreate and differs from create only by the
        // existence check.
        switch (args[0].toLowerCase()) {
            case "create"  -> cmdCreate(sender, args, false);
            case "edit"    -> cmdCreate(sender, args, true);
            case "list"    -> cmdList(sender);
            case "delete"  -> cmdDelete(sender, args);
            case "info"    -> cmdInfo(sender, args);
            case "reload"  -> cmdReload(sender);
            default        -> sendHelp(sender);
        }
    }

    // ------------------------------------------------------------------ //
    //  Tab-completion
    // ------------------------------------------------------------------ //

    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM)) return List.of();
        // With zero or one argument, the subcommand itself is being completed; for example, "de"
        // yields only "delete".
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase();
            return filterStart(prefix, List.of("create", "edit", "list", "delete", "info", "reload"));
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase()) {
                // Preset names are copied into a list and filtered case-insensitively by the typed
                // prefix. For create, only a "<name>" placeholder is offered because the name is
                // new.
                case "edit", "delete", "info" ->
                    filterStart(args[1], new ArrayList<>(plugin.getPresetManager().getPresetNames()));
                case "create" ->
                    List.of("<name>");
                default -> List.of();
            };
        }
        // A third or later argument gets no suggestions.
        return List.of();
    }

    // ------------------------------------------------------------------ //
    //  Sub-commands
    // ------------------------------------------------------------------ //

    private void cmdCreate(CommandSender sender, String[] args, boolean editMode) {
        // Opening an inventory needs a Player, so console and other senders are rejected here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MM.deserialize("<red>Only players can use this command."));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(MM.deserialize(
                "<red>Usage: /sdnbt " + (editMode ? "edit" : "create") + " <name>"));
            return;
        }
        // Only args[1] is used, and later words are ignored. Lowercasing gives the same key form
        // that delete and info look up, so "Boss" becomes "boss".
        String name = args[1].toLowerCase().replace(" ", "_");

        // edit: preset must exist
        if (editMode && !plugin.getPresetManager().exists(name)) {
            player.sendMessage(MM.deserialize(
                "<red>Preset <white>" + name + "</white> not found. "
                + "Use <white>/sdnbt create " + name + "</white> to create it."));
            return;
        }
        // create does not refuse an existing name: openEditor prefills that preset's items, and
        // closing the editor overwrites it.
        editorListener.openEditor(player, name);
    }

    private void cmdList(CommandSender sender) {
        // The set is the manager's live key set, so presets are listed in the order they were
        // loaded or first added.
        Set<String> names = plugin.getPresetManager().getPresetNames();
        if (names.isEmpty()) {
            sender.sendMessage(MM.deserialize("<yellow>No presets yet. Use <white>/sdnbt create <name></white>."));
            return;
        }
        sender.sendMessage(MM.deserialize("<gold><bold>NBTChest Presets <dark_gray>(" + names.size() + ")"));
        names.forEach(n -> {
            // getItems clones every item only so the count can be read. A null result is counted
            // as 0 items.
            var items = plugin.getPresetManager().getItems(n);
            int count = items != null ? items.size() : 0;
            sender.sendMessage(MM.deserialize(" <gray>- <white>" + n + " <dark_gray>(" + count + " items)"));
        });
    }

    private void cmdDelete(CommandSender sender, String[] args) {
        if (args.length < 2) { sender.sendMessage(MM.deserialize("<red>Usage: /sdnbt delete <name>")); return; }
        String name = args[1].toLowerCase();
        if (!plugin.getPresetManager().exists(name)) {
            sender.sendMessage(MM.deserialize("<red>Preset <white>" + name + "</white> not found.")); return;
        }
        // deletePreset also rewrites presets.yml straight away.
        plugin.getPresetManager().deletePreset(name);
        sender.sendMessage(MM.deserialize("<green>Preset <white>" + name + "</white> deleted."));
    }

    private void cmdInfo(CommandSender sender, String[] args) {
        if (args.length < 2) { sender.sendMessage(MM.deserialize("<red>Usage: /sdnbt info <name>")); return; }
        String name = args[1].toLowerCase();
        // A null result means no such preset. An existing preset with no items prints a count of 0
        // and an empty slot list.
        Map<Integer, ItemStack> items = plugin.getPresetManager().getItems(name);
        if (items == null) {
            sender.sendMessage(MM.deserialize("<red>Preset <white>" + name + "</white> not found.")); return;
        }
        sender.sendMessage(MM.deserialize("<gold>Preset: <white>" + name));
        sender.sendMessage(MM.deserialize(" <gray>Item slots: <white>" + items.size()));
        // Show which slots are filled
        String slots = items.keySet().stream()
            .sorted()
            .map(String::valueOf)
            .collect(Collectors.joining(", "));
        // The keys are sorted as Integers before they become strings, so slots {10, 2} print as
        // "2, 10" rather than in text order.
        sender.sendMessage(MM.deserialize(" <gray>Filled slots: <white>" + slots));
    }

    private void cmdReload(CommandSender sender) {
        // load clears memory before reading the file. If presets.yml is missing, every preset is
        // dropped and the reply reports 0.
        plugin.getPresetManager().load();
        sender.sendMessage(MM.deserialize("<green>Presets reloaded – <white>"
            + plugin.getPresetManager().getPresetNames().size()
            + "</white> preset(s) loaded."));
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(MM.deserialize("<gold><bold>--- SinceDungeon NBTChest ---"));
        sender.sendMessage(MM.deserialize(" <white>/sdnbt create <name>  <gray>Create a new preset"));
        sender.sendMessage(MM.deserialize(" <white>/sdnbt edit   <name>  <gray>Edit existing preset"));
        sender.sendMessage(MM.deserialize(" <white>/sdnbt list           <gray>List all presets"));
        sender.sendMessage(MM.deserialize(" <white>/sdnbt delete <name>  <gray>Delete a preset"));
        sender.sendMessage(MM.deserialize(" <white>/sdnbt info   <name>  <gray>Show preset details"));
        sender.sendMessage(MM.deserialize(" <white>/sdnbt reload         <gray>Reload presets.yml"));
    }

    private List<String> filterStart(String input, List<String> options) {
        // Both sides are lowercased, and an empty input matches every option.
        return options.stream().filter(s -> s.toLowerCase().startsWith(input.toLowerCase())).collect(Collectors.toList());
    }
}

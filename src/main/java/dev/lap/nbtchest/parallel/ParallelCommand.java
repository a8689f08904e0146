/*
 * Handles the parallel preset command. A sender lacking PERM is refused first. A first argument of
 * "reload" reloads the presets; otherwise a player sender gets the preset list at page 0, and any
 * other sender gets an error message.
 */
package dev.lap.nbtchest.parallel;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens the parallel preset editor, guarded by the admin permission, or
 * reloads the presets.
 */
public class ParallelCommand {

    static final String PERM = "sincedungeon.nbtchest.admin";

    private final ParallelEditorGUI gui;
    private final ParallelPresetManager presets;

    public ParallelCommand(ParallelEditorGUI gui, ParallelPresetManager presets) {
        this.gui = gui;
        this.presets = presets;
    }

    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM)) {
            sender.sendMessage("§cYou don't have permission.");
            return;
        }
        // The argument is compared without regard to case, so "RELOAD" also reloads. Any other
        // argument falls through to opening the editor.
        if (args.length >= 1 && args[0].equalsIgnoreCase("reload")) {
            presets.reload();
            sender.sendMessage("§aReloaded parallel presets.");
            return;
        }
        if (sender instanceof Player p) {
            gui.openPresetList(p, 0);
            return;
        }
        sender.sendMessage("§cOnly players can open the editor.");
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM)) return List.of();
        if (args.length <= 1) {
            // With no arguments the prefix is empty and "reload" is offered. For ["re"] the prefix
            // "re" keeps it, and ["x"] yields an empty list.
            String prefix = args.length == 0 ? "" : args[0].toLowerCase();
            return List.of("reload").stream().filter(s -> s.startsWith(prefix)).toList();
        }
        return List.of();
    }
}

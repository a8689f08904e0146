/*
 * Turns clicks in the editor inventories into preset changes and menu navigation, and keeps each
 * player's editor session. Any click while the top inventory's holder is a ParallelEditorHolder is
 * cancelled, checked for permission, then routed by the holder's menu type to a handler that reads
 * slot positions and item tags. Handlers either reopen a menu through ParallelEditorGUI, change
 * the preset configuration and save it, or arm a chat prompt whose callback runs later with the
 * typed line. The session carries the current preset, sub-action key and list page between menus,
 * so a preset is chosen before its sub-actions are listed or edited.
 */
package dev.lap.nbtchest.parallel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.danh.sinceDungeon.api.SinceDungeonAPI;
import net.danh.sinceDungeon.managers.DungeonManager;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles inventory clicks for all parallel-editor menus. Routing is driven by
 * the {@link ParallelEditorHolder} menu type plus per-item data tags; any click
 * for a player without the parallel permission is rejected outright (fail-closed).
 */
public class ParallelEditorListener implements Listener {

    private final JavaPlugin plugin;
    private final ParallelPresetManager presets;
    private final ParallelEditorGUI gui;
    /**
     * One session per player UUID, created on first access and dropped when the player quits.
     * The chat listener reads sessions through the same method.
     */
    private final Map<UUID, ParallelEditorSession> sessions = new HashMap<>();

    public ParallelEditorListener(JavaPlugin plugin, ParallelPresetManager presets, ParallelEditorGUI gui) {
        this.plugin = plugin;
        this.presets = presets;
        this.gui = gui;
    }

    /**
     * The session is created on first use, so callers never get null; the chat listener calls this
     * for every chat message.
     */
    public ParallelEditorSession session(Player p) {
        return sessions.computeIfAbsent(p.getUniqueId(), k -> new ParallelEditorSession());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Removing the session discards the stored preset, page and any armed prompt, so a
        // rejoining player starts fresh.
        sessions.remove(e.getPlayer().getUniqueId());
    }

    /**
     * Returns the item's STRING tag under key. It returns null for a null item, an item without
     * meta, or an untagged item such as the arrows and buttons.
     */
    private String readTag(ItemStack is, NamespacedKey key) {
        if (is == null) return null;
        ItemMeta meta = is.getItemMeta();
        if (meta == null) return null;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        return pdc.has(key, PersistentDataType.STRING) ? pdc.get(key, PersistentDataType.STRING) : null;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        Inventory top = e.getView().getTopInventory();
        if (!(top.getHolder() instanceof ParallelEditorHolder holder)) return;

        // The click is cancelled before anything else, so no item moves into or out of an editor
        // menu. This also covers clicks in the player's own inventory while a menu is open.
        e.setCancelled(true);

        // Fail-closed: anyone without the permission gets shut out.
        if (!p.hasPermission("sincedungeon.lap.parallel")) {
            p.closeInventory();
            return;
        }

        // Clicks in the bottom inventory stay cancelled but trigger nothing else.
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;

        ItemStack cur = e.getCurrentItem();
        if (cur == null || cur.getType() == Material.AIR) return;

        // Raw slots 0–53 are the top inventory here, matching the slot numbers the GUI draws with.
        int slot = e.getRawSlot();
        int page = holder.getPage();
        ParallelEditorSession session = session(p);

        // A menu type that matches no case leaves the click ignored.
        switch (holder.getMenuType()) {
            case "PRESET_LIST" -> handlePresetList(e, p, session, page, slot, cur);
            case "SUB_ACTION_LIST" -> handleSubActionList(e, p, session, page, slot, cur);
            case "SELECT_TYPE" -> handleSelectType(p, session, page, slot, cur);
            case "EDIT_SUB_ACTION" -> handleEditSubAction(e, p, session, cur);
        }
    }

    private void handlePresetList(InventoryClickEvent e, Player p, ParallelEditorSession session,
                                  int page, int slot, ItemStack cur) {
        // Page arrows are matched by both slot and ARROW type. The GUI clamps page-1 or page+1
        // into range.
        if (slot == 48 && cur.getType() == Material.ARROW) {
            gui.openPresetList(p, page - 1);
            return;
        }
        if (slot == 50 && cur.getType() == Material.ARROW) {
            gui.openPresetList(p, page + 1);
            return;
        }
        // The prompt is armed before the inventory is closed. Its callback later receives the next
        // chat line on the main thread, scheduled by the chat listener.
        if (slot == 49) {
            session.awaitInput("§7Type a name for the new preset, or §ccancel§7.", val -> {
                if (val.equalsIgnoreCase("cancel")) {
                    gui.openPresetList(p, page);
                    return;
                }
                // The name is lower-cased, and any character outside a-z, 0-9, underscore and
                // hyphen becomes an underscore, so "My Preset!" becomes "my_preset_".
                String name = val.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
                presets.createPreset(name);
                p.sendMessage("§aCreated parallel preset: §e" + name);
                gui.openPresetList(p, page);
            });
            p.closeInventory();
            p.sendMessage("§7" + session.getPromptLine());
            return;
        }

        String preset = readTag(cur, gui.presetKey);
        if (preset == null) return;
        // Only shift-right deletes and only a plain left click opens; other click types on a
        // preset do nothing.
        if (e.getClick() == ClickType.SHIFT_RIGHT) {
            presets.deletePreset(preset);
            p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_DESTROY, 1.0f, 1.0f);
            gui.openPresetList(p, page);
        } else if (e.getClick() == ClickType.LEFT) {
            session.setCurrentPreset(preset);
            // The preset is stored in the session first, because every later menu and handler
            // reads it from there.
            gui.openSubActionList(p, session, 0);
        }
    }

    private void handleSubActionList(InventoryClickEvent e, Player p, ParallelEditorSession session,
                                     int page, int slot, ItemStack cur) {
        if (slot == 48 && cur.getType() == Material.ARROW) {
            gui.openSubActionList(p, session, page - 1);
            return;
        }
        if (slot == 50 && cur.getType() == Material.ARROW) {
            gui.openSubActionList(p, session, page + 1);
            return;
        }
        if (slot == 45) {
            gui.openPresetList(p, 0);
            return;
        }
        if (slot == 49) {
            gui.openTypeSelector(p, session, 0);
            return;
        }

        String key = readTag(cur, gui.subKey);
        if (key == null) return;
        // As in the preset list, only shift-right deletes and only a plain left click opens the
        // editor.
        if (e.getClick() == ClickType.SHIFT_RIGHT) {
            presets.deleteSubAction(session.getCurrentPreset(), key);
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            gui.openSubActionList(p, session, page);
        } else if (e.getClick() == ClickType.LEFT) {
            session.setCurrentSubKey(key);
            gui.openSubActionEditor(p, session);
        }
    }

    private void handleSelectType(Player p, ParallelEditorSession session, int page, int slot, ItemStack cur) {
        if (slot == 48 && cur.getType() == Material.ARROW) {
            gui.openTypeSelector(p, session, page - 1);
            return;
        }
        if (slot == 50 && cur.getType() == Material.ARROW) {
            gui.openTypeSelector(p, session, page + 1);
            return;
        }
        if (slot == 45) {
            // Cancel returns to the sub-action list page stored when that list was last opened.
            gui.openSubActionList(p, session, session.getSubListPage());
            return;
        }

        String type = readTag(cur, gui.typeKey);
        if (type == null) return;
        // The blocked list is checked again with the same upper-case comparison the GUI uses when
        // filtering.
        if (ParallelEditorGUI.BLOCKED_TYPES.contains(type.toUpperCase(Locale.ROOT))) {
            p.sendMessage("§cThat action type cannot be added to a parallel.");
            return;
        }

        DungeonManager.ActionMeta meta = SinceDungeonAPI.get().getManager().getActionMeta(type);
        // An action without meta is added with an empty defaults map.
        Map<String, Object> defaults = meta != null ? meta.defaults() : Collections.emptyMap();

        // The new key becomes the current sub-action, so the editor opens directly on it.
        String newKey = presets.addSubAction(session.getCurrentPreset(), type, defaults);
        session.setCurrentSubKey(newKey);
        gui.openSubActionEditor(p, session);
    }

    private void handleEditSubAction(InventoryClickEvent e, Player p, ParallelEditorSession session, ItemStack cur) {
        if (e.getRawSlot() == 45 && cur.getType() == Material.ARROW) {
            gui.openSubActionList(p, session, session.getSubListPage());
            return;
        }

        String field = readTag(cur, gui.fieldKey);
        // The type field is never edited here, matching its read-only hint.
        if (field == null || field.equalsIgnoreCase("type")) return;

        String base = presets.subActionsPath(session.getCurrentPreset()) + "." + session.getCurrentSubKey();
        String fullPath = base + "." + field;
        Object raw = presets.getConfig().get(fullPath);

        if (e.getClick() == ClickType.SHIFT_RIGHT) {
            // Shift-right resets a list to an empty one and removes any other value by setting
            // null; this includes booleans and numbers. If the action's meta has a default for
            // that key, the editor reopening next writes the default back.
            presets.getConfig().set(fullPath, raw instanceof List ? new ArrayList<>() : null);
            presets.save();
            gui.openSubActionEditor(p, session);
            return;
        }

        // Booleans toggle only on a plain right click. A left click on a boolean falls through to
        // the value prompt below.
        if (raw instanceof Boolean b && e.getClick() == ClickType.RIGHT) {
            presets.getConfig().set(fullPath, !b);
            presets.save();
            gui.openSubActionEditor(p, session);
            return;
        }

        // Each prompt adds one line to the list. "cancel", in any case, adds nothing, and the
        // editor reopens either way.
        if (raw instanceof List) {
            session.awaitInput("§7Type a line to ADD to '" + field + "', or §ccancel§7.", val -> {
                if (!val.equalsIgnoreCase("cancel")) {
                    // The list is read again inside the callback, so the line is appended to the
                    // value current when the reply arrives.
                    List<String> list = presets.getConfig().getStringList(fullPath);
                    list.add(val);
                    presets.getConfig().set(fullPath, list);
                    presets.save();
                }
                gui.openSubActionEditor(p, session);
            });
            p.closeInventory();
            p.sendMessage("§7" + session.getPromptLine());
            return;
        }

        // Whether the field is numeric is fixed when the prompt is armed and is applied to the
        // reply later.
        boolean numeric = raw instanceof Number;
        session.awaitInput("§7Enter a new value for '" + field + "', or §ccancel§7.", val -> {
            if (val.equalsIgnoreCase("cancel")) {
                gui.openSubActionEditor(p, session);
                return;
            }
            Object finalVal = parseValue(val, numeric);
            // Text that is not a number leaves a numeric field unchanged and reopens the editor.
            if (numeric && finalVal == null) {
                p.sendMessage("§cThat is not a valid number.");
                gui.openSubActionEditor(p, session);
                return;
            }
            // For a non-numeric field, "true" or "false" is stored as a boolean and any other text
            // as a string, so a string field can become a boolean field.
            presets.getConfig().set(fullPath, finalVal);
            presets.save();
            gui.openSubActionEditor(p, session);
        });
        p.closeInventory();
        p.sendMessage("§7" + session.getPromptLine());
    }

    /**
     * Numbers are tried as int first, then as double: "5" gives Integer 5, "2.5" gives Double 2.5,
     * "3000000000" overflows int and gives Double 3.0E9, and "abc" gives null. Non-numeric replies
     * map "true" or "false" in any case to Boolean, and are otherwise returned unchanged.
     */
    private Object parseValue(String val, boolean numeric) {
        if (numeric) {
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException ignore) {
                try {
                    return Double.parseDouble(val);
                } catch (NumberFormatException ignoreAgain) {
                    return null;
                }
            }
        }
        if (val.equalsIgnoreCase("true")) return true;
        if (val.equalsIgnoreCase("false")) return false;
        return val;
    }
}

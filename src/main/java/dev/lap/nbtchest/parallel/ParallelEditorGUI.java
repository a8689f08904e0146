/*
 * Builds the editor inventories for parallel presets: a paged preset list, a paged list of one
 * preset's sub-actions, a paged action type picker and a field editor for one sub-action. Each
 * menu is a 54-slot inventory owned by a ParallelEditorHolder, which records the menu type string
 * and page. Clickable items carry a string tag under one of four keys, so the click listener can
 * tell what was clicked. Slots 0–44 hold content, 45 is back or cancel, 48 and 50 are page arrows,
 * and 49 is the create or add button. Preset data is read from ParallelPresetManager's
 * configuration, and missing defaults are written back to it.
 */
package dev.lap.nbtchest.parallel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.danh.sinceDungeon.api.SinceDungeonAPI;
import net.danh.sinceDungeon.managers.DungeonManager;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Drawer for the parallel-preset editor inventories. This class only *draws*
 * GUIs — it holds no mutable per-player state. Editor state lives in
 * {@link ParallelEditorSession}; the interactions are driven by
 * {@link ParallelEditorListener}; chat input by {@link ParallelChatListener}.
 */
public class ParallelEditorGUI {

    /** Action types that must not be nested inside a parallel preset. */
    public static final Set<String> BLOCKED_TYPES = Set.of("PARALLEL");

    private final JavaPlugin plugin;
    private final ParallelPresetManager presets;

    /**
     * These keys are public so the click listener reads tags with the same keys used to write
     * them. presetKey marks preset names, typeKey action type ids, fieldKey config field names and
     * subKey sub-action keys.
     */
    public final NamespacedKey presetKey;
    public final NamespacedKey typeKey;
    public final NamespacedKey fieldKey;
    public final NamespacedKey subKey;

    public ParallelEditorGUI(JavaPlugin plugin, ParallelPresetManager presets) {
        this.plugin = plugin;
        this.presets = presets;
        this.presetKey = new NamespacedKey(plugin, "lap_preset");
        this.typeKey = new NamespacedKey(plugin, "lap_type");
        this.fieldKey = new NamespacedKey(plugin, "lap_field");
        this.subKey = new NamespacedKey(plugin, "lap_sub");
    }

    // ---------- item helpers ----------

    private ItemStack item(Material mat, String name, List<String> lore) {
        // Item names and lore lines have italics turned off, and lore is gray. A null lore leaves
        // the item without lore, and if the material has no meta the bare stack is returned.
        ItemStack is = new ItemStack(mat);
        ItemMeta meta = is.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(name).decoration(TextDecoration.ITALIC, false));
            if (lore != null) {
                List<Component> l = new ArrayList<>();
                for (String s : lore)
                    l.add(Component.text(s).decoration(TextDecoration.ITALIC, false)
                            .color(NamedTextColor.GRAY));
                meta.lore(l);
            }
            is.setItemMeta(meta);
        }
        return is;
    }

    /**
     * The tag is stored as a STRING. The meta has to be written back with setItemMeta, because
     * getItemMeta hands out a copy.
     */
    private void tag(ItemStack is, NamespacedKey key, String value) {
        ItemMeta meta = is.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
            is.setItemMeta(meta);
        }
    }

    /**
     * Slot 48 gets a previous arrow only past page 0, and slot 50 a next arrow only before the
     * last page, so a single-page menu shows neither.
     */
    private void nav(Inventory inv, int page, int maxPage) {
        if (page > 0) inv.setItem(48, item(Material.ARROW, "§e⬅ Previous", null));
        if (page < maxPage) inv.setItem(50, item(Material.ARROW, "§eNext ➡", null));
    }

    /**
     * The holder is built first, passed to createInventory, then linked back to the new inventory.
     * The listener recognises editor menus by this holder type.
     */
    private Inventory create(String menuType, int page, int size, String title) {
        ParallelEditorHolder holder = new ParallelEditorHolder(menuType, page);
        Inventory inv = Bukkit.createInventory(holder, size, Component.text(title));
        holder.setInventory(inv);
        return inv;
    }

    // ---------- preset list ----------

    public void openPresetList(Player p, int page) {
        List<String> names = new ArrayList<>(presets.getPresetNames());
        // Each page holds 45 entries. With 0 names maxPage is 0, with 45 it is 44/45 = 0, and with
        // 46 it is 1. The requested page is then clamped into 0..maxPage, so page-1 from page 0 or
        // page+1 past the end still opens a valid page.
        int maxPage = Math.max(0, (names.size() - 1) / 45);
        page = Math.max(0, Math.min(maxPage, page));

        Inventory inv = create("PRESET_LIST", page, 54, "§6§lLAP Parallel Presets");
        for (int i = 0; i < 45; i++) {
            // Slot i on page p shows entry i + 45p, and the loop stops at the first index past the
            // list.
            int idx = i + page * 45;
            if (idx >= names.size()) break;
            String name = names.get(idx);
            int count = presets.getSubActionKeys(name).size();
            ItemStack is = item(Material.COMPARATOR, "§e" + name, Arrays.asList(
                    "§7Sub-actions: §f" + count,
                    "",
                    "§eLeft Click: Open",
                    "§cShift-Right: Delete"));
            tag(is, presetKey, name);
            inv.setItem(i, is);
        }
        // Clicking slot 49 makes the listener open a chat prompt for the new preset's name.
        inv.setItem(49, item(Material.EMERALD_BLOCK, "§a§lCreate New Preset", null));
        nav(inv, page, maxPage);
        p.openInventory(inv);
    }

    // ---------- sub-action list ----------

    public void openSubActionList(Player p, ParallelEditorSession session, int page) {
        String preset = session.getCurrentPreset();
        // The unclamped page is stored before clamping. Back and cancel buttons later reopen the
        // list with it, and it is clamped again then.
        session.setSubListPage(page);

        List<String> keys = presets.getSubActionKeys(preset);
        int maxPage = Math.max(0, (keys.size() - 1) / 45);
        page = Math.max(0, Math.min(maxPage, page));

        Inventory inv = create("SUB_ACTION_LIST", page, 54, "§6Preset: §e" + preset);
        for (int i = 0; i < 45; i++) {
            int idx = i + page * 45;
            if (idx >= keys.size()) break;
            String key = keys.get(idx);
            // Each sub-action's type is read from <subActionsPath>.<key>.type, and falls back to
            // "UNKNOWN" when absent.
            String type = presets.getConfig().getString(presets.subActionsPath(preset) + "." + key + ".type", "UNKNOWN");

            // Display name, icon and description fall back to the raw type, PAPER and an empty
            // line when the action has no meta or that meta field is null.
            DungeonManager.ActionMeta meta = SinceDungeonAPI.get().getManager().getActionMeta(type);
            String display = (meta != null && meta.displayName() != null) ? meta.displayName() : type;
            Material icon = (meta != null && meta.icon() != null) ? meta.icon() : Material.PAPER;
            String desc = (meta != null && meta.description() != null) ? meta.description() : "";

            ItemStack is = item(icon, "§eSub-action #" + key, Arrays.asList(
                    "§7Type: §f" + display,
                    "§7" + desc,
                    "",
                    "§eLeft Click: Edit",
                    "§cShift-Right: Delete"));
            tag(is, subKey, key);
            inv.setItem(i, is);
        }
        inv.setItem(49, item(Material.EMERALD, "§aAdd Action", List.of("§7Add a sub-action to this parallel")));
        inv.setItem(45, item(Material.ARROW, "§cGo Back", null));
        nav(inv, page, maxPage);
        p.openInventory(inv);
    }

    // ---------- action type selector ----------

    public void openTypeSelector(Player p, ParallelEditorSession session, int page) {
        List<String> types = new ArrayList<>(SinceDungeonAPI.get().getManager().getRegisteredActions());
        // Blocked types are dropped by upper-cased comparison, so "parallel" is filtered as well.
        // The rest are sorted so page contents stay in a fixed order.
        types.removeIf(t -> BLOCKED_TYPES.contains(t.toUpperCase(Locale.ROOT)));
        Collections.sort(types);

        int maxPage = Math.max(0, (types.size() - 1) / 45);
        page = Math.max(0, Math.min(maxPage, page));

        Inventory inv = create("SELECT_TYPE", page, 54, "§6Select Action Type");
        for (int i = 0; i < 45; i++) {
            int idx = i + page * 45;
            if (idx >= types.size()) break;
            String type = types.get(idx);

            DungeonManager.ActionMeta meta = SinceDungeonAPI.get().getManager().getActionMeta(type);
            String display = (meta != null && meta.displayName() != null) ? meta.displayName() : type;
            Material icon = (meta != null && meta.icon() != null) ? meta.icon() : Material.PAPER;
            String desc = (meta != null && meta.description() != null) ? meta.description() : "";

            ItemStack is = item(icon, "§a§l" + display, Arrays.asList(
                    "§7" + desc,
                    "",
                    "§eInternal ID: §f" + type));
            // The tag carries the internal type id rather than the display name; the listener
            // passes that id to addSubAction.
            tag(is, typeKey, type);
            inv.setItem(i, is);
        }
        inv.setItem(45, item(Material.BARRIER, "§cCancel", null));
        nav(inv, page, maxPage);
        p.openInventory(inv);
    }

    // ---------- sub-action editor ----------

    public void openSubActionEditor(Player p, ParallelEditorSession session) {
        String preset = session.getCurrentPreset();
        String subKeyVal = session.getCurrentSubKey();
        String base = presets.subActionsPath(preset) + "." + subKeyVal;
        // A missing section sends the player back to the sub-action list instead of drawing an
        // empty editor.
        ConfigurationSection sec = presets.getConfig().getConfigurationSection(base);
        if (sec == null) {
            openSubActionList(p, session, session.getSubListPage());
            return;
        }

        // Adopt newly declared ActionMeta defaults for this entry.
        String type = sec.getString("type");
        // Only keys missing from the section are written; existing values are kept. With defaults
        // {amount: 1, msg: ""} and a section holding amount: 5, only msg is added, and the file is
        // saved once.
        DungeonManager.ActionMeta meta = type != null ? SinceDungeonAPI.get().getManager().getActionMeta(type) : null;
        if (meta != null) {
            boolean changed = false;
            for (Map.Entry<String, Object> e : meta.defaults().entrySet()) {
                if (!sec.contains(e.getKey())) {
                    presets.getConfig().set(base + "." + e.getKey(), e.getValue());
                    changed = true;
                }
            }
            if (changed) {
                presets.save();
                // The section is fetched again so the drawing below works from the config as it
                // now stands, including the added keys.
                sec = presets.getConfig().getConfigurationSection(base);
            }
        }

        Inventory inv = create("EDIT_SUB_ACTION", 0, 54, "§6Edit Sub-action #" + subKeyVal);
        int slot = 0;
        // Only top-level keys are listed, in the section's own order. At most 45 fields are shown,
        // and any beyond slot 44 are left out.
        for (String key : sec.getKeys(false)) {
            if (slot >= 45) break;
            Object raw = sec.get(key);
            Material icon;
            String valStr;
            String hint;
            // The current value picks the icon and hint: type is read-only, lists show their size,
            // booleans toggle, and numbers and other values are entered through chat. The hints
            // name the clicks the listener acts on for each kind.
            if (key.equalsIgnoreCase("type")) {
                icon = Material.BARRIER;
                valStr = String.valueOf(raw);
                hint = "§cCannot change action type";
            } else if (raw instanceof List<?> list) {
                icon = Material.BOOK;
                valStr = list.size() + " entries";
                hint = "§eLeft: Edit list | §cShift-Right: Clear";
            } else if (raw instanceof Boolean) {
                icon = Material.LEVER;
                valStr = String.valueOf(raw);
                hint = "§eRight Click: Toggle";
            } else if (raw instanceof Number) {
                icon = Material.GOLD_NUGGET;
                valStr = String.valueOf(raw);
                hint = "§eLeft Click: Enter number";
            } else {
                icon = Material.PAPER;
                valStr = String.valueOf(raw);
                hint = "§eLeft Click: Enter value | §cShift-Right: Clear";
            }
            ItemStack is = item(icon, "§6" + key, Arrays.asList("§7Value: §f" + valStr, hint));
            // The config key is tagged here; the listener appends it to the sub-action path to
            // read and write the value.
            tag(is, fieldKey, key);
            inv.setItem(slot++, is);
        }
        // The editor has no paging; slot 45 returns to the sub-action list page stored in the
        // session.
        inv.setItem(45, item(Material.ARROW, "§cGo Back", null));
        p.openInventory(inv);
    }

    public ParallelPresetManager getPresets() {
        return presets;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }
}

/*
 * Keeps presets in memory as name → slot → ItemStack in insertion order and mirrors them to
 * presets.yml under presets.<name>.items.<slot>. Each item is stored as Base64 of
 * ItemStack.serializeAsBytes. load replaces the memory contents from the file, while savePreset
 * and deletePreset change memory and then rewrite the whole file through save. savePreset and
 * getItems clone items, so callers don't hold the stored instances.
 */
package dev.lap.nbtchest.manager;

import dev.lap.nbtchest.SinceDungeonNBTChest;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Stores and retrieves named item-presets.
 *
 * Presets are persisted to {@code presets.yml} in the plugin data folder
 * as Base64-encoded serialized ItemStacks. They can be loaded back into
 * any Inventory.
 */
public class PresetManager {

    private static final String ROOT = "presets";

    private final SinceDungeonNBTChest plugin;
    private final File                 presetsFile;

    /** presetName → (slot → ItemStack) */
    private final Map<String, Map<Integer, ItemStack>> presets = new LinkedHashMap<>();

    public PresetManager(SinceDungeonNBTChest plugin) {
        this.plugin      = plugin;
        this.presetsFile = new File(plugin.getDataFolder(), "presets.yml");
    }

    // ------------------------------------------------------------------ //
    //  Load / Save
    // ------------------------------------------------------------------ //

    public void load() {
        // Memory is cleared first, so a missing file or a missing presets section leaves no
        // presets at all.
        presets.clear();
        if (!presetsFile.exists()) return;

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(presetsFile);
        ConfigurationSection root = cfg.getConfigurationSection(ROOT);
        if (root == null) return;

        for (String name : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(name);
            // A preset entry that is not a section, or that has no items section, is skipped and
            // not registered.
            if (sec == null) continue;

            ConfigurationSection itemSec = sec.getConfigurationSection("items");
            if (itemSec == null) continue;

            Map<Integer, ItemStack> items = new LinkedHashMap<>();
            for (String slotKey : itemSec.getKeys(false)) {
                try {
                    // A non-numeric slot key throws NumberFormatException, which the catch below
                    // logs. Only that slot is lost; the rest of the preset still loads.
                    int slot = Integer.parseInt(slotKey);
                    String b64 = itemSec.getString(slotKey);
                    if (b64 == null || b64.isBlank()) continue;
                    byte[] bytes = Base64.getDecoder().decode(b64);
                    ItemStack item = ItemStack.deserializeBytes(bytes);
                    items.put(slot, item);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING,
                        "[PresetManager] Could not load slot '" + slotKey
                        + "' of preset '" + name + "': " + e.getMessage());
                }
            }
            // A preset whose every slot failed is still registered, with an empty map.
            presets.put(name, items);
        }
        plugin.getLogger().info("[PresetManager] Loaded " + presets.size() + " preset(s).");
    }

    public void save() {
        // A fresh configuration is built on each save, so deleted presets disappear from the file
        // and no other top-level keys in presets.yml are kept.
        YamlConfiguration cfg = new YamlConfiguration();

        presets.forEach((name, items) -> {
            String path = ROOT + "." + name + ".items";
            items.forEach((slot, item) -> {
                try {
                    String b64 = Base64.getEncoder().encodeToString(item.serializeAsBytes());
                    // For example, slot 13 of preset "boss" is written at presets.boss.items.13.
                    cfg.set(path + "." + slot, b64);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING,
                        "[PresetManager] Could not save slot " + slot
                        + " of preset '" + name + "': " + e.getMessage());
                }
            });
        });

        try {
            // The mkdirs result is ignored. If the folder can't be created, cfg.save throws
            // IOException, which is logged below.
            plugin.getDataFolder().mkdirs();
            cfg.save(presetsFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "[PresetManager] Could not save presets.yml", e);
        }
    }

    // ------------------------------------------------------------------ //
    //  API
    // ------------------------------------------------------------------ //

    /**
     * Saves a preset from an ItemStack array (typically from an open inventory).
     * Only non-null slots are stored.
     */
    public void savePreset(String name, ItemStack[] contents) {
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            // Null and non-item entries are dropped, and each kept item's array index becomes its
            // slot key.
            if (item != null && item.getType().isItem())
                items.put(i, item.clone());
        }
        // The previous preset of the same name is replaced whole, not merged.
        presets.put(name, items);
        save();
    }

    /** Removes a preset and saves the file. */
    public void deletePreset(String name) {
        // Removing an absent name still rewrites the file.
        presets.remove(name);
        save();
    }

    /**
     * Returns a fresh copy (clone) of the items for a preset.
     * Returns null if the preset does not exist.
     */
    public Map<Integer, ItemStack> getItems(String name) {
        Map<Integer, ItemStack> src = presets.get(name);
        if (src == null) return null;
        Map<Integer, ItemStack> copy = new LinkedHashMap<>();
        // Both the map and every item are new, so the caller may change them without affecting the
        // stored preset.
        src.forEach((slot, item) -> copy.put(slot, item.clone()));
        return copy;
    }

    public boolean exists(String name) { return presets.containsKey(name); }

    public Set<String> getPresetNames() {
        // This is a read-only view of the live key set. It reflects later additions and removals
        // and keeps insertion order.
        return Collections.unmodifiableSet(presets.keySet());
    }
}

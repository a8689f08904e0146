/*
 * Stores named presets in parallel_presets.yml in the plugin data folder, each holding numbered
 * sub-actions under presets.<name>.sub_actions.<key> with a type and extra fields. All reads and
 * writes go through one in-memory YamlConfiguration that reload replaces, and every mutating
 * method saves the whole file straight away. Sub-action keys are numeric strings, ordered and
 * allocated by their integer value.
 */
package dev.lap.nbtchest.parallel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ParallelPresetManager {

    private final JavaPlugin plugin;
    private final File file;
    /**
     * Set by the constructor's reload call, so it is non-null once construction finishes.
     */
    private YamlConfiguration cfg;

    public ParallelPresetManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file   = new File(plugin.getDataFolder(), "parallel_presets.yml");
        reload();
    }

    public void reload() {
        // Creates an empty file so the load below reads an empty config on first run; a creation
        // failure is only logged.
        if (!file.exists()) {
            plugin.getDataFolder().mkdirs();
            try { file.createNewFile(); } catch (IOException e) {
                plugin.getLogger().warning("Could not create parallel_presets.yml: " + e.getMessage());
            }
        }
        cfg = YamlConfiguration.loadConfiguration(file);
    }

    public void save() {
        try { cfg.save(file); } catch (IOException e) {
            plugin.getLogger().warning("Could not save parallel_presets.yml: " + e.getMessage());
        }
    }

    public YamlConfiguration getConfig() { return cfg; }

    // ── Preset CRUD ──────────────────────────────────────────────────────────

    public Set<String> getPresetNames() {
        ConfigurationSection sec = cfg.getConfigurationSection("presets");
        // TreeSet gives alphabetical order; with no presets section the result is an empty set.
        return sec != null ? new TreeSet<>(sec.getKeys(false)) : new TreeSet<>();
    }

    public boolean exists(String preset) { return cfg.contains("presets." + preset); }

    public void createPreset(String preset) {
        if (!exists(preset)) {
            // Creating the empty sub_actions section is what makes exists true and the preset
            // listable before it has any sub-actions.
            cfg.createSection("presets." + preset + ".sub_actions");
            save();
        }
    }

    public void deletePreset(String preset) {
        // Setting null removes the preset's whole subtree, sub-actions included.
        cfg.set("presets." + preset, null);
        save();
    }

    // ── Sub-action CRUD ──────────────────────────────────────────────────────

    public String subActionsPath(String preset) {
        return "presets." + preset + ".sub_actions";
    }

    public List<String> getSubActionKeys(String preset) {
        ConfigurationSection sec = cfg.getConfigurationSection(subActionsPath(preset));
        if (sec == null) return new ArrayList<>();
        List<String> keys = new ArrayList<>(sec.getKeys(false));
        // Orders keys numerically, so "10","2","x" becomes "2","10","x"; non-numeric keys map to
        // MAX_VALUE and sort last.
        keys.sort(Comparator.comparingInt(k -> {
            try { return Integer.parseInt(k); } catch (NumberFormatException e) { return Integer.MAX_VALUE; }
        }));
        return keys;
    }

    /**
     * Adds a new sub-action with a type and optional defaults.
     * @param defaults extra config fields
     * @return assigned numeric key
     */
    public String addSubAction(String preset, String type, Map<String, Object> defaults) {
        List<String> keys = getSubActionKeys(preset);
        // Picks one past the largest numeric key, ignoring non-numeric ones: keys 0 and 3 give 4,
        // no keys give 0, and gaps are never refilled.
        int next = 0;
        for (String k : keys) {
            try { next = Math.max(next, Integer.parseInt(k) + 1); } catch (NumberFormatException ignored) {}
        }
        String base = subActionsPath(preset) + "." + next;
        // Written before the defaults, so a defaults entry named type overwrites it.
        cfg.set(base + ".type", type);
        if (defaults != null) {
            for (Map.Entry<String,Object> e : defaults.entrySet()) {
                cfg.set(base + "." + e.getKey(), e.getValue());
            }
        }
        save();
        return String.valueOf(next);
    }

    public void deleteSubAction(String preset, String key) {
        // Remaining keys are not renumbered, so a later add still continues past the largest key.
        cfg.set(subActionsPath(preset) + "." + key, null);
        save();
    }

    /** Returns list of sub-action config maps. */
    public List<Map<String,Object>> buildSubActionData(String preset) {
        List<Map<String,Object>> result = new ArrayList<>();
        for (String key : getSubActionKeys(preset)) {
            ConfigurationSection sec = cfg.getConfigurationSection(subActionsPath(preset) + "." + key);
            // Keys whose value is not a section are skipped.
            if (sec == null) continue;
            Map<String,Object> map = new LinkedHashMap<>();
            // Copies only top-level fields; maps follow the numeric key order from
            // getSubActionKeys.
            for (String field : sec.getKeys(false)) map.put(field, sec.get(field));
            result.add(map);
        }
        return result;
    }
}

// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: a root section read from and written to a YAML file with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Loading turns nested YAML maps into child sections, and saving turns them back into plain maps
 * written in block style.
 */
public class YamlConfiguration extends ConfigurationSection {

    /** A missing or unreadable file gives an empty configuration, as on Paper. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) fill(config, map);
        } catch (Exception e) {
            Logger.getLogger("YamlConfiguration").warning("Cannot load " + file + ": " + e);
        }
        return config;
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) fill(section.createSection(String.valueOf(key)), child);
            else section.set(String.valueOf(key), value);
        });
    }

    /**
     * Comments in the file are never read, so saving writes only keys and values, unlike Paper,
     * which by default keeps the file's comments.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), new Yaml(options).dump(plain(this)), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof ConfigurationSection child) value = plain(child);
            else if (value instanceof List<?> list) value = new ArrayList<>(list);
            map.put(key, value);
        }
        return map;
    }
}

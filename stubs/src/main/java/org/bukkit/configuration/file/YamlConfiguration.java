// Stand-in for the Bukkit API: a configuration parsed from YAML by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    // A missing or broken file gives an empty configuration.
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            // Any read error gives an empty configuration silently; Bukkit is silent only for a
            // missing file and logs other errors.
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (InvalidConfigurationException e) {
            Logger.getLogger("Server").warning("Cannot load configuration: " + e.getMessage());
        }
        return config;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            load(reader);
        }
    }

    private void load(Reader reader) throws InvalidConfigurationException {
        try {
            // A top level that is not a map is ignored here, where Bukkit throws
            // InvalidConfigurationException.
            if (new Yaml().load(reader) instanceof Map<?, ?> root) copy(root, map);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
    }

    // Keys become strings, as in Bukkit, and keys without a value are left out.
    private static void copy(Map<?, ?> from, Map<String, Object> to) {
        for (Map.Entry<?, ?> entry : from.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> child) {
                Map<String, Object> section = new LinkedHashMap<>();
                copy(child, section);
                value = section;
            }
            if (value != null) to.put(String.valueOf(entry.getKey()), value);
        }
    }
}

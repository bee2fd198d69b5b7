/*
 * Keeps the plugin's YAML files (config, messages, punishments, protection, health) in the data
 * folder up to date with the bundled defaults, and holds the loaded copies. Both setup and reload
 * run mergeDefaults on each file before loading it, so every getter sees a file that already
 * contains any keys the bundled version added. mergeDefaults maps every line of the bundled and
 * user files to a dotted key path, walks the bundled file in order, and takes the user's own line
 * or block wherever the user already has that key. Keys listed in USER_MAPS are copied as whole
 * user-owned blocks, and user keys the default lacks are carried over at the end.
 */
package mc.ollie;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class FileManager {

    private final App plugin;

    private File messagesFile;
    private FileConfiguration messagesConfig;

    private File punishmentsFile;
    private FileConfiguration punishmentsConfig;

    private File protectionFile;
    private FileConfiguration protectionConfig;

    private File healthFile;
    private FileConfiguration healthConfig;

    public FileManager(App plugin) {
        this.plugin = plugin;
    }

    /**
     * Order per file matters: copy the bundled file only if absent, then merge, then load, so the
     * loaded config reflects the merged file; for config.yml the copy is done by saveDefaultConfig
     * and the load by the reload inside mergeDefaults.
     */
    public void setup() {
        plugin.saveDefaultConfig();
        mergeDefaults("config.yml");

        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) plugin.saveResource("messages.yml", false);
        mergeDefaults("messages.yml");
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        punishmentsFile = new File(plugin.getDataFolder(), "punishments.yml");
        if (!punishmentsFile.exists()) plugin.saveResource("punishments.yml", false);
        mergeDefaults("punishments.yml");
        punishmentsConfig = YamlConfiguration.loadConfiguration(punishmentsFile);

        protectionFile = new File(plugin.getDataFolder(), "protection.yml");
        if (!protectionFile.exists()) plugin.saveResource("protection.yml", false);
        mergeDefaults("protection.yml");
        protectionConfig = YamlConfiguration.loadConfiguration(protectionFile);

        healthFile = new File(plugin.getDataFolder(), "health.yml");
        if (!healthFile.exists()) plugin.saveResource("health.yml", false);
        mergeDefaults("health.yml");
        healthConfig = YamlConfiguration.loadConfiguration(healthFile);
    }

    // Smart merge: adds missing keys and sections to existing files
    // Preserves ALL user edits, comments, and formatting
    private void mergeDefaults(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        // Nothing to merge into; setup copies the bundled file before calling here.
        if (!file.exists()) return;

        // A file that doesn't parse is left as it is, as every key in it would count as missing.
        YamlConfiguration userConfig = new YamlConfiguration();
        try {
            userConfig.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Could not parse " + fileName + ": " + e.getMessage());
            return;
        }
        InputStream resourceStream = plugin.getResource(fileName);
        // No bundled copy of this name, so there is nothing to compare against.
        if (resourceStream == null) return;

        YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(resourceStream));

        // Find keys user doesn't have
        Set<String> missingKeys = new LinkedHashSet<>();
        for (String key : defaultConfig.getKeys(true)) {
            // Children of a user-owned map are never reported missing once the user has that map,
            // e.g. a default rtp.worlds.world is ignored when the user has any rtp.worlds section.
            if (insideUserMap(fileName, key, userConfig)) continue;
            if (!userConfig.contains(key)) missingKeys.add(key);
        }

        // When nothing is missing the file is not rewritten at all, so its formatting is
        // untouched.
        if (missingKeys.isEmpty()) return;

        // Parse default file line by line, inserting missing sections
        InputStream defaultStream2 = plugin.getResource(fileName);
        // The resource is opened again because loadConfiguration consumed the first stream.
        if (defaultStream2 == null) return;

        List<String> defaultLines = readLines(defaultStream2);
        List<String> userLines;
        try {
            userLines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read " + fileName + ": " + e.getMessage());
            return;
        }

        // Build key-path for each line
        Map<Integer, String> defaultLineToKey = mapLinesToKeys(defaultLines);
        Map<Integer, String> userLineToKey = mapLinesToKeys(userLines);

        List<String> outputLines = new ArrayList<>();

        int i = 0;
        while (i < defaultLines.size()) {
            String line = defaultLines.get(i);
            String currentKey = defaultLineToKey.get(i);

            // Lines with no key path (comments, blanks, list items and lines mapLinesToKeys skips)
            // are copied from the default as they are.
            if (currentKey == null) {
                // Comment, empty line, or list item, keep as-is
                outputLines.add(line);
                i++;
                continue;
            }

            // isList looks at both configs so a key that is a list on either side takes the list
            // path and has its nested items replaced as one unit.
            boolean isSection = defaultConfig.isConfigurationSection(currentKey);
            boolean isList = !isSection
                    && (defaultConfig.isList(currentKey) || userConfig.isList(currentKey));

            // A user-owned map replaces the default's block entirely, e.g. a user warn-punishments
            // with five entries is written as is and the default's entries under it are skipped.
            if (isUserMap(fileName, currentKey) && userConfig.contains(currentKey)) {
                int userLine = findKeyLine(userLineToKey, currentKey);
                if (userLine >= 0) {
                    outputLines.addAll(userLines.subList(userLine, endOfBlock(userLines, userLine) + 1));
                    i = endOfBlock(defaultLines, i) + 1;
                    continue;
                }
            }

            // Section headers come from the default; their children are then handled one key at a
            // time by the following iterations.
            if (isSection) {
                // It's a section header, keep it
                outputLines.add(line);
                i++;
                continue;
            }

            if (userConfig.contains(currentKey)) {
                int userLine = findKeyLine(userLineToKey, currentKey);
                if (isList) {
                    // The user's items are copied as the whole block endOfBlock finds, so items at
                    // the key's own indent, multi-line items and comments between items stay.
                    if (userLine >= 0) {
                        // Keep the user's key line, then every nested item after it.
                        outputLines.addAll(userLines.subList(userLine, endOfBlock(userLines, userLine) + 1));
                    } else {
                        // The user has the key but its line could not be mapped, so the default
                        // line is written while the default items below it are still skipped.
                        outputLines.add(line);
                    }
                    // Skip default nested list items so the default entries don't appear.
                    i = endOfBlock(defaultLines, i) + 1;
                    continue;
                } else {
                    // Scalar key the user already has — keep their line and any continuation lines
                    // verbatim, in place of the default's
                    if (userLine >= 0) {
                        outputLines.addAll(userLines.subList(userLine, endOfBlock(userLines, userLine) + 1));
                        i = endOfBlock(defaultLines, i);
                    } else
                        outputLines.add(line);
                }
            } else {
                // User doesn't have this key, add default
                outputLines.add(line);
            }
            i++;
        }

        // Carry over custom top-level keys + maps the user added that the default doesn't have
        keepUserOnlyKeys(outputLines, userLines, userLineToKey, defaultConfig, fileName);

        // Write merged file
        try {
            // The whole file is replaced with the merged lines; on failure the user file stays as
            // it was and nothing is logged as added.
            Files.write(file.toPath(), outputLines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not update " + fileName + ": " + e.getMessage());
            return;
        }

        // Log what was added
        for (String key : missingKeys) {
            // Only leaf keys are logged; a missing section's children each get their own line.
            if (!defaultConfig.isConfigurationSection(key)) {
                plugin.logInfo("[" + fileName + "] Added missing key: " + key);
            }
        }

        // Reload config if we updated config.yml
        if (fileName.equals("config.yml")) {
            // The plugin holds config.yml itself, so it is reloaded to make getConfig see the
            // merged keys.
            plugin.reloadConfig();
        }
    }
    
    /**
     * Copies each user key the default lacks, together with its block. A top-level key is appended
     * at the end; a nested key goes right after the end of its parent's block, but only when the
     * parent is a section in the default, e.g. user spawn.extra under a default spawn section.
     * Keys whose parent is itself user-only are skipped here and travel inside their parent's
     * block. The null config makes any child of a USER_MAPS name count as inside it.
     */
    private void keepUserOnlyKeys(List<String> outputLines, List<String> userLines,
                                  Map<Integer, String> userLineToKey,
                                  YamlConfiguration defaultConfig, String fileName) {
        for (Map.Entry<Integer, String> entry : userLineToKey.entrySet()) {
            String key = entry.getValue();
            if (defaultConfig.contains(key) || insideUserMap(fileName, key, null))
                continue;

            // Where does this belong - top level, or under a section the default has?
            String parent = "";
            int dot = key.lastIndexOf('.');
            if (dot >= 0) parent = key.substring(0, dot);

            if (!parent.isEmpty() && !defaultConfig.isConfigurationSection(parent)) continue;

            int start = entry.getKey();
            int lastContent = endOfBlock(userLines, start);
            List<String> block = new ArrayList<>(userLines.subList(start, lastContent + 1));

            int insertAt;
            if (parent.isEmpty()) {
                insertAt = outputLines.size();
            } else {
                // The output is re-mapped on each insert because earlier insertions shift line
                // indices.
                int parentLine = findKeyLine(mapLinesToKeys(outputLines), parent);
                if (parentLine < 0) continue;
                insertAt = endOfBlock(outputLines, parentLine) + 1;
            }
            outputLines.addAll(insertAt, block);
            plugin.logInfo("[" + fileName + "] Kept custom key: " + key);
        }
    }

    /**
     * Per file, keys whose children are the user's own entries rather than defaults to merge.
     */
    private static final Map<String, Set<String>> USER_MAPS = Map.of(
        "config.yml", Set.of("warn-punishments", "rtp.worlds")
    );

    private boolean isUserMap(String fileName, String key) {
        return USER_MAPS.getOrDefault(fileName, Set.of()).contains(key);
    }

    /**
     * With a null config only the key prefix is checked; otherwise the user must also have the map
     * itself.
     */
    private boolean insideUserMap(String fileName, String key, YamlConfiguration userConfig) {
        for (String map : USER_MAPS.getOrDefault(fileName, Set.of())) {
            if (key.startsWith(map + ".") && (userConfig == null || userConfig.contains(map)))
                return true;
        }
        return false;
    }

    // Index of the last content line belonging to a key line: its nested lines and
    // list items at the key's own indent. Blank and comment lines are skipped over
    private int endOfBlock(List<String> lines, int keyLine) {
        int indent = getIndent(lines.get(keyLine));
        int last = keyLine;
        for (int j = keyLine + 1; j < lines.size(); j++) {
            String trimmed = lines.get(j).trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            int lineIndent = getIndent(lines.get(j));
            // E.g. for "a:" at indent 0, both "  b: 1" and a "- x" at indent 0 count as its
            // content; trailing comments are not included because last only moves on content
            // lines.
            if (lineIndent > indent || (lineIndent == indent && trimmed.startsWith("-"))) {
                last = j;
            } else {
                break;
            }
        }
        return last;
    }

    /**
     * An IOException ends reading early and returns the lines read so far; the stream is closed by
     * try-with-resources.
     */
    private List<String> readLines(InputStream stream) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException ignored) {}
        return lines;
    }

    /**
     * Builds dotted paths from indentation: for "a:" at 0, "  b: 1" at 2 and "  c:" at 2 the
     * results are "a", "a.b" and "a.c". Lines starting with "-" are skipped, so keys inside list
     * items get no path. Results keep line order.
     */
    private Map<Integer, String> mapLinesToKeys(List<String> lines) {
        Map<Integer, String> result = new LinkedHashMap<>();
        // Stack of indent levels and their key names
        List<Integer> indentStack = new ArrayList<>();
        List<String> keyNames = new ArrayList<>();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();

            // Skip comments, empty lines, list items
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")) {
                continue;
            }

            // Key lines look like "key:" or "key: value"
            int colonPos = trimmed.indexOf(':');
            // No colon at all, or a line starting with one, is not a key.
            if (colonPos <= 0) continue;

            String keyName = trimmed.substring(0, colonPos).trim();
            // Skip if it looks like a string value line rather than a plain key
            if (keyName.contains(" ") || keyName.contains("\"") || keyName.contains("'")) continue;

            int indent = getIndent(line);

            // Pop stack until we find a parent with less indent
            while (!indentStack.isEmpty() && indentStack.get(indentStack.size() - 1) >= indent) {
                indentStack.remove(indentStack.size() - 1);
                keyNames.remove(keyNames.size() - 1);
            }

            // Build full key path
            StringBuilder fullKey = new StringBuilder();
            for (String parent : keyNames) {
                fullKey.append(parent).append(".");
            }
            fullKey.append(keyName);

            result.put(i, fullKey.toString());
            indentStack.add(indent);
            keyNames.add(keyName);
        }

        return result;
    }

    /**
     * Counts leading spaces only; a tab ends the count.
     */
    private int getIndent(String line) {
        int indent = 0;
        for (char c : line.toCharArray()) {
            if (c == ' ') indent++;
            else break;
        }
        return indent;
    }

    /**
     * Returns the first line, in line order, whose path equals key, or -1 when none does.
     */
    private int findKeyLine(Map<Integer, String> lineToKey, String key) {
        for (Map.Entry<Integer, String> entry : lineToKey.entrySet()) {
            if (entry.getValue().equals(key)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Relies on the File fields from setup, so setup must run first; unlike setup it does not copy
     * back files that were deleted.
     */
    public void reload() {
        plugin.reloadConfig();
        mergeDefaults("config.yml");

        mergeDefaults("messages.yml");
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        mergeDefaults("punishments.yml");
        punishmentsConfig = YamlConfiguration.loadConfiguration(punishmentsFile);

        mergeDefaults("protection.yml");
        protectionConfig = YamlConfiguration.loadConfiguration(protectionFile);

        mergeDefaults("health.yml");
        healthConfig = YamlConfiguration.loadConfiguration(healthFile);
    }

    public FileConfiguration getMessages() {
        return messagesConfig;
    }

    /**
     * Settings come from the plugin's own config rather than a field here.
     */
    public FileConfiguration getSettings() {
        return plugin.getConfig();
    }

    public FileConfiguration getPunishments() {
        return punishmentsConfig;
    }

    public FileConfiguration getProtection() {
        return protectionConfig;
    }

    public FileConfiguration getHealth() {
        return healthConfig;
    }
}

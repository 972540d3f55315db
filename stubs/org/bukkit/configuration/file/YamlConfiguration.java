// Stand-in for Paper's YamlConfiguration: reads and writes through SnakeYAML; every key comes back as a string.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() { super(new LinkedHashMap<>()); }

    public static YamlConfiguration loadConfiguration(File file) {
        // A missing or unreadable file gives an empty configuration silently; Bukkit also returns
        // one but logs the error.
        try (var reader = Files.newBufferedReader(file.toPath())) { return loadConfiguration(reader); }
        catch (IOException | YAMLException exception) { return new YamlConfiguration(); }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        var config = new YamlConfiguration();
        if (new Yaml().load(reader) instanceof Map<?, ?> root) config.map.putAll(stringKeys(root));
        return config;
    }

    @Override public String saveToString() {
        var options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(map);
    }

    private static Map<String, Object> stringKeys(Map<?, ?> section) {
        var result = new LinkedHashMap<String, Object>();
        section.forEach((key, value) -> result.put(String.valueOf(key), value instanceof Map<?, ?> child ? stringKeys(child) : value));
        return result;
    }
}

// Stand-in for Paper's MemorySection: a ConfigurationSection over a map that keeps file order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map;

    protected MemorySection(Map<String, Object> map) { this.map = map; }

    /**
     * This stub has no defaults, and an empty path gives null, where Bukkit returns the section
     * itself.
     */
    @Override public Object get(String path) {
        Object value = map;
        for (var key : path.split("\\.")) { if (!(value instanceof Map<?, ?> section)) return null; value = section.get(key); }
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override public void set(String path, Object value) {
        var keys = path.split("\\.");
        var section = map;
        for (var i = 0; i < keys.length - 1; i++) section = (Map<String, Object>) section.compute(keys[i], (key, old) -> old instanceof Map ? old : new LinkedHashMap<String, Object>());
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value instanceof MemorySection memory ? memory.map : value);
    }

    @Override public Set<String> getKeys(boolean deep) { var keys = new LinkedHashSet<String>(); collect(map, "", deep, keys); return keys; }
    private static void collect(Map<?, ?> section, String prefix, boolean deep, Set<String> keys) {
        section.forEach((key, value) -> { keys.add(prefix + key); if (deep && value instanceof Map<?, ?> child) collect(child, prefix + key + ".", true, keys); });
    }

    @SuppressWarnings("unchecked")
    @Override public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof Map<?, ?> section ? new MemorySection((Map<String, Object>) section) : null; }
    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public String getString(String path) { return getString(path, null); }
    @Override public String getString(String path, String def) { var value = get(path); return value == null ? def : value.toString(); }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    /**
     * Every element becomes text here; Bukkit keeps only strings and primitive wrappers.
     */
    @Override public List<String> getStringList(String path) { return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : new ArrayList<>(); }
}

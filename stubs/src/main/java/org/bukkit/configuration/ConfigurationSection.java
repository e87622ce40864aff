// Part of the stand-in for the Minecraft server.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths such as "blocks.1.x". */
public class ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * Bukkit's ConfigurationSection is an interface implemented by MemorySection, but here it is a
     * class. It has no defaults section and no configurable path separator, so '.' always splits
     * paths. A missing value falls back only to the def argument, or to zero in the one-argument
     * getters, never to a default from another section.
     */
    protected ConfigurationSection() {
    }

    /** The names directly below this section, or with deep every path below it. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection s = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection next)) return def;
            s = next;
        }
        Object v = s.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    /** Sets the value, making the sections on the way; null removes it. A map becomes a section. */
    public void set(String path, Object value) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = s.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection();
                s.map.put(parts[i], next);
            }
            s = (ConfigurationSection) next;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            s.map.remove(last);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection child = new ConfigurationSection();
            child.putAll(m);
            s.map.put(last, child);
        } else {
            s.map.put(last, value);
        }
    }

    /** Copies a loaded map in, keys as strings and nested maps as sections. */
    protected void putAll(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                ConfigurationSection child = new ConfigurationSection();
                child.putAll(m);
                map.put(key, child);
            } else if (e.getValue() != null) {
                map.put(key, e.getValue());
            }
        }
    }

    /** The values as plain nested maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    protected void clearAll() {
        map.clear();
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}

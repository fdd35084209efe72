// Stand-in for the Bukkit API (no registry here serves it): a section kept in memory; paths are split at the
// root's path separator, missing values fall back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** For the root (a Configuration) only. */
    protected MemorySection() {
        if (!(this instanceof Configuration))
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        // An orphaned parent throws IllegalStateException here; Bukkit throws
        // IllegalArgumentException with the same message.
        if (root == null)
            throw new IllegalStateException("Path cannot be orphaned");
        this.fullPath = createPath(parent, path);
    }

    private char separator() {
        return root.options().pathSeparator();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        final Set<String> result = new LinkedHashSet<>();
        if (root.options().copyDefaults()) {
            final ConfigurationSection defaults = getDefaultSection();
            if (defaults != null)
                result.addAll(defaults.getKeys(deep));
        }
        mapChildrenKeys(result, this, deep);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        final Map<String, Object> result = new LinkedHashMap<>();
        if (root.options().copyDefaults()) {
            final ConfigurationSection defaults = getDefaultSection();
            if (defaults != null)
                result.putAll(defaults.getValues(deep));
        }
        mapChildrenValues(result, this, deep);
        return result;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        if (root.options().copyDefaults())
            return contains(path);
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root == this)
            throw new UnsupportedOperationException("Unsupported addDefault(String, Object) implementation");
        root.addDefault(createPath(this, path), value);
    }

    @Override
    public ConfigurationSection getDefaultSection() {
        final Configuration defaults = root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(getCurrentPath()))
            return defaults.getConfigurationSection(getCurrentPath());
        return null;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is not rejected here and stores the value under an empty key; Bukkit
        // throws IllegalArgumentException for it.
        final char separator = separator();
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            final String node = path.substring(i2, i1);
            final ConfigurationSection subSection = section.getConfigurationSection(node);
            if (subSection == null) {
                if (value == null)
                    return;
                section = section.createSection(node);
            } else {
                section = subSection;
            }
        }
        final String key = path.substring(i2);
        if (section == this) {
            if (value == null)
                map.remove(key);
            else
                map.put(key, value);
        } else {
            section.set(key, value);
        }
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty())
            return this;
        final char separator = separator();
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            final String currentPath = path.substring(i2, i1);
            if (!section.contains(currentPath, true))
                return def;
            section = section.getConfigurationSection(currentPath);
            if (section == null)
                return def;
        }
        final String key = path.substring(i2);
        if (section == this) {
            final Object result = map.get(key);
            return result == null ? def : result;
        }
        return section.get(key, def);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // An empty path is not rejected here and makes a child section with an empty name; Bukkit
        // throws IllegalArgumentException for it.
        final char separator = separator();
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            final String node = path.substring(i2, i1);
            final ConfigurationSection subSection = section.getConfigurationSection(node);
            section = subSection == null ? section.createSection(node) : subSection;
        }
        final String key = path.substring(i2);
        if (section == this) {
            final ConfigurationSection result = new MemorySection(this, key);
            map.put(key, result);
            return result;
        }
        return section.createSection(key);
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        final ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() instanceof Map)
                section.createSection(entry.getKey().toString(), (Map<?, ?>) entry.getValue());
            else
                section.set(entry.getKey().toString(), entry.getValue());
        }
        return section;
    }

    @Override
    public String getString(String path) {
        final Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        final Object val = get(path, def);
        return val != null && !(val instanceof ConfigurationSection) ? val.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        final Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        final Object val = get(path, def);
        // A numeric string is parsed here, so "3.9" gives 3, where Bukkit returns def for any
        // value that is not a Number; getDouble and getLong below differ the same way.
        return val instanceof Number ? ((Number) val).intValue() : parse(val, def).intValue();
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        final Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        final Object val = get(path, def);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path) {
        final Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        final Object val = get(path, def);
        return val instanceof Number ? ((Number) val).doubleValue() : parse(val, def).doubleValue();
    }

    @Override
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    @Override
    public long getLong(String path) {
        final Object def = getDefault(path);
        return getLong(path, def instanceof Number ? ((Number) def).longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        final Object val = get(path, def);
        return val instanceof Number ? ((Number) val).longValue() : parse(val, def).longValue();
    }

    @Override
    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    /**
     * Reads a string through Double.valueOf, so "42" gives 42.0, and gives def for anything else
     * or an unparsable string; Bukkit's number getters have no such step.
     */
    private static Number parse(Object val, Number def) {
        if (val instanceof String) {
            try {
                return Double.valueOf((String) val);
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }

    @Override
    public List<?> getList(String path) {
        final Object def = getDefault(path);
        return getList(path, def instanceof List ? (List<?>) def : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        final Object val = get(path, def);
        return val instanceof List ? (List<?>) val : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        final List<?> list = getList(path);
        final List<String> result = new ArrayList<>();
        if (list == null)
            return result;
        for (Object object : list)
            if (object instanceof String || object instanceof Number || object instanceof Boolean || object instanceof Character)
                result.add(String.valueOf(object));
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        final List<?> list = getList(path);
        final List<Integer> result = new ArrayList<>();
        if (list == null)
            return result;
        // A Character element is skipped here; Bukkit adds its char code to the list.
        for (Object object : list) {
            if (object instanceof Number)
                result.add(((Number) object).intValue());
            else if (object instanceof String)
                try {
                    result.add(Integer.valueOf((String) object));
                } catch (NumberFormatException ignored) {
                }
        }
        return result;
    }

    @Override
    public List<Double> getDoubleList(String path) {
        final List<?> list = getList(path);
        final List<Double> result = new ArrayList<>();
        if (list == null)
            return result;
        // As in getIntegerList, a Character is skipped here, where Bukkit adds its char code as a
        // double.
        for (Object object : list) {
            if (object instanceof Number)
                result.add(((Number) object).doubleValue());
            else if (object instanceof String)
                try {
                    result.add(Double.valueOf((String) object));
                } catch (NumberFormatException ignored) {
                }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        final List<?> list = getList(path);
        final List<Map<?, ?>> result = new ArrayList<>();
        if (list == null)
            return result;
        for (Object object : list)
            if (object instanceof Map)
                result.add((Map<?, ?>) object);
        return result;
    }

    @Override
    public <T> T getObject(String path, Class<T> clazz) {
        final Object def = getDefault(path);
        return getObject(path, clazz, clazz.isInstance(def) ? clazz.cast(def) : null);
    }

    @Override
    public <T> T getObject(String path, Class<T> clazz, T def) {
        final Object val = get(path, def);
        return clazz.isInstance(val) ? clazz.cast(val) : def;
    }

    @Override
    public <T extends ConfigurationSerializable> T getSerializable(String path, Class<T> clazz) {
        return getObject(path, clazz);
    }

    @Override
    public Vector getVector(String path) {
        return getObject(path, Vector.class);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String path) {
        return getObject(path, OfflinePlayer.class);
    }

    @Override
    public ItemStack getItemStack(String path) {
        return getObject(path, ItemStack.class);
    }

    @Override
    public ItemStack getItemStack(String path, ItemStack def) {
        return getObject(path, ItemStack.class, def);
    }

    @Override
    public boolean isItemStack(String path) {
        return get(path) instanceof ItemStack;
    }

    @Override
    public Color getColor(String path) {
        return getObject(path, Color.class);
    }

    @Override
    public Color getColor(String path, Color def) {
        return getObject(path, Color.class, def);
    }

    @Override
    public Location getLocation(String path) {
        return getObject(path, Location.class);
    }

    @Override
    public Location getLocation(String path, Location def) {
        return getObject(path, Location.class, def);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null)
            return val instanceof ConfigurationSection ? (ConfigurationSection) val : null;
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    protected Object getDefault(String path) {
        final Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    protected void mapChildrenKeys(Set<String> output, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection) {
            for (Map.Entry<String, Object> entry : ((MemorySection) section).map.entrySet()) {
                output.add(createPath(section, entry.getKey(), this));
                if (deep && entry.getValue() instanceof ConfigurationSection)
                    mapChildrenKeys(output, (ConfigurationSection) entry.getValue(), deep);
            }
        } else {
            for (String key : section.getKeys(deep))
                output.add(createPath(section, key, this));
        }
    }

    protected void mapChildrenValues(Map<String, Object> output, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection) {
            for (Map.Entry<String, Object> entry : ((MemorySection) section).map.entrySet()) {
                final String childPath = createPath(section, entry.getKey(), this);
                output.remove(childPath);
                output.put(childPath, entry.getValue());
                if (deep && entry.getValue() instanceof ConfigurationSection)
                    mapChildrenValues(output, (ConfigurationSection) entry.getValue(), deep);
            }
        } else {
            for (Map.Entry<String, Object> entry : section.getValues(deep).entrySet())
                output.put(createPath(section, entry.getKey(), this), entry.getValue());
        }
    }

    public static String createPath(ConfigurationSection section, String key) {
        return createPath(section, key, section == null ? null : section.getRoot());
    }

    /** The path of key in section, relative to relativeTo. */
    public static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
        final Configuration root = section.getRoot();
        if (root == null)
            throw new IllegalStateException("Cannot create path without a root");
        final char separator = root.options().pathSeparator();
        final StringBuilder builder = new StringBuilder();
        for (ConfigurationSection parent = section; parent != null && parent != relativeTo; parent = parent.getParent()) {
            if (builder.length() > 0)
                builder.insert(0, separator);
            builder.insert(0, parent.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (builder.length() > 0)
                builder.append(separator);
            builder.append(key);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='" + root.getClass().getSimpleName() + "']";
    }
}

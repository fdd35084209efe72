// Stand-in for the Bukkit API (no registry here serves it): a permission node with its default and children.
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Permission {

    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue = DEFAULT_PERMISSION;
    private String description;

    public Permission(String name) {
        this(name, null, null, null);
    }

    public Permission(String name, String description) {
        this(name, description, null, null);
    }

    public Permission(String name, PermissionDefault defaultValue) {
        this(name, null, defaultValue, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this(name, description, defaultValue, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        if (defaultValue != null)
            this.defaultValue = defaultValue;
        if (children != null)
            this.children.putAll(children);
    }

    public String getName() {
        return name;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    /**
     * Bukkit rejects a null default and recalculates the permissibles subscribed to this node;
     * this stub does neither, nor does its constructor.
     */
    public void setDefault(PermissionDefault value) {
        defaultValue = value;
    }

    public String getDescription() {
        return description;
    }

    /** The permissions of a plugin.yml "permissions" map (children nested or as a map of booleans). */
    public static List<Permission> loadPermissions(Map<?, ?> data, String error, PermissionDefault def) {
        final List<Permission> result = new ArrayList<>();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            try {
                result.add(loadPermission(entry.getKey().toString(), (Map<?, ?>) (entry.getValue() instanceof Map ? entry.getValue() : Map.of()), def, result));
            } catch (RuntimeException ex) {
                // Bukkit logs a node that fails to load and goes on with the rest; here the first
                // failure aborts the whole load.
                throw new IllegalArgumentException(String.format(error, entry.getKey()), ex);
            }
        }
        return result;
    }

    public static Permission loadPermission(String name, Map<?, ?> data, PermissionDefault def, List<Permission> output) {
        final Map<String, Boolean> children = new LinkedHashMap<>();
        if (data.get("default") != null) {
            final PermissionDefault value = PermissionDefault.getByName(data.get("default").toString());
            if (value == null)
                throw new IllegalArgumentException("'default' key contained unknown value");
            def = value;
        }
        final Object childrenNode = data.get("children");
        // A children value that is neither a list nor a map is ignored here, where Bukkit rejects
        // it as the wrong type.
        if (childrenNode instanceof Iterable) {
            for (Object child : (Iterable<?>) childrenNode)
                children.put(child.toString(), Boolean.TRUE);
        } else if (childrenNode instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) childrenNode).entrySet()) {
                if (e.getValue() instanceof Boolean) {
                    children.put(e.getKey().toString(), (Boolean) e.getValue());
                } else if (e.getValue() instanceof Map) {
                    final Permission perm = loadPermission(e.getKey().toString(), (Map<?, ?>) e.getValue(), def, output);
                    children.put(perm.getName(), Boolean.TRUE);
                    if (output != null)
                        output.add(perm);
                } else {
                    throw new IllegalArgumentException("Child '" + e.getKey() + "' contains invalid value");
                }
            }
        }
        final Object desc = data.get("description");
        return new Permission(name, desc == null ? null : desc.toString(), def, children);
    }
}

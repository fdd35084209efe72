// Stand-in for the Bukkit API (no registry here serves it): permissions a plug-in set on a permissible.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {

    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Permissible permissible;
    private final Plugin plugin;

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Permissible getPermissible() {
        return permissible;
    }

    public Map<String, Boolean> getPermissions() {
        return new LinkedHashMap<>(permissions);
    }

    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(), value);
        permissible.recalculatePermissions();
    }

    public void unsetPermission(String name) {
        permissions.remove(name.toLowerCase());
        permissible.recalculatePermissions();
    }

    /**
     * Bukkit returns false when the attachment was already removed; here that case throws, and
     * true comes back otherwise.
     */
    public boolean remove() {
        permissible.removeAttachment(this);
        return true;
    }
}

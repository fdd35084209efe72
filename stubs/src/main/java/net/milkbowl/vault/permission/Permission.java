// Stand-in for the Vault plug-in's API (not served here).
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

public abstract class Permission {

    public abstract boolean isEnabled();

    public boolean has(Player player, String permission) {
        return player.hasPermission(permission);
    }
}

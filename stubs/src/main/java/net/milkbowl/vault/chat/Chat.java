// Stand-in for the Vault plug-in's API (not served here).
package net.milkbowl.vault.chat;

import org.bukkit.entity.Player;

public abstract class Chat {

    public abstract boolean isEnabled();

    public abstract String getPlayerPrefix(Player player);
}

// Stand-in for the VIPHide plug-in's API (not served here).
package me.BukkitPVP.VIPHide;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class VIPHide extends JavaPlugin {

    public abstract boolean isDisguised(Player player);

    public abstract String getName(Player player);
}

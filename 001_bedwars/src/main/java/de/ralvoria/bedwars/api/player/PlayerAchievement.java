package de.ralvoria.bedwars.api.player;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * An achievement that players can earn.
 */
public interface PlayerAchievement {
	
	/**
	 * The namespaced id, e.g. "bedwars:rage_quit".
	 */
	String getId();
	
	Plugin getPlugin();
	
	/**
	 * The sender may be null. Description takes the same rule.
	 */
	String getName(@Nullable CommandSender sender);
	
	String getDescription(@Nullable CommandSender sender);
	
	boolean isEnabled();
	
	void setEnabled(boolean enabled);
}

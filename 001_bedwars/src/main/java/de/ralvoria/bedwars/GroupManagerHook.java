/*
 * Wraps the GroupManager plugin instance handed to enable and resolves a player's group from that
 * player's world permissions, looked up by the name BukkitLookup.getRealName returns.
 */
package de.ralvoria.bedwars;

import org.anjocaido.groupmanager.GroupManager;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class GroupManagerHook extends PluginHookBase {
	
	/**
	 * Stays null until enable runs, so getGroup can only work after the hook is enabled.
	 */
	public GroupManager groupManager = null;

	@Override
	public HookType getType() {
		return HookType.EssentialsGroupManager;
	}

	@Override
	public void enable(final Plugin plugin) {
		this.groupManager = (GroupManager) plugin;
	}

	@Override
	public void onDisable() { }

	public String getGroup(final Player p) {
		return this.groupManager.getWorldsHolder().getWorldPermissions(p).getGroup(BukkitLookup.getRealName(p));
	}

}

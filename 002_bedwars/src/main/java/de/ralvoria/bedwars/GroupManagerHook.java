/*
 * Looks up a player's permission group for the world the player is in. It uses the GroupManager
 * plugin instance stored when the hook is enabled.
 */
package de.ralvoria.bedwars;

import org.anjocaido.groupmanager.GroupManager;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class GroupManagerHook extends HookBase {

	/**
	 * Null until enable runs, so getGroup depends on enable having been called first.
	 */
	public GroupManager groupManager = null;

	@Override
	public ProtocolHackType getHookType() {
		return ProtocolHackType.EssentialsGroupManager;
	}

	@Override
	public void enable(final Plugin plugin){
		this.groupManager = (GroupManager) plugin;
	}

	@Override
	public void onDisable(){
	}

	public String getGroup(final Player player){
		// First resolves the permission holder for the player's world, then the group by player
		// name.
		return this.groupManager.getWorldsHolder().getWorldPermissions(player).getGroup(player.getName());
	}
}

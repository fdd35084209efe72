/*
 * Gates both name lookups on the Evaped NickAPI's nicked flag; enable and disable only defer to
 * the base registration.
 */
package de.ralvoria.bedwars;

import cloud.evaped.nickapi.api.APIManager;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class EvapedNickHook extends AbstractNicknamingHook {

	@Override
	public HookType getType(){
		return HookType.Nick_NickAPI;
	}

	@Override
	public void enable(Plugin plugin){
		super.enable(plugin);
	}

	@Override
	public void onDisable(){
		super.onDisable();
	}

	@Override
	public boolean hasNickname(final Player player){
		return APIManager.getNickAPI().isNicked(player);
	}

	@Override
	public String getNickname(final Player player){
		// The nickname is the player's current Bukkit name, not a value from the API; only the
		// real name is fetched from the API.
		return hasNickname(player) ? player.getName() : null;
	}

	@Override
	public String getRealName(final Player player){
		return hasNickname(player) ? APIManager.getNickAPI().getRealName(player) : null;
	}
}

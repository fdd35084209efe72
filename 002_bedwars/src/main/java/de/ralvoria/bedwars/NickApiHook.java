/*
 * Reads nick state from NickAPI, where the player's current Bukkit name is already the nickname.
 * getNickname therefore returns that name, and getRealName asks the API for the original one.
 */
package de.ralvoria.bedwars;

import cloud.evaped.nickapi.api.APIManager;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class NickApiHook extends NicknamingHookBase {

	@Override
	public HookType getType() {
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
	public boolean hasNickname(Player player) {
		return APIManager.getNickAPI().isNicked(player);
	}

	@Override
	public String getNickname(Player player){
		return hasNickname(player) ? player.getName() : null;
	}
	
	@Override
	public String getRealName(Player player){
		// For a player who is not nicked, the current name is the real name, so no API call is
		// made.
		return hasNickname(player) ? APIManager.getNickAPI().getRealName(player) : player.getName(); 
	}
}

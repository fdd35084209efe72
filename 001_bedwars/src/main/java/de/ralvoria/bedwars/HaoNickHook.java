/*
 * Reads nickname state through the static methods of the haoshoku NickAPI; the lifecycle methods
 * only defer to the base registration.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import xyz.haoshoku.nick.api.NickAPI;

public class HaoNickHook extends AbstractNicknamingHook {

	@Override
	public HookType getType(){
		return HookType.HaoNick_NickAPI;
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
		return NickAPI.isNicked(player);
	}

	@Override
	public String getNickname(final Player player){
		// A player who is not nicked yields null from both lookups; when nicked, getName gives the
		// shown name and getOriginalName the real one.
		return hasNickname(player) ? NickAPI.getName(player) : null;
	}

	@Override
	public String getRealName(final Player player){
		return hasNickname(player) ? NickAPI.getOriginalName(player) : null;
	}
}

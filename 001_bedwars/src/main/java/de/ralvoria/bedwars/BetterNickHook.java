/*
 * Answers nickname questions through the BetterNick API; enable and disable only defer to the base
 * class, which handles registry membership.
 */
package de.ralvoria.bedwars;

import de.domedd.betternick.api.betternickapi.BetterNickAPI;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class BetterNickHook extends AbstractNicknamingHook implements Listener {

	@Override
	public HookType getType(){
		return HookType.Nick_BetterNick;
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
		return BetterNickAPI.getApi().isPlayerNicked(player);
	}

	@Override
	public String getNickname(final Player player){
		// Both name lookups check the nicked flag first, so a player without a nickname gets null
		// instead of whatever the API would report for them.
		if(hasNickname(player))
			return BetterNickAPI.getApi().getNickName(player);
		else
			return null;
	}

	@Override
	public String getRealName(final Player player){
		if(hasNickname(player))
			return BetterNickAPI.getApi().getRealName(player);
		else
			return null;
	}
}

/*
 * Looks up a player's nickname or real name through the BetterNick API and returns null for any
 * player the API does not report as nicked; enable and disable need no setup.
 */
package de.ralvoria.bedwars;

import de.domedd.betternick.api.betternickapi.BetterNickAPI;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class BetterNickIntegration extends NickIntegration implements Listener {

	@Override
	public HookType getType() {
		return HookType.Nick_BetterNick;
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}
	
	@Override
	public String getNickName2(Player player) {
		// The API is asked twice per call, once whether the player is nicked and once for the
		// name.
		if(BetterNickAPI.getApi().isPlayerNicked(player))
			return BetterNickAPI.getApi().getNickName(player);
		else
			return null;
	}

	@Override
	public String getRealName2(Player player) {
		if(BetterNickAPI.getApi().isPlayerNicked(player))
			return BetterNickAPI.getApi().getRealName(player);
		else
			return null;
	}
}

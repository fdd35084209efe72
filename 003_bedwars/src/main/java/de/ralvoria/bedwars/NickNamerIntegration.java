/*
 * Reads nicknames from the NickNamer manager, which is fetched once in onEnable and kept in a
 * field; real names are never reported, so getRealName2 always returns null.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;
import org.inventivetalent.nicknamer.api.NickManager;
import org.inventivetalent.nicknamer.api.NickNamerAPI;

public class NickNamerIntegration extends NickIntegration {

	private NickManager nickManager;
	
	@Override
	public HookType getType() {
		return HookType.Nick_NickNamer;
	}

	@Override
	public void onEnable() {
		nickManager = NickNamerAPI.getNickManager();
	}

	@Override
	public void onDisable() {
	}
	
	@Override
	public String getNickName2(Player player) {
		// Needs onEnable to have run first, because nickManager stays null until then.
		return nickManager.isNicked(player.getUniqueId()) ? nickManager.getNick(player.getUniqueId()) : null;
	}

	@Override
	public String getRealName2(Player player) {
		return null;
	}
}

/*
 * Looks up a player's nickname or real name through an EazyNick NickManager and yields null when
 * that player is not nicked.
 */
package de.ralvoria.bedwars;

import net.dev.eazynick.api.NickManager;

import org.bukkit.entity.Player;

public class EazyNickIntegration extends NickIntegration {

	@Override
	public HookType getType() {
		return HookType.Nick_EazyNick;
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}

	@Override
	public String getNickName2(Player player) {
		// A new manager is built for each lookup, so this class keeps no per-player state between
		// calls.
		final NickManager nickMgr = new NickManager(player);
		
		return nickMgr.isNicked() ? nickMgr.getNickName() : null;
	}

	@Override
	public String getRealName2(Player player) {
		final NickManager nickMgr = new NickManager(player);
		
		return nickMgr.isNicked() ? nickMgr.getRealName() : null;
	}
}

/*
 * Reads nicknames through EazyNick, creating a new NickManager on each call. getNickname returns
 * null for a player who is not nicked, and getRealName falls back to the player's current name.
 */
package de.ralvoria.bedwars;

import net.dev.eazynick.api.NickManager;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class EazyNickHook extends NicknamingHookBase {
	
	@Override
	public HookType getType() {
		return HookType.Nick_EazyNick;
	}
	
	@Override
	public void enable(Plugin plugin) {
		super.enable(plugin);
	}
	
	@Override
	public void onDisable() {
		super.onDisable();
	}
	
	@Override
	public String getNickname(Player player) {
		// A fresh manager per call means no nick state is kept between lookups.
		NickManager manager = new NickManager(player);
		return manager.isNicked() ? manager.getNickName() : null;
	}

	@Override
	public String getRealName(Player p) {
		NickManager manager = new NickManager(p);
		return manager.isNicked() ? manager.getRealName() : p.getName();
	}
}

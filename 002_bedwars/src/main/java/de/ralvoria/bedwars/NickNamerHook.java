/*
 * Reads nicknames from NickNamer by player UUID, through a NickManager fetched during enable.
 * enable must therefore run before hasNickname or getNickname. Real names come from the base
 * class.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.inventivetalent.nicknamer.api.NickManager;
import org.inventivetalent.nicknamer.api.NickNamerAPI;

public class NickNamerHook extends NicknamingHookBase {

	private NickManager nickManager;
	
	@Override
	public HookType getType() {
		return HookType.Nick_NickNamer;
	}
	
	@Override
	public void enable(Plugin plugin) {
		super.enable(plugin);

		this.nickManager = NickNamerAPI.getNickManager();
	}
	
	@Override
	public void onDisable() {
		super.onDisable();
	}

	@Override
	public boolean hasNickname(Player player) {
		return this.nickManager.isNicked(player.getUniqueId());
	}

	@Override
	public String getNickname(Player player) {
		// Returns null for a player who is not nicked, rather than asking the manager for a nick.
		if(!this.hasNickname(player))
			return null;
		
		return this.nickManager.getNick(player.getUniqueId());
	}
}

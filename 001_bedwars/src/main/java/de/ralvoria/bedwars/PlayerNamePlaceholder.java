/*
 * Resolves "playerarena-name" to the name of the arena the player is currently in.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;

public class PlayerNamePlaceholder extends PlayerArenaPlaceholder {

	public PlayerNamePlaceholder() {
		super("name");
	}

	@Override
	protected String computeValue(Player p, Arena2 arena) {
		return arena.getName();
	}
}

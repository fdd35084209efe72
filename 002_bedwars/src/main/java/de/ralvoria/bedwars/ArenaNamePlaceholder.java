/*
 * Gives the name of the arena the player is in or voting on, under the identifier
 * "playerarena-name".
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.entity.Player;

public class ArenaNamePlaceholder extends PlayerArenaPlaceholder {

	public ArenaNamePlaceholder(){
		super("name");
	}

	@Override
	protected String compute(Player player, Arena arena){
		return arena.getName();
	}
}

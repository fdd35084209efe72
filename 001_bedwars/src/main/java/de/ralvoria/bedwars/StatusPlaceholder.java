/*
 * Shows an arena's status as its sign text rendered for the player, for the bound arena or the
 * player's current one.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class StatusPlaceholder extends ArenaPlaceholder {

	public StatusPlaceholder(RemoteArena arena) {
		super(arena, "status");
	}

	@Override
	protected String computeValue(Player p, RemoteArena arena) {
		return arena.getStatus().getSignName(p);
	}
}

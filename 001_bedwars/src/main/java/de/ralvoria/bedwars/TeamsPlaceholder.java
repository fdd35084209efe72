/*
 * Shows how many teams are enabled in the bound arena, or in the player's arena when none is
 * bound.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class TeamsPlaceholder extends ArenaPlaceholder {

	public TeamsPlaceholder(RemoteArena arena) {
		super(arena, "teams");
	}

	@Override
	protected String computeValue(Player p, RemoteArena arena) {
		return NumberFormatter.formatNumber(arena.getEnabledTeams().size());
	}
}

/*
 * Bundles a player with their arena and team for placeholder lookups.
 */
package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.Arena2;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;

public class PlaceholderContext {

	private final Player player;
	private final Arena2 arena;
	private final Team team;

	public PlaceholderContext(Player player, Arena2 arena, Team team) {
		this.player = player;
		this.arena = arena;
		this.team = team;
	}

	/**
	 * Returns null when the player is in no arena or has no team there, so a context built here
	 * holds all three values.
	 */
	@Nullable
	public static PlaceholderContext fromPlayer(Player player) {
		final Arena2 arena = BedwarsUtil.getPlayerArena(player);

		if (arena == null)
			return null;

		final Team team = arena.getPlayerTeam(player);

		if (team == null)
			return null;

		return new PlaceholderContext(player, arena, team);
	}

	public Player getPlayer() {
		return this.player;
	}

	public Arena2 getArena() {
		return this.arena;
	}

	public Team getTeam() {
		return this.team;
	}
}

package de.ralvoria.bedwars.game.arena;

import de.ralvoria.bedwars.Arena2;
import de.ralvoria.bedwars.ArenaTeamState;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

/**
 * The teams of an arena and their beds, as the block and explosion handlers look at them.
 */
public class ArenaTeams {

	private final Arena2 arena;

	/**
	 * Holds no team data itself; every method asks the arena's team manager again, so it always
	 * sees the current state.
	 */
	public ArenaTeams(Arena2 arena) {
		this.arena = arena;
	}

	private ArenaTeamState state() {
		return this.arena.getTeamManager();
	}

	/** The enabled teams. */
	public Set<Team> getTeams() {
		return state().getEnabledTeams();
	}

	/** The team whose bed covers the block at the location, or null. */
	@Nullable
	public Team getBedTeam(Location loc) {
		return state().findTeamByBed(loc);
	}

	/** All blocks of the team's bed. */
	public Block[] getBedBlocks(Team team) {
		return state().getBedBlocks(team);
	}

	public boolean isBedDestroyed(Team team) {
		return state().isBedDestroyed(team);
	}

	/** Whether the material counts as the bed block. */
	public static boolean isBedMaterial(Material material) {
		// Static, so it can be used without an arena.
		return ArenaTeamState.isBedMaterial(material);
	}
}

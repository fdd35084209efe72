package de.ralvoria.bedwars.api.world.hologram.controller;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.world.hologram.HologramController;

/**
 * Lets players who interact with the hologram join a team.
 */
public interface TeamSelectorController extends HologramController {
	
	/**
	 * The team that players join through this hologram.
	 */
	Team getTeam();
	
	void setTeam(Team team);
}

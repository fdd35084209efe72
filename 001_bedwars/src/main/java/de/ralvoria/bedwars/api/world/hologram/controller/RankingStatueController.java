package de.ralvoria.bedwars.api.world.hologram.controller;

import de.ralvoria.bedwars.api.world.hologram.HologramController;

/**
 * Shows the player on a place of the top of the ranking.
 */
public interface RankingStatueController extends HologramController {
	
	/**
	 * The place of the ranking, from 1 to 3.
	 */
	int getPlace();
	
	/**
	 * Expects 1 to 3, as getPlace documents.
	 */
	void setPlace(int place);
}

package de.ralvoria.bedwars.api.unsafe;

import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.api.player.PlayerStatSet;

/**
 * The part of the bridge that the API needs while its constants are being initialized: the
 * achievements and stat sets that the plug-in registers under the "bedwars:" namespace. The plug-in
 * sets {@link #INSTANCE} before anything reads those constants.
 */
public abstract class InitBedwarsAPILayer {
	
	/**
	 * Null until the plug-in assigns it; any use before that dereferences null. Not final, so the
	 * plug-in can set it from outside this package.
	 */
	public static InitBedwarsAPILayer INSTANCE;
	
	/**
	 * @param id the id without the "bedwars:" namespace
	 */
	public abstract PlayerAchievement getDefaultAchievement(String id);
	
	/**
	 * @param id the id without the "bedwars:" namespace
	 */
	public abstract PlayerStatSet getDefaultPlayerStatSet(String id);
}

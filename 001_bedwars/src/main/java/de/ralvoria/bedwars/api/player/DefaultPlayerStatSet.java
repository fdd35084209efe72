package de.ralvoria.bedwars.api.player;

import de.ralvoria.bedwars.api.unsafe.InitBedwarsAPILayer;

/**
 * The stat sets that the plug-in itself registers. They are looked up when this class is first
 * used, so the plug-in must have registered them by then.
 */
public class DefaultPlayerStatSet {
	
	/**
	 * Resolved once, while this class initialises, so the plug-in must have registered all these
	 * sets before any field is first read.
	 */
	public static final PlayerStatSet RANK = get("rank");
	public static final PlayerStatSet WINS = get("wins");
	/**
	 * The id is spelled "loses"; lookups must use it as written.
	 */
	public static final PlayerStatSet LOSES = get("loses");
	public static final PlayerStatSet ROUNDS_PLAYED = get("rounds_played");
	public static final PlayerStatSet KILLS = get("kills");
	public static final PlayerStatSet FINAL_KILLS = get("final_kills");
	public static final PlayerStatSet DEATHS = get("deaths");
	public static final PlayerStatSet BEDS_DESTROYED = get("beds_destroyed");
	public static final PlayerStatSet PLAY_TIME = get("play_time");
	
	private DefaultPlayerStatSet(){ }
	
	private static PlayerStatSet get(String id){
		return InitBedwarsAPILayer.INSTANCE.getDefaultPlayerStatSet(id);
	}
}

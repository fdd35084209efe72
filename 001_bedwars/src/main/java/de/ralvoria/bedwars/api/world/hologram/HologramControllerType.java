package de.ralvoria.bedwars.api.world.hologram;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;

/**
 * What a hologram does when players interact with it.
 */
public enum HologramControllerType {
	/** Does nothing */
	DEAD,
	/** Opens the shop */
	DEALER,
	/** Opens the upgrade shop */
	UPGRADE_DEALER,
	/** Lets players choose a team */
	TEAM_SELECTOR,
	/** Opens the arenas GUI */
	ARENASGUI_OPENER,
	/** Shows a player of the top of the ranking */
	RANKING_STATUE,
	/** Shows the stats of the player who looks at it */
	STATS_HOLO;
	
	/**
	 * The id under which holograms of this type are stored.
	 */
	public String getInternalId(){
		return name().toLowerCase(Locale.ROOT);
	}
	
	/**
	 * Case-insensitive; returns null for an unknown id and also for null.
	 */
	public static @Nullable HologramControllerType fromInternalId(String id){
		for(HologramControllerType type:values()){
			if(type.getInternalId().equalsIgnoreCase(id))
				return type;
		}
		
		return null;
	}
}

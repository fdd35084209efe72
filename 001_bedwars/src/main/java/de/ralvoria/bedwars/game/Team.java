package de.ralvoria.bedwars.game;

/**
 * The teams as older versions stored them (e.g. as the parameter of a team selector in the
 * legacy entity file); converted into the teams of the API when the legacy data is read.
 */
@Deprecated
public enum Team {
	Yellow, Orange, Red, Blue, LightBlue, Cyan, LightGreen, Green, Purple, Pink, White, LightGray, Gray, Brown, Black;

	/**
	 * The team of the API of the same color: LightBlue becomes LIGHT_BLUE.
	 */
	public de.ralvoria.bedwars.api.arena.Team convert(){
		// Single-word names are only upper-cased (Red becomes RED). valueOf throws
		// IllegalArgumentException if the API has no constant of that name.
		return de.ralvoria.bedwars.api.arena.Team.valueOf(name().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase());
	}
}

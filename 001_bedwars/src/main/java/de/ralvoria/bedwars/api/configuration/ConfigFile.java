package de.ralvoria.bedwars.api.configuration;

/**
 * The configuration files of the plug-in.
 */
public enum ConfigFile {
	/**
	 * One constant per configuration file; saveNow takes one of these.
	 */
	MAIN,
	SHOP,
	UPGRADE_SHOP,
	SHOP_LAYOUTS_PROPERTIES,
	SPAWNERS,
	SOUNDS,
	TEAMS,
	ACHIEVEMENTS,
	LOBBY_HOTBAR,
	SPECTATOR_HOTBAR,
	HOLOGRAM_LINES,
	STATS_HOLOGRAM_LINES,
	RANKING_LINES;
}

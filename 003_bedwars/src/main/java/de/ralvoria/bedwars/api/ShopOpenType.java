package de.ralvoria.bedwars.api;

/**
 * Tells how a shop was opened; UNKNOWN is used when the source could not be determined.
 */
public enum ShopOpenType {
	MINISHOP,
	VILLAGER, // interacting with a shop villager
	DEBUG, // open shop via the /bw view command
	CUSTOM, // registered by another plugin
	UNKNOWN, // fallback in case of an error
	
}

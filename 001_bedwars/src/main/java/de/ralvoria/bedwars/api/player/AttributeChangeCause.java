package de.ralvoria.bedwars.api.player;

/**
 * Why a stat or a property of a player changes. Only {@link #GENERIC} and {@link #REMOTE} changes
 * are announced with an event; {@link #GENERIC} ones also mark the data as to be saved.
 */
public enum AttributeChangeCause {
	GENERIC,
	REMOTE,
	/**
	 * Changes for this cause neither fire an event nor mark the data to be saved.
	 */
	INITIALIZATION;
}

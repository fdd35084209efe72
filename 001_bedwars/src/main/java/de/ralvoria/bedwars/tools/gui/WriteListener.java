package de.ralvoria.bedwars.tools.gui;

import org.bukkit.entity.Player;

/**
 * Receives the text that a player has entered in an anvil GUI.
 */
@FunctionalInterface
public interface WriteListener {

	/**
	 * Receives the player who typed, along with the entered text.
	 */
	void onWrite(Player player, String text);
}

/*
 * Receiver for events decoded from a player's packets: entity interact and attack by id, leave,
 * and chunk x/z.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;

public interface PlayerInteractionListener {

	void onInteract(Player player, int id);

	void onAttack(Player player, int id);

	void onLeave(Player player);

	void onPosition(Player player, int x, int z);

}

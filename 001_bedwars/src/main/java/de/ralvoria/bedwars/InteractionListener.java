/*
 * Callbacks for packet-level player activity: interacting with or attacking entity ids,
 * respawning, and receiving chunks.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;

public interface InteractionListener {
	
	public void onInteract(Player player, int entityId);
	public void onAttack(Player player, int entityId);
	public void onRespawn(Player player);
	public void onChunkSend(Player player, int chunkX, int chunkZ);
	
}

package de.ralvoria.bedwars.api.game.lobby;

import de.ralvoria.bedwars.api.arena.Arena;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * What happens when a player uses a lobby item, and whether they see it.
 */
public abstract class LobbyItemHandler {

	private final String id;
	private final Plugin plugin;

	public LobbyItemHandler(String id, Plugin plugin){
		// Both are rejected here, so getId and getPlugin never return null.
		if(id == null || plugin == null)
			throw new IllegalArgumentException("id and plugin must not be null");

		this.id = id;
		this.plugin = plugin;
	}

	public String getId(){
		return this.id;
	}

	public Plugin getPlugin(){
		return this.plugin;
	}

	/**
	 * PLUGIN unless it is one of the plug-in's own handlers.
	 */
	public LobbyItemHandlerType getType(){
		// Subclasses override this only for the plug-in's own handler types.
		return LobbyItemHandlerType.PLUGIN;
	}

	public abstract void handleUse(Player player, Arena arena, LobbyItem item);

	/**
	 * Decides per player and per arena whether the item is shown.
	 */
	public abstract boolean isVisible(Player player, Arena arena, LobbyItem item);
}

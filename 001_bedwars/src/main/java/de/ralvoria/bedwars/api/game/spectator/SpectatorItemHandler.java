package de.ralvoria.bedwars.api.game.spectator;

import org.bukkit.plugin.Plugin;

/**
 * What happens when a spectator uses a spectator item, and whether they see it.
 */
public abstract class SpectatorItemHandler {

	private final String id;
	private final Plugin plugin;

	public SpectatorItemHandler(String id, Plugin plugin){
		// Both are required, so getId and getPlugin never return null.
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
	public SpectatorItemHandlerType getType(){
		return SpectatorItemHandlerType.PLUGIN;
	}

	/**
	 * handleUse runs when the item is used; isVisible decides whether this spectator is shown the
	 * item at all.
	 */
	public abstract void handleUse(Spectator spectator, SpectatorItem item);

	public abstract boolean isVisible(Spectator spectator, SpectatorItem item);
}

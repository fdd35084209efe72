package de.ralvoria.bedwars.api.game.specialitem;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;

import org.bukkit.plugin.Plugin;

/**
 * The handler of special items that have none: using them does nothing.
 */
public class DeadSpecialItemUseHandler implements SpecialItemUseHandler {

	/**
	 * Shared single instance; the private constructor keeps it the only one.
	 */
	public static final DeadSpecialItemUseHandler INSTANCE = new DeadSpecialItemUseHandler();

	private DeadSpecialItemUseHandler(){ }

	@Override
	public Plugin getPlugin(){
		// No other plug-in provides it, so it is credited to the Bedwars plug-in.
		return BedwarsAPI.getPlugin();
	}

	/**
	 * Opens no session.
	 */
	@Override
	public SpecialItemUseSession openSession(PlayerUseSpecialItemEvent event){
		// Callers take null as meaning that no session was opened.
		return null;
	}
}

/*
 * Base class for the plugin's item sessions; DefaultItemUseHandler calls useItem once, right after
 * creating the session.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseSession;

public abstract class ItemUseSession extends SpecialItemUseSession {

	public ItemUseSession(PlayerUseSpecialItemEvent event){
		super(event);
	}

	public abstract void useItem(PlayerUseSpecialItemEvent event);
}

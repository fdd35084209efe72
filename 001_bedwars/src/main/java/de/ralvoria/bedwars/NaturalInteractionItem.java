/*
 * A use session that lets the game's normal interaction with the item go ahead by un-cancelling
 * it, then ends the session at once.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;

public class NaturalInteractionItem extends ItemUseSession {

	public NaturalInteractionItem(PlayerUseSpecialItemEvent event) {
		super(event);
	}

	@Override
	public void useItem(PlayerUseSpecialItemEvent event) {
		event.setNaturalInteractionCancelled(false);
		stop();
	}

	@Override
	public void handleStop() {
		// nothing
	}
}

/*
 * Lets a special item's normal interaction go ahead by uncancelling it, then ends the use session
 * at once with nothing to clean up.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;

public class AllowInteractionHandler extends ItemUseSession {

	public AllowInteractionHandler(final PlayerUseSpecialItemEvent event) {
		super(event);
	}

	@Override
	public void onUse(PlayerUseSpecialItemEvent event) {
		event.setNaturalInteractionCancelled(false);
		stop();
	}

	@Override
	public void handleStop() {}
}

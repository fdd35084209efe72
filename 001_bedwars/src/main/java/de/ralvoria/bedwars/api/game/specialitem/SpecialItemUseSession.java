package de.ralvoria.bedwars.api.game.specialitem;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;

/**
 * One use of a special item that lasts a while (e.g. a bridge being built). It is active until it
 * gets stopped.
 */
public abstract class SpecialItemUseSession {

	private final PlayerUseSpecialItemEvent event;
	/**
	 * A session is active from the moment it is created.
	 */
	private boolean active = true;

	public SpecialItemUseSession(PlayerUseSpecialItemEvent event){
		// Failing here means getEvent never returns null.
		if(event == null)
			throw new IllegalArgumentException("event is null");

		this.event = event;
	}

	public PlayerUseSpecialItemEvent getEvent(){
		return this.event;
	}

	public boolean isActive(){
		return this.active;
	}

	/**
	 * Ends the session: calls handleStop once and forgets the session. Stopping it again does
	 * nothing.
	 */
	public void stop(){
		if(!this.active)
			return;

		// Cleared before handleStop, so a stop called again from inside handleStop returns early
		// and doesn't recurse.
		this.active = false;

		// The session is removed from the layer even when handleStop throws.
		try{
			handleStop();
		}finally{
			BedwarsAPILayer.INSTANCE.removeSpecialItemUseSession(this);
		}
	}

	/**
	 * Takes one of the used special item from the player, if the event says so.
	 *
	 * @return false when the player doesn't have it anymore
	 */
	public boolean takeItem(){
		return BedwarsAPILayer.INSTANCE.takeItemSpecialItemUseSession(this);
	}

	/**
	 * Called once when the session is stopped; cleans up what the use left behind.
	 */
	protected abstract void handleStop();
}

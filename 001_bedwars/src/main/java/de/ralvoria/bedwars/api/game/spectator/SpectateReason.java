package de.ralvoria.bedwars.api.game.spectator;

public enum SpectateReason {
	ENTER(true),
	LOCATE_PLAYER(true),
	FOLLOW_PARTY(true),
	DEATH(false),
	LOSE(false),
	ARENA_CHANGE_FAILED(false);

	// whether the player came from outside the arena, i.e. chose to watch
	private final boolean fromOutside;

	/**
	 * Both getters read this one flag: only players arriving from outside get a join message and
	 * an inventory backup.
	 */
	SpectateReason(boolean fromOutside){
		this.fromOutside = fromOutside;
	}

	public boolean isDisplayingJoinMessage(){
		return this.fromOutside;
	}

	/**
	 * Players who played in the arena already have their inventory stored; those who come from
	 * outside get it backed up now.
	 */
	public boolean isBackingUpInventory(){
		return this.fromOutside;
	}
}

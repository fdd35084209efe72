package de.ralvoria.bedwars.api.game.spectator;

public enum KickSpectatorReason {
	/**
	 * Flags are applyingStoredInventory, displayingLeaveMessage, teleportingToHub. Leaving and
	 * arena stops do all three; moving to another arena only restores the inventory; death respawn
	 * and end lobby do none.
	 */
	LEAVE(true, true, true),
	ARENA_STOP(true, true, true),
	SERVER_DISCONNECT(true, false, true),
	JOIN_ARENA(true, false, false),
	CHANGE_ARENA(true, false, false),
	FOLLOW_PARTY(true, false, false),
	FORCE_SWITCH_ARENA(true, false, false),
	DEATH_RESPAWN(false, false, false),
	END_LOBBY(false, false, false);

	private final boolean applyingStoredInventory, displayingLeaveMessage, teleportingToHub;

	KickSpectatorReason(boolean applyingStoredInventory, boolean displayingLeaveMessage, boolean teleportingToHub){
		this.applyingStoredInventory = applyingStoredInventory;
		this.displayingLeaveMessage = displayingLeaveMessage;
		this.teleportingToHub = teleportingToHub;
	}

	/**
	 * Whether the inventory that was stored when spectating began is given back. Not when the
	 * player goes on playing in the same arena.
	 */
	public boolean isApplyingStoredInventory(){
		return this.applyingStoredInventory;
	}

	public boolean isDisplayingLeaveMessage(){
		return this.displayingLeaveMessage;
	}

	public boolean isTeleportingToHub(){
		return this.teleportingToHub;
	}
}

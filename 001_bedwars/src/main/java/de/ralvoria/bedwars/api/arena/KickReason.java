package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;

public enum KickReason {
	/**
	 * Columns: rageQuit, rejoinPermitted, applyingStoredInventory, teleportingToHub, then the
	 * reason used for a spectator. Only LEAVE and SERVER_DISCONNECT permit a rejoin; TELEPORT is
	 * the only other rage quit.
	 */
	LEAVE(true, true, true, true, KickSpectatorReason.LEAVE),
	SERVER_DISCONNECT(true, true, true, true, KickSpectatorReason.SERVER_DISCONNECT),
	/**
	 * The player moved away themselves, so there is no hub teleport.
	 */
	TELEPORT(true, false, true, false, KickSpectatorReason.LEAVE),
	KICK(false, false, true, true, KickSpectatorReason.LEAVE),
	DEBUG(false, false, true, true, KickSpectatorReason.LEAVE),
	/**
	 * GAME_LOSE and SPECTATE give back no stored inventory and teleport to no hub, as the player
	 * stays in the arena as a spectator.
	 */
	GAME_LOSE(false, false, false, false, KickSpectatorReason.LEAVE),
	SPECTATE(false, false, false, false, KickSpectatorReason.LEAVE),
	/**
	 * These reasons move the player on to another arena, so there is no hub teleport; each maps to
	 * its own spectator reason.
	 */
	SPECTATE_ITEM_NEXT_ROUND(false, false, true, false, KickSpectatorReason.CHANGE_ARENA),
	LOBBY_NEED_SLOT(false, false, true, true, KickSpectatorReason.LEAVE),
	PARTY_SWITCH_ARENA(false, false, true, false, KickSpectatorReason.FOLLOW_PARTY),
	VOTING_SWITCH_ARENA(false, false, true, false, KickSpectatorReason.CHANGE_ARENA),
	FORCE_SWITCH_ARENA(false, false, true, false, KickSpectatorReason.FORCE_SWITCH_ARENA);

	private final boolean rageQuit, rejoinPermitted, applyingStoredInventory, teleportingToHub;
	private final KickSpectatorReason spectatorKickReason;

	/**
	 * The parameter order must match the columns of the constants. Swapping two booleans still
	 * compiles and silently changes the behaviour.
	 */
	KickReason(boolean rageQuit, boolean rejoinPermitted, boolean applyingStoredInventory, boolean teleportingToHub,
			KickSpectatorReason spectatorKickReason){
		this.rageQuit = rageQuit;
		this.rejoinPermitted = rejoinPermitted;
		this.applyingStoredInventory = applyingStoredInventory;
		this.teleportingToHub = teleportingToHub;
		this.spectatorKickReason = spectatorKickReason;
	}

	/**
	 * Whether the player left the running game on their own (counts as a death if they were
	 * fighting just before).
	 */
	public boolean isRageQuit(){
		return this.rageQuit;
	}

	/**
	 * Whether the player may come back into the running game later.
	 */
	public boolean isRejoinPermitted(){
		return this.rejoinPermitted;
	}

	/**
	 * Whether the inventory stored when the player joined is given back. Not when they stay in
	 * the arena as a spectator.
	 */
	public boolean isApplyingStoredInventory(){
		return this.applyingStoredInventory;
	}

	/**
	 * Whether the player is moved to the hub. Not when they teleported away themselves or move on
	 * to another arena.
	 */
	public boolean isTeleportingToHub(){
		return this.teleportingToHub;
	}

	/**
	 * The reason with which the player is removed from spectating when leaving for this reason.
	 */
	public KickSpectatorReason getMatchingSpectatorKickReason(){
		// Used when the player being removed is a spectator.
		return this.spectatorKickReason;
	}
}

package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;

/**
 * Whose bed gets destroyed, how, and by whom.
 */
public class BedDestructionInfo {

	private final Team targetTeam;
	private final Cause cause;
	private final Player destroyer;
	private final String destroyerName;

	public BedDestructionInfo(Team targetTeam, Cause cause, @Nullable Player destroyer, @Nullable String destroyerName){
		// Checked here so getTargetTeam and getCause never return null.
		if(targetTeam == null || cause == null)
			throw new IllegalArgumentException("targetTeam and cause must not be null");

		this.targetTeam = targetTeam;
		this.cause = cause;
		this.destroyer = destroyer;
		// An explicit name wins; otherwise the destroyer's own name is used, so passing a Player
		// is enough. With both null the name stays null.
		this.destroyerName = destroyerName != null ? destroyerName : (destroyer != null ? destroyer.getName() : null);
	}

	/**
	 * The team whose bed it is.
	 */
	public Team getTargetTeam(){
		return this.targetTeam;
	}

	public Cause getCause(){
		return this.cause;
	}

	/**
	 * The player who destroyed it; null when nobody did (e.g. the team left).
	 */
	@Nullable
	public Player getDestroyer(){
		return this.destroyer;
	}

	/**
	 * The name shown as the destroyer (e.g. "TNT"); null when there is none.
	 */
	@Nullable
	public String getDestroyerName(){
		return this.destroyerName;
	}


	public enum Cause {
		/**
		 * A player broke the bed.
		 */
		BREAK,
		/**
		 * An explosion destroyed it.
		 */
		EXPLOSIVE,
		/**
		 * All members of the team left the game.
		 */
		TEAM_LEFT,
		/**
		 * The only member left and didn't rejoin in time.
		 */
		REJOIN_TIMEOUT,
		/**
		 * Another plug-in destroyed it.
		 */
		PLUGIN
	}
}

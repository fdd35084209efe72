package de.ralvoria.bedwars.api.game.scoreboard;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Shows the scoreboards of arenas to players. Only one handler is active at a time (see
 * GameAPI#setScoreboardHandler).
 */
public abstract class ScoreboardHandler {

	public abstract Plugin getPlugin();

	/**
	 * Whether this is the plug-in's own handler.
	 */
	public boolean isDefault(){
		// An identity check, so only the exact instance GameAPI returns counts as the default.
		return this == GameAPI.get().getDefaultScoreboardHandler();
	}

	/**
	 * Shows the arena's scoreboard of the given type to the player.
	 *
	 * @return whether it is shown now
	 */
	public boolean display(Player player, Arena arena, ScoreboardType type){
		// Arguments are checked here, so display0 can assume all three are non-null.
		if(player == null || arena == null || type == null)
			throw new IllegalArgumentException("player, arena and type must not be null");

		return display0(player, arena, type);
	}

	/**
	 * Removes the scoreboard from the player.
	 *
	 * @return whether one was shown
	 */
	public boolean hide(Player player){
		// Checked here, so hide0 is only ever given a non-null player.
		if(player == null)
			throw new IllegalArgumentException("player is null");

		return hide0(player);
	}

	/**
	 * Refreshes the scoreboards shown for the arena.
	 *
	 * @param meddler what caused the update (e.g. the player who joined), if anything
	 */
	public void update(ScoreboardUpdateCause cause, Arena arena, @Nullable Object meddler){
		// Only cause and arena are checked; meddler reaches update0 unchanged, null included.
		if(cause == null || arena == null)
			throw new IllegalArgumentException("cause and arena must not be null");

		update0(cause, arena, meddler);
	}

	public abstract boolean isActive(Player player);

	public abstract Collection<Player> getActivePlayers();

	/**
	 * Only reached through display, after its null checks.
	 */
	protected abstract boolean display0(Player player, Arena arena, ScoreboardType type);

	protected abstract boolean hide0(Player player);

	/**
	 * meddler can be null here.
	 */
	protected abstract void update0(ScoreboardUpdateCause cause, Arena arena, @Nullable Object meddler);
}

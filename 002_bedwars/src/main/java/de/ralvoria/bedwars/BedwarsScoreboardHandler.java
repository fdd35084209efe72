/*
 * Keeps one sidebar board per player and also indexes the same boards by arena, so arena-wide
 * events reach every viewer. display0 either reuses a player's ScoreboardBoard or replaces it, and
 * then fills a new board from two sides: player stats arrive asynchronously, and the sidebar
 * objective is built on the main thread. Until both exist the board is pending, and ticks skip it.
 * update0 turns an update cause into a line mode raised on each of the arena's boards, and only
 * TICK pushes those modes out through the objective. hide0 and board replacement both go through
 * removeBoard, so the two maps drop a board together.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardHandler;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardType;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardUpdateCause;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Objective;

public class BedwarsScoreboardHandler extends ScoreboardHandler {

	/**
	 * Keyed by identity. It holds the board each player currently owns, and each board's exists()
	 * checks against it.
	 */
	final Map<Player, ScoreboardBoard> playerBoards = new IdentityHashMap<>();
	/**
	 * Maps an arena to its boards. An arena's entry is removed once its last board goes, so a
	 * missing entry means the arena has no viewers.
	 */
	private final Map<Arena, Collection<ScoreboardBoard>> arenaBoards = new IdentityHashMap<>();

	@Override
	public Plugin getPlugin(){
		return MBedwars.instance;
	}

	@Override
	public boolean display0(Player p, Arena arena, ScoreboardType type){
		// A null layout means this arena and type have nothing to show, so any board the player
		// had is removed.
		final ArenaConfig config = ScoreboardLayouts.getLayout(arena, type);

		if(config == null){
			hide(p);
			return false;
		}

		// Set inside compute to tell the code below that the existing board was kept, since the
		// lambda can only return the board.
		final AtomicBoolean isSame = new AtomicBoolean(false);
		final ScoreboardBoard board = this.playerBoards.compute(p, (player, currentBoard) -> {
			// A board is reused only when it has the same type and the same arena. Otherwise the
			// old board is dropped from the arena index and replaced.
			if(currentBoard == null || currentBoard.getType() != type || currentBoard.getArena().getApiArena() != arena){
				if(currentBoard != null)
					removeBoard(currentBoard);

				return new ScoreboardBoard(player, (Arena2) arena.getNative(), type, config){
					@Override
					public boolean exists(){
						// True only while this exact board is still the player's entry, which lets
						// the delayed callbacks below notice that it was replaced or hidden.
						return this.equals(playerBoards.get(player));
					}
				};
			}

			isSame.set(true);

			return currentBoard;
		});

		// A reused board is forced to a full redraw unless it is still pending. A pending board
		// still holds its initial COMPLETE mode anyway.
		if(isSame.get()){
			if(!board.isPending())
				board.updateLineMode(ScoreboardLineMode.COMPLETE);

			return true;
		}

		// register to player boards
		this.playerBoards.put(p, board);

		// also add it to registered arena boards
		this.arenaBoards.compute(arena, (a, boards) -> {
			if(boards == null)
				boards = new ConcurrentLinkedDeque<>();

			boards.add(board);
			return boards;
		});

		// request profile
		PlayerStatsData.withStatsAsync(p, stats -> {
			// Stats may arrive after the board was replaced or hidden; in that case they are not
			// stored on the orphaned board.
			if(!this.playerBoards.containsValue(board)) // make sure it didn't disappear già
				return;

			board.setStatsCache(stats);
		});

		// The Bukkit scoreboard is created on the main thread. Setting the objective is one of the
		// two steps that end the pending state.
		MainThread.runSync(() -> {
			if(!board.exists())
				return;

			// create new scoreboard
			final SidebarScoreboard sidebarBoard = SidebarScoreboard.create(Bukkit.getScoreboardManager().getNewScoreboard(), board, type.name());

			board.setObjective(sidebarBoard);
		});

		return true;
	}

	@Override
	public boolean hide0(Player p){
		final ScoreboardBoard board = this.playerBoards.remove(p);

		if(board == null)
			return false;

		removeBoard(board);

		// give the player a fresh scoreboard if a bedwars objective is still shown
		if(hasBedwarsObjective(p))
			p.setScoreboard(Bukkit.getScoreboardManager().getNewScoreboard());

		return true;
	}

	@Override
	public void update0(ScoreboardUpdateCause cause, Arena arena, Object meddler){
		final Collection<ScoreboardBoard> boards = this.arenaBoards.get(arena);

		if(boards == null)
			return;

		// A board's mode only rises. For example, a PAPI refresh after a bed destruction leaves
		// PLACEHOLDER_LINES in place until the next tick draws it.
		switch(cause){
			case COMPLETE_REFRESH:
				boards.forEach(board -> board.updateLineMode(ScoreboardLineMode.COMPLETE));
				break;

			// update the placeholders in each line
			case PLAYER_ADD:
			case PLAYER_REMOVE:
			case PLAYER_STATS_UPDATE:
			case PLAYER_TEAM_CHANGE:
			case BED_DESTROY:
			case BED_REVIVE:
				boards.forEach(board -> board.updateLineMode(ScoreboardLineMode.PLACEHOLDER_LINES));
				break;

			// update the papi placeholders in each line
			case PAPI_PLACEHOLDERS:
				boards.forEach(board -> board.updateLineMode(ScoreboardLineMode.PAPI_LINES));
				break;

			// TICK is the only cause that redraws; the other causes only mark how much to redraw.
			case TICK:
				boards.forEach(board -> {
					if(board.isPending())
						return;

					board.getObjective().update();
				});

				break;
		}
	}

	@Override
	public boolean isActive(Player p){
		return this.playerBoards.containsKey(p);
	}

	@Override
	public Collection<Player> getActivePlayers(){
		return Collections.unmodifiableCollection(this.playerBoards.keySet());
	}

	// utils

	private void removeBoard(ScoreboardBoard board){
		// Returning null from computeIfPresent removes the arena key once its collection is empty.
		this.arenaBoards.computeIfPresent(board.getArena().getApiArena(), (a, boards) -> {
			boards.remove(board);
			return boards.isEmpty() ? null : boards;
		});
	}

	/**
	 * An objective counts as a bedwars objective when its name resolves to a ScoreboardType,
	 * matching the type.name() used when the sidebar was created.
	 */
	private boolean hasBedwarsObjective(Player p){
		if(p.getScoreboard() == null)
			return false;

		for(Objective obj: p.getScoreboard().getObjectives()){
			if(ScoreboardType.getByName(obj.getName()) != null)
				return true;
		}

		return false;
	}

}

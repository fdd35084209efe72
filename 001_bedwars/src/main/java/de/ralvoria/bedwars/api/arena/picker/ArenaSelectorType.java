package de.ralvoria.bedwars.api.arena.picker;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;

public enum ArenaSelectorType {

	/**
	 * Prefers arenas in the lobby, and among them the one with the most players that still has a
	 * free slot, so that games fill up and start soon. The previous arena is only chosen again
	 * when nothing else is left.
	 */
	BEST((arenas, prevArena) -> {
		RemoteArena best = null;
		int bestScore = Integer.MIN_VALUE;

		for(RemoteArena arena : arenas){
			// Compared by reference. The previous arena is skipped only while the list has two or
			// more entries.
			if(arena == prevArena && arenas.size() >= 2)
				continue;

			final int score = scoreOf(arena);

			// Strictly greater, so among equal scores the first arena in the list wins.
			if(best == null || score > bestScore){
				best = arena;
				bestScore = score;
			}
		}

		return best;
	}),

	/**
	 * Any arena of the list, each with the same chance; the previous one only when it is the only
	 * one.
	 */
	RANDOM((arenas, prevArena) -> {
		// Copied so that the removal leaves the caller's list unchanged.
		final List<RemoteArena> choices = new ArrayList<>(arenas);

		// remove uses equals() and drops one occurrence; a null or absent prevArena removes
		// nothing.
		if(choices.size() >= 2)
			choices.remove(prevArena);
		if(choices.isEmpty())
			return null;

		return choices.get(ThreadLocalRandom.current().nextInt(choices.size()));
	}),

	/**
	 * Selectors that other plug-ins register.
	 */
	PLUGIN(null);

	// read by the plug-in, which then sets instance
	private final BiFunction<List<? extends RemoteArena>, RemoteArena, RemoteArena> executor;
	private ArenaSelector instance;

	ArenaSelectorType(@Nullable BiFunction<List<? extends RemoteArena>, RemoteArena, RemoteArena> executor){
		this.executor = executor;
	}

	/**
	 * The registered selector of this type; null for PLUGIN.
	 */
	@Nullable
	public ArenaSelector getInstance(){
		return this.instance;
	}

	/**
	 * Three bands, each plus the player count: not LOBBY from -1,000,000, full lobbies from
	 * -500,000, open lobbies from 0. E.g. an open 3/8 lobby scores 3, a full 8/8 lobby -499,992,
	 * and a running game with 10 players -999,990.
	 */
	private static int scoreOf(RemoteArena arena){
		if(arena.getStatus() != ArenaStatus.LOBBY)
			return -1_000_000 + arena.getPlayersCount();

		final int free = arena.getMaxPlayers() - arena.getPlayersCount();

		if(free <= 0)
			return -500_000 + arena.getPlayersCount();

		return arena.getPlayersCount();
	}
}

/*
 * Maps each built-in arena property to a value class and two fetchers, one for an arena on this
 * server and one for a RemoteArena, so a condition gets the same kind of value wherever the arena
 * runs. The name is wrapped as a string value and every other built-in property as a number value,
 * so comparisons follow the rules of those value classes. PLUGIN is the only constant with no
 * value class and no fetchers.
 */
package de.ralvoria.bedwars.api.arena.picker.condition.variable;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.function.Function;

/**
 * The plug-in's own condition variables. The plug-in reads the fetchers and sets the instance
 * when it registers them.
 */
public enum ArenaConditionVariableType {
	NAME(ArenaConditionVariableValueString.class,
			arena -> new ArenaConditionVariableValueString(arena.getName()),
			arena -> new ArenaConditionVariableValueString(arena.getName())),
	/**
	 * The status is turned into its legacy id, so conditions compare statuses as numbers, not as
	 * enum names.
	 */
	STATUS(ArenaConditionVariableValueNumber.class,
			arena -> new ArenaConditionVariableValueNumber(arena.getStatus().getLegacyId()),
			arena -> new ArenaConditionVariableValueNumber(arena.getStatus().getLegacyId())),
	/**
	 * The local fetcher counts the arena's player collection, while the remote one uses the count
	 * the remote arena reports.
	 */
	PLAYERS(ArenaConditionVariableValueNumber.class,
			arena -> new ArenaConditionVariableValueNumber(arena.getPlayers().size()),
			arena -> new ArenaConditionVariableValueNumber(arena.getPlayersCount())),
	MAX_PLAYERS(ArenaConditionVariableValueNumber.class,
			arena -> new ArenaConditionVariableValueNumber(arena.getMaxPlayers()),
			arena -> new ArenaConditionVariableValueNumber(arena.getMaxPlayers())),
	/**
	 * Math.max keeps the result at zero or above: a maximum of 8 with 10 players gives 0, not -2.
	 */
	REMAINING_SLOTS(ArenaConditionVariableValueNumber.class,
			arena -> new ArenaConditionVariableValueNumber(Math.max(0, arena.getMaxPlayers() - arena.getPlayers().size())),
			arena -> new ArenaConditionVariableValueNumber(Math.max(0, arena.getMaxPlayers() - arena.getPlayersCount()))),
	PLAYERS_PER_TEAM(ArenaConditionVariableValueNumber.class,
			arena -> new ArenaConditionVariableValueNumber(arena.getPlayersPerTeam()),
			arena -> new ArenaConditionVariableValueNumber(arena.getPlayersPerTeam())),
	/**
	 * Counts only the enabled teams.
	 */
	TEAMS(ArenaConditionVariableValueNumber.class,
			arena -> new ArenaConditionVariableValueNumber(arena.getEnabledTeams().size()),
			arena -> new ArenaConditionVariableValueNumber(arena.getEnabledTeams().size())),

	/**
	 * Variables that other plug-ins register.
	 */
	PLUGIN(null, null, null);

	private final Class<? extends ArenaConditionVariableValue<?>> valueClass;
	/**
	 * Kept as wildcard functions; the constructor only accepts functions that return a value type.
	 * Both fetchers are null for PLUGIN.
	 */
	private final Function<Arena, ?> localFetcher;
	private final Function<RemoteArena, ?> remoteFetcher;
	/**
	 * Not final and not set by the constructor, so it stays null until something assigns it.
	 */
	private ArenaConditionVariable<?> instance;

	/**
	 * The parameters may be null only so that PLUGIN can pass nothing.
	 */
	ArenaConditionVariableType(@Nullable Class<? extends ArenaConditionVariableValue<?>> valueClass,
			@Nullable Function<Arena, ? extends ArenaConditionVariableValue<?>> localFetcher,
			@Nullable Function<RemoteArena, ? extends ArenaConditionVariableValue<?>> remoteFetcher){
		this.valueClass = valueClass;
		this.localFetcher = localFetcher;
		this.remoteFetcher = remoteFetcher;
	}

	/**
	 * The registered variable of this type; null for PLUGIN.
	 */
	@Nullable
	public ArenaConditionVariable<?> getInstance(){
		return this.instance;
	}
}

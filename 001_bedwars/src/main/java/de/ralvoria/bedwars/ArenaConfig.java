package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * One layout of a scoreboard: the title, the lines above the team lines, the line repeated for
 * each team, and the lines below them. An overriding layout also has a condition; it is used for
 * the arenas that match the condition.
 */
public class ArenaConfig {

	private final String title;
	private final List<String> topLines;
	@Nullable private final String eachTeamLine;
	private final List<String> bottomLines;
	@Nullable private final String conditionString;
	@Nullable private final ArenaConditionGroup condition;

	public ArenaConfig(String title, List<String> topLines, @Nullable String eachTeamLine, List<String> bottomLines,
			@Nullable String conditionString, @Nullable ArenaConditionGroup condition) {
		this.title = title;
		// A null list becomes empty. unmodifiableList is a view, so later changes to the passed
		// list still show here.
		this.topLines = topLines != null ? Collections.unmodifiableList(topLines) : Collections.emptyList();
		this.eachTeamLine = eachTeamLine;
		this.bottomLines = bottomLines != null ? Collections.unmodifiableList(bottomLines) : Collections.emptyList();
		this.conditionString = conditionString;
		this.condition = condition;
	}

	public String getTitle() {
		return this.title;
	}

	public List<String> getTopLines() {
		return this.topLines;
	}

	/** The line shown once for every team; null when the layout has no team lines. */
	@Nullable
	public String getEachTeamLine() {
		return this.eachTeamLine;
	}

	public List<String> getBottomLines() {
		return this.bottomLines;
	}

	/** The condition as written in the config; null for a default layout. */
	@Nullable
	public String getConditionString() {
		return this.conditionString;
	}

	@Nullable
	public ArenaConditionGroup getCondition() {
		return this.condition;
	}

	/**
	 * Whether the layout is meant for the arena: always for a layout without condition.
	 */
	public boolean matches(Arena arena) {
		// The condition is checked on every call; nothing is cached.
		return this.condition == null || this.condition.check(arena);
	}
}

package de.ralvoria.bedwars.api.game.upgrade;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;

import org.bukkit.entity.Player;

public interface Upgrade {

	boolean isPriceAutoScaling();

	@Nullable ArenaConditionGroup getRestriction();

	void setRestriction(@Nullable ArenaConditionGroup restriction);

	/**
	 * The restriction may be null; this checks the upgrade against one arena.
	 */
	boolean isApplicable(Arena arena);

	UpgradeLevel getLevel(int level);

	UpgradeLevel getMinLevel();

	UpgradeLevel getMaxLevel();

	/**
	 * Taken per player and team, since levels owned and what can be afforded differ between them.
	 */
	State getState(Player player, Arena arena, Team team);

	String getId();

	boolean isRepeatable();

	Collection<UpgradeLevel> getLevels();


	enum State {
		/**
		 * The next level can be bought.
		 */
		UPGRADEABLE,
		/**
		 * The next level can't be bought (yet), e.g. because it is too expensive.
		 */
		NOT_UPGRADEABLE,
		/**
		 * Everything is bought already (or the trap queue is full).
		 */
		MAXIMUM
	}
}

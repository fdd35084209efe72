/*
 * Holds one upgrade's settings and levels and decides whether a player's team can buy the next
 * level. Levels are kept in a set sorted by level number, which the min, max and lookup methods
 * rely on. The restriction sits behind a lazy parser that is resolved on each check. getState
 * finds the team's upgrade state in the arena and hands it to getStateFor, which reports a
 * maxed-out upgrade before it checks whether the player can pay.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class BedwarsUpgrade implements Upgrade {

	private final String id;
	private final boolean repeatable;
	private final boolean priceAutoScaling;
	private LinkedHashSet<UpgradeLevel> levels;
	private LazyConditionParser restriction = LazyConditionParser.EMPTY;

	public BedwarsUpgrade(String id, boolean repeatable, boolean priceAutoScaling){
		this.id = id;
		this.repeatable = repeatable;
		this.priceAutoScaling = priceAutoScaling;
	}

	@Override
	public String getId(){
		return this.id;
	}

	@Override
	public boolean isRepeatable(){
		return this.repeatable;
	}

	@Override
	public boolean isPriceAutoScaling(){
		// Auto-scaling counts only for repeatable upgrades, so a non-repeatable one reports false
		// even if it was built with true.
		return this.repeatable && this.priceAutoScaling;
	}

	@Override
	@Nullable
	public ArenaConditionGroup getRestriction(){
		return this.restriction.resolve();
	}

	@Override
	public void setRestriction(@Nullable ArenaConditionGroup restriction){
		// A null group maps to the shared EMPTY parser, so the field is never null and resolve can
		// always be called on it.
		if(restriction == null)
			this.restriction = LazyConditionParser.EMPTY;
		else
			this.restriction = new LazyConditionParser(restriction);
	}

	public void setRestrictionGroup(LazyConditionParser restrictionGroup){
		// Installs the parser as given, without the null mapping that setRestriction does.
		this.restriction = restrictionGroup;
	}

	@Override
	public boolean isApplicable(Arena arena){
		Validate.notNull(arena, "arena");

		// Without a restriction the upgrade may be bought in every arena.
		final ArenaConditionGroup group = this.restriction.resolve();

		return group == null || group.check(arena);
	}

	@Override
	public UpgradeLevel getLevel(int level){
		// Scans the levels by level number and returns null when no level has that number.
		return this.levels.stream()
				.filter(l -> l.getLevel() == level)
				.findFirst()
				.orElse(null);
	}

	@Override
	public Set<UpgradeLevel> getLevels(){
		return Collections.unmodifiableSet(this.levels);
	}

	@Override
	public UpgradeLevel getMinLevel(){
		// The levels are sorted ascending; throws if no levels are set, like getMaxLevel.
		return this.levels.iterator().next();
	}

	@Override
	public UpgradeLevel getMaxLevel(){
		return this.levels.stream()
				.max(Comparator.comparingInt(UpgradeLevel::getLevel))
				.get();
	}

	@Override
	public State getState(Player player, Arena arena, Team team){
		Validate.notNull(player, "player");
		Validate.notNull(arena, "arena");
		Validate.notNull(team, "team");

		final UpgradeState state = arena.getUpgradeState(team);

		if(state == null)
			return State.NOT_UPGRADEABLE;

		return this.getStateFor(player, state);
	}

	public State getStateFor(Player player, UpgradeState state){
		final UpgradeLevel nextLevel = state.getNextUpgradeLevel(this);

		// For a non-trap, non-repeatable upgrade, a next level equal to the current one means
		// there is nothing higher to buy.
		if(!nextLevel.isTrap() && !nextLevel.getUpgrade().isRepeatable() && nextLevel.getLevel() == state.getCurrentLevel(this)){
			return State.MAXIMUM;

		}else if(nextLevel.isTrap() && state.getQueuedTraps().size() >= ChatColors.maxTrapsQueueable){
			return State.MAXIMUM;

		}else if(!nextLevel.canAfford(player)){
			return State.NOT_UPGRADEABLE;

		}else
			return State.UPGRADEABLE;
	}

	public void setLevels(Set<UpgradeLevel> levels){
		// Sorts ascending by level before storing, so levels 3, 1, 2 are kept as 1, 2, 3 and
		// getMinLevel can take the first element.
		this.levels = levels.stream()
				.sorted(Comparator.comparing(UpgradeLevel::getLevel))
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
}

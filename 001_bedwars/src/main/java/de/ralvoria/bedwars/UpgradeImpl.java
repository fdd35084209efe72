/*
 * Upgrade definition with a fixed id, repeatable and price-scaling flags, an ordered list of
 * levels and an optional arena restriction. Levels are 1-based: setLevels builds the list from
 * consecutive level numbers, and getLevel, getMinLevel and getMaxLevel index into it. getState and
 * getStateFor decide whether a team's next level can be bought, using the arena's upgrade state,
 * the trap queue size and whether the player can pay.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

import org.bukkit.entity.Player;

public class UpgradeImpl implements Upgrade {

    @Getter private final String id;
    @Getter private final boolean repeatable;
    private final boolean priceScaling;
    @Getter private List<UpgradeLevel> levels;
    /**
     * Parsed lazily; EMPTY stands for no restriction.
     */
    private LazyConditionParser restriction = LazyConditionParser.EMPTY;

    public UpgradeImpl(final String id, final boolean repeatable, final boolean priceScaling) {
        this.id = id;
        this.repeatable = repeatable;
        this.priceScaling = priceScaling;
    }

    @Override
    public boolean isPriceAutoScaling() {
        // Price scaling only counts for repeatable upgrades.
        return this.repeatable && this.priceScaling;
    }

    @Override
    @Nullable
    public ArenaConditionGroup getRestriction() { return this.restriction.resolve(); }

    @Override
    public void setRestriction(@Nullable final ArenaConditionGroup restriction) {
        if (restriction == null)
            this.restriction = LazyConditionParser.EMPTY;
        else
            this.restriction = new LazyConditionParser(restriction);
    }

    @Override
    public boolean isApplicable(final Arena arena) {
        Validate.notNull(arena, "arena");

        // Applicable when the restriction resolves to null or when its check passes for the arena.
        return this.restriction.resolve() == null || this.restriction.resolve().check(arena);
    }

    public void setRestrictionCondition(final LazyConditionParser parser) { this.restriction = parser; }

    @Override
    public UpgradeLevel getLevel(final int level) {
        // Level 1 maps to index 0; 0, negative numbers and numbers past the end of the list give
        // null.
        return level <= 0 || level > this.levels.size() ? null : this.levels.get(level - 1);
    }

    @Override
    public UpgradeLevel getMinLevel() {
        // List.get throws IndexOutOfBoundsException when the list is empty.
        return this.levels.get(0);
    }

    @Override
    public UpgradeLevel getMaxLevel() {
        return this.levels.get(this.levels.size() - 1);
    }

    @Override
    public State getState(final Player player, final Arena arena, final Team team) {
        Validate.notNull(player, "player");
        Validate.notNull(arena, "arena");
        Validate.notNull(team, "team");

        final UpgradeState upgradeState = arena.getUpgradeState(team);

        // An arena with no upgrade state for the team reports NOT_UPGRADEABLE.
        if (upgradeState == null)
            return State.NOT_UPGRADEABLE;

        return getStateFor(player, upgradeState);
    }

    public State getStateFor(final Player player, final UpgradeState upgradeState) {
        // Order matters: a missing next level or a full trap queue reports MAXIMUM before
        // affordability is checked, so a player who cannot pay still sees MAXIMUM in those cases.
        final UpgradeLevel nextLevel = upgradeState.getNextUpgradeLevel(this);

        if (nextLevel == null)
            return State.MAXIMUM;

        if (nextLevel.isTrap()) {
            if (upgradeState.getQueuedTraps().size() >= ChatColors.maxTrapsQueueable)
                return State.MAXIMUM;
        }

        if (!nextLevel.canAfford(player))
            return State.NOT_UPGRADEABLE;
        else
            return State.UPGRADEABLE;
    }

    public void setLevels(final Collection<UpgradeLevel> _levels) {
        // Keeps only the unbroken run of level numbers from 1 upward: input levels 1, 2 and 4 give
        // a list of 1 and 2. For a duplicated number, the first in the collection's iteration
        // order is used; numbers below 1 are dropped.
        final List<UpgradeLevel> levels = new ArrayList<>(_levels.size());
        int lvl = 1;

        while (true) {
            final int _lvl = lvl;
            final Optional<UpgradeLevel> optionalLevel = _levels.stream()
                    .filter(level -> level.getLevel() == _lvl)
                    .findFirst();

            if (!optionalLevel.isPresent())
                break;

            levels.add(optionalLevel.get());
            lvl += 1;
        }

        // Stored unmodifiable, so callers of getLevels cannot change it.
        this.levels = Collections.unmodifiableList(levels);
    }
}

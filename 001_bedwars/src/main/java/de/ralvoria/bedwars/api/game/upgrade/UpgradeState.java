/*
 * Tracks the upgrades of one team in one arena: the current level of each Upgrade, the levels in
 * effect and a queue of QueuedTrap entries. Levels are applied through doUpgrade and can be
 * cleared per upgrade. Queued traps are set off through triggerTrap, which gets the causing player
 * and the team whose base it is.
 */
package de.ralvoria.bedwars.api.game.upgrade;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Queue;

import org.bukkit.entity.Player;

public interface UpgradeState {

    Arena getArena();

    Team getTeam();

    int getCurrentLevel(Upgrade upgrade);

    UpgradeLevel getCurrentUpgradeLevel(Upgrade upgrade);

    UpgradeLevel setCurrentUpgradeLevel(UpgradeLevel level);

    UpgradeLevel clearUpgrade(Upgrade upgrade);

    UpgradeLevel getNextUpgradeLevel(Upgrade upgrade);

    boolean isMaxLevel(Upgrade upgrade);

    Collection<UpgradeLevel> getActiveUpgrades();

    /**
     * Each entry keeps its UpgradeLevel and the buyer's UUID.
     */
    Queue<QueuedTrap> getQueuedTraps();

    boolean queueTrap(QueuedTrap trap, boolean force);

    boolean removeTrap(QueuedTrap trap, Player player);

    void clearTrapQueue();

    /**
     * The player may be null, so a level can be applied with no buyer given.
     */
    boolean doUpgrade(UpgradeLevel level, @Nullable Player player);

    void triggerTrap(Player cause, Team baseTeam, boolean ignoreCooldown);
}

/*
 * Tracks one team's upgrades in an arena: the current level per upgrade and a queue of traps
 * waiting to fire. Most changes call the arena handle's refreshUpgrades for the team. Buying a
 * non-trap level fires PlayerTriggerUpgradeEvent, runs the level's trigger handler and only then
 * records the level. Traps fire from the head of the queue in triggerTrap, subject to a per-player
 * cooldown kept in player metadata. Removing a trap fires a cancellable event first.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerRemoveTrapEvent;
import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.QueuedTrap;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class UpgradeStateImpl implements UpgradeState {

	private final Arena2 arenaHandle;
	@Getter private final Team team;

	/**
	 * Keys are compared by identity, so lookups must use the same Upgrade object that was stored.
	 */
	private final Map<Upgrade, UpgradeLevel> currentLevels = new IdentityHashMap<>();
	/**
	 * Thread-safe FIFO queue; its head is the next trap to fire.
	 */
	private final Queue<QueuedTrap> trapQueue = new ConcurrentLinkedQueue<>();

	public UpgradeStateImpl(Arena2 arena, Team team) {
		this.arenaHandle = arena;
		this.team = team;
	}

	@Override
	public Arena getArena() {
		return arenaHandle.getArena();
	}

	@Override
	public int getCurrentLevel(Upgrade upgrade) {
		Validate.notNull(upgrade, "upgrade");

		final UpgradeLevel upgradeLevel = currentLevels.get(upgrade);

		// 0 means the team owns no level of this upgrade.
		return upgradeLevel != null ? upgradeLevel.getLevel() : 0;
	}

	@Nullable
	@Override
	public UpgradeLevel getCurrentUpgradeLevel(Upgrade upgrade) {
		Validate.notNull(upgrade, "upgrade");

		return currentLevels.get(upgrade);
	}

	@Nullable
	@Override
	public UpgradeLevel setCurrentUpgradeLevel(UpgradeLevel level) {
		Validate.notNull(level, "level");

		final UpgradeLevel old = currentLevels.put(level.getUpgrade(), level);

		// Refreshes only when a different level object replaced the old one.
		if (old != level)
			arenaHandle.refreshUpgrades(team);

		return old;
	}

	@Nullable
	@Override
	public UpgradeLevel clearUpgrade(Upgrade upgrade) {
		Validate.notNull(upgrade, "upgrade");

		// Unlike the other mutators, this does not refresh the team's upgrades.
		return currentLevels.remove(upgrade);
	}

	@Override
	public UpgradeLevel getNextUpgradeLevel(Upgrade upgrade) {
		Validate.notNull(upgrade, "upgrade");

		// Repeatable upgrades always offer their minimum level again. Others offer current + 1, so
		// level 2 asks for level 3, and isMaxLevel is true when that lookup yields null.
		if (upgrade.isRepeatable())
			return upgrade.getMinLevel();

		return upgrade.getLevel(getCurrentLevel(upgrade) + 1);
	}

	@Override
	public boolean isMaxLevel(Upgrade upgrade) {
		Validate.notNull(upgrade, "upgrade");

		return getNextUpgradeLevel(upgrade) == null;
	}

	@Override
	public Collection<UpgradeLevel> getActiveUpgrades() {
		return Collections.unmodifiableCollection(currentLevels.values());
	}

	@Override
	public Queue<QueuedTrap> getQueuedTraps() {
		// Returns a copy, so callers such as price scaling read a snapshot and cannot alter the
		// queue.
		return new ArrayDeque<>(trapQueue);
	}

	@Override
	public boolean queueTrap(QueuedTrap trap, boolean force) {
		Validate.notNull(trap, "level");
		// Queuing the same trap twice throws instead of returning false.
		Validate.isTrue(!trapQueue.contains(trap), "trap already queued");

		// force bypasses the queue size limit.
		if (trapQueue.size() >= ChatColors.maxTrapsQueueable && !force)
			return false;

		final boolean result = trapQueue.add(trap);

		if (result)
			arenaHandle.refreshUpgrades(team);

		return result;
	}

	@Override
	public boolean removeTrap(QueuedTrap trap, Player player) {
		Validate.notNull(trap, "trap");
		Validate.notNull(player, "player");

		if (!trapQueue.contains(trap))
			return false;

		// trigger remove event
		final PlayerRemoveTrapEvent event = new PlayerRemoveTrapEvent(player, arenaHandle.getArena(), this, trap);

		Bukkit.getPluginManager().callEvent(event);

		if (event.isCancelled())
			return false;

		// effectively remove trap
		trapQueue.remove(trap);
		arenaHandle.refreshUpgrades(team);

		// broadcast it
		if (trap.getLevel().getTriggerHandler() != null) {
			MessageBuilder.ofConfig(Message.UpgradeShop_TrapRemove)
					.setPlaceholder("player", BukkitLookup.getPlayerDisplayName(player))
					.setPlaceholder("trap", trap.getLevel().getTriggerHandler().getName(player))
					.send(player);
		}

		return true;
	}

	@Override
	public void clearTrapQueue() {
		if (trapQueue.isEmpty())
			return;

		trapQueue.clear();
		arenaHandle.refreshUpgrades(team);
	}

	@Override
	public boolean doUpgrade(UpgradeLevel level, @Nullable Player player) {
		Validate.notNull(level, "level");

		// Traps are not applied here, and re-buying the currently held level is refused.
		if (level.isTrap() || currentLevels.get(level.getUpgrade()) == level)
			return false;

		final UpgradeTriggerHandler handler = level.getTriggerHandler();
		final PlayerTriggerUpgradeEvent event = new PlayerTriggerUpgradeEvent(player, arenaHandle.getArena(), team, level);

		Bukkit.getPluginManager().callEvent(event);

		if (event.isCancelled())
			return false;

		if (!event.isCancelled()) {
			try {
				// A throwing handler aborts the upgrade, so the level is not recorded.
				if (handler != null)
					handler.onTrigger(event);

			} catch (Throwable thr) {
				MBedwars.instance.getLogger().log(Level.SEVERE, "Could not pass UpgradeTriggerHandler " + handler.getId() + " to " + handler.getPlugin().getDescription().getFullName(), thr);
				return false;
			}
		}

		// do the upgrade
		currentLevels.put(level.getUpgrade(), level);
		arenaHandle.refreshUpgrades(team);

		return true;
	}

	@Override
	public void triggerTrap(Player cause, Team baseTeam, boolean ignoreCooldown) {
		Validate.notNull(cause, "player");
		Validate.notNull(baseTeam, "baseTeam");

		// get the top trap
		QueuedTrap trap = trapQueue.peek();

		if (trap == null)
			return;

		if (!ignoreCooldown && !canTriggerTrap(cause))
			return;

		// trigger trap event
		final PlayerTriggerUpgradeEvent event = new PlayerTriggerUpgradeEvent(cause, arenaHandle.getArena(), baseTeam,
				trap.getLevel(), true, true, true, true);

		Bukkit.getPluginManager().callEvent(event);

		if (event.isCancelled())
			return;
		// If a listener turns off taking from the queue, the peeked trap still fires but stays
		// queued.
		if (event.isTakingFromQueue())
			trap = trapQueue.poll();
		// poll returns null if the queue became empty after the peek.
		if (trap == null)
			return;

		// trigger the trap
		final UpgradeTriggerHandler handler = trap.getLevel().getTriggerHandler();

		// Handler failures are only logged, and the broadcast and cooldown still happen.
		try {
			if (handler != null)
				handler.onTrigger(event);

		} catch (Throwable thr) {
			MBedwars.instance.getLogger().log(Level.SEVERE, "Could not pass UpgradeTriggerHandler " + handler.getId() + " to " + handler.getPlugin().getDescription().getFullName(), thr);
		}

		// broadcast the message

		// sound
		if (event.isBroadcastingSound())
			SoundEffects.TRAP_CAUSE.play(cause);

		// everyone in the team gets noticed
		for (Player p: arenaHandle.getPlayerManager().getTeamPlayers(baseTeam)) {
			// title
			if (event.isBroadcastingTitle()) {
				BukkitLookup.sendTitle(p,
						MessageBuilder.ofConfig(Message.Player_Trigger_UpgradeTrap_BigTitle),
						MessageBuilder.ofConfig(Message.Player_Trigger_UpgradeTrap_SmallTitle));
			}

			// message
			if (event.isBroadcastingMessage()) {
				MessageBuilder.ofConfig(Message.Player_Trigger_UpgradeTrap_Chat)
						.send(p);
			}

			// sound
			if (event.isBroadcastingSound())
				SoundEffects.TRAP_OWNER.play(p);
		}

		// refresh & set trigger cooldown
		arenaHandle.refreshUpgrades(baseTeam);
		// The cooldown goes to the player who set off the trap, not to the defending team.
		startTrapCooldown(cause, trap.getLevel());
	}

	public boolean canTriggerTrap(Player player) {
		final Instant cooldown = (Instant) ServiceRegistry.playerMetadata.get(player, PlayerAction.MetadataKey.TRAP_TRIGGER_COOLDOWN);

		// With no stored cooldown the player may trigger; otherwise only once that instant has
		// passed.
		return cooldown == null || Instant.now().isAfter(cooldown);
	}

	public void startTrapCooldown(Player player, UpgradeLevel level) {
		// A level duration of 0 falls back to the configured default. A duration of 30 blocks this
		// player from triggering traps for 30 seconds unless ignoreCooldown is set.
		final int duration = level.getDuration() != 0 ? level.getDuration() : ChatColors.trapTriggerQueueDuration;

		ServiceRegistry.playerMetadata.set(player, PlayerAction.MetadataKey.TRAP_TRIGGER_COOLDOWN, Instant.now().plus(duration, ChronoUnit.SECONDS));
	}
}

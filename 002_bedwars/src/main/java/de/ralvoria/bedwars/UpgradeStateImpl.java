/*
 * Tracks one team's upgrades in one arena: the active level for each upgrade, a queue of bought
 * traps, and per-player cooldowns for setting traps off. Buying a normal level fires
 * PlayerTriggerUpgradeEvent, runs the level's handler and records the level. Traps are only
 * queued; triggerTrap fires them later and lets event listeners cancel or shape the effect. Each
 * change to the active upgrades or the queue is followed by arena.updateUpgrades.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class UpgradeStateImpl implements UpgradeState {
	
	private final Arena arena;
	private final Team team;
	/**
	 * Keyed by object identity, so lookups need the same Upgrade instance; each upgrade holds only
	 * its latest level.
	 */
	private final Map<Upgrade, UpgradeLevel> activeUpgrades = new IdentityHashMap<>();
	/**
	 * Traps are fired from the head, in the order they were queued.
	 */
	private final Queue<UpgradeLevel> trapQueue = new ConcurrentLinkedQueue<>();
	/**
	 * For each player: the start time in milliseconds and the cooldown length in seconds.
	 */
	private final Map<Player, Pair<Long, Integer>> trapCooldowns = new IdentityHashMap<>();
	
	public UpgradeStateImpl(Arena arena, Team team){
		this.arena = arena;
		this.team = team;
	}
	
	@Override
	public de.ralvoria.bedwars.api.arena.Arena getArena(){
		return this.arena.getApiArena();
	}
	
	@Override
	public Team getTeam(){
		return this.team;
	}
	
	@Override
	public int getCurrentLevel(Upgrade upgrade){
		final UpgradeLevel upgradeLevel = this.getCurrentUpgradeLevel(upgrade);
		
		return upgradeLevel != null ? upgradeLevel.getLevel() : 0;
	}
	
	@Override
	@Nullable
	public UpgradeLevel getCurrentUpgradeLevel(Upgrade upgrade){
		return this.activeUpgrades.get(upgrade);
	}
	
	@Override
	public UpgradeLevel getNextUpgradeLevel(Upgrade upgrade){
		// Repeatable upgrades always offer their first listed level, whatever is active.
		if(upgrade.isRepeatable())
			return upgrade.getLevels().iterator().next();
		
		final int current = this.getCurrentLevel(upgrade);
		UpgradeLevel currentBestLevel = null;
		
		// Keeps the lowest level above the current one. Example: with current 1 and levels 3, 2,
		// 4, the loop keeps 3, replaces it with 2, skips 4 and returns level 2.
		for(UpgradeLevel level : upgrade.getLevels()){
			// level has to be higher than current and lower than the best one found so far
			if(level.getLevel() <= current || (currentBestLevel != null && level.getLevel() >= currentBestLevel.getLevel()))
				continue;
			
			// found it!
			currentBestLevel = level;
		}
		
		// return best found
		if(currentBestLevel != null)
			return currentBestLevel;
		
		// couldn't find any level higher than current level, apparently.
		// That means we're probably at the max level.
		// So return current
		return upgrade.getLevel(current);
	}
	
	@Override
	public boolean isMaxLevel(Upgrade upgrade){
		final UpgradeLevel active = this.activeUpgrades.get(upgrade);
		
		if(active == null)
			return false;
		
		// When no higher level exists, getNextUpgradeLevel returns the current level itself, so
		// this comparison holds; an upgrade never bought is not at max.
		return active.getLevel() >= this.getNextUpgradeLevel(upgrade).getLevel();
	}
	
	@Override
	public List<UpgradeLevel> getActiveUpgrades(){
		// Returns a read-only snapshot, so callers can neither change the internal map nor see
		// later changes.
		return Collections.unmodifiableList(new ArrayList<>(this.activeUpgrades.values()));
	}
	
	@Override
	public List<UpgradeLevel> getQueuedTraps(){
		return Collections.unmodifiableList(new ArrayList<>(this.trapQueue));
	}
	
	@Override
	public boolean queueTrap(UpgradeLevel upgradeLevel, boolean force){
		if(!upgradeLevel.isTrap())
			return false;
		// force lets callers go beyond the configured queue limit.
		if(this.trapQueue.size() >= UpgradeConfig.maxTrapsQueueable && !force)
			return false;
		
		if(this.trapQueue.add(upgradeLevel)){
			this.arena.updateUpgrades(this.team);
			return true;
		}
		
		return false;
	}
	
	@Override
	public void clearTrapQueue(){
		this.trapQueue.clear();
		this.arena.updateUpgrades(this.team);
	}
	
	@Override
	public boolean doUpgrade(UpgradeLevel upgradeLevel, Player player){
		if(upgradeLevel.isTrap()) // traps may not get activated directly
			return false;
		
		final UpgradeTriggerHandler upgradeTriggerHandler = upgradeLevel.getTriggerHandler();
		
		final PlayerTriggerUpgradeEvent e = new PlayerTriggerUpgradeEvent(
				player,
				this.arena.getApiArena(),
				this.team,
				upgradeLevel,
				false,
				false,
				false,
				false
		);
		
		Bukkit.getPluginManager().callEvent(e); // unlike traps, we don't have to do anything with the "Cancelled" status
		
		// trigger the handler
		try{
			if(upgradeTriggerHandler != null)
				upgradeTriggerHandler.onTrigger(e);
		}catch(Throwable ex){ // Catch all exceptions
			// A failing handler returns false before the put below, so the level is not recorded.
			MBedwars.instance.getLogger().log(Level.SEVERE, "Could not pass UpgradeTriggerHandler " + upgradeTriggerHandler.getId() + " to " + upgradeTriggerHandler.getPlugin().getDescription().getFullName(), ex);
			return false;
		}
		
		// upgrade
		this.activeUpgrades.put(upgradeLevel.getUpgrade(), upgradeLevel);
		this.arena.updateUpgrades(this.team);
		
		return true;
	}
	
	@Override
	public void triggerTrap(Player causer, Team team, boolean bypassCooldown){
		UpgradeLevel traplevel = this.trapQueue.peek(); // peek, we're not taking it yet, just in case it fails
		
		// The cooldown is checked before any event fires. traplevel may be null on an empty queue;
		// the event still fires, and the null check later stops the trigger.
		if(!bypassCooldown)
			if(!this.canTriggerTrap(causer))
				return;
		
		// trigger the event
		final PlayerTriggerUpgradeEvent e = new PlayerTriggerUpgradeEvent(
				causer,
				this.arena.getApiArena(),
				team,
				traplevel,
				true,
				true,
				true,
				true
		);
		
		Bukkit.getPluginManager().callEvent(e);
		
		// event cancelled?
		if(e.isCancelled())
			return;
		
		// take the trap out of the queue if requested
		if(e.isTakingFromQueue())
			traplevel = this.trapQueue.poll();
		
		// no traplevel set? Well, nothing is set for us to trigger then.
		if(traplevel == null)
			return;
		
		// If listeners turned off taking from the queue, this level stays at the head of the queue
		// and can fire again.
		final UpgradeTriggerHandler upgradeTriggerHandler = traplevel.getTriggerHandler();
		
		// trigger trigger handler
		try{
			if(upgradeTriggerHandler != null)
				upgradeTriggerHandler.onTrigger(e);
		}catch(Throwable ex){ // Catch all exceptions
			// Handler failures are only logged; the broadcast, the update and the cooldown below
			// still run.
			MBedwars.instance.getLogger().log(Level.SEVERE, "Could not pass UpgradeTriggerHandler " + upgradeTriggerHandler.getId() + " to " + upgradeTriggerHandler.getPlugin().getDescription().getFullName(), ex);
		}
		
		// broadcast sound to causer
		if(e.isBroadcastingSound())
			SoundType.TRAP_CAUSE.play(causer);
		
		// broadcast message
		for(Player player : this.arena.getPlayersInTeam(team)){
			// Titles, chat and sounds go to members of the team argument, which may differ from
			// this state's own team.
			if(e.isBroadcastingTitle())
				VersionAdapter.getServerInfo().sendTitle(
						MessageBuilder.ofConfig(MessageKey.Player_Trigger_UpgradeTrap_BigTitle).done(player),
						MessageBuilder.ofConfig(MessageKey.Player_Trigger_UpgradeTrap_SmallTitle).done(player),
						player
				);
			if(e.isBroadcastingMessage())
				MessageBuilder.ofConfig(MessageKey.Player_Trigger_UpgradeTrap_Chat).send(player);

			if(e.isBroadcastingSound())
				SoundType.TRAP_OWNER.play(player);
		}

		// update
		this.arena.updateUpgrades(team);

		// start cooldown
		this.startTrapCooldown(causer, traplevel);
	}
	
	/**
	 * Example: a 30 s cooldown started 30.5 s ago gives 30.5 > 30, so it returns true; at exactly
	 * 30 s it still returns false.
	 */
	public boolean canTriggerTrap(Player player){
		final Pair<Long, Integer> cooldown = this.trapCooldowns.get(player);
		
		// no cooldown? we can trigger
		if(cooldown == null || cooldown.getKey() == null || cooldown.getValue() == null)
			return true;
		
		// check if cooldown is over
		return (System.currentTimeMillis() - cooldown.getKey()) / 1000.0 > cooldown.getValue();
	}
	
	public void startTrapCooldown(Player player, UpgradeLevel upgradeLevel){
		// A level duration of 0 falls back to UpgradeConfig.trapTriggerQueueDuration. The cooldown
		// is stored for the causer, not for the team.
		final int seconds = upgradeLevel.getDuration() != 0 ? upgradeLevel.getDuration() : UpgradeConfig.trapTriggerQueueDuration;
		
		this.trapCooldowns.put(player, new Pair<>(System.currentTimeMillis(), seconds));
	}
}

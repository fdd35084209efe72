package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

/**
 * Called when a player buys an upgrade level in the upgrade shop. The purchase only goes through when
 * no {@link Problem} is left in {@link #getProblems()}; otherwise the first problem notifies the player.
 */
public class PlayerBuyUpgradeEvent extends Event {
	
	/**
	 * Not Cancellable. The only way to block the purchase is to leave a problem in the list.
	 */
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena arena;
	private final Team team;
	private final UpgradeLevel upgradeLevel;
	/**
	 * The list is stored by reference and shared with the caller. Changes through getProblems() or
	 * addProblem() are what decide the outcome.
	 */
	private final List<Problem> problems;
	/**
	 * Four independent switches a listener may flip. None of the setters checks the others.
	 */
	private boolean takingPayments;
	private boolean doingUpgrade;
	private boolean broadcastingMessage;
	private boolean broadcastingSound;
	
	public PlayerBuyUpgradeEvent(Player player, Arena arena, Team team, UpgradeLevel upgradeLevel, List<Problem> problems,
			boolean takingPayments, boolean doingUpgrade, boolean broadcastingMessage, boolean broadcastingSound){
		this.player = player;
		this.arena = arena;
		this.team = team;
		this.upgradeLevel = upgradeLevel;
		this.problems = problems;
		this.takingPayments = takingPayments;
		this.doingUpgrade = doingUpgrade;
		this.broadcastingMessage = broadcastingMessage;
		this.broadcastingSound = broadcastingSound;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public Team getTeam(){
		return this.team;
	}
	
	public UpgradeLevel getUpgradeLevel(){
		return this.upgradeLevel;
	}
	
	/**
	 * Live list, not a copy. Removing every entry lets the purchase proceed, and the first
	 * remaining entry is the one that notifies.
	 */
	public List<Problem> getProblems(){
		return this.problems;
	}
	
	/**
	 * Appended after any existing problems, so it only notifies the player once the earlier ones
	 * are gone.
	 */
	public void addProblem(Problem problem){
		this.problems.add(problem);
	}
	
	public boolean isTakingPayments(){
		return this.takingPayments;
	}
	
	public void setTakingPayments(boolean takingPayments){
		this.takingPayments = takingPayments;
	}
	
	public boolean isDoingUpgrade(){
		return this.doingUpgrade;
	}
	
	public void setDoingUpgrade(boolean doingUpgrade){
		this.doingUpgrade = doingUpgrade;
	}
	
	public boolean isBroadcastingMessage(){
		return this.broadcastingMessage;
	}
	
	public void setBroadcastingMessage(boolean broadcastingMessage){
		this.broadcastingMessage = broadcastingMessage;
	}
	
	public boolean isBroadcastingSound(){
		return this.broadcastingSound;
	}
	
	public void setBroadcastingSound(boolean broadcastingSound){
		this.broadcastingSound = broadcastingSound;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
	
	
	/**
	 * Something that keeps the purchase from happening.
	 */
	public static abstract class Problem {
		
		public abstract @Nullable Plugin getPlugin();
		
		/**
		 * Tells the player why the purchase failed.
		 */
		public abstract void handleNotification(PlayerBuyUpgradeEvent event);
	}
	
	/**
	 * The problems the plug-in itself checks. Their notification is supplied by the plug-in, which
	 * sets {@code instance} when it starts; until then they notify nothing.
	 */
	public enum DefaultProblem {
		NOT_ENOUGH_ITEMS,
		MAX_UPGRADE_VALUE;
		
		/**
		 * Default per constant: no plugin and an empty notification, until the instance field is
		 * replaced.
		 */
		private Problem instance = new Problem(){
			@Override
			public @Nullable Plugin getPlugin(){
				return null;
			}
			
			@Override
			public void handleNotification(PlayerBuyUpgradeEvent event){ }
		};
		
		/**
		 * Returns the current field value, so an instance cached before it is replaced will not
		 * match a later get().
		 */
		public Problem get(){
			return this.instance;
		}
	}
}

package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.QuitPlayerMemory;
import de.ralvoria.bedwars.api.arena.RejoinPlayerCause;
import de.ralvoria.bedwars.api.arena.RejoinPlayerIssue;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Reports a player's attempt to rejoin an arena with its cause, any stored quit memory and the set
 * of issues found. It cannot be cancelled. hasIssues simply tests that set for emptiness.
 */
public class PlayerRejoinArenaEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena arena;
	private final RejoinPlayerCause cause;
	private final @Nullable QuitPlayerMemory memory;
	/**
	 * The set is stored as given, not copied. Changes a caller or listener makes to it are seen
	 * through getIssues.
	 */
	private final Set<RejoinPlayerIssue> issues;
	
	public PlayerRejoinArenaEvent(Player player, Arena arena, RejoinPlayerCause cause, @Nullable QuitPlayerMemory memory, Set<RejoinPlayerIssue> issues){
		this.player = player;
		this.arena = arena;
		this.cause = cause;
		this.memory = memory;
		this.issues = issues;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public RejoinPlayerCause getCause(){
		return this.cause;
	}
	
	public @Nullable QuitPlayerMemory getMemory(){
		return this.memory;
	}
	
	public Set<RejoinPlayerIssue> getIssues(){
		return this.issues;
	}
	
	public boolean hasIssues(){
		// An empty set means the rejoin met no issues. For example, a set with one entry makes
		// this return true.
		return !this.issues.isEmpty();
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}

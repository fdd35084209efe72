package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.arena.QuitPlayerMemory;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Reports a player leaving an arena with the kick reason, the team they were on and any saved quit
 * memory. It cannot be cancelled. The only thing a listener may change is whether the leave
 * message is shown.
 */
public class PlayerQuitArenaEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena arena;
	private final KickReason reason;
	/**
	 * Null when the player had not joined a team.
	 */
	private final @Nullable Team team;
	/**
	 * Null when nothing was saved for a later rejoin.
	 */
	private final @Nullable QuitPlayerMemory memory;
	/**
	 * The only mutable field, set through setLeaveMessage.
	 */
	private boolean leaveMessage;
	
	public PlayerQuitArenaEvent(Player player, Arena arena, KickReason reason, @Nullable Team team, @Nullable QuitPlayerMemory memory, boolean leaveMessage){
		this.player = player;
		this.arena = arena;
		this.reason = reason;
		this.team = team;
		this.memory = memory;
		this.leaveMessage = leaveMessage;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public KickReason getReason(){
		return this.reason;
	}
	
	public @Nullable Team getTeam(){
		return this.team;
	}
	
	public @Nullable QuitPlayerMemory getMemory(){
		return this.memory;
	}
	
	public boolean hasLeaveMessage(){
		return this.leaveMessage;
	}
	
	public void setLeaveMessage(boolean leaveMessage){
		this.leaveMessage = leaveMessage;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}

package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Reports a player moving to a team in an arena, with both the old and the new team. It cannot be
 * cancelled and has no setters.
 */
public class PlayerTeamChangeEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena arena;
	/**
	 * Null when the player had no team before, for example on first joining one.
	 */
	private final @Nullable Team previousTeam;
	/**
	 * Carries no null marker, unlike the previous team.
	 */
	private final Team newTeam;
	
	public PlayerTeamChangeEvent(Player player, Arena arena, @Nullable Team previousTeam, Team newTeam){
		this.player = player;
		this.arena = arena;
		this.previousTeam = previousTeam;
		this.newTeam = newTeam;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public @Nullable Team getPreviousTeam(){
		return this.previousTeam;
	}
	
	public Team getNewTeam(){
		return this.newTeam;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}

package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaEnableEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	private final Set<ArenaIssuesCheckEvent.Issue> issues;
	private final @Nullable CommandSender sender;
	
	public ArenaEnableEvent(Arena arena, Set<ArenaIssuesCheckEvent.Issue> issues, @Nullable CommandSender sender){
		this.arena = arena;
		this.issues = issues;
		this.sender = sender;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public Set<ArenaIssuesCheckEvent.Issue> getIssues(){
		return this.issues;
	}
	
	public @Nullable CommandSender getSender(){
		return this.sender;
	}
	
	public boolean hasIssues(){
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

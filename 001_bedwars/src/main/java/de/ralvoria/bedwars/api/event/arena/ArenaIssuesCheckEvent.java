/*
 * A Bukkit event that carries the set of issues found for an arena and the sender who asked, if
 * any. The set is the caller's own, so listeners can add or remove issues in place. Issue defines
 * equality by message and detail, so the same problem reported twice is kept once.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Objects;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaIssuesCheckEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	/**
	 * Held and returned by reference, not copied.
	 */
	private final Set<Issue> issues;
	private final @Nullable CommandSender sender;
	
	public ArenaIssuesCheckEvent(Arena arena, Set<Issue> issues, @Nullable CommandSender sender){
		this.arena = arena;
		this.issues = issues;
		this.sender = sender;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public Set<Issue> getIssues(){
		return this.issues;
	}
	
	public @Nullable CommandSender getSender(){
		return this.sender;
	}
	
	/**
	 * True as soon as the set has any entry, including ones added by listeners.
	 */
	public boolean hasIssues(){
		return !this.issues.isEmpty();
	}
	
	/**
	 * One problem that keeps an arena from being enabled; {@link #getDetail()} is optional extra text.
	 */
	public static class Issue {
		
		private final String message;
		private final @Nullable String detail;
		
		/**
		 * The detail is left null.
		 */
		public Issue(String message){
			this(message, null);
		}
		
		public Issue(String message, @Nullable String detail){
			this.message = message;
			this.detail = detail;
		}
		
		public String getMessage(){
			return this.message;
		}
		
		public @Nullable String getDetail(){
			return this.detail;
		}
		
		@Override
		public boolean equals(Object obj){
			// instanceof is false for null, so equals(null) returns false.
			if(!(obj instanceof Issue))
				return false;
			
			final Issue other = (Issue) obj;
			
			// Objects.equals treats two null details as equal.
			return this.message.equals(other.message) && Objects.equals(this.detail, other.detail);
		}
		
		@Override
		public int hashCode(){
			// Hashes the same fields that equals compares, so equal issues land in the same hash
			// bucket.
			return Objects.hash(this.message, this.detail);
		}
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}

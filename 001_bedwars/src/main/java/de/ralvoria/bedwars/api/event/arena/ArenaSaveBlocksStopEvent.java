/*
 * Immutable Bukkit event reporting a finished block-saving run for an arena: the target file, the
 * time taken as a Duration, the executor and whether it succeeded. All five fields are set once in
 * the constructor and only exposed through getters.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.io.File;
import java.time.Duration;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaSaveBlocksStopEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	private final File file;
	private final Duration duration;
	/**
	 * Nullable, so listeners must null-check it before using it.
	 */
	private final @Nullable CommandSenderWrapper executor;
	/**
	 * The event is built the same way whatever this holds, so listeners should test it before
	 * relying on the file.
	 */
	private final boolean success;
	
	public ArenaSaveBlocksStopEvent(Arena arena, File file, Duration duration, @Nullable CommandSenderWrapper executor, boolean success){
		this.arena = arena;
		this.file = file;
		this.duration = duration;
		this.executor = executor;
		this.success = success;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public File getFile(){
		return this.file;
	}
	
	public Duration getDuration(){
		return this.duration;
	}
	
	public @Nullable CommandSenderWrapper getExecutor(){
		return this.executor;
	}
	
	public boolean isSuccess(){
		return this.success;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}

/*
 * A cancellable Bukkit event that carries the sender, the root CommandsCollection, the label and
 * the arguments of a command run, so listeners can inspect it or call it off.
 */
package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.api.command.CommandsCollection;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class CommandExecuteEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final CommandSender sender;
	private final CommandsCollection commandsCollection;
	private final String label;
	/**
	 * The array is stored and returned as it is, not copied. A listener that writes into it
	 * changes the array the caller passed in.
	 */
	private final String[] args;
	/**
	 * Starts out not cancelled; setCancelled may switch it either way.
	 */
	private boolean cancelled = false;
	
	public CommandExecuteEvent(CommandSender sender, CommandsCollection commandsCollection, String label, String[] args){
		this.sender = sender;
		this.commandsCollection = commandsCollection;
		this.label = label;
		this.args = args;
	}
	
	public CommandSender getSender(){
		return this.sender;
	}
	
	public CommandsCollection getCommandsCollection(){
		return this.commandsCollection;
	}
	
	public String getLabel(){
		return this.label;
	}
	
	public String[] getArgs(){
		return this.args;
	}
	
	@Override
	public boolean isCancelled(){
		return this.cancelled;
	}
	
	@Override
	public void setCancelled(boolean cancelled){
		this.cancelled = cancelled;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}

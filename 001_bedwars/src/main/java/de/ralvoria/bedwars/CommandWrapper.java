/*
 * Bukkit executor and tab completer that routes every call to a CommandHandler: the override
 * handler when one is set, otherwise the collection's handler. Before a command runs it fires a
 * CommandExecuteEvent, and a cancelled event stops it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.CommandHandler;
import de.ralvoria.bedwars.api.command.CommandsCollection;
import de.ralvoria.bedwars.api.event.CommandExecuteEvent;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

@Getter
@RequiredArgsConstructor
public class CommandWrapper implements CommandExecutor, TabExecutor {

	private final CommandsCollection commandsCollection;
	@Setter private CommandHandler overrideHandler;
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		final CommandExecuteEvent event = new CommandExecuteEvent(sender, this.commandsCollection, label, args);
		
		Bukkit.getPluginManager().callEvent(event);
		
		if(event.isCancelled())
			return true;
		
		// The handler receives the label with a leading slash, e.g. "/bw". Returning true in every
		// case keeps Bukkit from printing its own usage text.
		this.getHandler().onFire(sender, '/' + label, args);
		return true;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args){
		return this.getHandler().onAutocomplete(sender, args);
	}
	
	/**
	 * The handler is chosen on every call, so a newly set override takes effect on the next
	 * command.
	 */
	private CommandHandler getHandler(){
		return this.overrideHandler != null
				? this.overrideHandler
				: this.commandsCollection.getHandler();
	}
}

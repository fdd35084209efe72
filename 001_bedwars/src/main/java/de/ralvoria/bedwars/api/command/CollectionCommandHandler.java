/*
 * Dispatches a typed command through a CommandsCollection. onRegister must run first, because it
 * stores the collection that onFire and onAutocomplete look commands up in. onFire resolves the
 * first argument, checks the permission and the player-only flag, and then hands the remaining
 * arguments to that command's own handler. The usage string grows at each step, so nested
 * collections recurse with a longer path. mayUse is shared with HelpCommandHandler, so both hide
 * or refuse the same commands.
 */
package de.ralvoria.bedwars.api.command;

import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The handler of a {@link CommandsCollection}: runs the command named by the first argument with
 * the remaining ones, or shows the help when none is given or it is unknown.
 */
public class CollectionCommandHandler implements CommandHandler {
	
	/**
	 * Null until onRegister runs.
	 */
	private CommandsCollection collection;
	
	@Override
	public Plugin getPlugin(){
		// The handler belongs to the plug-in itself, as given by the API layer, not to the plug-in
		// that added the command.
		return BedwarsAPILayer.INSTANCE.getPlugin();
	}
	
	@Override
	public void onRegister(SubCommand command){
		if(!(command instanceof CommandsCollection))
			throw new IllegalArgumentException("Only usable for commands collections");
		
		this.collection = (CommandsCollection) command;
	}
	
	@Override
	public void onFire(CommandSender sender, String fullUsage, String[] args){
		// The lookup also matches aliases. With no arguments there is nothing to look up.
		final SubCommand command = args.length >= 1 ? this.collection.getCommand(args[0], true) : null;
		
		if(command == null){
			// The help gets no arguments, so an unknown command name is never read as a page
			// number, and the first page is shown.
			this.collection.getHelpCommand().onFire(sender, fullUsage, new String[0]);
			return;
		}
		
		// The permission is checked before the player-only flag, so a console without the
		// permission sees the permission message.
		if(!mayUse(sender, command)){
			BedwarsAPILayer.INSTANCE.newMessageInstance("No_Permissions", "You don't have permission to do this").send(sender);
			return;
		}
		
		// Only a Player passes a player-only command.
		if(command.isOnlyForPlayers() && !(sender instanceof Player)){
			BedwarsAPILayer.INSTANCE.newMessageInstance("OnlyAs_Player", "This command may only be used by players").send(sender);
			return;
		}
		
		// The usage is asked for this sender, so a handler's per-sender override is applied.
		final String usage = command.getUsage(CommandSenderWrapper.wrap(sender));
		
		// a command gets its whole usage (e.g. "/bw arena setlobby <arena>"), a collection only the path to it
		command.getHandler().onFire(sender, fullUsage + " " + command.getName()
				+ (command instanceof CommandsCollection || usage.isEmpty() ? "" : " " + usage), Arrays.copyOfRange(args, 1, args.length));
	}
	
	/**
	 * With zero or one argument, returns the names of the visible commands the sender may use that
	 * start with the typed text. The match ignores case, but the names keep their own case.
	 */
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		if(args.length <= 1){
			final String search = args.length == 1 ? args[0].toLowerCase(Locale.ROOT) : "";
			final List<String> names = new ArrayList<>();
			
			for(SubCommand command:this.collection.getCommands()){
				if(command.isVisible() && mayUse(sender, command) && command.getName().toLowerCase(Locale.ROOT).startsWith(search))
					names.add(command.getName());
			}
			
			return names;
		}
		
		// Deeper arguments go to the matched command's handler without the first one. Visibility
		// is not checked here, only the permission.
		final SubCommand command = this.collection.getCommand(args[0], true);
		
		if(command == null || !mayUse(sender, command))
			return Collections.emptyList();
		
		return command.getHandler().onAutocomplete(sender, Arrays.copyOfRange(args, 1, args.length));
	}
	
	/**
	 * A null permission lets everyone use the command.
	 */
	static boolean mayUse(CommandSender sender, SubCommand command){
		return command.getPermission() == null || sender.hasPermission(command.getPermission());
	}
}

/*
 * Holds a tree of named subcommands in which any child may itself be a group, giving nested
 * command paths. Each group keeps its children in an insertion-ordered map keyed by lowercased
 * name. New entries come through addCommand(name) or addCommandsCollection(name), which return
 * null for a taken name; the convenience overloads wrap them, throw on a taken name, and fill in
 * permission, player-only flag, aliases and usage. Lookup matches names case-insensitively and can
 * fall back to scanning aliases. Every group adds a hidden "help" entry when constructed and
 * lazily supplies a help handler bound to the plugin instance.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.command.CollectionCommandHandler;
import de.ralvoria.bedwars.api.command.CommandHandler;
import de.ralvoria.bedwars.api.command.CommandsCollection;
import de.ralvoria.bedwars.api.command.HelpCommandHandler;
import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class CommandGroup extends SubCommandImpl implements CommandsCollection {
	
	/**
	 * Keys are lowercased names, and LinkedHashMap keeps registration order, so getCommands
	 * returns children in the order they were added.
	 */
	private Map<String, SubCommand> commands = new LinkedHashMap<>();
	/**
	 * Null until set or first requested; getHelpCommand replaces it whenever its plugin is
	 * disabled.
	 */
	private CommandHandler helpCommand = null;
	
	public CommandGroup(final String name, final @Nullable CommandsCollection parent){
		super(name, parent);

		// The group's own handler is a CollectionCommandHandler; setHandler also calls its
		// onRegister with this group before the help entry exists.
		this.setHandler(new CollectionCommandHandler());

		// set help command
		this.addCommand("help", false, "[page]", new HelpCommand()).setVisible(false);
	}

	// ---------------------------------
	// Collection methods

	@Override
	public Collection<SubCommand> getCommands(){
		// A read-only view over the live map values, so later additions and removals show through
		// it.
		return Collections.unmodifiableCollection(this.commands.values());
	}

	@Override
	public de.ralvoria.bedwars.api.command.SubCommand addCommand(final String name){
		// The duplicate check uses exact names only (case-insensitive), not aliases. It returns
		// null instead of throwing so the overloads below can raise their own error.
		if(this.getCommand(name, false) != null)
			return null;

		final String nameLowercase = name.toLowerCase();
		final SubCommand cmd = new SubCommandImpl(nameLowercase, this);

		this.commands.put(nameLowercase, cmd);
		return cmd;
	}

	@Override
	@Nullable
	public CommandsCollection addCommandsCollection(final String name){
		if(this.getCommand(name, false) != null)
			return null;

		final String nameLowercase = name.toLowerCase();
		final CommandGroup collection = new CommandGroup(nameLowercase, this);

		this.commands.put(nameLowercase, collection);
		return collection;
	}

	@Override
	public boolean removeCommand(final SubCommand cmd){
		// The two-argument remove deletes only if the lowercased name maps to this very instance,
		// so a different command registered under the same name stays.
		return this.commands.remove(cmd.getName().toLowerCase(), cmd);
	}

	@Override
	@Nullable
	public SubCommand getCommand(final String name, final boolean searchAliases){
		final String nameLowercase = name.toLowerCase();
		final SubCommand cmd = this.commands.get(nameLowercase);
		
		// Aliases are scanned only after an exact name miss, and the first child in registration
		// order with a matching alias wins. For example, "HELP" hits the key "help" directly
		// without any scan.
		if(cmd == null && searchAliases){
			for(SubCommand sub: this.commands.values()){
				for(String alias: sub.getAliases()){
					if(alias.toLowerCase().equals(nameLowercase))
						return sub;
				}
			}
			
			return null;
		}
		
		return cmd;
	}

	@Override
	public CommandHandler getHelpCommand(){
		// A handler whose plugin has been disabled is dropped and replaced by a fresh
		// HelpCommandHandler tied to MBedwars.instance.
		if(this.helpCommand == null || !this.helpCommand.getPlugin().isEnabled()){
			this.setHelpCommand(new HelpCommandHandler() {
				@Override
				public Plugin getPlugin(){
					return MBedwars.instance;
				}
			});
		}
		
		return this.helpCommand;
	}

	@Override
	public void setHelpCommand(final CommandHandler handler){
		Validate.notNull(handler, "cmd");

		// Exceptions from onRegister are printed and swallowed, and the handler is stored anyway.
		try{
			handler.onRegister(this);
		}catch(Throwable e){
			e.printStackTrace();
		}

		this.helpCommand = handler;
	}

	@Override
	public String getUsage(){
		// Groups report no usage text of their own.
		return "";
	}
	
	// ---------------------------------
	// Other methods
	
	public SubCommand addCommand(final String name, final boolean onlyForPlayers, final String usage, final CommandHandler handler, final String... aliases){
		// Shorthand for the overload below with no required permission.
		return this.addCommand(name, null, onlyForPlayers, usage, handler, aliases);
	}

	public SubCommand addCommand(final String name, final @Nullable Permissions requiredPermission, final boolean onlyForPlayers, final String usage, final CommandHandler handler, final String... aliases){
		final SubCommand cmd = this.addCommand(name);
		
		if(cmd == null)
			throw new RuntimeException("Command \"" + name + "\" is already taken");

		// A null Permissions leaves the command without a permission node.
		cmd.setPermission(requiredPermission != null ? requiredPermission.get() : null);
		cmd.setOnlyForPlayers(onlyForPlayers);
		cmd.setHandler(handler);
		cmd.setAliases(aliases);
		cmd.setUsage(usage);
		return cmd;
	}

	public CommandGroup addCommand(final String name, final boolean onlyForPlayers, final String... aliases){
		return this.addCommand(name, null, onlyForPlayers, aliases);
	}

	public CommandGroup addCommand(final String name, final @Nullable Permissions requiredPermission, final boolean onlyForPlayers, final String... aliases){
		// Goes through addCommandsCollection, so the child is a nested group carrying its own
		// hidden help entry.
		final CommandsCollection collection = this.addCommandsCollection(name);

		if(collection == null)
			throw new RuntimeException("CommandsCollection \"" + name + "\" is already taken");

		collection.setPermission(requiredPermission != null ? requiredPermission.get() : null);
		collection.setOnlyForPlayers(onlyForPlayers);
		collection.setAliases(aliases);
		// The cast holds because addCommandsCollection always creates a CommandGroup.
		return (CommandGroup) collection;
	}
}

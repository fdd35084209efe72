package de.ralvoria.bedwars.api.command;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A command that holds further commands, e.g. the "arena" of "/bw arena setenabled". Names are not
 * case-sensitive.
 */
public interface CommandsCollection extends SubCommand {
	
	Collection<SubCommand> getCommands();
	
	/**
	 * @return the new command, or null when the name is taken
	 */
	@Nullable SubCommand addCommand(String name);
	
	/**
	 * @return the new collection, or null when the name is taken
	 */
	@Nullable CommandsCollection addCommandsCollection(String name);
	
	boolean removeCommand(SubCommand command);
	
	/**
	 * With searchAliases false, only the command's own name is matched.
	 */
	@Nullable SubCommand getCommand(String name, boolean searchAliases);
	
	/**
	 * Aliases are searched as well unless the two-argument form says otherwise.
	 */
	default @Nullable SubCommand getCommand(String name){
		return getCommand(name, true);
	}
	
	/**
	 * The handler that lists the commands of this collection.
	 */
	CommandHandler getHelpCommand();
	
	void setHelpCommand(CommandHandler handler);
}

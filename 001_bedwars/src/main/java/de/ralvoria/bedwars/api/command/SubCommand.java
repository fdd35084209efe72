package de.ralvoria.bedwars.api.command;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

/**
 * A command below /bw, e.g. the "join" of "/bw join".
 */
public interface SubCommand {
	
	String getName();
	
	/**
	 * The collection this command is in; null for the root collection.
	 */
	@Nullable CommandsCollection getParent();
	
	/**
	 * The whole command up to and including this one, e.g. "/bw arena setenabled".
	 *
	 * @param label the label of the root command, e.g. "bw"
	 */
	default String getFullName(String label){
		// Each level adds its name to its parent's. The root adds only "/" and the label, so an
		// alias typed for the root command carries through.
		final CommandsCollection parent = getParent();
		
		if(parent == null)
			return "/" + label;
		
		return parent.getFullName(label) + " " + getName();
	}
	
	String[] getAliases();
	
	/**
	 * Replaces the aliases as a whole.
	 */
	void setAliases(String... aliases);
	
	/**
	 * The arguments the command takes, as shown in the help, for the given sender.
	 */
	String getUsage(@Nullable CommandSenderWrapper sender);
	
	default String getUsage(){
		// Passes no sender, so no sender-specific usage can apply.
		return getUsage(null);
	}
	
	void setUsage(String usage);
	
	CommandHandler getHandler();
	
	void setHandler(CommandHandler handler);
	
	/**
	 * The permission needed to run the command; null when everyone may.
	 */
	@Nullable String getPermission();
	
	void setPermission(@Nullable String permission);
	
	boolean isOnlyForPlayers();
	
	void setOnlyForPlayers(boolean onlyForPlayers);
	
	/**
	 * Whether the command is listed in the help.
	 */
	boolean isVisible();
	
	void setVisible(boolean visible);
	
	/**
	 * Only when this is true does the help ask the handler for getContentAmount.
	 */
	boolean hasContentAmount();
	
	void setHasContentAmount(boolean hasContentAmount);
}

/*
 * Delegates both running and tab completion to the help command of the parent of the sub command
 * this handler was registered under.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.command.CommandSender;

public class HelpCommand extends SubCommand2 {

	/**
	 * Assigned in onRegister, which must run before either delegating method is used.
	 */
	private SubCommand subCommand;
	
	@Override
	public void onRegister(SubCommand subCommand){
		this.subCommand = subCommand;
	}
	
	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		this.subCommand.getParent().getHelpCommand().onFire(sender, label, args);
	}

	@Override
	public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args){
		return this.subCommand.getParent().getHelpCommand().onAutocomplete(sender, args);
	}
}

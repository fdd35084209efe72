package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Delegates running and completion to the parent's help command. It relies on onRegister having
 * run first.
 */
public class HelpCommand extends SubCommand2 {

	private SubCommand parameterCommand;
	
	@Override
	public void onRegister(SubCommand newCommand){
		this.parameterCommand = newCommand;
	}
	
	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		this.parameterCommand.getParent().getHelpCommand().onFire(sender, label, args);
	}

	@Override
	public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args){
		return this.parameterCommand.getParent().getHelpCommand().onAutocomplete(sender, args);
	}
}

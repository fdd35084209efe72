package de.ralvoria.bedwars.api.command;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A {@link CommandHandler} that gets the sender wrapped, so that it may also be run for senders on
 * other servers.
 */
public interface CommandHandlerWrappedSender extends CommandHandler {
	
	void onFire(CommandSenderWrapper sender, String fullUsage, String[] args);
	
	@Nullable List<String> onAutocomplete(CommandSenderWrapper sender, String[] args);
	
	/**
	 * Bukkit senders are wrapped and passed on, so implementations only write the wrapped
	 * overloads.
	 */
	@Override
	default void onFire(CommandSender sender, String fullUsage, String[] args){
		onFire(CommandSenderWrapper.wrap(sender), fullUsage, args);
	}
	
	@Override
	default @Nullable List<String> onAutocomplete(CommandSender sender, String[] args){
		// Autocomplete is wrapped the same way.
		return onAutocomplete(CommandSenderWrapper.wrap(sender), args);
	}
}

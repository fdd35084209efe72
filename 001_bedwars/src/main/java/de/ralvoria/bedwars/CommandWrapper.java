package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.CommandHandler;
import de.ralvoria.bedwars.api.command.CommandsCollection;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lombok.Getter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * The executor and tab completer of the plugin's commands (/mbedwars, /bw, /bedwars). It hands
 * everything to the root command group, unless a listener has been set (e.g. the one of the
 * initial setup), which then gets every call instead.
 */
public class CommandWrapper implements CommandExecutor, TabCompleter {

	private final CommandGroup root;
	@Getter @Nullable private CommandHandler listener;

	public CommandWrapper(CommandGroup root){
		this.root = root;
	}

	public CommandsCollection getCommandsCollection(){
		return this.root;
	}

	public CommandsCollection getRootCollection(){
		return this.root;
	}

	/**
	 * Makes the given handler receive all commands and completions in place of the command tree.
	 * null gives them back to the tree.
	 */
	public void setListener(@Nullable CommandHandler listener){
		if(listener != null){
			try{
				listener.onRegister(this.root);
			}catch(Throwable e){
				e.printStackTrace();
			}
		}

		this.listener = listener;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		final String fullUsage = "/" + label.toLowerCase(Locale.ROOT);

		try{
			if(this.listener != null)
				this.listener.onFire(sender, fullUsage, args);
			else
				this.root.getHandler().onFire(sender, fullUsage, args);
		}catch(Exception e){
			MessageBuilder.ofConfig(Message.Error_Occurred).send(sender);
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args){
		final List<String> list;

		try{
			if(this.listener != null)
				list = this.listener.onAutocomplete(sender, args);
			else
				list = this.root.getHandler().onAutocomplete(sender, args);
		}catch(Exception e){
			e.printStackTrace();
			return Collections.emptyList();
		}

		return list != null ? list : Collections.emptyList();
	}
}

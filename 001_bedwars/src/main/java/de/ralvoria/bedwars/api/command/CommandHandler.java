package de.ralvoria.bedwars.api.command;

import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * What a {@link SubCommand} does when it's run.
 */
public interface CommandHandler {
	
	/**
	 * The plug-in that provides this handler. A command whose handler's plug-in is disabled does
	 * nothing.
	 */
	Plugin getPlugin();
	
	/**
	 * Called when this handler is set for a command.
	 */
	void onRegister(SubCommand command);
	
	/**
	 * @param fullUsage what was typed up to and including this command, starting with "/"
	 * @param args the arguments after this command
	 */
	void onFire(CommandSender sender, String fullUsage, String[] args);
	
	/**
	 * @return the proposals for the last argument, or null for none
	 */
	@Nullable List<String> onAutocomplete(CommandSender sender, String[] args);
	
	/**
	 * The usage shown to the given sender instead of the command's own one, or null to keep that.
	 */
	default @Nullable String getOverridingUsage(CommandSenderWrapper sender){
		return null;
	}
	
	/**
	 * The number of entries the command lists (shown next to it in the help when the command has
	 * a content amount), or null for none.
	 */
	default @Nullable Integer getContentAmount(CommandSender sender){
		return null;
	}
	
	
	/**
	 * A handler that does nothing; it takes the place of a missing one.
	 */
	class Silent implements CommandHandler {
		
		/**
		 * The only instance, as the constructor is private; it holds no state, so one shared
		 * object serves every command without a handler.
		 */
		public static final Silent INSTANCE = new Silent();
		
		private Silent(){ }
		
		@Override
		public Plugin getPlugin(){
			// Reports the API layer's plug-in, so a command holding the silent handler counts as
			// usable while that plug-in is enabled.
			return BedwarsAPILayer.INSTANCE.getPlugin();
		}
		
		@Override
		public void onRegister(SubCommand command){ }
		
		@Override
		public void onFire(CommandSender sender, String fullUsage, String[] args){ }
		
		@Override
		public List<String> onAutocomplete(CommandSender sender, String[] args){
			// An empty list here means the same to callers as null: no proposals.
			return Collections.emptyList();
		}
	}
}

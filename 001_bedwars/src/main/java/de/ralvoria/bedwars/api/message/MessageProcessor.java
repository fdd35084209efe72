package de.ralvoria.bedwars.api.message;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Turns a {@link Message} into the text that a receiver gets. Another plug-in may set its own one
 * with {@link MessageAPI#setProcessor(MessageProcessor)}.
 */
public abstract class MessageProcessor {
	
	public abstract Plugin getPlugin();
	
	/**
	 * @param rawMessage the text of the message in the given language, see {@link Message#getRawMessage(String)}
	 * @param locale the language of the receiver, null for the default one
	 */
	public abstract String process(String rawMessage, Message message, @Nullable String locale);
	
	/**
	 * Puts the message together in the language of the sender, as far as he is a player whose
	 * language is known.
	 *
	 * @param ignorePlayerLocale true to use the default language even for a player
	 */
	public String process(@Nullable CommandSender sender, Message message, boolean ignorePlayerLocale){
		// null means the default language; it stays so for non-players, when ignorePlayerLocale is
		// set, or when no locale is fetched.
		String locale = null;
		
		if(sender instanceof Player && !ignorePlayerLocale){
			final Locale playerLocale = MessageAPI.get().getLocaleFetcher().fetch((Player) sender);
			
			if(playerLocale != null)
				locale = playerLocale.toString().toLowerCase(Locale.ROOT);
		}
		
		// The raw text is fetched for the same locale that process receives, so both stay in the
		// same language.
		return process(message.getRawMessage(locale), message, locale);
	}
	
	/**
	 * Whether this is the processor of the plug-in itself.
	 */
	public boolean isDefault(){
		// Compares by identity with the current default processor.
		return this == MessageAPI.get().getDefaultProcessor();
	}
}

package de.ralvoria.bedwars.api.message;

import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import org.bukkit.command.CommandSender;

/**
 * A text for players: a message of the language files, or a given text, with placeholders. The
 * text is put together for each receiver, in his language. Instances may come from a pool; once
 * {@link #free()}d, an instance may no longer be used.
 */
public interface Message extends Cloneable {
	
	/**
	 * The text in the given language, before the placeholders are inserted.
	 */
	String getRawMessage(@Nullable String locale);
	
	/**
	 * What this message was made of: "%key%" for a message of the language files, or the text.
	 */
	String getInputString();
	
	/**
	 * The text used when the language files don't know the message, if one was given.
	 */
	@Nullable String getDefaultString();
	
	Message placeholder(String key, String value);
	
	Message placeholder(String key, Object value);
	
	/**
	 * Same as placeholder(key, Object), routed through that overload.
	 */
	default Message numberPlaceholder(String key, Number value){
		return placeholder(key, value);
	}
	
	@Nullable String getPlaceholder(String key);
	
	void clearPlaceholders();
	
	/**
	 * With freeAfter true the instance goes back to the pool after building and must not be used
	 * again.
	 */
	String done(@Nullable CommandSender sender, boolean freeAfter);
	
	String done(@Nullable CommandSender sender);
	
	String done(@Nullable CommandSenderWrapper sender, boolean freeAfter);
	
	String done(@Nullable CommandSenderWrapper sender);
	
	String done(@Nullable RemotePlayer player, boolean freeAfter);
	
	String done(@Nullable RemotePlayer player);
	
	String done(String locale, boolean freeAfter);
	
	default String done(String locale){
		// Frees by default, so one-off messages return to the pool; pass false to keep using the
		// instance.
		return done(locale, true);
	}
	
	void send(CommandSender sender, boolean freeAfter);
	
	default void send(CommandSender sender){
		// Frees by default like done(locale); call send(sender, false) to send the same instance
		// again.
		send(sender, true);
	}
	
	void send(CommandSenderWrapper sender, boolean freeAfter);
	
	default void send(CommandSenderWrapper sender){
		// Also frees by default.
		send(sender, true);
	}
	
	void send(RemotePlayer player, boolean freeAfter);
	
	default void send(RemotePlayer player){
		// Also frees by default.
		send(player, true);
	}
	
	/**
	 * A copy that takes part in the pool.
	 */
	Message clone();
	
	/**
	 * A copy that is not taken from the pool and therefore never freed.
	 */
	Message cloneNonUpcyable();
	
	/**
	 * Gives this instance back to the pool.
	 *
	 * @return false when it had been freed already or isn't pooled
	 */
	boolean free();
	
	boolean isFreed();
}

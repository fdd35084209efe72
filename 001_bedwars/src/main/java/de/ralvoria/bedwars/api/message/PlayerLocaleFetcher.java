package de.ralvoria.bedwars.api.message;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Finds out the language of a player. Another plug-in may set its own one with
 * {@link MessageAPI#setLocaleFetcher(PlayerLocaleFetcher)}.
 */
public abstract class PlayerLocaleFetcher {
	
	public abstract Plugin getPlugin();
	
	/**
	 * @return the language of the player, or null when it isn't known
	 */
	public abstract @Nullable Locale fetch(Player player);
	
	/**
	 * The language of the player as the client names it (e.g. "en_us").
	 */
	public @Nullable String fetchAsString(Player player){
		final Locale locale = fetch(player);
		
		// A null locale gives null, not the text "null", so callers can tell an unknown language
		// apart.
		return locale != null ? locale.toString() : null;
	}
	
	/**
	 * Whether this is the fetcher of the plug-in itself.
	 */
	public boolean isDefault(){
		// Compares by identity, so only the very instance the MessageAPI holds as default counts,
		// not an equal copy.
		return this == MessageAPI.get().getDefaultLocaleFetcher();
	}
}

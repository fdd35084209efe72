package de.ralvoria.bedwars.api.hook;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;

/**
 * Connects to a plug-in that lets players play under another name.
 */
public interface NicknamingHook extends Hook {
	
	/**
	 * @return the name the player is shown with, or null when he has no nickname
	 */
	@Nullable String getNickname(Player player);
	
	/**
	 * @return the player's own name, or null when it can't be found out
	 */
	@Nullable String getRealName(Player player);
	
	default boolean hasNickname(Player player){
		// Any non-null nickname counts, even one that equals the real name.
		return getNickname(player) != null;
	}
}

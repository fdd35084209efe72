/*
 * Yields the chat colour code of the viewer's team, so the text after it takes that colour.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.util.PlaceholderContext;

import org.bukkit.ChatColor;

public class TeamColorPlaceholder extends PlayerPlaceholder {
	
	public static TeamColorPlaceholder INSTANCE = new TeamColorPlaceholder();

	@Override
	public String getValue(final PlaceholderContext context){
		// Without a team, the bold code is returned in place of a colour.
		if(context.getTeam() == null)
			return ChatColor.BOLD.toString();
		else
			return context.getTeam().getChatColor().toString();
	}
}

/*
 * Shows the viewer's team name.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.PlaceholderContext;

public class TeamNamePlaceholder extends PlayerPlaceholder {
	
	public static TeamNamePlaceholder INSTANCE = new TeamNamePlaceholder();

	@Override
	public String getValue(final PlaceholderContext context){
		// A player with no team gets the spectator message, localised for that player.
		if(context.getTeam() == null)
			return MessageBuilder.fromMessages(Message.Spectator).done(context.getPlayer());
		else
			return context.getTeam().getName();
	}
}

/*
 * Fills a per-player placeholder with whether the viewer's team still has its bed, and localises
 * the text for that player through the message builder.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.PlaceholderContext;

import org.bukkit.entity.Player;

public class BedStatePlaceholder extends PlayerPlaceholder {
	
	public static BedStatePlaceholder INSTANCE = new BedStatePlaceholder();

	@Override
	public String getValue(final PlaceholderContext context){
		final Arena2 arena = context.getArena();
		final Team team = context.getTeam();
		final Player player = context.getPlayer();
		
		// A player without a team gets a literal question mark. Otherwise the arena's set of
		// destroyed-bed teams decides which of the two messages is shown.
		if(team == null)
			return "?";
		else if(arena.getGameData().getDestroyedBedTeams().contains(team))
			return MessageBuilder.fromMessages(Message.Scoreboard_BedState_Destroyed).done(player);
		else
			return MessageBuilder.fromMessages(Message.Scoreboard_BedState_Alive).done(player);
	}
}

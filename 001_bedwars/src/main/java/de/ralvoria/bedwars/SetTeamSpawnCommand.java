/*
 * Sets a team's spawn point in an arena to the sender's current location. The team comes from all
 * arguments joined by spaces, and the arena is the single one containing the sender's position.
 * The arena must use the normal regeneration type and already have the team enabled; only then is
 * the spawn replaced and the arena saved.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetTeamSpawnCommand extends SubCommand2 {
	
	@Override
	public void onFire(CommandSender sender, String label, String[] args) {
		// check
		if(args.length < 1){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", label)
				.send(sender);
			return;
		}
		
		// find color
		final String name = String.join(" ", args);
		// An unknown team name stops the command before any arena lookup.
		final Team team = Team.getByName(name);
		
		if(team == null){
			MessageBuilder.ofConfig(Message.NotAvailable_Color)
				.setPlaceholder("color", name)
				.send(sender);
			return;
		}
		
		// find arenas at pos
		final Location location = ((Player) sender).getLocation();
		final List<Arena2> arenas = ServiceRegistry.arenaManager.getArenasAt(location);
		
		if(arenas.isEmpty()){
			MessageBuilder.ofConfig(Message.NoArenaAtPos)
				.send(sender);
			return;
		}
		
		// Overlapping arenas at one point are refused and listed, since the target arena would be
		// ambiguous.
		if(arenas.size() >= 2){
			MessageBuilder.ofConfig(Message.MultipleArenasAtPos)
				.setPlaceholder("arenas", String.join(", ", arenas.stream()
					.map(arena -> arena.getName())
					.toArray(String[]::new)))
				.send(sender);
			return;
		}
		
		// change
		final Arena2 arena = arenas.get(0);

		if(!arena.getRegenerationType().isNormal()){
			MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
				.setPlaceholder("type", arena.getRegenerationType().name())
				.setPlaceholder("name", arena.getName())
				.send(sender);
			return;
		}
		
		// A spawn can only be set for teams already enabled in the arena, and the refusal passes
		// the team's display name and color.
		if(!arena.getTeamSpawns().getEnabledTeams().contains(team)){
			MessageBuilder.ofConfig(Message.Team_NotAddedYet)
				.setPlaceholder("team", team.getDisplayName(sender))
				.setPlaceholder("teamcolor", team.getBungeeChatColor() + "")
				.setPlaceholder("arena", arena.getName())
				.send(sender);
			return;
		}
		
		// The spawn is stored as an XYZYP built from the location and saved right away so the
		// change persists.
		arena.getTeamSpawns().setTeamSpawn(new XYZYP(location), team);
		arena.save();
		
		// msg
		MessageBuilder.ofConfig(Message.Changed_TeamSpawn)
			.setPlaceholder("color", team.getDisplayName(sender))
			.setPlaceholder("colorcode", team.getBungeeChatColor() + "")
			.send(sender);
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		// Completion treats the whole argument list as one team name and passes the index of the
		// last word.
		if(args.length == 0)
			return completeTeams(sender);
		else
			return completeTeams(sender, String.join(" ", args), args.length-1);
	}
}

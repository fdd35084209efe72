/*
 * Teleports the sending player to a team's stored spawn point in a named arena. The first argument
 * names the arena, and the rest, joined by spaces, name the team. The checks run in order: the
 * arena exists, the team exists, the regeneration type is normal, a world is set, the team is
 * enabled and a spawn is stored. Any failure sends its own message and stops the command.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TeleportTeamSpawnCommand extends SubCommand2 {
	
	@Override
	public void onFire(CommandSender sender, String label, String[] args) {
		// check
		if(args.length < 2){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", label)
				.send(sender);
			return;
		}
		
		// find arena
		Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(args[0]);
		
		if(arena == null){
			Message.sendArenaNotFound(sender, args[0]);
			return;
		}
		
		// find color
		final String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
		final Team team = Team.getByName(name);
		
		if(team == null){
			MessageBuilder.ofConfig(Message.NotAvailable_Color)
				.setPlaceholder("color", name)
				.send(sender);
			return;
		}
		
		// teleport
		if(!arena.getRegenerationType().isNormal()){
			MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
				.setPlaceholder("type", arena.getRegenerationType().name())
				.setPlaceholder("name", arena.getName())
				.send(sender);
			return;
		}

		// Without a world the spawn cannot be turned into a Location, so a setup hint is sent
		// instead.
		if(arena.getWorld() == null){
			arena.sendSetupHint(sender);
			return;
		}
		
		if(!arena.getTeamSpawns().getEnabledTeams().contains(team)){
			MessageBuilder.ofConfig(Message.Team_NotAddedYet)
				.setPlaceholder("team", team.getDisplayName(sender))
				.setPlaceholder("teamcolor", team.getBungeeChatColor() + "")
				.setPlaceholder("arena", arena.getName())
				.send(sender);
			return;
		}
		
		final XYZYP spawnLocation = arena.getTeamSpawns().getTeamSpawn(team);
		
		// An enabled team may still have no stored spawn, which getTeamSpawn reports as null.
		if(spawnLocation == null){
			MessageBuilder.ofConfig(Message.TeamSpawn_NotYet)
				.setPlaceholder("team", team.getDisplayName(sender))
				.setPlaceholder("arena", arena.getName())
				.send(sender);
			return;
		}
		
		((Player) sender).teleport(spawnLocation.toLocation(arena.getWorld()));
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		// The first argument completes arena names; from the second on, the remaining words are
		// completed as one team name, with args.length - 1 as the word index.
		if(args.length == 0)
			return completeArenas();
		else if(args.length == 1)
			return completeArenas(args[0]);
		else
			return completeTeams(sender, String.join(" ", Arrays.copyOfRange(args, 1, args.length)), args.length-1);
	}
}

/*
 * Spawns a persistent team selector hologram at the player's exact location for the team named by
 * the arguments. All arguments are joined with single spaces before Team.getByName, so a name
 * typed as several words, such as "a b", is looked up as one string. Autocomplete passes the same
 * joined text and the last argument's index to completeTeams.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TeamSelectorCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		if(args.length < 1){
			MessageBuilder.ofConfig(Message.Usage)
					.setPlaceholder("usage", label)
					.send(sender);
			return;
		}

		final String color = String.join(" ", args);
		final Team team = Team.getByName(color);

		if(team == null){
			MessageBuilder.ofConfig(Message.NotAvailable_Color)
				.setPlaceholder("color", color)
				.send(sender);

			return;
		}

		final Player player = (Player) sender;

		final HologramEntity holo = Registries.worlds
				.find(player.getWorld().getName())
				.get()
				.spawnHologram(HologramControllerType.TEAM_SELECTOR, player.getLocation());

		// set controller
		final TeamSelectorHologramController controller = (TeamSelectorHologramController) holo.getController();

		holo.setPersistent(true);
		// The team is set before applyProperties, so the applied properties use it.
		controller.setTeam(team);
		controller.applyProperties();

		// send msg
		MessageBuilder.ofConfig(Message.Spawned_TeamSelectVillager)
				.send(sender);
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		if(args.length == 0)
			return completeTeams(sender);
		else
			return completeTeams(sender, String.join(" ", args), args.length-1);
	}
}

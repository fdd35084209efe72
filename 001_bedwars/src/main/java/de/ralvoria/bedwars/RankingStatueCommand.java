/*
 * Spawns a persistent ranking statue hologram for place 1, 2 or 3 at the player's position. After
 * the usage, integer and range checks, the position's x and z are snapped to quarter-block steps.
 * The hologram is then spawned in the player's world, and its controller gets the place before
 * applyProperties. Autocomplete offers the three places.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RankingStatueCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args) {
		if(args.length < 1){
			MessageBuilder.ofConfig(Message.Usage)
					.setPlaceholder("usage", label)
					.send(sender);
			return;
		}else if(!NumberFormatter.isInt(args[0])){
			MessageBuilder.ofConfig(Message.Number_NotOne)
					.setPlaceholder("number", args[0])
					.send(sender);
			return;
		}

		final int place = Integer.parseInt(args[0]);

		if(place < 1 || place > 3){
			MessageBuilder.ofConfig(Message.Unknown_Place)
					.setPlaceholder("place", place)
					.send(sender);
			return;
		}

		final Player player = (Player) sender;
		final Location loc = player.getLocation();

		// snap x and z to quarter blocks
		loc.setX(Math.floor(loc.getX()) + Math.round((loc.getX() - Math.floor(loc.getX()))*4D) / 4D);
		// z is rounded the same way as x: the fractional part goes to the nearest quarter. For
		// example, 10.3 becomes 10.25, 10.9 becomes 11.0 and -2.9 becomes -3.0. y, yaw and pitch
		// are unchanged.
		loc.setZ(Math.floor(loc.getZ()) + Math.round((loc.getZ() - Math.floor(loc.getZ()))*4D) / 4D);

		final HologramEntity holo = Registries.worlds
				.find(player.getWorld().getName())
				.get()
				.spawnHologram(HologramControllerType.RANKING_STATUE, loc);

		// set controller
		final RankingStatueHologramController controller = (RankingStatueHologramController) holo.getController();

		holo.setPersistent(true);
		// setPlace comes before applyProperties, so the applied properties use the new place.
		controller.setPlace(place);
		controller.applyProperties();

		// send msg
		MessageBuilder.ofConfig(Message.Spawn_Ranking)
				.setPlaceholder("place", place)
				.send(sender);
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		if(args.length == 0)
			return Arrays.asList("1", "2", "3");
		else if(args.length == 1)
			return completeFrom(args[0], "1", "2", "3");

		return Collections.emptyList();
	}

}

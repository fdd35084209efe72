/*
 * Handles a sub-command that puts an item spawner of a named type on the block the player stands
 * on. It finds the type from all arguments, needs exactly one arena whose region holds that block,
 * and refuses arenas whose regeneration type is not normal. Then it adds the spawner and stores
 * the arena. Each failed step sends its configured message and stops the command.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Places an item spawner of the given type on the block the sender stands on, in the arena the
 * sender is in.
 */
public class AddSpawnerCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		final Player player = (Player) sender;

		if(args == null || args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
					.setPlaceholder("usage", label)
					.send(sender);
			return;
		}

		// The arguments are joined with spaces, so args ["Iron", "Gold"] are looked up as the
		// single name "Iron Gold".
		final Spawner2 type = Spawner2.findByName(String.join(" ", args), sender);

		if(type == null){
			MessageBuilder.ofConfig(Message.Unknown_Spawner)
					.setPlaceholder("spawner", String.join(" ", args))
					.send(sender);
			return;
		}

		// Using the block's location gives whole-number coordinates, so the spawner and the arena
		// lookup both use the block grid, not the player's exact position.
		final Location location = player.getLocation().getBlock().getLocation();
		final List<Arena2> arenas = ServiceRegistry.arenaManager.getArenasAt(location);

		if(arenas.isEmpty()){
			MessageBuilder.ofConfig(Message.NoArenaAtPos).send(sender);
			return;
		}

		// Regions may overlap; with two or more matches the command stops and lists their names
		// joined by ", ".
		if(arenas.size() >= 2){
			MessageBuilder.ofConfig(Message.MultipleArenasAtPos)
					.setPlaceholder("arenas", arenas.stream().map(Arena2::getName).collect(Collectors.joining(", ")))
					.send(sender);
			return;
		}

		final Arena2 arena = arenas.get(0);

		if(!arena.getRegenerationType().isNormal()){
			MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
					.setPlaceholder("type", arena.getRegenerationType().name())
					.setPlaceholder("name", arena.getName())
					.send(sender);
			return;
		}

		// The spawner is added first and the arena saved after, so the stored file includes it.
		arena.addSpawner(DropSpawner.create(type, arena, new XYZ(location)));
		arena.save();

		MessageBuilder.ofConfig(Message.SpecialBlock_Added)
				.setPlaceholder("type", ChatColor.stripColor(type.getName(sender)))
				.send(sender);
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		// With no argument yet, every spawner name is offered; with one, the partial text is
		// passed on; later arguments get no suggestions.
		if(args.length == 0)
			return completeSpawners();
		else if(args.length == 1)
			return completeSpawners(args[0]);

		return Collections.emptyList();
	}
}

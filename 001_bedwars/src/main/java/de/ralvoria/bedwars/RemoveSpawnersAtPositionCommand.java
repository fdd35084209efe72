/*
 * Removes the drop spawners at the sender's current position in the one arena that contains that
 * point, saves the arena and reports how many were removed. The position must fall inside exactly
 * one arena of normal regeneration type, and zero or several matching arenas stop the command with
 * a message.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RemoveSpawnersAtPositionCommand extends SubCommand2 {
	
	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		// The sender is cast to Player to get a position, so this requires a player sender.
		final Location location = ((Player) sender).getLocation();
		
		// find arenas at pos
		final List<Arena2> arenas = ServiceRegistry.arenaManager.getArenasAt(location);
		
		if(arenas.isEmpty()){
			MessageBuilder.ofConfig(Message.NoArenaAtPos)
				.send(sender);
			return;
		}
		
		// Overlapping arenas are listed by name instead of picking one to change.
		if(arenas.size() >= 2){
			MessageBuilder.ofConfig(Message.MultipleArenasAtPos)
				.setPlaceholder("arenas", String.join(", ", arenas.stream()
					.map(arena -> arena.getName())
					.toArray(String[]::new)))
				.send(sender);
			return;
		}
		
		// remove
		final Arena2 arena = arenas.get(0);

		if(!arena.getRegenerationType().isNormal()){
			MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
				.setPlaceholder("type", arena.getRegenerationType().name())
				.setPlaceholder("name", arena.getName())
				.send(sender);
			return;
		}

		final DropSpawner[] spawners = arena.getSpawnersAt(location);

		// All matches are removed before a single save, and the reported number is the array
		// length, which may be zero.
		Arrays.stream(spawners).forEach(spawner -> spawner.remove());
		arena.save();
		
		// msg
		MessageBuilder.ofConfig(Message.Removed_Spawners)
			.setPlaceholder("number", NumberFormatter.formatNumber(spawners.length))
			.setPlaceholder("arena", arena.getName())
			.send(sender);
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		return Collections.emptyList();
	}
}

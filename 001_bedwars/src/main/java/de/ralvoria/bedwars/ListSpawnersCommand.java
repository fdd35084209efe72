/*
 * Reports how many placed spawners of each registered drop type a named arena holds. The arena
 * name is all arguments joined by spaces, and only arenas with a normal regeneration type are
 * accepted.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class ListSpawnersCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args) {
		// check
		if(args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", label)
				.send(sender);
			return;
		}
		
		// find arena
		final String name = String.join(" ", args);
		final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(name);
		
		if(arena == null){
			Message.sendArenaNotFound(sender, name);
			return;
		}

		// Other regeneration types are rejected before any spawners are read.
		if(!arena.getRegenerationType().isNormal()){
			MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
				.setPlaceholder("type", arena.getRegenerationType().name())
				.setPlaceholder("name", arena.getName())
				.send(sender);
			return;
		}
		
		// msg
		MessageBuilder.ofConfig(Message.List_Spawners)
			.setPlaceholder("arena", arena.getName())
			.setPlaceholder("spawners", String.join(", ", Registries.dropTypes.getValues().stream()
				.map(spawner -> ChatColor.stripColor(spawner.getName(sender)) + " [" + arena.getSpawners().stream()
					.filter(placed -> placed.getDropType() == spawner)
					.count() + "]")
				.toArray(String[]::new)))
			.send(sender);
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		if(args.length == 0)
			return completeArenas();
		else if(args.length == 1)
			return completeArenas(args[0]);
		else
			return Collections.emptyList();
	}

	@Override
	public Integer getContentAmount(CommandSender sender){
		// The content amount is the number of drop types, which equals the number of entries in
		// the message.
		return Registries.dropTypes.size();
	}
}

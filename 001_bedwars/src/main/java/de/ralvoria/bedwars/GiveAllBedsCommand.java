/*
 * Gives the executing player one team item for each team enabled in a named arena, then confirms
 * with the arena name. All arguments are joined with spaces to form the arena name, so names
 * containing spaces work. Completion suggests arena names only for the first argument.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class GiveAllBedsCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		// check
		if(args.length < 1){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", label)
				.send(sender);
			return;
		}
		
		// find arena
		final String name = String.join(" ", args);
		// Only locally known arenas are searched, and a null result ends the command with a
		// not-found message.
		final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(name);
		
		if(arena == null){
			Message.sendArenaNotFound(sender, name);
			return;
		}
		
		// give
		final Player player = (Player) sender;
		
		// One item is created per enabled team for this player, so an arena with four enabled
		// teams yields four items.
		for(final Team team: arena.getTeamSpawns().getEnabledTeams()){
			final ItemStack item = team.newItemInstance(player);
			
			BukkitLookup.giveItems(player, item);
		}
		
		// message
		MessageBuilder.ofConfig(Message.GetAllBeds)
			.setPlaceholder("arena", arena.getName())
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
}

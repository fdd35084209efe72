/*
 * Looks up a team by the space-joined arguments and hands the sender that team's item, then
 * reports the team's display name in its chat color.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class GiveBedCommand extends SubCommand2 {
	
	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		// check
		if(args.length < 1){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", label)
				.send(sender);
			return;
		}
		
		// find color
		final String name = String.join(" ", args);
		// Joining all arguments lets team names with spaces match, and an unknown name returns
		// null and is echoed back unchanged.
		final Team team = Team.getByName(name);
		
		if(team == null){
			MessageBuilder.ofConfig(Message.NotAvailable_Color)
				.setPlaceholder("color", name)
				.send(sender);
			return;
		}
		
		// give
		final ItemStack item = team.newItemInstance(sender);

		// The sender is cast to Player here, so this command requires a player sender.
		BukkitLookup.giveItems((Player) sender, item);
		
		// message
		MessageBuilder.ofConfig(Message.Get_Bed)
			.setPlaceholder("color", team.getDisplayName(sender))
			.setPlaceholder("colorcode", team.getBungeeChatColor() + "")
			.send(sender);
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		// Completion receives the joined text and the index of the word being typed, so args
		// "dark" and "bl" give "dark bl" with index 1.
		if(args.length == 0)
			return completeTeams(sender);
		else
			return completeTeams(sender, String.join(" ", args), args.length-1);
	}
}

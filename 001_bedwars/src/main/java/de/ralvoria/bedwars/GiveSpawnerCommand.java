/*
 * Gives a spawner type's drop items to a player. The arguments are type, an optional amount and an
 * optional target, with the amount defaulting to one and the target to the sender. The spawner
 * type is resolved first, then the target, then the amount, and each dropping item stack is
 * multiplied by the amount before it is handed out. The SubCommand passed to onRegister is kept so
 * the usage text can show the full command path.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class GiveSpawnerCommand extends SubCommand2 {

	/**
	 * Set in onRegister and read only to build the usage line for non-player senders.
	 */
	private SubCommand subCommand;

	@Override
	public void onRegister(SubCommand subCommand) {
		super.onRegister(subCommand);

		this.subCommand = subCommand;
	}

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		// check
		if(args.length <= 2 && !(sender instanceof Player)){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", subCommand.getFullName(getBukkitLabel(label)) + " <type> <amount> <target>")
				.send(sender);
			return;
		}

		if(args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", label)
				.send(sender);
			return;
		}
		
		// find spawner type
		final Spawner2 spawner = Spawner2.findByName(args[0], sender);
		
		if(spawner == null){
			MessageBuilder.ofConfig(Message.Unknown_Spawner)
				.setPlaceholder("spawner", args[0])
				.send(sender);
			return;
		}
		
		// find player
		Player player = null;

		// A third argument picks another online player; otherwise the sender is the target, and
		// the first check guarantees that it is a player in that case.
		if(args.length >= 3){
			player = BukkitLookup.getPlayerByName(args[2]);

			if(player == null){
				MessageBuilder.ofConfig(Message.NotFound_Player)
					.setPlaceholder("player", args[2])
					.send(sender);
				return;
			}
		}else{
			player = (Player) sender;
		}

		// find amount
		int amount = 1;

		// A non-numeric amount falls back to 1 without a message, so "iron abc" gives one set.
		if(args.length >= 2 && NumberFormatter.isInt(args[1]))
			amount = Integer.valueOf(args[1]);

		// give
		for(final ItemStack stack: spawner.getDroppingMaterials()){
			// Each stack's own count is scaled, so a stack of 2 with amount 5 gives 10 items.
			stack.setAmount(stack.getAmount() * amount);
			
			BukkitLookup.giveItems(player, stack);
		}
		
		// msg
		MessageBuilder.ofConfig(Message.Give_Spawner)
			.setPlaceholder("amount", amount + "")
			.setPlaceholder("spawner", spawner.getName())
			.setPlaceholder("target", player.getName())
			.send(player);
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		// Completion covers the spawner type for the first argument and the player name for the
		// third, while the amount gets no suggestions.
		if(args.length == 0)
			return completeSpawners();
		else if(args.length == 1)
			return completeSpawners(args[0]);
		else if(args.length == 3)
			return completePlayers(args[2]);
		else
			return Collections.emptyList();
	}
}

/*
 * Joins a player to an arena by name. The player is the sender by default, or another online
 * player when the sender holds the admin permission. If the joined input contains a percent sign,
 * the arena name runs up to the first space after the last '%' and the rest is the player name.
 * Otherwise the first argument is the arena and the second is the player. The player is resolved
 * through RemoteAPI, and the join goes through the arena manager with the COMMAND cause.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.List;

public class AddPlayerCommand extends RemoteArenaCommandHandler {

	/**
	 * Set on registration and used to build the full command name in the console usage message.
	 */
	private SubCommand subCommand;

	@Override
	public void onRegister(SubCommand newCommand){
		super.onRegister(newCommand);

		this.subCommand = newCommand;
	}

	@Override
	public void onFire(CommandSenderWrapper sender, String label, String[] args){
		if(args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
					.setPlaceholder("usage", label)
					.send(sender);
			return;
		}

		// Example: args ["my", "%x", "Steve"] join to "my %x Steve". The last '%' is at 3, so
		// part1 is "my %" and part2 is "x Steve". The arena becomes "my %x" and the player becomes
		// "Steve".
		final String rawInput = String.join(" ", args);
		String arenaName, rawPlayer = null;

		{
			final int percentLastI = rawInput.lastIndexOf("%");

			if(percentLastI != -1){
				// True only when '%' is the last character, e.g. "arena%", which leaves nothing
				// after it, so the whole input is the arena.
				if(percentLastI + 2 > rawInput.length()){
					arenaName = rawInput;
				}else {
					final String part1 = rawInput.substring(0, percentLastI + 1);
					final String part2 = rawInput.substring(percentLastI + 1);
					final int spaceI = part2.indexOf(" ");

					if(spaceI == -1) {
						arenaName = part1 + part2;
					}else{
						arenaName = part1 + part2.substring(0, spaceI);
						rawPlayer = part2.substring(spaceI).trim();

						// A remainder made only of spaces counts as no player given.
						if (rawPlayer.isEmpty())
							rawPlayer = null;
					}
				}
			}else if(args.length >= 2){
				arenaName = args[0];
				rawPlayer = args[1];
			}else {
				arenaName = args[0];
			}
		}

		final RemotePlayer remotePlayer;

		// Naming another player requires admin permission, and that check runs before the player
		// lookup.
		if(rawPlayer != null){
			if(!sender.hasPermission(Permissions.ADMIN.get())){
				MessageBuilder.ofConfig(Message.No_Permissions).send(sender);
				return;
			}

			remotePlayer = RemoteAPI.get().getOnlinePlayer(rawPlayer);

			if(remotePlayer == null){
				MessageBuilder.ofConfig(Message.NotFound_Player).setPlaceholder("player", rawPlayer).send(sender);
				return;
			}
		}else if(sender.isBukkitPlayer()){
			remotePlayer = RemoteAPI.get().getOnlinePlayer(sender.getBukkitPlayer());
		}else if(sender.isRemotePlayer()){
			remotePlayer = sender.getRemotePlayer();
		}else{
			MessageBuilder.ofConfig(Message.Usage).setPlaceholder("usage", this.subCommand.getFullName(getBukkitLabel(label)) + " <arena> <player>").send(sender);
			return;
		}

		ServiceRegistry.arenaManager.joinArenaByName(CommandSenderWrapper.wrap(remotePlayer), arenaName, AddPlayerCause.COMMAND);
	}

	@Override
	public String getOverridingUsage(CommandSenderWrapper sender){
		// Returning null for non-admins gives them no overriding usage. Players may omit the
		// player argument, and other senders may not.
		if(!Permissions.ADMIN.has(sender.getCommandSender()))
			return null;

		if(sender.isPlayer())
			return "<arena> [player]";
		else
			return "<arena> <player>";
	}

	@Override
	public @Nullable List<String> onAutocomplete(CommandSenderWrapper sender, String[] args){
		// The first argument completes arena names, and any later argument completes local player
		// names against the last argument typed.
		if(args.length == 0)
			return this.completeArenas();
		else if(args.length == 1)
			return this.completeArenas(args[0]);
		else
			return this.completePlayers(args[args.length - 1]);
	}
}

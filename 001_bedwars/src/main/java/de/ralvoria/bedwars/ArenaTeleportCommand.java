/*
 * Handles a subcommand that teleports the sending player into a local arena looked up by the
 * joined arguments. It refuses arenas whose regeneration type is not normal or that have no world,
 * and reports each case through config-based messages. onRegister stores the parent subcommand,
 * onFire runs the checks in order, and onAutocomplete offers arena names.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Teleports the sending player to an arena named by the arguments.
 */
public class ArenaTeleportCommand extends SubCommand2 {

	protected SubCommand cmd;

	@Override
	public void onRegister(SubCommand cmd){
		this.cmd = cmd;
	}

	@Override
	public void onFire(CommandSender sender, String label, String args[]){
		final Player player = (Player) sender;

		if(args.length >= 1){
			// Joining all arguments lets arena names contain spaces, e.g. args [My, Arena]
			// look up "My Arena".
			final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(String.join(" ", args));

			if(arena != null){
				// The regeneration check runs before the world check, so an arena of another type
				// is reported as unsupported even if it also has no world.
				if(!arena.getRegenerationType().isNormal()){
					MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
						.placeholder("type", arena.getRegenerationType().name())
						.placeholder("name", arena.getName()).send(sender);
					return;
				}

				if(arena.getWorld() == null){
					MessageBuilder.ofConfig(Message.Problem_Arena_World)
							.placeholder("arena", arena.getName())
							.send(player);
					// After the problem message, a second line shows the repair command, e.g.
					// arena Lobby gives "/" plus getBukkitLabel(label) plus " arena setworld
					// Lobby".
					sender.sendMessage(MessageBuilder.ofConfig(Message.FixProblemWith).done(sender) + "/" + getBukkitLabel(label) + " arena setworld " + arena.getName());
					return;
				}

				arena.teleportHere(player);
			}else
				Message.sendArenaNotFound(sender, args[0]);
		}else
			MessageBuilder.ofConfig(Message.Usage).placeholder("usage", label).send(sender);
	}

	@Override
	public List<String> onAutocomplete(CommandSender sender, String args[]){
		// With no argument typed, all arenas are offered; with one, completeArenas narrows them by
		// the partial text; more arguments get an empty list.
		if(args.length == 0)
			return completeArenas();
		else if(args.length == 1)
			return completeArenas(args[0]);

		return new ArrayList<>();
	}
}

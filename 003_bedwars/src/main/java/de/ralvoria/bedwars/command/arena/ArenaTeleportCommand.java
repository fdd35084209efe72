package de.ralvoria.bedwars.command.arena;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.Arena2;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Teleports the sending player to an arena named by the third and later arguments.
 */
public class ArenaTeleportCommand implements CommandHandler.Command.CommandExecutor {

	protected CommandHandler.Command cmd;

	@Override
	public void setCommand(CommandHandler.Command cmd){
		this.cmd = cmd;
	}

	@Override
	public void onFire(CommandSender sender, String label, String usage, String args[]){
		final Player player = (Player) sender;

		if(args.length >= 3){
			// Joining from index 2 lets arena names contain spaces, e.g. args [x, y, My, Arena]
			// look up "My Arena".
			final Arena2 arena = BedwarsUtil.getArenaByName(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));

			if(arena != null){
				// Arenas of an unsupported type are refused before the world is checked.
				if(!arena.getType().isSupported()){
					BedwarsUtil.sendMessage(sender, MessageBuilder.fromMessages(Message.ArenaType_NotSupported)
						.placeholder("type", arena.getType().name())
						.placeholder("name", arena.getName()));
					return;
				}

				// Without a world the arena can't be entered, so the sender gets the setworld
				// command that sets one.
				if(arena.getWorld() == null){
					BedwarsUtil.sendMessage(
						player,
						MessageBuilder.fromMessages(Message.Problem_Arena_World)
							.placeholder("arena", arena.getName())
					);
					sender.sendMessage(MessageBuilder.fromMessages(Message.FixProblemWith).done(sender) + "/" + label + " arena setworld " + arena.getName());
					return;
				}

				arena.teleportHere(player);
			}else
				Message.sendArenaNotFound(sender, args[2]);
		}else
			BedwarsUtil.sendMessage(sender, MessageBuilder.fromMessages(Message.Usage).placeholder("usage", usage));
	}

	@Override
	public List<String> tabComplete(String args[], CommandSender sender){
		// No typed argument offers every arena name, one argument offers names starting with it,
		// and later positions offer nothing.
		if(args.length == 0)
			return BedwarsUtil.getArenaNames();
		else if(args.length == 1)
			return BedwarsUtil.filterStartsWith(BedwarsUtil.getArenaNames(), args[0]);

		return new ArrayList<>();
	}
}

/*
 * Opens the arena selection GUI for a chosen layout, either for the sender or for a named online
 * player, optionally filtered by a picker condition parsed from the remaining arguments. The
 * layout is resolved first, then the target player, then the condition, and any lookup or parse
 * failure stops the command before the GUI opens. When the target differs from the sender, the
 * sender gets a confirmation.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.exception.ArenaConditionParseException;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class OpenArenaGuiCommand extends SubCommand2 {
	
	/**
	 * Stored by onRegister and read only for the usage text shown to non-player senders.
	 */
	private SubCommand subCommand;
	
	@Override
	public void onRegister(SubCommand subCommand){
		this.subCommand = subCommand;
	}
	
	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		// Non-player senders must name a target player, so they are refused with fewer than two
		// arguments.
		if(args.length <= 1 && !(sender instanceof Player)){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", subCommand.getFullName(getBukkitLabel(label)) + " <layout> <player> [picker condition]")
				.send(sender);
			return;
		}
		
		if(args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", label)
				.send(sender);
			return;
		}
		
		// find layout
		final ArenaLayout layout = Registries.arenaLayouts.find(args[0]).orElse(null);
		
		if(layout == null){
			MessageBuilder.ofConfig(Message.Unknown_Layout)
				.setPlaceholder("layout", args[0])
				.send(sender);
			return;
		}
		
		// find player
		Player player = null;

		if(args.length >= 2){
			player = BukkitLookup.getPlayerByName(args[1]);

			if(player == null){
				MessageBuilder.ofConfig(Message.NotFound_Player)
					.setPlaceholder("player", args[1])
					.send(sender);
				return;
			}
		}else{
			player = (Player) sender;
		}
		
		// find picker
		ArenaConditionGroup condition = null;
		
		// Everything from the third argument on is joined back into one string for the parser, so
		// args a, b, x, y parse "x y".
		if(args.length >= 3){
			try{
				condition = new ArenaConditionParser().parse(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
			}catch(ArenaConditionParseException e){
				// A syntax error reports the parser's message and opens nothing.
				MessageBuilder.ofConfig(Message.Error_Occurred_Syntax)
					.setPlaceholder("message", e.getMessage())
					.send(sender);
				return;
			}
		}
		
		// open gui for player
		ServiceRegistry.arenasGuiOpener.open(player, layout, condition);

		// A reference comparison works here because the target is either the sender object itself
		// or a looked-up player.
		if(player != sender){
			MessageBuilder.ofConfig(Message.ArenasGUI_OpenFor)
				.setPlaceholder("player", player.getName())
				.setPlaceholder("layout", layout.getName())
				.send(sender);
		}
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		if(args.length == 0)
			return completeLayouts();
		else if(args.length == 1)
			return completeLayouts(args[0]);
		else if(args.length == 2)
			return completePlayers(args[1]);
		else
			return Collections.emptyList();
	}
}

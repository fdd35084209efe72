/*
 * Toggles whether an arena's spawners are displayed, after three checks that each end with a
 * message: a name was given, a local arena has that name, and its regeneration type is normal. Tab
 * completion offers arena names for the first argument only.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Shows the item spawners of an arena (their holograms and items) to those setting it up, or
 * hides them again when they are shown.
 */
public class DisplaySpawnersCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		if(args == null || args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
					.setPlaceholder("usage", label)
					.send(sender);
			return;
		}

		// Arena names may contain spaces, so all arguments are joined back: "my" and "arena" look
		// up "my arena".
		final String arenaName = String.join(" ", args);
		final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(arenaName);

		if(arena == null){
			Message.sendArenaNotFound(sender, arenaName);
			return;
		}

		if(!arena.getRegenerationType().isNormal()){
			MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
					.setPlaceholder("type", arena.getRegenerationType().name())
					.setPlaceholder("name", arena.getName())
					.send(sender);
			return;
		}

		// The flag is flipped, so running the command again on the same arena undoes its effect.
		arena.setSpawnersDisplayed(!arena.areSpawnersDisplayed());
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		// With nothing typed all arenas are offered, with one word the completion uses it, and
		// further words get nothing.
		if(args.length == 0)
			return completeArenas();
		else if(args.length == 1)
			return completeArenas(args[0]);

		return Collections.emptyList();
	}
}

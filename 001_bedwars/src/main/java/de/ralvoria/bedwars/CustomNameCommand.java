/*
 * Looks up the arena named by the first argument, passes the command on when the arena lives on
 * another server, and otherwise changes the local arena's custom name, saves it asynchronously and
 * confirms with the arena's real name.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;

/**
 * Sets the name an arena is shown with (color codes with '&amp;' allowed). Without a name the
 * custom name is turned off again, so the arena is shown with its real name.
 */
public class CustomNameCommand extends RemoteArenaCommandHandler {

	@Override
	public void onFire(CommandSenderWrapper sender, String label, String[] args){
		// Without any argument there is no arena to act on, so only the usage is shown.
		if(args == null || args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
					.setPlaceholder("usage", label)
					.send(sender);
			return;
		}

		final RemoteArena remoteArena = ServiceRegistry.arenaManager.getArenaByName(args[0]);

		if(remoteArena == null){
			Message.sendArenaNotFound(sender, args[0]);
			return;
		}

		if(!remoteArena.isLocal()){
			forwardToRemoteArena(sender, remoteArena, args, 0);
			return;
		}

		final Arena arena = remoteArena.getLocal();

		// Only the arena given: the stored custom name is kept and just disabled.
		if(args.length == 1){
			arena.setCustomNameEnabled(false);
		}else{
			// The remaining arguments are joined with single spaces before '&' codes become
			// colors, so "&cRed Team" is stored as red "Red Team".
			arena.setCustomName(ChatColor.translateAlternateColorCodes('&', String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
			arena.setCustomNameEnabled(true);
		}

		arena.saveAsync();

		MessageBuilder.ofConfig(Message.Saved_Arena)
				.setPlaceholder("arena", arena.getName())
				.send(sender);
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSenderWrapper sender, String[] args){
		// Only the first argument, the arena, gets completions.
		if(args.length == 0)
			return completeArenas();
		else if(args.length == 1)
			return completeArenas(args[0]);

		return Collections.emptyList();
	}
}

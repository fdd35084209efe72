/*
 * Handles the sub-command that stores the sender's current position, with yaw and pitch, as the
 * spectator spawn of one arena. onFire resolves the arena in one of two ways. With arguments, all
 * of them are joined into an arena name. Without arguments, it takes the arena whose area contains
 * the player's location. It stops with a message when no arena, several arenas, a remote arena or
 * a non-normal regeneration type is found. Only after every check passes is the arena changed and
 * its save requested.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sets the spot where spectators of an arena appear to the sender's position (with the viewing
 * direction). The arena is the named one or else the one the sender stands in.
 */
public class SetSpectatorSpawnCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		final Player player = (Player) sender;
		final Arena arena;

		if(args != null && args.length >= 1){
			// Arguments are joined with spaces so that arena names containing spaces work; args
			// {"My", "Arena"} looks up "My Arena".
			final String arenaName = String.join(" ", args);
			final RemoteArena remoteArena = ServiceRegistry.arenaManager.getArenaByName(arenaName);

			if(remoteArena == null){
				Message.sendArenaNotFound(sender, arenaName);
				return;
			}

			// Only arenas hosted on this server can be changed here. A remote arena gets an
			// unsupported-operation message and is not forwarded.
			if(!remoteArena.isLocal()){
				MessageBuilder.ofConfig(Message.RemoteArena_UnsupportedOperation).send(sender);
				return;
			}

			arena = remoteArena.getLocal();
		}else{
			final Collection<Arena> arenas = GameAPI.get().getArenaByLocation(player.getLocation());

			if(arenas.isEmpty()){
				MessageBuilder.ofConfig(Message.NoArenaAtPos).send(sender);
				return;
			}

			// A spot where two or more arenas overlap is ambiguous, so their names are listed (for
			// example "a, b") and the sender has to name one.
			if(arenas.size() >= 2){
				final List<String> names = new ArrayList<>();

				for(Arena a:arenas)
					names.add(a.getName());

				MessageBuilder.ofConfig(Message.MultipleArenasAtPos)
						.setPlaceholder("arenas", String.join(", ", names))
						.send(sender);
				return;
			}

			arena = arenas.iterator().next();
		}

		// Arenas with a non-normal regeneration type are rejected before anything is modified.
		if(!arena.getRegenerationType().isNormal()){
			MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
					.setPlaceholder("type", arena.getRegenerationType().name())
					.setPlaceholder("name", arena.getName())
					.send(sender);
			return;
		}

		arena.setSpectatorSpawn(new XYZYP(player.getLocation()));
		// The save is requested right after the spawn is set, and the confirmation follows
		// directly after that call.
		arena.saveAsync();

		MessageBuilder.ofConfig(Message.Saved_Arena)
				.setPlaceholder("arena", arena.getName())
				.send(sender);
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		// No arguments lists all arenas, and one argument filters them by the partial text. Later
		// words get no suggestions, although onFire accepts multi-word names.
		if(args.length == 0)
			return completeArenas();
		else if(args.length == 1)
			return completeArenas(args[0]);

		return Collections.emptyList();
	}
}

/*
 * Handles the sub-command that makes the player's current world the game world of a named arena.
 * The checks run in a fixed order: the arena exists, is local, uses WORLD regeneration, is stopped
 * and is not a clone. The first failing check sends its message and ends the call, leaving the
 * arena untouched. On success the world is set, a save is requested and a confirmation is sent.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Makes the world the sender is in the game world of a world-type arena.
 */
public class SetWorldCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		final Player player = (Player) sender;

		// The arena name is mandatory here. There is no fallback to the arena at the player's
		// position.
		if(args == null || args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
					.setPlaceholder("usage", label)
					.send(sender);
			return;
		}

		// All arguments form the name, so "My Arena" can be given as two words.
		final String arenaName = String.join(" ", args);
		final RemoteArena remoteArena = ServiceRegistry.arenaManager.getArenaByName(arenaName);

		if(remoteArena == null){
			Message.sendArenaNotFound(sender, arenaName);
			return;
		}

		if(!remoteArena.isLocal()){
			MessageBuilder.ofConfig(Message.RemoteArena_UnsupportedOperation).send(sender);
			return;
		}

		final Arena arena = remoteArena.getLocal();

		// Only WORLD-type arenas take a separate game world. Every other type is rejected with its
		// type name shown.
		if(arena.getRegenerationType() != RegenerationType.WORLD){
			MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
					.setPlaceholder("type", arena.getRegenerationType().name())
					.setPlaceholder("name", arena.getName())
					.send(sender);
			return;
		}

		// A running arena is refused. The message includes the command that disables it, for
		// example "/bw arena setenabled Foo false" for arena Foo.
		if(arena.getStatus() != ArenaStatus.STOPPED){
			MessageBuilder.ofConfig(Message.Arena_HasToBeStopped)
					.setPlaceholder("arena", arena.getName())
					.setPlaceholder("command", "/bw arena setenabled " + arena.getName() + " false")
					.send(sender);
			return;
		}

		// Cloned arenas are refused even when stopped.
		if(arena.isCloned()){
			MessageBuilder.ofConfig(Message.ErrorAction_ArenaCloned).send(sender);
			return;
		}

		arena.setGameWorld(player.getWorld());
		arena.saveAsync();

		MessageBuilder.ofConfig(Message.Saved_Arena)
				.setPlaceholder("arena", arena.getName())
				.send(sender);
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		// Only the first word is completed, with arena names.
		if(args.length == 0)
			return completeArenas();
		else if(args.length == 1)
			return completeArenas(args[0]);

		return Collections.emptyList();
	}
}

/*
 * Renames an arena through a command that takes the current name and the new name. A name that is
 * unknown gets a not-found message, and an arena held by another server gets the arguments
 * forwarded from index 0. A local arena must be stopped, and the new name must be valid and not
 * held by a different arena; it is then saved asynchronously.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.Collections;
import java.util.List;

/**
 * Gives an arena a new name. The arena has to be stopped, and the new name has to be valid and
 * free.
 */
public class RenameArenaCommand extends RemoteArenaCommandHandler {

	@Override
	public void onFire(CommandSenderWrapper sender, String label, String[] args){
		if(args == null || args.length < 2){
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
		final String oldName = arena.getName();
		final String newName = args[1];

		if(arena.getStatus() != ArenaStatus.STOPPED){
			MessageBuilder.ofConfig(Message.Arena_HasToBeStopped)
					.setPlaceholder("arena", oldName)
					.setPlaceholder("command", "/bw arena setenabled " + oldName + " false")
					.send(sender);
			return;
		}

		if(!GameAPI.get().isArenaNameValid(newName)){
			MessageBuilder.ofConfig(Message.ArenaName_Contains_IllegalChars).send(sender);
			return;
		}

		// The lookup is exact, so renaming an arena to its own name finds the arena itself, which
		// does not count as taken.
		final Arena other = GameAPI.get().getArenaByExactName(newName);

		// setName runs only when no other arena holds the name; if it returns false, the sender
		// also gets the name-exists message.
		if((other != null && other != arena) || !arena.setName(newName)){
			MessageBuilder.ofConfig(Message.Exists_Arena)
					.setPlaceholder("arena", newName)
					.send(sender);
			return;
		}

		arena.saveAsync();

		// arena.getName() now gives the new name, so the confirmation shows that.
		MessageBuilder.ofConfig(Message.Saved_Arena)
				.setPlaceholder("arena", arena.getName())
				.send(sender);
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSenderWrapper sender, String[] args){
		// The new name, the second argument, gets no suggestions.
		if(args.length == 0)
			return completeArenas();
		else if(args.length == 1)
			return completeArenas(args[0]);

		return Collections.emptyList();
	}
}

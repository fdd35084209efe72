/*
 * Sub-command that removes the arena named in the arguments and confirms this to the sender.
 * runOnLocalArena resolves the arena from the arguments, starting at index 0, and hands it to the
 * callback.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.Collections;
import java.util.List;

/**
 * Removes an arena for good, through the arena manager of the server it is on.
 */
public class ArenaRemoveCommand extends RemoteArenaCommandHandler {

	@Override
	public void onFire(CommandSenderWrapper sender, String label, String[] args){
		if(args == null || args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
					.setPlaceholder("usage", label)
					.send(sender);
			return;
		}

		runOnLocalArena(sender, args, 0, arena -> {
			// The name is read before remove so that the confirmation can still name the arena
			// afterwards.
			final String name = arena.getName();

			arena.remove(sender, true);

			MessageBuilder.ofConfig(Message.Remove_Arena)
					.setPlaceholder("arena", name)
					.send(sender);
		});
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSenderWrapper sender, String[] args){
		// Only the first argument is completed.
		if(args.length == 0)
			return completeArenas();
		else if(args.length == 1)
			return completeArenas(args[0]);

		return Collections.emptyList();
	}
}

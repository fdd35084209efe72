/*
 * Handles the sub-command that sets an arena's time type from two arguments: an arena name and a
 * type name. An arena hosted elsewhere gets the whole argument array through forwardToRemoteArena
 * before the type is parsed, so the type is not validated here. For a local arena the type is
 * parsed, set on the native Arena2 object and saved synchronously before the confirmation.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaTimeType;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Sets the time of day that the players of an arena get (see {@link ArenaTimeType}).
 */
public class SetTimeCommand extends RemoteArenaCommandHandler {

	@Override
	public void onFire(CommandSenderWrapper sender, String label, String[] args){
		// Both the arena and the type are required. Only args[0] is used as the name, so this
		// command cannot address arena names that contain spaces.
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

		final ArenaTimeType type = parse(args[1]);

		if(type == null){
			MessageBuilder.ofConfig(Message.Unknown_Argument)
					.setPlaceholder("arg", args[1])
					.send(sender);
			return;
		}

		// setTimeType exists on the Arena2 implementation, not on the API arena, hence the cast of
		// the native object.
		final Arena2 arena = (Arena2) remoteArena.getLocal().getNative();

		arena.setTimeType(type);
		// save is called synchronously, so the confirmation below is sent only after it returns.
		arena.save();

		MessageBuilder.ofConfig(Message.Saved_Arena)
				.setPlaceholder("arena", arena.getName())
				.send(sender);
	}

	/**
	 * Compares each constant's name with the input upper-cased (for example "abc" becomes "ABC")
	 * and returns the first match, or null. Locale.ROOT keeps the upper-casing independent of the
	 * server's locale.
	 */
	@Nullable
	private static ArenaTimeType parse(String name){
		for(ArenaTimeType type:ArenaTimeType.values()){
			if(type.name().equals(name.toUpperCase(Locale.ROOT)))
				return type;
		}

		return null;
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSenderWrapper sender, String[] args){
		if(args.length == 0)
			return completeArenas();
		else if(args.length == 1)
			return completeArenas(args[0]);
		else if(args.length == 2){
			// The second argument is completed from the type names in lower case, filtered by what
			// has already been typed.
			return completeFrom(args[1], Arrays.stream(ArenaTimeType.values())
					.map(type -> type.name().toLowerCase(Locale.ROOT))
					.toArray(String[]::new));
		}

		return Collections.emptyList();
	}
}
